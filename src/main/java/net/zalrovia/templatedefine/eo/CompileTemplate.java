package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.util.StringTools;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 模板编译器：根据模板字段、表及关联关系生成数据提取规则，按运行时需要的每种编辑方式生成页面，
 * 并把版本号及各页面编码后保存到 TemplateDefine_sys.CompileContent。
 * <p>
 * CompileContent 由 net.gartania.engine.Template.encodeCompileContent 编码（UTF-8）：
 * <pre>
 * &lt;!--SMARTFORM-COMPILED version=3.0 querystate=&lt;查询模板1，其余0&gt; encoding=UTF-8--&gt;\r\n
 * &lt;!--EDITTYPE:0--&gt;\r\n&lt;添加页面&gt;&lt;!--EDITTYPE:1--&gt;\r\n&lt;显示/修改页面&gt;
 * </pre>
 * 每个模板都写出编辑类型0和1两个页面（显示及框架模板两个页面相同），运行时编辑类型大于1时使用页面1。
 * 页面中部件的位置写作 &lt;%=C_&lt;htmlElement&gt;%&gt;（自定义标记类型5，名称为部件的 htmlElement）。
 * ItemTypePosition 保存已编译页面的位标记：1 页面0，2 页面1。
 * 模板中有字段绑定标记却没有对应定义字段的表单元素时不编译，generateSystem 抛出分析器的提示。
 */
public class CompileTemplate
{
	/**
	 * 编译结果的版本号，运行时据此选择 OutputParser
	 */
	public static final double COMPILE_VERSION = 3.0;
	
	/**
	 * 部件位置标记的前缀，完整形式为 &lt;%=C_htmlElement%&gt;
	 */
	public static final String COMPONENT_MARK_PREFIX = "<%=C_";
	public static final String COMPONENT_MARK_SUFFIX = "%>";
	
	private static final String ICON_URL_MARK = "----REPLACE_ICON_IMAGE_URL----";
	private static final String ICON_PATH = "/sysadmin/templatedefine/images/icon";
	private static final String CRLF = "\r\n";
	
	//分析器对没有对应字段的绑定元素给出的提示
	private static final String UNBOUND_ELEMENT_ALERT = "HTML存在字段绑定标记，但没有对应定义的字段";
	
	//没有结束标签的HTML元素
	private static final String VOID_ELEMENTS = ",input,img,br,hr,embed,param,link,meta,area,base,col,";
	
	private Connection conn = null;
	
	private int temp_Id = -1;
	
	private A_TemplateParser parser = null;
	
	private TemplateDefineManager tdm = null;
	
	//修改/显示数据的关联关系，以" And "连接
	private String joinString = "";
	
	//添加数据的关联关系，以" And "连接
	private String addJoinString = "";
	
	private boolean isOuterJoin = false;
	
	private boolean isAddOuterJoin = false;
	
	//混合模板的表操作定义（AccessCondition），null表示沿用原定义
	private String tableActions = null;
	
	private StringBuffer errorMessage = new StringBuffer();
	
	private ArrayList alertMessages = new ArrayList();

	/**
	 * Used for the join pages only (table and relation scripts); nothing is loaded.
	 */
	public CompileTemplate(Connection conn)
	{
		this.conn = conn;
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
	}

	/**
	 * Loads the template and the joins of its current rules. Problems that prevent compiling are
	 * reported by getErrorMessage().
	 */
	public CompileTemplate(Connection conn, int temp_Id) throws Exception
	{
		this(conn);
		this.temp_Id = temp_Id;
		parser = new ParserBuilder().getTemplateParser(conn, temp_Id);
		if (parser == null)
		{
			errorMessage.append("编译错误：模板[ID:").append(temp_Id).append("]不存在或创建编译分析实例失败");
			return;
		}
		if (StringTools.isBlankStr(parser.getHtmlBody()))
		{
			errorMessage.append("编译错误：模板内容为空或缺少&lt;body&gt;标记，请先设计模板内容");
			return;
		}
		boolean[] outer = new boolean[1];
		joinString = concatRelations(parseRelations(parser.dataRetrRule, outer));
		isOuterJoin = outer[0];
		outer[0] = false;
		addJoinString = concatRelations(parseRelations(parser.addDataRetrRule, outer));
		isAddOuterJoin = outer[0];
	}

	/**
	 * Table list script, a JS array literal [["alias","DbTableName","BusinessName"],...] ("[]"
	 * when there are no tables).
	 */
	public static String getTableScriptValue(TableObject[] tables)
	{
		StringBuffer sb = new StringBuffer("[");
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append("[\"").append(toJsString(tables[i].getAlias())).append("\",\"")
					.append(toJsString(tables[i].getTableName())).append("\",\"")
					.append(toJsString(tables[i].getBusinessName())).append("\"]");
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * Field list script: "var <var> = new Array();" then one line per table,
	 * <var>["alias"] = [["FieldName","CnFieldName","FieldType"],...];
	 */
	public static String getFieldScriptValue(Connection conn, TableObject[] tables, String var) throws Exception
	{
		TemplateDefineManager manager = TemplateDefineManager.getInstance();
		manager.setConnection(conn);
		return getFieldScriptValue(manager, tables, var);
	}

	public String getFieldScriptValue(TableObject[] tables, String var) throws Exception
	{
		return getFieldScriptValue(tdm, tables, var);
	}

	private static String getFieldScriptValue(TemplateDefineManager manager, TableObject[] tables, String var) throws Exception
	{
		StringBuffer sb = new StringBuffer("var ").append(var).append(" = new Array();").append(CRLF);
		if (tables == null)
		{
			return sb.toString();
		}
		for (int i = 0; i < tables.length; i++)
		{
			String[] fields = manager.getAllTableFields(tables[i].getId());
			sb.append(var).append("[\"").append(toJsString(tables[i].getAlias())).append("\"] = [");
			if (fields != null)
			{
				sb.append(StringTools.concate(fields, ","));
			}
			sb.append("];").append(CRLF);
		}
		return sb.toString();
	}

	/**
	 * Join options of the add rule, "*"-prefixed for an outer join.
	 */
	public String getSqlJoinHtml(int temp_Id)
	{
		return tdm.getSqlJoinHtml(temp_Id, "AddDataRetrRule");
	}

	/**
	 * Join options of the given rule column, "*"-prefixed for an outer join.
	 */
	public String getSqlJoinHtml(int temp_Id, String fieldName)
	{
		return tdm.getSqlJoinHtml(temp_Id, fieldName);
	}

	public String getAddDataRetrRuleHtml(int temp_Id)
	{
		return tdm.getAddDataRetrRuleHtml(temp_Id);
	}

	/**
	 * Relations of the view/update rule: "a.x=b.y" conditions, one per line (CRLF) or joined by
	 * "and". An empty string removes all relations.
	 */
	public void setJoinString(String joinString)
	{
		this.joinString = concatRelations(splitRelations(joinString));
	}

	/**
	 * Relations of the add rule, same format as setJoinString.
	 */
	public void setAddJoinString(String addJoinString)
	{
		this.addJoinString = concatRelations(splitRelations(addJoinString));
	}

	public void setOuterJion(boolean isOuterJoin)
	{
		this.isOuterJoin = isOuterJoin;
	}

	public void setAddOuterJion(boolean isAddOuterJoin)
	{
		this.isAddOuterJoin = isAddOuterJoin;
	}

	/**
	 * Table actions of a mixed template, CRLF lines "table,actionType", or the frames and buttons of
	 * a frame template (FrameTemplateParser's blocks); saved as AccessCondition.
	 */
	public void setTableActions(String tableActions)
	{
		this.tableActions = tableActions;
	}

	public String getErrorMessage()
	{
		return errorMessage.toString();
	}

	/**
	 * Warnings collected while compiling, joined by "&lt;br&gt;"; "" when there are none.
	 */
	public String getCompileAlertMessage()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alertMessages.size(); i++)
		{
			if (sb.length() > 0)
			{
				sb.append("<br>");
			}
			sb.append((String) alertMessages.get(i));
		}
		return sb.toString();
	}

	public void generateSystem() throws Exception
	{
		generateSystem(null, null);
	}

	/**
	 * Compiles the template and saves the result. For query and statistics templates the list gives
	 * the query rule (when it is null the list linked to the template is used); other templates
	 * ignore it.
	 */
	public void generateSystem(ListObject theList, String[] tableAliases) throws Exception
	{
		if (parser == null || errorMessage.length() > 0)
		{
			throw new Exception(errorMessage.length() > 0 ? errorMessage.toString() : "编译错误：模板未初始化");
		}
		char accessMethod = parser.getAccessMethod();
		ResourceBuilder rb = new ResourceBuilder();
		String dataRule = parser.dataRetrRule;
		String addRule = parser.addDataRetrRule;
		String accessCondition = parser.getAccessConditon();
		
		//1.生成数据提取规则
		if (accessMethod == 'q' || accessMethod == 's')
		{
			if (theList == null)
			{
				theList = rb.createListObject(conn, temp_Id, true);
				if (theList == null)
				{
					throw new Exception("编译错误：该查询模板没有对应查询列表！");
				}
				tableAliases = theList.getAllTableAlias(rb.createQueryTableObject(conn, temp_Id));
				theList.setDeptCode("----SQL_REPLACE_DEPTCODE----");
			}
			if (theList.length() == 0)
			{
				throw new Exception("编译错误：该模板对应查询列表没有定义任何列表字段！");
			}
			dataRule = theList.makeQuerySql(joinString, tableAliases, conn, isOuterJoin ? 1 : 0, true, true);
			addRule = makeRetrRule(rb.createAddTableObject(conn, temp_Id), addJoinString, isAddOuterJoin);
		}
		else if (accessMethod == 'v')
		{
			// The fields of all controls, file ones too: a file field kept as a path is read with the
			// record, a BLOB one from its "_ext" column (UserDataManager.getBinaryContentState).
			dataRule = makeRetrRule(rb.createQueryTableObject(conn, temp_Id), joinString, isOuterJoin);
			// A view page is shown with the default edit type 0 too, so both rules read the record.
			addRule = dataRule;
		}
		else if (accessMethod != 'f')
		{
			dataRule = makeRetrRule(rb.createQueryTableObject(conn, temp_Id), joinString, isOuterJoin);
			addRule = makeRetrRule(rb.createAddTableObject(conn, temp_Id), addJoinString, isAddOuterJoin);
		}
		if ((accessMethod == 'm' || accessMethod == 'f') && tableActions != null)
		{
			accessCondition = tableActions;
		}
		
		//2.按编辑方式生成页面
		String[] pages = new String[2];
		if (accessMethod == 'v' || accessMethod == 'f')
		{
			pages[1] = generatePage(1, dataRule, addRule, accessCondition);
			pages[0] = pages[1];
		}
		else
		{
			pages[0] = generatePage(0, dataRule, addRule, accessCondition);
			pages[1] = generatePage(1, dataRule, addRule, accessCondition);
		}
		
		//3.编码保存
		byte[] content = Template.encodeCompileContent(COMPILE_VERSION, accessMethod == 'q' ? 1 : 0, pages);
		if (tdm.saveCompileContent(temp_Id, StringTools.ifNull(addRule), StringTools.ifNull(dataRule),
				accessCondition, content, 3) != 0)
		{
			throw new Exception("编译错误：保存编译结果失败");
		}
	}

	/**
	 * One page for one edit type, built by a fresh parser because the parsers keep state
	 * between calls of generateHTML.
	 */
	private String generatePage(int editType, String dataRule, String addRule, String accessCondition) throws Exception
	{
		A_TemplateParser pageParser = new ParserBuilder().getTemplateParser(conn, temp_Id);
		if (pageParser == null)
		{
			throw new Exception("编译错误：创建编译分析实例失败");
		}
		pageParser.setDataRetrRule(StringTools.ifNull(dataRule));
		pageParser.setAddDataRetrRule(addRule);
		pageParser.setAccessCondition(accessCondition);
		pageParser.setEditType(editType);
		
		// Pages run from the engine directory and use relative URLs, so no context path is given.
		String page = pageParser.generateHTML("");
		String alert = pageParser.getCompileAlertMessage().toString();
		if (alert.indexOf(UNBOUND_ELEMENT_ALERT) != -1)
		{
			//带字段绑定标记却没有对应字段的表单元素，拒绝编译
			throw new Exception("编译错误：" + alert);
		}
		addAlertMessage(alert);
		
		page = page.replace(A_TemplateParser.BINDSTRING, "");
		if (page.indexOf(ICON_URL_MARK) != -1)
		{
			page = page.replace(ICON_URL_MARK, getIconUrl());
		}
		return placeComponentMarks(page, pageParser);
	}

	/**
	 * Replaces the element that stands for each component (the element whose id or name is the
	 * component's htmlElement, with its content for paired tags) by the mark
	 * &lt;%=C_htmlElement%&gt;.
	 */
	private String placeComponentMarks(String page, A_TemplateParser pageParser)
	{
		StringBuffer content = new StringBuffer(page);
		Enumeration names = pageParser.getComponentNames();
		while (names.hasMoreElements())
		{
			String htmlElement = (String) names.nextElement();
			ComponentData cd = pageParser.getComponent(htmlElement);
			int[] pos = findElement(content, htmlElement);
			if (pos == null)
			{
				addAlertMessage("部件[" + cd.getName() + "]在模板中没有对应的HTML元素[" + htmlElement + "]");
				continue;
			}
			content.replace(pos[0], pos[1], COMPONENT_MARK_PREFIX + htmlElement + COMPONENT_MARK_SUFFIX);
		}
		return content.toString();
	}

	/**
	 * {start, end (exclusive)} of the element whose id or name attribute is the given value, or
	 * null.
	 */
	private static int[] findElement(StringBuffer content, String value)
	{
		Pattern p = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)\\s[^<>]*?\\b(?:id|name)\\s*=\\s*([\"']?)"
				+ Pattern.quote(value) + "\\2(?=[\\s/>])", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(content);
		if (!m.find())
		{
			return null;
		}
		int start = m.start();
		String tagName = m.group(1).toLowerCase();
		int openEnd = findTagEnd(content, m.end());
		if (openEnd == -1)
		{
			return null;
		}
		if (VOID_ELEMENTS.indexOf("," + tagName + ",") != -1 || content.charAt(openEnd - 1) == '/')
		{
			return new int[]{start, openEnd + 1};
		}
		//查找对应的结束标签（同名标签可以嵌套）
		String lower = content.toString().toLowerCase();
		int depth = 1;
		int pos = openEnd + 1;
		while (depth > 0)
		{
			int nextOpen = indexOfTag(lower, "<" + tagName, pos);
			int nextClose = lower.indexOf("</" + tagName, pos);
			if (nextClose == -1)
			{
				return new int[]{start, openEnd + 1};
			}
			if (nextOpen != -1 && nextOpen < nextClose)
			{
				depth++;
				pos = nextOpen + tagName.length() + 1;
			}
			else
			{
				depth--;
				pos = nextClose + tagName.length() + 2;
				if (depth == 0)
				{
					int closeEnd = lower.indexOf(">", pos);
					return new int[]{start, closeEnd == -1 ? lower.length() : closeEnd + 1};
				}
			}
		}
		return new int[]{start, openEnd + 1};
	}

	private static int indexOfTag(String lower, String tag, int from)
	{
		int pos = from;
		while ((pos = lower.indexOf(tag, pos)) != -1)
		{
			int next = pos + tag.length();
			if (next >= lower.length() || " \t\r\n/>".indexOf(lower.charAt(next)) != -1)
			{
				return pos;
			}
			pos = next;
		}
		return -1;
	}

	/**
	 * Position of the '>' that ends the tag, skipping quoted values.
	 */
	private static int findTagEnd(StringBuffer content, int from)
	{
		char quote = 0;
		for (int i = from; i < content.length(); i++)
		{
			char c = content.charAt(i);
			if (quote != 0)
			{
				if (c == quote)
				{
					quote = 0;
				}
			}
			else if (c == '"' || c == '\'')
			{
				quote = c;
			}
			else if (c == '>')
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds "select a.f as a_f,b.g as b_g from T a,U b where a.x=b.y And …" from the tables
	 * (system and ordinary fields, BLOB fields excluded). An outer join gives
	 * "select … from T a left outer join U b on a.x=b.y[ where form/session conditions]". No
	 * tables give "".
	 */
	private String makeRetrRule(TableObject[] tables, String joins, boolean outer) throws Exception
	{
		if (tables == null || tables.length == 0)
		{
			return "";
		}
		StringBuffer select = new StringBuffer();
		ArrayList added = new ArrayList();
		for (int i = 0; i < tables.length; i++)
		{
			for (int j = 0; j < tables[i].sysLength(); j++)
			{
				appendSelectField(select, added, tables[i], tables[i].getSysField(j));
			}
			for (int j = 0; j < tables[i].length(); j++)
			{
				appendSelectField(select, added, tables[i], tables[i].get(j));
			}
		}
		if (select.length() == 0)
		{
			return "";
		}
		
		String[] relations = splitRelations(joins);
		StringBuffer sql = new StringBuffer("select ").append(select);
		if (tables.length > 1 && relations.length == 0)
		{
			throw new Exception("编译错误：多个数据表之间没有定义关联关系");
		}
		if (outer && tables.length > 1)
		{
			//表之间的关系用外连接，表单/会话等条件放在where中
			ArrayList tableJoins = new ArrayList();
			ArrayList conditions = new ArrayList();
			for (int i = 0; i < relations.length; i++)
			{
				if (isTableRelation(relations[i], tables))
				{
					tableJoins.add(relations[i]);
				}
				else
				{
					conditions.add(relations[i]);
				}
			}
			String outerJoin = CommonSqlParser.getInstance().getOuterJionString(
					concatRelations((String[]) tableJoins.toArray(new String[tableJoins.size()])), tables);
			for (int i = 0; i < tables.length; i++)
			{
				if (outerJoin.indexOf(" " + tables[i].getTableName() + " " + tables[i].getAlias()) == -1)
				{
					throw new Exception("编译错误：表[" + tables[i].getBusinessName() + "]没有定义关联关系");
				}
			}
			sql.append(outerJoin);
			if (conditions.size() > 0)
			{
				sql.append(" where ").append(concatRelations((String[]) conditions.toArray(new String[conditions.size()])));
			}
		}
		else
		{
			sql.append(" from ");
			for (int i = 0; i < tables.length; i++)
			{
				if (i > 0)
				{
					sql.append(",");
				}
				sql.append(tables[i].getTableName()).append(" ").append(tables[i].getAlias());
			}
			if (relations.length > 0)
			{
				sql.append(" where ").append(concatRelations(relations));
			}
		}
		return sql.toString();
	}

	private void appendSelectField(StringBuffer select, ArrayList added, TableObject table, TableField field)
	{
		if (field == null || StringTools.isBlankStr(field.getFieldName()) || field.getFieldType() == 64)
		{
			return;
		}
		String alias = table.getAlias() + "." + field.getFieldName().trim();
		if (added.contains(alias.toLowerCase()))
		{
			return;
		}
		added.add(alias.toLowerCase());
		if (select.length() > 0)
		{
			select.append(",");
		}
		select.append(alias).append(" as ").append(alias.replace('.', '_'));
	}

	/**
	 * True when both sides of "x=y" are fields of the given tables.
	 */
	private static boolean isTableRelation(String relation, TableObject[] tables)
	{
		int pos = relation.indexOf("=");
		if (pos == -1)
		{
			return false;
		}
		return isTableField(relation.substring(0, pos).trim(), tables)
			&& isTableField(relation.substring(pos + 1).trim(), tables);
	}

	private static boolean isTableField(String field, TableObject[] tables)
	{
		int pos = field.indexOf(".");
		if (pos <= 0)
		{
			return false;
		}
		String alias = field.substring(0, pos);
		for (int i = 0; i < tables.length; i++)
		{
			if (alias.equalsIgnoreCase(tables[i].getAlias()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Relations of a stored rule: the "on" conditions of outer joins and the "where" conditions.
	 * Code-table joins (aliases tb1, tb2 … added by the list SQL) are left out. outer[0] is set
	 * when the rule uses "left outer join".
	 */
	private static String[] parseRelations(String rule, boolean[] outer)
	{
		ArrayList list = new ArrayList();
		if (StringTools.isBlankStr(rule))
		{
			return new String[0];
		}
		String lower = rule.toLowerCase();
		int wherePos = lower.indexOf(" where ");
		int pos = 0;
		while ((pos = lower.indexOf(" on ", pos)) != -1 && (wherePos == -1 || pos < wherePos))
		{
			int end = lower.indexOf(" left outer join ", pos);
			if (end == -1 || (wherePos != -1 && end > wherePos))
			{
				end = wherePos == -1 ? rule.length() : wherePos;
			}
			if (addRelations(list, rule.substring(pos + 4, end)) > 0)
			{
				outer[0] = true;
			}
			pos = end;
		}
		if (wherePos != -1)
		{
			addRelations(list, rule.substring(wherePos + 7));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	private static int addRelations(ArrayList list, String text)
	{
		int count = 0;
		String[] relations = splitRelations(text);
		for (int i = 0; i < relations.length; i++)
		{
			if (!relations[i].matches("(?i)(.*[=\\s])?tb\\d+\\..*") && !list.contains(relations[i]))
			{
				list.add(relations[i]);
				count++;
			}
		}
		return count;
	}

	/**
	 * Splits relation text on line breaks and on "and" (any case); removes the "(+)" and "*"
	 * join markers and empty parts.
	 */
	private static String[] splitRelations(String text)
	{
		ArrayList list = new ArrayList();
		if (text == null)
		{
			return new String[0];
		}
		String[] lines = text.split("\r\n|\n|\r|\\s+(?i:and)\\s+");
		for (int i = 0; i < lines.length; i++)
		{
			String relation = lines[i].replaceAll("\\(\\+\\)", "").replaceAll("\\*", "").trim();
			if (relation.length() > 0 && !list.contains(relation))
			{
				list.add(relation);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	private static String concatRelations(String[] relations)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < relations.length; i++)
		{
			if (sb.length() > 0)
			{
				sb.append(" And ");
			}
			sb.append(relations[i]);
		}
		return sb.toString();
	}

	private void addAlertMessage(String message)
	{
		if (StringTools.isBlankStr(message))
		{
			return;
		}
		String[] messages = message.split("<br>");
		for (int i = 0; i < messages.length; i++)
		{
			String m = messages[i].trim();
			if (m.length() > 0 && !alertMessages.contains(m))
			{
				alertMessages.add(m);
			}
		}
	}

	/**
	 * Icon directory URL; the context path comes from the current request when one is bound.
	 */
	private static String getIconUrl()
	{
		String contextPath = "";
		try
		{
			ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			if (attrs != null)
			{
				contextPath = StringTools.ifNull(attrs.getRequest().getContextPath());
			}
		}
		catch (Exception ex)
		{
			// No request bound: the icons are addressed from the server root.
		}
		if (contextPath.endsWith("/"))
		{
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}
		return contextPath + ICON_PATH;
	}

	private static String toJsString(String value)
	{
		return StringTools.ifNull(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
