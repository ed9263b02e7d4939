/*
 * Holds one user's membership of a role as a serializable bean with a role id, user id, login id,
 * user name and hierarchy name, each stored as given with no checks.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 角色成员：角色中的一个用户及其所在机构路径。
 */
public class RoleMember implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int roleId;
  private int userId;
  private String loginId;
  private String userName;
  private String hierarchyName;

  public void setRoleId(int roleId)
  {
    this.roleId = roleId;
  }

  public void setUserId(int userId)
  {
    this.userId = userId;
  }

  public void setLoginId(String loginId)
  {
    this.loginId = loginId;
  }

  public String getLoginId()
  {
    return loginId;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public void setHierarchyName(String hierarchyName)
  {
    this.hierarchyName = hierarchyName;
  }

  public String getHierarchyName()
  {
    return hierarchyName;
  }
}
