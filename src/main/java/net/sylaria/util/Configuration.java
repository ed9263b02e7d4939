/*
 * Holds the application settings read from an XML file. Root attributes give the name, backup
 * extension, encodings and mobile flag; child elements give the rest; an optional DataBase element
 * gives the connection settings. getInstance builds the global instance lazily and refresh swaps
 * it, both through loadGlobal, which falls back to defaults when the file cannot be opened.
 * getRootPath and getConfigurationFile locate such files for this class and for others, first in
 * the classpath root directory and then as classpath resources. Settings absent from the file keep
 * their field defaults.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.common.ConnectionManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 系统全局配置：读取类路径根目录下的 configuration.xml（格式见 ConfigManagerAction 的保存方法），
 * 全局实例为单例，其它配置文件可另外读取为新的实例。
 */
public class Configuration implements Cloneable
{
    public static final String CONFIG_FILE = "configuration.xml";

    /**
     * Volatile, so a thread that sees a non-null reference in getInstance's unlocked check also
     * sees the fully loaded object.
     */
    private static volatile Configuration configuration = null;

    private String name = "";
    private String saveExt = "";
    private String saveEncoding = "GBK";
    private String contentEncoding = "GBK";
    private boolean mobile = false;
    private boolean debug = false;
    private String rootOrganizeName = "";
    private String codePath = "";
    private String webServer = ConnectionManager.WEB_SERVER_TOMCAT;
    private long contentLength = 0;
    private String appUrl = "/";
    private String dateFormat = "yyyy-MM-dd,yyyy-MM-dd HH:mm:ss";
    private String permissionClass = "";
    private boolean dataBind = false;
    private String db_Type = "mysql";
    private double dbVersion = 0;
    private int connectionType = 2;
    private String jndi = "";
    private String db_Driver = "";
    private String db_Url = "";
    private String db_User = "";
    private String db_Password = "";
    private String language = "zh_cn";

    public Configuration()
    {
    }

    /**
     * 全局配置，首次调用时读取类路径根目录下的 configuration.xml；文件不存在或有错时使用缺省值，不会返回null
     */
    public static Configuration getInstance()
    {
        // The unlocked test skips locking once loaded. The second test inside the lock stops two
        // threads that both saw null from loading twice.
        if (configuration == null)
        {
            synchronized (Configuration.class)
            {
                if (configuration == null)
                {
                    configuration = loadGlobal();
                }
            }
        }
        return configuration;
    }

    /**
     * 重新读取全局配置
     */
    public static void refresh()
    {
        // Replaces the reference in one assignment; callers that kept the old instance go on
        // reading the old values.
        synchronized (Configuration.class)
        {
            configuration = loadGlobal();
        }
    }

    private static Configuration loadGlobal()
    {
        Configuration conf = new Configuration();
        InputStream in = null;
        // Only opening the file can throw here, since Load catches parse errors itself. When
        // opening fails, the returned object keeps all its defaults.
        try
        {
            in = getConfigurationFile(Configuration.class, CONFIG_FILE);
            conf.Load(in);
        }
        catch (Exception ex)
        {
            System.out.println("Error：未能读取配置文件" + CONFIG_FILE + "，使用缺省配置：" + ex.getMessage());
        }
        finally
        {
            // in stays null when opening failed, which close tolerates.
            close(in);
        }
        return conf;
    }

    /**
     * 读取指定的配置文件
     * @param fileName 配置文件的绝对路径
     * @throws FileNotFoundException 文件不存在
     */
    public static Configuration getConfigFromFile(String fileName) throws Exception
    {
        File file = new File(fileName);
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile())
        {
            throw new FileNotFoundException(fileName);
        }
        Configuration conf = new Configuration();
        InputStream in = new FileInputStream(file);
        try
        {
            // Unlike Load, parse lets XML errors reach the caller.
            conf.parse(in);
        }
        finally
        {
            close(in);
        }
        return conf;
    }

    /**
     * 对象所在类路径的根目录（文件系统路径，以分隔符结尾），如 /.../WEB-INF/classes/
     */
    public static String getRootPath(Object o)
    {
        // A Class argument is used as is, any other object stands for its class, and null falls
        // back to this class.
        Class c = Configuration.class;
        if (o instanceof Class)
        {
            c = (Class) o;
        }
        else if (o != null)
        {
            c = o.getClass();
        }
        String path = null;
        try
        {
            URL url = c.getProtectionDomain().getCodeSource().getLocation();
            File file = new File(url.toURI());
            // Only a directory is taken. When the class comes from a jar, the location is a file,
            // and the class loader's root resource is tried next.
            if (file.isDirectory())
            {
                path = file.getPath();
            }
        }
        catch (Exception ex)
        {
        }
        if (path == null)
        {
            try
            {
                ClassLoader loader = c.getClassLoader();
                if (loader == null) loader = ClassLoader.getSystemClassLoader();
                URL url = loader.getResource("");
                if (url != null)
                {
                    path = new File(url.toURI()).getPath();
                }
            }
            catch (Exception ex)
            {
            }
        }
        if (path == null)
        {
            // Last resort: the process working directory.
            path = new File(System.getProperty("user.dir")).getPath();
        }
        // The trailing separator lets callers append a file name directly, so .../WEB-INF/classes
        // plus configuration.xml becomes .../WEB-INF/classes/configuration.xml.
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        return path;
    }

    /**
     * 打开类路径根目录下的指定文件；根目录下没有时从类路径中查找
     */
    public static InputStream getConfigurationFile(Object o, String name) throws Exception
    {
        // A file in the root directory takes precedence over a resource of the same name, which
        // may also be found inside a jar.
        File file = new File(getRootPath(o) + name);
        if (file.isFile())
        {
            return new FileInputStream(file);
        }
        // Picks the class the same way getRootPath does.
        Class c = (o instanceof Class) ? (Class) o : (o == null ? Configuration.class : o.getClass());
        ClassLoader loader = c.getClassLoader();
        if (loader == null) loader = ClassLoader.getSystemClassLoader();
        InputStream in = loader.getResourceAsStream(name);
        if (in == null)
        {
            throw new FileNotFoundException(name);
        }
        return in;
    }

    public Object clone()
    {
        try
        {
            // A shallow copy is independent here, because every field is a primitive or an
            // immutable String.
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 从流中读取配置，覆盖其中出现的配置项；出错时保持原有的值
     */
    public void Load(InputStream in)
    {
        try
        {
            // On failure the stack trace is printed, and settings assigned before the failing
            // point keep their new values.
            parse(in);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void parse(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External entities and external DTD loading are switched off, so references to outside
        // files are not followed during parsing.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        Element root = doc.getDocumentElement();

        String value = null;
        // name and saveExt are taken whenever the attribute exists, even if it is empty. The
        // encodings need a non-blank value and are trimmed, because getAttribute returns an empty
        // string for a missing attribute.
        if (root.hasAttribute("name")) name = root.getAttribute("name");
        if (root.hasAttribute("saveExt")) saveExt = root.getAttribute("saveExt");
        if (!isBlank(value = root.getAttribute("saveEncoding"))) saveEncoding = value.trim();
        if (!isBlank(value = root.getAttribute("contentEncoding"))) contentEncoding = value.trim();
        // Any value other than true, in any case, sets mobile to false.
        if (root.hasAttribute("mobile")) mobile = "true".equalsIgnoreCase(root.getAttribute("mobile").trim());

        // Debug and DataBind become true only for the text true, ignoring case; any other
        // non-blank text sets them false.
        if ((value = getText(root, "Debug")) != null) debug = "true".equalsIgnoreCase(value);
        if ((value = getText(root, "OrganizeName")) != null) rootOrganizeName = value;
        if ((value = getText(root, "CodePath")) != null) codePath = value;
        if ((value = getText(root, "WebServer")) != null) webServer = value;
        // A value that is not a whole number leaves contentLength unchanged.
        if ((value = getText(root, "ContentLength")) != null)
        {
            try
            {
                contentLength = Long.parseLong(value);
            }
            catch (NumberFormatException ex)
            {
            }
        }
        if ((value = getText(root, "AppSubDir")) != null) appUrl = value;
        if ((value = getText(root, "DateFormat")) != null) dateFormat = value;
        if ((value = getText(root, "RoleClass")) != null) permissionClass = value;
        if ((value = getText(root, "DataBind")) != null) dataBind = "true".equalsIgnoreCase(value);
        if ((value = getText(root, "Language")) != null) language = value;

        Element db = getChild(root, "DataBase");
        if (db != null)
        {
            // For a DataBase-Type element with version 11.2 and text oracle, the type becomes
            // oracle and dbVersion 11.2. A version that does not parse leaves dbVersion as it was.
            Element type = getChild(db, "DataBase-Type");
            if (type != null)
            {
                if (!isBlank(value = type.getTextContent())) db_Type = value.trim();
                if (!isBlank(value = type.getAttribute("version")))
                {
                    try
                    {
                        dbVersion = Double.parseDouble(value.trim());
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
            // A non-integer Connection-Type keeps the current connectionType.
            if ((value = getText(db, "Connection-Type")) != null)
            {
                try
                {
                    connectionType = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                }
            }
            if ((value = getText(db, "Jndi")) != null) jndi = value;
            if ((value = getText(db, "DataBase-Driver")) != null) db_Driver = value;
            if ((value = getText(db, "DataBase-Url")) != null) db_Url = value;
            if ((value = getText(db, "DataBase-User")) != null) db_User = value;
            if ((value = getText(db, "DataBase-Password")) != null) db_Password = value;
        }
    }

    private static Element getChild(Element parent, String tagName)
    {
        // Scans only direct children and returns the first element whose name matches exactly,
        // case included, so a same-named element deeper in the tree is never picked.
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName))
            {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * 子元素的文本（去掉首尾空白），元素不存在或为空时返回null（保持缺省值）
     */
    private static String getText(Element parent, String tagName)
    {
        Element e = getChild(parent, tagName);
        if (e == null)
        {
            return null;
        }
        // getTextContent joins the text of all descendants, so markup inside the element does not
        // stop the value being read.
        String text = e.getTextContent();
        return isBlank(text) ? null : text.trim();
    }

    private static boolean isBlank(String s)
    {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().equals("");
    }

    private static void close(InputStream in)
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

    /**
     * 配置名称（Config 元素的 name 属性）
     */
    public String getName()
    {
        return name;
    }

    /**
     * 启用其它配置时，当前配置文件备份所用的扩展名
     */
    public String getSaveExt()
    {
        return saveExt;
    }

    /**
     * 数据保存（BLOB 文本、文件）时使用的编码，缺省 GBK
     */
    public String getSaveEncoding()
    {
        return saveEncoding;
    }

    /**
     * 页面内容及请求的编码，缺省 GBK
     */
    public String getContentEncoding()
    {
        return contentEncoding;
    }

    public boolean isMobile()
    {
        return mobile;
    }

    public boolean isDebug()
    {
        return debug;
    }

    /**
     * 根机构的名称
     */
    public String getRootOrganizeName()
    {
        return rootOrganizeName;
    }

    /**
     * 通用代码 XML 文件的存储位置
     */
    public String getCodePath()
    {
        return codePath;
    }

    /**
     * Web 服务器类型：tomcat 或 weblogic
     */
    public String getWebServer()
    {
        return webServer;
    }

    /**
     * 上载内容的最大字节数，0 为不限制
     */
    public long getContentLength()
    {
        return contentLength;
    }

    /**
     * 应用的子目录（AppSubDir），缺省 "/"
     */
    public String getAppUrl()
    {
        return appUrl;
    }

    /**
     * 可选的时间格式，以逗号分隔
     */
    public String getDateFormat()
    {
        return dateFormat;
    }

    /**
     * 权限（角色类别）设置，RoleClass 元素
     */
    public String getPermissionClass()
    {
        return permissionClass;
    }

    public boolean isDataBind()
    {
        return dataBind;
    }

    /**
     * 数据库类型（mysql、oracle、sqlserver），也是数据库方言类的包名后缀
     */
    public String getDb_Type()
    {
        return db_Type;
    }

    public double getDbVersion()
    {
        return dbVersion;
    }

    /**
     * 连接方式：1 JNDI 连接池，2 DriverManager，4 外部连接类（5 为带连接池标记的 4）
     */
    public int getConnectionType()
    {
        return connectionType;
    }

    /**
     * 数据库连接状态（与连接方式相同），供 Oracle 大字段的保存使用
     */
    public int getDataBaseConnType()
    {
        // Reads the same field as getConnectionType.
        return connectionType;
    }

    public String getJndi()
    {
        return jndi;
    }

    public String getDb_Driver()
    {
        return db_Driver;
    }

    public String getDB_Url()
    {
        return db_Url;
    }

    public String getDb_User()
    {
        return db_User;
    }

    public String getDb_Password()
    {
        return db_Password;
    }

    /**
     * 系统语言，缺省 zh_cn
     */
    public String getLanguage()
    {
        return language;
    }
}
