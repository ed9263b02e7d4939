/*
 * A serializable bean that pairs an item id with the time of its last issue.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 栏目扩展信息（ResourceDefine_ext 的一行）：栏目 Id 与最后发布时间。
 */
public class ItemExtesion implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * The setter keeps the caller's Date and the getter hands back that same object, so changes made
   * to it show through.
   */
  private java.util.Date lastIssueTime;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setLastIssueTime(java.util.Date lastIssueTime)
  {
    this.lastIssueTime = lastIssueTime;
  }

  public java.util.Date getLastIssueTime()
  {
    return lastIssueTime;
  }
}
