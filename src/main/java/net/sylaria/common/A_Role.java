/*
 * Base class for a role as a permission entity, whose identifier and single tagged attribute pair
 * both come from the subclass's role id.
 */
package net.sylaria.common;

/**
 * <p>功能：用户的特性的构造类</p>
 * <p>功能描述：用户都是必须扮演某个角色的，根据角色的基本属性来抽象出角色类</p>
 * <p>在此处只简单的提供了角色的名称及角色ID属性</p>
 */
public abstract class A_Role extends A_Entity implements I_Entity, I_CommonConstant {
	/**
	 * 获得Role的名称属性
	 * @return  Role的名称属性
	 */
	public abstract String getRoleName();
	/**
	 * 获得Role的ID属性
	 * @return  Role的ID属性
	 */
	public abstract String getRoleId();
	public int getEntityType() {
		return 2;
	}
	public String getIdentifier() {
		return getRoleId();
	}
	public String[][] getAttrPairs(){
		String[][] temp = new String[1][2];
		temp[0][0] = getRoleId();
		// Tag "2" marks a role, the same tag A_UserProfile gives each of a user's role ids.
		temp[0][1] = "2";
		return temp;
	}
}
