/*
 * Holds one action attached to a template as a serializable bean: the template id, its own id, an
 * action type and an action class name, each stored and returned unchanged.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 模板动作（TemplateActionDefine_sys 的一行）。
 */
public class TemplateActionBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int temp_Id;
  private int id;
  private int actionType;
  /**
   * Kept as text only; nothing here loads or checks the named class.
   */
  private String actionClass;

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

  public void setActionType(int actionType)
  {
    this.actionType = actionType;
  }

  public int getActionType()
  {
    return actionType;
  }

  public void setActionClass(String actionClass)
  {
    this.actionClass = actionClass;
  }

  public String getActionClass()
  {
    return actionClass;
  }
}
