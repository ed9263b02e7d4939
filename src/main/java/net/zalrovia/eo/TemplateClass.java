/*
 * Holds one node of a template class tree as a serializable bean with id, parent id, name and
 * hierarchy code, each stored and returned unchanged, with no check that parent id and hierarchy
 * agree.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 模板分类（TemplateClassDefine_sys 的一行）。
 */
public class TemplateClass implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  private int parentId;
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
}
