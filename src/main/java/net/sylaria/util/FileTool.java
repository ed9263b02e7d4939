/*
 * Copies a file byte for byte through an 8 KB buffer. A source that is not a regular file is
 * refused, and any existing target is replaced.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作辅助类。
 */
public class FileTool
{
    /**
     * 复制文件，目标文件存在时覆盖
     * @return 源文件不存在或复制失败时返回false
     */
    public boolean copyFile(String from, String to)
    {
        File source = new File(from);
        if (!source.isFile())
        {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(source);
            // false opens the target for overwrite, not append. A target in a missing directory
            // makes this throw, and the method returns false.
            out = new FileOutputStream(to, false);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            // Both streams are closed whether the copy succeeded or not.
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
