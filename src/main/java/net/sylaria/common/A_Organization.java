/*
 * Base class for an organization as a permission entity, whose identifier and single tagged
 * attribute pair both come from the subclass's org id.
 */
package net.sylaria.common;

/**
 * <p>功能：用户的特性的构造类</p>
 * <p>功能描述：用户都是存在于某个组织结构中的，根据组织结构的特性来抽象出组织结构类</p>
 * <p>在此处只简单的提供了组织结构的名称，ID属性</p>
 * 
 */
public abstract class A_Organization extends A_Entity implements I_Entity,
		I_CommonConstant {
	/**
	 * 获得机构ID
	 * 
	 * @return 机构ID
	 */
	public abstract String getOrgId();
	
	/**
	 * 获得机构名称 
	 * 
	 * @return 机构名称
	 */
	public abstract String getOrgName();
	
	public int getEntityType() {
		// Uses the same type code as A_Role, so only the tag in getAttrPairs tells the two apart.
		return 2;
	}
	/**
	 * 获取自定义属性对
	 * @return
	 */
	public String[][] getAttrPairs() {
		String[][] temp = new String[1][2];
		temp[0][0] = getOrgId();
		// Tag "3" marks an organization, the same tag A_UserProfile gives a user's org id.
		temp[0][1] = "3";
		return temp;
	}
	
	public String getIdentifier() {
		return getOrgId();
	}
}
