/*
 * Shared base for page components. The template runtime hands it parameters, a name, a connection
 * and an attribute string, which setAttribute parses (optionally through a static cache) into a
 * per-instance map before calling the subclass's doInitAttribute. Attribute lookups tolerate case
 * differences. The expression taken from the "permission" or "permit" attribute drives
 * getPermitAccess. The script and HTML hooks return empty strings unless a subclass overrides
 * them.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableObject;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 页面部件的基类：保存模板参数、名称、连接及解析后的属性，提供属性读取、权限判断与样式输出，
 * 子类在doInitAttribute中读取自己的属性。
 */
public abstract class BaseComponent implements I_Component {
	/** 已解析属性的缓存（属性文本→属性表） */
	private static final Map ATTRIBUTE_CACHE = new HashMap();

	/** 页面元素名（英文） */
	protected String name = null;
	/** 中文名 */
	protected String cnName = null;
	protected Connection conn = null;
	protected I_TemplatePara templatePara = null;
	protected FileUpLoad fileUpload = null;
	/** 部件的权限表达式（1{[读]}2{[写]}），未定义时为null */
	protected String permission = null;
	/** 属性表，键为小写的属性名 */
	protected Map attrMap = new HashMap();
	/** 模板提交的表对象 */
	protected TableObject[] templateTables = null;
	/** 非HTTP调用时的参数值 */
	protected HashMap parameterValues = null;

	public BaseComponent() {
	}

	/**
	 * templateTables is refreshed only when both the parameter object and its context exist;
	 * otherwise it keeps its earlier value.
	 */
	public void setTemplatePara(I_TemplatePara templatePara, FileUpLoad fileUpload) {
		this.templatePara = templatePara;
		this.fileUpload = fileUpload;
		if (templatePara != null && templatePara.getContext() != null) {
			this.templateTables = templatePara.getContext().getTables();
		}
	}

	public I_TemplatePara getTemplatePara() {
		return templatePara;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	public void setAttribute(String attrs) throws Exception {
		setAttribute(attrs, false);
	}

	/**
	 * 解析属性文本，取得权限表达式，再调用子类的doInitAttribute。
	 * useCache为true时同一属性文本只解析一次。
	 */
	public void setAttribute(String attrs, boolean useCache) throws Exception {
		Map map = null;
		// The cache is keyed on the exact attribute text. Null text bypasses the cache and parses
		// to an empty map.
		if (useCache && attrs != null) {
			synchronized (ATTRIBUTE_CACHE) {
				map = (Map) ATTRIBUTE_CACHE.get(attrs);
			}
		}
		if (map == null) {
			map = new ComponentParser().parseAttribute(attrs);
			if (useCache && attrs != null) {
				synchronized (ATTRIBUTE_CACHE) {
					ATTRIBUTE_CACHE.put(attrs, map);
				}
			}
		}
		// Copy the possibly cached, shared map so that later changes to this component's attrMap
		// cannot leak into the cache or into other components.
		this.attrMap = new HashMap(map);
		// "permission" wins. "permit" is read only when "permission" is absent or holds a null
		// value.
		this.permission = getAttribute("permission");
		if (this.permission == null) {
			this.permission = getAttribute("permit");
		}
		// Called last so the subclass sees attrMap and permission already filled.
		doInitAttribute(attrs);
	}

	/**
	 * 取得属性值（属性名不区分大小写），无时为null
	 */
	public String getAttribute(String attrName) {
		if (attrMap == null || attrName == null) {
			return null;
		}
		// Lookup order is the exact key, then the lowercased key (the parser lowercases by
		// default), then a case-insensitive scan. A key whose stored value is null (the bare word
		// null in the text) gives null, the same as a missing key.
		Object value = attrMap.get(attrName);
		if (value == null) {
			value = attrMap.get(attrName.toLowerCase());
		}
		if (value == null) {
			for (Iterator it = attrMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (attrName.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
					value = entry.getValue();
					break;
				}
			}
		}
		return value == null ? null : value.toString();
	}

	/**
	 * 子类读取属性的入口，在setAttribute的最后调用
	 */
	protected abstract void doInitAttribute(String attrs) throws Exception;

	/**
	 * 当前用户对部件的访问权：-1未定义权限表达式，0无权，1可读，2可写（可写包含可读）。
	 */
	public int getPermitAccess(HttpServletRequest request) {
		// A blank expression means no restriction is defined. It is reported as -1 so callers can
		// tell it apart from a denial.
		if (StringTools.isBlankStr(permission)) {
			return -1;
		}
		// Without a request there is no user to check, so access is denied.
		if (request == null) {
			return 0;
		}
		String readPart = getPermitPart(permission, "1{");
		String writePart = getPermitPart(permission, "2{");
		PermissionValid permit = new PermissionValid(request, null);
		if (conn != null) {
			permit.setConection(conn);
		}
		if (templatePara != null) {
			permit.setTemplatePara(templatePara);
		}
		try {
			// An expression with neither a 1{ nor a 2{ part is checked as a whole, and passing it
			// grants write access.
			if (readPart == null && writePart == null) {
				return permit.isValidAccess(permission.trim()) ? 2 : 0;
			}
			// Write is tested first because it includes read. Any exception from the checks falls
			// through to 0.
			if (writePart != null && permit.isValidAccess(writePart)) {
				return 2;
			}
			if (readPart != null && permit.isValidAccess(readPart)) {
				return 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/** 取出"1{[...]}"或"2{[...]}"中的"[...]"部分 */
	private static String getPermitPart(String expression, String prefix) {
		// Example: for "1{[r]}2{[w]}" with prefix "2{", pos is 6 and end is 10, so substring(8,
		// 11) gives "[w]". A missing prefix or a missing closing "]}" gives null.
		int pos = expression.indexOf(prefix);
		if (pos == -1) {
			return null;
		}
		int end = expression.indexOf("]}", pos);
		if (end == -1) {
			return null;
		}
		return expression.substring(pos + 2, end + 1);
	}

	/**
	 * 样式输出：含"style...="的串原样作为属性，其它作为class名；空时为""。
	 */
	public String getCommomCssStyle(String style) {
		if (StringTools.isBlankStr(style)) {
			return "";
		}
		// A case-insensitive check for "style" followed later by "=" and a value. For example,
		// style="color:red" is emitted as-is after a space, while "btn" becomes class="btn".
		if (java.util.regex.Pattern.matches("^.*style.*=.+$", style.toLowerCase())) {
			return " " + style;
		}
		return " class=\"" + style + "\"";
	}

	public String getValidScriptCode() {
		return "";
	}

	public String getTopHtml() {
		return "";
	}

	public String getTailHtml() {
		return "";
	}

	public String getOtherScriptCode() {
		return "";
	}
}
