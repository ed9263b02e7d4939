/*
 * Holds a table name and tab type fixed by the constructor; with no setters, an instance never
 * changes after creation.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

/**
 * 外部数据源中的一张表或视图（tabType 0 表，1 视图）。
 */
public class ImportTable implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String tableName;
  private int tabType;

  public ImportTable(String tableName, int tabType)
  {
    this.tableName = tableName;
    this.tabType = tabType;
  }

  public String getTableName()
  {
    return tableName;
  }

  public int getTabType()
  {
    return tabType;
  }
}
