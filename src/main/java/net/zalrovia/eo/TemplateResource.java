/*
 * Collects what is exported with a template as a serializable bean: the component definition text,
 * a ComponentParser, and arrays of list ids, HTML units, table ids and a two-dimensional array of
 * field verify ids, each stored and returned unchanged.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.gartania.engine.control.io.ComponentParser;

/**
 * 模板关联的资源（导出用）：组件定义、查询列表、组件化单元、数据表与字段校验规则。
 */
public class TemplateResource implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String componentDefine;
  /**
   * Stored by reference; serializing this bean also writes this object whenever it is set.
   */
  private ComponentParser componentParser;
  /**
   * Every array here starts null and is stored and returned without copying, so the caller and
   * this bean share it.
   */
  private String[] listId;
  private String[] htmlUnit;
  private String[] tableId;
  private String[][] fieldVerifyId;

  public void setComponentDefine(String componentDefine)
  {
    this.componentDefine = componentDefine;
  }

  public String getComponentDefine()
  {
    return componentDefine;
  }

  public void setComponentParser(ComponentParser componentParser)
  {
    this.componentParser = componentParser;
  }

  public ComponentParser getComponentParser()
  {
    return componentParser;
  }

  public void setListId(String[] listId)
  {
    this.listId = listId;
  }

  public String[] getListId()
  {
    return listId;
  }

  public void setHtmlUnit(String[] htmlUnit)
  {
    this.htmlUnit = htmlUnit;
  }

  public String[] getHtmlUnit()
  {
    return htmlUnit;
  }

  public void setTableId(String[] tableId)
  {
    this.tableId = tableId;
  }

  public String[] getTableId()
  {
    return tableId;
  }

  public void setFieldVerifyId(String[][] fieldVerifyId)
  {
    this.fieldVerifyId = fieldVerifyId;
  }

  public String[][] getFieldVerifyId()
  {
    return fieldVerifyId;
  }
}
