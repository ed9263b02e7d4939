/*
 * Serializable record for one HTML unit, plus static helpers that render HTML unit classes as a
 * JavaScript nested array literal for a tree. createJsArray and getHtmlUnitTypeJs each borrow a
 * connection, load the class map through HtmlUnitClassManager, and pass it to createJSTree.
 * createJSTree appends one [id,"parent","name","type"] row per class, in the map's key order.
 */
package net.zalrovia.templatedefine.eo;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class HtmlUnit implements Serializable
{
  private static final long serialVersionUID = -1L;

  private int id;
  private int classId;
  private String unitName;
  private int type;
  private String content;
  private String indexArea;
  private String description;
  private int TokenNumber;
  private int state;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setClassId(int classId)
  {
    this.classId = classId;
  }

  public int getClassId()
  {
    return classId;
  }

  public void setUnitName(String unitName)
  {
    this.unitName = unitName;
  }

  public String getUnitName()
  {
    return unitName;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void setContent(String content)
  {
    this.content = content;
  }

  public String getContent()
  {
    return content;
  }

  public void setIndexArea(String indexArea)
  {
    this.indexArea = indexArea;
  }

  public String getIndexArea()
  {
    return indexArea;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }
  
  /**
   * Maps type codes "1" to "5" to display labels; null or any other code gets the error label.
   */
  public static String getHtmlUnitTypeName(String type)
  {
    String typeName = null;
    if(type!=null)
    {
      if(type.equals("1"))
        typeName = "数据列表单元";
      else if(type.equals("2"))
        typeName = "分页样式";
      else if(type.equals("3"))
        typeName = "不定长数据编辑";
      else if(type.equals("4"))
        typeName = "栏目列表单元";
      else if(type.equals("5"))
        typeName = "工作流操作样式";
    }
    
    if(typeName == null)
      typeName = "错误的类型参数";
    
    return typeName;
  }
  
  public static String createJsArray(String type)
  {
    StringBuffer sb = new StringBuffer();
    
    Connection conn = null;
    try 
    {
      conn = ConnectionManager.getInstance().getConnection();
      HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
      hucm.setConnection(conn);
      
      TreeMap tp = hucm.getAllHtmlUnitClass(type);
      
      createJSTree(sb, tp, !StringTools.isBlankStr(type));
              
      // An empty map returns "" rather than "[]", and any exception returns the text "null".
      if(sb.length()>0)
        sb.insert(0,"[").append("]");
      
      return sb.toString();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      
      return "null";
    }
    finally
    {
      ConnectionManager.close(conn);
    }
  }
  
  /**
   * Rows are comma-separated after any existing buffer content. A class whose hierarchy length is
   * over 3 and whose parent hierarchy is in the map keeps its parentId. Otherwise the first row
   * gets -1 when isCreateRoot is true, and every other row gets its parentId. For example, a first
   * class with id 5, hierarchy length 3, name A, type 1 and isCreateRoot true gives
   * [5,"-1","[A]","1"].
   */
  public static void createJSTree(StringBuffer sb,TreeMap tp,boolean isCreateRoot) 
  {
    HtmlUnitClass uClass = null;
    Iterator it = null;
    Set set = null;
    int x = 0;
    
    if(tp!=null && tp.size()>0)
    {
      set = tp.keySet();
      it = set.iterator();
      while(it.hasNext())
      {
        if(sb.length()>0)
          sb.append(",");

        sb.append("[");
        uClass = (HtmlUnitClass)tp.get(it.next());
        sb.append(uClass.getId()).append(",");

        if(uClass.getHierarchyLen()>3 && tp.containsKey(uClass.getParentHierarchy()))
          sb.append("\"").append(uClass.getParentId()).append("\",");
        else
          sb.append("\"").append(isCreateRoot && x == 0?-1:uClass.getParentId()).append("\",");
        
        // Classes at hierarchy length 3 or less get brackets around their names.
        if(uClass.getHierarchyLen()<=3)
          sb.append("\"[").append(uClass.getName()).append("]\"");
        else
          sb.append("\"").append(uClass.getName()).append("\"");

        sb.append(",\"").append(uClass.getType()).append("\"");
          
        sb.append("]");

        x++;
      }
    }
  }
  
    /**
     * The output always starts with a fixed root row of three fields; after a failure only that
     * row is returned, and the result is always wrapped in brackets because the buffer is never
     * empty.
     */
    public static String getHtmlUnitTypeJs(String type)
    {
      StringBuffer sb = new StringBuffer();
      Connection conn = null;

      sb.append("[");
      sb.append("0,");
      sb.append("-1,");
      sb.append("\"HTML单元分类\"");
      sb.append("]");

      try
      {
        HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
        conn = ConnectionManager.getInstance().getConnection();
        hucm.setConnection(conn);
        TreeMap tp = hucm.getAllHtmlUnitClass(type);

        createJSTree(sb,tp, !StringTools.isBlankStr(type));
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        ConnectionManager.close(conn);
      }
  
      if(sb.length()>0)
        sb.insert(0,"[").append("]");
      
      return sb.toString();
    }
  
  public void setTokenNumber(int TokenNumber)
  {
    this.TokenNumber = TokenNumber;
  }

  public int getTokenNumber()
  {
    return TokenNumber;
  }

}
