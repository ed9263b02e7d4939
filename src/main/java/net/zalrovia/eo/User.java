/*
 * Holds one system user as a serializable bean: ids, login id, password, name, sex, organization
 * id and full name, contact data, type, date-time strings, state, admin right bits and admin
 * range. The setters and getters store and return values unchanged; getOperator is the only method
 * that derives anything, copying a subset of the fields into a fresh Operator.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.sylaria.common.Operator;

/**
 * 系统用户（SystemUser 表的一行）。日期时间以字符串保存。
 */
public class User implements Serializable
{
  /**
   * Fixed at 1, so adding or removing fields leaves it unchanged and older serialized users are
   * not rejected by the version check.
   */
  private static final long serialVersionUID = 1L;

  private int userid;
  private String loginid;
  /**
   * Kept exactly as passed in; nothing in this class transforms it, and getPassword returns the
   * same string.
   */
  private String password;
  private String name;
  private int sex;
  private int organizeid;
  private String organizeFullName;
  private String contact;
  private int userType;
  private String email;
  private String officePhone;
  private String mobile;
  private String expireDate;
  private String creator;
  private String createTime;
  private String lastlogintime;
  private int state;
  /**
   * Stored as a plain int; getOperator passes it on unchanged.
   */
  private int adminRightBit;
  private String adminRange;
  private String description;

  public void setUserid(int userid)
  {
    this.userid = userid;
  }

  public int getUserid()
  {
    return userid;
  }

  public void setLoginid(String loginid)
  {
    this.loginid = loginid;
  }

  public String getLoginid()
  {
    return loginid;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getPassword()
  {
    return password;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setSex(int sex)
  {
    this.sex = sex;
  }

  public int getSex()
  {
    return sex;
  }

  public void setOrganizeid(int organizeid)
  {
    this.organizeid = organizeid;
  }

  public int getOrganizeid()
  {
    return organizeid;
  }

  public void setOrganizeFullName(String organizeFullName)
  {
    this.organizeFullName = organizeFullName;
  }

  public String getOrganizeFullName()
  {
    return organizeFullName;
  }

  public void setContact(String contact)
  {
    this.contact = contact;
  }

  public String getContact()
  {
    return contact;
  }

  public void setUserType(int userType)
  {
    this.userType = userType;
  }

  public int getUserType()
  {
    return userType;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getEmail()
  {
    return email;
  }

  public void setOfficePhone(String officePhone)
  {
    this.officePhone = officePhone;
  }

  public String getOfficePhone()
  {
    return officePhone;
  }

  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }

  public String getMobile()
  {
    return mobile;
  }

  public void setExpireDate(String expireDate)
  {
    this.expireDate = expireDate;
  }

  public String getExpireDate()
  {
    return expireDate;
  }

  public void setCreator(String creator)
  {
    this.creator = creator;
  }

  public String getCreator()
  {
    return creator;
  }

  public void setCreateTime(String createTime)
  {
    this.createTime = createTime;
  }

  public String getCreateTime()
  {
    return createTime;
  }

  public void setLastlogintime(String lastlogintime)
  {
    this.lastlogintime = lastlogintime;
  }

  public String getLastlogintime()
  {
    return lastlogintime;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public void setAdminRightBit(int adminRightBit)
  {
    this.adminRightBit = adminRightBit;
  }

  public int getAdminRightBit()
  {
    return adminRightBit;
  }

  public void setAdminRange(String adminRange)
  {
    this.adminRange = adminRange;
  }

  public String getAdminRange()
  {
    return adminRange;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * An Operator built from this user (login id, name, type, admin bits and range, organization,
   * sex), for the admin-range checks of OrganizeManager.
   */
  public Operator getOperator()
  {
    // A new Operator is built on each call, so changes made to it do not reach this User and
    // repeated calls give separate objects.
    Operator op = new Operator();
    // The operator's user id is the login id, not the numeric userid.
    op.setUserId(loginid);
    op.setUserName(name);
    op.setSex(sex);
    op.setUserType(userType);
    op.setAdminRightBit(adminRightBit);
    // A null admin range becomes "", so the operator never gets null here.
    op.setAdminRange(adminRange == null ? "" : adminRange);
    // The int organization id is passed as text, e.g. 12 becomes "12".
    op.setUserOrgId(String.valueOf(organizeid));
    // Email, phones, state, password and dates are not copied into the operator.
    return op;
  }
}
