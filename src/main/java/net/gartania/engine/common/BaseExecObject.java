/*
 * Base for user classes run by an ExecComponent. It stores the owning component and the servlet
 * application, request and response, and gives an empty doView and a no-op doPost so subclasses
 * override only the phase they handle. The servlet fields stay null until setParameter is called.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.control.ExecComponent;

/**
 * I_ExecObject的基类：保存调用它的ExecComponent及当前的请求对象，子类实现doView/doPost。
 */
public abstract class BaseExecObject implements I_ExecObject {
	protected ExecComponent execComponent = null;
	protected ServletContext application = null;
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;

	public void setExecComponent(ExecComponent component) {
		this.execComponent = component;
	}

	/**
	 * Returns whatever was passed to setExecComponent, or null if nothing was set.
	 */
	public I_Component getComponent() {
		return execComponent;
	}

	public void setParameter(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		this.application = application;
		this.request = request;
		this.response = response;
	}

	public String doView() throws Exception {
		return "";
	}

	public void doPost() throws Exception {
	}
}
