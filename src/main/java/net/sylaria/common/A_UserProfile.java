/*
 * Base class for a user as a permission entity, with subclasses supplying user, role and
 * organization data. getAttrPairs flattens these into id/tag rows, tagging the user "1", each role
 * "2" and the organization "3".
 */
package net.sylaria.common;

/**
 * 自定义的权限模块应该基于此对象来进行扩展
 */
public abstract class A_UserProfile implements I_Entity, I_CommonConstant {
	/**
	 * 获取用户的名称属性
	 * 
	 * @return 用户的名称属性
	 */
	public abstract String getUserName();

	/**
	 * 获取用户的ID属性
	 * 
	 * @return 用户的ID属性
	 */
	public abstract String getUserId();
	/**
	 * 获取用户对应的所有角色对象
	 * @return
	 */
	public abstract A_Role[] getRole();
	/**
	 * 获取用户对应的所有角色标识符（ID）
	 * @return
	 */
	public abstract String[] getRoleID();
	/**
	 * 获取用户对应的机构对象
	 * @return
	 */
	public abstract A_Organization getOrganization();
	/**
	 * 获取用户对应的机构信息
	 * @return
	 */
	public abstract String getUserOrgId();
	
	/**
	 * 获取用户对应的机构信息的全部路径
	 * @return
	 */
	public abstract String getFullOrgId();
	/**
	 * 获取实体的类型
	 * @return int
	 */
	public int getEntityType() {
		return 1;
	}

	public String getIdentifier() {
		return getUserId();
	}
	/**
	 * 获取自定义属性对
	 * @return String[][]
	 */
	public String[][] getAttrPairs() {
		int num = 0 ;
		String[][] temp = null;
		String[] roleId = null;	
		String orgId = null;
		if((orgId = getUserOrgId())!=null){
			num++;
		}
		if((roleId = getRoleID())!=null){
			num+=getRoleID().length;
		}
		
		// Holds one row for the user, one per role id, and one more if an org id exists; roles
		// {r1,r2} plus org o give num 3 and four rows.
		temp = new String[num+1][2];
		temp[0][0] = getIdentifier();
		temp[0][1] = "1";
		
		if(roleId!=null){
			for(int i=0;i<roleId.length;i++){
				temp[i+1][0] = roleId[i];
				temp[i+1][1] = "2";
			}
		}
		if(orgId!=null){
			// The org row goes in the last index, num; with the example this gives
			// [id,1],[r1,2],[r2,2],[o,3], and with no roles num is 1.
			temp[num][0] = orgId;
			temp[num][1] = "3";
		}
		
		return temp;
	}
}
