/*
 * Builds Oracle INSERT and UPDATE text for a table image and stores it in operateSQL; initTableSQL
 * picks the builder from actionType (0 insert, 1 update, 2 the inherited getDelStatement). Both
 * builders first check the system fields, then walk allFields in enumeration order. Each ordinary
 * column is written as '?' and numbered with setUsingIndex, so a later binding step can match
 * values to placeholders. Fields of type 64 and 32 are written as Empty_Blob() and Empty_Clob()
 * and get no parameter index.
 */
package net.gartania.engine.oracle;

import java.util.Enumeration;
import java.util.Hashtable;

import net.gartania.engine.TableField;
import net.sylaria.util.Configuration;

public class TableObject extends net.gartania.engine.TableObject implements Cloneable {
  private static final long serialVersionUID = -1L;
  /**
   * 向表映像中加入一个域
   *
   * @param tableField 域
   */
  public void add2(TableField tableField) {
    // Type 32 is the type the builders below write as Empty_Clob(), so the flag is raised before
    // the superclass stores the field.
    if (tableField.getFieldType() == 32) {
      isIncludeCLobField = true;
    }

    super.add2(tableField);
  }

  /**
   * 生成UPDATE语句，结果存入operateSQL
   */
  protected void getUpdateSQLStatement() throws Exception {
    StringBuffer sqlStr = new StringBuffer("");
    boolean isHaveField = false;
    Enumeration tableEnum = allFields.elements();
    TableField theField = null;
    Hashtable sysFields = new Hashtable();
    int index = 0;

    if ( (sysLength() == 0) && (length() == 0))
      return;

    sqlStr.append("update " + getTableName() + " set ");

    for (int i = 0; i < sysLength(); i++) {
      theField = this.getSysField(i);
      // Only system fields with a nonzero status are checked. A repeated name aborts. A blank
      // value is an error for update or delete; otherwise it switches the object to insert mode
      // and ends the check.
      if (theField.getStatus() != 0) {
        if (sysFields.containsKey(theField.getFieldName())) {
          throw new Exception("系统定义错误，");
        }
        sysFields.put(theField.getFieldName(), " ");

        if (this.getSysField(i).getFieldValue().trim().equals("")) {
          if ( (this.actionType == 1) ||
              (this.actionType == 2)
              ) {
            throw new Exception(
                "系统错误，修改/删除状态的所有系统字段必须赋值！");
          } else {
            this.setActionType(0);
            break;
          }
        }
      }
    }

    while (tableEnum.hasMoreElements()) {
      theField = (TableField) tableEnum.nextElement();
      // System fields go only into the WHERE clause, and fields with status 0 are left out of SET.
      if ( (theField.getStatus() == 0) || (theField.isSystemField()))
        continue;
      if (isHaveField)
        sqlStr.append(",");
      if (theField.getFieldType() == 64) {
        sqlStr.append(theField.getFieldName() + "=Empty_Blob()");
      }
      else if (theField.getFieldType() == 32) {
        sqlStr.append(theField.getFieldName() + "=Empty_Clob()");
      }
      else {
        sqlStr.append(theField.getFieldName() + "=?");
        index++;
        theField.setUsingIndex(index);
      }
      isHaveField = true;
    }


    // With no SET parameter and no LOB field the statement has nothing to change, so state is set
    // to 0; the text is still stored below.
    if ( (index == 0) && !isHaveBlobField() && !isHaveClobField()) {
      if (Configuration.getInstance().isDebug()) {
        System.out.println("Log: 表[" + this.getBusinessName() +
                           "]没有任何修改字段");
      }
      this.state = 0;
    }

    // WHERE parameters continue the numbering after SET: two SET fields take 1 and 2, then two
    // non-empty system fields become 'where k1=? and k2=?' bound at 3 and 4. Empty system fields
    // are left out of the condition.
    int x = 0;
    for (int i = 0; i < sysLength(); i++) {
      if (this.getSysField(i).isEmptyValue()) {
        continue;
      }

      if (x == 0) {
        sqlStr.append(" where " + this.getSysField(i).getFieldName() +
                      "=?");
        this.getSysField(i).setUsingIndex(++index);
      }
      else {
        sqlStr.append(" and " + this.getSysField(i).getFieldName() +
                      "=?");
        this.getSysField(i).setUsingIndex(++index);
      }
      x++;
    }

    this.operateSQL = sqlStr.toString();
  }

  /**
   * 生成INSERT语句，结果存入operateSQL
   */
  protected void getInsertSQLStatement() throws Exception {
    StringBuffer sqlStr = new StringBuffer("");
    boolean isHaveField = false;
    Enumeration tableEnum = allFields.elements();
    TableField theField = null;
    Hashtable sysFields = new Hashtable();
    int index = 0;

    StringBuffer insertParameter = new StringBuffer();

    if ( (sysLength() == 0) && (length() == 0))
      return;

    sqlStr.append("insert into " + getTableName() + " (");

    for (int i = 0; i < sysLength(); i++) {
      theField = this.getSysField(i);
      if (theField.getStatus() != 0) {
        if (sysFields.containsKey(theField.getFieldName())) {
          throw new Exception("系统定义错误，");
        }
        sysFields.put(theField.getFieldName(), " ");

        if (this.getSysField(i).isEmptyValue()) {
          if ( (this.actionType == 1) ||
              (this.actionType == 2)
              ) {
            throw new Exception(
                "系统错误，修改/删除状态的所有系统字段必须赋值！");
          } else {
            this.setActionType(0);
            break;
          }
        }
      }
    }

    // Unlike UPDATE, every field with nonzero status gets a column, system fields included, and
    // the values list is built in step. For example, columns id,name,doc with doc of type 32 give
    // values(?,?,Empty_Clob()), with id bound at 1 and name at 2.
    while (tableEnum.hasMoreElements()) {
      theField = (TableField) tableEnum.nextElement();
      if (theField.getStatus() == 0) {
        continue;
      }

      if (isHaveField) {
        sqlStr.append(",");
      }
      sqlStr.append(theField.getFieldName());

      if (isHaveField) {
        insertParameter.append(",");
      }
      if (theField.getFieldType() == 64) {
        insertParameter.append("Empty_Blob()");
      }
      else if (theField.getFieldType() == 32) {
        insertParameter.append("Empty_Clob()");
      }
      else {
        insertParameter.append("?");
        index++;
        theField.setUsingIndex(index);
      }

      isHaveField = true;
    }

    // If no column took a parameter (only LOB columns, or none), operateSQL becomes an empty
    // string rather than a partial statement.
    if (index > 0) {
      sqlStr.append(") values(").append(insertParameter);
      sqlStr.append(")");
    } else {
      sqlStr = new StringBuffer();
    }

    this.operateSQL = sqlStr.toString();
  }

  /**
   * Renders a field as a SQL literal: type 2 is wrapped in single quotes, types 1 and 256 are
   * returned raw, and long-char or any other type is rejected with an exception.
   */
  private String getValue(TableField tableField) throws Exception {
    if (tableField.isLongChar()) {
      throw new Exception(tableField.getFieldName() + "的数据类型不能作为主键字段");
    }
    else if (tableField.getFieldType() == 2) {
      return "'" + tableField.getFieldValue() + "'";
    }
    else if ( (tableField.getFieldType() == 1) ||
             (tableField.getFieldType() == 256)
             ) {
      return tableField.getFieldValue();
    }
    else
      throw new Exception(tableField.getFieldName() + "的数据类型不能作为主键字段");
  }

  /**
   * Any actionType other than 0, 1 or 2 leaves operateSQL as it was.
   */
  public void initTableSQL() throws Exception {
    if (actionType == 0) {
      this.getInsertSQLStatement();
    }
    else if (actionType == 1) {
      this.getUpdateSQLStatement();
    }
    else if (actionType == 2) {
      this.getDelStatement();
    }
  }
}
