/*
 * Holds one template definition as a serializable bean: its ids and name, stored and compiled
 * content as byte arrays, data retrieval rules, component and variable definitions, access, login
 * and status settings, and the roleId and rowRight strings. Each field has a plain setter and
 * getter that store and return the value unchanged, except mobileTemplate, which is read only as a
 * flag through isMobileTemplate. Nothing here validates values or ties one field to another.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 模板定义（TemplateDefine_sys 的一行）。
 */
public class Template implements Serializable
{
  /**
   * Fixed at 1, so adding or removing fields will not make deserialization of older serialized
   * instances fail a version check; compatibility has to be judged by hand.
   */
  private static final long serialVersionUID = 1L;

  private int temp_Id;
  private int class_Id;
  private String templateName;
  private String accessMethod;
  /**
   * The array passed to the setter is kept and handed back by the getter without a copy, so
   * changes made through either reference show through to the other; it may be null.
   */
  private byte[] htmlContent;
  private String dataRetrRule;
  private String componentDefine;
  private String variableDefine;
  private String inputParameter;
  /**
   * Defaults to 0 when unset; stored as given with no check for negative values.
   */
  private int cacheTime;
  private String accessCondition;
  private int status;
  private String addDataRetrRule;
  private String submitTarget;
  private String formular;
  private int itemTypePosition;
  /**
   * Shared the same way as htmlContent: the array itself is stored and returned, never copied.
   */
  private byte[] compileContent;
  /**
   * Text, unlike the int role ids of Role and RoleMember, so values are stored as given without
   * parsing.
   */
  private String roleId;
  private String rowRight;
  private String appName;
  /**
   * An int with no range check; it is 0 when the setter is never called.
   */
  private int isNeedLogin;
  private boolean dataBinding;
  /**
   * Zero by default; any nonzero value, e.g. 1 or 2, makes isMobileTemplate return true.
   */
  private int mobileTemplate;

  public void setTemp_Id(int temp_Id)
  {
    this.temp_Id = temp_Id;
  }

  public int getTemp_Id()
  {
    return temp_Id;
  }

  public void setClass_Id(int class_Id)
  {
    this.class_Id = class_Id;
  }

  public int getClass_Id()
  {
    return class_Id;
  }

  public void setTemplateName(String templateName)
  {
    this.templateName = templateName;
  }

  public String getTemplateName()
  {
    return templateName;
  }

  public void setAccessMethod(String accessMethod)
  {
    this.accessMethod = accessMethod;
  }

  public String getAccessMethod()
  {
    return accessMethod;
  }

  public void setHtmlContent(byte[] htmlContent)
  {
    this.htmlContent = htmlContent;
  }

  public byte[] getHtmlContent()
  {
    return htmlContent;
  }

  public void setDataRetrRule(String dataRetrRule)
  {
    this.dataRetrRule = dataRetrRule;
  }

  public String getDataRetrRule()
  {
    return dataRetrRule;
  }

  public void setComponentDefine(String componentDefine)
  {
    this.componentDefine = componentDefine;
  }

  public String getComponentDefine()
  {
    return componentDefine;
  }

  public void setVariableDefine(String variableDefine)
  {
    this.variableDefine = variableDefine;
  }

  public String getVariableDefine()
  {
    return variableDefine;
  }

  public void setInputParameter(String inputParameter)
  {
    this.inputParameter = inputParameter;
  }

  public String getInputParameter()
  {
    return inputParameter;
  }

  public void setCacheTime(int cacheTime)
  {
    this.cacheTime = cacheTime;
  }

  public int getCacheTime()
  {
    return cacheTime;
  }

  public void setAccessCondition(String accessCondition)
  {
    this.accessCondition = accessCondition;
  }

  public String getAccessCondition()
  {
    return accessCondition;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }

  public void setAddDataRetrRule(String addDataRetrRule)
  {
    this.addDataRetrRule = addDataRetrRule;
  }

  public String getAddDataRetrRule()
  {
    return addDataRetrRule;
  }

  public void setSubmitTarget(String submitTarget)
  {
    this.submitTarget = submitTarget;
  }

  public String getSubmitTarget()
  {
    return submitTarget;
  }

  public void setFormular(String formular)
  {
    this.formular = formular;
  }

  public String getFormular()
  {
    return formular;
  }

  public void setItemTypePosition(int itemTypePosition)
  {
    this.itemTypePosition = itemTypePosition;
  }

  public int getItemTypePosition()
  {
    return itemTypePosition;
  }

  public void setCompileContent(byte[] compileContent)
  {
    this.compileContent = compileContent;
  }

  public byte[] getCompileContent()
  {
    return compileContent;
  }

  public void setRoleId(String roleId)
  {
    this.roleId = roleId;
  }

  public String getRoleId()
  {
    return roleId;
  }

  public void setRowRight(String rowRight)
  {
    this.rowRight = rowRight;
  }

  public String getRowRight()
  {
    return rowRight;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setIsNeedLogin(int isNeedLogin)
  {
    this.isNeedLogin = isNeedLogin;
  }

  public int getIsNeedLogin()
  {
    return isNeedLogin;
  }

  public void setDataBinding(boolean dataBinding)
  {
    this.dataBinding = dataBinding;
  }

  public boolean isDataBinding()
  {
    return dataBinding;
  }

  public void setMobileTemplate(int mobileTemplate)
  {
    this.mobileTemplate = mobileTemplate;
  }

  /**
   * True when the template is a mobile (entrance) template.
   */
  public boolean isMobileTemplate()
  {
    return mobileTemplate != 0;
  }
}
