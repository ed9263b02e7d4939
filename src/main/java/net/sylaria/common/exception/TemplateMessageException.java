/*
 * Checked exception carrying only a message that is meant to be shown to the user.
 */
package net.sylaria.common.exception;

/**
 * 需要把信息直接提示给用户（message.jsp）的模板异常。
 */
public class TemplateMessageException extends Exception
{
    public TemplateMessageException(String message)
    {
        super(message);
    }
}
