/*
 * Copies templates, with their field and action definitions, into TemplateDefine_sys and its child
 * tables, either inside one database or from another source manager. A subclass per database type,
 * loaded by name in getInstance, supplies the next-id query, the row mapping and the insert of the
 * template row itself. copyTemplate walks the given templates, gives each a kept or fresh id,
 * inserts it, then copies its actions when importing and its fields, reading through the source
 * manager and writing through this one. On the first failure it deletes every template it has
 * already recorded, together with their child rows. Errors are printed and reported as -1, except
 * that the two source readers rethrow.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 复制粘贴管理
 */
public abstract class TemplateCopyManager extends A_DbManager {
  /**
   * Read once when the class loads; replaceContent decodes and re-encodes stored content with this
   * charset, so it must match how the content was saved.
   */
  private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

  public static TemplateCopyManager getInstance() {
    return getInstance(null);
  }

  public static TemplateCopyManager getInstance(String db_Type) {
    TemplateCopyManager tcm = null;
    String pkName = db_Type;
    try {
      if (pkName == null) {
        pkName = DEFAULT_DATABASE;
      }
      // Loaded as net.zalrovia.manager.<dbType>.TemplateCopyManager; returns null if loading
      // fails.
      tcm = (TemplateCopyManager) Class.forName(
          "net.zalrovia.manager." + pkName + ".TemplateCopyManager").newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return tcm;
  }

  /**
   * 公用的复制方法
   *
   * @param ids 待复制的模板id
   * @param classId 目标类别id
   * @param temps 待复制的模板
   * @param sCopy 源 TemplateCopyManager
   * @param isKeepId 是否保持id不变
   * @return int 错误代码
   */
  public int copyTemplate(String ids, int classId, Template[] temps, TemplateCopyManager sCopy,
                          boolean isKeepId) {
    int stateCode = 0;
    // Copying through the same manager is a local copy; any other source counts as an import,
    // which keeps template names and also copies action definitions.
    boolean isImport = this == sCopy ? false : true;
    int newTempId = 0;
    int oldTempId = 0;
    StringBuffer addIds = new StringBuffer();
    String sql = "Insert Into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,"
        +
        "DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,Status,AddDataRetrRule,"
        +
        "IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,"
        +
        "BindingMode,ImportSource) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    if (temps != null && temps.length > 0) {
      for (int i = 0; i < temps.length; i++) {
        // With isKeepId the source id is reused; otherwise getNextTemplateId must return a
        // positive id, and 0 or -1 ends the loop with -1.
        if (isKeepId) {
          newTempId = temps[i].getTemp_Id();
        }
        else {
          newTempId = getNextTemplateId();
          if (newTempId <= 0) {
            stateCode = -1;
            break;
          }
        }
        // The old id is saved before the template object is changed in place, because it is still
        // needed to read the source's fields and actions; the caller's array ends up holding the
        // new ids, class and names.
        oldTempId = temps[i].getTemp_Id();
        temps[i].setTemp_Id(newTempId);
        // A class id of -1 keeps each template's own class.
        if (classId != -1) {
          temps[i].setClass_Id(classId);
        }
        // Example: a template named Report becomes Report_复制 on a local copy and stays Report on
        // import.
        temps[i].setTemplateName(temps[i].getTemplateName() + (isImport == true ? "" : "_复制"));
        stateCode = copyNewTemplate(temps[i], sql, oldTempId);
        if (stateCode != -1 && isImport) {
          stateCode = copyTemplateAction(oldTempId, newTempId, sCopy);
        }
        if (stateCode == -1) {
          break;
        }
        // addIds builds a comma list such as 105,106, the format deleteTemplate accepts.
        if (addIds.length() > 0) {
          addIds.append(",");
        }
        addIds.append(newTempId);
        stateCode = copyTemplateField(oldTempId, newTempId, sCopy);
        if (stateCode == -1) {
          break;
        }
      }
    }
    // Cleanup runs only when something was recorded, and removes those templates with their
    // fields, list entries and actions in one transaction.
    if (stateCode == -1 && addIds.length() > 0) {
      this.deleteTemplate(addIds.toString());
    }
    return stateCode;
  }

  /**
   * Returns null rather than an empty array when the template has no actions; a query error is
   * printed and rethrown as RuntimeException.
   */
  private TemplateActionBean[] getTemplateActionBean(int temp_Id) {
    TemplateActionBean[] tabs = null;
    String sql = "select * from TemplateActionDefine_sys where Temp_Id=" + temp_Id;
    ArrayList list = new ArrayList();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        TemplateActionBean tab = new TemplateActionBean();
        tab.setTemp_Id(rs.getInt("Temp_Id"));
        tab.setId(rs.getInt("Id"));
        tab.setActionType(rs.getInt("Action_Type"));
        tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
        list.add(tab);
      }
      if (list.size() > 0) {
        tabs = new TemplateActionBean[list.size()];
        tabs = (TemplateActionBean[]) list.toArray(tabs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return tabs;
  }

  /**
   * 复制事件定义
   *
   * @param oldTempId int
   * @param newTempId int
   * @param sCopy TemplateCopyManager
   * @return int
   */
  protected int copyTemplateAction(int oldTempId, int newTempId, TemplateCopyManager sCopy) {
    int stateCode = 0;
    PreparedStatement ps = null;
    try {
      // Called on the source manager, which Java allows for a private method of the same class, so
      // actions are read from the source connection and inserted through this one.
      TemplateActionBean[] tabs = sCopy.getTemplateActionBean(oldTempId);
      if (tabs != null) {
        String insertSql =
            "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
        ps = TemplateCopyManager.this.conn.prepareStatement(insertSql);
        // Each action keeps its own Id, type and class; only Temp_Id moves to the new template,
        // and a RuntimeException from the read lands in the catch below as -1.
        for (int i = 0; i < tabs.length; i++) {
          ps.setInt(1, newTempId);
          ps.setInt(2, tabs[i].getId());
          ps.setInt(3, tabs[i].getActionType());
          ps.setString(4, StringTools.ifNull(tabs[i].getActionClass()));
          ps.execute();
        }

      }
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
   * 对为一个字节数组内部的模板id进行替换操作
   *
   * @param content byte[]
   * @param orgTemp_Id int 原先的模板id
   * @param newTemp_Id int 新的模板id
   * @return byte[]
   * @throws Exception
   */
  protected byte[] replaceContent(byte[] content, int orgTemp_Id, int newTemp_Id) throws
      Exception {
    // Null or empty content is returned as is.
    if (content != null && content.length != 0) {
      String strContent = new String(content, saveEncoding);
      // The lookahead (?!\\d) prevents partial matches: copying template 12 to 40 turns bind_12
      // into bind_40 but leaves bind_123 unchanged.
      strContent = strContent.replaceAll("bind_" + orgTemp_Id + "(?!\\d)", "bind_" + newTemp_Id);
      return strContent.getBytes(saveEncoding);
    }
    return content;
  }

  protected abstract int copyNewTemplate(Template temp, String sql, int oldTempId);

  /**
   * 根据特制id得到一组template对象
   *
   * @param Ids 以逗号分隔的id串
   * @return Template[]
   */
  public Template[] getTemplateByIds(String Ids) {
    Template[] tls = null;
    Vector vec = new Vector();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      // Ids is placed straight into the IN clause after checkKeyword; the result is null for no
      // rows or any failure, otherwise templates in the order the database returns them.
      checkKeyword(Ids);
      String sql = "select * from TemplateDefine_sys where Temp_Id in(" + Ids + ")";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        vec.add(getTemplateFromResultSet(rs));
      }
      if (vec.size() > 0) {
        tls = new Template[vec.size()];
        tls = (Template[]) vec.toArray(tls);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return tls;
  }

  /**
   * 得到数据模板设置类实例。
   *
   * @param rs
   * @throws Exception
   * @return Template
   */
  protected abstract Template getTemplateFromResultSet(ResultSet rs) throws Exception;

  /**
   * 得到查询最大模板id的sql
   *
   * @return String
   */
  protected abstract String getMaxTemplateIdSql();

  /**
   * 复制栏位定义
   *
   * @param oldTemp_Id int
   * @param newTemp_Id int
   * @param sCopy TemplateCopyManager
   * @return int
   */
  private int copyTemplateField(int oldTemp_Id, int newTemp_Id, TemplateCopyManager sCopy) {
    int stateCode = 0;
    String sql =
        "Insert into TemplateFieldDefine_sys (Temp_Id,Id,Field_Id,Add_Field_Id,DisChinaName,FormCtrltype,"
        +
        "FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput,IsParameter,IsCodeItem,AssisAlias,"
        +
        "DisplayStyle,Example,RoleId,PrintCell,DisplayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    PreparedStatement ps = null;
    TemplateField[] fields = null;
    try {
      // The source's fields are read through the source manager; a RuntimeException from that read
      // returns -1 before anything is inserted.
      fields = sCopy.getTemplateFields(oldTemp_Id);
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
      return -1;
    }
    // A template without fields counts as success and returns 0.
    if (fields != null && fields.length > 0) {
      try {
        ps = conn.prepareStatement(sql);
        for (int i = 0; i < fields.length; i++) {
          // Only Temp_Id changes; each field's Id and all other values are copied as read.
          fields[i].setTemp_Id(newTemp_Id);
          ps.setInt(1, fields[i].getTemp_Id());
          ps.setInt(2, fields[i].getId());
          ps.setInt(3, fields[i].getField_Id());
          ps.setInt(4, fields[i].getAddField_Id());
          ps.setString(5, fields[i].getDisChinaName());
          ps.setString(6, fields[i].getFormCtrlType());
          ps.setString(7, fields[i].getFormCtrlName());
          ps.setString(8, fields[i].getFieldAlias());
          ps.setString(9, fields[i].getAddFieldAlias());
          // UseMethod is held as a single character, so appending "" turns it back into a
          // one-character string for the column.
          ps.setString(10, fields[i].getUseMethod() + "");
          ps.setString(11, fields[i].getOperator());
          ps.setInt(12, fields[i].getIsMustInput());
          ps.setInt(13, fields[i].getIsParameter());
          ps.setInt(14, fields[i].getCodeItem());
          ps.setString(15, fields[i].getAssisAlias());
          ps.setString(16, fields[i].getDisplayStyle());
          ps.setString(17, fields[i].getExample());
          ps.setString(18, fields[i].getRoleId());
          ps.setString(19, fields[i].getPrintCell());
          ps.setInt(20, fields[i].getDisplayOrder());
          // Rows are inserted one at a time, so a failure partway leaves earlier fields in place
          // until copyTemplate's cleanup removes them by Temp_Id.
          ps.execute();
        }
      }
      catch (Exception ex) {
        stateCode = -1;
        ex.printStackTrace();
      }
      finally {
        ConnectionManager.close(ps);
      }
    }
    return stateCode;
  }

  /**
   * 得到模版中指定的栏位项
   *
   * @param temp_Id 模版id
   * @return TemplateField[] 返回栏位的集合
   */
  protected TemplateField[] getTemplateFields(int temp_Id) {
    // Returns null instead of an empty array when the template has no fields.
    Statement smt = null;
    ResultSet rs = null;
    TemplateField[] fields = null;
    Vector vFields = new Vector();
    try {
      smt = conn.createStatement();
      rs =
          smt.executeQuery("select * from TemplateFieldDefine_sys where Temp_Id=" +
                           temp_Id);
      while (rs.next()) {
        TemplateField field = getTemplateFieldFromResult(rs);
        vFields.add(field);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Rethrown unchecked so that copyTemplateField can tell a failed read from a template with
      // no fields.
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    if (vFields.size() > 0) {
      fields = new TemplateField[vFields.size()];
      fields = (TemplateField[]) vFields.toArray(fields);
    }

    return fields;
  }

  private TemplateField getTemplateFieldFromResult(ResultSet rs) throws Exception {
    TemplateField field = new TemplateField();
    field.setTemp_Id(rs.getInt("Temp_Id"));
    field.setId(rs.getInt("Id"));
    field.setField_Id(rs.getInt("Field_Id"));
    field.setAddField_Id(rs.getInt("Add_Field_Id"));
    field.setDisChinaName(StringTools.ifNull(rs.getString("DisChinaName")));
    field.setFormCtrlType(StringTools.ifNull(rs.getString("FormCtrltype")));
    field.setFormCtrlName(StringTools.ifNull(rs.getString("FormCtrlName")));
    field.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
    field.setAddFieldAlias(StringTools.ifNull(rs.getString("Add_FieldAlias")));
    // Only the first character of UseMethod is kept; an empty value makes charAt(0) throw, which
    // fails the whole field read.
    field.setUseMethod(StringTools.ifNull(rs.getString("UseMethod")).charAt(0));
    field.setOperator(StringTools.ifNull(rs.getString("Operator")));
    field.setIsMustInput(rs.getInt("IsMustInput"));
    field.setIsParameter(rs.getInt("IsParameter"));
    field.setIsCodeItem(rs.getInt("IsCodeItem"));
    field.setAssisAlias(StringTools.ifNull(rs.getString("AssisAlias")));
    field.setDisplayStyle(StringTools.ifNull(rs.getString("DisplayStyle")));
    field.setExample(StringTools.ifNull(rs.getString("Example")));
    field.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
    field.setPrintCell(StringTools.ifNull(rs.getString("PrintCell")));
    field.setDisplayOrder(rs.getInt("DisplayOrder"));
    return field;
  }

  /**
   * 获得当前模版id的最大值
   *
   * @return int 失败时返回-1
   */
  private int getNextTemplateId() {
    Statement smt = null;
    ResultSet rs = null;
    int idValue = -1;
    try {
      smt = conn.createStatement();
      // The value in the column labelled Id is returned as is, and copyTemplate uses it directly
      // as the new template id, so the dialect query has to yield an unused id.
      rs = smt.executeQuery(getMaxTemplateIdSql());
      if (rs.next()) {
        idValue = rs.getInt("Id");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(smt);
    }
    // Stays -1 when the query fails or returns no row, which copyTemplate treats as failure.
    return idValue;
  }

  /**
   * 删除用的方法
   *
   * @param tempId 需要删除的模板id，以逗号分隔
   * @return int 正确返回0，否则返回-1
   */
  private int deleteTemplate(String tempId) {
    // Only digit lists such as 7 or 7,12,30 pass; anything else returns -1 without touching the
    // database.
    if (tempId == null || !tempId.matches("\\d+(,\\d+)*")) {
      return -1;
    }
    int stateCode = 0;
    String templateSql = "delete from TemplateDefine_sys where Temp_Id in(" + tempId + ")";
    String fieldSql = "delete from TemplateFieldDefine_sys where Temp_Id in(" + tempId + ")";
    String listTemplateSql = "delete from ListTemplate_sys where Temp_Id in(" + tempId + ")";
    String actionSql = "delete from TemplateActionDefine_sys where Temp_Id in(" + tempId + ")";
    Statement stmt = null;
    try {
      // The four deletes run in one transaction, so a template and its field, list and action rows
      // are removed together or, after rollback, not at all.
      conn.setAutoCommit(false);
      stmt = conn.createStatement();
      stmt.execute(templateSql);
      stmt.execute(fieldSql);
      stmt.execute(listTemplateSql);
      stmt.execute(actionSql);
      conn.commit();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
      try {
        // A failure during rollback is ignored, so the method still returns -1.
        conn.rollback();
      }
      catch (Exception e) {
      }
    }
    finally {
      // Auto-commit is restored in every path, because the connection is shared with this
      // manager's other methods.
      ConnectionManager.setAutoCommit(conn, true);
      ConnectionManager.close(stmt);
    }
    return stateCode;
  }

}
