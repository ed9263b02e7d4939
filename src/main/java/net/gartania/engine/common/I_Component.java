/*
 * Contract that every page component meets: setters for configuration, doView and doPost as the
 * entry points, and the script and HTML fragments the page assembles around the component.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sylaria.common.upload.FileUpLoad;

/**
 * 页面部件接口：模板运行时按setTemplatePara、setName、setCnName、setConnection、setAttribute的顺序初始化，
 * 然后调用doView输出或doPost处理提交。
 */
public interface I_Component {
	public void setTemplatePara(I_TemplatePara templatePara, FileUpLoad fileUpload);

	public void setName(String name);

	public void setCnName(String cnName);

	public void setConnection(Connection conn);

	public void setAttribute(String attrs) throws Exception;

	public void setAttribute(String attrs, boolean useCache) throws Exception;

	/**
	 * Returns the component's HTML for the page.
	 */
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	/**
	 * Handles a form submission. Nothing is returned, so any result is carried by side effects.
	 */
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	/** 表单提交前的校验脚本 */
	public String getValidScriptCode();

	/** 页面头部HTML */
	public String getTopHtml();

	/** 页面尾部HTML */
	public String getTailHtml();

	/** 其它内嵌脚本 */
	public String getOtherScriptCode();
}
