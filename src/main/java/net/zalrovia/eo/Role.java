/*
 * Holds one role as a serializable bean with an int role id, a text role id, the id of its role
 * class, a name, a system mark and a description; every accessor stores or returns its value
 * unchanged except getRoleID.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 角色（RoleDefine 表的一行，带所属角色分类）。
 */
public class Role implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int roleId;
  /**
   * Differs from roleId only in letter case; it stays null until setRoleID is called, and while it
   * is null getRoleID falls back to the int id, e.g. roleId 7 gives "7".
   */
  private String roleID;
  private int roleClassId;
  private String roleName;
  private String systemMark;
  private String description;

  public void setRoleClassId(int roleClassId)
  {
    this.roleClassId = roleClassId;
  }

  public int getRoleClassId()
  {
    return roleClassId;
  }

  public void setRoleName(String roleName)
  {
    this.roleName = roleName;
  }

  public String getRoleName()
  {
    return roleName;
  }

  public void setSystemMark(String systemMark)
  {
    this.systemMark = systemMark;
  }

  public String getSystemMark()
  {
    return systemMark;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  public void setRoleId(int roleId)
  {
    this.roleId = roleId;
  }

  public int getRoleId()
  {
    return roleId;
  }

  public void setRoleID(String roleID)
  {
    this.roleID = roleID;
  }

  /**
   * The role id as text: the value given to setRoleID, else the int role id.
   */
  public String getRoleID()
  {
    return roleID == null ? String.valueOf(roleId) : roleID;
  }
}
