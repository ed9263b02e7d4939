/*
 * Produces SQL Server query text for the resource tree and for rewriting outer joins.
 * splitRelation breaks a relation string into single join or where conditions. getOuterJionString
 * assembles conditions of the form alias.col=alias.col into a from clause chained with left outer
 * joins, resolving aliases against the given table images. The node methods select from
 * ResourceDefine: method 0 reads the Url column directly, and any other method takes it from
 * ResourceDefine_ext through a left outer join. Hierarchy codes are compared by prefix, three
 * characters per level.
 */
package net.gartania.engine.sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;

public class CommonSqlParser extends net.gartania.engine.CommonSqlParser {

  /**
   * 拆分关联关系
   */
  public String[] splitRelation(String relation) {
    String[] arrTemp = null;
    String tempJoinSql = null;
    int posTemp = -1;
    int pos1;
    int pos2;
    ArrayList list = new ArrayList();

    if (relation != null) {
      // With an outer join present, only the text between the first join keyword and ' where ' (or
      // the end) is scanned. For example, 'a left outer join b on a.x=b.x and a.y=b.y' yields
      // 'a.x=b.x' and 'a.y=b.y'. If no ' on ' is found the result stays null.
      if (relation.indexOf(" left outer join ") != -1) {
        pos1 = -1;
        posTemp = -1;
        pos1 = relation.indexOf(" left outer join ") + " left outer join ".length();
        pos2 = relation.indexOf(" where ");
        if (pos2 == -1) {
          pos2 = relation.length();
        }
        tempJoinSql = relation.substring(pos1, pos2);
        pos1 = 0;
        // Each ' on ' starts a condition that runs to the next ' left outer join ' or the end of
        // the join text; the 4 skips over ' on '.
        while ( (posTemp = tempJoinSql.indexOf(" on ", pos1)) != -1) {
          pos2 = tempJoinSql.indexOf(" left outer join ", posTemp);
          if (pos2 == -1) {
            pos2 = tempJoinSql.length();
          }
          this.splitOnAnd(tempJoinSql.substring(posTemp + 4, pos2),
                              list);

          pos1 = pos2 + " left outer join ".length() + 1;
        }

        if (list.size() > 0) {
          arrTemp = new String[list.size()];
          arrTemp = (String[]) list.toArray(arrTemp);
        }
      }
      else if (relation.indexOf(" where ") != -1) {
        relation = relation.substring(relation.indexOf(" where ") +
                                      " where ".length());
        relation = relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " And ");
        arrTemp = relation.split(" And ");
      }
    }

    return arrTemp;
  }

  private void splitOnAnd(String subRelation, ArrayList list) {
    // The test uses the lower-cased text, and the regex maps any case of AND to ' and ' so the
    // split finds each one; text without AND is added whole.
    if (subRelation.toLowerCase().indexOf(" and ") != -1) {
      String[] temp = subRelation.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " and ").
          split(" and ");
      for (int i = 0;i < temp.length;i++) {
        list.add(temp[i]);
      }
    }
    else {
      list.add(subRelation);
    }
  }

  /**
   * 获取系统节点的SQL
   */
  public String getTopNodeSql(String id, int method) {
    String sql = null;
    // Integer.parseInt throws NumberFormatException on non-numeric input, so only a plain number
    // is concatenated into the SQL; ' 007' becomes 7.
    id = String.valueOf(Integer.parseInt(id.trim()));

    if (method == 0) {
      sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id=" + id;
    }
    else {
      sql =
          "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext c on a.Id=c.Id where a.Id="+id+ " order by a.Hierarchy";
    }

    return sql;
  }

  /**
   * 获取指定节点下所有子节点的SQL，topId为-999999时取全部节点
   */
  public String getCommonNodeSql(int topId, int method) {
    StringBuffer sqlBuf = new StringBuffer();

    // The value -999999 selects the whole tree. Otherwise b is the top node and a is any row whose
    // hierarchy starts with b's code and is longer. So for b '001', the row '001002' is returned
    // and b itself is not.
    if (topId != -999999) {
      if (method == 0) {
        sqlBuf.append("select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a,").
            append(" ResourceDefine b where ").
            append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").
            append(" and b.Id=").append(topId);
        // When userId is set, rows are limited to that creator, and the value passes through
        // quoteLiteral before it goes inside the quotes.
        if (this.userId != null) {
          sqlBuf.append(" And a.Creator='").append(quoteLiteral(this.userId)).append("'");
        }
        sqlBuf.append(" order by a.Hierarchy");
      }
      else {
        // 逗号连接的优先级低于join，所以a表紧挨外连接，on条件才能引用a
        sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine b,").
            append(" ResourceDefine a left outer join ").
            append("ResourceDefine_ext c on a.Id=c.Id  where ").
            append("b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").
            append(" and b.Id=").append(topId);
        if (this.userId != null) {
          sqlBuf.append(" And a.Creator='").append(quoteLiteral(this.userId)).append("'");
        }
        sqlBuf.append(" order by a.Hierarchy");
      }
    }
    else {
      if (method == 0) {
        sqlBuf.append("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");
        if (this.userId != null) {
          sqlBuf.append(" where Creator='").append(quoteLiteral(this.userId)).append("'");
        }
        sqlBuf.append(" order by Hierarchy");
      }
      else {
        sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ").
          append("ResourceDefine_ext c on a.Id=c.Id");
        if (this.userId != null) {
          sqlBuf.append(" where a.Creator='").append(quoteLiteral(this.userId)).append("'");
        }
        sqlBuf.append(" order by a.Hierarchy");
      }
    }

    return sqlBuf.toString();
  }

  /**
   * Doubles each single quote so the value reads as one SQL string literal, e.g. it's becomes
   * it''s; a null value becomes the text null.
   */
  private static String quoteLiteral(Object value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * 按层次码查询节点的SQL，层次码作为参数传入
   */
  private String getNextSql(int method) {
    // The hierarchy code is the only bound parameter, so getPathNode can rerun this query for each
    // ancestor level.
    String sql = null;

    if (method == 0) {
      sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy=?";
    }
    else {
      sql =
          "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where Hierarchy=?";
    }
    return sql;
  }

  /**
   * 取所有到该节点的路径结构
   */
  public ItemNode getPathNode(String id, int method, int maxLevel,
                              Connection conn) throws Exception {
    String sql = null;
    PreparedStatement smt = null;
    ResultSet rs = null;
    ItemNode node;
    String hierarchy = null;
    ItemNode topNode;
    topNode = new ItemNode();

    ArrayList list = new ArrayList();

    if (method == 0) {
      sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id=?";
    }
    else {
      sql =
          "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where a.Id=?";
    }

    try {
    smt = conn.prepareStatement(sql);
    smt.setString(1, id);
    rs = smt.executeQuery();
    // The starting node takes its id from the argument; the ancestors found below take theirs from
    // the row. maxLevel -1 is treated as 0 only when this node exists.
    if (rs.next()) {
      node = new ItemNode();
      hierarchy = rs.getString("Hierarchy");
      node.setId(Integer.parseInt(id));
      node.setName(rs.getString("Name"));
      node.setUrl(rs.getString("Url"));
      list.add(node);

      if (maxLevel == -1)
        maxLevel = 0;
    }

    // 每级层次码占3位，逐级向上查找父节点
    while ( (hierarchy != null) &&
           (hierarchy.length() > (maxLevel + 1) * 3)) {
      // Each pass drops the last three characters and looks up that parent. For '001002003' with
      // maxLevel 0 it queries '001002' and then '001', and stops because 3 is not greater than
      // (0+1)*3. A missing parent ends the walk.
      hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
      sql = this.getNextSql(method);
      smt.close();
      smt = conn.prepareStatement(sql);
      smt.setString(1, hierarchy);
      rs = smt.executeQuery();
      if (rs.next()) {
        node = new ItemNode();
        hierarchy = rs.getString("Hierarchy");
        node.setId(rs.getInt("Id"));
        node.setName(rs.getString("Name"));
        node.setUrl(rs.getString("Url"));

        list.add(node);
      }
      else {
        break;
      }
    }

    // The list runs from the start node upward, so adding it in reverse makes the top ancestor the
    // first child of topNode.
    for (int i = list.size() - 1; i >= 0; i--) {
      topNode.add( (ItemNode)list.get(i));
    }
    }
    finally {
      if (rs != null) {
        rs.close();
      }
      if (smt != null) {
        smt.close();
      }
    }

    return topNode;
  }

   public String getOuterJionString(String[] join,
                                   net.gartania.engine.TableObject[] itemTables) throws Exception {
     StringBuffer bufOuter = new StringBuffer();
     LinkedHashMap addedAlias = new LinkedHashMap();
     StringBuffer addedTables = new StringBuffer("\r\n");
     StringBuffer fromPart = new StringBuffer();
     String leftAlias, rightAlias;
     String outerJoinStr = null;
     int index = -1;

     leftAlias = null;
     rightAlias = null;
     int pos = -1;
     int pos1 = -1;

     // Each join is read as left.col=right.col: the left alias is the text before the first dot,
     // and the right alias is the text between '=' and the next dot.
     for (int x = 0; x < join.length; x++) {
       pos = join[x].indexOf(".");
       if (pos != -1) {
         leftAlias = join[x].substring(0, pos);

         pos1 = join[x].indexOf("=");
         if (pos1 != -1) {
           pos = join[x].indexOf(".", ++pos1);
           rightAlias = join[x].substring(pos1, pos);

           // A condition for an alias pair already seen, in either order, is appended with ' and '
           // to that pair's existing clause instead of starting a new join.
           if (addedAlias.containsKey(leftAlias + "," + rightAlias)) {
             outerJoinStr = (String) addedAlias.get(leftAlias + "," +
                 rightAlias);
             outerJoinStr = outerJoinStr + " and " + join[x];
             addedAlias.put(leftAlias + "," + rightAlias, outerJoinStr);
           }
           else if (addedAlias.containsKey(rightAlias + "," + leftAlias)) {
             outerJoinStr = (String) addedAlias.get(rightAlias + "," +
                 leftAlias);
             outerJoinStr = outerJoinStr + " and " + join[x];
             addedAlias.put(rightAlias + "," + leftAlias, outerJoinStr);
           }
           else {
             // addedTables starts as the two characters \r\n, so only the first join whose left
             // alias matches a table builds the from part; later left aliases add no table. A join
             // whose left alias matches no table is skipped.
             if (addedTables.length() == 2) {
               index = this.getTableIndex(leftAlias, itemTables);
               if (index == -1) {
                 continue;
               }

               if (fromPart.length() > 0) {
                 fromPart.append(",");
               }

               if (fromPart.length() == 0) {
                 fromPart.append(" from ");
               }
               fromPart.append(itemTables[index].getTableName() + " " +
                               leftAlias);
               addedTables.append(leftAlias + "\r\n");
             }

             // The right alias becomes a left outer join with this condition as its on clause; if
             // it matches no table, nothing is recorded.
             index = this.getTableIndex(rightAlias, itemTables);
             if (index != -1) {
               outerJoinStr = " left outer join " +
                   itemTables[index].getTableName() + " " + rightAlias +
                   " on " + join[x];
               addedAlias.put(leftAlias + "," + rightAlias, outerJoinStr);
             }
           }
         }
       }
     }

     // LinkedHashMap keeps joins in the order first seen, and the from part goes in front, giving
     // ' from T1 a left outer join T2 b on a.x=b.y'. With no recorded join the result is empty.
     if (addedAlias.size() > 0) {
       Collection cols = addedAlias.values();
       Iterator its = cols.iterator();
       while (its.hasNext()) {
         bufOuter.append( (String) its.next());
       }

       bufOuter.insert(0, fromPart);
     }

     return bufOuter.toString();
   }
}
