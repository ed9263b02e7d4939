/*
 * Reads and writes template classes in the templateClassDefine_sys table, where each row has a
 * parent id and a hierarchy code; getNewHierarchy treats a code minus its last three characters as
 * the parent's code. A subclass per database type, loaded by name in getInstance, supplies the
 * dialect SQL through the abstract hooks, and all queries run on the inherited conn. Adding a node
 * first derives its code from the parent's code and the parent's largest existing child. Updating
 * a node whose parent changed first runs two dialect statements over its subtree, then writes the
 * row itself. Failures are printed and reported as null or -1 rather than thrown.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.TemplateClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class TemplateClassManager extends A_DbManager {
  protected abstract String getAddTemplateClassSql();

  public static TemplateClassManager getInstance() {
    return getInstance(null);
  }

  public static TemplateClassManager getInstance(String db_Type) {
    TemplateClassManager tm = null;
    String pkName = db_Type;
    try {
      if (pkName == null) {
        // A null type falls back to the inherited DEFAULT_DATABASE, so getInstance() and
        // getInstance(null) load the same subclass.
        pkName = DEFAULT_DATABASE;
      }
      // The class name is built as net.zalrovia.manager.<dbType>.TemplateClassManager. Any failure
      // is only printed, so callers get null when no such class exists.
      tm = (TemplateClassManager) Class.forName(
          "net.zalrovia.manager." + pkName + ".TemplateClassManager").newInstance();

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return tm;
  }

  /**
   * Computes the hierarchy code for a new child of node id; -1 and 0 both mean top level. Any
   * exception is printed and null is returned.
   */
  private String getChildHierarchy(int id) {
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    String currentNode = null;
    String maxChildNode = null;
    try {
      if (id == -1 || id == 0) {
        // For a top-level request only the largest existing top-level code is read, and
        // currentNode stays null.
        sql = getChildHierarchySql1();
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
      else {
        sql = getChildHierarchySql(id);
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        // The dialect query is read as up to two rows: the first holds the parent's own code, the
        // second, if present, its largest existing child, so a parent without children leaves
        // maxChildNode null.
        if (rs.next()) {
          currentNode = rs.getString(1);
          // A first row with a null code aborts with an exception and makes the method return
          // null; no rows at all is not an error and leaves both values null.
          if (currentNode == null) {
            throw new Exception("该模板分类已经不存在");
          }
        }
        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // Both values go to StringTools.getHierarchy, which builds the new child code; statement and
    // result set are already closed by then.
    return StringTools.getHierarchy(currentNode, maxChildNode);
  }

  protected abstract String getChildHierarchySql(int id);

  protected abstract String getChildHierarchySql1();

  /**
   * Returns rows keyed by hierarchy in a TreeMap, so iteration follows the string order of the
   * codes and a parent's code sorts before its children's longer codes.
   */
  public TreeMap getAllTemplateClass() {
    Statement stmt = null;
    ResultSet rs = null;
    TreeMap templateClasses = new TreeMap();
    String sql = "select * from templateClassDefine_sys";
    TemplateClass tc = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        tc = getTemplateClassFromResultSet(rs);
        // When two rows share a hierarchy the first one read is kept and later ones are dropped.
        if (!templateClasses.containsKey(tc.getHierarchy())) {
          templateClasses.put(tc.getHierarchy(), tc);
        }
      }
    }
    catch (Exception ex) {
      // On failure the map still holds whatever rows were read before it, so callers cannot tell a
      // partial result from a full one.
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return templateClasses;
  }

  /**
   * Returns null when no row has that id or when the query fails.
   */
  public TemplateClass getTemplateClassByKey(int id) {
    Statement stmt = null;
    ResultSet rs = null;
    TemplateClass tc = null;
    String sql =
        "select * from templateClassDefine_sys where id=" + id;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        tc = getTemplateClassFromResultSet(rs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return tc;
  }

  public int addTemplateClass(TemplateClass tc) {
    PreparedStatement ps = null;
    String hierarchy = null;
    int stateCode = 0;
    try {
      if (tc != null) {
        // The code is derived before the insert, with parent id -1 or 0 producing a top-level
        // code, and is stored on tc so the caller sees it.
        hierarchy = getChildHierarchy(tc.getParentId());
        if (hierarchy != null) {
          tc.setHierarchy(hierarchy);
          // The id column is not bound here, so the dialect insert must take parent id, name and
          // hierarchy as its three parameters in that order.
          ps = conn.prepareStatement(getAddTemplateClassSql());
          ps.setInt(1, tc.getParentId());
          ps.setString(2, StringTools.ifNull(tc.getName()));
          ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
          ps.execute();
        }
      }
      else {
        stateCode = -1;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  public int deleteTemplateClass(String id) {
    int stateCode = 0;
    Statement smt = null;
    try {
      // id is a comma-separated list placed in an IN clause; if checkKeyword throws, nothing is
      // deleted and -1 is returned.
      checkKeyword(id);
      smt = conn.createStatement();
      smt.execute("delete from templateClassDefine_sys where id in (" + id + ")");
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(smt);
    }
    return stateCode;
  }

  public int updateTemplateClass(TemplateClass aTemplateClass) {
    String sql =
        "update templateClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
    PreparedStatement ps = null;
    Statement stmt = null;
    int stateCode = 0;
    String oldHierarchy = aTemplateClass.getHierarchy();
    try {
      // "0" means the parent is unchanged and null means a failure; any other value is the new
      // hierarchy for this node.
      String newHierarchy = this.getNewHierarchy(aTemplateClass.getParentId(), oldHierarchy);
      if (newHierarchy == null) {
        throw new Exception("该模板分类已经不存在");
      }
      if (!"0".equals(newHierarchy)) { //证明修改了上级分类
        aTemplateClass.setHierarchy(newHierarchy);
        // Example: moving a node with old code 001002 passes "6" and "001002" to the dialect
        // statement, then the old and new codes to the reorder step.
        int len = oldHierarchy.length();
        String markSubtreeSql = this.getUpdateTemplateClassSql("" + len, oldHierarchy);
        stmt = conn.createStatement();
        stmt.execute(markSubtreeSql);
        // orderOneTemplateClass prints its own failures and does not throw, so the row update
        // below still runs if it fails.
        this.orderOneTemplateClass(oldHierarchy, newHierarchy);
      }
      // The row is written in every successful path, carrying the new code when the parent changed
      // and the old one otherwise.
      ps = conn.prepareStatement(sql);
      ps.setInt(1, aTemplateClass.getParentId());
      ps.setString(2, aTemplateClass.getName());
      ps.setString(3, StringTools.ifNull(aTemplateClass.getHierarchy()));
      ps.setInt(4, aTemplateClass.getId());
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(ps);

    }
    return stateCode;
  }

  public int importTemplateClass(TemplateClass tc, int type) {
    PreparedStatement ps = null;
    int stateCode = 0;
    try {
      String sql = null;
      // Type 0 inserts with the caller's id and type 1 updates the row with that id; both
      // statements take the same four parameters in the same order, so one set of bindings serves
      // both.
      if (type == 0) {
        sql = "Insert into TemplateClassDefine_sys(ParentId,Name,Hierarchy,Id) values(?,?,?,?)";
      }
      else if (type == 1) {
        sql = "Update TemplateClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?";
      }
      else {
        // Any other type writes nothing and returns 1, which callers can tell apart from 0 and -1.
        return 1;
      }
      ps = conn.prepareStatement(sql);
      ps.setInt(1, tc.getParentId());
      ps.setString(2, StringTools.ifNull(tc.getName()));
      ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
      ps.setInt(4, tc.getId());
      ps.execute();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  protected abstract String getUpdateTemplateClassSql(String len, String oldHierarchy);

  private String getNewHierarchy(int parentId, String oldHierarchy) {
    Statement stmt = null;
    ResultSet rs = null;
    String parentHierarchy = "";
    // Starts at "0", the marker that updateTemplateClass reads as parent unchanged.
    String newHierarchy = "0";
    String sql =
        "select hierarchy from templateClassDefine_sys where id=" + parentId;
    try {
      Tools.checkKeyword(oldHierarchy);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        parentHierarchy = rs.getString(1);
        // Example: old code 001002 has parent part 001; if the chosen parent's code is 001 the
        // node stays, otherwise a fresh child code under that parent is computed.
        if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(parentHierarchy)) {
          newHierarchy = getChildHierarchy(parentId);
        }
      }
      else if (oldHierarchy.length() > 3) {
        // With no row for parentId the node goes to the top level; a node already there keeps
        // its hierarchy, any other gets a new top-level one.
        newHierarchy = getChildHierarchy(0);
      }
    }
    catch (Exception ex) {
      // On any failure, including a hierarchy shorter than three characters, null is returned.
      ex.printStackTrace();
      newHierarchy = null;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return newHierarchy;
  }

  /**
   * Reads columns by name, so it works on any query selecting these four columns; null name and
   * hierarchy values pass through StringTools.ifNull.
   */
  protected TemplateClass getTemplateClassFromResultSet(ResultSet rs) throws Exception {
    TemplateClass aTemplateClass = new TemplateClass();
    aTemplateClass.setId(rs.getInt("id"));
    aTemplateClass.setParentId(rs.getInt("parentid"));
    aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
    aTemplateClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
    return aTemplateClass;
  }

  protected abstract String getOrderOneTemplateClass(String resHierarchy, String newHierarchy);

  /**
   * 将资源节点层次重新排列
   */
  protected void orderOneTemplateClass(String resHierarchy, String newHierarchy) {
    Statement stmt = null;
    // The SQL comes from the dialect hook and is built before the try, so an exception from the
    // hook is not caught here and reaches the caller.
    String sql = this.getOrderOneTemplateClass(resHierarchy, newHierarchy);
    try {
      stmt = conn.createStatement();
      stmt.execute(sql);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
    }
  }
}
