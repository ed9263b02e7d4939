/*
 * A serializable bean for one resource row placed in a tree by parentId and a string hierarchy
 * code. Most fields are set through setters, and the two helpers at the end derive the code length
 * and the parent's code from hierarchy alone, returning 0 or an empty string rather than failing
 * when it is null.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 资源（ResourceDefine 表的一行）。
 */
public class Resource implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * Held alongside hierarchy; nothing in this class checks that the two agree.
   */
  private int parentId;
  private String name;
  private String hierarchy;
  private String url;
  private String resourceIcon;
  private String accessMethod;
  private String creator;
  /**
   * A creation time held as a string, not as a Date, so no format is checked.
   */
  private String createTime;
  private String systemMark;
  /**
   * Plain int with no range check; 0 when never set.
   */
  private int isApp;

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

  public void setUrl(String url)
  {
    this.url = url;
  }

  public void setResourceIcon(String resourceIcon)
  {
    this.resourceIcon = resourceIcon;
  }

  public void setAccessMethod(String accessMethod)
  {
    this.accessMethod = accessMethod;
  }

  public void setCreator(String creator)
  {
    this.creator = creator;
  }

  public void setCreateTime(String createTime)
  {
    this.createTime = createTime;
  }

  public void setSystemMark(String systemMark)
  {
    this.systemMark = systemMark;
  }

  public void setIsApp(int isApp)
  {
    this.isApp = isApp;
  }

  /**
   * Length of the hierarchy code (3 characters per level).
   */
  public int getHierarchyLen()
  {
    // A null code counts as length 0. Example: 002001 gives 6.
    return hierarchy == null ? 0 : hierarchy.length();
  }

  /**
   * Hierarchy code of the parent node: the hierarchy without its last 3 characters.
   */
  public String getParentHierarchy()
  {
    // Null, or a code of 3 characters or fewer, yields the empty string, never null.
    if (hierarchy == null || hierarchy.length() <= 3)
    {
      return "";
    }
    // Example: 002001004 yields 002001.
    return hierarchy.substring(0, hierarchy.length() - 3);
  }
}
