package net.risesoft.y9.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the outside helper library this code imports (no registry serves it): Base64 编码辅助类，字符串按 UTF-8 转为字节；解码时把空格还原为 '+'（URL 中未转义的 '+' 会变成空格）。
 */
public class Y9Base64
{
    public static String encode(String s)
    {
        if (s == null)
        {
            return null;
        }
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String s)
    {
        if (s == null)
        {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(s.trim().replace(' ', '+'));
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
