/*
 * Holds one field definition of a business table as a serializable bean: names, type, length and
 * precision, check and add rules, a null flag, code item, display order, state and an inTable
 * flag. Setters and getters store and return values unchanged, and inTable is the only field with
 * a start value other than the Java default.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

/**
 * 业务表字段定义（UserTableField_sys 的一行）。
 */
public class FieldDefine implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Both id and tableId are 0 until set; nothing here ties tableId to a TableDefine.
   */
  private int id;
  private int tableId;
  private String eglFieldName;
  private String cnFieldName;
  private String fieldType;
  private int fieldLength;
  /**
   * Kept apart from fieldLength as a separate int; nothing here checks that one fits the other.
   */
  private int precision;
  private String checkStr;
  /**
   * Text rather than a flag, so callers compare the stored string themselves.
   */
  private String isSysField;
  private String addRule;
  /**
   * An int, not a boolean; 0 when unset.
   */
  private int isMayNull;
  /**
   * Text here, while TemplateField keeps its code item as an int.
   */
  private String codeItem;
  private int displayOrder;
  private int state;
  /**
   * Starts true, so isInTable returns true unless setInTable(false) is called.
   */
  private boolean inTable = true;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setTableId(int tableId)
  {
    this.tableId = tableId;
  }

  public int getTableId()
  {
    return tableId;
  }

  public void setEglFieldName(String eglFieldName)
  {
    this.eglFieldName = eglFieldName;
  }

  public String getEglFieldName()
  {
    return eglFieldName;
  }

  public void setCnFieldName(String cnFieldName)
  {
    this.cnFieldName = cnFieldName;
  }

  public String getCnFieldName()
  {
    return cnFieldName;
  }

  public void setFieldType(String fieldType)
  {
    this.fieldType = fieldType;
  }

  public String getFieldType()
  {
    return fieldType;
  }

  public void setFieldLength(int fieldLength)
  {
    this.fieldLength = fieldLength;
  }

  public int getFieldLength()
  {
    return fieldLength;
  }

  public void setPrecision(int precision)
  {
    this.precision = precision;
  }

  public int getPrecision()
  {
    return precision;
  }

  public void setCheckStr(String checkStr)
  {
    this.checkStr = checkStr;
  }

  public String getCheckStr()
  {
    return checkStr;
  }

  public void setIsSysField(String isSysField)
  {
    this.isSysField = isSysField;
  }

  public String getIsSysField()
  {
    return isSysField;
  }

  public void setAddRule(String addRule)
  {
    this.addRule = addRule;
  }

  public String getAddRule()
  {
    return addRule;
  }

  public void setIsMayNull(int isMayNull)
  {
    this.isMayNull = isMayNull;
  }

  public int getIsMayNull()
  {
    return isMayNull;
  }

  public void setCodeItem(String codeItem)
  {
    this.codeItem = codeItem;
  }

  public String getCodeItem()
  {
    return codeItem;
  }

  public void setDisplayOrder(int displayOrder)
  {
    this.displayOrder = displayOrder;
  }

  public int getDisplayOrder()
  {
    return displayOrder;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public void setInTable(boolean inTable)
  {
    this.inTable = inTable;
  }

  public boolean isInTable()
  {
    return inTable;
  }
}
