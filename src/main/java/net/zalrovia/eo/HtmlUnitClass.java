/*
 * A serializable bean for one node of the unit class tree. Each node stores both a parentId and a
 * string hierarchy code, and the two helper methods at the end derive the length and the parent's
 * code from that string alone.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 组件化单元分类（HtmlUnitClassDefine_sys 的一行）。
 */
public class HtmlUnitClass implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * Kept alongside hierarchy; nothing here checks that the two agree.
   */
  private int parentId;
  private String type;
  private String name;
  private String hierarchy;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setParentId(int parentId)
  {
    this.parentId = parentId;
  }

  public int getParentId()
  {
    return parentId;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setHierarchy(String hierarchy)
  {
    this.hierarchy = hierarchy;
  }

  public String getHierarchy()
  {
    return hierarchy;
  }

  /**
   * Length of the hierarchy code (3 characters per level).
   */
  public int getHierarchyLen()
  {
    // A null code counts as length 0, so callers can compare depths without a null check.
    return hierarchy == null ? 0 : hierarchy.length();
  }

  /**
   * Hierarchy code of the parent node: the hierarchy without its last 3 characters.
   */
  public String getParentHierarchy()
  {
    // Null, or a code of 3 characters or fewer, has no parent and yields the empty string, so
    // callers never get null.
    if (hierarchy == null || hierarchy.length() <= 3)
    {
      return "";
    }
    // Example: 001002003 yields 001002, which is 6 characters long.
    return hierarchy.substring(0, hierarchy.length() - 3);
  }
}
