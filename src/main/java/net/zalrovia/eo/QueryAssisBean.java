/*
 * A serializable bean for one query-assist definition tied to a template id, with plain setters
 * and getters and no logic.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询辅助定义（QueryAssisDefine_sys 的一行）。
 */
public class QueryAssisBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * Same kind of template id that CustomTempQueryBean holds in temp_Id.
   */
  private int tempId;
  private String assisName;
  private String description;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setTempId(int tempId)
  {
    this.tempId = tempId;
  }

  public int getTempId()
  {
    return tempId;
  }

  public void setAssisName(String assisName)
  {
    this.assisName = assisName;
  }

  public String getAssisName()
  {
    return assisName;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }
}
