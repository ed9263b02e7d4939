/*
 * Contract for user classes that an ExecComponent runs: setParameter passes in the servlet
 * objects, then doView returns page HTML or doPost handles a submission, and getComponent exposes
 * the calling component.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 组件执行标记（ExecComponent）调用的用户类接口。
 */
public interface I_ExecObject {
	public void setParameter(ServletContext application, HttpServletRequest request, HttpServletResponse response);

	/** 返回写入页面的HTML */
	public String doView() throws Exception;

	/** 处理表单提交 */
	public void doPost() throws Exception;

	/** 调用本对象的部件 */
	public I_Component getComponent();
}
