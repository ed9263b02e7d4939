/*
 * Renders one data list for an HTTP request. doQueryByNormal builds a query context from the list,
 * the request and a connection from the data manager, then runs the query. It emits rows through a
 * compiled data-list HTML unit when a unit id is set, or through a default table otherwise. In
 * paging mode it adds a page bar, and last it runs an optional after-action class. The data
 * manager and list parameters must be set first. getVariable and the page bar read the para,
 * listResult and context fields that the query step fills in.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * 数据列表的查询输出单元（HTTP请求）：执行查询，按数据列表HTML单元（未指定时按缺省表格）输出各行，
 * 分页方式时附加分页条及翻页脚本，最后执行查询后的扩展类。
 */
public class QueryListUnit implements I_QueryListUnit {
	protected I_ValuesObject request = null;
	protected DataListComponent component = null;
	protected UserDataManager udm = null;
	protected ListObjectPara para = null;
	protected String encoding = null;
	/**
	 * A positive value fixes the number of rows output: a shorter result is padded with blank rows
	 * and a longer one is cut off.
	 */
	protected int limitRows = 0;
	protected int unitId = -1;
	protected String afterActionClass = null;
	/**
	 * Collects script that goes after the list. It persists across calls, so the paging function
	 * is added only once per component name.
	 */
	protected StringBuffer tailHtml = new StringBuffer();
	protected QueryListContext context = null;
	protected ListResult listResult = null;

	public QueryListUnit(I_ValuesObject request, DataListComponent component) {
		this.request = request;
		this.component = component;
	}

	public void setDataManager(UserDataManager udm) {
		this.udm = udm;
	}

	public void setListObjectPara(ListObjectPara para) {
		this.para = para;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLimitRows(int rows) {
		this.limitRows = rows;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	/** 查询后执行的扩展类（实现I_TemplateAction） */
	public void setAfterActionClass(String afterActionClass) {
		this.afterActionClass = afterActionClass;
	}

	public StringBuffer getTailHtml() {
		return tailHtml;
	}

	public MessageObject doQueryByNormal(I_ValuesObject _request) {
		if (_request != null) {
			this.request = _request;
		}
		try {
			I_TemplatePara templatePara = component.getTemplatePara();
			ListObject listObject = para.getListObject();
			context = new QueryListContext(listObject, request, templatePara);
			// The context, with its connection, is attached to para before makeQuery and then
			// receives the result, so getVariable can look values up in it.
			context.setConnection(udm.getConnection());
			para.setContext(context);
			listResult = udm.makeQuery(para);
			context.setListResult(listResult);

			StringBuffer content = new StringBuffer();
			if (unitId != -1) {
				showByUnit(content);
			} else {
				showByDefault(content);
			}
			if (para.getListStyle() == 1) {
				content.append(getPageBar());
			}
			if (afterActionClass != null) {
				// The class is loaded by name and needs a public no-argument constructor. If
				// execute returns -1, the rendered content is dropped and the action's message is
				// reported instead.
				I_TemplateAction action = (I_TemplateAction) Class.forName(afterActionClass.trim()).newInstance();
				TemplateContext tContext = templatePara == null ? null : templatePara.getContext();
				if (action.execute(tContext) == -1) {
					return new MessageObject(-1, StringTools.ifNull(action.getErrorMessage()));
				}
			}
			return new MessageObject(0, content.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			return new MessageObject(-1, "数据列表[" + component.getComponentName() + "]输出错误：" + ex.getMessage());
		}
	}

	/**
	 * 按数据列表HTML单元输出：头部、逐行的循环部分（字段、变量、换行）、补足行及尾部
	 */
	protected void showByUnit(StringBuffer content) throws Exception {
		String tempConfig = null;
		I_TemplatePara templatePara = component.getTemplatePara();
		if (templatePara != null && templatePara.getTemplate() != null) {
			tempConfig = templatePara.getTemplate().getTempConfig();
		}
		I_HtmlUnit unit = ObjectCache.getInstance(tempConfig, null).getHtmlUnit(unitId);
		if (!(unit instanceof DataListHtmlUnit)) {
			throw new Exception("指定的数据列表单元[" + unitId + "]不存在");
		}
		DataListHtmlUnit dh = (DataListHtmlUnit) unit;
		if (dh.getState() == 0) {
			throw new Exception("数据列表单元[" + dh.getUnitName() + "]未编译");
		}
		appendTokens(content, dh.getFirstToken(), null, 0);

		int rows = listResult.length();
		if (limitRows > 0) {
			rows = limitRows;
		}
		int r = 1;
		ArrayList loop = dh.getLoopToken();
		// Each NEXT_ROW token moves to the next row within the same pass, so one pass of the loop
		// tokens can span several rows. The outer increment then steps past the last row used.
		rows: for (int i = 0; loop != null && i < rows; i++) {
			// y counts FIELD tokens since the last row change and is passed to getIndex to pick
			// this row's column.
			int y = 0;
			ListObjectBean row = (i < listResult.length() ? listResult.get(i) : null);
			for (int x = 0; x < loop.size(); x++) {
				NodeUnit nu = (NodeUnit) loop.get(x);
				switch (nu.getType()) {
				case NodeUnit.TEXT:
				case 100:
					content.append(nu.getValue());
					break;
				case NodeUnit.VARIABLE:
					content.append(getVariable(nu.getValue(), i));
					break;
				case NodeUnit.FIELD:
					int index = nu.getIndex(y++);
					// A padded row, or a column index outside the row, prints a non-breaking
					// space.
					if (row == null || index < 0 || index >= row.length()) {
						content.append("&nbsp;");
					} else {
						content.append(StringTools.ifNull(row.get(index).getListFieldValue()));
					}
					break;
				case NodeUnit.NEXT_ROW:
					i++;
					if (i >= rows) {
						r++;
						break rows;
					}
					y = 0;
					row = (i < listResult.length() ? listResult.get(i) : null);
					r++;
					// r tracks the position within a cycle of getNextCount rows and returns to 1
					// when it reaches that count.
					if (r == dh.getNextCount()) {
						r = 1;
					}
					break;
				default:
				}
			}
		}
		// When output stops mid-cycle, the remaining filler units are appended. For example, with
		// a count of 3 and r at 2, pure units 1 and 2 are added.
		if (dh.getNextCount() > 1 && r > 1) {
			while (r <= dh.getNextCount()) {
				content.append(dh.getPureNextUnit(r - 1));
				r++;
			}
		}
		appendTokens(content, dh.getLastToken(), null, 0);
	}

	private void appendTokens(StringBuffer content, ArrayList tokens, ListObjectBean row, int line) throws Exception {
		if (tokens == null) {
			return;
		}
		for (int x = 0; x < tokens.size(); x++) {
			NodeUnit nu = (NodeUnit) tokens.get(x);
			switch (nu.getType()) {
			case NodeUnit.TEXT:
			case 100:
				content.append(nu.getValue());
				break;
			case NodeUnit.VARIABLE:
				content.append(getVariable(nu.getValue(), line));
				break;
			default:
			}
		}
	}

	/**
	 * 单元变量：v_no为行号（跨页连续），v_total/v_page/v_pages为记录数、当前页、总页数，
	 * 统计值($count_i)取查询上下文，其它由部件取值
	 */
	protected String getVariable(String name, int line) {
		if (name == null) {
			return "";
		}
		if (name.equalsIgnoreCase("v_no")) {
			int start = 0;
			if (para.getListStyle() == 1 && para.getPageSize() > 0) {
				start = (para.getCurrentPage() - 1) * para.getPageSize();
			}
			return String.valueOf(start + line + 1);
		}
		if (name.equalsIgnoreCase("v_total")) {
			return String.valueOf(listResult.getTotalRecord());
		}
		if (name.equalsIgnoreCase("v_page")) {
			return String.valueOf(para.getCurrentPage());
		}
		if (name.equalsIgnoreCase("v_pages")) {
			return String.valueOf(listResult.getTotalPage());
		}
		// Names not matched above are looked up in the query context first and then asked of the
		// component.
		Object o = context.get(name);
		if (o != null) {
			return String.valueOf(o);
		}
		return StringTools.ifNull(component.getVariableValue(name));
	}

	/**
	 * 未指定HTML单元时的缺省表格：标题行（列表项名称）及数据行
	 */
	protected void showByDefault(StringBuffer content) throws Exception {
		ListObject listObject = para.getListObject();
		content.append("<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\r\n<tr>");
		for (int i = 0; i < listObject.length(); i++) {
			// Header text passes through toHtmlString before output.
			content.append("<th>").append(StringTools.toHtmlString(StringTools.ifNull(listObject.get(i).getListItemName())))
					.append("</th>");
		}
		content.append("</tr>\r\n");
		int rows = listResult.length();
		if (limitRows > 0) {
			rows = limitRows;
		}
		for (int i = 0; i < rows; i++) {
			content.append("<tr>");
			ListObjectBean row = (i < listResult.length() ? listResult.get(i) : null);
			for (int j = 0; j < listObject.length(); j++) {
				content.append("<td>");
				if (row == null || j >= row.length()) {
					content.append("&nbsp;");
				} else {
					content.append(StringTools.ifNull(row.get(j).getListFieldValue()));
				}
				content.append("</td>");
			}
			content.append("</tr>\r\n");
		}
		content.append("</table>");
	}

	/**
	 * 分页条：共n条、当前页/总页数及首页、上页、下页、末页链接，翻页脚本写入尾部HTML
	 */
	protected String getPageBar() {
		int page = para.getCurrentPage();
		int pages = listResult.getTotalPage();
		// With zero pages shown as 1, an empty result on page 1 disables all four links.
		if (pages < 1) {
			pages = 1;
		}
		String fn = "gotoPage_" + component.getComponentName();
		// The script drops any fragment and any existing currentPage parameter before adding the
		// new one, so "a.jsp?x=1&currentPage=2" becomes "a.jsp?x=1&currentPage=5" for page 5.
		if (tailHtml.indexOf(fn) == -1) {
			tailHtml.append("<script language=\"javascript\">\r\nfunction ").append(fn).append("(p){\r\n")
					.append("  var u = location.href.replace(/#.*$/,'').replace(/([?&])currentPage=[^&]*&?/,'$1').replace(/[?&]$/,'');\r\n")
					.append("  location.href = u + (u.indexOf('?') == -1 ? '?' : '&') + 'currentPage=' + p;\r\n")
					.append("}\r\n</script>\r\n");
		}
		// 指定了分页样式单元时按单元输出
		PaginationHtmlUnit unit = getPaginationUnit();
		if (unit != null) {
			// A compiled pagination unit gets the link prefix and suffix to wrap around each page
			// number, so its links call the same function.
			return unit.getPageHtml(page, pages, listResult.getTotalRecord(), para.getPageSize(), "javascript:" + fn + "(", ")");
		}
		StringBuffer bar = new StringBuffer("<div class=\"pagebar\">共").append(listResult.getTotalRecord())
				.append("条&nbsp;第").append(page).append("/").append(pages).append("页&nbsp;");
		appendPageLink(bar, fn, "首页", 1, page > 1);
		appendPageLink(bar, fn, "上页", page - 1, page > 1);
		appendPageLink(bar, fn, "下页", page + 1, page < pages);
		appendPageLink(bar, fn, "末页", pages, page < pages);
		return bar.append("</div>").toString();
	}

	/**
	 * 列表的分页样式单元（已编译），没有时为null
	 */
	protected PaginationHtmlUnit getPaginationUnit() {
		if (para.getPaginationId() <= 0) {
			return null;
		}
		I_TemplatePara templatePara = component.getTemplatePara();
		String tempConfig = (templatePara != null && templatePara.getTemplate() != null) ? templatePara.getTemplate()
				.getTempConfig() : null;
		I_HtmlUnit unit = ObjectCache.getInstance(tempConfig, null).getHtmlUnit(para.getPaginationId());
		// A unit that is not compiled, or of another type, falls back to the built-in bar.
		if (unit instanceof PaginationHtmlUnit && ((PaginationHtmlUnit) unit).getState() == 1) {
			return (PaginationHtmlUnit) unit;
		}
		return null;
	}

	private static void appendPageLink(StringBuffer bar, String fn, String text, int page, boolean enabled) {
		if (enabled) {
			bar.append("<a href=\"javascript:").append(fn).append("(").append(page).append(")\">").append(text)
					.append("</a>&nbsp;");
		} else {
			bar.append(text).append("&nbsp;");
		}
	}
}
