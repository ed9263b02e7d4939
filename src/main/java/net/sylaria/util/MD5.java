/*
 * Hashes the UTF-8 bytes of a string, null counting as empty, and writes each of the 16 digest
 * bytes as two hex digits.
 */
package net.sylaria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要：getMD5ofStr 返回字符串（UTF-8 字节）的 32 位小写十六进制摘要。
 */
public class MD5
{
    public String getMD5ofStr(String s)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
            {
                // & 0xFF turns a negative byte such as -1 into 255, giving ff. A value under 16
                // such as 10 gives the single digit a, which is padded to 0a.
                String hex = Integer.toHexString(digest[i] & 0xFF);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
