/*
 * Renders a form control for picking a code value, chosen by editStyle: radio buttons or
 * checkboxes, a drop-down, a dTree tree, a read-only name or disabled checkboxes, or a
 * script-driven assistance menu. doInitAttribute parses the attributes. When listId starts with a
 * numeric id before a comma, init loads that query list, turns the configured field ids into row
 * positions and builds the query conditions, and getDataFromQueryList supplies the rows; otherwise
 * getDataFromCode reads code items keyed by the raw listId text. Both sources yield [value, name]
 * pairs, which the renderers called from doView turn into HTML. At compile time getValidJavaScript
 * checks the settings and registers the generated control against formField. getCompileTopHtml and
 * getCompileTailHtml emit the browser functions that copy the user's choice into that field, using
 * the shared components map so that common scripts are written only once.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 代码信息通用编辑列表类
 */
public class CodeEditListComponent extends BaseComponent implements I_Compile, I_FetchValue
{
	/**
	 * 总列列表对象
	 */
	private ListObject listObject = null;

	/**
	 * 动态条件表
	 */
	private TableObject[] tables = null;

	/**
	 * 页面属性
	 */
	private String queryField = null;

	/**
	 * 列ID
	 */
	private int listId = -1;
	/**
	 * Raw listId attribute. A value such as "12,x" gives listId 12 and switches to query-list
	 * data; text without an integer before a comma leaves listId at -1 and is passed whole to
	 * getCodeItems as the code key.
	 */
	private String strList = null;

	/**
	 * 编辑列表的字段对应txt或hidden，值以","分割
	 */
	private String formField = null;

	/**
	 * Accepts one or two unsigned integers separated by a comma, such as "300" or "300,200";
	 * "300px" fails, and then no size is passed to Assistance in getCompileTailHtml.
	 */
	private static final String REG_WIDTH_HEIGHT = "[0-9]+(\\,[0-9]+)?";

	/**
	 * 编辑方式对应的控件类型
	 */
	private static final String[] EDIT_STYLE =
	{ "radio", "checkbox" };

	/**
	 * 复选框显示方式
	 */
	private int column = -1;

	/**
	 * 序列（主要是从1开始的序列）
	 */
	private int nameFieldIndex = -1;
	/**
	 * Keeps the nameField attribute text, because init overwrites nameFieldIndex with a list
	 * position. The text forms the shared element name name_<text> used by the radio and checkbox
	 * inputs and by the setter script that reads them.
	 */
	private String usedIndexName = null;

	/**
	 * 对应值的序列（主要是从1开始的序列）
	 */
	private int valueFieldIndex = -1;

	/**
	 * 编辑方式 0：单选；1：复选；2：下拉
	 */
	private int editStyle = -1;

	/**
	 * 层次码 当前Id/父Id
	 */
	private String hierarchy = null;

	/**
	 * 列表样式
	 */
	private String listStyle = null;

	/**
	 * Only attributes that parse as integers overwrite the numeric fields, so a missing or
	 * non-numeric value leaves the field's earlier value, initially -1.
	 */
	protected void doInitAttribute(String attrs) throws Exception
	{
		String nameField = getAttribute("nameField");
		String valueField = getAttribute("valueField");
		String strColumn = getAttribute("column");
		String strEditStyle = getAttribute("editStyle");
		int t = -1;
		
		queryField = getAttribute("queryField");
		hierarchy = getAttribute("hierarchy");
		strList = getAttribute("listId");
		formField = getAttribute("formField");
		listStyle = getAttribute("listStyle");

		if (strList != null)
		{
			t = strList.indexOf(",");
			if (t != -1)
			{
				// For "12,x" the comma is at index 2, and the prefix "12" becomes listId.
				if (StringTools.isInteger(strList.substring(0, t))) listId = Integer.parseInt(strList.substring(0, t), 10);
			}
		}

		// usedIndexName is set only when nameField is numeric; otherwise the string concatenations
		// below produce element names ending in _null.
		if (StringTools.isInteger(nameField))
		{
			usedIndexName = nameField;
			nameFieldIndex = Integer.parseInt(nameField, 10);
		}

		if (StringTools.isInteger(valueField)) valueFieldIndex = Integer.parseInt(valueField, 10);
		if (StringTools.isInteger(strEditStyle)) editStyle = Integer.parseInt(strEditStyle, 10);

		// 判断是否数字
		if (StringTools.isInteger(strColumn))
		{
			// column is stored as the attribute plus one, so column="2" lays out 3 cells per table
			// row; an absent column stays -1, and the items are then joined with &nbsp; instead of
			// a table.
			column = Integer.parseInt(strColumn, 10);
			column++;
		}
	}

	/**
	 * Appended to every generated input and select. Only doView assigns it, setting " disabled"
	 * when the caller's permission lacks bit 2.
	 */
	private String disabled = "";

	/**
	 * Looks up the object cache for the current template's configuration, passing null when the
	 * template parameters or the template are absent.
	 */
	private ObjectCache getObjectCache()
	{
		String tempConfig = (templatePara != null && templatePara.getTemplate() != null ? templatePara.getTemplate().getTempConfig()
				: null);
		return ObjectCache.getInstance(tempConfig, null);
	}

	/**
	 * Request wrapper built in init and handed to Tools.setQueryTableValues and to the
	 * QueryListContext in getDataFromQueryList.
	 */
	private I_ValuesObject _request = null;

	/**
	 * Must run before any query-list lookup. It loads listObject and converts nameFieldIndex and
	 * valueFieldIndex from list field ids into zero-based positions in listObject, which
	 * getDataFromQueryList and createJsTreeFromList then use directly.
	 */
	private void init(HttpServletRequest request) throws Exception
	{
		ResourceBuilder rb = null;

		// 处理初始化参数
		_request = new RequestObject(request);
		listObject = getObjectCache().getListObject1(listId);

		nameFieldIndex = getListFieldIndexById(nameFieldIndex, "名称字段");
		valueFieldIndex = getListFieldIndexById(valueFieldIndex, "数值字段");

		if (!StringTools.isBlankStr(queryField))
		{
			rb = new ResourceBuilder();
			tables = rb.createQueryTableByString(templatePara.getTemplate(), queryField);

			// A queryField that fails to parse yields null tables; the error is logged with the
			// template id and component name, and a generic TemplateInitException is raised.
			if (tables == null)
			{
				System.out.println("表单运行错误：模板[ID:" + templatePara.getTemplate().getTemp_Id() + "]定义的格式化编辑[" + cnName
						+ "]条件解析错误");
				throw new TemplateInitException("系统运行错误，请联系系统管理员");
			}
			// Fills the condition values from the request, passing this component as the
			// I_FetchValue.
			Tools.setQueryTableValues(_request, templatePara, tables, this);
		}
	}

	/**
	 * 获取代码生成的原码
	 */
	public String[][] getPureCode(Map attrMap, HttpServletRequest request, ComponentData cData) throws Exception
	{
		// Reparses the attributes from the given map first, so the field ids are fresh before init
		// maps them to positions. There is no permission check here, and the result is [value,
		// name] rows, or null when no rows exist.
		this.attrMap = attrMap;
		doInitAttribute(null);

		if (listId != -1) init(request);

		String[][] values = null;
		if (listId != -1)
			values = getDataFromQueryList(cData);
		else
			values = getDataFromCode(null);
		return values;
	}

	/**
	 * Linear search over listObject for the field whose list field id equals index, returning its
	 * position; for example, fields with ids 7, 9 and 12 map id 9 to 1. An id not present throws,
	 * naming the component and the role passed in name.
	 */
	private int getListFieldIndexById(int index, String name) throws Exception
	{
		for (int i = 0; i < listObject.length(); i++)
		{
			if (listObject.get(i).getListFieldId() == index) return i;
		}

		throw new Exception("部件[" + cnName + "]" + name + "不在指定查询列表字段内");
	}
	
	/**
	 * Styles 0 and 1 give radios or checkboxes, 2 a select, 3 a tree, and 4 and 5 a read-only
	 * view. Style 6 renders nothing here because its menu comes from getCompileTailHtml, and any
	 * other value returns null.
	 */
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		int right;
		
		if (editStyle == 6) return "";

		
		// 判断是否有访问权
		right = getPermitAccess(request);
		if (right == 0) return "";
		if (right != -1 && (right & 2) != 2) disabled = " disabled";

		// With a list source, init reads the current request into the query conditions before the
		// renderers fetch data.
		if (listId != -1) init(request); 
		// 单选
		switch (editStyle)
		{
		case 0:
		case 1:
			return getNormalEdit();

		case 2:
			return getNormalEdit();

		case 3:// 目录树
			return (listId != -1 ? createJsTreeFromList()
					: createJsTreeFromCode());

		case 4:
		case 5:
			return showNameByCodeValue();
		}
		return null;
	}

	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{

	}

	/**
	 * Returns the attribute that marks an entry as chosen. Styles 0 and 2 compare the value's
	 * string form; styles 1 and 5 expect fValue to be a String[] already split on commas and match
	 * any element. A null fValue, or any other style, gives an empty string.
	 */
	private String jSelected(Object fValue, String value)
	{
		String[] _values;
		int i;

		if (fValue == null) return "";
		switch (editStyle)
		{
		case 0:
			if (String.valueOf(fValue).equals(value)) return " checked";
			break;
		case 1:
		case 5:
			_values = (String[]) fValue;
			for (i = 0; i < _values.length; i++)
			{
				if (_values[i].equals(value)) return " checked";
			}
			break;
		case 2:
			if (String.valueOf(fValue).equals(value)) return " selected";
		}
		return "";
	}

	/**
	 * 根据代码值获取对应字段
	 */
	private String showNameByCodeValue() throws Exception
	{
		// The bound value is read from context key F_<formField>; with no context or no entry,
		// fieldValue stays null.
		TemplateContext context = templatePara.getContext();
		String fieldValue = null;
		String[][] values = null;
		Object o;

		if (context != null)
		{
			o = context.get("F_" + formField);
			if (o != null) fieldValue = String.valueOf(o);
		}

		// When name and value are the same field, the stored value is already the display text, so
		// style 4 escapes it and returns it without querying.
		if (nameFieldIndex == valueFieldIndex && editStyle == 4) return (fieldValue == null ? null : StringTools.toHtmlElementValue(fieldValue));

		if (listId != -1)
			values = getDataFromQueryList(null);
		else
			values = getDataFromCode(null);

		if (values == null) return null;

		// Style 4 returns the escaped name of the first row whose value equals the stored one, or
		// null when none matches.
		if (editStyle == 4)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (values[i][0].equals(fieldValue)) return StringTools.toHtmlElementValue(values[i][1]);
			}
		}
		else if (editStyle == 5)
		{
			StringBuffer content = new StringBuffer();
			int px = 0;
			String css = getCommomCssStyle(listStyle);
			// A stored value such as "01,03" is split so that jSelected checks boxes 01 and 03; a
			// null value checks none.
			String[] temp = (fieldValue == null ? null : fieldValue.split(","));
			
			for (int i = 0; i < values.length; i++)
			{
				// A column of -1 means no table, so items are separated by &nbsp; only.
				if (column == -1)
				{
					if (content.length() > 0) content.append("&nbsp;");
				}

				// 生成TD列
				if (column > 0)
				{
					// px counts the cells in the current row; a row opens when px is 0 and closes
					// when px reaches column.
					if (px == 0) content.append("<tr>");
					content.append("<td class=\"rs1\">");
				}

				// Inputs in this view are always disabled and share the name name_<usedIndexName>.
				content.append("<input type=\"checkbox\" disabled").append(" value=\"").append(
						StringTools.toHtmlElementValue(values[i][0])).append("\"").append(" name=\"").append(
						name).append("_").append(usedIndexName).append("\"").append(" id=\"").append(name).append("_").append(usedIndexName).append("\"").append(css).append(
						jSelected(temp, values[i][0])).append(">").append(StringTools.toHtmlElementValue(values[i][1]));

				if (column > 0)
				{
					content.append("</td>");
					px++;
					if (px == column)
					{
						content.append("</tr>");
						px = 0;
					}
				}
			}

			// Pads the last row and wraps everything in a table. For example, column 3 with 7
			// items leaves px at 1, so two empty cells are added.
			if (column > 0)
			{
				// 补全最后的TR
				if (px != 0 && px < column) for (; px < column; px++)
					content.append("<td>&nbsp;</td>");

				content.insert(0, "<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");
			}
			
			return content.toString();
		}

		// Reached when style 4 finds no matching value.
		return null;
	}

	/**
	 * 获取普通编辑列表
	 */
	private String getNormalEdit() throws Exception
	{
		// Builds the editable control for styles 0 to 2 from [value, name] rows, preselecting
		// entries from the stored value in F_<formField>.
		String[][] values = null;
		StringBuffer content = new StringBuffer();
		String css = getCommomCssStyle(listStyle);
		TemplateContext context = templatePara.getContext();
		Object fieldValue = null;

		if (context != null) fieldValue = context.get("F_" + formField);
		// For checkboxes, the stored comma list is split into the String[] that jSelected expects
		// for style 1.
		if (fieldValue != null && editStyle == 1) fieldValue = String.valueOf(fieldValue).split(",");

		if (listId != -1)
			values = getDataFromQueryList(null);
		else
			values = getDataFromCode(null);

		if (values != null)
		{
			switch (editStyle)
			{
			case 0:
			case 1:
				int px = 0;
				for (int i = 0; i < values.length; i++)
				{
					if (column == -1)
					{
						if (content.length() > 0) content.append("&nbsp;");
					}

					// 生成TD列
					if (column > 0)
					{
						if (px == 0) content.append("<tr>");
						content.append("<td class=\"rs1\">");
					}

					// EDIT_STYLE[editStyle] picks radio or checkbox. Each input calls
					// name_setradio() or name_setcheckbox(), which getCheckSetterScript writes,
					// and carries the css, the selected mark and the disabled flag.
					content.append("<input type=\"").append(EDIT_STYLE[editStyle]).append("\"").append(" value=\"").append(
							StringTools.toHtmlElementValue(values[i][0])).append("\" name=\"").append(name).append(
							"_").append(usedIndexName).append("\"").append(" id=\"").append(name).append("_").append(
							usedIndexName).append("\" onclick=\"").append(name).append("_set").append(EDIT_STYLE[editStyle]).append("()\"").append(css)
							.append(jSelected(fieldValue, values[i][0])).append(disabled).append(">").append(StringTools.toHtmlElementValue(values[i][1]));

					if (column > 0)
					{
						content.append("</td>");
						px++;
						if (px == column)
						{
							content.append("</tr>");
							px = 0;
						}
					}
				}

				// Pads and wraps the rows the same way as showNameByCodeValue.
				if (column > 0)
				{
					// 补全最后的TR
					if (px != 0 && px < column) for (; px < column; px++)
						content.append("<td>&nbsp;</td>");

					content.insert(0, "<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");
				}
				break;

			case 2:
				// The select is named name_select, matching what getValidJavaScript registers. It
				// starts with an empty option so that no choice can be made, and on change it
				// copies the choice through name_setSelectValue.
				content.append("<select name=\"").append(name).append("_select\"").append(" onchange=\"").append(name).append("_setSelectValue(this)\"").append(
						css).append(disabled).append("><option></option>");

				for (int i = 0; i < values.length; i++)
				{
					content.append("<option").append(jSelected(fieldValue, values[i][0])).append(" value=\"").append(
							StringTools.toHtmlElementValue(values[i][0])).append("\">").append(StringTools.toHtmlElementValue(values[i][1])).append("</option>");
				}

				content.append("</select>");
				break;
			}
		}
		else if (editStyle == 2)
		{
			// With no rows, a select holding only a blank option is still emitted, so style 2
			// always yields a control, while styles 0 and 1 yield an empty string.
			content.append("<select name=\"").append(name).append("_select\"").append(" onchange=\"").append(name).append("_setSelectValue(this)\"").append(
					css).append(disabled).append("><option>&nbsp;&nbsp;</option>");

			content.append("</select>");
		}

		return content.toString();
	}

	/**
	 * 根据自定代码生成值
	 */
	private String[][] getDataFromCode(String uid)
	{
		// Fetches code items for the raw listId text through UserDataManager on this component's
		// connection; every caller here passes null for uid. Each item is a String[], and the
		// 1-based valueField and nameField attributes pick its columns: valueField 1 and nameField
		// 2 turn {"01","Male"} into ["01","Male"]. Returns null when there are no items.
		String[][] temp = null;
		UserDataManager udm = UserDataManager.getInstance();
		udm.setConnection(conn);

		ArrayList list = udm.getCodeItems(strList, uid);

		if (list.size() > 0)
		{
			String[] arr;

			temp = new String[list.size()][2];
			for (int i = 0; i < list.size(); i++)
			{
				arr = (String[]) list.get(i);
				temp[i][0] = arr[valueFieldIndex - 1];
				temp[i][1] = arr[nameFieldIndex - 1];
			}
		}

		return temp;
	}

	/**
	 * 根据查询列表生成值
	 */
	private String[][] getDataFromQueryList(ComponentData cd) throws Exception
	{
		// Without explicit component data, this uses the template's compiled data for this
		// component name; its tag data is the base SQL for the query. If that data is missing, the
		// method throws and asks for a recompile.
		String[][] temp = null;

		if (cd == null) cd = templatePara.getTemplate().getComponent(name);

		// 获取查询列表数据
		UserDataManager udm = null;
		String baseSqlStatement = null;
		ListResult listResult = null;
		ListObjectPara listObjectPara = null;

		if (cd != null)
		{
			udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
			udm.setConnection(conn);
			baseSqlStatement = cd.getTagData();

			udm = UserDataManager.getInstance();
			udm.setConnection(conn);
			Object fieldValue = null;

			// 显示方式时按关联字段值过滤
			if (editStyle == 4)
			{
				// Style 4 filters to the row whose value field equals the stored value. An alias
				// such as "t.code" splits at the dot into table alias "t" and field name "code",
				// giving the condition code = <stored value>.
				ListField item = listObject.get(valueFieldIndex);
				String fieldAlias = item.getFieldAlias();
				int posInt = fieldAlias.indexOf(".");

				TableField tField = new TableField();
				tField.setOperator("=");
				tField.setFieldName(fieldAlias.substring(posInt + 1));
				tField.setFieldType(item.getFieldType());

				TemplateContext context = templatePara.getContext();
				if (context != null) fieldValue = context.get("F_" + formField);

				// A missing stored value throws. The log adds a hint when the template takes input
				// parameters and the request also carries querystring.
				if (fieldValue == null)
				{
					String errorMsg = "获取当前格式化编辑关联字段值错误";

					if (!templatePara.getTemplate().getInputParameter().equals("") && templatePara.getContext().getRequest().getParameter("querystring") != null)
						errorMsg = errorMsg.concat("，可能是模板设置了条件限制，但使用querystring重复调用");
					System.out.println("表单错误：" + errorMsg);
					throw new Exception("获取当前格式化编辑关联字段值错误");
				}
				tField.setFieldValue(String.valueOf(fieldValue));

				String alias = fieldAlias.substring(0, posInt);

				// 无论存在与否将其加入条件序列，作数据存在验证
				if (tables != null)
				{
					// The condition joins the first table whose alias matches, ignoring case, and
					// is not added if none matches. With no tables at all, a single table is built
					// from the cached definition of the alias.
					for (int i = 0; i < tables.length; i++)
					{
						if (tables[i].getAlias().equalsIgnoreCase(alias))
						{
							tables[i].add(tField);
							break;
						}
					}
				}
				else
				{
					tables = new TableObject[1];
					tables[0] = getObject(alias);// 取别名定义的表对象
					tables[0].add(tField);
				}
			}

			// tables is a field, so both the conditions set in init and the style 4 filter go into
			// this query.
			listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			listObjectPara.setTemplateContext(templatePara.getContext());
			listObjectPara.setPageSize(0);
			listObjectPara.setListStyle(2);
			listResult = udm.makeQuery(listObjectPara);

			if (listResult.length() > 0)
			{
				temp = new String[listResult.length()][2];
				// A QueryListContext over the result, request and connection is attached to the
				// parameters before the values are read.
				QueryListContext context = new QueryListContext(listObject, _request, templatePara);

				context.setListResult(listResult);
				context.setConnection(conn);
				listObjectPara.setContext(context);

				for (int i = 0; i < listResult.length(); i++)
				{
					// The return values of getListFieldValue are discarded. Each pair stores
					// getOriginalValue of the value and name fields, at the positions set by init.
					listResult.get(i).get(valueFieldIndex).getListFieldValue();
					listResult.get(i).get(nameFieldIndex).getListFieldValue();

					temp[i][0] = listResult.get(i).get(valueFieldIndex).getOriginalValue();
					temp[i][1] = listResult.get(i).get(nameFieldIndex).getOriginalValue();
				}
			}
			else
			{
				// An empty result only logs a warning with the template id and stored value, and
				// the method returns null.
				System.out.println("表单运行警告：模板[ID号:" + templatePara.getTemplate().getTemp_Id() + "]的格式化编辑[" + cnName + "]关联值["
						+ fieldValue + "]对应的数据字典不存在");
			}
		}
		else
		{
			throw new Exception("部件[" + cnName + "]数据提取规则不存在，请重新编译保存");
		}

		return temp;
	}

	/**
	 * 获取查询管理对象
	 * 
	 * @param alias
	 * @return
	 */
	private TableObject getObject(String alias)
	{
		// Builds a TableObject from the cached alias definition, whose element 0 is the table name
		// and element 1 the business name; an unknown alias returns null.
		TableObject table = null;
		String[] temp = null;

		temp = getObjectCache().getTableByAlias(alias);
		if (temp != null)
		{
			table = TableObject.getInstance();
			table.setAlias(alias);
			table.setTableName(temp[0]);
			table.setBusinessName(temp[1]);
		}

		return table;
	}

	/**
	 * 根据查询列表生成树型框
	 */
	private String createJsTreeFromList() throws Exception
	{
		StringBuffer js = new StringBuffer();

		// 获取查询列表数据
		ComponentData cd = templatePara.getTemplate().getComponent(name);
		UserDataManager udm = null;
		String baseSqlStatement = null;
		ListResult listResult = null;
		ListObjectPara listObjectPara = null;
		// hierarchy holds two 1-based positions in each result row, the node id and its parent id;
		// for example, "1,3" gives id 0 and pid 2. Unlike nameField and valueField, these are row
		// positions, not list field ids.
		String[] ids = hierarchy.split(",");
		String setObjectJs = null;
		TemplateContext context;

		if (cd != null)
		{
			udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
			udm.setConnection(conn);
			baseSqlStatement = cd.getTagData();
			context = templatePara.getContext();

			Object fieldValue = null;
			String[][] temp;

			if (context != null) fieldValue = context.get("F_" + formField);

			int id = Integer.parseInt(ids[0], 10) - 1;
			int pid = Integer.parseInt(ids[1], 10) - 1;

			if (udm == null)
			{
				udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
				udm.setConnection(conn);
			}

			listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			listObjectPara.setTemplateContext(context);
			listResult = udm.makeQuery(listObjectPara);

			int i;
			// Each temp row holds [id, parent id, value, name, sequence]. Row 0 is a synthetic
			// root with id "0", parent "-1" and the component's label, and the sequence numbers
			// become dTree node numbers.
			temp = new String[listResult.length() + 1][5];
			HashMap values = new HashMap();
			temp[0][0] = "0";
			temp[0][1] = "-1";
			temp[0][2] = "";
			temp[0][3] = cnName;
			temp[0][4] = "0";

			// values maps each node id to its row, and only the first row with a given id is
			// registered. The map holds the row array itself, so overwriting element 0 below does
			// not break lookups by the original id.
			values.put(temp[0][0], temp[0]);

			for (i = 0; i < listResult.length(); i++)
			{
				// 获取值
				temp[i + 1][0] = listResult.get(i).get(id).getOriginalValue();
				temp[i + 1][1] = listResult.get(i).get(pid).getOriginalValue();
				temp[i + 1][2] = listResult.get(i).get(valueFieldIndex).getOriginalValue();
				temp[i + 1][3] = listResult.get(i).get(nameFieldIndex).getOriginalValue();
				temp[i + 1][4] = String.valueOf(i + 1);

				if (!values.containsKey(temp[i + 1][0]))
				{
					values.put(temp[i + 1][0], temp[i + 1]);

					// A node whose id equals the stored value gets the highlight style, plus a
					// script line that records its span as selected. String.valueOf turns a null
					// value into "null", which matches only an id of "null".
					if (String.valueOf(fieldValue).equals(temp[i + 1][0]))
					{
						temp[i + 1][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
						setObjectJs = "selected_" + name + " = document.getElementById(\"" + name + "_" + temp[i + 1][4] + "\");\r\n";
					}
					else
					{
						temp[i + 1][0] = "";
					}
				}
			}

			js.append("var ").append("d_").append(name).append(" = new dTree(\"").append("d_").append(name).append("\", \"simg/treeimg\");\r\n");
			// A stored value of "0" selects the root, whose click handler also writes "0".
			if (String.valueOf(fieldValue).equals(temp[0][0]))
			{
				setObjectJs = "selected_" + name + " = document.getElementById(\"" + name + "_0\");\r\n";
				temp[0][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
			}
			else
			{
				temp[0][0] = "";
			}
			js.append("d_").append(name).append(".add(").append("0,-1").append(",\"<span class=\\\"pd\\\" id=\\\"").append(name).append("_0\\\" onclick=\\\"return ").append(
					name).append("_setValue('").append("0").append("',this)\\\"").append(temp[0][0]).append(">").append(cnName).append("</span>\");\r\n");

			for (i = 1; i < temp.length; i++)
			{
				// Each parent id resolves to the parent's sequence number, and an unknown parent
				// puts the node under the root. For example, rows (10, 0) and (11, 10) become
				// add(1,0,...) and add(2,1,...).
				String[] parentRow = (String[]) values.get(temp[i][1]);
				String parentSeq = (parentRow == null ? "0" : parentRow[4]);

				// A click passes the value field, escaped for JavaScript, while the highlight
				// above was chosen by comparing the id field.
				js.append("d_").append(name).append(".add(").append(temp[i][4]).append(",").append(parentSeq).append(",\"<span id=\\\"").append(name).append("_").append(
						temp[i][4]).append("\\\" class=\\\"pd\\\" onclick=\\\"return ").append(name).append("_setValue('").append(
						StringTools.toJavaScript(temp[i][2])).append("',this)\\\"").append(temp[i][0]).append(">").append(StringTools.toJavaScript(temp[i][3])).append(
						"</span>\");\r\n");
			}

			if (setObjectJs == null) setObjectJs = "";
			js.append("document.write(").append("d_").append(name).append(");");

			// The selected-node assignment is placed after document.write so that getElementById
			// can find the span it refers to.
			js.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n").append(setObjectJs).append("\r\n//-->\r\n</script>");
		}
		else
		{
			throw new Exception("部件[" + cnName + "]数据提取规则不存在，请重新编译保存");
		}
		return js.toString();
	}

	/**
	 * 根据自定代码生成树型框
	 */
	private String createJsTreeFromCode() throws Exception
	{
		StringBuffer js = new StringBuffer();
		// Builds a flat tree in which each code item hangs directly under root 0, with node
		// numbers 1 to n and span ids name_1 to name_n.
		String[][] temp = getDataFromCode(null);
		String setObjectJs = null;
		String[] style = null;

		TemplateContext context = templatePara.getContext();
		Object fieldValue = null;

		if (context != null) fieldValue = context.get("F_" + formField);

		if (temp == null) temp = new String[0][];
		style = new String[temp.length + 1];

		js.append("var ").append("d_").append(name).append(" = new dTree(\"").append("d_").append(name).append("\", \"simg/treeimg\");\r\n");
		// The root is highlighted only when the stored value's string form is empty, and clicking
		// it writes an empty value.
		if (String.valueOf(fieldValue).equals(""))
		{
			setObjectJs = "selected_" + name + " = document.getElementById(\"" + name + "_0\");\r\n";
			style[0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
		}
		else
		{
			style[0] = "";
		}
		js.append("d_").append(name).append(".add(").append("0,-1").append(",\"<span class=\\\"pd\\\" onclick=\\\"return ").append(name).append(
				"_setValue('',this)\\\"").append(style[0]).append(">").append(cnName).append("</span>\");\r\n");

		for (int i = 0; i < temp.length; i++)
		{
			// Items are highlighted by their value, which is also what a click writes.
			if (String.valueOf(fieldValue).equals(temp[i][0]))
			{
				setObjectJs = "selected_" + name + " = document.getElementById(\"" + name + "_" + (i + 1) + "\");\r\n";
				style[i] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
			}
			else
			{
				style[i] = "";
			}

			js.append("d_").append(name).append(".add(").append(i + 1).append(",0").append(",\"<span id=\\\"").append(name).append("_").append(i + 1).append(
					"\\\" class=\\\"pd\\\" onclick=\\\"return ").append(name).append("_setValue('").append(StringTools.toJavaScript(temp[i][0])).append("',this)\\\"").append(
					style[i]).append(">").append(StringTools.toJavaScript(temp[i][1])).append("</span>\");\r\n");
		}

		js.append("document.write(").append("d_").append(name).append(");\r\n");

		// As in createJsTreeFromList, the selection line follows document.write.
		js.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n").append(setObjectJs).append("\r\n//-->\r\n</script>");

		return js.toString();
	}

	/**
	 * 获取运行时对应变量的值
	 */
	public String getVariableValue(String varibleName)
	{
		// Looks up a name in the template context for I_FetchValue. Any exception is swallowed and
		// only String values are returned; everything else, including a missing context, gives an
		// empty string.
		TemplateContext context = templatePara.getContext();

		if (context != null)
		{
			Object o = null;

			try
			{
				o = context.get(varibleName);
			}
			catch (Exception e)
			{
			}

			if (o != null && o instanceof String) return (String) o;
		}
		return "";
	}

	public String getValidJavaScript(HashMap components) throws Exception
	{
		// 进行验证
		if (editStyle == -1)
		{
			// editStyle of -1 means the attribute was missing or not numeric.
			throw new Exception("部件[" + cnName + "]编辑方式设置不能为空");
		}
		else if (editStyle == 3 && listId != -1)
		{
			// A tree over a query list needs hierarchy in id,parent form, because
			// createJsTreeFromList splits it into two positions.
			if (StringTools.isBlankStr(hierarchy))
			{
				throw new Exception("部件[" + cnName + "]使用查询列表编辑方式设置为目录树时，层次码设置不能为空");
			}
			else if (hierarchy.indexOf(",") == -1)
			{
				throw new Exception("层次码只支持当前Id/父Id模式");
			}
		}

		// formField must name a field the template defines, since the generated scripts write the
		// choice into it.
		if (StringTools.isBlankStr(formField) || !CompileMediator.isExitTemplateField(formField, components))
			throw new Exception("部件[" + cnName + "]指定关联的表单存储字段不存在，请检查名称或字段的绑定标记");

		// For styles 0 to 2, the field is told which generated control feeds it:
		// name_<usedIndexName> radios or checkboxes, or name_select, matching getNormalEdit, along
		// with the component's permission.
		if (editStyle != -1 && editStyle < 3)
		{
			String newElName = null;
			String ctrlType = null;

			if (editStyle < 2)
			{
				newElName = name + "_" + usedIndexName;
				ctrlType = (editStyle == 0 ? "radio" : "checkbox");
			}
			else if (editStyle == 2)
			{
				newElName = name + "_select";
				ctrlType = "select";
			}
			CompileMediator.setTemplateFieldValid(formField, cnName, components, newElName, ctrlType, permission);
		}
		return "";
	}

	/**
	 * 编码格式化类型
	 */
	private int formEncodingType = 0;

	public int getFormEncodingType()
	{
		return formEncodingType;
	}

	public void setFormEncodingType(int formEncodingType)
	{
		this.formEncodingType = formEncodingType;
	}

	private String getCheckSetterScript(HashMap components)
	{
		// getCheckValueByDeli is shared by every component using the same components map, and the
		// key stored after it marks it as written. It joins the values of checked boxes with the
		// delimiter and handles both a single element, whose length is null, and a collection.
		StringBuffer js = new StringBuffer();

		if (components.get("getCheckValueByDeli") == null)
		{
			js.append("function getCheckValueByDeli(checkObj ,delimiter)\r\n").append("{\r\n").append("    var retValus = \"\";\r\n").append("    \r\n").append(
					"    if(checkObj != null)\r\n").append("    {\r\n").append("        if(checkObj.length==null)\r\n").append("        {\r\n").append(
					"            if(checkObj.checked)\r\n").append("            {\r\n").append("                retValus = checkObj.value;\r\n").append(
					"            }\r\n").append("        }\r\n").append("        else\r\n").append("        {\r\n").append(
					"            for(var i=0; i<checkObj.length; i++)\r\n").append("            {\r\n").append(
					"                if(checkObj[i].checked)\r\n").append("                {\r\n").append(
					"                    if(retValus != \"\") retValus = retValus + delimiter\r\n").append("                    retValus = retValus + checkObj[i].value;\r\n").append(
					"                }\r\n").append("            }\r\n").append("        }\r\n").append("    }\r\n").append("    \r\n").append("    return retValus;\r\n")
					.append("}\r\n");
			components.put("getCheckValueByDeli", "getCheckValueByDeli");
		}

		// name_setradio or name_setcheckbox copies the comma-joined checked values into the
		// formField element. editStyle must be 0 or 1 here because it indexes EDIT_STYLE.
		js.append("function ").append(name).append("_set").append(EDIT_STYLE[editStyle]).append("()\r\n{\r\n").append("    if(document.getElementsByName(\"")
				.append(formField).append("\").length  > 0) document.getElementById(\"").append(formField).append("\").value=getCheckValueByDeli(").append(
						"document.getElementsByName(\"").append(name).append("_").append(usedIndexName).append("\"),\",\");\r\n");
		js.append("}");

		return js.toString();
	}

	private String getSelectSetterScript(HashMap components)
	{
		// name_setSelectValue copies the chosen option's value into the formField element when
		// that element exists; components is not used.
		StringBuffer js = new StringBuffer();
		js.append("function ").append(name).append("_setSelectValue(obj)\r\n{\r\n").append("    if(document.getElementById(\"").append(formField).append(
				"\") != null) document.getElementById(\"").append(formField).append("\").value = obj.options[obj.selectedIndex].value;\r\n");
		js.append("}");

		return js.toString();
	}

	/**
	 * 获取部件关联的模板首部Html代码，主要包括引用的JavaScript和CSS样式代码
	 */
	public String getCompileTopHtml(HashMap components) throws Exception
	{
		StringBuffer js = new StringBuffer();

		// Using the same field for name and value with style 4 only adds an advisory message,
		// which getCompileAlertMessage returns.
		if (nameFieldIndex == valueFieldIndex && editStyle == 4)
		{
			if (alertMessage == null) alertMessage = new StringBuffer();
			alertMessage.append("名称和数值相同且不是复选显示，建议使用一般字段直接显示");
		}

		// Styles below 2 get the checkbox or radio setter, style 2 the select setter, and style 3
		// the tree's name_setValue.
		if (editStyle < 2)
		{
			js.append(getCheckSetterScript(components));
		}
		else if (editStyle == 2)
		{
			js.append(getSelectSetterScript(components));
		}
		else if (editStyle == 3)
		{
			// selected_<name> holds the highlighted span. name_setValue writes the value, restores
			// the old span's colours, highlights the clicked span and stops the click from
			// bubbling.
			js.append("var selected_").append(name).append(" = null;\r\n");
			js.append("function ").append(name).append("_setValue(value, obj)\r\n");
			js.append("{\r\n");
			js.append("    document.getElementById(\"").append(formField).append("\").value = value;\r\n");
			js.append("    if(selected_").append(name).append(" != null)\r\n");
			js.append("    {\r\n");
			js.append("        selected_").append(name).append(".style.background = \"\";\r\n");
			js.append("        selected_").append(name).append(".style.color = \"#000000\";\r\n");
			js.append("    }\r\n");
			js.append("    selected_").append(name).append(" = obj;\r\n");
			js.append("    selected_").append(name).append(".style.background = \"#000000\";\r\n");
			js.append("    selected_").append(name).append(".style.color = \"#FFFFFF\";\r\n");
			js.append("    event.cancelBubble = true;\r\n");
			js.append("    return false;\r\n");
			js.append("}");
		}

		if (js.length() > 0)
		{
			js.insert(0, "<script language=\"javascript\">\r\n<!--\r\n").append("\r\n//-->\r\n</script>");
		}
		
		// The dtree library and stylesheet are inserted at the front so they load before the
		// inline script, and the "dree" key limits them to once per components map.
		if (editStyle == 3)
		{
			// 解决树可能重复定义的问题
			if (components.get("dree") == null)
			{
				js.insert(0, "\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\"></script>\r\n");
				js.insert(0, "<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
				components.put("dree", "dree");
			}
		}
		else if (editStyle == 6)
		{
			// 避免重复引用脚本
			if (components.get("formcode") == null)
			{
				// The formcode script is likewise included once per components map, through the
				// "formcode" key.
				js.insert(0, "\r\n<script language=\"JavaScript\" src=\"sinc/formcode.js\"></script>\r\n");
				components.put("formcode", "formcode");
			}
		}
		
		return js.toString();
	}

	public FileUpLoad getFileUpload()
	{
		return fileUpload;
	}

	/**
	 * 保存时附加处理函数
	 * 
	 * @throws Exception
	 */
	public String getFormElements(HashMap components) throws Exception
	{
		return "";
	}

	/**
	 * 获取部件关联的模板尾部Js代码
	 */
	public String getCompileTailHtml(HashMap components) throws Exception
	{
		// Only style 6 produces tail script: an Assistance object a_<name> whose callback
		// fn_<name> receives a name and a value.
		if (editStyle == 6)
		{
			int temp_Id = CompileMediator.getTemplateId(components);
			StringBuffer js = new StringBuffer();
			
			js.append("var a_").append(name).append(" = new Assistance(\"a_").append(name).append("\", \"fn_").append(name).append("\"");
			// listStyle is added as extra constructor arguments only when it matches
			// REG_WIDTH_HEIGHT, such as "300,200".
			if (listStyle != null && Pattern.matches(REG_WIDTH_HEIGHT, listStyle)) js.append(",").append(listStyle);
			
			js.append(");\r\n");
					
			// The base parameters carry the template id and component name, and the menu is
			// attached to the formField element.
			js.append("a_").append(name).append(".setBasePara(\"tid=").append(temp_Id).append("&cid=").append(name).append("\");\r\n");
			js.append("a_").append(name).append(".createMenu(\"").append(formField).append("\"");
			js.append(");\r\n\r\n");
			js.append("function fn_").append(name).append("(n, v)\r\n");
			js.append("{\r\n");
			js.append("    document.getElementById(\"").append(formField).append("\").value = v;\r\n");
			// The callback stores v in formField, then calls _setSignValue if the page defines it,
			// ignoring any error.
			js.append("    try{_setSignValue(n, v, ").append("document.getElementById(\"").append(formField).append("\"))}catch(e){};\r\n");
			js.append("}");
			js.insert(0, "<script language=\"javascript\">\r\n<!--\r\n").append("\r\n//-->\r\n</script>");
			
			return js.toString();
		}
		
		return "";
	}

	/**
	 * 警告信息
	 */
	private StringBuffer alertMessage = null;
	/**
	 * A null result means no advisory was recorded; only getCompileTopHtml fills alertMessage.
	 */
	public String getCompileAlertMessage()
	{
		return (alertMessage == null ? null : alertMessage.toString());
	}
}
