/*
 * Holds one business table definition as a serializable bean: id, eglName, oldTableName, cnnName,
 * describle, alias, an SQL statement, tab type and an existTable flag, each stored and returned
 * unchanged.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

/**
 * 业务表定义（UserTableDefine_sys 的一行）。
 */
public class TableDefine implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  private String eglName;
  /**
   * Kept apart from eglName, so the two can hold different values at once; nothing here keeps them
   * in step.
   */
  private String oldTableName;
  private String cnnName;
  private String describle;
  private String alias;
  /**
   * Stored as plain text; nothing here parses or runs it.
   */
  private String sqlStatement;
  private int tabType;
  /**
   * Starts false, so isExistTable returns false until setExistTable(true) is called.
   */
  private boolean existTable;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setEglName(String eglName)
  {
    this.eglName = eglName;
  }

  public String getEglName()
  {
    return eglName;
  }

  public void setOldTableName(String oldTableName)
  {
    this.oldTableName = oldTableName;
  }

  public String getOldTableName()
  {
    return oldTableName;
  }

  public void setCnnName(String cnnName)
  {
    this.cnnName = cnnName;
  }

  public String getCnnName()
  {
    return cnnName;
  }

  public void setDescrible(String describle)
  {
    this.describle = describle;
  }

  public String getDescrible()
  {
    return describle;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setSqlStatement(String sqlStatement)
  {
    this.sqlStatement = sqlStatement;
  }

  public String getSqlStatement()
  {
    return sqlStatement;
  }

  public void setTabType(int tabType)
  {
    this.tabType = tabType;
  }

  public int getTabType()
  {
    return tabType;
  }

  public void setExistTable(boolean existTable)
  {
    this.existTable = existTable;
  }

  public boolean isExistTable()
  {
    return existTable;
  }
}
