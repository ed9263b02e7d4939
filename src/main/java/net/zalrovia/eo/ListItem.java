/*
 * A serializable bean for one query list column. It holds the column's own display settings
 * together with facts about the underlying field, such as its type, alias, code item and system
 * flag, so rendering code can work from one object. The only logic is isCodeItem, which tests
 * whether a code item name is present.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询列表的列（ListItemDefine_sys 的一行，带字段类型等来自 UserTableField_sys 的信息）。
 */
public class ListItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * With listFieldId this forms the column's key; ListLinkItem and ListFieldExpression carry the
   * same pair.
   */
  private int listId;
  private int listFieldId;
  /**
   * The underlying field, referred to both by this id and by fieldAlias.
   */
  private int fieldId;
  private String fieldAlias;
  /**
   * Kept as text rather than a number; no format is checked here.
   */
  private String columnWidth;
  private String listItemName;
  private int formControl;
  /**
   * noWrap and showZeroValue are int flags with no range check; both stay 0 when never set.
   */
  private int noWrap;
  private int showZeroValue;
  /**
   * Link address and target for the column; either may stay null.
   */
  private String url;
  private String linkTarget;
  /**
   * Two separate role strings, one for the column and one for its link; this class does not
   * interpret them.
   */
  private String roleId;
  private String linkRoleId;
  /**
   * Plain int code with no range check.
   */
  private int statMethod;
  /**
   * Sort key for columns; 0 when never set.
   */
  private int displayOrder;
  /**
   * Held as a string, not an enum; any value is accepted.
   */
  private String fieldType;
  /**
   * Message text kept for display; not produced by this class.
   */
  private String errMessage;
  private String codeItem;
  private boolean systemField;
  private boolean mustInput;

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

  public void setColumnWidth(String columnWidth)
  {
    this.columnWidth = columnWidth;
  }

  public String getColumnWidth()
  {
    return columnWidth;
  }

  public void setListItemName(String listItemName)
  {
    this.listItemName = listItemName;
  }

  public String getListItemName()
  {
    return listItemName;
  }

  public void setFormControl(int formControl)
  {
    this.formControl = formControl;
  }

  public int getFormControl()
  {
    return formControl;
  }

  public void setNoWrap(int noWrap)
  {
    this.noWrap = noWrap;
  }

  public int getNoWrap()
  {
    return noWrap;
  }

  public void setShowZeroValue(int showZeroValue)
  {
    this.showZeroValue = showZeroValue;
  }

  public int getShowZeroValue()
  {
    return showZeroValue;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getUrl()
  {
    return url;
  }

  public void setLinkTarget(String linkTarget)
  {
    this.linkTarget = linkTarget;
  }

  public String getLinkTarget()
  {
    return linkTarget;
  }

  public void setRoleId(String roleId)
  {
    this.roleId = roleId;
  }

  public String getRoleId()
  {
    return roleId;
  }

  public void setLinkRoleId(String linkRoleId)
  {
    this.linkRoleId = linkRoleId;
  }

  public String getLinkRoleId()
  {
    return linkRoleId;
  }

  public void setStatMethod(int statMethod)
  {
    this.statMethod = statMethod;
  }

  public int getStatMethod()
  {
    return statMethod;
  }

  public void setDisplayOrder(int displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public int getDisplayOrder()
  {
    return displayOrder;
  }

  public void setFieldType(String fieldType)
  {
    this.fieldType = fieldType;
  }

  public String getFieldType()
  {
    return fieldType;
  }

  public void setErrMessage(String errMessage)
  {
    this.errMessage = errMessage;
  }

  public String getErrMessage()
  {
    return errMessage;
  }

  public void setSystemField(boolean systemField)
  {
    this.systemField = systemField;
  }

  public boolean isSystemField()
  {
    return systemField;
  }

  public void setMustInput(boolean mustInput)
  {
    this.mustInput = mustInput;
  }

  /**
   * The raw value is kept untrimmed; only isCodeItem trims when it tests it.
   */
  public void setCodeItem(String codeItem)
  {
    this.codeItem = codeItem;
  }

  /**
   * True when the column's field names a code item.
   */
  public boolean isCodeItem()
  {
    // Examples: null or "   " gives false, " A1 " gives true; the length test runs on the trimmed
    // string.
    return codeItem != null && codeItem.trim().length() > 0;
  }
}
