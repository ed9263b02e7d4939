/*
 * A serializable bean for one code class, keyed by a string GUID, with plain setters and getters
 * and no logic.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 代码分类（CodeClassDefine_sys 的一行）。
 */
public class CodeClassBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Same kind of value that CodeDefine holds in classGuid.
   */
  private String guid;
  private String alias;
  private String className;
  /**
   * Sort key for listing; stays 0 when never set.
   */
  private int displayOrder;

  public void setGuid(String guid)
  {
    this.guid = guid;
  }

  public String getGuid()
  {
    return guid;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getClassName()
  {
    return className;
  }

  public void setDisplayOrder(int displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public int getDisplayOrder()
  {
    return displayOrder;
  }
}
