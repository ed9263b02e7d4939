/*
 * A serializable bean for one code definition, with plain setters and getters and no logic.
 * Besides its own columns it carries the GUID and name of its code class, so a definition can be
 * shown with its class without holding a CodeClassBean.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 代码定义（代码定义表的一行，如 NativeCodeDefine_sys）。
 */
public class CodeDefine implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * An int key, unlike the String id of AssInputRegister.
   */
  private int id;
  private String cnName;
  private int codeType;
  private String alias;
  private String mainAlias;
  private String xmlUrl;
  /**
   * Plain int with no range check here; stays 0 when never set.
   */
  private int modiStatus;
  /**
   * Paired with className below; nothing here checks that the two belong together.
   */
  private String classGuid;
  private String className;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setCnName(String cnName)
  {
    this.cnName = cnName;
  }

  public String getCnName()
  {
    return cnName;
  }

  public void setCodeType(int codeType)
  {
    this.codeType = codeType;
  }

  public int getCodeType()
  {
    return codeType;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setMainAlias(String mainAlias)
  {
    this.mainAlias = mainAlias;
  }

  public String getMainAlias()
  {
    return mainAlias;
  }

  public void setXmlUrl(String xmlUrl)
  {
    this.xmlUrl = xmlUrl;
  }

  public String getXmlUrl()
  {
    return xmlUrl;
  }

  public void setModiStatus(int modiStatus)
  {
    this.modiStatus = modiStatus;
  }

  public int getModiStatus()
  {
    return modiStatus;
  }

  public void setClassGuid(String classGuid)
  {
    this.classGuid = classGuid;
  }

  public String getClassGuid()
  {
    return classGuid;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getClassName()
  {
    return className;
  }
}
