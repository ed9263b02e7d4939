/*
 * A serializable bean for one link parameter of a query list column, with plain setters and
 * getters and no logic. The listId and listFieldId pair names the column that owns the link, and
 * linkId tells apart the parameters of that column.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询列表列的链接参数（ListLinkItem_sys 的一行）。
 */
public class ListLinkItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int listId;
  private int listFieldId;
  private int linkId;
  /**
   * Source field of the parameter, given both by id and by alias.
   */
  private int fieldId;
  private String fieldAlias;
  /**
   * Name under which the parameter is passed.
   */
  private String listParamName;
  /**
   * Plain int code with no range check; 0 when never set.
   */
  private int paraType;

  public void setListId(int listId)
  {
    this.listId = listId;
  }

  public int getListId()
  {
    return listId;
  }

  public void setListFieldId(int listFieldId)
  {
    this.listFieldId = listFieldId;
  }

  public int getListFieldId()
  {
    return listFieldId;
  }

  public void setLinkId(int linkId)
  {
    this.linkId = linkId;
  }

  public int getLinkId()
  {
    return linkId;
  }

  public void setFieldId(int fieldId)
  {
    this.fieldId = fieldId;
  }

  public int getFieldId()
  {
    return fieldId;
  }

  public void setFieldAlias(String fieldAlias)
  {
    this.fieldAlias = fieldAlias;
  }

  public String getFieldAlias()
  {
    return fieldAlias;
  }

  public void setListParamName(String listParamName)
  {
    this.listParamName = listParamName;
  }

  public String getListParamName()
  {
    return listParamName;
  }

  public void setParaType(int paraType)
  {
    this.paraType = paraType;
  }

  public int getParaType()
  {
    return paraType;
  }
}
