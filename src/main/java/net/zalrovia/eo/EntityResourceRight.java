package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 资源可授予的权限：资源的权限类型与当前操作员可授予的权限位掩码。
 */
public class EntityResourceRight implements Serializable
{
  private static final long serialVersionUID = 1L;

  private ResourceRightType[] rightTypes;
  private int rightBit;

  /**
   * @param types the right types of the resource (may be null)
   * @param rightBit the bits the operator may grant
   */
  public EntityResourceRight(ResourceRightType[] types, int rightBit)
  {
    this.rightTypes = types == null ? new ResourceRightType[0] : types;
    this.rightBit = rightBit;
  }

  /**
   * The right types whose bit the operator may grant; never null.
   */
  public ResourceRightType[] getRightTypes()
  {
    int count = 0;
    for (int i = 0; i < rightTypes.length; i++)
    {
      if (isCanGrant(rightTypes[i].getRightBit()))
      {
        count++;
      }
    }
    ResourceRightType[] types = new ResourceRightType[count];
    count = 0;
    for (int i = 0; i < rightTypes.length; i++)
    {
      if (isCanGrant(rightTypes[i].getRightBit()))
      {
        types[count++] = rightTypes[i];
      }
    }
    return types;
  }

  public int getRightBit()
  {
    return rightBit;
  }

  /**
   * True when every bit of bit is in the grantable mask.
   */
  public boolean isCanGrant(int bit)
  {
    return (rightBit & bit) == bit;
  }
}
