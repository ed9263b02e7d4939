/*
 * Reads a component's attributes, builds a SELECT over one table's picture columns plus optional
 * title, link and parameter columns, pages it through Pagination, and renders the rows as an HTML
 * table grid of picture-and-title cells, optionally wrapped in a scrolling Marquee.
 * doInitAttribute must run first: it turns the attribute strings into ready HTML fragments, a link
 * mode and column lists. doView then wraps the request, lets setPagination set page size and SQL,
 * stores the result metadata in rsd, and hands the positioned cursor to showMultiLine. Each cell
 * comes from getListTitleHtml, which builds the link and calls getImageHtml and getTitleContent;
 * BLOB pictures are written to files under the application's temp folder and served by URL.
 */
package net.gartania.engine.control;

import java.io.File;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.Pagination;
import net.gartania.engine.SimpleListField;
import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>
 * Title: 图文代码管理组件
 * </p>
 */

public class PicTextManager extends BaseComponent {
	/**
	 * Rows per page when listStyle[0] gives none; the page size is rows times columns.
	 */
	private final static int DEFAULT_LINES = 8;

	/**
	 * Character budget for titles in limitCharsNumber. A limit above 50 also switches titles to
	 * inline layout and gives pictures left alignment by default.
	 */
	private final static int DEFAULT_CHAR_SIZE = 30; // 默认一行最多显示的字符数
												// 中文算2个字符位置

	// 以下是图片和文字之间的对齐方式
	private final static String[] picAlign = { "left", "right", "top", "center",
			"baseline" };

	// 判断是否是weblogic服务器
	private final static boolean isWeblogic = Configuration.getInstance()
			.getWebServer().equals(ConnectionManager.WEB_SERVER_WEBLOGIC);

	/**
	 * The three modes are compared with showContnetMethod; getListTitleHtml tests "greater than
	 * SHOW_NOT_SETTING", so this one must stay the smallest.
	 */
	private int SHOW_NOT_SETTING = 0; // 点击后并不显示任何内容

	private int SHOW_FROM_PAGE = 1; // 点击后显示showPage属性所提供的跳转页面地址

	private int SHOW_FROM_FIELD = 2; // 点击后从表中获取页面地址

	/**
	 * Created in doView and read again by showMultiLine and getOtherScriptCode, so
	 * getOtherScriptCode needs doView to have run when pagePara is set.
	 */
	private Pagination pagination = null;// 分页类

	private String tableName; // 组件所操作的数据库表名称

	/**
	 * Comma-separated column names, placed verbatim in the select list and split into fields.
	 */
	private String picFieldList; // 表中有关图片字段名称

	/**
	 * Raw picAlign attribute; parsed into pAlign, an index into picAlign.
	 */
	private String pictureAlign; // 图片与下面文字的对齐方式

	private String titleField; // 表中的标题字段名称

	/**
	 * SQL condition appended verbatim after "where".
	 */
	private String filter = null;

	private String sortField = null;

	/**
	 * Either a fixed page address or a <$column$> marker naming a column that holds each row's
	 * address.
	 */
	private String showPage = null;;

	/**
	 * Query-string template whose <$column$> placeholders are replaced by each row's values in
	 * page mode.
	 */
	private String parameter = null;

	/**
	 * Comma list: rows, columns, character limit, width, height, link target.
	 */
	private String listParam = null;

	private String title = null;; // 组件标题

	private String pictureAttr = null;
	
	private String titleCss = null;

	/**
	 * Comma list of marquee settings read by position in getMarquee.
	 */
	private String scrollParam = null;;
	
	/**
	 * After doInitAttribute holds only the first ";" segment, the link address.
	 */
	private String more; // 标题后面更多的链接

	private String moreText = "更多..."; // 更多按钮用文字

	/**
	 * Either empty or a ready " target=..." attribute fragment.
	 */
	private String moreTarget = ""; // 更多链接指向的目标框架名称

	private String cssStyle;

	private String mainStyle;

	/**
	 * After doInitAttribute holds a ready class or style attribute fragment, not the raw value.
	 */
	private String dataListStyle;

	/**
	 * Comma list of the placeholder columns from parameter, added to the select list.
	 */
	private String paramField = null;

	private int eachColumnNumber = 1;
	
	/**
	 * A value of -1, allowed by listStyle[0], removes the row cap in showMultiLine.
	 */
	private int lineNumber = PicTextManager.DEFAULT_LINES;

	private String[] listStyle = null;

	/**
	 * Picture column names from picFieldList.
	 */
	private String[] fields = null;

	/**
	 * Placeholder column names in the order they appear in parameter; set only in page mode.
	 */
	private String[] callParamFromField = null;

	/**
	 * Column named inside the <$ $> marker of showPage.
	 */
	private String showPageField = null;

	int showContnetMethod = SHOW_NOT_SETTING;

	/**
	 * Metadata of the current result set; set in doView and needed by getValue and getImageHtml.
	 */
	private ResultSetMetaData rsd = null;

	/**
	 * A value of -1 disables truncation.
	 */
	int intLimitLineChars = DEFAULT_CHAR_SIZE;

	/**
	 * Stays -1 when picAlign is absent or not a number, meaning no explicit alignment.
	 */
	int pAlign = -1;

	/**
	 * Ready " target=..." fragment from listStyle[5], or empty.
	 */
	private String showTarget = "";

	/**
	 * ";"-separated; the first segment is skipped and each later one reads
	 * "label,column,type,operator,default".
	 */
	private String queryField = null;

	/**
	 * Passed to pagination; when set, it also enables the page script and the no-record notice.
	 */
	private String pagePara = null;

	/**
	 * Real filesystem path of the application, ending in a separator, or null if the context
	 * cannot resolve it.
	 */
	private String appDir = null;

	/**
	 * 解析属性信息，将其中的调用参数所指定的字段放入参数对字段中
	 */
	protected void doInitAttribute(String attrs) throws Exception {
		// Every attribute is read first; more, showPage, listParam and picAlign are then reduced
		// to fragments, modes and numbers so doView only assembles strings.
		tableName = super.getAttribute("tableName");
		picFieldList = super.getAttribute("picFieldList");
		pictureAlign = super.getAttribute("picAlign");
		titleField = super.getAttribute("titleField");
		filter = super.getAttribute("filter");
		sortField = super.getAttribute("sortField");
		showPage = super.getAttribute("showPage");
		parameter = super.getAttribute("parameter");
		listParam = super.getAttribute("ListParam");
		title = super.getAttribute("title");
		scrollParam = super.getAttribute("scrollParam");
		more = super.getAttribute("more");
		// more has the form "url;icon;iconSide;text;target". Example "list.jsp;a.gif;1;More"
		// leaves more "list.jsp" and moreText "More" followed by the a.gif img tag.
		if (!StringTools.isBlankStr(more)) {
			String[] tempMore = more.split(";");
			more = tempMore[0];
			// A text of "#" clears the text so that only the icon shows.
			if (tempMore.length > 3 && !StringTools.isBlankStr(tempMore[3])) {
				if (!tempMore[3].equals("#"))
					moreText = tempMore[3];
				else
					moreText = "";
			}
			// With the text cleared the icon stands alone; otherwise it goes left of the text
			// unless the third segment is "1". A blank text keeps the default text.
			if (tempMore.length > 1 && !StringTools.isBlankStr(tempMore[1])) {
				if (moreText.equals(""))
					moreText = "<img src=\"" + tempMore[1]
							+ "\" border=\"0\">";
				else {
					boolean isIconLeft = true;
					if (tempMore.length > 2 && tempMore[2].equals("1"))
						isIconLeft = false;
					if (isIconLeft)
						moreText = "<img src=\"" + tempMore[1]
								+ "\" border=\"0\">&nbsp;" + moreText;
					else
						moreText += "<img src=\"" + tempMore[1]
								+ "\" border=\"0\">";
				}
			}
			// The fifth segment names the target frame.
			if (tempMore.length > 4 && !StringTools.isBlankStr(tempMore[4]))
				moreTarget = " target=\"" + tempMore[4] + "\"";
		}
		cssStyle = super.getAttribute("cssStyle");
		mainStyle = super.getAttribute("mainStyle");
		pictureAttr = super.getAttribute("pictureAttr");
		titleCss = super.getAttribute("titleCss");
		dataListStyle = super.getAttribute("listStyle");
		queryField = super.getAttribute("queryField");
		pagePara = super.getAttribute("pagePara");
		// getDataListCssStyle reads the field itself, so the raw value must already be stored in
		// it before this call replaces it with the fragment.
		if (!StringTools.isBlankStr(dataListStyle))
			dataListStyle = getDataListCssStyle();
		if (!StringTools.isBlankStr(listParam))
			listStyle = listParam.split(",");
		if (!StringTools.isBlankStr(picFieldList))
			fields = picFieldList.split(",");
		// A "<$col$>" marker means each row supplies its own link address; anything else is a
		// fixed page. For example "<$link$>" sets showPageField to "link".
		if (!StringTools.isBlankStr(showPage)) {
			int markStart = -1, markEnd = -1;
			markStart = showPage.indexOf("<$");
			markEnd = showPage.indexOf("$>");
			if (markStart != -1 && markEnd != -1 && markEnd > markStart) {
				showPageField = showPage.substring(markStart + 2, markEnd);
				showContnetMethod = SHOW_FROM_FIELD;
			} else {
				showContnetMethod = SHOW_FROM_PAGE;
			}
			// getParamField also fills paramField, which getSelectSql adds to the columns; this
			// happens only in page mode.
			if (showContnetMethod == SHOW_FROM_PAGE)
				callParamFromField = getParamField();

		}
		if (listStyle != null) {
			// The regex admits a sign and trailing "%"; "30%" passes it, parseInt then fails, and
			// the default stays.
			if (listStyle.length >= 3 && isInteger(listStyle[2], -1)) {
				try {
					intLimitLineChars = Integer.parseInt(listStyle[2], 10);
				} catch (Exception e) {
				}
			}
			// The sixth entry becomes the target of title and picture links.
			if (listStyle.length >= 6 && !StringTools.isBlankStr(listStyle[5]))
				showTarget = " target=\"" + listStyle[5] + "\"";
		}
		// A non-numeric value is ignored and pAlign stays -1.
		if (!StringTools.isBlankStr(pictureAlign)) {
			try {
				pAlign = Integer.parseInt(pictureAlign, 10);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 查找调用参数中设定的字段属性放入数组中
	 * 
	 * @return 设置参数属性的数组
	 */
	private String[] getParamField() {
		// Collects each <$name$> in parameter in order. "id=<$id$>&t=<$type$>" yields
		// ["id","type"] and paramField "id,type". "\r\n" is only a temporary separator. An
		// unclosed marker ends the scan, and null means no placeholders.
		StringBuffer fields = new StringBuffer();
		int start, end;
		if (StringTools.isBlankStr(parameter))
			return null;
		start = parameter.indexOf("<$");
		while (start >= 0) {
			end = parameter.indexOf("$>", start);
			if (end != -1) {
				if (fields.length() > 0)
					fields.append("\r\n");
				fields.append(parameter.substring(start + 2, end));
			} else
				break;
			// The search resumes after the closing marker, so markers are never nested.
			start = parameter.indexOf("<$", end);
		}
		paramField = fields.toString().replaceAll("\r\n", ",");
		return fields.length() > 0 ? fields.toString().split("\r\n") : null;
	}

	/**
	 * 不处理提交内容
	 */
	public void doPost(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	/**
	 * 主要处理查询显示数据，并生成显示代码
	 */
	public String doView(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StringBuffer content = null;
		ResultSet rsList = null;
		ServletContext _application = null;
		I_ValuesObject _request = null;
		// With a live request, parameters come from it; otherwise they come from the inherited
		// parameterValues map, which also carries the servlet context.
		if (request != null) {
			_request = new RequestObject(request);
			_application = application;
		} else {
			_request = new MapObject(parameterValues);
			_application = ((MapObject) _request).getServletContext();
		}
		if (StringTools.isBlankStr(tableName))
			throw new Exception("没有设置数据库表");
		if (StringTools.isBlankStr(picFieldList))
			throw new Exception("没有设置图片字段");
		// Resolved on each view; the trailing separator lets getImageSrc append "temp" directly.
		appDir = _application.getRealPath(Configuration.getInstance()
				.getAppUrl());
		if (appDir != null && !appDir.endsWith(File.separator))
			appDir += File.separator;
		content = new StringBuffer();
		// Order matters: setPagination must set the base SQL before getResultSet, and rsd must be
		// set before showMultiLine because getValue and getImageHtml read it.
		pagination = Pagination.getInstance(_request);
		setPagination(_request, response, pagination);
		rsList = pagination.getResultSet(conn);
		rsd = rsList.getMetaData();
		// This next() moves the cursor to the first row; showMultiLine expects a positioned cursor
		// and advances it itself. With no rows the output is empty unless a query and page list
		// are configured.
		if (rsList.next()) {
			content.append(showMultiLine(_request, rsList));
		} else if (!StringTools.isBlankStr(queryField)
				&& !StringTools.isBlankStr(pagePara))
			content.append("<div class=\"noRecord\">没有符合条件的记录"
							+ pagination.getPageListHtml(_request, null)
							+ "</div>");
		// The marquee wraps the whole output, even when it is empty.
		if(!StringTools.isBlankStr(scrollParam))
			content.insert(0,getMarquee()).append("</Marquee>");
		return content.toString();
	}

	/**
	 * 设置分页参数信息
	 * 
	 * @param request -
	 *            请求信息
	 * @param response -
	 *            响应信息
	 * @param pagination -
	 *            分页信息
	 */
	private void setPagination(I_ValuesObject request,
			HttpServletResponse response, Pagination pagination) {
		String[] arrTemp = null;
		String[] fieldAttr = null;
		SimpleListField[] fields = null;
		int pageSize = 1;
		int intCurrentPage = 1;
		// Pages default to 1 when currentPage is missing or not an integer.
		String currentPage = request.getParameter("currentPage");
		if (StringTools.isInteger(currentPage))
			intCurrentPage = Integer.parseInt(currentPage, 10);
		if (this.listStyle != null && !StringTools.isBlankStr(listStyle[0]) && isInteger(listStyle[0],-1))
			lineNumber = Integer.parseInt(listStyle[0], 10);
		if (this.listStyle != null && listStyle.length > 1
				&& !StringTools.isBlankStr(listStyle[1])
				&& isInteger(listStyle[1]))
			this.eachColumnNumber = Integer.parseInt(listStyle[1], 10);
		// For example, 8 rows times 2 columns gives 16 records per page.
		pageSize = lineNumber * eachColumnNumber;
		pagination.setComponentName(name);
		pagination.setPageListPara(pagePara);
		if (!StringTools.isBlankStr(queryField)) {
			// Each segment after the first is split into at most five parts, so a fifth part may
			// itself contain commas; five parts are expected.
			arrTemp = queryField.split(";");
			fields = new SimpleListField[arrTemp.length - 1];
			for (int j = 1; j < arrTemp.length; j++) {
				fieldAttr = arrTemp[j].split(",", 5);
				fields[j - 1] = SimpleListField.getInstance();
				fields[j - 1].setFieldCnName(fieldAttr[0]);
				fields[j - 1].setFieldName(fieldAttr[1]);
				if (StringTools.isInteger(fieldAttr[2]))
					fields[j - 1].setFieldType(Integer.parseInt(fieldAttr[2],
							10));
				fields[j - 1].setOperator(fieldAttr[3]);
				if (!StringTools.isBlankStr(fieldAttr[4]))
					fields[j - 1].setDefaultValue(fieldAttr[4]);
				// The search value comes from the request parameter named like the column.
				if (!StringTools.isBlankStr(fieldAttr[1]))
					fields[j - 1].setFieldValue(request
							.getParameter(fieldAttr[1]));
			}
			pagination.setQueryField(fields);
		}
		pagination.setPageParameter(1, intCurrentPage, pageSize);
		// The base SQL carries no ordering; sort fields go to pagination separately.
		pagination.setBaseSql(getSelectSql());
		if (!StringTools.isBlankStr(sortField))
			pagination.setOrderFields(sortField);
	}

	/**
	 * 
	 * @return 更多链接
	 */
	private String getMoreString() {
		return more != null ? more : "";
	}

	/**
	 * 获得图文管理组件Css格式
	 * 
	 * @return 组件主要部分Css格式串
	 */
	private String getCssStyle() {
		// A value containing "style" and "=" counts as complete attribute text and is inserted as
		// it stands; anything else becomes a class name. "box" gives class="box".
		if (StringTools.isBlankStr(cssStyle))
			return "";
		if (java.util.regex.Pattern.matches("^.*style.*=.+$", this.cssStyle
				.toLowerCase()))
			return " " + cssStyle;
		else
			return " class=\"" + cssStyle + "\"";
	}

	/**
	 * 获得图文管理组件中标题部分Css格式
	 * 
	 * @return 组件标题部分Css格式串
	 */
	private String getMainCssStyle() {
		// Same rule as getCssStyle, applied to the title row's cell.
		if (StringTools.isBlankStr(mainStyle))
			return "";
		if (java.util.regex.Pattern.matches("^.*style.*=.+$", this.mainStyle
				.toLowerCase()))
			return " " + mainStyle;
		else
			return " class=\"" + mainStyle + "\"";
	}

	/**
	 * 获得列表中数据Css格式
	 * 
	 * @return 列表中数据Css格式串
	 */
	private String getDataListCssStyle() {
		// Same rule as getCssStyle, applied to the title text.
		if (StringTools.isBlankStr(dataListStyle))
			return "";
		if (java.util.regex.Pattern.matches("^.*style.*=.+$", this.dataListStyle
				.toLowerCase()))
			return " " + dataListStyle;
		else
			return " class=\"" + dataListStyle + "\"";
	}
	/**
	 * 根据字段类型获得相应的值
	 * @param index int 字段序号 从1开始
	 * @param rs ResultSet
	 * @return String
	 * @throws Exception
	 */
	private String getValue(int index,ResultSet rs) throws Exception{
		// Turns a column into text by its JDBC type from rsd. The three time types are all read
		// through getDate, and a null CLOB gives null. Any other type throws, so title, link and
		// placeholder columns must use one of the listed types.
		Clob clob = null;
		int type = rsd.getColumnType(index);
		switch (type) {
		case Types.INTEGER:
			return String.valueOf(rs.getInt(index));
		case Types.NUMERIC:
			return String.valueOf(rs.getLong(index));
		case Types.DOUBLE:
			return String.valueOf(rs.getDouble(index));
		case Types.TIMESTAMP:
		case Types.DATE:
		case Types.TIME:
			return StringTools.dateToString(rs.getDate(index), false);
		case Types.CLOB:
			clob = rs.getClob(index);
			if (clob != null)
				return Tools.readFromClob(clob);
			else
				return null;
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			return rs.getString(index);
		default:
			throw new Exception("定义的列表字段在限制范围之外");
		}
	}
	/**
	 * 以多行多列显示数据
	 * 
	 * @param rs -
	 *            查询的数据库表中内容
	 * @return 显示代码主要部分
	 * @throws Exception -
	 *             如果通过rs参数得到的数据出错，则会抛出异常
	 */
	private StringBuffer showMultiLine(I_ValuesObject request, ResultSet rs)
			throws Exception {
		StringBuffer content = new StringBuffer();
		int columns = 0;
		int x = 0, y = 0;
		boolean isEnd = false;
		int colSpan = 0;
		// Blocks of lineNumber rows repeat until the cursor runs out, so every row the result set
		// returns is rendered, not only the first block.
		while (!isEnd) {
			// A row ends after lineNumber rows or at the end of data; with lineNumber -1 only the
			// end of data stops it.
			for (x = 0; !(lineNumber != -1 && x >= lineNumber || isEnd); x++) {
				content.append("<tr>");
				// Each cell renders the current row and then advances; when next() fails, y stays
				// at the last filled cell's index.
				for (y = 0; y < this.eachColumnNumber; y++) {
					content.append("<td" + getCommomCssStyle(titleCss) + ">");
					content.append(getListTitleHtml(rs));
					content.append("</td>");
					if (!rs.next()) {
						isEnd = true;
						break;
					}
				}
				if (isEnd) {
					// The last row is padded to full width. With 3 columns and 5 records, the
					// second row stops at y=1, one empty cell is added, and colSpan becomes 3. A
					// single-row layout is not padded, so 2 records give colSpan 2.
					if (y < eachColumnNumber - 1 && (lineNumber > 1 || lineNumber == -1)) {
						for(; y < eachColumnNumber - 1;y++){
							content.append("<td></td>");
						}
					}
					colSpan = y + 1; 
				}
				content.append("</tr>\n");
			}
		}
		if(colSpan == 0){
			colSpan = eachColumnNumber;
		}
		// With a title, the title and more link share a header row at the top; without one, the
		// more link is appended as the last row.
		if (content.length() > 0 && !StringTools.isBlankStr(more)) {
			if (!StringTools.isBlankStr(title))
				content.insert(0, "<tr><td"
								+ getMainCssStyle()
								+ (colSpan > 1 ? " colspan=\"" + colSpan + "\""
										: "")
								+ "><table cellpadding=\"0\""
								+ " cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">"
								+ getTitleHtml()
								+ "</td><td noWrap valign=\"bottom\" "
								+ "align=\"right\">"
								+ "<a href=\""
								+ getMoreString() + "\"" + moreTarget
								+ " class=\"more\">" + moreText + "</a>"
								+ "</td></tr></table></td></tr>\n");
			else {
				content
						.append("<tr><td align=\"right\""
								+ (colSpan > 1 ? " colspan=\"" + colSpan + "\""
										: "") + ">"
								+ "<a href=\"" + getMoreString() + "\""
								+ moreTarget + " class=\"more\">" + moreText
								+ "</a>" + "&nbsp</td></tr>\n");
			}
		} else if (content.length() > 0 && !StringTools.isBlankStr(title))
			content.insert(0, "<tr><td" + getMainCssStyle()
					+ (colSpan > 1 ? " colspan=\"" + colSpan + "\"" : "")
					+ ">" + getTitleHtml() + "</td></tr>\n");
		// A row of page links is added only when query fields are configured.
		if (content.length() > 0 && !StringTools.isBlankStr(queryField))
			content.append("<tr><td"
					+ (colSpan > 1 ? " colspan=\"" + colSpan + "\"" : "") + ">"
					+ this.pagination.getPageListHtml(request, null) + "</td></tr>\n");
		// The outer table is added last so that the header rows inserted at position 0 stay inside
		// it; width and height come from listStyle.
		content.insert(0, "<table cellpadding=\"0\" "
					+ "cellspacing=\"0\"" + getListAreaHtml(1) + getCssStyle() + ">\n").append("</table>");
		return content;
	}

	/**
	 * 显示时需插入的脚本代码
	 * 
	 * @return 程序段代码
	 */
	public String getOtherScriptCode() {
		// Returns the paging script only when page links are configured.
		if (!StringTools.isBlankStr(pagePara))
			return pagination.getScript();
		else
			return "";
	}

	/**
	 * 处理文本限制数量部分
	 * 
	 * @param chars
	 *            文本
	 * @return 过滤后的显示文本
	 */
	private String limitCharsNumber(String chars) {
		// Counts characters outside Latin-1 as 2. With limit 30 and 20 such characters, the count
		// reaches 30 at m=14, so the first 15 characters plus "..." are kept.
		int count = 0;
		int m = 0;
		int len = 0;
		String content = null;
		if (chars == null)
			return null;
		// This shortcut applies when even double-width counting fits: 10 characters against limit
		// 30 are returned whole, HTML-escaped.
		if (intLimitLineChars == -1 || chars.length() * 2 < intLimitLineChars) {
			return StringTools.toHtmlString(chars);
		} else {
			len = chars.length();
			while (m < len) {
				count += isChinese(chars.substring(m, m + 1)) ? 2 : 1;
				if (count < intLimitLineChars) {
					m++;
				} else {
					if (count > intLimitLineChars)
						count--;
					break;
				}
			}
			// If the limit is reached on the last character, the whole text is kept without "...".
			// For example, 15 double-width characters against limit 30 are returned as is.
			if (m == len - 1)
				m++;
			content = m < len ? chars.substring(0, m + 1) + "..." : chars;
			return StringTools.toHtmlString(content);
		}
	}

	/**
	 * 获得显示内容列表区域的宽度和高度格式串
	 * 
	 * @param listMethod
	 *            int 0 为Css格式
	 *            1 为标准Html格式
	 * @return 外观显示串
	 */
	private String getListAreaHtml(int listMethod) {
		// Mode 0 returns a CSS style attribute and mode 1 returns HTML width and height
		// attributes; this class only uses mode 1. listStyle "8,2,30,200,100" gives ' width="200"
		// height="100"'.
		String width = null;
		String height = null;
		if (this.listStyle != null && this.listStyle.length >= 4
				&& isInteger(this.listStyle[3], 0)) {
			if (listMethod == 0)
				width = "width:" + this.listStyle[3] + "px;";
			else if (listMethod == 1)
				width = " width=\"" + this.listStyle[3] + "\"";
		}
		if (this.listStyle != null && this.listStyle.length >= 5
				&& isInteger(this.listStyle[4], 0)) {
			if (listMethod == 0)
				height = "height:" + this.listStyle[4] + "px;";
			else if (listMethod == 1)
				height = " height=\"" + this.listStyle[4] + "\"";
		}
		if (width == null)
			width = "";
		if (height == null)
			height = "";
		if (listMethod == 0) {
			if (!StringTools.isBlankStr(width + height))
				return " style=\"" + width + height + "\"";
			else
				return "";
		} else if (listMethod == 1) {
			if (!StringTools.isBlankStr(width + height))
				return width + height;
			else
				return "";
		} else
			return "";
	}

	/**
	 * 获得筛选后的组件标题串
	 * 
	 * @return 筛选后的组件标题串
	 */
	private String getTitleHtml() {
		// A title that looks like an image file name, such as "images/head.gif", and holds no img
		// tag is wrapped in one; other titles are inserted raw.
		if (!StringTools.isBlankStr(this.title)) {
			if (java.util.regex.Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp)).*",
					this.title.toLowerCase())
					&& !java.util.regex.Pattern.matches(".*<img.*",
							this.title.toLowerCase()))
				return "<img src=\"" + this.title + "\" border=\"0\">";
			else
				return this.title;
		} else
			return "";
	}

	/**
	 * 获得显示内容部分串
	 * 
	 * @param rs -
	 *            数据库表的查询内容
	 * @return 经筛选后组件要显示的内容串
	 * @throws Exception
	 */
	private String getListTitleHtml(ResultSet rs) throws Exception {
		// Builds the cell's link according to the mode, then joins the picture and title. In page
		// mode, with showPage "view.jsp?a=1", parameter "id=<$id$>" and id 7, the link is
		// "view.jsp?a=1&id=7".
		String url = null;
		String titleStr = null;
		String imageStr = null;
		String align = null;
		if (this.showContnetMethod > this.SHOW_NOT_SETTING) {
			if (this.showContnetMethod == this.SHOW_FROM_FIELD) {
				int index = rs.findColumn(this.showPageField);
				url = escapeAttribute(getValue(index,rs));
				titleStr = getTitleContent(rs,url);
			} else {
				url = StringTools.ifNull(parameter);
				if (this.callParamFromField != null) {
					for (int j = 0; j < callParamFromField.length; j++) {
						int index = rs.findColumn(callParamFromField[j]);
						// Values are escaped, and quoteReplacement keeps "$" and "\" in them
						// literal; only the first occurrence of each placeholder is replaced.
						url = url.replaceFirst("<\\$"
										+ this.callParamFromField[j] + "\\$>",
								java.util.regex.Matcher.quoteReplacement(escapeAttribute(StringTools.ifNull(getValue(index,rs)))));
					}
				}
				url = this.showPage
						+ (url.length() > 0 ? ((this.showPage.indexOf("?") != -1 ? "&"
								: "?")
								+ url)
								: "");
				titleStr = getTitleContent(rs,url);
			}
		} else {
			url = null;
			titleStr = getTitleContent(rs,url);
		}
		// An explicit index into picAlign wins; otherwise wide layouts, with a limit above 50, put
		// the picture on the left of the title.
		if (this.pAlign >= 0)
			align = PicTextManager.picAlign[this.pAlign];
		else if (this.intLimitLineChars > 50)
			align = "left";
		imageStr = this.getImageHtml(rs, align, url).toString();
		return imageStr + titleStr;
	}
	/**
	 * 获得标题内容串
	 * 
	 * @param rs ResultSet
	 * @param url 页面跳转地址
	 * @return 标题内容串
	 * @throws Exception
	 */
	private String getTitleContent(ResultSet rs, String url)throws Exception {
		// Without a title column the cell has no text. Above a limit of 50 the title is inline and
		// unlinked; otherwise it goes below the picture after a br and carries the link when there
		// is one.
		int index = 0;
		if (StringTools.isBlankStr(this.titleField)) {
			return "";
		}
		index = rs.findColumn(this.titleField);
		if (this.intLimitLineChars > 50) {
			if (StringTools.isBlankStr(this.dataListStyle)) {
				return this.limitCharsNumber(StringTools.ifNull(getValue(index, rs)));
			} else {
				return "<span" + this.dataListStyle + ">" + this.limitCharsNumber(StringTools.ifNull(getValue(index, rs))) + "</span>";
			}
		} else if (url != null) {
			return "<br><a href=\""	+ url + "\""
					+ this.showTarget
					+ StringTools.ifNull(this.dataListStyle) + ">"
					+ this.limitCharsNumber(StringTools.ifNull(this.getValue(index, rs)))
					+ "</a>";
		} else {
			return StringTools.isBlankStr(this.dataListStyle) ? ("<br>" + this.limitCharsNumber(StringTools.ifNull(this.getValue(index, rs)))) : 
				("<br><span" + this.dataListStyle + ">"
					+ this.limitCharsNumber(StringTools.ifNull(this.getValue(index, rs)))
					+ "</span>");
		}
	}
	
	/**
	 * 获得图片内容串
	 * 
	 * @param rs -
	 *            数据库表内容
	 * @param align -
	 *            对齐方式
	 * @param url -
	 *            页面跳转地址
	 * @return 图片内容串
	 * @throws Exception
	 */
	private StringBuffer getImageHtml(ResultSet rs, String align, String url)
			throws Exception {
		// Emits one img per picture column. String columns hold the src path, and BLOB columns are
		// written out by getImageSrc. The picture carries the link only when there is no title
		// column, because otherwise the title holds it. Other column types throw.
		int index = 0;
		int type = 0;
		StringBuffer imgHtml = new StringBuffer();
		for (int x = 0; x < fields.length; x++) {
			index = rs.findColumn(fields[x]);
			type = rsd.getColumnType(index);
			if (type == Types.CHAR || type == Types.VARCHAR) {
				if (StringTools.isBlankStr(titleField) && url != null)
					imgHtml.append("<a href=\""
							+ url
							+ "\""
							+ showTarget
							+ "><img"
							+ getCommomCssStyle(pictureAttr)
							+ " src=\""
							+ escapeAttribute(StringTools.ifNull(rs.getString(index)))
							+ "\" border=\"0\""
							+ (align == null ? "" : "align=\"" + align + "\"")
							+ "></a>");
				else
					imgHtml.append("<img" + getCommomCssStyle(pictureAttr)
							+ " src=\""
							+ escapeAttribute(StringTools.ifNull(rs.getString(index)))
							+ "\" border=\"0\""
							+ (align == null ? "" : "align=\"" + align + "\"")
							+ ">");
			} else if (type == Types.BLOB || type == Types.LONGVARBINARY) {
				if (StringTools.isBlankStr(titleField) && url != null)
					imgHtml.append("<a href=\"" + url + "\"" + showTarget
							+ "><img" + getCommomCssStyle(pictureAttr)
							+ " src=\"" + getImageSrc(rs, index)
							+ "\" border=\"0\""
							+ (align == null ? "" : "align=\"" + align + "\"")
							+ "></a>");
				else
					imgHtml.append("<img" + getCommomCssStyle(pictureAttr)
									+ " src=\"" + getImageSrc(rs, index)
									+ "\" border=\"0\""
									+ (align == null ? "" : "align=\"" + align
											+ "\"")
									+ ">");
			} else
				throw new Exception("图片字段只能是字符型及BLOB类型");
		}
		return imgHtml;
	}

	/**
	 * 将BLOB图片存入临时文件，获得图片的Src地址
	 * 
	 * @param rs 数据库表内容
	 * @param index 图片字段序号
	 * @return 图片地址，保存失败时为空串
	 * @throws Exception
	 */
	private String getImageSrc(ResultSet rs, int index) throws Exception {
		// Writes the BLOB to appDir/temp/_GUID, creating temp when missing, and returns the viewer
		// page with fn set to the GUID without the underscore. Each render writes new files. A
		// null appDir or a failed save gives an empty src.
		String dir = null;
		String fileName = null;
		if (appDir == null)
			return "";
		dir = appDir + "temp";
		File tempDir = new File(dir);
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir = new File(appDir);
			File newFile = new File(tempDir, "temp");
			newFile.mkdir();
		}
		fileName = new GUID().toString();
		if (Tools.saveBlobToFile(rs.getBlob(index), appDir + "temp" + File.separator + "_"
				+ fileName))
			return getFileContentUrl() + "?fn=" + fileName;
		else
			return "";
	}

	/**
	 * 对HTML属性值进行转义
	 * 
	 * @param value 属性值
	 * @return 转义后的属性值
	 */
	private String escapeAttribute(String value) {
		// "&" is replaced first so that the entities added afterwards are not escaped again.
		if (value == null)
			return null;
		return value.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&#39;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}

	/**
	 * Relative address of the page that streams saved BLOB files; the name depends on the
	 * configured web server.
	 */
	private String getFileContentUrl(){
		if(isWeblogic)
			return "showfilecontent.show";
		else 
			return "showfilecontent.jsp";
	}
	/**
	 * 获得查询语句
	 * 
	 * @return 查询语句
	 */
	private String getSelectSql() {
		// Requests every column that the render code looks up with findColumn. With pic, name, id,
		// a table named news and filter "state=1", the SQL is "select pic,name,id from news where
		// state=1".
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("select "
				+ picFieldList
				+ (StringTools.isBlankStr(titleField) ? "" : "," + titleField)
				+ (StringTools.isBlankStr(this.paramField) ? ""
						: "," + this.paramField)
				+ (StringTools.isBlankStr(this.showPageField) ? "" : ","
						+ this.showPageField) + " from " + tableName);
		if (!StringTools.isBlankStr(filter))
			sqlBuf.append(" where " + filter);
		return sqlBuf.toString();
	}
	
	/**
	 * 获得滚动代码
	 * @return 滚动代码串
	 */
	private String getMarquee(){
		// Settings are read by position: direction, scrollDelay, width, height, border width,
		// border colour, text colour, background colour. "up,100,,200" gives direction="up"
		// scrollDelay="100" height="200". Blank entries are skipped, and hovering pauses the
		// scrolling.
		String[] scroll = null;
		StringBuffer marQuee = new StringBuffer("<Marquee onmouseover=\"this.stop()\" onmouseout=\"this.start()\"");
		StringBuffer style = new StringBuffer();
		if (!StringTools.isBlankStr(this.scrollParam)) {
			scroll = this.scrollParam.split(",");
			for (int m = 0; m < scroll.length; m++) {
				switch (m) {
				case 0:
					if (!StringTools.isBlankStr(scroll[m]))
						marQuee.append(" direction=\"" + scroll[m]+ "\"");
					break;
				case 1:
					if (!StringTools.isBlankStr(scroll[m]))
						marQuee.append(" scrollDelay=\"" + scroll[m] + "\"");
					break;
				case 2:
					if (!StringTools.isBlankStr(scroll[m])
							&& isInteger(scroll[m], 0))
						marQuee.append(" width=\"" + scroll[m] + "\"");
					break;
				case 3:
					if (!StringTools.isBlankStr(scroll[m])
							&& isInteger(scroll[m], 0))
						marQuee.append(" height=\"" + scroll[m] + "\"");
					break;
				case 4:
					if (!StringTools.isBlankStr(scroll[m])
							&& isInteger(scroll[m]))
						style.append("border-width:" + scroll[m]
								+ "px;border-style:solid;");
					break;
				case 5:
					if (!StringTools.isBlankStr(scroll[m]))
						style.append("border-color:" + scroll[m] + ";");
					break;
				case 6:
					if (!StringTools.isBlankStr(scroll[m]))
						style.append("color:" + scroll[m] + ";");
					break;
				case 7:
					if (!StringTools.isBlankStr(scroll[m]))
						style.append(" background-color:" + scroll[m] + ";");
					break;
				}
			}
			if (style.length() > 0)
				style.insert(0, " style=\"").append("\"");
		}
		return marQuee.append(style).append(">").toString();
	}

	/**
	 * 判断字符是否是中文
	 * 
	 * @param str
	 *            字符
	 * @return true -- 中文; false -- 非中文
	 */
	private boolean isChinese(String str) {
		return java.util.regex.Pattern.matches("[^\0-\u00ff]", str);
	}

	/**
	 * 判断字符串是否是整数
	 * 
	 * @param strNumber
	 *            待处理整数字符串
	 * @return true -- 是整数 false-- 非整数
	 */
	private boolean isInteger(String strNumber) {
		// Accepts digits only, with no sign and no percent sign.
		return java.util.regex.Pattern.matches("^\\d+$", strNumber);
	}

	/**
	 * 判断整数
	 * 
	 * @param strNumber
	 *            数值串
	 * @param method
	 *            -1 -- 整数包括正负; 0 -- 整数为正; 否则都为正
	 * @return true -- 整数; false -- 非整数
	 */
	private boolean isInteger(String strNumber, int method) {
		// With -1 a leading minus is allowed; both forms accept trailing "%". "-1" passes only
		// with -1, while "50%" passes with either.
		return method == -1 ? java.util.regex.Pattern.matches("^-?\\d+\\%*$", strNumber)
				: java.util.regex.Pattern.matches("^\\d+\\%*$", strNumber);
	}
}
