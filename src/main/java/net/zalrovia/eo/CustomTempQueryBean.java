/*
 * A serializable bean for one query-assist input that links a template field to a query list
 * column. It holds each side as a pair of int ids plus display names for the field, column,
 * template and list, so a row can be shown without further lookups. The class has no logic.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询辅助的输入项（QueryAssisInput_sys 的一行，带模板字段与列表字段名称）。
 */
public class CustomTempQueryBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  private int seqId;
  /**
   * Together with tempField_Id this identifies the template field.
   */
  private int temp_Id;
  private int tempField_Id;
  /**
   * Together with listField_Id this identifies the list column; the pair has the same shape as
   * ListItem's listId and listFieldId.
   */
  private int list_Id;
  private int listField_Id;
  /**
   * Names are held apart from the ids above; nothing here keeps them in step.
   */
  private String tempFieldName;
  private String listFieldName;
  private String templateName;
  private String queryListName;

  public void setId(int id)
  {
    this.id = id;
  }

  public void setSeqId(int seqId)
  {
    this.seqId = seqId;
  }

  public int getSeqId()
  {
    return seqId;
  }

  public void setTemp_Id(int temp_Id)
  {
    this.temp_Id = temp_Id;
  }

  public int getTemp_Id()
  {
    return temp_Id;
  }

  public void setTempField_Id(int tempField_Id)
  {
    this.tempField_Id = tempField_Id;
  }

  public int getTempField_Id()
  {
    return tempField_Id;
  }

  public void setList_Id(int list_Id)
  {
    this.list_Id = list_Id;
  }

  public int getList_Id()
  {
    return list_Id;
  }

  public void setListField_Id(int listField_Id)
  {
    this.listField_Id = listField_Id;
  }

  public int getListField_Id()
  {
    return listField_Id;
  }

  public void setTempFieldName(String tempFieldName)
  {
    this.tempFieldName = tempFieldName;
  }

  public String getTempFieldName()
  {
    return tempFieldName;
  }

  public void setListFieldName(String listFieldName)
  {
    this.listFieldName = listFieldName;
  }

  public String getListFieldName()
  {
    return listFieldName;
  }

  public void setTemplateName(String templateName)
  {
    this.templateName = templateName;
  }

  public String getTemplateName()
  {
    return templateName;
  }

  public void setQueryListName(String queryListName)
  {
    this.queryListName = queryListName;
  }

  public String getQueryListName()
  {
    return queryListName;
  }
}
