/*
 * Wraps each input tag that has a permit attribute in a JSP access check. getParseContent finds
 * each " permit=" match, locates the enclosing '<' and '>' with findChar, and parses that tag with
 * SimpleHtmlParser. Input tags are replaced by the output of getCustomButtonHtml, and other tags
 * are copied unchanged.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;

/**
 * <p>Title: 权限分析组件</p>
 *
 * <p>Description: 分析html文档中制定节点的html头的permit属性，缺省当是不需要验证的，如果权限验证
 * 不满足，该节点就不会被显示</p>
 */
public class HtmlPermission
{
  public static final String PERMIT_ATTR = "permit";//权限验证
  public HtmlPermission()
  {
  }

  //解析其中的按钮标签(需关闭的元素)是否要进行权限验证，如果需要验证，就加上宏定义，否则不要进行验证
  public String getParseContent(String oriContent)
  {
    ArrayList list = new ArrayList();
    //获取权限验证的记录
    //<,>总是成对出现的
    int pos = oriContent.indexOf(" permit=");
    // Index of the first character of oriContent not yet copied to the output.
    int pointer = 0;
    while (pos != -1)
    {
      int[] position = new int[2];
      // The scan goes backward from the match for '<' and forward from past "permit=" for '>',
      // skipping quoted text, so a '>' inside an attribute value doesn't end the tag.
      position[0] = findChar(oriContent, '<', pos, -1);
      position[1] = findChar(oriContent, '>', pos + PERMIT_ATTR.length() + 1, 1);
      //判断中间是否有>
      if (position[0] != -1 && position[1] != -1 && position[1] > position[0])
      {
        list.add(position);
      }
      pos = oriContent.indexOf(" permit", pos + PERMIT_ATTR.length());
    }

    if (list.size() > 0)
    {
      SimpleHtmlParser shp = new SimpleHtmlParser();
      StringBuffer bufContent = new StringBuffer();
      for (int i = 0; i < list.size(); i++)
      {
        int[] position = (int[]) list.get(i);
        String elementHtml = oriContent.substring(position[0], position[1] + 1);
        I_HtmlNode _node = shp.parseElement(elementHtml);
        //判断标签是否input，如果是，那么认为是按钮，按钮有permit标签
        if (_node != null && _node.getTagName().equalsIgnoreCase("input"))
        {
          bufContent.append(oriContent.substring(pointer, position[0]));
          bufContent.append(getCustomButtonHtml(_node));
          pointer = position[1] + 1;
        }
        else
        {
          bufContent.append(oriContent.substring(pointer, position[1] + 1));
          pointer = position[1] + 1;
        }

        // After the last recorded tag, the rest of the document is appended.
        if (i == list.size() - 1)
        {
          bufContent.append(oriContent.substring(pointer));//加入最后一个
        }
      }
      return (bufContent.toString());
    }

    return oriContent;
  }

  /**
   * 在一个字符串中寻找一个字符
   * @param find char
   * @param startPos int
   * @return int
   */
  private int findChar(String content, char find, int startPos, int direction)
  {
    // Returns the index of the first find character outside double quotes, stepping by direction
    // (-1 or 1), or -1 when none is found; each '"' flips the quote state.
    char temp = '\0';
    boolean isQuote = false;

    // Backward scans stop at index 0. Forward scans stop at the last character of content.
    for (int i = startPos;
         (direction != -1 || i != -1) && (direction != 1 || i != content.length());
         i += direction)
    {
      temp = content.charAt(i);
      if (temp == '"')
      {
        isQuote = !isQuote;
      }
      else if (temp == find && !isQuote)
      {
        return (i);
      }
    }
    return ( -1);
  }

  //按权限属性重新生成按钮标签
  private String getCustomButtonHtml(I_HtmlNode node)
  {
    StringBuffer htmlBuf = new StringBuffer();
    Iterator it = node.getAttributeNames();

    String permitStr = "";
    while (it.hasNext())
    {
      String name = (String) it.next();
      String value = node.getAttribute(name);
      // Attributes with a null value or an empty name are dropped.
      if (value == null || name.equals(""))
      {
        continue;
      }
      if (name.equals(PERMIT_ATTR))
      {
        // The permit attribute itself is dropped and its value becomes the access key;
        // permit="edit" yields <%if(per_smartform_permit.isValidAccess("edit")){%><input
        // ...><%}%>.
        permitStr = "<%if(per_smartform_permit.isValidAccess(\"" + value + "\")){%>";
        continue;
      }
      htmlBuf.append(" ").append(name);
      // A value equal to "$" plus the attribute name is written as the bare name, with no value.
      if (value.equals("$" + name))
      {
        continue;
      }
      htmlBuf.append("=\"").append(value).append("\"");
    }

    // If no other attributes remain, no tag is written, only the empty permit wrapper.
    if (htmlBuf.length() > 0)
    {
      htmlBuf.insert(0, "<" + node.getTagName()).append(">");
    }
    if (!permitStr.equals(""))
    {
      htmlBuf.insert(0, permitStr).append("<%}%>");
    }
    return htmlBuf.toString();
  }
}
