package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.HtmlUnitClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * Base of the per-database managers of the HTML unit class tree (HtmlUnitClassDefine_sys, one tree
 * per unit type, rows 1-5 being the type roots); subclasses supply the SQL that differs by database.
 */
public abstract class HtmlUnitClassManager extends A_DbManager {

  public static HtmlUnitClassManager getInstance() {
    return getInstance(null);
  }

  /**
   * Loads net.zalrovia.manager.<db_Type>.HtmlUnitClassManager; null when it cannot be loaded.
   */
  public static HtmlUnitClassManager getInstance(String db_Type) {
    HtmlUnitClassManager hm = null;
    String pkName = db_Type;
    try {
      if (pkName == null) {
        pkName = DEFAULT_DATABASE;
      }
      hm = (HtmlUnitClassManager) Class.forName(
          "net.zalrovia.manager." + pkName + ".HtmlUnitClassManager").newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return hm;
  }

  /** Two rows: the hierarchy of class id, then the largest hierarchy of its direct children. */
  protected abstract String getChildHierarchySql(int id);

  /** The largest top-level hierarchy. */
  protected abstract String getChildHierarchySql1();

  /** Insert taking parentId, Type, Name, Hierarchy. */
  protected abstract String getAddHtmlUnitClassSql();

  /** Marks the subtree of oldHierarchy with a '$' prefix. */
  protected abstract String getUpdateHtmlUnitClassSql(String len, String oldHierarchy);

  /** Re-codes the '$'-marked subtree of resHierarchy under newHierarchy. */
  protected abstract String getOrderOneHtmlUnitClass(String resHierarchy, String newHierarchy);

  /**
   * Classes of one type (all types when type is blank), keyed by hierarchy. Empty on error.
   */
  public TreeMap getAllHtmlUnitClass(String type) {
    TreeMap map = new TreeMap();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      if (StringTools.isBlankStr(type)) {
        ps = conn.prepareStatement("select * from HtmlUnitClassDefine_sys order by Hierarchy");
      }
      else {
        ps = conn.prepareStatement("select * from HtmlUnitClassDefine_sys where Type=? order by Hierarchy");
        ps.setInt(1, Integer.parseInt(type.trim()));
      }
      rs = ps.executeQuery();
      while (rs.next()) {
        HtmlUnitClass huc = getHtmlUnitClassFromResultSet(rs);
        if (!map.containsKey(huc.getHierarchy())) {
          map.put(huc.getHierarchy(), huc);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return map;
  }

  /**
   * Returns null when no row matches or the query fails.
   */
  public HtmlUnitClass getHtmlUnitClassByKey(int id) {
    HtmlUnitClass huc = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement("select * from HtmlUnitClassDefine_sys where Id=?");
      ps.setInt(1, id);
      rs = ps.executeQuery();
      if (rs.next()) {
        huc = getHtmlUnitClassFromResultSet(rs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return huc;
  }

  /**
   * Adds a class under its parent with the next child hierarchy. Returns 0, or -1 when the
   * hierarchy cannot be computed or the insert fails.
   */
  public int addHtmlUnitClass(HtmlUnitClass huc) {
    PreparedStatement ps = null;
    int stateCode = 0;
    try {
      String hierarchy = getChildHierarchy(huc.getParentId());
      if (hierarchy == null) {
        return -1;
      }
      huc.setHierarchy(hierarchy);
      ps = conn.prepareStatement(getAddHtmlUnitClassSql());
      ps.setInt(1, huc.getParentId());
      if (StringTools.isInteger(huc.getType())) {
        ps.setInt(2, Integer.parseInt(huc.getType().trim()));
      }
      else {
        ps.setNull(2, java.sql.Types.INTEGER);
      }
      ps.setString(3, StringTools.ifNull(huc.getName()));
      ps.setString(4, hierarchy);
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

  /**
   * Updates name and parent; a new parent re-codes the class and its subtree. huc.getHierarchy()
   * must be the hierarchy currently stored. Returns 0, or -1 on error.
   */
  public int updateHtmlUnitClass(HtmlUnitClass huc) {
    PreparedStatement ps = null;
    Statement stmt = null;
    int stateCode = 0;
    String oldHierarchy = huc.getHierarchy();
    try {
      String newHierarchy = getNewHierarchy(huc.getParentId(), oldHierarchy);
      if (newHierarchy == null) {
        return -1;
      }
      if (!"0".equals(newHierarchy)) { //修改了上级分类
        huc.setHierarchy(newHierarchy);
        stmt = conn.createStatement();
        stmt.execute(getUpdateHtmlUnitClassSql("" + oldHierarchy.length(), oldHierarchy));
        stmt.execute(getOrderOneHtmlUnitClass(oldHierarchy, newHierarchy));
      }
      ps = conn.prepareStatement("update HtmlUnitClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?");
      ps.setInt(1, huc.getParentId());
      ps.setString(2, StringTools.ifNull(huc.getName()));
      ps.setString(3, StringTools.ifNull(huc.getHierarchy()));
      ps.setInt(4, huc.getId());
      ps.execute();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * Number of HTML units filed under the class or any of its subclasses; -1 on error.
   */
  public int getHtmlUnitCountByClass(String classId) {
    return getIntValue("select count(*) from HtmlUnit_sys a,HtmlUnitClassDefine_sys b,HtmlUnitClassDefine_sys c"
        + " where c.Id=? and b.Hierarchy like concat(c.Hierarchy,'%') and a.Class_Id=b.Id", classId);
  }

  /**
   * Deletes the class and its subclasses. Returns 0, or -1 when the class does not exist or on
   * error.
   */
  public int deleteHtmlUnitClass(String classId) {
    int stateCode = 0;
    PreparedStatement ps = null;
    try {
      HtmlUnitClass huc = getHtmlUnitClassByKey(Integer.parseInt(classId.trim()));
      if (huc == null || StringTools.isBlankStr(huc.getHierarchy())) {
        return -1;
      }
      ps = conn.prepareStatement("delete from HtmlUnitClassDefine_sys where Hierarchy like ?");
      ps.setString(1, huc.getHierarchy() + "%");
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

  /**
   * The class id of the HTML unit with the given id; -1 when there is none.
   */
  public int getHtmlUnitClassById(String id) {
    if (!StringTools.isInteger(id)) {
      return -1;
    }
    return getIntValue("select Class_Id from HtmlUnit_sys where Id=?", id);
  }

  /**
   * The first column of the first row of sql run with id as its one parameter; -1 when there is
   * no row or on error.
   */
  private int getIntValue(String sql, String id) {
    int value = -1;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setInt(1, Integer.parseInt(id.trim()));
      rs = ps.executeQuery();
      if (rs.next()) {
        value = rs.getInt(1);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return value;
  }

  /**
   * Hierarchy code for a new child of class id; 0 and -1 mean top level. null when the parent does
   * not exist or no code is left.
   */
  private String getChildHierarchy(int id) {
    Statement smt = null;
    ResultSet rs = null;
    String currentNode = null;
    String maxChildNode = null;
    try {
      smt = conn.createStatement();
      if (id == -1 || id == 0) {
        rs = smt.executeQuery(getChildHierarchySql1());
        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
      else {
        // The first row is the parent's own hierarchy and the second the largest child.
        rs = smt.executeQuery(getChildHierarchySql(id));
        if (rs.next()) {
          currentNode = rs.getString(1);
        }
        if (currentNode == null) {
          throw new Exception("该HTML单元分类已经不存在");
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
    return StringTools.getHierarchy(currentNode, maxChildNode);
  }

  /**
   * "0" when the class stays under its parent, otherwise its new hierarchy under parentId; null
   * on error.
   */
  private String getNewHierarchy(int parentId, String oldHierarchy) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String newHierarchy = "0";
    try {
      Tools.checkKeyword(oldHierarchy);
      String oldParentHierarchy = oldHierarchy.substring(0, oldHierarchy.length() - 3);
      ps = conn.prepareStatement("select Hierarchy from HtmlUnitClassDefine_sys where Id=?");
      ps.setInt(1, parentId);
      rs = ps.executeQuery();
      if (rs.next()) {
        if (!oldParentHierarchy.equals(StringTools.ifNull(rs.getString(1)))) {
          newHierarchy = getChildHierarchy(parentId);
        }
      }
      else if (oldParentHierarchy.length() > 0) {
        // No parent row: the class moves to the top level unless it is there already.
        newHierarchy = getChildHierarchy(0);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      newHierarchy = null;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return newHierarchy;
  }

  protected HtmlUnitClass getHtmlUnitClassFromResultSet(ResultSet rs) throws Exception {
    HtmlUnitClass huc = new HtmlUnitClass();
    huc.setId(rs.getInt("Id"));
    huc.setParentId(rs.getInt("ParentId"));
    huc.setType(StringTools.ifNull(rs.getString("Type")));
    huc.setName(StringTools.ifNull(rs.getString("Name")));
    huc.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
    return huc;
  }
}
