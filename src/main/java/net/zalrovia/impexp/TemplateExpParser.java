/*
 * Gathers what an export needs for one template: its template class and that class's ancestors,
 * the HTML units it uses and their classes, its query lists and their classes, and the user tables
 * its SQL and fields refer to. Each record becomes an ExportObject in its own list. parseResources
 * reads the template row, parses its component definition for unit ids, list ids and tag SQL, then
 * calls the retr methods in a fixed order. All of them share exitResources, so each record is
 * added only once per parser instance, even across several parseResources calls.
 */
package net.zalrovia.impexp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ComponentParser;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Nothing here clears the lists or exitResources, so reusing an instance adds each further
 * template's records to the ones already collected.
 */
public class TemplateExpParser implements java.io.Serializable {
  Configuration conf = Configuration.getInstance();
  private java.sql.Connection conn= null;
  public TemplateExpParser(java.sql.Connection conn)
  {
      this.conn = conn;
  }
  private ArrayList templateClass = new ArrayList();
  private ArrayList dbList = new ArrayList();
  private ArrayList unitList = new ArrayList();
  private ArrayList unitClassList = new ArrayList();
  private ArrayList queryClassList = new ArrayList();
  private ArrayList queryList = new ArrayList();
  private final static long serialVersionUID = 1L;

  /**
   * Keys are a kind prefix plus an id, such as "6_12" for query list 12 or "1_4" for table 4.
   * Every value is "0" and is never read; only the presence of a key is checked.
   */
  private HashMap exitResources = new HashMap();

  /**
   * Does nothing when no TemplateDefine_sys row matches tempId. Exceptions are printed and
   * swallowed, so a failure leaves the lists with whatever was added before it.
   */
  public void parseResources(int tempId) {

    java.sql.Statement smt = null;
    try {
        int tClassId = - 1;
        char accessMethod = ' ';
        // Both maps serve as sets: each id string is both key and value.
        HashMap unitId = new HashMap();
        HashMap listId = new HashMap();
        ArrayList sqlList = new ArrayList();
        smt = conn.createStatement();
        ResultSet rs = smt.executeQuery("Select ComponentDefine,Class_Id," +
                                          "AccessMethod from TemplateDefine_sys where Temp_Id=" + tempId);
        String component = null;
        if (rs.next()) {
            tClassId = rs.getInt("Class_Id");
            // The component text is read from a blob when the configured database type is
            // "oracle", and as a plain string otherwise.
            if (!conf.getDb_Type().equals("oracle")) {
                component = rs.getString("ComponentDefine");
            }
            else {
                component = Tools.readFromBlob(rs.getBlob("ComponentDefine"));
            }
            // Only the first character of AccessMethod is used; a null column throws here, and the
            // catch below absorbs it.
            accessMethod = rs.getString("AccessMethod").charAt(0);
            //解析组件
            if (!StringTools.isBlankStr(component)) {
                ComponentParser parser = new ComponentParser(true);
                ArrayList list = parser.parseDefinition(component);
                for (int i = 0; i < list.size(); i++) {
                    LinkedHashMap values = (LinkedHashMap) list.get(i);
                    if (values.get("unitid") != null) {
                        if (!unitId.containsKey(values.get("unitid"))) {
                            unitId.put(values.get("unitid"), values.get("unitid"));
                        }
                    }
                    // pagepara values go into the same set as unitid values, so they are also
                    // looked up as HTML units.
                    if (values.get("pagepara") != null) {
                        if (!unitId.containsKey(values.get("pagepara"))) {
                            unitId.put(values.get("pagepara"), values.get("pagepara"));
                        }
                    }
                    String tagSql = (String)values.get("tagdata");
                    if(tagSql != null) sqlList.add(tagSql);
                    if (values.get("listid") != null) {
                        String v = (String) values.get("listid");
                        int pos = - 1;
                        // Only a listid containing a comma counts, and the id is the part before
                        // the first comma: "12,abc" gives "12", while "12" alone is skipped. Ids
                        // already exported under "6_" are skipped too.
                        if ((pos = v.indexOf(",")) != - 1) {
                            String _listId = v.substring(0,pos);
                            if (!listId.containsKey(_listId) && !exitResources.containsKey("6_" + _listId)) {
                                listId.put(_listId,_listId);
                            }
                        }
                    }
                }
            }
            // For access method 'q', one more list id comes from the first ListTemplate_sys row of
            // this template.
            if(accessMethod == 'q') {
                String sqlQ = "Select * from ListTemplate_sys where Temp_Id=" + tempId;
                ResultSet rsQ = smt.executeQuery(sqlQ);
                if(rsQ.next()) {
                    String _listId = "" + rsQ.getInt("ListId");
                    if (!exitResources.containsKey("6_" + _listId)) {
                        listId.put(_listId,_listId);
                    }
                }
            }
            // Order matters: retrQueryClassInfo reads the parent ids in queryList, which
            // retrQueryListInfo fills, so it must run after it.
            retrTemplateClassInfo(tClassId,conn);
            retrHtmlUnitInfo(unitId,conn);
            retrQueryListInfo(listId,conn);
            retrQueryClassInfo(conn);
            retrDbInfo(tempId,sqlList,conn);
        }

    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }

  }

  /**
   * Fetched lazily on the first tag SQL in retrDbInfo and kept for later calls.
   */
  private net.gartania.engine.CommonSqlParser sqlParser = null;
  //解析. 组件可能关联到的表
  private void retrDbInfo(int tempId, ArrayList sqlList,java.sql.Connection conn) {

    StringBuffer sql = new StringBuffer();
    // Collects field aliases from both alias columns, but only for rows with a positive field id;
    // the query runs after all tag SQL is parsed.
    sql.append("Select FieldAlias from TemplateFieldDefine_sys where Temp_Id=").append(tempId).append(" and Field_Id>0");
    sql.append(" union ");
    sql.append("Select Add_FieldAlias as FieldAlias from TemplateFieldDefine_sys where Temp_Id=").
                                                   append(tempId).append(" and Add_Field_Id>0");
    HashMap tablesAlias = new HashMap();
    int pos = - 1;
    for (int i = 0; i < sqlList.size(); i++) {
      if(sqlParser == null)sqlParser = net.gartania.engine.CommonSqlParser.getInstance();
      String tagSql = (String)sqlList.get(i);
      //解析出表关系及字段关系
      String[] relations = sqlParser.splitRelation(tagSql);
      //tagSql 中有表关系
      if (relations != null) {
          for(int j = 0; j < relations.length; j++) {
            // Each relation has the form "left.col=right.col", and the alias is the text before
            // the first dot on each side. For example, "o.cust_id=c.id" yields o and c.
            String[] sides = relations[j].split("=");
            pos = sides[0].indexOf(".");
            String alias = sides[0].substring(0,pos);
            // Keys equal values here, so containsValue gives the same answer as containsKey.
            if(!tablesAlias.containsValue(alias)) {
                tablesAlias.put(alias, alias);
            }
            pos = sides[1].indexOf(".");
            String rightAlias = sides[1].substring(0,pos);
            if(!tablesAlias.containsValue(rightAlias)) {
                tablesAlias.put(rightAlias, rightAlias);
            }
          }
      }
      else { //无表关系, 最多只有一个表
        // With no relation, the text after the last " from " is kept, and everything after its
        // first space is the alias. For example, "select * from Orders o" becomes "Orders o" and
        // yields "o". With no space, indexOf gives -1 and the whole table name is used as the
        // alias.
        pos = tagSql.lastIndexOf(" from ");
        tagSql = tagSql.substring(pos + 6);
        pos = tagSql.indexOf(" ");
        String alias = tagSql.substring(pos + 1).trim();
        if(!tablesAlias.containsValue(alias)) {
            tablesAlias.put(alias, alias);
        }
      }
    }

    java.sql.Statement smt = null;
    try {
      smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql.toString());
      pos = -1;
      while(rs.next()) {
        String fieldAlias = rs.getString("FieldAlias");
        if(fieldAlias == null) continue;
        // A field alias such as "o.amount" adds "o"; aliases without a dot are ignored.
        if((pos = fieldAlias.indexOf(".")) != -1) {
          String alias = fieldAlias.substring(0,pos);
          if(!tablesAlias.containsKey(alias)) {
              tablesAlias.put(alias, alias);
          }
        }
      }
      //处理表别名, 获取表的完整名称
      if(tablesAlias.size() > 0) {
        // One prepared statement is reused for every alias. An alias may match several rows, and
        // each unseen row becomes its own table entry.
        java.sql.PreparedStatement psmt = conn.prepareStatement(
            "Select Id,BusinessName,DbTableName from UserTableDefine_sys where Alias=?");
        try {
          Iterator its = tablesAlias.keySet().iterator();
          while(its.hasNext()) {
            psmt.setString(1, String.valueOf(its.next()));
            ResultSet rs1 = psmt.executeQuery();
            while(rs1.next()) {
                if (!exitResources.containsKey("1_" + rs1.getInt("Id"))) {
                    //有过滤, 这里唯一. 防止重复引用
                    ExportObject o = new ExportObject();
                    o.setId("" + rs1.getInt("Id"));
                    // Table entries have no parent class, marked by "-1".
                    o.setParentId("-1");
                    o.setName(rs1.getString("BusinessName") + "(" + rs1.getString("DbTableName") + ")");
                    dbList.add(o);
                    exitResources.put("1_" + rs1.getInt("Id"),"0");
                }
            }
            rs1.close();
          }
        }
        finally {
          psmt.close();
        }
      }

    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }

  }

  /**
   * Builds one UNION query covering each unit id not yet exported; if all ids are already
   * exported, no query runs.
   */
  private void retrHtmlUnitInfo(HashMap tUnitId,java.sql.Connection conn) {
    if(tUnitId.size() == 0) return;
    StringBuffer sql = new StringBuffer();
    Iterator its = tUnitId.keySet().iterator();
    while(its.hasNext()) {
      String id = (String)its.next();
      if (!exitResources.containsKey("8_" + id)) {
          if (sql.length() > 0) sql.append(" union ");
          sql.append("Select a.Id,a.Class_Id,a.UnitName,b.Hierarchy from HtmlUnit_sys a left outer join");
          sql.append(" HtmlUnitClassDefine_sys b on a.Class_Id=b.Id where a.Id=").append(id);
      }
    }
    if(sql.length() == 0) return;

    java.sql.Statement smt = null;
    try {
      smt = conn.createStatement();
      ResultSet rs0 = smt.executeQuery(sql.toString());
      StringBuffer tempBuf = new StringBuffer(",");
      while(rs0.next()) {
          if (!exitResources.containsKey("8_" + rs0.getInt("Id"))) {
              ExportObject o = new ExportObject();
              // StringTools.ifNull is applied to the hierarchy here, and the hierarchy is compared
              // with "" below.
              o.setHierarchy(StringTools.ifNull(rs0.getString("Hierarchy")));
              o.setId("" + rs0.getInt("Id"));
              o.setParentId("" + rs0.getInt("Class_Id"));
              // Only units whose Class_Id exceeds 5 queue their class hierarchy. tempBuf holds a
              // comma-wrapped list such as ",001,001002,", so searching for ","+h+"," matches
              // whole codes only.
              if (rs0.getInt("Class_Id") > 5) {
                  if (!o.getHierarchy().equals("") && tempBuf.indexOf("," + o.getHierarchy() + ",") == -1) {
                      tempBuf.append(o.getHierarchy()).append(",");
                  }
              }
              o.setName(rs0.getString("UnitName"));
              unitList.add(o);
              exitResources.put("8_" + o.getId(), "0");
          }
      }
      if(tempBuf.length() > 1) {
        // Drops the leading and trailing commas before splitting.
        String[] hierarchies = tempBuf.substring(1,tempBuf.length() - 1).split(",");
        sql.setLength(0);
        String hierarchy = null;
        for(int i = 0; i < hierarchies.length; i++) {
          hierarchy = hierarchies[i];
          // Each code is cut back three characters at a time, and every prefix of length 3 or more
          // is queried, including the full code. For example, "001002003" queries "001002003",
          // "001002" and "001". Prefixes shared by several units repeat in the query, and UNION
          // merges the duplicate rows.
          while (hierarchy.length() >= 3) {
              if(sql.length() > 0) sql.append(" union ");
              sql.append("Select Id,ParentId,Name,Hierarchy from HtmlUnitClassDefine_sys where Id>5 and Hierarchy='").
                  append(hierarchy).append("'");
              hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
          }
        }
        // Running a new query on the same Statement closes rs0, which is fully read by this point.
        ResultSet rs1 = smt.executeQuery(sql.toString());
        while(rs1.next()) {
            if (!exitResources.containsKey("7_" + rs1.getInt("Id"))) {
                ExportObject o = new ExportObject();
                o.setId("" + rs1.getInt("Id"));
                o.setParentId("" + rs1.getInt("ParentId"));
                o.setName(rs1.getString("Name"));
                o.setHierarchy(rs1.getString("Hierarchy"));
                unitClassList.add(o);
                exitResources.put("7_" + rs1.getInt("Id"),"0");
            }
        }
      }
    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }
  }

  /**
   * Reads parent ids from queryList, so it finds nothing until retrQueryListInfo has filled that
   * list. The "5_" keys are set while the SQL is built, so rows from the first query are added
   * without a check.
   */
  private void retrQueryClassInfo(java.sql.Connection conn) {
    if (queryList.size() == 0) return;
    StringBuffer sql = new StringBuffer();
    for (int i = 0; i < queryList.size(); i++) {
        ExportObject o = (ExportObject) queryList.get(i);
        if (!exitResources.containsKey("5_" + o.getParentId())) {
            if (sql.length() > 0) sql.append(" union ");
            sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Id=").
                    append(o.getParentId());
            exitResources.put("5_" + o.getParentId(), "0");
        }
    }
    if (sql.length() == 0) return;

    java.sql.Statement smt = null;
    StringBuffer tempBuf = new StringBuffer(",");
    try {
      smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql.toString());
      while (rs.next()) {
          ExportObject o = new ExportObject();
          o.setId("" + rs.getInt("Id"));
          o.setParentId("" + rs.getInt("ParentId"));
          o.setName(rs.getString("Name"));
          o.setHierarchy(rs.getString("Hierarchy"));
          // Classes whose ParentId is "0" do not queue an ancestor lookup.
          if (!o.getParentId().equals("0")) {
              if (!o.getHierarchy().equals("") &&
                  tempBuf.indexOf("," + o.getHierarchy() + ",") == -1) {
                  tempBuf.append(o.getHierarchy()).append(",");
              }
          }
          queryClassList.add(o);
      }
      if (tempBuf.length() > 1) {
          String[] hierarchies = tempBuf.substring(1, tempBuf.length() - 1).split(",");
          sql.setLength(0);
          for (int i = 0; i < hierarchies.length; i++) {
            String hierarchy = hierarchies[i];
            // The own code is included here, as in retrHtmlUnitInfo. Those classes were marked
            // while the first query was built, so only their ancestors are added.
            while(hierarchy.length() >= 3) {
              if (sql.length() > 0) sql.append(" union ");
              sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Hierarchy='").
                          append(hierarchy).append("'");
              hierarchy = hierarchy.substring(0,hierarchy.length() - 3);
            }
          }
          ResultSet rs1 = smt.executeQuery(sql.toString());
          while (rs1.next()) {
              if (!exitResources.containsKey("5_" + rs1.getInt("Id"))) {
                  ExportObject o = new ExportObject();
                  o.setId("" + rs1.getInt("Id"));
                  o.setParentId("" + rs1.getInt("ParentId"));
                  o.setName(rs1.getString("Name"));
                  o.setHierarchy(rs1.getString("Hierarchy"));
                  queryClassList.add(o);
                  exitResources.put("5_" + rs1.getInt("Id"), "0");
              }
          }
      }
    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }

  }

  /**
   * Adds the template's class, then that class's ancestors. Ancestors are looked up only when the
   * class itself is newly added, because classObj stays null otherwise.
   */
  private void retrTemplateClassInfo(int template_classId,java.sql.Connection conn) {
    String sql = "Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Id=" + template_classId;
    java.sql.Statement smt = null;
    try {
      ExportObject classObj = null;
      smt = conn.createStatement();
      ResultSet rs1 = smt.executeQuery(sql);
      if (rs1.next()) {
          if (!exitResources.containsKey("3_" + rs1.getInt("Id"))) {
              classObj = new ExportObject();
              classObj.setId("" + rs1.getInt("Id"));
              classObj.setParentId("" + rs1.getInt("ParentId"));
              classObj.setName(rs1.getString("Name"));
              classObj.setHierarchy(rs1.getString("Hierarchy"));
              templateClass.add(classObj);
              exitResources.put("3_" + rs1.getInt("Id"), "0");
          }
      }
      if (classObj != null && classObj.getHierarchy().length() > 3) {
        String hierarchy = classObj.getHierarchy();
        StringBuffer sqlBuf = new StringBuffer();
        // The code is trimmed before each append, so the class's own code is left out. For
        // example, "001002003" queries "001002" and then "001", stopping once three characters
        // remain.
        while (hierarchy.length() > 3) {
          hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
          if(sqlBuf.length() > 0) sqlBuf.append(" union ");
          sqlBuf.append("Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Hierarchy='").
              append(hierarchy).append("'");
        }
        ResultSet rs = smt.executeQuery(sqlBuf.toString());
        while (rs.next()) {
            if (!exitResources.containsKey("3_" + rs.getInt("Id"))) {
                ExportObject o = new ExportObject();
                o.setId("" + rs.getInt("Id"));
                o.setParentId("" + rs.getInt("ParentId"));
                o.setName(rs.getString("Name"));
                o.setHierarchy(rs.getString("Hierarchy"));
                templateClass.add(o);
                exitResources.put("3_" + rs.getInt("Id"), "0");
            }
        }
      }
    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }
  }

  /**
   * Class_Id is stored as the parent id, and retrQueryClassInfo later uses it to find the list's
   * class.
   */
  private void retrQueryListInfo(HashMap querys,Connection conn) {
    if(querys.size() == 0) return;
    StringBuffer sql = new StringBuffer();
    Iterator its = querys.keySet().iterator();
    while(its.hasNext()) {
      String id = (String)its.next();
      if (!exitResources.containsKey("6_" + id)) {
          if (sql.length() > 0) sql.append(" union ");
          sql.append("Select Id,Class_Id,ListName from QueryListDefine_sys where Id=").
              append(id);
      }
    }
    if(sql.length() == 0) return;

    java.sql.Statement smt = null;
    try {
      smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql.toString());
      while(rs.next()) {
        // The id is checked again against exitResources before the row is added.
        if (!exitResources.containsKey("6_" + rs.getInt("Id"))) {
            ExportObject o = new ExportObject();
            o.setId("" + rs.getInt("Id"));
            o.setParentId("" + rs.getInt("Class_Id"));
            o.setName(rs.getString("ListName"));
            queryList.add(o);
            exitResources.put("6_" + rs.getInt("Id"),"0");
        }
      }
    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
    finally {
        net.sylaria.common.ConnectionManager.close(smt);
    }

  }

  /**
   * Each getter returns the internal list itself, so anything a caller changes in it also changes
   * this parser's state.
   */
  public ArrayList getDbList() {
    return dbList;
  }

  public ArrayList getUnitList() {
    return unitList;
  }

  public ArrayList getUnitClassList() {
    return unitClassList;
  }

  public ArrayList getQueryClassList() {
    return queryClassList;
  }

  public ArrayList getQueryList() {
    return queryList;
  }

  public ArrayList getTemplateClass() {
      return templateClass;
  }

}
