/*
 * Checked exception carrying only a message, thrown when a template fails to initialize.
 */
package net.sylaria.common.exception;

/**
 * 模板初始化（读取数据、部件初始化）失败时抛出的异常。
 */
public class TemplateInitException extends Exception
{
    public TemplateInitException(String message)
    {
        super(message);
    }
}
