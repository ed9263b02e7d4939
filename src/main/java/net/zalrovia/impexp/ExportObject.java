/*
 * Holds one node of an export tree as a serializable bean with string id, parent id, name and
 * hierarchy.
 */
package net.zalrovia.impexp;

import java.io.Serializable;

/**
 * 导出资源树的一个节点（数据表、分类、组件化单元、查询列表等）。
 */
public class ExportObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String id = "";
  private String parentId = "";
  private String name = "";
  private String hierarchy = "";

  public void setId(String id)
  {
    // All four setters map null to "" and each field starts as "", so no getter ever returns null.
    this.id = id == null ? "" : id;
  }

  public String getId()
  {
    return id;
  }

  public void setParentId(String parentId)
  {
    this.parentId = parentId == null ? "" : parentId;
  }

  public String getParentId()
  {
    return parentId;
  }

  public void setName(String name)
  {
    this.name = name == null ? "" : name;
  }

  public String getName()
  {
    return name;
  }

  public void setHierarchy(String hierarchy)
  {
    this.hierarchy = hierarchy == null ? "" : hierarchy;
  }

  public String getHierarchy()
  {
    return hierarchy;
  }
}
