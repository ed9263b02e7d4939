/*
 * Collects the plain form fields of an upload request as lists of strings keyed by field name,
 * plus the raw URL query string and free attributes. Each byte value is turned into text with the
 * encoding current when it is added, so setCharacterEncoding must be called before setRequestItem
 * to take effect. Query values are parsed again on each call rather than stored.
 */
package net.sylaria.common.upload;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.sylaria.common.I_ValuesObject;

/**
 * 上载请求中的普通表单项（非文件内容）及原始查询串，作为 I_ValuesObject（类型 3）使用。
 */
public class UpRequest implements I_ValuesObject
{
    private String encoding = "UTF-8";
    private HashMap parameters = new HashMap();
    private HashMap attributes = new HashMap();
    private String queryString = null;

    public UpRequest()
    {
    }

    /**
     * 表单项内容及查询串所用的字符编码
     */
    public void setCharacterEncoding(String encoding)
    {
        // Null or empty input keeps the previous encoding, which starts as UTF-8.
        if (encoding != null && !encoding.equals(""))
        {
            this.encoding = encoding;
        }
    }

    /**
     * 加入一个表单项的值，同名的项依次追加
     */
    public void setRequestItem(String name, byte[] value) throws Exception
    {
        ArrayList values = (ArrayList) parameters.get(name);
        if (values == null)
        {
            values = new ArrayList();
            parameters.put(name, values);
        }
        // A null value is stored as an empty string, so the field still counts as present. An
        // unknown encoding makes new String throw, and the list, already put in the map, stays
        // without this value.
        values.add(value == null ? "" : new String(value, encoding));
    }

    public void setQuerystring(String queryString)
    {
        this.queryString = queryString;
    }

    public String getParameter(String name)
    {
        ArrayList values = (ArrayList) parameters.get(name);
        if (values == null || values.size() == 0)
        {
            return null;
        }
        return (String) values.get(0);
    }

    public String[] getParameterValues(String name)
    {
        ArrayList values = (ArrayList) parameters.get(name);
        if (values == null)
        {
            return null;
        }
        // Returns a new array in insertion order; getParameter returns only its first element.
        return (String[]) values.toArray(new String[values.size()]);
    }

    /**
     * 从URL的查询串中取指定参数的值，没有时返回null
     */
    public String getQueryString(String name)
    {
        return getQueryValue(queryString, name, encoding);
    }

    public String getQueryString()
    {
        return queryString;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    /**
     * 表单项的映射（名称 -> 值列表）
     */
    public Object getValueObject()
    {
        // The live map itself is returned, name to ArrayList of String, so changes made through it
        // show in getParameter.
        return parameters;
    }

    public int getType()
    {
        return 3;
    }

    /**
     * 从查询串（a=1&b=2）中取出参数值，并按指定编码进行URL解码
     */
    static String getQueryValue(String query, String name, String encoding)
    {
        if (query == null || name == null)
        {
            return null;
        }
        // Keys are compared exactly, case included, and are not URL-decoded; the first matching
        // pair wins. For query a=1&b=x%20y and name b the result is x y, and a bare b with no '='
        // gives an empty string.
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int pos = pairs[i].indexOf('=');
            String key = pos == -1 ? pairs[i] : pairs[i].substring(0, pos);
            if (key.equals(name))
            {
                String value = pos == -1 ? "" : pairs[i].substring(pos + 1);
                try
                {
                    return URLDecoder.decode(value, encoding);
                }
                catch (Exception ex)
                {
                    // If decoding fails, the raw undecoded value is returned instead of null.
                    return value;
                }
            }
        }
        return null;
    }
}
