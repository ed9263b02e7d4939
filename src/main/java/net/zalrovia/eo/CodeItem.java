/*
 * A serializable bean for one code item: id, code string, name, int type and two further strings,
 * with plain setters and getters and no logic.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 代码项（代码项表的一行，如 CommonCodeItem_sys）。
 */
public class CodeItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Numeric row key, separate from the code string below.
   */
  private int id;
  private String code;
  private String itemName;
  private int itemType;
  private String pyName;
  /**
   * Held as text; stays null when never set.
   */
  private String deptCode;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setCode(String code)
  {
    this.code = code;
  }

  public String getCode()
  {
    return code;
  }

  public void setItemname(String itemName)
  {
    this.itemName = itemName;
  }

  public String getItemName()
  {
    return itemName;
  }

  public void setItemType(int itemType)
  {
    this.itemType = itemType;
  }

  public int getItemType()
  {
    return itemType;
  }

  public void setPyName(String pyName)
  {
    this.pyName = pyName;
  }

  public String getPyName()
  {
    return pyName;
  }

  public void setDeptCode(String deptCode)
  {
    this.deptCode = deptCode;
  }

  public String getDeptCode()
  {
    return deptCode;
  }
}
