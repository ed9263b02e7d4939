package net.sylaria.common;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_TemplatePara;

/**
 * 权限判断的上下文：当前请求（会话中的 "user_Info" 用户）、响应、模板参数及数据库连接，由 PermissionValid 创建并交给 I_PermissionAccess。
 */
public class PermissionContext
{
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private I_TemplatePara templatePara = null;
    private Connection conn = null;

    public PermissionContext(HttpServletRequest request)
    {
        this.request = request;
    }

    public PermissionContext(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getServletRequest()
    {
        return request;
    }

    public HttpServletResponse getServletResponse()
    {
        return response;
    }

    public I_TemplatePara getTemplatePara()
    {
        return templatePara;
    }

    public void setTemplatePara(I_TemplatePara templatePara)
    {
        this.templatePara = templatePara;
    }

    public Connection getConnection()
    {
        return conn;
    }

    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }
}
