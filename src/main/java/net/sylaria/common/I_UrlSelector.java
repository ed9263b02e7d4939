/*
 * Computes a selector URL string from the current TemplateContext; implementations may throw.
 */
package net.sylaria.common;

import net.gartania.engine.node.context.TemplateContext;

/**
 * 选择器地址的计算接口，GlobalParameter 中以 "1,类名" 定义的选择器由此实现。
 */
public interface I_UrlSelector
{
    public String getUrlSelector(TemplateContext context) throws Exception;
}
