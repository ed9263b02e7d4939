/*
 * Holds the per-request state that a template run needs: the servlet request, response and
 * application, the template, a database connection, an encoding, the submitted table objects and
 * list parameters. It sits on top of the variable table inherited from the base context. The
 * constructor fills in the request-side fields and takes the template from the template parameter
 * object; the connection, tables and other values are set later through setters. Callers read page
 * variables through the inherited map and look up submitted fields by "alias.field" through
 * getTableFieldByAlias.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ListObjectPara;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.I_ValuesObject;

/**
 * 模板运行上下文：当前请求/响应、模板、数据库连接、提交的表对象及页面变量表，
 * 供模板动作、部件及编译后的页面取值。
 */
public class TemplateContext extends net.gartania.engine.node.context.TemplateContext {
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private ServletContext application = null;
	private Template template = null;
	private Connection conn = null;
	private String encoding = null;
	private TableObject[] tables = null;
	private ListObjectPara listObjectPara = null;

	public TemplateContext(HttpServletRequest request, HttpServletResponse response, ServletContext application,
			I_TemplatePara templatePara) {
		super(templatePara);
		this.request = request;
		this.response = response;
		this.application = application;
		// When no application is passed, it is taken from an existing session only;
		// getSession(false) never creates a session, so without one the application stays null.
		if (this.application == null && request != null && request.getSession(false) != null) {
			this.application = request.getSession(false).getServletContext();
		}
		if (templatePara != null) {
			this.template = templatePara.getTemplate();
		}
	}

	public void put(String name, I_ValuesObject value) {
		super.put(name, value);
	}

	/** 将结果集（别名→值）并入变量表 */
	public void putMap(HashMap map) {
		if (map != null) {
			// Entries whose keys already exist overwrite the current variables.
			contextMap.putAll(map);
		}
	}

	public HashMap getContextMap() {
		return contextMap;
	}

	public void setContextMap(HashMap contextMap) {
		// A null argument is replaced by an empty map, so putMap and getContextMap callers never
		// see a null table.
		this.contextMap = (contextMap == null ? new HashMap() : contextMap);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletContext getServletContext() {
		return application;
	}

	/** 请求参数，无请求时为null */
	public String getReqParameter(String name) {
		if (request == null) {
			return null;
		}
		return request.getParameter(name);
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public TableObject[] getTables() {
		return tables;
	}

	public void setTables(TableObject[] tables) {
		this.tables = tables;
	}

	public void setListObjectPara(ListObjectPara listObjectPara) {
		this.listObjectPara = listObjectPara;
	}

	/**
	 * 按"表别名.字段名"取得提交表中的字段，找不到时返回null
	 */
	public TableField getTableFieldByAlias(String alias) {
		if (alias == null || tables == null) {
			return null;
		}
		// Splits at the first dot, so "t1.name" gives table alias "t1" and field "name", while
		// "a.b.c" looks up field "b.c" in table "a".
		int pos = alias.indexOf(".");
		if (pos == -1) {
			return null;
		}
		String tableAlias = alias.substring(0, pos).trim();
		String fieldName = alias.substring(pos + 1).trim();
		for (int i = 0; i < tables.length; i++) {
			// Aliases are compared ignoring case, and the first matching table that has the field
			// wins. A later table with the same alias is tried only when an earlier one lacks the
			// field.
			if (tables[i] != null && tableAlias.equalsIgnoreCase(tables[i].getAlias())) {
				TableField field = tables[i].getFieldByName(fieldName);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}
}
