/*
 * Supplies Oracle SQL for roles and the role-class tree, which uses the same three-character
 * hierarchy codes, '$' marking and max+1 ids as resources, and runs two paged admin queries on the
 * inherited conn. Both queries accept as the id only digits with an optional minus sign, and
 * otherwise return a bean with page settings but a null list. Each reuses one Statement for a
 * count query and a page query, closes both in finally, and prints and swallows exceptions,
 * keeping whatever rows were already read.
 */
package net.zalrovia.manager.oracle;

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
	private String rootOrganizeName;
	public RoleManager ()
	{
		// Read once per instance and used as the organization name for members whose Organizeid is
		// 0 and who have no organization hierarchy.
		rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
	}
	
	protected String getOrderOneRoleClass(String resHierarchy,String newHierarchy)
	{
		// Performs the same rename as for resources: rows marked with "$" plus the old prefix get
		// the new prefix, with substr starting just past the '$' and the old code.
		return new StringBuilder("update RoleClassDefine set Hierarchy=concat('").append(quoteLiteral(newHierarchy)).append("',substr(hierarchy,").append(resHierarchy.length() + 2).append("))").append(" where substr(hierarchy,0,").append(resHierarchy.length() + 1).append(")='").append("$").
		append(quoteLiteral(resHierarchy)).append("'").toString();
	}
	
	private static String quoteLiteral(String value)
	{
		// Doubles single quotes so the value can sit inside a quoted literal; a null becomes the
		// text null when appended.
		return value == null ? null : value.replace("'", "''");
	}


	protected String getUpdateRoleClassSql(String len,String oldHierarchy)
	{
		return new StringBuilder("update RoleClassDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,").append(len).append(") in('").append(quoteLiteral(oldHierarchy)).append("')").toString();
	}
	
	protected String getRoleIdSql()
	{
		String sql = null;
		sql = "select NVL(max(RoleId),0)+1 from RoleDefine";
		return sql;
	}
	
	protected String getAddRoleSql()
	{
		String sql = null;
		sql = " insert into RoleDefine (RoleId ,RoleName,SystemMark,description) select NVL(max(RoleId),0)+1,?,?,? from RoleDefine";
		return sql;
	}
	
	protected String getAddRoleClassSql()
	{
		String sql = null;
		sql = " insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId) select NVL(max(Id),0)+1,?,?,?,?  from RoleClassDefine";
		return sql;
	}
	
	protected String getChildHierarchySql(int id)
	{
		// Returns the class's own code together with its largest direct child code, which is three
		// characters longer.
		return new StringBuilder("select hierarchy,0 from RoleClassDefine where Id=").append(id).append(" union ")
				.append("select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b where b.id=")
				.append(id)
				.append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3").toString();
	}	

	protected String getChildHierarchySql1()
	{
		return "select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
	}
	public PageObjectBean getRoleByAdmin(String roleClassId, int curPageNum,int curPageSize) {
	      Role[] roles = null;
	      Role role = null;
	      PageObjectBean pob = new PageObjectBean();
	      String sql = null;
	      String sqlCount = null;
	      int startPos = 0;
	      Statement smt = null;
	      ResultSet rs = null;
	      ArrayList roleList = new ArrayList();
	      String className = "";
	      String hierSql = "";
	      // A non-positive size falls back to 12, and a page below 1 starts at row 0; page 3 with
	      // size 12 gives startPos 24, so rows 25 to 36 are returned.
	      if(curPageSize <=0)
	       curPageSize = 12;
	      if(curPageNum >= 1)
	         startPos = (curPageNum - 1) *curPageSize;
	      if(startPos < 0)
	         startPos = 0;
	      pob.setCurrentPage(curPageNum);
	      pob.setPageSize(curPageSize);
	      
	      // 只接受数字Id，防止拼入SQL的内容被注入
	      if(roleClassId != null && roleClassId.trim().matches("-?\\d+")){
	    	// The id has passed the numeric check, so it is concatenated directly; the class
	    	// hierarchy is looked up first so its name can be copied into each role.
	    	hierSql = "select hierarchy from roleclassdefine where id="+roleClassId;
	    	try {
	    	    smt = conn.createStatement();
	    	    rs = smt.executeQuery(hierSql);
	    	    if(rs.next()){
		    	    className = getRoleClassName(rs.getString(1));
		    	    // rowNum is assigned in an outer query, so it numbers rows after the roleid
		    	    // desc ordering has been applied.
		    	    sql = "select a.* from (select rowNum as row_Num, b.* from (select b.* from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="+roleClassId+" order by b.roleid desc) b) a where row_Num>"+startPos+" and row_Num<="+(startPos + curPageSize);
		    	    sqlCount = "select count(*) from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="+roleClassId;
	    	    }
	    	    // Running a new query on smt closes the previous ResultSet, as JDBC specifies for
	    	    // a reused Statement.
	    	    rs = smt.executeQuery(sqlCount);
	    	    if(rs.next()){
	    	    	pob.setTotalRecordCount(rs.getInt(1));
	    	    }
	    	    rs = smt.executeQuery(sql);
	    	    while(rs.next()){
	    	    	role = new Role();
	    	    	role.setRoleId(rs.getInt("roleid"));
	    	    	role.setRoleName(rs.getString("rolename"));
	    	    	// The description carries the role class name rather than the role's own
	    	    	// description.
	    	    	role.setDescription(className);
	    	    	roleList.add(role);
	    	    }
	    	}catch (Exception ex) {
	    	    ex.printStackTrace();
	    	}finally{
	    	    		ConnectionManager.close(rs);
	    		    	ConnectionManager.close(smt);
	    	}
	    	// An empty result leaves roles null rather than an empty array.
	    	if(roleList.size() > 0){
	    	    roles = new Role[roleList.size()];
	    	    roles = (Role[])roleList.toArray(roles);
	    	}
	      }
	      pob.setListObject(roles);
	      return pob;
	}

	 public PageObjectBean getRoleUsersByAdmin(Operator op, String roleId,int curPageNum, int curPageSize) {
	      RoleMember[] rms = null;
	      RoleMember roleMem = null;
	      PageObjectBean pob = new PageObjectBean();
	      String sql = null;
	      String sqlCount = null;
	      int startPos = 0;
	      Statement smt = null;
	      ResultSet rs = null;
	      ArrayList roleList = new ArrayList();
	      String hierarchy = "";
	      String hierSql = "";
	      if(curPageSize <=0)
	    	  curPageSize = 12;
	      if(curPageNum >= 1)
	    	  startPos =(curPageNum - 1) *curPageSize;
	      if(startPos < 0)
	    	  startPos = 0;
	      pob.setCurrentPage(curPageNum);
	      pob.setPageSize(curPageSize);
	      
	      // 只接受数字Id，防止拼入SQL的内容被注入
	      if(roleId != null && roleId.trim().matches("-?\\d+")){
	    	try {
	    	    // Super admins see every member, and the left outer join keeps users whose
	    	    // organization row is missing; other operators use an inner join restricted by
	    	    // getRangeSql on alias c.
	    	    if(op.isSuperAdminUser()){
	    	    	sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="+roleId+" order by b.LoginId desc";
	    	    	sqlCount = "select count(*) from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="+roleId;
	    	    }else{
	    	    	sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="+roleId+getRangeSql(op,"c")+" order by b.LoginId desc";
		    	    sqlCount = "select count(*) from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="+roleId+getRangeSql(op,"c");
	    	    }	    	    
	    	    // Paging wraps whichever query was built, while the count query stays unpaged.
	    	    sql = "select a.* from (select rowNum as row_Num, t.* from (" + sql + ") t) a where row_Num>"+startPos+" and row_Num<="+(startPos + curPageSize) ;
	    	    smt = conn.createStatement();
	    	    rs = smt.executeQuery(sqlCount);
	    	    if(rs.next()){
	    	    	pob.setTotalRecordCount(rs.getInt(1));
	    	    }
	    	    rs = smt.executeQuery(sql);
	    	    while(rs.next()){
	    	    	hierarchy = rs.getString("hierarchy");
	    	    	if(hierarchy == null){
	    	    		hierarchy = "";
	    	    	}
	    	   	    // Members with an organization code get its resolved name; those without one
	    	   	    // and with Organizeid 0 get the root name; the rest keep an empty string.
	    	   	    if(hierarchy != null && !"".equals(hierarchy)){
	    	   	    	hierarchy = getOrganizeRierarchyName(hierarchy);
	    	   	    }else if(rs.getInt("Organizeid")==0){
		    	   	hierarchy = rootOrganizeName;
		    	   }
	    	    	
    	    		roleMem = new RoleMember();
    	    		roleMem.setUserId(rs.getInt("userId"));
    	    		roleMem.setRoleId(rs.getInt("roleid"));
    	    		roleMem.setLoginId(rs.getString("LoginId"));
    	    		roleMem.setUserName(rs.getString("Name"));
    	    		roleMem.setHierarchyName(hierarchy);
	    	    	roleList.add(roleMem);
	    	    }
	    	}catch (Exception ex) {
	    	    ex.printStackTrace();
	    	}finally{
	    	    	ConnectionManager.close(rs);
	    		ConnectionManager.close(smt);
	    	}
	    	if(roleList.size() > 0){
	    		rms = new RoleMember[roleList.size()];
	    		rms = (RoleMember[])roleList.toArray(rms);
	    	}
	      }
	      pob.setListObject(rms);
	      return pob;
	}
}
