/*
 * Lets a component produce raw bytes instead of text. Decoding is left to the caller, who knows
 * the page encoding.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 以字节流输出内容的部件，调用方按页面编码解码。
 */
public interface I_OutputStream {
	public byte[] getStream(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception;
}
