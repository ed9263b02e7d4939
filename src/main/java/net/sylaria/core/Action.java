/*
 * Subclasses implement perform. The controller builds a new instance for every request, so the
 * name field holds only the current request's path segment and is never shared between requests.
 */
package net.sylaria.core;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 功能：所有 *.pfm 动作的基类。前端控制器设置动作名称（请求路径的最后一段）后调用 perform，
 * perform 返回下一步的视图（X.view）或动作（X.pfm），返回 null 时不再处理。
 */
public abstract class Action
{
    private String name = null;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public abstract String perform(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception;
}
