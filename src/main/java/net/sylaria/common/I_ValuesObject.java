/*
 * Gives common parameter and attribute access over different request-like sources, so callers can
 * read values without knowing which source backs them. getType tells the sources apart.
 */
package net.sylaria.common;

/**
 * 类似请求的取值对象：1 为 HttpServletRequest（RequestObject），2 为 Map（MapObject），3 为上载请求（UpRequest）。
 */
public interface I_ValuesObject
{
    public String getParameter(String name);

    public String[] getParameterValues(String name);

    public Object getAttribute(String name);

    public void setAttribute(String name, Object value);

    public String getQueryString();

    /**
     * 被包装的原始对象，类型为 1 时是 HttpServletRequest
     */
    public Object getValueObject();

    public int getType();
}
