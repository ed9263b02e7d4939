/*
 * Renders and saves a variable-length set of child rows as an editable HTML table driven by a
 * query list. Attributes are parsed once in doInitAttribute. Each doView or doPost then calls
 * init, which loads the list, builds and fills the query-condition tables and assigns a
 * ControlStyle to each list column. doView queries existing rows and emits one table row per
 * record or some blank rows, plus client script that adds blank rows and records deleted sequence
 * values in a hidden "_DeleteRow" field. doPost checks write permission and hands the request,
 * styles and connection to UnfixedTableEdit.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedTableEdit;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 不定长数据编辑部件：按查询列表把一组子记录显示为可增删行的编辑表格，提交时由UnfixedTableEdit
 * 按系统字段与顺序字段保存各行。
 * 属性：listId（"查询列表Id,名称"）、sequenceId（顺序字段的列表字段Id）、
 * fieldStyle（"列表字段Id,控件类型;..."，类型见ControlStyle）、queryField（查询条件）、rows（新增时的空行数）。
 */
public class UnFixedTable extends BaseComponent implements I_Compile {
	/**
	 * -1 means unset, which makes init throw.
	 */
	private int listId = -1;
	private int sequenceId = -1;
	private String fieldStyle = null;
	private String queryField = null;
	/**
	 * Number of empty rows shown when there are no existing rows and the table is editable.
	 */
	private int blankRows = 1;
	private ListObject listObject = null;
	private TableObject[] tables = null;
	/**
	 * One entry per list column, in the same order as listObject, read by getRowHtml and
	 * UnfixedTableEdit.
	 */
	private ControlStyle[] styles = null;
	private int formEncodingType = 0;

	protected void doInitAttribute(String attrs) throws Exception {
		String strListId = getAttribute("listId");
		if (strListId != null) {
			int pos = strListId.indexOf(",");
			// Only the part before the first comma is the Id, so "12,Orders" gives 12; a
			// non-integer leaves -1.
			String id = (pos == -1 ? strListId : strListId.substring(0, pos)).trim();
			if (StringTools.isInteger(id)) {
				listId = Integer.parseInt(id, 10);
			}
		}
		String strSeqId = getAttribute("sequenceId");
		if (StringTools.isInteger(strSeqId)) {
			sequenceId = Integer.parseInt(strSeqId, 10);
		}
		String strRows = getAttribute("rows");
		if (StringTools.isInteger(strRows)) {
			blankRows = Integer.parseInt(strRows, 10);
		}
		fieldStyle = getAttribute("fieldStyle");
		queryField = getAttribute("queryField");
		// 含文件上传列时表单须为multipart
		if (fieldStyle != null) {
			String[] items = fieldStyle.split(";");
			for (int i = 0; i < items.length; i++) {
				String[] p = items[i].split(",");
				// If any item's type equals TYPE_FILE, the encoding type becomes 1, so the form
				// must be submitted as multipart.
				if (p.length > 1 && p[1].trim().equals(String.valueOf(ControlStyle.TYPE_FILE))) {
					formEncodingType = 1;
				}
			}
		}
	}

	public String getComponentName() {
		return name;
	}

	public ListObject getListObject() {
		return listObject;
	}

	public Template getTemplate() {
		return templatePara == null ? null : templatePara.getTemplate();
	}

	/** 部件查询条件的表对象 */
	public TableObject[] getTableObject() {
		return tables;
	}

	/** 模板提交的表对象 */
	public TableObject[] getTemplateTableObject() {
		if (templateTables == null && templatePara != null && templatePara.getContext() != null) {
			// Fetched lazily from the context's submitted tables and cached in templateTables.
			templateTables = templatePara.getContext().getTables();
		}
		return templateTables;
	}

	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	private ObjectCache getObjectCache() {
		Template t = getTemplate();
		return ObjectCache.getInstance(t == null ? null : t.getTempConfig(), null);
	}

	/**
	 * 取得查询列表、查询条件并建立各列的控件样式
	 */
	private void init(HttpServletRequest request) throws Exception {
		if (listId == -1) {
			throw new Exception("查询列表Id传递错误");
		}
		listObject = getObjectCache().getListObject1(listId);
		if (listObject == null) {
			throw new Exception("关联的查询列表不存在");
		}
		if (!StringTools.isBlankStr(queryField)) {
			tables = new ResourceBuilder().createQueryTableByString(getTemplate(), queryField);
			// A null result means the queryField text could not be parsed; this is logged to
			// standard output and reported to the user as a general system error.
			if (tables == null) {
				System.out.println("表单运行错误：模板[ID:" + getTemplate().getTemp_Id() + "]定义的不定长数据编辑[" + cnName
						+ "]条件解析错误");
				throw new TemplateInitException("系统运行错误，请联系系统管理员");
			}
			if (request != null) {
				Tools.setQueryTableValues(new RequestObject(request), templatePara, tables, this);
			}
		}
		HashMap types = new HashMap();
		if (fieldStyle != null) {
			String[] items = fieldStyle.split(";");
			for (int i = 0; i < items.length; i++) {
				String[] p = items[i].split(",");
				// Items whose parts are not both integers are skipped, and a later item for the
				// same list field Id replaces an earlier one.
				if (p.length > 1 && StringTools.isInteger(p[0].trim()) && StringTools.isInteger(p[1].trim())) {
					types.put(new Integer(p[0].trim()), new Integer(p[1].trim()));
				}
			}
		}
		styles = new ControlStyle[listObject.length()];
		boolean hasSequence = false;
		for (int i = 0; i < listObject.length(); i++) {
			ListField field = listObject.get(i);
			Integer type = (Integer) types.get(new Integer(field.getListFieldId()));
			ControlStyle style = new ControlStyle();
			style.setCodeItem(field.isCodeItem());
			style.setSequenceField(field.getListFieldId() == sequenceId);
			// The sequence column is never also treated as a system column.
			style.setSystemField(!style.isSequenceField() && field.isSystemField());
			// Priority: columns without a table field (Field_Id <= 0) are read-only, or fully
			// hidden when the configured type is negative. Next, sequence and system columns
			// become hidden inputs, then a configured type applies, and otherwise a text box is
			// used.
			if (field.getField_Id() <= 0) {
				// 常量或表达式列只能显示
				style.setControlType(type != null && type.intValue() < 0 ? ControlStyle.TYPE_HIDDEN : ControlStyle.TYPE_READONLY);
			} else if (style.isSequenceField() || style.isSystemField()) {
				// 系统字段与顺序字段以隐藏域提交
				style.setControlType(ControlStyle.TYPE_HIDDEN_INPUT);
			} else if (type != null) {
				style.setControlType(type.intValue());
			} else {
				style.setControlType(ControlStyle.TYPE_TEXT);
			}
			if (style.isSequenceField()) {
				hasSequence = true;
			}
			styles[i] = style;
		}
		// Some list column must have the Id given in sequenceId; with the default -1 this throws
		// unless a column's Id is -1.
		if (!hasSequence) {
			throw new Exception("部件[" + cnName + "]未定义顺序字段");
		}
	}

	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 0 renders nothing and -1 grants full access. Otherwise bit 2 is needed to edit, so right
		// 1 gives a read-only table and right 3 an editable one.
		int right = getPermitAccess(request);
		if (right == 0) {
			return "";
		}
		boolean readonly = (right != -1 && (right & 2) != 2);
		init(request);

		ListResult listResult = null;
		ComponentData cd = getTemplate().getComponent(name);
		// Existing rows are loaded only outside add mode (edit type 0) and only when tag data is
		// stored for this component; otherwise the table starts empty.
		if (templatePara.getEditType() != 0 && cd != null && !StringTools.isBlankStr(cd.getTagData())) {
			UserDataManager udm = UserDataManager.getInsByTemplate(getTemplate());
			udm.setConnection(conn);
			ListObjectPara para = listObject.getListObjectPara(tables, cd.getTagData());
			para.setTemp_Id(getTemplate().getTemp_Id());
			para.setComponentName(cnName);
			para.setTemplateContext(templatePara.getContext());
			para.setPageSize(0);
			para.setListStyle(2);
			I_ValuesObject values = new RequestObject(request);
			QueryListContext context = new QueryListContext(listObject, values, templatePara);
			context.setConnection(conn);
			para.setContext(context);
			listResult = udm.makeQuery(para);
			context.setListResult(listResult);
		}

		UserDataManager codeManager = UserDataManager.getInsByTemplate(getTemplate());
		codeManager.setConnection(conn);
		StringBuffer html = new StringBuffer();
		html.append("<table id=\"").append(name).append("_table\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\r\n<tr>");
		for (int i = 0; i < styles.length; i++) {
			if (isVisible(styles[i])) {
				html.append("<th>").append(StringTools.toHtmlString(StringTools.ifNull(listObject.get(i).getListItemName())))
						.append("</th>");
			}
		}
		if (!readonly) {
			html.append("<th>&nbsp;</th>");
		}
		html.append("</tr>\r\n");
		// With no result rows and edit rights, blankRows empty rows are emitted, e.g. rows=3 gives
		// three.
		int rows = (listResult == null ? 0 : listResult.length());
		for (int r = 0; r < rows; r++) {
			html.append(getRowHtml(listResult.get(r), readonly, codeManager));
		}
		if (!readonly && rows == 0) {
			for (int r = 0; r < blankRows; r++) {
				html.append(getRowHtml(null, readonly, codeManager));
			}
		}
		html.append("</table>\r\n");
		if (!readonly) {
			// The blank row HTML is embedded as a JavaScript string; _addRow parses it into a
			// temporary tbody and moves its rows into the table's first body.
			String blankRow = getRowHtml(null, false, codeManager);
			html.append("<input type=\"hidden\" name=\"").append(name).append("_DeleteRow\" value=\"\">\r\n");
			html.append("<input type=\"button\" value=\"增加行\" onclick=\"").append(name).append("_addRow()\">\r\n");
			html.append("<script language=\"javascript\">\r\n");
			html.append("var ").append(name).append("_blankRow = \"").append(StringTools.toJavaScript(blankRow)).append("\";\r\n");
			html.append("function ").append(name).append("_addRow(){\r\n");
			html.append("  var t = document.getElementById(\"").append(name).append("_table\");\r\n");
			html.append("  var b = t.tBodies[0];\r\n");
			html.append("  var d = document.createElement(\"tbody\");\r\n");
			html.append("  d.innerHTML = ").append(name).append("_blankRow;\r\n");
			html.append("  while(d.rows.length > 0) b.appendChild(d.rows[0]);\r\n");
			html.append("}\r\n");
			html.append("function ").append(name).append("_delRow(btn){\r\n");
			html.append("  var tr = btn.parentNode.parentNode;\r\n");
			html.append("  var seq = tr.querySelector(\"input[name='").append(name).append("_SeqField']\");\r\n");
			html.append("  var del = document.getElementsByName(\"").append(name).append("_DeleteRow\")[0];\r\n");
			// Only a non-empty sequence value is appended to _DeleteRow, separated by CRLF, so
			// removing a row that was never saved records nothing.
			html.append("  if(seq != null && seq.value != \"\") del.value += (del.value == \"\" ? \"\" : \"\\r\\n\") + seq.value;\r\n");
			html.append("  tr.parentNode.removeChild(tr);\r\n");
			html.append("}\r\n</script>\r\n");
		}
		return html.toString();
	}

	private static boolean isVisible(ControlStyle style) {
		return style.getControlType() != ControlStyle.TYPE_HIDDEN && style.getControlType() != ControlStyle.TYPE_HIDDEN_INPUT;
	}

	/**
	 * 一行的HTML，row为null时为空行
	 */
	private String getRowHtml(ListObjectBean row, boolean readonly, UserDataManager codeManager) throws Exception {
		StringBuffer html = new StringBuffer("<tr>");
		StringBuffer hidden = new StringBuffer();
		for (int i = 0; i < styles.length; i++) {
			ListField field = listObject.get(i);
			String value = "";
			String display = "";
			// Cells are read by column index; a row with fewer cells than columns leaves the rest
			// empty.
			if (row != null && i < row.length()) {
				display = StringTools.ifNull(row.get(i).getListFieldValue());
				value = StringTools.ifNull(row.get(i).getOriginalValue());
			}
			// For component "items" and field alias "t.qty" the control name is "items_t_qty"; the
			// sequence column is always named "<name>_SeqField", which _delRow relies on.
			String ctrlName = name + "_" + StringTools.ifNull(field.getFieldAlias()).replace('.', '_');
			int type = styles[i].getControlType();
			if (styles[i].isSequenceField()) {
				ctrlName = name + "_SeqField";
			}
			if (type == ControlStyle.TYPE_HIDDEN) {
				continue;
			}
			// Hidden inputs are collected and written into the row's last cell, either the delete
			// cell or a hidden cell when read-only.
			if (type == ControlStyle.TYPE_HIDDEN_INPUT) {
				hidden.append("<input type=\"hidden\" name=\"").append(ctrlName).append("\" value=\"")
						.append(StringTools.toHtmlElementValue(value)).append("\">");
				continue;
			}
			html.append("<td>");
			if (readonly || type == ControlStyle.TYPE_READONLY) {
				// Read-only cells output the display value as it is, and &nbsp; when empty.
				html.append(display.length() == 0 ? "&nbsp;" : display);
			} else if (type == ControlStyle.TYPE_CODE_SELECT) {
				if (field.isCodeItem()) {
					// Code columns get a "_code" suffix on their name; options come from the code
					// manager, and the option equal to the original value is selected.
					ctrlName += "_code";
				}
				html.append("<select name=\"").append(ctrlName).append("\"><option value=\"\"></option>");
				ArrayList items = field.isCodeItem() ? codeManager.getCodeItems(field.getCodeAlias()) : null;
				for (int j = 0; items != null && j < items.size(); j++) {
					String[] item = (String[]) items.get(j);
					html.append("<option value=\"").append(StringTools.toHtmlElementValue(item[0])).append("\"")
							.append(item[0] != null && item[0].equals(value) ? " selected" : "").append(">")
							.append(StringTools.toHtmlString(StringTools.ifNull(item[1]))).append("</option>");
				}
				html.append("</select>");
			} else if (type == ControlStyle.TYPE_TEXTAREA) {
				html.append("<textarea name=\"").append(ctrlName).append("\">").append(StringTools.toHtmlString(value))
						.append("</textarea>");
			} else if (type == ControlStyle.TYPE_FILE) {
				// The current display value is shown before the file input.
				html.append(display).append("<input type=\"file\" name=\"").append(ctrlName).append("\">");
			} else {
				html.append("<input type=\"text\" name=\"").append(ctrlName).append("\" value=\"")
						.append(StringTools.toHtmlElementValue(value)).append("\">");
			}
			html.append("</td>");
		}
		if (!readonly) {
			html.append("<td>").append(hidden).append("<input type=\"button\" value=\"删除\" onclick=\"").append(name)
					.append("_delRow(this)\"></td>");
		} else if (hidden.length() > 0) {
			html.append("<td style=\"display:none\">").append(hidden).append("</td>");
		}
		return html.append("</tr>\r\n").toString();
	}

	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		int right = getPermitAccess(request);
		// Saving needs the same rights as an editable view; without them the post is ignored with
		// no error.
		if (right == 0 || (right != -1 && (right & 2) != 2)) {
			return;
		}
		init(request);
		UserDataManager udm = UserDataManager.getInsByTemplate(getTemplate());
		udm.setConnection(conn);
		new UnfixedTableEdit(request, styles, this, conn).submitData(udm, this);
	}

	public String getValidJavaScript(HashMap components) throws Exception {
		return "";
	}

	public String getCompileTopHtml(HashMap components) throws Exception {
		return "";
	}

	public String getCompileTailHtml(HashMap components) throws Exception {
		return "";
	}

	public String getFormElements(HashMap components) throws Exception {
		return "";
	}

	public int getFormEncodingType() {
		return formEncodingType;
	}

	public String getCompileAlertMessage() {
		return null;
	}
}
