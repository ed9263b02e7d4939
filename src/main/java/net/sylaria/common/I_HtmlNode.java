package net.sylaria.common;

import java.util.Iterator;

/**
 * SimpleHtmlParser 解析出的 HTML 元素：标签名、属性（名称不区分大小写）及元素内容。
 */
public interface I_HtmlNode
{
    public String getTagName();

    /**
     * 取属性值，名称不区分大小写，没有时返回null；没有值的属性（如 checked）返回 "$"+属性名
     */
    public String getAttribute(String name);

    /**
     * 按源代码中的顺序返回属性名
     */
    public Iterator getAttributeNames();

    /**
     * 开始标签与结束标签之间的内容，只解析开始标签时为null
     */
    public String getInnerHTML();
}
