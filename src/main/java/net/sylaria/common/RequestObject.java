/*
 * Adapts an HttpServletRequest to I_ValuesObject by passing each parameter, attribute and
 * query-string call straight to the wrapped request. getValueObject returns the request unchanged,
 * and getType reports 1, so callers can cast it back to HttpServletRequest.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 把 HttpServletRequest 包装为 I_ValuesObject（类型 1），所有取值都转给请求本身。
 */
public class RequestObject implements I_ValuesObject
{
    private HttpServletRequest request = null;

    public RequestObject(HttpServletRequest request)
    {
        this.request = request;
    }

    public String getParameter(String name)
    {
        return request.getParameter(name);
    }

    public String[] getParameterValues(String name)
    {
        return request.getParameterValues(name);
    }

    public Object getAttribute(String name)
    {
        return request.getAttribute(name);
    }

    public void setAttribute(String name, Object value)
    {
        request.setAttribute(name, value);
    }

    public String getQueryString()
    {
        return request.getQueryString();
    }

    public Object getValueObject()
    {
        return request;
    }

    public int getType()
    {
        return 1;
    }
}
