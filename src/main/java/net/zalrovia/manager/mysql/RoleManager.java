/*
 * Builds MySQL statements for the RoleDefine and RoleClassDefine tables and runs two paged
 * lookups: the roles filed under one role class, and the users holding one role. Role-class
 * hierarchy codes grow by three characters per level, and the hierarchy builders rely on that
 * width. Both lookups follow the same path: derive an offset, run a count query, then run a LIMIT
 * query. They use the inherited connection `conn` and close their statement and result set in
 * finally.
 */
package net.zalrovia.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleMember;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;

public class RoleManager extends net.zalrovia.manager.RoleManager{
	private String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
	/**
	 * Rewrites the prefix of rows already marked with '$'. For resHierarchy "001", rows where
	 * left(hierarchy,4)='$001' match. MySQL substring is 1-based, so starting at position 5 drops
	 * '$001' and keeps the rest: "$001002" becomes newHierarchy+"002".
	 */
	protected String getOrderOneRoleClass(String resHierarchy,String newHierarchy){
		return "update RoleClassDefine set hierarchy=concat('"+newHierarchy+"',substring(hierarchy,"+(resHierarchy.length()+2)+"))"+
		" where left(hierarchy,"+(resHierarchy.length()+1)+")='"+"$"+resHierarchy+"'";
	}
	protected String getUpdateRoleClassSql(String len,String oldHierarchy){
			// Adds the '$' marker that getOrderOneRoleClass later matches. The caller supplies len
			// and an already quoted, comma-joined list for the IN clause.
			return "update RoleClassDefine "+
			" set hierarchy=concat('$',hierarchy)"+
			" where left(hierarchy,"+len+") in('"+oldHierarchy+"')";
	}
	protected String getRoleIdSql(){
		String sql=null;
		// IFNULL makes the first id 1 when the table is empty.
		sql="select IFNULL(max(RoleId),0)+1 from RoleDefine";
		return sql;
	}
	protected String getAddRoleSql(){
		String sql=null;
		// The id is computed inside the insert itself, and the three placeholders bind RoleName,
		// SystemMark and description in that order.
		sql=" insert into RoleDefine (RoleId ,RoleName,SystemMark,description) select IFNULL(max(RoleId),0)+1,?,?,? from RoleDefine" ;
		return sql;
	}
	protected String getAddRoleClassSql(){
		String sql=null;
		// The four placeholders bind parentId, name, hierarchy and resId in that order.
		sql=" insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId) select IFNULL(max(Id),0)+1,?,?,?,?  from RoleClassDefine" ;
		return sql;
	}	
	protected String getChildHierarchySql(int id){
		// Returns the node's own hierarchy and the largest direct-child hierarchy, meaning the
		// same prefix plus exactly three more characters. The child value is NULL when there are
		// no children. The constant 0 column keeps both branches of the union the same shape.
		return "select hierarchy,0 from RoleClassDefine where Id="+id+" union "+
			"select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b where " +
			"b.id="+id+" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3";
	}
	protected String getChildHierarchySql1(){
		// Largest top-level code, since top-level codes are exactly three characters long.
		return "select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
	}

	public PageObjectBean getRoleByAdmin(String roleClassId,int curPageNum,int curPageSize){
		Role[] roles=null;
		Role role=null;
		PageObjectBean pob=new PageObjectBean();
		String sql=null;
		String sqlCount = null;
		int startPos=0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList roleList=new ArrayList();
		String className="";
		String hierSql="";
		if(curPageSize<=0) curPageSize=12; //参数处理
		// Page 3 with size 12 gives offset 24, and a page number below 1 leaves the offset at 0.
		if(curPageNum>=1)
			startPos=(curPageNum-1)*curPageSize;
		if(startPos<0) startPos=0;
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// A blank or missing class id skips all queries, so the page's list stays null.
		if(roleClassId!=null&&!roleClassId.trim().equals("")){
			try{
				// only a numeric id is put into the sql text
				int classId=Integer.parseInt(roleClassId.trim());
				hierSql="select hierarchy from roleclassdefine where id="+classId;
				smt = conn.createStatement();
				rs = smt.executeQuery(hierSql);
				if(rs.next()){
					// The class name is looked up once here and reused as every role's
					// description.
					className=getRoleClassName(rs.getString(1));
					sql = " select b.* from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="+classId+" order by b.roleid desc limit "+startPos+","+curPageSize;
					//计算总记录数sql
					sqlCount = "select count(*) from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="+classId;  
				}
				rs = smt.executeQuery(sqlCount);
				if (rs.next())
					pob.setTotalRecordCount(rs.getInt(1));				
				rs = smt.executeQuery(sql);			
				while (rs.next()) {
					role =new Role();
					role.setRoleId(rs.getInt("roleid"));
					role.setRoleName(rs.getString("rolename"));
					role.setDescription(className);				
					roleList.add(role);
				}	

			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}

			// The list stays null rather than an empty array when no rows were read.
			if (roleList.size() > 0) {
				roles = new Role[roleList.size()];
				roles =(Role[]) roleList.toArray(roles);
			}
		}
		pob.setListObject(roles);
		return pob;
	}
         public PageObjectBean getRoleUsersByAdmin(Operator op,String roleId,int curPageNum,int curPageSize){
		RoleMember[] rms=null;
		RoleMember roleMem=null;
		PageObjectBean pob=new PageObjectBean();
		String sql=null;
		String sqlCount = null;
		int startPos=0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList roleList=new ArrayList();
		String hierarchy="";
		String hierSql="";
		if(curPageSize<=0) curPageSize=12; //参数处理
		if(curPageNum>=1)
			startPos=(curPageNum-1)*curPageSize;
		if(startPos<0) startPos=0;
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		if(roleId!=null&&!roleId.trim().equals("")){			
			try{
				// only a numeric id is put into the sql text
				int roleIdValue=Integer.parseInt(roleId.trim());
				// Super admins get an outer join, so users without a matching organization are
				// still listed. Other operators get an inner join narrowed by getRangeSql on alias
				// c.
				if(op.isSuperAdminUser()){
					sql =" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b left outer join organization c"+
					" on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="+roleIdValue+" order by b.LoginId desc limit "+startPos+","+curPageSize;
					//计算总记录数sql
					sqlCount = "select count(*) from userroledefine a,systemuser b left outer join organization c"+
					" on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="+roleIdValue;
				}else{
					sql =" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b,organization c"+
					" where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="+roleIdValue+getRangeSql(op,"c")
					+" order by b.LoginId desc limit "+startPos+","+curPageSize;
					sqlCount = "select count(*) from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="+roleIdValue+getRangeSql(op,"c");
				}						
				smt = conn.createStatement();
				rs = smt.executeQuery(sqlCount);
				if (rs.next())
					pob.setTotalRecordCount(rs.getInt(1));				
				rs = smt.executeQuery(sql);		

				while (rs.next()) {
					hierarchy=rs.getString("hierarchy");
					// The hierarchy label resolves to the organization's path name when a
					// hierarchy code is present. Otherwise it is the root organization name when
					// Organizeid is 0, and an empty string in every other case.
					if(hierarchy==null) hierarchy="";
					if(hierarchy!=null&&!"".equals(hierarchy)){
						hierarchy=getOrganizeRierarchyName(hierarchy);
					}else if(rs.getInt("Organizeid")==0){
						hierarchy=rootOrganizeName;
					}
					roleMem =new RoleMember();
					roleMem.setUserId(rs.getInt("userId"));					
					roleMem.setRoleId(rs.getInt("roleid"));					
					roleMem.setLoginId(rs.getString("LoginId"));
					roleMem.setUserName(rs.getString("Name"));
					roleMem.setHierarchyName(hierarchy);	
					roleList.add(roleMem);
				}	

			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}

			if (roleList.size() > 0) {
				rms = new RoleMember[roleList.size()];
				rms =(RoleMember[]) roleList.toArray(rms);
			}
		}
		pob.setListObject(rms);
		return pob;
	}
}
