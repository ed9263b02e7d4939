/*
 * Contract for saving a submitted form: setConnection supplies the database link, init reads the
 * request data, and doPost writes it using the same servlet objects.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 表单提交数据的处理对象：取得请求中的数据（init）并保存到数据库（doPost）。
 */
public interface I_DataOperator {
	public void setConnection(Connection conn);

	public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception;
}
