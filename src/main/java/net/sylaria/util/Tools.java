/*
 * Static helpers for JDBC large objects, column type classification, file I/O and a few
 * per-request lookups. LOB readers copy the whole value into memory. LOB writers convert the value
 * with toBytes, overwrite from the first position, then truncate leftover old content. Type checks
 * normalise a column type name with baseType and compare it with fixed name lists, and
 * getFieldType chains those checks in a fixed order to one numeric code. Text files use a fixed
 * GBK encoding on top of the binary file routines, while BLOB text uses the configured save
 * encoding.
 */
package net.sylaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.DefaultPermissionAccess;
import net.sylaria.common.Operator;
import net.zalrovia.eo.SystemFunction;
import net.zalrovia.manager.UserManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * 公共的静态辅助方法：大字段（BLOB/CLOB）的读写、字段类型的判断、文本及二进制文件的读写、时间格式列表、用户语言等。
 */
public class Tools
{
    /**
     * 文本文件（配置文件、代码XML等）使用的编码
     */
    private static final String TEXT_FILE_ENCODING = "GBK";

    /**
     * 读取BLOB中的文本，按 saveEncoding 解码，null 返回 null
     */
    public static String readFromBlob(Blob blob) throws SQLException
    {
        // The encoding is read from Configuration on every call.
        return readFromBlob(blob, Configuration.getInstance().getSaveEncoding());
    }

    public static String readFromBlob(Blob blob, String encoding) throws SQLException
    {
        byte[] bytes = readBytesFromBlob(blob);
        if (bytes == null)
        {
            return null;
        }
        // An unknown or null encoding name makes Charset.forName throw an unchecked exception
        // rather than SQLException.
        return new String(bytes, Charset.forName(encoding));
    }

    public static byte[] readBytesFromBlob(Blob blob) throws SQLException
    {
        if (blob == null)
        {
            return null;
        }
        long len = blob.length();
        if (len == 0)
        {
            // An empty BLOB gives an empty array, so a null from the readers means only that the
            // BLOB itself was null.
            return new byte[0];
        }
        // JDBC LOB positions start at 1. The length is cast to int, so only LOBs shorter than 2^31
        // can be read this way; the same holds for the CLOB reader below.
        return blob.getBytes(1, (int) len);
    }

    public static String readFromClob(Clob clob) throws SQLException
    {
        if (clob == null)
        {
            return null;
        }
        long len = clob.length();
        if (len == 0)
        {
            return "";
        }
        return clob.getSubString(1, (int) len);
    }

    /**
     * 把值（byte[]、String 或 InputStream）写入结果集当前行的BLOB（需以 select ... for update 选出），字符串按 saveEncoding 编码
     * @param connState 连接方式（保留参数）
     */
    public static void saveOracleBlob(ResultSet rs, String column, Object value, int connState) throws Exception
    {
        writeBlob(rs.getBlob(column), value);
    }

    public static void saveOracleBlob(ResultSet rs, int column, Object value, int connState) throws Exception
    {
        writeBlob(rs.getBlob(column), value);
    }

    private static void writeBlob(Blob blob, Object value) throws Exception
    {
        byte[] bytes = toBytes(value);
        // Writing starts at position 1 and overwrites existing content in place.
        OutputStream out = blob.setBinaryStream(1);
        try
        {
            out.write(bytes);
        }
        finally
        {
            // The stream is closed before the length check, so the written data is in the BLOB
            // when its length is compared.
            out.close();
        }
        // Without truncation, old content longer than the new value would remain after it. For
        // example, 100 old bytes overwritten by 40 new ones are cut to 40.
        if (blob.length() > bytes.length)
        {
            blob.truncate(bytes.length);
        }
    }

    private static byte[] toBytes(Object value) throws Exception
    {
        if (value == null)
        {
            // null writes nothing, and the truncate step then empties the BLOB.
            return new byte[0];
        }
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        if (value instanceof InputStream)
        {
            // The stream is read to its end but not closed here. The caller closes it, as readFile
            // does.
            InputStream in = (InputStream) value;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
        // Any other object is converted with toString. An unknown save encoding makes getBytes
        // throw UnsupportedEncodingException.
        return value.toString().getBytes(Configuration.getInstance().getSaveEncoding());
    }

    /**
     * 把文本写入结果集当前行的CLOB（需以 select ... for update 选出）
     */
    public static void saveOracleClob(ResultSet rs, String column, String value, int connState) throws Exception
    {
        writeClob(rs.getClob(column), value);
    }

    public static void saveOracleClob(ResultSet rs, int column, String value, int connState) throws Exception
    {
        writeClob(rs.getClob(column), value);
    }

    private static void writeClob(Clob clob, String value) throws Exception
    {
        String text = value == null ? "" : value;
        Writer writer = clob.setCharacterStream(1);
        try
        {
            writer.write(text);
        }
        finally
        {
            writer.close();
        }
        // Lengths are compared in characters, matching how a Clob counts length.
        if (clob.length() > text.length())
        {
            clob.truncate(text.length());
        }
    }

    /**
     * 类型名的基本部分（小写，去掉长度及 unsigned 等修饰）
     */
    private static String baseType(String typeName)
    {
        if (typeName == null)
        {
            return "";
        }
        // Examples: "NUMBER(10,2)" gives "number" and "int(11) unsigned" gives "int". "long raw"
        // is handled first because cutting at the first space would leave "long".
        String t = typeName.trim().toLowerCase();
        if (t.startsWith("long raw"))
        {
            return "long raw";
        }
        int pos = t.indexOf('(');
        if (pos != -1)
        {
            t = t.substring(0, pos);
        }
        pos = t.indexOf(' ');
        if (pos != -1)
        {
            t = t.substring(0, pos);
        }
        return t.trim();
    }

    /**
     * 类型名中括号内的小数位数，如 number(10,2) 为 2，没有时为 -1
     */
    private static int typeScale(String typeName)
    {
        // "number(10,2)" gives 2. "number(10)" and "number" give -1.
        int start = typeName.indexOf('(');
        int end = typeName.indexOf(')');
        if (start == -1 || end < start)
        {
            return -1;
        }
        String[] parts = typeName.substring(start + 1, end).split(",");
        if (parts.length < 2)
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(parts[1].trim());
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    private static boolean in(String value, String[] list)
    {
        for (int i = 0; i < list.length; i++)
        {
            // The match is exact and case-sensitive, so values must already be lower-case, as
            // baseType returns them.
            if (list[i].equals(value)) return true;
        }
        return false;
    }

    private static final String[] TEXT_TYPES = { "text", "tinytext", "mediumtext", "longtext", "ntext" };

    public static boolean isCharacter(String typeName)
    {
        // Text types also count as character here. getFieldType tests them first so they get their
        // own code.
        return in(baseType(typeName), new String[] { "char", "varchar", "varchar2", "nchar", "nvarchar",
            "nvarchar2", "character" }) || in(baseType(typeName), TEXT_TYPES);
    }

    public static boolean isNumber(String typeName)
    {
        String t = baseType(typeName);
        if (t.equals("number"))
        {
            // A number with no scale or scale 0 is an integer, so "number", "number(10)" and
            // "number(10,0)" qualify but "number(10,2)" does not.
            return typeScale(typeName) <= 0;
        }
        return in(t, new String[] { "int", "integer", "tinyint", "smallint", "mediumint", "bigint" });
    }

    public static boolean isFloat(String typeName)
    {
        String t = baseType(typeName);
        if (t.equals("number"))
        {
            return typeScale(typeName) > 0;
        }
        return in(t, new String[] { "float", "double", "decimal", "numeric", "real" });
    }

    public static boolean isDate(String typeName)
    {
        // Only "date" qualifies; "datetime" and "timestamp" belong to isLongDate.
        return baseType(typeName).equals("date");
    }

    public static boolean isLongDate(String typeName)
    {
        return in(baseType(typeName), new String[] { "datetime", "timestamp", "longdate" });
    }

    public static boolean isBlob(String typeName)
    {
        return in(baseType(typeName), new String[] { "blob", "longblob", "mediumblob", "tinyblob", "image", "long raw" });
    }

    public static boolean isClob(String typeName)
    {
        return in(baseType(typeName), new String[] { "clob", "nclob" });
    }

    /**
     * 把字段定义中的类型（如 varchar(50)、int(11)、float(10,2)、Date、LongDate、blob、clob、text）转为类型代码：
     * clob 32，text 16，字符 2，长日期 128，日期 8，浮点 256，整数 1，blob 64，不能识别时为 -1
     */
    public static int getFieldType(String storedType)
    {
        // The order settles overlapping names: "text" gives 16 even though isCharacter also
        // accepts it. "varchar(50)" gives 2, "LongDate" 128, "Date" 8, "float(10,2)" and
        // "number(10,2)" 256, and "int(11)" 1.
        if (isClob(storedType)) return 32;
        if (in(baseType(storedType), TEXT_TYPES)) return 16;
        if (isCharacter(storedType)) return 2;
        if (isLongDate(storedType)) return 128;
        if (isDate(storedType)) return 8;
        if (isFloat(storedType)) return 256;
        if (isNumber(storedType)) return 1;
        if (isBlob(storedType)) return 64;
        return -1;
    }

    /**
     * 以 GBK 编码写文本文件（覆盖原文件）
     */
    public static void writerTextFile(String path, String text) throws Exception
    {
        // null text writes an empty file. Characters that GBK cannot encode are replaced by
        // String.getBytes.
        writerBinaryFile(path, (text == null ? "" : text).getBytes(TEXT_FILE_ENCODING));
    }

    /**
     * 以 GBK 编码读文本文件
     */
    public static String readTextFile(String path) throws Exception
    {
        return new String(readFile(path), TEXT_FILE_ENCODING);
    }

    private static byte[] readFile(String path) throws Exception
    {
        InputStream in = new FileInputStream(path);
        try
        {
            // The stream is closed in the finally block even when reading fails.
            return toBytes(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * 写二进制文件（覆盖原文件），所在目录不存在时创建
     */
    public static void writerBinaryFile(String path, byte[] bytes) throws Exception
    {
        File file = new File(path);
        File dir = file.getParentFile();
        // If directory creation fails, the FileOutputStream constructor below throws
        // FileNotFoundException.
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file, false);
        try
        {
            // null bytes leave an empty file, because the stream was opened in truncating mode.
            if (bytes != null)
            {
                out.write(bytes);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * 把BLOB的内容保存到文件，BLOB为空或出错时返回false
     */
    public static boolean saveBlobToFile(Blob blob, String path)
    {
        try
        {
            // A zero-length BLOB still writes an empty file and returns true. Only a null BLOB or
            // an exception gives false.
            byte[] bytes = readBytesFromBlob(blob);
            if (bytes == null)
            {
                return false;
            }
            writerBinaryFile(path, bytes);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 把路径中的 \ 和 / 统一为当前系统的分隔符
     */
    public static String replacePathchar(String path)
    {
        if (path == null)
        {
            return null;
        }
        // On Unix, "a\b/c" becomes "a/b/c"; on Windows it becomes "a\b\c".
        return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    /**
     * 系统定义的时间格式（Configuration 的 DateFormat，逗号分隔）的下拉选项；没有定义时在请求中设置 message 并返回null
     */
    public static String getDateFormater(HttpServletRequest request, ServletContext application)
    {
        String formats = Configuration.getInstance().getDateFormat();
        if (StringTools.isBlankStr(formats))
        {
            request.setAttribute("message", "系统没有定义时间格式，请在系统配置中设置");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] items = formats.split(",");
        for (int i = 0; i < items.length; i++)
        {
            String f = items[i].trim();
            // Empty entries, such as those from ",," or a trailing comma, are skipped.
            if (f.length() == 0) continue;
            // Each format is escaped once and used as both the option value and its label.
            String v = StringTools.toHtmlElementValue(f);
            sb.append("<option value=\"").append(v).append("\">").append(v).append("</option>");
        }
        return sb.toString();
    }

    /**
     * 当前登录用户的管理权限（adminRightBit）所允许的指定类型的系统功能（SysItemDefine），没有登录用户时返回null
     */
    public static SystemFunction[] getPermitFunction(HttpServletRequest request, int type)
    {
        HttpSession session = request.getSession(false);
        // getSession(false) creates no session, and a missing session is treated like a missing
        // user.
        Operator op = session == null ? null : (Operator) session.getAttribute("user_Info");
        if (op == null)
        {
            return null;
        }
        Connection conn = null;
        SystemFunction[] functions = null;
        try
        {
            // A connection is taken for each call and closed in the finally block, including when
            // the query throws.
            conn = ConnectionManager.getInstance().getConnection();
            UserManager um = UserManager.getInstance();
            um.setConnection(conn);
            functions = um.getSystemFunction(type);
        }
        catch (Exception ex)
        {
            // A failed query is printed and then treated like an empty result, so the method
            // returns an empty array, not null.
            ex.printStackTrace();
        }
        finally
        {
            ConnectionManager.close(conn);
        }
        if (functions == null)
        {
            return new SystemFunction[0];
        }
        int rightBit = op.getAdminRightBit();
        ArrayList list = new ArrayList();
        for (int i = 0; i < functions.length; i++)
        {
            int bit = functions[i].getBitValue();
            // A function is kept only when every bit of its value is set in the user's mask. Mask
            // 6 (110) keeps values 2, 4 and 6 but not 1 or 3, and a value of 0 always passes.
            if ((rightBit & bit) == bit)
            {
                list.add(functions[i]);
            }
        }
        return (SystemFunction[]) list.toArray(new SystemFunction[list.size()]);
    }

    /**
     * 用户语言的文件名后缀（如 "_en"）：取会话中用户的语言，没有时取系统语言；中文（zh_cn）或空时返回 ""
     */
    public static String getUserLnaguage(HttpServletRequest request)
    {
        String language = null;
        if (request != null)
        {
            HttpSession session = request.getSession(false);
            Operator op = session == null ? null : (Operator) session.getAttribute("user_Info");
            if (op != null)
            {
                language = op.getLanguage();
            }
        }
        if (StringTools.isBlankStr(language))
        {
            language = Configuration.getInstance().getLanguage();
        }
        // The comparison trims and ignores case, so "ZH_CN" gives "". "en" gives "_en", with the
        // value's own case kept.
        if (StringTools.isBlankStr(language) || language.trim().equalsIgnoreCase("zh_cn"))
        {
            return "";
        }
        return "_" + language.trim();
    }

    /**
     * 是否启用了按记录绑定权限（由当前的权限机制决定）
     */
    public static boolean isEnableItemRightBind()
    {
        return DefaultPermissionAccess.getInstance().isEnableItemRightBind();
    }

    /**
     * 把HTML整理为格式良好的XHTML（含 <html><head></head><body>），供PDF输出使用
     */
    public static String doTidy(String html)
    {
        // null is parsed as an empty string, which still yields a document skeleton.
        Document doc = Jsoup.parse(html == null ? "" : html);
        // XML syntax makes void elements self-closing, and xhtml escape mode limits entities to
        // &amp;, &lt;, &gt; and &quot;. Pretty printing is off so no indentation whitespace is
        // added to the content.
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml).charset("UTF-8").prettyPrint(false);
        return doc.html();
    }
}
