/*
 * Loads name=value pairs once, on the first getInstance call, through
 * Configuration.getConfigurationFile, and serves them trimmed. A missing or unreadable file leaves
 * an empty table, so every lookup then returns null.
 */
package net.sylaria.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 全局参数（fileRootPath、userTemplatePath、formAttach、attachdir、deniedExtensionsFile、winmode 及选择器等），
 * 取自类路径根目录下的 globalparameter.properties（UTF-8 编码，每行 名称=值），首次使用时读取一次。
 */
public class GlobalParameter
{
    public static final String PARAMETER_FILE = "globalparameter.properties";

    private static GlobalParameter globalParameter = null;

    private Properties parameters = new Properties();

    private GlobalParameter()
    {
        InputStream in = null;
        try
        {
            in = Configuration.getConfigurationFile(GlobalParameter.class, PARAMETER_FILE);
            // Reading through a UTF-8 reader, rather than Properties.load on the stream (which
            // assumes ISO-8859-1), keeps non-Latin values intact.
            Reader reader = new InputStreamReader(in, "UTF-8");
            parameters.load(reader);
        }
        catch (Exception ex)
        {
            // The failure is printed only in debug mode; this check loads the global Configuration
            // if it is not loaded yet.
            if (Configuration.getInstance().isDebug())
            {
                System.out.println("Log：未能读取全局参数文件" + PARAMETER_FILE + "：" + ex.getMessage());
            }
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * synchronized makes concurrent first calls build a single instance.
     */
    public static synchronized GlobalParameter getInstance()
    {
        if (globalParameter == null)
        {
            globalParameter = new GlobalParameter();
        }
        return globalParameter;
    }

    /**
     * 取参数值，未定义或值为空时返回null
     */
    public String getParameter(String name)
    {
        if (name == null)
        {
            return null;
        }
        String value = parameters.getProperty(name);
        if (value == null || value.trim().equals(""))
        {
            return null;
        }
        return value.trim();
    }
}
