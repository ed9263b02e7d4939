/*
 * Runtime contract for a compiled template. The caller sets the query string, supplies a
 * connection when isNeedConnection is true, and calls init. Then, depending on getOutputType, it
 * calls either generateHTML to get text or showHTML to write to a stream.
 */
package net.gartania.engine.common;

import java.io.OutputStream;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 编译后模板的运行解析器接口（TemplateParser1、TemplateParser2、OutputParser）。
 */
public interface I_Parser {
	public void setQueryString(String queryString);

	/** 运行时是否需要数据库连接 */
	public boolean isNeedConnection();

	public void setConnection(Connection conn);

	public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response, int type)
			throws Exception;

	/** 输出类型：0文本(generateHTML)，1流(showHTML) */
	public int getOutputType();

	public String generateHTML(String contextPath) throws Exception;

	/**
	 * Writes the page to the stream in the given encoding instead of returning it.
	 */
	public void showHTML(OutputStream stream, String encoding, String contextPath) throws Exception;

	public I_TemplatePara getTemplatePara();
}
