/*
 * Carries the request and response for one permission check, exposing only the request.
 * PermissionValid creates one lazily and reuses it across all terms of an expression.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 权限判断的上下文：当前请求（会话中的 "user_Info" 用户）及响应，由 PermissionValid 创建并交给 I_PermissionAccess。
 */
public class PermissionContext
{
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;

    public PermissionContext(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getServletRequest()
    {
        return request;
    }
}
