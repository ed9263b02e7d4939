/*
 * Holds one permission type of a resource as a plain serializable bean: a resource id, a sequence
 * id, a right bit, a display name and a right class, each set and read through a matching accessor
 * with no checks.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 资源的权限类型（ResRightTypeDefine 表的一行）。
 */
public class ResourceRightType implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int resourceId;
  private int sequenceId;
  private int rightBit;
  private String rightName;
  private int rightClass;

  public void setResourceId(int resourceId)
  {
    this.resourceId = resourceId;
  }

  public int getResourceId()
  {
    return resourceId;
  }

  public void setSequenceId(int sequenceId)
  {
    this.sequenceId = sequenceId;
  }

  public int getSequenceId()
  {
    return sequenceId;
  }

  /**
   * Stored as given; nothing here checks that the value is a single bit or fits any range.
   */
  public void setRightBit(int rightBit)
  {
    this.rightBit = rightBit;
  }

  public int getRightBit()
  {
    return rightBit;
  }

  public void setRightName(String rightName)
  {
    this.rightName = rightName;
  }

  public String getRightName()
  {
    return rightName;
  }

  public void setRightClass(int rightClass)
  {
    this.rightClass = rightClass;
  }

  public int getRightClass()
  {
    return rightClass;
  }
}
