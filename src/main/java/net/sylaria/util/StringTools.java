/*
 * Stateless static helpers for strings used across the application. They cover blank checks,
 * number and date recognition, date parsing and formatting, escaping for HTML, XML and JavaScript,
 * cutting fragments out of HTML, splitting URL queries, form and session value lookup, three-digit
 * hierarchy codes and a digest-based password encoding. Every date check and conversion goes
 * through the strict parseDate, so isDate, stringToTimestamp, stringToDate and the
 * date-reformatting form lookup accept the same inputs. The HTML, XML and JavaScript escapers
 * share one character-table routine. Each SimpleDateFormat is created inside the call that uses it
 * rather than kept in a field.
 */
package net.sylaria.util;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;

/**
 * 字符串处理的静态辅助方法：空值判断、数字与日期的判断及转换、HTML/XML/JavaScript 转义、表单及会话取值、层次码计算、密码编码等。
 */
public class StringTools
{
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * parseDate tries these patterns in this order. An input with hours and minutes but no seconds
     * fails the first pattern and matches the second. A bare date falls through to the third.
     */
    private static final String[] PARSE_PATTERNS = { DATETIME_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN };

    /**
     * null 返回 ""
     */
    public static String ifNull(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * null 或去掉首尾空白后为空时返回true
     */
    public static boolean isBlankStr(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * null 或 "" 时返回true
     */
    public static boolean isEmptyString(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * 是否为整数（可带正负号）
     */
    public static boolean isInteger(String s)
    {
        // matches() must cover the whole string, so surrounding spaces fail. There is no length
        // limit, so a string that passes may still be too large for int or long.
        return s != null && s.matches("[+-]?\\d+");
    }

    /**
     * 是否为十进制数字（可带正负号及小数部分）
     */
    public static boolean isNumeric(String s)
    {
        // Accepts forms such as "12", "12.", ".5" and "-3.25". Rejects exponents, thousands
        // separators and a lone "." because every alternative needs at least one digit.
        return s != null && s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * 是否为 yyyy-MM-dd[ HH:mm[:ss]] 格式的日期
     */
    public static boolean isDate(String s)
    {
        return parseDate(s) != null;
    }

    /**
     * 按 yyyy-MM-dd[ HH:mm[:ss]] 解析日期，不能解析时返回null
     */
    private static Date parseDate(String s)
    {
        if (isBlankStr(s))
        {
            return null;
        }
        // Unlike isInteger and isNumeric, surrounding whitespace is tolerated here because the
        // value is trimmed first.
        String value = s.trim();
        for (int i = 0; i < PARSE_PATTERNS.length; i++)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(PARSE_PATTERNS[i]);
            // Non-lenient mode rejects out-of-range fields such as month 13 or day 32 instead of
            // rolling them into the next month.
            sdf.setLenient(false);
            // parse with a ParsePosition returns null instead of throwing ParseException, and it
            // leaves the end index available for the check below.
            java.text.ParsePosition pp = new java.text.ParsePosition(0);
            Date d = sdf.parse(value, pp);
            // Requiring the index to reach the end rejects trailing characters, such as a date
            // followed by stray text, which the date-only pattern would otherwise accept by
            // stopping early.
            if (d != null && pp.getIndex() == value.length())
            {
                return d;
            }
        }
        return null;
    }

    /**
     * 把字符串重复n次，n不大于0时返回""
     */
    public static String repeatString(String s, int n)
    {
        // A null s is appended as the text "null" n times.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Same result as repeatString with the same arguments.
     */
    public static String getMultiChar(String s, int n)
    {
        return repeatString(s, n);
    }

    /**
     * 以分隔符连接数组
     */
    public static String concate(String[] a, String sep)
    {
        if (a == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++)
        {
            // The separator goes only between elements. Null elements, and a null sep, are
            // appended as the text "null".
            if (i > 0) sb.append(sep);
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * 转为可放在HTML属性值或XML文本中的字符串（转义 & < > "），null 返回 ""
     */
    public static String toHtmlElementValue(String s)
    {
        // & is escaped in the same single pass as the others, so entities produced for the other
        // characters are never escaped again. For example, a<b&c becomes a&lt;b&amp;c.
        return escape(s, "&<>\"", new String[] { "&amp;", "&lt;", "&gt;", "&quot;" });
    }

    /**
     * HTML 转义（& < > " '），null 返回 ""
     */
    public static String toHtmlString(String s)
    {
        if (s == null)
        {
            return "";
        }
        // This second pass cannot alter the first pass's output, since none of the four entities
        // contains an apostrophe.
        return toHtmlElementValue(s).replace("'", "&#39;");
    }

    /**
     * XML 转义（& < > " '），null 返回 ""
     */
    public static String toXmlString(String s)
    {
        if (s == null)
        {
            return "";
        }
        // Uses the XML predefined &apos;, whereas toHtmlString uses the numeric &#39;.
        return toHtmlElementValue(s).replace("'", "&apos;");
    }

    /**
     * 转为JavaScript字符串常量的内容（转义 \ " ' 回车 换行），null 返回 ""
     */
    public static String toJavaScript(String s)
    {
        // The backslash is in the table so that an input backslash is doubled rather than read as
        // the start of an escape; for example, it's becomes it\'s. Each character is handled once,
        // so added backslashes are not escaped again.
        return escape(s, "\\\"'\r\n", new String[] { "\\\\", "\\\"", "\\'", "\\r", "\\n" });
    }

    /**
     * 把 chars 中的第 i 个字符替换为 replacements[i]，null 返回 ""
     */
    private static String escape(String s, String chars, String[] replacements)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // The position in chars picks the replacement, so chars and replacements must list the
            // same characters in the same order.
            int pos = chars.indexOf(ch);
            if (pos == -1)
            {
                sb.append(ch);
            }
            else
            {
                sb.append(replacements[pos]);
            }
        }
        return sb.toString();
    }

    /**
     * 去掉HTML标记并还原常用的字符实体
     */
    public static String htmlToText(String html)
    {
        if (html == null)
        {
            return "";
        }
        // Script and style blocks are removed together with their bodies first, since their
        // content is not visible text. (?is) makes the match case-insensitive and lets . span
        // newlines, and \1 pairs each opening tag with a closing tag of the same name.
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
        // Every remaining tag is then dropped, leaving only the text between tags.
        text = text.replaceAll("(?s)<[^>]*>", "");
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<". Decoding it first
        // would unescape twice.
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * 取出HTML页面中<body>的内容，没有<body>时返回全部内容
     */
    public static String cutHtmlContent(String html)
    {
        if (html == null)
        {
            return null;
        }
        // When no matching body start tag is found, the whole input is returned.
        String inner = getElementContent(html, "body");
        return inner == null ? html : inner;
    }

    /**
     * 把HTML页面分为两部分：{<head>中的内容, <body>中的内容}；没有<head>时第一部分为""，没有<body>时第二部分为全部内容
     */
    public static String[] splitHtmlContent(String html)
    {
        // The result always has two elements, and neither is null.
        String[] result = new String[2];
        if (html == null)
        {
            result[0] = "";
            result[1] = "";
            return result;
        }
        String head = getElementContent(html, "head");
        result[0] = head == null ? "" : head;
        result[1] = cutHtmlContent(html);
        return result;
    }

    /**
     * 元素（第一个）开始标签与结束标签之间的内容，没有该元素时返回null
     */
    private static String getElementContent(String html, String tag)
    {
        // Tags are matched case-insensitively by searching a lower-cased copy, and the offsets
        // found are used to cut the original html.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<" + tag);
        // Skips longer tag names that share the prefix: for "head", "<header" is passed over
        // because the character after the name must be '>' or whitespace.
        while (start != -1)
        {
            int after = start + tag.length() + 1;
            if (after < lower.length() && (lower.charAt(after) == '>' || Character.isWhitespace(lower.charAt(after))))
            {
                break;
            }
            start = lower.indexOf("<" + tag, after);
        }
        if (start == -1)
        {
            return null;
        }
        // Content starts after the '>' of the start tag, so the tag's attributes are left out.
        int startEnd = lower.indexOf('>', start);
        if (startEnd == -1)
        {
            return null;
        }
        // The last closing tag is used, so repeated or nested elements of the same name stay
        // inside the result. If the closing tag is absent or lies before the start tag, the
        // content runs to the end of the input.
        int end = lower.lastIndexOf("</" + tag);
        if (end < startEnd)
        {
            end = html.length();
        }
        return html.substring(startEnd + 1, end);
    }

    /**
     * 拆分URL中的参数，如 "p.jsp?a=1&b=2" 返回 {{"a","1"},{"b","2"}}，值经过URL解码
     */
    public static String[][] splitUrlParameter(String url)
    {
        if (url == null)
        {
            return new String[0][2];
        }
        // Without '?', the whole string is treated as the query only if it contains '='. For
        // example, "a=1" yields {{"a","1"}}, while "p.jsp" yields an empty array.
        String query = url;
        int pos = url.indexOf('?');
        if (pos != -1)
        {
            query = url.substring(pos + 1);
        }
        else if (url.indexOf('=') == -1)
        {
            return new String[0][2];
        }
        String encoding = Configuration.getInstance().getContentEncoding();
        ArrayList list = new ArrayList();
        // Empty segments, such as those from "&&" or a trailing "&", are skipped below.
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].length() == 0)
            {
                continue;
            }
            int p = pairs[i].indexOf('=');
            String[] pair = new String[2];
            // The value is split at the first '=', so later '=' signs stay in the value. A key
            // with no '=' gets an empty value, so "flag" gives {"flag",""}. Only values are
            // URL-decoded, not keys.
            pair[0] = p == -1 ? pairs[i] : pairs[i].substring(0, p);
            pair[1] = p == -1 ? "" : pairs[i].substring(p + 1);
            try
            {
                // If decoding fails, for example on a malformed % sequence or an unknown encoding,
                // the raw value is kept.
                pair[1] = URLDecoder.decode(pair[1], encoding);
            }
            catch (Exception ex)
            {
            }
            list.add(pair);
        }
        return (String[][]) list.toArray(new String[list.size()][]);
    }

    /**
     * 转为可放在 Content-Disposition 头中的文件名（UTF-8 字节按 ISO-8859-1 表示），null 返回 ""
     */
    public static String u2a(String s)
    {
        if (s == null)
        {
            return "";
        }
        // Each UTF-8 byte becomes one char in the range 0–255, so a header written as ISO-8859-1
        // carries the original UTF-8 bytes. Double quotes become apostrophes so the name can sit
        // inside a quoted filename parameter.
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).replace("\"", "'");
    }

    /**
     * 密码的单向编码：登录ID与密码相连后的MD5摘要（32位小写十六进制）
     */
    public static String encoder(String password, String loginId)
    {
        // The login ID comes first, so the same password gives different digests for different
        // users, and null parts count as empty. Changing this order or concatenation would stop
        // previously stored digests from matching.
        return new MD5().getMD5ofStr(ifNull(loginId) + ifNull(password));
    }

    /**
     * 去掉别名中的前缀，如 form.name 返回 name
     */
    private static String getAliasName(String alias, String prefix)
    {
        if (alias == null)
        {
            return null;
        }
        String name = alias.trim();
        // The prefix match ignores case, but the rest of the name keeps its case: "FORM.userName"
        // with prefix "form" gives "userName". The prefix argument must be lower-case to match.
        if (name.toLowerCase().startsWith(prefix + "."))
        {
            name = name.substring(prefix.length() + 1);
        }
        return name;
    }

    /**
     * 取表单提交的值，别名为 form.x 时取参数 x，没有时返回null
     */
    public static String getFormValue(I_ValuesObject request, String alias)
    {
        if (request == null || alias == null)
        {
            return null;
        }
        // An alias without the prefix is used, trimmed, as the parameter name.
        return request.getParameter(getAliasName(alias, "form"));
    }

    /**
     * 取表单提交的值，dateFormat 不为空且值为日期时按该格式重新格式化
     */
    public static String getFormValue(I_ValuesObject request, String alias, String dateFormat)
    {
        return formatDateValue(getFormValue(request, alias), dateFormat);
    }

    /**
     * Same lookup as the I_ValuesObject overload, but on a servlet request.
     */
    public static String getFormValue(HttpServletRequest request, String alias)
    {
        if (request == null || alias == null)
        {
            return null;
        }
        return request.getParameter(getAliasName(alias, "form"));
    }

    private static String formatDateValue(String value, String dateFormat)
    {
        if (value == null || isBlankStr(dateFormat))
        {
            return value;
        }
        // Values that match none of the three input patterns are returned unchanged, so the same
        // call works on fields that are not dates.
        Date d = parseDate(value);
        if (d == null)
        {
            return value;
        }
        try
        {
            // An invalid format pattern makes SimpleDateFormat throw IllegalArgumentException,
            // which the catch turns into the unchanged value.
            return new SimpleDateFormat(dateFormat.trim()).format(d);
        }
        catch (Exception ex)
        {
            return value;
        }
    }

    /**
     * 取当前登录用户（会话中的 user_Info）的属性，别名为 session.x；
     * userid/loginid 为登录ID，username/name 为用户名，orgid 为机构ID，orgname 为机构名称，其它取用户的自定义属性。没有时返回 ""
     */
    public static String getSessionValue(HttpServletRequest request, String alias)
    {
        if (request == null || alias == null)
        {
            return "";
        }
        // false means no session is created just to look up a value, and having no session is
        // treated like having no user.
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            return "";
        }
        Operator op = (Operator) session.getAttribute("user_Info");
        if (op == null)
        {
            return "";
        }
        // Lower-casing the key makes the built-in keys case-insensitive. Custom attributes are
        // also looked up by the lower-cased key.
        String key = getAliasName(alias, "session").toLowerCase();
        String value = null;
        if (key.equals("userid") || key.equals("loginid"))
        {
            value = op.getUserId();
        }
        else if (key.equals("username") || key.equals("name"))
        {
            value = op.getUserName();
        }
        else if (key.equals("orgid"))
        {
            value = op.getUserOrgId();
        }
        else if (key.equals("orgname"))
        {
            value = op.getOrgName();
        }
        else
        {
            value = op.getAttribute(key);
        }
        // A null from the Operator becomes "", so callers never receive null.
        return ifNull(value);
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 格式化，null 返回 ""
     */
    public static String dateToString(Date date)
    {
        return dateToString(date, true);
    }

    /**
     * @param withTime 为false时格式为 yyyy-MM-dd
     */
    public static String dateToString(Date date, boolean withTime)
    {
        if (date == null)
        {
            return "";
        }
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(withTime ? DATETIME_PATTERN : DATE_PATTERN).format(date);
    }

    /**
     * 结果集中指定列的时间（yyyy-MM-dd HH:mm:ss），为空时返回 ""
     */
    public static String dateToString(ResultSet rs, int column) throws SQLException
    {
        // getTimestamp returns null for SQL NULL, which gives "" here. The time of day is included
        // in the output.
        return dateToString(rs.getTimestamp(column));
    }

    public static String dateToString(ResultSet rs, String column) throws SQLException
    {
        return dateToString(rs.getTimestamp(column));
    }

    /**
     * 按指定格式格式化日期，格式为空时使用 yyyy-MM-dd HH:mm:ss（java.sql.Date 为 yyyy-MM-dd），null 返回 ""
     */
    public static String getDateByFormat(Date date, String pattern)
    {
        if (date == null)
        {
            return "";
        }
        if (isBlankStr(pattern))
        {
            // java.sql.Date gets the date-only pattern; a Timestamp or plain Date gets the
            // date-time pattern.
            return dateToString(date, !(date instanceof java.sql.Date));
        }
        // Unlike formatDateValue, an invalid pattern here propagates IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 把 yyyy-MM-dd[ HH:mm[:ss]] 转为 Timestamp，空值返回null，格式不对时抛出 IllegalArgumentException
     */
    public static Timestamp stringToTimestamp(String s)
    {
        if (isBlankStr(s))
        {
            return null;
        }
        Date d = parseDate(s);
        if (d == null)
        {
            throw new IllegalArgumentException("日期格式不正确：" + s);
        }
        return new Timestamp(d.getTime());
    }

    /**
     * 把 yyyy-MM-dd[ HH:mm[:ss]] 转为 java.sql.Date，空值返回null，格式不对时抛出 IllegalArgumentException
     */
    public static java.sql.Date stringToDate(String s)
    {
        if (isBlankStr(s))
        {
            return null;
        }
        Date d = parseDate(s);
        if (d == null)
        {
            throw new IllegalArgumentException("日期格式不正确：" + s);
        }
        // Any time of day in the input stays in the millisecond value; java.sql.Date hides it only
        // when formatted.
        return new java.sql.Date(d.getTime());
    }

    /**
     * 按指定的小数位数四舍五入
     * @param group 是否使用千位分隔符
     */
    public static String getFormatFloatValue(String value, int precision, boolean group)
    {
        if (isBlankStr(value))
        {
            return "";
        }
        try
        {
            // Negative precision is treated as 0. HALF_UP rounds 2.345 at precision 2 to 2.35, and
            // -2.5 at precision 0 to -3. A non-numeric value throws, and the catch returns the
            // original string.
            BigDecimal bd = new BigDecimal(value.trim()).setScale(Math.max(precision, 0), BigDecimal.ROUND_HALF_UP);
            if (!group)
            {
                // toPlainString never uses exponent notation, so a value such as 1E+3 prints as
                // 1000.
                return bd.toPlainString();
            }
            StringBuilder pattern = new StringBuilder("#,##0");
            if (precision > 0)
            {
                // For precision 2 the pattern is "#,##0.00", so 1234567.891 gives "1,234,567.89".
                // DecimalFormat's own rounding does not come into play because bd already has
                // exactly that many decimals.
                pattern.append('.').append(repeatString("0", precision));
            }
            return new DecimalFormat(pattern.toString()).format(bd);
        }
        catch (Exception ex)
        {
            return value;
        }
    }

    /**
     * 计算下一个子结点的层次码（每级3位）：没有子结点时为 当前码+"001"，否则为最大子结点码加1；超过999时返回null
     */
    public static String getHierarchy(String current, String maxChild)
    {
        if (maxChild == null || maxChild.length() < 3)
        {
            // With no usable max child, current gets its first child: "001002" gives "001002001".
            return ifNull(current) + "001";
        }
        // The parent part is taken from maxChild, not from current: maxChild "001002" splits into
        // "001" and "002", giving "001003".
        String prefix = maxChild.substring(0, maxChild.length() - 3);
        String last = maxChild.substring(maxChild.length() - 3);
        int next;
        try
        {
            next = Integer.parseInt(last) + 1;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        // A level holds at most 999 children, so a last part of "999" gives null. A last part that
        // is not a number also gives null, through the catch above.
        if (next > 999)
        {
            return null;
        }
        return prefix + getNextOrder(null, next);
    }

    /**
     * 3位补零的序号，如 1 返回 "001"
     */
    public static String getNextOrder(String current, int i)
    {
        // Pads to at least three digits: 7 gives "007" and 42 gives "042". Numbers with four or
        // more digits are unchanged.
        String s = String.valueOf(i);
        while (s.length() < 3)
        {
            s = "0" + s;
        }
        return s;
    }

    /**
     * 转为SQL的IN列表，如 'a','b'
     */
    public static String getStringArr(String[] a)
    {
        if (a == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++)
        {
            if (i > 0) sb.append(",");
            // Embedded apostrophes are doubled, so it's becomes 'it''s'. A null element becomes
            // '', and an empty array gives "".
            sb.append("'").append(ifNull(a[i]).replace("'", "''")).append("'");
        }
        return sb.toString();
    }
}
