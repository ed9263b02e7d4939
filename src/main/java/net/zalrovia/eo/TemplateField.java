/*
 * Holds one field of a template definition plus prefix, middle and suffix HTML, an event string
 * and the control name used for input checks. Every string setter that maps null to "" belongs to
 * a field that also starts as "", so those getters never return null, while the three HTML fields
 * and validCtrlName start as null. A few methods derive values: isCodeItem and isSystemCode test
 * codeItem and assisAlias, insertMiddleHtml builds middleHtml by putting new text in front, and
 * getValidCtrlName falls back to the form control name.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.gartania.engine.common.SystemCodeParser;

/**
 * 模板字段定义（TemplateFieldDefine_sys 的一行），及设计器编译时附加在字段上的html与事件。
 * 与运行时的 net.gartania.engine.TemplateField 不同。
 */
public class TemplateField implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int temp_Id;
  private int id;
  private int field_Id;
  private int addField_Id;
  private String fieldAlias = "";
  private String addFieldAlias = "";
  private String disChinaName = "";
  private String formCtrlType = "";
  private String formCtrlName = "";
  /**
   * Starts as the character '1' until setUseMethod changes it.
   */
  private char useMethod = '1';
  private String operator = "";
  private int isMustInput;
  private int isParameter;
  /**
   * Written through setIsCodeItem and read both as the raw int and as the isCodeItem flag.
   */
  private int codeItem;
  private String assisAlias = "";
  private String displayStyle = "";
  private String example = "";
  private String roleId = "";
  private String printCell = "";
  private int displayOrder;
  private String fieldType = "";
  /**
   * Starts null, as do suffixHtml and middleHtml, so callers of the HTML getters must allow for
   * null.
   */
  private String prefixHtml;
  private String suffixHtml;
  private String middleHtml;
  private String eventString = "";
  private int insertEvent;
  /**
   * Stays null until setValidCtrlName is called with a value; while null, getValidCtrlName returns
   * formCtrlName, which is never null.
   */
  private String validCtrlName;
  private boolean needCompileValid = true;

  public void setTemp_Id(int temp_Id)
  {
    this.temp_Id = temp_Id;
  }

  public int getTemp_Id()
  {
    return temp_Id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setField_Id(int field_Id)
  {
    this.field_Id = field_Id;
  }

  public int getField_Id()
  {
    return field_Id;
  }

  public void setAddField_Id(int addField_Id)
  {
    this.addField_Id = addField_Id;
  }

  public int getAddField_Id()
  {
    return addField_Id;
  }

  public void setFieldAlias(String fieldAlias)
  {
    // Mapping null to "" keeps fieldAlias non-null, which callers comparing or concatenating it
    // can rely on.
    this.fieldAlias = fieldAlias == null ? "" : fieldAlias;
  }

  public String getFieldAlias()
  {
    return fieldAlias;
  }

  public void setAddFieldAlias(String addFieldAlias)
  {
    this.addFieldAlias = addFieldAlias == null ? "" : addFieldAlias;
  }

  public String getAddFieldAlias()
  {
    return addFieldAlias;
  }

  public void setDisChinaName(String disChinaName)
  {
    this.disChinaName = disChinaName == null ? "" : disChinaName;
  }

  public String getDisChinaName()
  {
    return disChinaName;
  }

  public void setFormCtrlType(String formCtrlType)
  {
    this.formCtrlType = formCtrlType == null ? "" : formCtrlType;
  }

  public String getFormCtrlType()
  {
    return formCtrlType;
  }

  public void setFormCtrlName(String formCtrlName)
  {
    this.formCtrlName = formCtrlName == null ? "" : formCtrlName;
  }

  public String getFormCtrlName()
  {
    return formCtrlName;
  }

  public void setUseMethod(char useMethod)
  {
    this.useMethod = useMethod;
  }

  public char getUseMethod()
  {
    return useMethod;
  }

  public void setOperator(String operator)
  {
    this.operator = operator == null ? "" : operator;
  }

  public String getOperator()
  {
    return operator;
  }

  public void setIsMustInput(int isMustInput)
  {
    this.isMustInput = isMustInput;
  }

  public int getIsMustInput()
  {
    return isMustInput;
  }

  public void setIsParameter(int isParameter)
  {
    this.isParameter = isParameter;
  }

  public int getIsParameter()
  {
    return isParameter;
  }

  public void setAssisAlias(String assisAlias)
  {
    this.assisAlias = assisAlias == null ? "" : assisAlias;
  }

  public String getAssisAlias()
  {
    return assisAlias;
  }

  public void setDisplayStyle(String displayStyle)
  {
    this.displayStyle = displayStyle == null ? "" : displayStyle;
  }

  public String getDisplayStyle()
  {
    return displayStyle;
  }

  public void setExample(String example)
  {
    this.example = example == null ? "" : example;
  }

  public String getExample()
  {
    return example;
  }

  public void setRoleId(String roleId)
  {
    this.roleId = roleId == null ? "" : roleId;
  }

  public String getRoleId()
  {
    return roleId;
  }

  public void setPrintCell(String printCell)
  {
    this.printCell = printCell == null ? "" : printCell;
  }

  public String getPrintCell()
  {
    return printCell;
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
    this.fieldType = fieldType == null ? "" : fieldType;
  }

  public String getFieldType()
  {
    return fieldType;
  }

  public String getPrefixHtml()
  {
    return prefixHtml;
  }

  public String getSuffixHtml()
  {
    return suffixHtml;
  }

  public String getMiddleHtml()
  {
    return middleHtml;
  }

  public void setEventString(String eventString)
  {
    this.eventString = eventString == null ? "" : eventString;
  }

  public String getEventString()
  {
    return eventString;
  }

  public void setInsertEvent(int insertEvent)
  {
    this.insertEvent = insertEvent;
  }

  public int getInsertEvent()
  {
    return insertEvent;
  }

  public boolean isNeedCompileValid()
  {
    return needCompileValid;
  }

  /**
   * IsCodeItem column: 1 when the field is stored as a code item.
   */
  public void setIsCodeItem(int codeItem)
  {
    this.codeItem = codeItem;
  }

  public int getCodeItem()
  {
    return codeItem;
  }

  public boolean isCodeItem()
  {
    // Any nonzero value counts, e.g. 1 or -1 both give true; 0, the default, gives false.
    return codeItem != 0;
  }

  /**
   * True when the assistance alias names a system code (date, user, organization ...).
   */
  public boolean isSystemCode()
  {
    // A null, empty or all-space alias returns false before any parser is built, e.g. "  " gives
    // false.
    if (assisAlias == null || assisAlias.trim().equals(""))
    {
      return false;
    }
    // A new parser is built on each call, and any code type other than -1 counts as a system code.
    return new SystemCodeParser().getSystemCodeType(assisAlias) != -1;
  }

  /**
   * Puts html in front of the middle html (the options of a select).
   */
  public void insertMiddleHtml(String html)
  {
    // A null argument is ignored so that concatenation does not turn it into the text "null"
    // inside middleHtml.
    if (html == null)
    {
      return;
    }
    // New text goes in front: with middleHtml "B" and html "A" the result is "AB"; the first call
    // just stores html.
    middleHtml = middleHtml == null ? html : html + middleHtml;
  }

  public void setValidCtrlName(String validCtrlName)
  {
    this.validCtrlName = validCtrlName;
  }

  /**
   * Name of the form element the input check applies to: the form control name unless a
   * component has put another element in its place.
   */
  public String getValidCtrlName()
  {
    // With formCtrlName "f1" and no valid control name set, "f1" comes back; after
    // setValidCtrlName("f2") the result is "f2".
    return validCtrlName == null ? formCtrlName : validCtrlName;
  }
}
