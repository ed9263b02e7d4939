/*
 * Wraps a random UUID with its four hyphens removed, 36 characters becoming 32, upper-cased once
 * at construction.
 */
package net.sylaria.util;

import java.util.UUID;

/**
 * 全局唯一标识：toString() 返回 32 位大写十六进制字符串，可用作主键及文件名。
 */
public class GUID
{
    private String value = null;

    public GUID()
    {
        value = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public String toString()
    {
        return value;
    }
}
