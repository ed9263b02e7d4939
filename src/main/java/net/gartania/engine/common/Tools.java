/*
 * Static helpers used around a template run. Request values are screened before they reach SQL:
 * checkParameter and checkUrlQueryString pass each name/value pair to checkEngineParameter. That
 * method requires integers for a fixed set of engine parameters, runs each "querystring" condition
 * through checkKeyword and matches "fieldalias" against an alias pattern. appendCondition turns an
 * "alias.field=value" condition into a placeholder plus a bound value, and getLimitCondition
 * builds row-limit conditions from the template's rowRight variable. The remaining helpers build
 * query strings, create parameter and action objects, check list field permissions and fill
 * query-table fields from the request, session, component variables or defaults.
 */
package net.gartania.engine.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListField;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 模板引擎的公用静态方法：SQL注入检查、请求参数检查、查询串、模板参数对象、模板动作、
 * 行限制条件、列表字段权限及查询表单取值。
 */
public class Tools {
	/** SQL关键字（整词匹配） */
	private static final Pattern SQL_KEYWORD = Pattern.compile(
			"\\b(select|insert|update|delete|drop|truncate|alter|create|exec|execute|union|grant|revoke|declare|sleep|benchmark|xp_cmdshell|information_schema)\\b",
			Pattern.CASE_INSENSITIVE);
	/** 注释与语句分隔符 */
	private static final Pattern SQL_SYMBOL = Pattern.compile("(;|--|/\\*|\\*/|#)");
	/** 恒真条件，如 or 1=1、or '1'='1' */
	private static final Pattern SQL_TAUTOLOGY = Pattern.compile("\\b(or|and)\\b\\s*[\\('\"0-9]",
			Pattern.CASE_INSENSITIVE);
	/** 字段别名"别名.字段" */
	private static final String FIELD_ALIAS = "[A-Za-z_][A-Za-z_0-9]*\\.[A-Za-z_][A-Za-z_0-9]*";
	/** Web容器作为页面执行、不允许上载的文件扩展名（小写） */
	public static final String SCRIPT_EXTENSIONS = "jsp[fx]?|xsp";
	/** 只能是整数的引擎参数 */
	private static final String[] INTEGER_PARAMETERS = { "temp_Id", "edittype", "action_Type", "currentPage" };

	private Tools() {
	}

	/**
	 * 检查拼入SQL的值中是否含有SQL关键字或注入字符，有则抛出异常。
	 */
	public static void checkKeyword(String value) throws Exception {
		if (value == null || value.length() == 0) {
			return;
		}
		// Finding any one of the three patterns anywhere in the value rejects it, e.g. "abc;"
		// fails on the semicolon alone.
		if (SQL_SYMBOL.matcher(value).find() || SQL_KEYWORD.matcher(value).find()
				|| SQL_TAUTOLOGY.matcher(value).find()) {
			throw new Exception("参数值[" + value + "]中包含非法的SQL关键字或字符");
		}
	}

	/**
	 * 检查请求的全部参数（含表单提交的参数）中引擎使用的参数。
	 */
	public static void checkParameter(HttpServletRequest request) throws Exception {
		if (request == null) {
			return;
		}
		// getParameterNames covers both query and form body parameters, and every value of a
		// repeated name is checked, not only the first.
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String[] values = request.getParameterValues(name);
			if (values == null) {
				continue;
			}
			for (int i = 0; i < values.length; i++) {
				checkEngineParameter(name, values[i]);
			}
		}
	}

	/**
	 * 只检查URL查询串中的参数。
	 */
	public static void checkUrlQueryString(HttpServletRequest request) throws Exception {
		if (request == null || StringTools.isBlankStr(request.getQueryString())) {
			return;
		}
		String encoding = request.getCharacterEncoding();
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		// The raw query string is split and decoded here with the request encoding, falling back
		// to the configured content encoding. A pair without "=" is checked with an empty value,
		// which checkEngineParameter accepts.
		String[] pairs = request.getQueryString().split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int pos = pairs[i].indexOf("=");
			String name = pos == -1 ? pairs[i] : pairs[i].substring(0, pos);
			String value = pos == -1 ? "" : pairs[i].substring(pos + 1);
			checkEngineParameter(decode(name, encoding), decode(value, encoding));
		}
	}

	private static String decode(String s, String encoding) throws Exception {
		try {
			// URLDecoder throws IllegalArgumentException for malformed percent escapes; that is
			// rethrown as a checked Exception carrying the undecoded text.
			return URLDecoder.decode(s, encoding == null ? "UTF-8" : encoding);
		} catch (IllegalArgumentException ex) {
			throw new Exception("非法的URL参数[" + s + "]");
		}
	}

	/**
	 * temp_Id等为整数，querystring的每个条件须为"别名.字段=值"且不含SQL关键字。
	 */
	private static void checkEngineParameter(String name, String value) throws Exception {
		if (name == null || value == null || value.length() == 0) {
			return;
		}
		// A name in INTEGER_PARAMETERS must hold an integer after trimming and gets no further
		// checks: temp_Id " 12 " passes, "12a" throws.
		for (int i = 0; i < INTEGER_PARAMETERS.length; i++) {
			if (INTEGER_PARAMETERS[i].equals(name)) {
				if (!StringTools.isInteger(value.trim())) {
					throw new Exception("参数[" + name + "]的值必须是整数");
				}
				return;
			}
		}
		if (name.equals("querystring")) {
			// querystring carries several conditions separated by "@@", each checked on its own,
			// so "a.x=1@@b.y=2" checks "a.x=1" and then "b.y=2".
			String[] conditions = value.split("@@");
			for (int i = 0; i < conditions.length; i++) {
				checkKeyword(conditions[i]);
			}
		} else if (name.equals("fieldalias")) {
			if (!Pattern.matches(FIELD_ALIAS, value.trim())) {
				throw new Exception("非法的字段别名[" + value + "]");
			}
		}
	}

	/**
	 * querystring的条件"别名.字段=值"作为"别名.字段=?"接到sql后，值（去掉两端的单引号）加入values；不是这种形式时返回false
	 */
	public static boolean appendCondition(StringBuffer sql, String condition, List values) {
		// Splits at the first "=", so only the left side must be an alias and the right side may
		// itself contain "=".
		int pos = condition.indexOf("=");
		if (pos == -1 || !Pattern.matches(FIELD_ALIAS, condition.substring(0, pos).trim())) {
			return false;
		}
		String value = condition.substring(pos + 1).trim();
		// Example: "t.name = 'O''Brien'" appends "t.name=?" and adds O'Brien; an unquoted 5 is
		// added as the string "5".
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			value = value.substring(1, value.length() - 1).replaceAll("''", "'");
		}
		sql.append(condition.substring(0, pos).trim()).append("=?");
		values.add(value);
		return true;
	}

	/**
	 * 请求的查询串，无时为""
	 */
	public static String getQueryString(HttpServletRequest request) {
		if (request == null || request.getQueryString() == null) {
			return "";
		}
		return request.getQueryString();
	}

	/**
	 * isIncludeForm为true时按请求的全部参数（含表单提交参数）重新生成URL编码的查询串，
	 * 否则为请求的查询串。
	 */
	public static String getQueryString(HttpServletRequest request, boolean isIncludeForm) {
		if (!isIncludeForm) {
			return getQueryString(request);
		}
		if (request == null) {
			return "";
		}
		String encoding = request.getCharacterEncoding();
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		StringBuffer buf = new StringBuffer();
		Enumeration names = request.getParameterNames();
		try {
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String[] values = request.getParameterValues(name);
				for (int i = 0; values != null && i < values.length; i++) {
					if (buf.length() > 0) {
						buf.append("&");
					}
					// Each name and value is URL-encoded and pairs are joined by "&"; a name with
					// several values repeats, e.g. "id=1&id=2".
					buf.append(URLEncoder.encode(name, encoding)).append("=").append(URLEncoder.encode(values[i], encoding));
				}
			}
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			// With an unsupported encoding this falls back to the raw query string, so form body
			// parameters are left out.
			return getQueryString(request);
		}
		return buf.toString();
	}

	/**
	 * 判断请求是否合法：来自其它站点的引用（Referer主机与本站不同）为非法请求，返回提示信息；合法时返回null。
	 */
	public static String getValidRequest(HttpServletRequest request) {
		if (request == null) {
			return "非法的请求";
		}
		String referer = request.getHeader("Referer");
		// A missing or blank Referer counts as valid. Only a Referer that cannot be parsed, or
		// whose host differs from the server name ignoring case, yields a message.
		if (StringTools.isBlankStr(referer)) {
			return null;
		}
		try {
			String host = new java.net.URL(referer).getHost();
			if (host != null && !host.equalsIgnoreCase(request.getServerName())) {
				return "非法的请求来源";
			}
		} catch (java.net.MalformedURLException ex) {
			return "非法的请求来源";
		}
		return null;
	}

	/**
	 * 为模板的一次运行创建参数对象，编辑类型缺省为1（显示）。
	 */
	public static I_TemplatePara getTemplatePara(Template template, boolean isPost) {
		return new TemplatePara(template, isPost);
	}

	/**
	 * 实例化模板动作类（type：-1进入，1保存前，2保存后，3显示前，4显示后）。
	 */
	public static I_TemplateAction getTemplateAction(HttpServletRequest request, String className, int type)
			throws Exception {
		if (StringTools.isBlankStr(className)) {
			throw new Exception("未定义模板动作类");
		}
		Object o = null;
		try {
			// The trimmed class name is instantiated anew on each call through its no-argument
			// constructor. Only ClassNotFoundException is reworded; other reflection exceptions
			// propagate as thrown.
			o = Class.forName(className.trim()).newInstance();
		} catch (ClassNotFoundException ex) {
			throw new Exception("不能找到模板动作类[" + className + "]");
		}
		if (!(o instanceof I_TemplateAction)) {
			throw new Exception("类" + className + "必需实现[net.gartania.engine.common.I_TemplateAction]接口");
		}
		return (I_TemplateAction) o;
	}

	/**
	 * 模板的行数据限制条件：模板变量rowRight中"@@"分隔的"别名.字段=值"条件，值为form.x或session.x时
	 * 取请求或会话中的值（加引号）。取不到值时，ignoreEmpty为true则忽略该条件，否则按空值限制。
	 * 返回"@@"分隔的条件，无时为""。
	 */
	public static String getLimitCondition(Template template, I_ValuesObject values, boolean ignoreEmpty, int tempId)
			throws Exception {
		if (template == null) {
			return "";
		}
		String rowRight = template.getVariable("rowRight");
		if (StringTools.isBlankStr(rowRight)) {
			return "";
		}
		HttpServletRequest request = null;
		// Type 1 marks a values object that wraps an HttpServletRequest; otherwise session.x
		// values resolve to null.
		if (values != null && values.getType() == 1) {
			request = (HttpServletRequest) values.getValueObject();
		}
		StringBuffer buf = new StringBuffer();
		String[] conditions = rowRight.split("@@");
		for (int i = 0; i < conditions.length; i++) {
			String condition = conditions[i].trim();
			int pos = condition.indexOf("=");
			// Empty fragments and fragments without "=" are dropped silently.
			if (condition.length() == 0 || pos == -1) {
				continue;
			}
			String field = condition.substring(0, pos).trim();
			String value = condition.substring(pos + 1).trim();
			String resolved = null;
			if (value.startsWith("form.")) {
				resolved = values == null ? null : StringTools.getFormValue(values, value);
			} else if (value.startsWith("session.")) {
				resolved = request == null ? null : StringTools.getSessionValue(request, value);
			} else {
				// A constant condition is appended unchanged after the whole condition text passes
				// checkKeyword.
				checkKeyword(condition);
				if (buf.length() > 0) {
					buf.append("@@");
				}
				buf.append(condition);
				continue;
			}
			// Example: rowRight "t.dept=session.deptId" with no such session value is dropped when
			// ignoreEmpty is true, and becomes "t.dept=''" when it is false.
			if (StringTools.isBlankStr(resolved) && ignoreEmpty) {
				continue;
			}
			resolved = StringTools.ifNull(resolved);
			checkKeyword(resolved);
			if (buf.length() > 0) {
				buf.append("@@");
			}
			// The resolved value is wrapped in single quotes with inner quotes doubled, so O'Brien
			// becomes 'O''Brien'.
			buf.append(field).append("='").append(resolved.replace("'", "''")).append("'");
		}
		return buf.toString();
	}

	/**
	 * 判断当前用户对列表字段的访问权：type为1时按显示权限(RoleId)，2时按链接权限(LinkRoleId)。
	 */
	public static boolean isAccessByExpression(ListField field, HttpServletRequest request, int type, Connection conn) {
		// Type 2 selects the link role expression; any other type selects the display role
		// expression.
		String expression = (type == 2 ? field.getLinkRoleId() : field.getRoleId());
		// No expression means open to everyone; with an expression, a missing request or an
		// evaluation exception means denied.
		if (StringTools.isBlankStr(expression)) {
			return true;
		}
		if (request == null) {
			return false;
		}
		PermissionValid permit = new PermissionValid(request, null);
		if (conn != null) {
			permit.setConection(conn);
		}
		try {
			return permit.isValidAccess(expression);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 为查询条件表的字段取值：请求中与字段表单名（无则为"别名_字段名"）同名的参数优先，
	 * 否则取缺省值（form.x请求值、session.x会话值、$x部件变量、其它为常量）。多值以","连接。
	 */
	public static void setQueryTableValues(I_ValuesObject request, I_TemplatePara para, TableObject[] tables,
			Object component) {
		if (tables == null) {
			return;
		}
		HttpServletRequest httpRequest = null;
		// Prefers the HttpServletRequest inside a type-1 values object, otherwise the one held by
		// the template context; it is used only for session.x defaults.
		if (request != null && request.getType() == 1) {
			httpRequest = (HttpServletRequest) request.getValueObject();
		} else if (para != null && para.getContext() != null) {
			httpRequest = para.getContext().getRequest();
		}
		for (int i = 0; i < tables.length; i++) {
			if (tables[i] == null) {
				continue;
			}
			for (int j = 0; j < tables[i].length(); j++) {
				setQueryFieldValue(tables[i].get(j), tables[i], request, httpRequest, component);
			}
			for (int j = 0; j < tables[i].sysLength(); j++) {
				setQueryFieldValue(tables[i].getSysField(j), tables[i], request, httpRequest, component);
			}
		}
	}

	private static void setQueryFieldValue(TableField field, TableObject table, I_ValuesObject request,
			HttpServletRequest httpRequest, Object component) {
		if (field == null) {
			return;
		}
		String value = null;
		if (request != null) {
			String name = field.getFormCtrlName();
			if (StringTools.isBlankStr(name)) {
				// Without a form control name, the parameter is "<table alias>_<field name>", e.g.
				// "q_deptId".
				name = table.getAlias() + "_" + field.getFieldName();
			}
			String[] values = request.getParameterValues(name);
			if (values != null && values.length > 0) {
				StringBuffer buf = new StringBuffer();
				// Blank values are skipped and the rest are joined by commas, so ["1","","3"]
				// gives "1,3". If all values are blank the result is "" and the default is used.
				for (int k = 0; k < values.length; k++) {
					if (StringTools.isBlankStr(values[k])) {
						continue;
					}
					if (buf.length() > 0) {
						buf.append(",");
					}
					buf.append(values[k]);
				}
				value = buf.toString();
			}
		}
		if (StringTools.isBlankStr(value)) {
			String defaultValue = field.getDefaultValue();
			if (!StringTools.isBlankStr(defaultValue)) {
				defaultValue = defaultValue.trim();
				if (defaultValue.startsWith("form.")) {
					value = request == null ? null : StringTools.getFormValue(request, defaultValue);
				} else if (defaultValue.startsWith("session.")) {
					value = httpRequest == null ? null : StringTools.getSessionValue(httpRequest, defaultValue);
				} else if (defaultValue.startsWith("$")) {
					if (component instanceof I_FetchValue) {
						String name = defaultValue.substring(1);
						// "$x" reads component variable "v_x"; a name already starting with v_ in
						// any case is kept, so "$id" and "$v_id" both read "v_id".
						if (!name.toLowerCase().startsWith("v_")) {
							name = "v_" + name;
						}
						value = ((I_FetchValue) component).getVariableValue(name);
					}
				} else {
					value = defaultValue;
				}
			}
		}
		// A field whose value stays null keeps whatever value it already had.
		if (value != null) {
			field.setFieldValue(value);
		}
	}

	/**
	 * 模板一次运行的参数对象
	 */
	static class TemplatePara implements I_TemplatePara {
		private Template template = null;
		private TemplateContext context = null;
		private int editType = 1;
		private String queryString = null;
		private String limitCondition = "";
		private boolean isPost = false;

		TemplatePara(Template template, boolean isPost) {
			this.template = template;
			this.isPost = isPost;
		}

		public Template getTemplate() {
			return template;
		}

		public TemplateContext getContext() {
			return context;
		}

		public void setTemplateContext(TemplateContext context) {
			this.context = context;
		}

		public int getEditType() {
			return editType;
		}

		public void setEditType(int editType) {
			this.editType = editType;
		}

		public String getDataRetrRule() {
			if (template == null) {
				return "";
			}
			// Edit type 0 uses the template's add-mode retrieval rule and any other type uses the
			// normal rule; null becomes "".
			String rule = (editType == 0 ? template.getAddDataRetrRule() : template.getDataRetrRule());
			return rule == null ? "" : rule.trim();
		}

		public String getQueryString() {
			return queryString;
		}

		public void setQueryString(String queryString) {
			this.queryString = queryString;
		}

		public String getLimitCondition() {
			return limitCondition;
		}

		public void setLimitCondition(String limitCondition) {
			this.limitCondition = (limitCondition == null ? "" : limitCondition);
		}

		public boolean isPrintSql() {
			// SQL printing needs global debug mode plus a printSql or debug variable on the
			// template.
			if (template == null || !Configuration.getInstance().isDebug()) {
				return false;
			}
			return template.getVariable("printSql") != null || template.getVariable("debug") != null;
		}

		public boolean isPost() {
			return isPost;
		}
	}
}
