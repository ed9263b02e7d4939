/*
 * Finds elements of one tag name in HTML text by scanning strings rather than building a tree.
 * findStartTag locates each opening tag, findTagEnd finds its closing '>', and parseStartTag reads
 * the name and attributes into an HtmlNode. When the body is wanted, findCloseTag finds the
 * matching end tag while counting nested same-named elements. Tag names are matched on a
 * lower-cased copy of the text, while substrings are cut from the original so names and values
 * keep their case.
 */
package net.sylaria.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.sylaria.common.I_HtmlNode;

/**
 * 简单的 HTML 解析器：按标签名找出元素并解析开始标签的属性（可带出元素内容），用于模板编译时处理表单元素。
 */
public class SimpleHtmlParser
{
    public SimpleHtmlParser()
    {
    }

    /**
     * 找出 html 中所有指定标签的元素
     * @param html HTML 内容
     * @param tag 标签名（不区分大小写）
     * @param withBody 为true时取出到结束标签为止的内容（getInnerHTML），为false时只解析开始标签
     * @return I_HtmlNode 的列表
     */
    public ArrayList getElementByTag(String html, String tag, boolean withBody) throws Exception
    {
        ArrayList list = new ArrayList();
        if (html == null || tag == null || tag.equals(""))
        {
            return list;
        }
        String lower = html.toLowerCase();
        String ltag = tag.toLowerCase();
        int pos = 0;
        while (true)
        {
            int start = findStartTag(lower, ltag, pos);
            if (start == -1)
            {
                break;
            }
            // Quote tracking uses the original text. An opening tag never closed by '>' aborts the
            // whole search with an exception.
            int end = findTagEnd(html, start);
            if (end == -1)
            {
                throw new Exception("元素<" + tag + ">的标签没有结束");
            }
            HtmlNode node = parseStartTag(html.substring(start, end + 1));
            if (node == null)
            {
                // A start that cannot be parsed is skipped by one character so the search moves
                // on.
                pos = start + 1;
                continue;
            }
            pos = end + 1;
            // A self-closing tag such as <br/> gets no body and keeps innerHTML null, as does
            // every node when withBody is false.
            if (withBody && html.charAt(end - 1) != '/')
            {
                int[] close = findCloseTag(lower, ltag, end + 1);
                if (close != null)
                {
                    node.innerHTML = html.substring(end + 1, close[0]);
                    // Scanning resumes after the end tag, so same-named elements nested in the
                    // body are not returned on their own: <div><div>x</div></div> gives one node
                    // whose inner HTML is <div>x</div>.
                    pos = close[1];
                }
                else
                {
                    // 没有结束标签时，内容到下一个同名元素（或结尾）为止
                    int next = findStartTag(lower, ltag, end + 1);
                    if (next == -1) next = html.length();
                    node.innerHTML = html.substring(end + 1, next);
                    pos = next;
                }
            }
            list.add(node);
        }
        return list;
    }

    /**
     * 解析一个开始标签，如 <input type="button" name="b1">，不能解析时返回null
     */
    public I_HtmlNode parseElement(String oneTagHtml)
    {
        if (oneTagHtml == null)
        {
            return null;
        }
        String s = oneTagHtml.trim();
        if (!s.startsWith("<"))
        {
            return null;
        }
        int end = findTagEnd(s, 0);
        if (end == -1)
        {
            return null;
        }
        // Only the first tag is parsed; any text after its '>' is ignored.
        return parseStartTag(s.substring(0, end + 1));
    }

    /**
     * 查找开始标签 <tag 的位置，标签名之后必须是空白、'>' 或 '/'
     */
    private int findStartTag(String lower, String ltag, int from)
    {
        String key = "<" + ltag;
        int pos = from;
        while ((pos = lower.indexOf(key, pos)) != -1)
        {
            int after = pos + key.length();
            if (after >= lower.length())
            {
                return -1;
            }
            char ch = lower.charAt(after);
            // The boundary test keeps tag a from matching <abbr. A match at the very end of the
            // text, with nothing after the name, ends the search.
            if (Character.isWhitespace(ch) || ch == '>' || ch == '/')
            {
                return pos;
            }
            pos = after;
        }
        return -1;
    }

    /**
     * 查找与开始位置之后的结束标签，同名元素嵌套时跳过内层的结束标签
     * @return {结束标签开始位置, 结束标签之后的位置}，没有时返回null
     */
    private int[] findCloseTag(String lower, String ltag, int from)
    {
        String closeKey = "</" + ltag;
        // depth starts at 1 for the element whose body is being read.
        int depth = 1;
        int pos = from;
        while (true)
        {
            int close = lower.indexOf(closeKey, pos);
            if (close == -1)
            {
                return null;
            }
            int open = findStartTag(lower, ltag, pos);
            // An opening tag of the same name before the next end tag raises depth unless it ends
            // with /, and scanning continues after it.
            if (open != -1 && open < close)
            {
                int openEnd = findTagEnd(lower, open);
                if (openEnd == -1)
                {
                    return null;
                }
                if (lower.charAt(openEnd - 1) != '/')
                {
                    depth++;
                }
                pos = openEnd + 1;
                continue;
            }
            int afterClose = close + closeKey.length();
            // A name character right after the key means a different tag, such as </ab while
            // looking for </a, so it is skipped without changing depth.
            if (afterClose < lower.length() && isNameChar(lower.charAt(afterClose)))
            {
                pos = afterClose;
                continue;
            }
            depth--;
            int closeEnd = lower.indexOf('>', close);
            if (closeEnd == -1)
            {
                return null;
            }
            if (depth == 0)
            {
                // Returns the index of '<' in the end tag and the index just past its '>'.
                return new int[] { close, closeEnd + 1 };
            }
            pos = closeEnd + 1;
        }
    }

    /**
     * 从 '<' 开始查找标签结束的 '>'，引号中的 '>' 不算
     */
    private static int findTagEnd(String html, int start)
    {
        char quote = 0;
        // Scanning starts after '<', and a '>' inside single or double quotes is skipped, so <a
        // title="x>y"> ends at its last '>'.
        for (int i = start + 1; i < html.length(); i++)
        {
            char ch = html.charAt(i);
            if (quote != 0)
            {
                if (ch == quote) quote = 0;
            }
            else if (ch == '"' || ch == '\'')
            {
                quote = ch;
            }
            else if (ch == '>')
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * 解析开始标签的标签名及属性
     */
    private static HtmlNode parseStartTag(String tagHtml)
    {
        int len = tagHtml.length();
        int i = 1;
        // The tag name runs over letters, digits, ':', '_' and '-'. No such character at all, as
        // in <!-- or </, gives null.
        while (i < len && isNameChar(tagHtml.charAt(i)))
        {
            i++;
        }
        if (i == 1)
        {
            return null;
        }
        HtmlNode node = new HtmlNode(tagHtml.substring(1, i));
        while (i < len)
        {
            char ch = tagHtml.charAt(i);
            // Whitespace and '/' between attributes are skipped, which also passes over the slash
            // of a self-closing tag.
            if (Character.isWhitespace(ch) || ch == '/')
            {
                i++;
                continue;
            }
            if (ch == '>')
            {
                break;
            }
            // 属性名
            int nameStart = i;
            while (i < len)
            {
                ch = tagHtml.charAt(i);
                if (Character.isWhitespace(ch) || ch == '=' || ch == '>' || ch == '/')
                {
                    break;
                }
                i++;
            }
            String name = tagHtml.substring(nameStart, i);
            if (name.equals(""))
            {
                // A stray character, such as an '=' with no name before it, is skipped.
                i++;
                continue;
            }
            int j = i;
            while (j < len && Character.isWhitespace(tagHtml.charAt(j)))
            {
                j++;
            }
            String value = null;
            // With '=', the value is read quoted or unquoted. Without it, the attribute gets the
            // value $ plus its name, so disabled gives $disabled.
            if (j < len && tagHtml.charAt(j) == '=')
            {
                j++;
                while (j < len && Character.isWhitespace(tagHtml.charAt(j)))
                {
                    j++;
                }
                if (j < len && (tagHtml.charAt(j) == '"' || tagHtml.charAt(j) == '\''))
                {
                    char quote = tagHtml.charAt(j);
                    int valueEnd = tagHtml.indexOf(quote, j + 1);
                    // An unclosed quote takes the value to the end of the tag text.
                    if (valueEnd == -1) valueEnd = len;
                    value = tagHtml.substring(j + 1, valueEnd);
                    i = valueEnd + 1;
                }
                else
                {
                    int valueStart = j;
                    // An unquoted value stops at whitespace or '>' and may contain '/' or quotes.
                    while (j < len && !Character.isWhitespace(tagHtml.charAt(j)) && tagHtml.charAt(j) != '>')
                    {
                        j++;
                    }
                    value = tagHtml.substring(valueStart, j);
                    i = j;
                }
            }
            else
            {
                // 没有值的属性
                value = "$" + name;
            }
            // The first occurrence of a name wins, and getAttribute compares case-insensitively,
            // so a later DISABLED does not replace disabled.
            if (node.getAttribute(name) == null)
            {
                node.attributes.put(name, value);
            }
        }
        return node;
    }

    private static boolean isNameChar(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == ':' || ch == '_' || ch == '-';
    }

    /**
     * 解析得到的元素
     */
    private static class HtmlNode implements I_HtmlNode
    {
        private String tagName = null;
        /**
         * Insertion order keeps the attributes in source order for getAttributeNames, which
         * returns the names with their original case.
         */
        private LinkedHashMap attributes = new LinkedHashMap();
        private String innerHTML = null;

        HtmlNode(String tagName)
        {
            this.tagName = tagName;
        }

        public String getTagName()
        {
            return tagName;
        }

        public String getAttribute(String name)
        {
            if (name == null)
            {
                return null;
            }
            // A linear scan, so lookups ignore case while the stored keys keep theirs.
            Iterator it = attributes.keySet().iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                if (key.equalsIgnoreCase(name))
                {
                    return (String) attributes.get(key);
                }
            }
            return null;
        }

        public Iterator getAttributeNames()
        {
            return attributes.keySet().iterator();
        }

        public String getInnerHTML()
        {
            return innerHTML;
        }
    }
}
