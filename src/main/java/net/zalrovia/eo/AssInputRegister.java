/*
 * A serializable bean with plain setters and getters and no logic, carrying one registration that
 * ties a code to its definition and item tables, with an int department-relation flag.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 代码辅助输入注册（AssisInputRegister_sys 的一行）：代码定义表与代码项表的对应。
 */
public class AssInputRegister implements Serializable
{
  /**
   * Fixed at 1 so serialized instances stay readable while the field set is unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Key is a String here, while CodeDefine and CodeItem use int ids.
   */
  private String id;
  private String alias;
  private String cnName;
  private String cnTableName;
  private String tableName;
  private String itemTableName;
  /**
   * An int, not a boolean, and no range is checked, so whatever int the caller sets is kept.
   */
  private int isDeptRelative;

  public void setId(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setCnName(String cnName)
  {
    this.cnName = cnName;
  }

  public String getCnName()
  {
    return cnName;
  }

  public void setCnTableName(String cnTableName)
  {
    this.cnTableName = cnTableName;
  }

  public String getCnTableName()
  {
    return cnTableName;
  }

  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public String getTableName()
  {
    return tableName;
  }

  public void setItemTableName(String itemTableName)
  {
    this.itemTableName = itemTableName;
  }

  public void setIsDeptRelative(int isDeptRelative)
  {
    this.isDeptRelative = isDeptRelative;
  }

  public int getIsDeptRelative()
  {
    return isDeptRelative;
  }
}
