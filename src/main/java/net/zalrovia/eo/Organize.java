/*
 * A serializable bean for one organization row. The unit is located in the tree by both a parentId
 * and a string hierarchy code, and the two helpers at the end work on the string alone: one gives
 * its length, and the other cuts off the last level to get the parent's code. Contact details and
 * the level are held as plain strings, while the type and state are ints.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 组织机构（Organization 表的一行）。
 */
public class Organize implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int organizeId;
  /**
   * Held alongside hierarchy; nothing in this class checks that the two agree.
   */
  private int parentId;
  private String name;
  private String hierarchy;
  /**
   * type and state are plain int codes with no range check; both stay 0 when never set.
   */
  private int type;
  private String principal;
  private String linkman;
  private String contact;
  private String address;
  /**
   * Kept as text, not a number.
   */
  private String organLevel;
  private String description;
  private int state;

  public void setOrganizeId(int organizeId)
  {
    this.organizeId = organizeId;
  }

  public int getOrganizeId()
  {
    return organizeId;
  }

  public void setParentId(int parentId)
  {
    this.parentId = parentId;
  }

  public int getParentId()
  {
    return parentId;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setHierarchy(String hierarchy)
  {
    this.hierarchy = hierarchy;
  }

  public String getHierarchy()
  {
    return hierarchy;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void setPrincipal(String principal)
  {
    this.principal = principal;
  }

  public String getPrincipal()
  {
    return principal;
  }

  public void setLinkman(String linkman)
  {
    this.linkman = linkman;
  }

  public String getLinkman()
  {
    return linkman;
  }

  public void setContact(String contact)
  {
    this.contact = contact;
  }

  public String getContact()
  {
    return contact;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public String getAddress()
  {
    return address;
  }

  public void setOrganLevel(String organLevel)
  {
    this.organLevel = organLevel;
  }

  public String getOrganLevel()
  {
    return organLevel;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  /**
   * Length of the hierarchy code (3 characters per level).
   */
  public int getHierarchyLen()
  {
    // A null code counts as length 0. Example: 001005 gives 6, that is two levels.
    return hierarchy == null ? 0 : hierarchy.length();
  }

  /**
   * Hierarchy code of the parent node: the hierarchy without its last 3 characters.
   */
  public String getParentHierarchy()
  {
    // Null, or a code of 3 characters or fewer, such as a top-level 001, yields the empty string,
    // never null.
    if (hierarchy == null || hierarchy.length() <= 3)
    {
      return "";
    }
    // Example: 001005 yields 001.
    return hierarchy.substring(0, hierarchy.length() - 3);
  }
}
