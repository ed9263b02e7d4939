/*
 * Holds one system function entry as a serializable value set once by the constructor; there are
 * no setters, so the name and bit value, the only fields with getters, never change after
 * creation.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 系统功能项（SysItemDefine 表的一行）：管理权限位及其名称。
 */
public class SystemFunction implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private int resId;
  private int bitValue;
  private int type;
  private String icon1;
  private String icon2;
  private String description;

  public SystemFunction(String name, int resId, int bitValue, int type, String icon1, String icon2,
                        String description)
  {
    this.name = name;
    this.resId = resId;
    this.bitValue = bitValue;
    this.type = type;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.description = description;
  }

  public String getName()
  {
    return name;
  }

  public int getBitValue()
  {
    return bitValue;
  }
}
