/*
 * Serializable bean for one right mapping, filled row by row by PermissionWriterManager and
 * written back by it. The three constants name the mapping kinds that the mappingType field can
 * hold.
 */
package net.gartania.call.eo;

import java.io.Serializable;

/**
 * 按记录绑定的权限映射（RightMappingDefine_sys 的一行）。
 */
public class RightMappingBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Key used by the update and delete in PermissionWriterManager. The update uses it only in its
   * where clause, so the guid itself is never changed there.
   */
  private String guid;
  private String itemId;
  /**
   * Stored as given, and bound as an int in both insert and update.
   */
  private int rightBit;
  /**
   * The lookup treats -1 as any type. A stored type of -1 therefore cannot be matched on its own.
   */
  private int mappingType;
  /**
   * Looked up as a pair with mappingKey1, and both must match exactly.
   */
  private String mappingKey;
  private String mappingKey1;

  /** 模板的权限映射 */
  public static final int MAPPINGTYPE_TEMPLATE = 1;
  /** 查询列表列的查看权限映射 */
  public static final int MAPPINGTYPE_LISTFIELD_VIEW = 2;
  /** 查询列表列的链接权限映射 */
  public static final int MAPPINGTYPE_LISTFIELD_LINK = 3;

  public void setGuid(String guid)
  {
    this.guid = guid;
  }

  public String getGuid()
  {
    return guid;
  }

  public void setItemId(String itemId)
  {
    this.itemId = itemId;
  }

  public String getItemId()
  {
    return itemId;
  }

  public void setRightBit(int rightBit)
  {
    this.rightBit = rightBit;
  }

  public int getRightBit()
  {
    return rightBit;
  }

  public void setMappingType(int mappingType)
  {
    this.mappingType = mappingType;
  }

  public int getMappingType()
  {
    return mappingType;
  }

  public void setMappingKey(String mappingKey)
  {
    this.mappingKey = mappingKey;
  }

  public String getMappingKey()
  {
    return mappingKey;
  }

  public void setMappingKey1(String mappingKey1)
  {
    this.mappingKey1 = mappingKey1;
  }

  public String getMappingKey1()
  {
    return mappingKey1;
  }
}
