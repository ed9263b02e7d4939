/*
 * Holds a logged-in user's profile: login name, organisation, roles, admin flags, language and
 * free-form attributes. Attribute keys are lowercased on both write and read, and setUserName and
 * setUserId also copy their values into that map. Role identifiers are kept alongside the role
 * objects and drive isContainRole. The admin checks all derive from userType, where -1 marks a
 * super admin and the lowest bit marks an admin.
 */
package net.sylaria.common;

import java.util.HashMap;

import net.sylaria.util.Configuration;

public class Operator
    extends A_UserProfile
{
  private static final long serialVersionUID = 1L;

  public static final String ATTRIBUTE_EMAIL = "Email"; // 邮件地址

  private String name = "";
  private long loginTime;
  private String loginid = "";
  private int sex;
  private String orgId = "";
  private A_Organization organize;
  private boolean isCheck = false;
  private String message = "";
  private A_Role[] roleSet;
  private String[] roleId;
  private int userType;
  private int adminRightBit;
  private String adminRange = "";

  private String[] adminHierarchy;
  private int currentRoleId = -1;
  private String orgName;

  /**
   * Keys are stored lowercase, so getAttribute("LoginId") finds the value that setUserId stored
   * under "loginid".
   */
  private HashMap atrributes = new HashMap();
  /**
   * Read from the Configuration singleton when the object is created, and setLanguage overrides
   * it.
   */
  private String language = Configuration.getInstance().getLanguage();
  private String userAgentType = "0";

  /**
   * The name must not be null, because it is lowercased before it is stored.
   */
  public void setAttribute(String name, String value)
  {
    atrributes.put(name.toLowerCase(), value);
  }

  /**
   * A null or blank name returns null without a lookup.
   */
  public String getAttribute(String name)
  {
    if (atrributes != null && name != null && !name.trim().equals(""))
    {
      return (String) atrributes.get(name.toLowerCase());
    }
    return null;
  }

  /**
   * 获取用户的名称。
   * @return String
   */
  public String getUserName()
  {
    return this.name == null ? "" : this.name;
  }

  /**
   * 设置用户的名字。
   * @param name String
   */
  public void setUserName(String name)
  {
    this.name = name;
    atrributes.put("name", name);
  }

  /**
   * 判定某个角色是否赋给某用户
   */
  public boolean isContainRole(String roleId)
  {
    // Compares each stored identifier with case-sensitive equals, and gives false when no
    // identifiers have been set.
    boolean isContains = false;
    if (this.roleId != null)
    {
      for (int i = 0; i < this.roleId.length; i++)
      {
        if (this.roleId[i].equals(roleId))
        {
          isContains = true;
          break;
        }
      }
    }
    return isContains;
  }

  /**
   * 获取用户的标识，这是登录系统时的登录名称。
   * @return String
   */
  public String getUserId()
  {
    return loginid;

  }

  /**
   * 设置用户的登录名称。
   * @param loginid String
   */
  public void setUserId(String loginid)
  {
    this.loginid = loginid;
    atrributes.put("loginid", loginid);
  }

  /**
   * 返回用户的角色，这是相对登录系统的用户而言
   * @return A_Role[]
   */
  public A_Role[] getRole()
  {
    return this.roleSet;
  }

  /**
   * 设置用户的角色
   * @param roles A_Role[]
   */
  public void setRole(A_Role[] roles)
  {
    this.roleSet = roles;
    // Identifiers are derived only while roleId is still null. With roles whose identifiers are
    // "a" and "b", roleId becomes ["a","b"], but a later call with other roles leaves those
    // identifiers unchanged, as does an earlier setRoleID.
    if (this.roleId == null && this.roleSet != null)
    {
      this.roleId = new String[roleSet.length];
      for (int x = 0; x < roleSet.length; x++)
      {
        this.roleId[x] = roleSet[x].getIdentifier();
      }
    }
  }

  public void setRoleID(String[] roleIds)
  {
    this.roleId = roleIds;
  }

  /**
   * Splits on commas without trimming, so "a,b" gives ["a","b"] and "a, b" gives ["a"," b"]; a
   * null argument keeps the current identifiers.
   */
  public void setRoleID(String roleIds)
  {
    if (roleIds != null)
    {
      this.roleId = roleIds.split(",");
    }
  }

  public String[] getRoleID()
  {
    return this.roleId;
  }

  public int getCurrentRoleId()
  {
    return currentRoleId;
  }

  public void setCurrentRoleId(int currentRoleId)
  {
    this.currentRoleId = currentRoleId;
  }

  /**
   * 获取全路径 组织标识
   * @return String
   */
  public String getFullOrgId()
  {
    return null;
  }

  /**
   * 获取该用户的所属的组织或部门（即用户处于该组织或部门中）。
   * @return A_Organization
   */
  public A_Organization getOrganization()
  {
    return this.organize;
  }

  /**
   * 获取用户的组织或部门标识（即用户处于该组织或部门中的标识）。
   * @return String
   */
  public String getUserOrgId()
  {
    return this.orgId;
  }

  /**
   * 修改用户的组织或部门标识，这个标识必须与ORG中的某一个组织或部门的标识相对应。
   * @param orgId String
   */
  public void setUserOrgId(String orgId)
  {
    this.orgId = orgId;
  }

  public boolean getIsCheck()
  {
    return this.isCheck;
  }

  public void setIsCheck(boolean value)
  {
    this.isCheck = value;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String msg)
  {
    this.message = msg;
  }

  public long getLoginTime()
  {
    return loginTime;
  }

  public void setLoginTime(long loginTime)
  {
    this.loginTime = loginTime;
  }

  public int getSex()
  {
    return sex;
  }

  public void setSex(int sex)
  {
    this.sex = sex;
  }

  public int getUserType()
  {
    return userType;
  }

  public void setUserType(int userType)
  {
    this.userType = userType;
  }

  /**
   * A super admin gets 0xFFFFFF, with all of the low 24 bits set, whatever value was stored.
   */
  public int getAdminRightBit()
  {
    if (isSuperAdminUser())
    {
      return 0xFFFFFF;
    }
    else
    {
      return this.adminRightBit;
    }
  }

  public void setAdminRightBit(int adminRightBit)
  {
    this.adminRightBit = adminRightBit;
  }

  public String getAdminRange()
  {
    return adminRange;
  }

  public void setAdminRange(String adminRange)
  {
    this.adminRange = adminRange;
  }

  public String[] getAdminHierarchy()
  {
    return adminHierarchy;
  }

  public void setAdminHierarchy(String[] adminHierarchy)
  {
    this.adminHierarchy = adminHierarchy;
  }

  public boolean isSuperAdminUser()
  {
    if (this.userType == -1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * A userType of 1 or 3 qualifies through the lowest bit, and 2 does not; -1 qualifies through
   * isSuperAdminUser and also has that bit set.
   */
  public boolean isAdminUser()
  {
    if (isSuperAdminUser() || (this.userType & 1) == 1)
    {
      return true;
    }
    return false;
  }

  /**
   * By case: a user without the lowest bit, such as userType 2, gets false. An ordinary admin such
   * as userType 1 gets true only with a non-empty adminRange. A super admin (-1) has the lowest
   * bit set, so it gets true even with an empty range.
   */
  public boolean isHaveAdminRange()
  {
    if (!(isSuperAdminUser()) &&
        (this.userType & 1) == 1 &&
        (this.adminRange == null || this.adminRange.equals("")))
    {
      return false;
    }

    if ( (this.userType & 1) != 1)
    {
      return false;
    }

    return true;
  }

  public String getOrgName()
  {
    return orgName;
  }

  public void setOrgName(String orgName)
  {
    this.orgName = orgName;
  }

  public void setLanguage(String language)
  {
    this.language = language;
  }

  public String getLanguage()
  {
    return language;
  }

  /**
   * The value is stored as text, so 2 becomes "2", and the initial value is "0".
   */
  public void setUserAgentType(int userAgentType)
  {
    this.userAgentType = userAgentType + "";
  }

  public String getUserAgentType()
  {
    return userAgentType;
  }
}
