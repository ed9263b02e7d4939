/*
 * Reads resource permissions and role-maintenance permissions from the database for an operator,
 * and implements the abstract lookups of the parent PermissionManager. Most methods share one
 * pattern. They choose a query by whether the operator is a super admin, and otherwise restrict it
 * with the inherited getRangeSql clause. They run it through a new Statement on the inherited
 * conn, map the rows into lists, maps or an XML string, and close the ResultSet and Statement in
 * finally. Granted and ungranted lookups work in pairs: getUnGrantedEntityForResource and
 * getUnGrantedUserForRole each call their granted counterpart first and subtract its keys.
 * Exceptions are printed rather than thrown, so callers can receive null, zero or a partial
 * result.
 */
package net.zalrovia.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class PermissionManager extends  net.zalrovia.manager.PermissionManager {
	/**
	 * Read once, when the class loads, from the Configuration singleton and written into the XML
	 * declaration of both getRightSetting methods. A later change to the configuration does not
	 * reach this value.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	/**
	 * Single-bit masks 1, 2 and 4 used by getRoleClassByRight and getRolesByRight to widen a
	 * request: asking for 4 also accepts rows holding 2, and asking for 2 also accepts rows
	 * holding 1.
	 */
	private int roleRight1 = 1;
	private int roleRight2 = 2;
	private int roleRight3 = 4;

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String quote(String value) {
		// A null passes through unchanged, and StringBuilder then appends the text null; for
		// example O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the right bits the operator holds on one resource, or 0 when no row matches or the
	 * query throws.
	 */
	@Override
	public int getResourceRight(Operator op,int resourceId) {
	   Statement smt = null;
       ResultSet rs = null;
       String sql = null;
       int rightBit = 0;
       if(op.isSuperAdminUser()) {
    	   // The super admin query pairs a fixed constant with count(*), an aggregate without
    	   // GROUP BY, so it returns exactly one row even when the resource has no define rows,
    	   // and the super admin always gets the constant.
    	   sql = new StringBuilder("select ").append(16777215).append(" as rightBit,count(*) from ResourceRightDefine where resourceId=").append(resourceId).toString();
       }else{
    	   // Direct and inherited bits are OR-ed together: RightBit 1 with InheritRightBit 4 gives
    	   // 5. The row is keyed by the operator's identifier, its entity type, the resource and
    	   // SYSTEMMARK.
    	   sql = new StringBuilder("select RightBit | InheritRightBit as rightBit from ResourceRightDefine where EntityIdentifier='")
    	             .append(quote(op.getIdentifier())).append("' and Entitytype=").append(op.getEntityType())
    	             .append(" and resourceId=").append(resourceId)
    	             .append(" and SystemMark='").append(SYSTEMMARK).append("'").toString();
       }
       try {
           smt = this.conn.createStatement();
           rs = smt.executeQuery(sql);
           // Only the first row is read; any further matching rows are ignored.
           if(rs.next()) {
        	   rightBit = rs.getInt("RightBit");
           }
       } catch (Exception ex) {
           ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return rightBit;
    }

    @Override
    public ArrayList getUnGrantedOrgForResource(Operator op,int resourceId){
        ArrayList orgList = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        if(op.isSuperAdminUser()) {
            sql = "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId";
        }else{
            sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId")
            .append(getRangeSql(op,"c")).toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            // The list is created only after executeQuery succeeds, so a failed query returns
            // null, while a failure during row reading returns the rows collected so far.
            orgList = new ArrayList();
            while(rs.next()){
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }

    @Override
    public ArrayList getGrantedOrgForResource(Operator op,int resourceId) {
    	Statement smt = null;
        ResultSet rs = null;
        ArrayList orgList = null;
        String sql = null;
        String rangeSql = null;
        if(op.isSuperAdminUser()) {
        	sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,ResourceRightDefine c")
            .append(" where c.Entitytype=").append(3)
            .append(" and c.ResourceId=").append(resourceId)
            .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
            .append(" and concat(a.organizeId,'') = c.EntityIdentifier")
            .append(" and (c.rightbit | c.InheritRightBit)>0 ")
            .append(" union ")
            .append("select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c")
            .append(" where c.EntityIdentifier=b.loginId and c.Entitytype=").append(1)
            .append(" and c.ResourceId=").append(resourceId)
            .append(" and c.SystemMark='").append(SYSTEMMARK).append("'").append(" and (c.rightbit | c.InheritRightBit)>0 ")
            .append("and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
        }else{
        	// Same two halves as the super admin query, each with the getRangeSql clause bound to
        	// alias a.
        	sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,ResourceRightDefine c")
                .append(" where c.Entitytype=").append(3)
                .append(" and c.ResourceId=").append(resourceId)
                .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
                .append(" and concat(a.organizeId,'') = c.EntityIdentifier")
                .append(" and (c.rightbit | c.InheritRightBit)>0")
                .append(getRangeSql(op,"a")).append(" union ")
                .append("select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=").append(1)
                .append(" and c.ResourceId=").append(resourceId)
                .append(" and c.SystemMark='").append(SYSTEMMARK).append("'").append(getRangeSql(op,"a"))
                .append(" and (c.rightbit | c.InheritRightBit)>0 ")
                .append("and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            orgList = new ArrayList();
            while(rs.next()){
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }


    @Override
    public Map getUnGrantedEntityForResource(Operator op,int resourceId,int orgId){
        Map restEntity = null;
        Map grantedEntity = null;
        Statement smt = null;
        ResultSet rs = null;
        String sql = null;
        if(op.isSuperAdminUser()) {
            // Each half of the UNION tags its rows with a literal type: 3 for the organization
            // row, 1 for the user rows. The loop below uses this tag to pick the key format.
            sql = new StringBuilder("select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,")
                    .append(3)
                    .append(" as type from Organization a where a.OrganizeId=")
                    .append(orgId)
                    .append(" union ")
                    .append("select b.name,b.loginId,b.organizeId,")
                    .append(1)
                    .append(" as type from SystemUser b")
                    .append(" where b.OrganizeId=")
                    .append(orgId)
                    .append(" and b.usertype<>-1").toString();
        }else{
            sql = new StringBuilder("select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,")
                    .append(3)
                    .append(" as type from Organization a where a.OrganizeId=")
                    .append(orgId)
                    .append(getRangeSql(op,"a"))
                    .append(" union ")
                    .append("select b.name,b.loginId,b.organizeId,")
                    .append(1)
                    .append(" as type from Organization a,SystemUser b")
                    .append(" where a.OrganizeId=")
                    .append(orgId)
                    .append(getRangeSql(op,"a"))
                    .append(" and b.OrganizeId=a.OrganizeId")
                    .append(" and b.usertype<>-1").toString();
        }
        // The granted map is fetched before the candidate query runs, and each candidate is
        // skipped when its key is already in that map.
        grantedEntity = getGrantedEntityForResource(op,resourceId,orgId);
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            restEntity = new HashMap();
            while(rs.next()){
                // Organization keys carry an "o" prefix so they cannot collide with a user whose
                // loginId is the same text; organization 42 is stored as o42 and a user with
                // loginId 42 as 42.
                if(rs.getInt("type") == 3) {
                    if(!grantedEntity.containsKey("o" + rs.getString("EntityIdentifier"))){
                        String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "", rs.getString("name"), rs.getInt("type") + ""};
                        restEntity.put("o" + temp[0], temp);
                    }
                }else{
                    if(!grantedEntity.containsKey(rs.getString("EntityIdentifier"))){
                        String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "", rs.getString("name"), rs.getInt("type") + ""};
                        restEntity.put(temp[0], temp);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return restEntity;
    }

    @Override
    public Map getGrantedEntityForResource(Operator op,int resourceId,int orgId) {
    	Statement smt = null;
        ResultSet rs = null;
        HashMap mapEntity = null;
        String sql = null;
        String rangeSql = null;
        if(op.isSuperAdminUser()) {
            sql = new StringBuilder("select a.name,c.EntityIdentifier,a.organizeId,")
                    .append(3).append(" as type")
                    .append(" from Organization a,ResourceRightDefine c")
                    .append(" where c.Entitytype=").append(3)
                    .append(" and c.ResourceId=").append(resourceId)
                    .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
                    .append(" and concat(a.organizeId,'') = c.EntityIdentifier")
                    .append(" and (c.rightbit | c.InheritRightBit)>0")
                    .append(" and a.OrganizeId=").append(orgId)
                    .append(" union ")
                    .append("select b.name,b.loginId,b.organizeId,")
                    .append(1).append(" as type")
                    .append(" from SystemUser b,ResourceRightDefine c")
                    .append(" where c.EntityIdentifier=b.loginId and c.Entitytype=").append(1)
                    .append(" and b.OrganizeId=").append(orgId)
                    .append(" and c.ResourceId=").append(resourceId)
                    .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
                    .append(" and (c.rightbit | c.InheritRightBit)>0 and b.usertype<>-1").toString();
        }else{
        	// The non-super query binds getRangeSql to alias a in both halves. In the user half, a
        	// is joined through b.OrganizeId, so users are limited by their organization's range.
        	sql = new StringBuilder("select a.name,c.EntityIdentifier,a.organizeId,")
            .append(3)
            .append(" as type from Organization a,ResourceRightDefine c")
            .append(" where c.Entitytype=").append(3)
            .append(" and c.ResourceId=").append(resourceId)
            .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
            .append(" and concat(a.organizeId,'') = c.EntityIdentifier")
            .append(" and (c.rightbit | c.InheritRightBit)>0")
            .append(" and a.OrganizeId=").append(orgId)
            .append(getRangeSql(op,"a"))
            .append(" union ")
            .append("select b.name,b.loginId,b.organizeId,")
            .append(1)
            .append(" as type from Organization a,SystemUser b,ResourceRightDefine c")
            .append(" where c.EntityIdentifier=b.loginId and c.Entitytype=").append(1)
            .append(" and a.OrganizeId=").append(orgId)
            .append(getRangeSql(op,"a"))
            .append(" and c.ResourceId=").append(resourceId)
            .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
            .append(" and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            mapEntity = new HashMap();
            while(rs.next()){
                // The array layout is identifier, organizeId as text, name, and type as text ("3"
                // or "1"); getUnGrantedEntityForResource builds the same layout.
                String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "", rs.getString("name"), rs.getInt("type") + ""};
                if(rs.getInt("type") == 3) {
                    // Organization rows get the "o" prefix that getUnGrantedEntityForResource
                    // checks for.
                    mapEntity.put("o" + temp[0], temp);
                }else{
                	mapEntity.put(temp[0], temp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return mapEntity;
    }

    @Override
    public Map getAdminResoureceByRight(Operator op) {
    	 Statement smt = null;
         ResultSet rs = null;
    	 TreeMap mapRes = null;
    	 String sql = null;
    	 StringBuffer sqlBuf = null;
    	 if(!op.isSuperAdminUser()){
    		 // Each attribute pair is an identifier at index 0 and an entity type at index 1. Any
    		 // pair that holds a qualifying right makes the resource visible.
    		 String[][] attrPairs = op.getAttrPairs();
    		 if(attrPairs == null || attrPairs.length == 0){
    			  return null;
    		 }
    		 sqlBuf = new StringBuffer();
    		 for(int i = 0;i < attrPairs.length;i++){
    			 // The pair conditions are joined with OR, and the whole group is wrapped in
    			 // parentheses afterward so that the AND conditions that follow bind to the whole
    			 // group: for two pairs the text is and (p1 or p2).
    			 if(sqlBuf.length() > 0) {
    				 sqlBuf.append(" or ");
    			 }
    			 sqlBuf.append("b.EntityIdentifier='")
    			       .append(quote(attrPairs[i][0])).append("' and b.ENTITYTYPE=")
    			       .append(attrPairs[i][1]);
    		 }
    		 sqlBuf.insert(0,"and (").append(")");
    		    sql = new StringBuilder("select a.Id,a.name,a.hierarchy,a.parentId")
    	                 .append(" from ResourceDefine a,ResourceRightDefine b")
    	                 .append(" where b.SystemMark='").append(SYSTEMMARK).append("'")
    	                 .append(sqlBuf.toString())
    	                 .append(" and (((b.rightBit | b.InheritRightBit) & ")
    	                 .append(1).append(")=").append(1)
    	                 .append(" or ((b.rightBit | b.InheritRightBit) & ").append(2).append(")=").append(2).append(")")
    	                 .append(" and a.Id=b.ResourceId").toString();
    	 }else{
    		  // The super admin query reads every resource, with no right check and no SYSTEMMARK
    		  // filter.
    		  sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy";
    	 }
    	 try {
             smt = this.conn.createStatement();
             rs = smt.executeQuery(sql);
             mapRes = new TreeMap();
             while(rs.next()){
            	  // When several attribute pairs grant the same resource it comes back more than
            	  // once. Only the first row per hierarchy is kept, since the later ones map to
            	  // the same key.
            	  if(!mapRes.containsKey(rs.getString("Hierarchy"))) {
                      Resource res = new Resource();
                      res.setId(rs.getInt("Id"));
                      res.setParentId(rs.getInt("parentId"));
                      res.setName(rs.getString("Name"));
                      res.setHierarchy(rs.getString("Hierarchy"));
                      mapRes.put(res.getHierarchy(),res);
                  }
            	 
             }
         } catch (Exception ex) {
             ex.printStackTrace();
         } finally{
             ConnectionManager.close(rs);
             ConnectionManager.close(smt);
         }
         return mapRes;
    }


    /**
     * Returns the login identifiers of type 1 entries in RoleMaintRightDefine for the role, for
     * use by getUnGrantedUserForRole. The super admin query reads the table alone and applies no
     * rightbit filter. The non-super query joins each identifier to a SystemUser and that user's
     * organization c, so getRangeSql can limit it.
     */
    private ArrayList getGrantedUserIdsForRole(Operator op, int roleId) {
    	Statement smt = null;
        ResultSet rs = null;
        ArrayList userList = null;
        String sql = null;
        if(op.isSuperAdminUser()) {
            sql = new StringBuilder("select EntityIdentifier from RoleMaintRightDefine ")
                    .append(" where Entitytype=").append(1)
                    .append(" and roleId=").append(roleId)
                    .append(" and SystemMark='").append(SYSTEMMARK).append("'")
                    .toString();
        }else{
            sql = new StringBuilder("select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c")
                    .append(" where a.Entitytype=").append(1)
                    .append(" and a.roleId=").append(roleId)
                    .append(" and a.SystemMark='").append(SYSTEMMARK).append("'")
                    .append(" and a.EntityIdentifier=b.loginId")
                    .append(" and b.organizeId=c.organizeId")
                    .append(getRangeSql(op,"c")).toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            userList = new ArrayList();
            while(rs.next()){
                userList.add(rs.getString("EntityIdentifier"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return userList;
    }


    @Override
    public Map getUnGrantedUserForRole(Operator op, int roleId) {
        Statement smt = null;
        ResultSet rs = null;
        Map mapUserList = null;
        String sql = null;
        if(op.isSuperAdminUser()) {
            // (userType & 1)=1 keeps users with the lowest bit set: userType 3 qualifies, userType
            // 2 does not.
            sql = "select UserId,LoginId,Name,Organizeid from SystemUser where (userType & "+ 1 +")=" + 1 + " and userType<>-1";
        }else{
            sql = new StringBuilder("select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b")
                    .append(" where (a.userType & ").append(1).append(")=").append(1)
                    .append(" and a.userType<>-1")
                    .append(" and a.OrganizeId=b.OrganizeId")
                    .append(getRangeSql(op,"b")).toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            mapUserList = new HashMap();
            while(rs.next()){
                User aUser = new User();
                aUser.setUserid(rs.getInt("UserId"));
                aUser.setLoginid(rs.getString("LoginId"));
                aUser.setOrganizeid(rs.getInt("Organizeid"));
                aUser.setName(rs.getString("Name"));
                // Keying by loginId makes the removal step below a single map lookup per granted
                // user.
                mapUserList.put(aUser.getLoginid(),aUser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // The subtraction runs after the statement is closed. Example: if the map holds alice, bob
        // and carol and the granted list is [bob], the result holds alice and carol. Identifiers
        // not in the map are ignored by remove.
        ArrayList exitUsers = getGrantedUserIdsForRole(op,roleId);
        // The loop is skipped when either lookup returned null, so a failed candidate query
        // returns null and a failed granted query returns every candidate.
        for(int i = 0;mapUserList != null && exitUsers != null && i < exitUsers.size();i++){
            mapUserList.remove((String)exitUsers.get(i));
        }
        return mapUserList;
    }

    @Override
    public ArrayList getUnGrantedOrgForRole(Operator op,int roleId){
        ArrayList orgList = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        if(op.isSuperAdminUser()) {
            sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,SystemUser b")
                    .append(" where b.OrganizeId=a.OrganizeId")
                    .append(" and (b.userType & ").append(1).append(")=").append(1)
                    .append(" and b.userType<>-1")
                    .toString();
        }else{
            sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c")
                    .append(" where b.OrganizeId=a.OrganizeId")
                    .append(" and c.OrganizeId=a.OrganizeId")
                    .append(getRangeSql(op,"c"))
                    .append(" and (b.userType & ").append(1).append(")=").append(1)
                    .append(" and b.userType<>-1")
                    .toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            orgList = new ArrayList();
            while(rs.next()){
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }

    @Override
    public ArrayList getGrantedOrgForRole(Operator op, int roleId) {
        Statement smt = null;
        ResultSet rs = null;
        ArrayList orgList = null;
        String sql = null;
        String rangeSql = null;
        if(op.isSuperAdminUser()) {
            sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c")
                    .append(" where c.EntityIdentifier=b.loginId")
                    .append(" and c.Entitytype=").append(1)
                    .append(" and c.roleId=").append(roleId)
                    .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
                    .append(" and c.rightbit>0")
                    .append(" and b.OrganizeId=a.OrganizeId")
                    .append(" and (b.userType & ").append(1).append(")=").append(1)
                    .append(" and b.usertype<>-1")
                    .append(" order by a.hierarchy")
                    .toString();
        }else{
        	// Alias d is a second join to the user's organization, there only to carry the range
        	// clause.
        	rangeSql = getRangeSql(op,"d");
        	sql = new StringBuilder("select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d")
            .append(" where c.EntityIdentifier=b.loginId")
            .append(" and c.Entitytype=").append(1)
            .append(" and c.roleId=").append(roleId)
            .append(" and c.SystemMark='").append(SYSTEMMARK).append("'")
            .append(" and c.rightbit>0")
            .append(" and b.OrganizeId=a.OrganizeId")
            .append(" and (b.userType & ").append(1).append(")=").append(1)
            .append(rangeSql)
            .append(" and a.OrganizeId=d.OrganizeId")
            .append(" and b.usertype<>-1")
            .append(" order by a.hierarchy")
            .toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            orgList = new ArrayList();
            while(rs.next()){
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }

    @Override
    public ArrayList getGrantedUserForRole(Operator op,int roleId){
        Statement smt = null;
        ResultSet rs = null;
        ArrayList userList = null;
        String sql = null;
        String rangeSql = null;
        if(op.isSuperAdminUser()) {
          sql = new StringBuilder("select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b")
          .append(" where b.EntityIdentifier=a.loginId")
          .append(" and b.Entitytype=").append(1)
          .append(" and b.roleId=").append(roleId)
          .append(" and b.SystemMark='").append(SYSTEMMARK).append("'")
          .append(" and b.rightbit>0")
          .append(" and (a.userType & ").append(1).append(")=").append(1)
          .append(" and a.userType<>-1")
          .toString();
        }else{
            rangeSql = getRangeSql(op,"c");
            sql = new StringBuilder("select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c")
            .append(" where b.EntityIdentifier=a.loginId")
            .append(" and b.Entitytype=").append(1)
            .append(" and b.roleId=").append(roleId)
            .append(" and b.SystemMark='").append(SYSTEMMARK).append("'")
            .append(rangeSql)
            .append(" and a.OrganizeId=c.OrganizeId")
            .append(" and b.rightbit>0")
            .append(" and (a.userType & ").append(1).append(")=").append(1)
            .append(" and a.userType<>-1")
            .toString();
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sql);
            userList = new ArrayList();
            while(rs.next()){
                User aUser = new User();
                aUser.setUserid(rs.getInt("UserId"));
                aUser.setLoginid(rs.getString("LoginId"));
                aUser.setOrganizeid(rs.getInt("Organizeid"));
                aUser.setName(rs.getString("Name"));
                userList.add(aUser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return userList;
    }

    @Override
    public ArrayList getRoleClassByRight(Operator op, int rightBit,String systemMark) {
    	StringBuffer sqlBuf = new StringBuffer();
    	Statement smt = null;
        ResultSet rs = null;
        ArrayList list = null;
        int nextRightBit = rightBit;
        if(op.isSuperAdminUser()){
        	sqlBuf.append("SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a ORDER BY hierarchy");
        }else{
        	// The non-super query matches the operator's own rows by identifier and entity type,
        	// under the systemMark argument rather than SYSTEMMARK, and reaches classes through
        	// Role_RoleClassDefine.
        	sqlBuf.append("select DISTINCT(a.hierarchy) from RoleClassDefine a,Role_RoleClassDefine b, RoleMaintRightDefine c")
    	          .append(" where c.EntityIdentifier='").append(quote(op.getIdentifier())).append("'")
    	          .append(" and c.Entitytype=").append(op.getEntityType())
    	          .append(" and c.systemMark='").append(quote(systemMark)).append("'")
    	          .append(" and c.RoleId=b.RoleId and b.ClassId=a.id");
    	    // A request for 4 accepts rows with bit 2 or bit 4. For example, rightbit 2 matches
    	    // because 2 & 2 = 2.
    	    if(rightBit == roleRight3) {
    	    	sqlBuf.append(" and ((c.rightbit & ")
    	          .append(this.roleRight2).append(")=").append(this.roleRight2)
    	          .append(" or (c.rightbit & ").append(this.roleRight3).append(")=").append(this.roleRight3).append(")");
    	    }else if(rightBit == roleRight2) {
    	    	sqlBuf.append(" and ((c.rightbit & ")
    	          .append(this.roleRight1).append(")=").append(this.roleRight1)
    	          .append(" or (c.rightbit & ").append(this.roleRight2).append(")=").append(this.roleRight2).append(")");	
    	    }else{
    	    	// Any other value must match on every bit it names: a request for 3 needs rightbit
    	    	// & 3 = 3, so rightbit 1 fails and 7 passes.
    	    	sqlBuf.append(" and (c.rightbit & ").append(rightBit).append(")=").append(rightBit);
    	    }
        }
        try {
        	 smt = this.conn.createStatement();
             rs = smt.executeQuery(sqlBuf.toString());
             list = new ArrayList();
             while(rs.next()){
            	  list.add(rs.getString("Hierarchy"));
             }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return list;
	}

    @Override
    public Map getRolesByRight(Operator op, int rightBit,String systemMark) {
    	StringBuffer sqlBuf = new StringBuffer();
    	Statement smt = null;
        ResultSet rs = null;
        TreeMap mapRole = null;
        if(op.isSuperAdminUser()){
            sqlBuf.append("select a.*,b.ClassId from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
        }else{
            sqlBuf.append("select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c")
    	          .append(" where c.EntityIdentifier='").append(quote(op.getIdentifier())).append("'")
    	          .append(" and c.Entitytype=").append(op.getEntityType())
    	          .append(" and c.systemMark='").append(quote(systemMark)).append("'")
    	          .append(" and a.RoleId=b.RoleId and a.RoleId=c.RoleId");
    	    if(rightBit == roleRight3) {
    	    	sqlBuf.append(" and ((c.rightbit & ")
    	          .append(this.roleRight2).append(")=").append(this.roleRight2)
    	          .append(" or (c.rightbit & ").append(this.roleRight3).append(")=").append(this.roleRight3).append(")");
    	    }else if(rightBit == roleRight2) {
    	    	sqlBuf.append(" and ((c.rightbit & ")
    	          .append(this.roleRight1).append(")=").append(this.roleRight1)
    	          .append(" or (c.rightbit & ").append(this.roleRight2).append(")=").append(this.roleRight2).append(")");	
    	    }else{
    	    	sqlBuf.append(" and (c.rightbit & ").append(rightBit).append(")=").append(rightBit);
    	    }
        }
        try {
        	 smt = this.conn.createStatement();
             rs = smt.executeQuery(sqlBuf.toString());
             mapRole = new TreeMap();
             // A role linked to several classes, or matched by several rows in c, returns several
             // rows. Each put replaces the previous entry, so the ClassId of the last row read is
             // the one kept.
             while(rs.next()){
            	  Role  role = new Role();
            	  role.setRoleId(rs.getInt("RoleId"));
            	  role.setRoleClassId(rs.getInt("ClassId"));
            	  role.setRoleName(rs.getString("RoleName"));
            	  role.setSystemMark(rs.getString("SystemMark"));
            	  role.setDescription(rs.getString("description"));
            	  mapRole.put(new Integer(role.getRoleId()),role);
             }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return mapRole;
	}

    @Override
    public String getRightSettingForRole(Operator op,int roleId) {
    	StringBuffer sqlBuf = new StringBuffer();
    	StringBuffer result = new StringBuffer(new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(PermissionManager.saveEncoding).append("\" ?><AdminRights>").toString());
    	Statement smt = null;
        ResultSet rs = null;
        if(op.isSuperAdminUser()){
        	sqlBuf.append(new StringBuilder("select * from rolemaintrightdefine where roleId=").append(roleId).append(" and systemMark='").append(SYSTEMMARK).append("'").toString());
        }else{
        	// Non-super operators see only rows whose entity type equals their own and whose
        	// identifier is the loginId of a user inside their range.
        	sqlBuf.append(new StringBuilder("select * from rolemaintrightdefine a,SystemUser b,organization c where a.roleId=").append(roleId)
        	                                .append(" and a.Entitytype=").append(op.getEntityType())
        	                                .append(" and a.systemMark='").append(SYSTEMMARK).append("'")
        	                                .append(" and a.EntityIdentifier=b.loginId")
        	                                .append(" and b.organizeId=c.organizeId")
        	                                .append(getRangeSql(op,"c"))
        	                                .toString());
        }
        try {
       	     smt = this.conn.createStatement();
            rs = smt.executeQuery(sqlBuf.toString());
            // Column values are appended as read, with systemmark passed through
            // StringTools.ifNull. When no rows match, the result is the declaration followed by an
            // empty AdminRights element.
            while(rs.next()){
        	   result.append("<Right>");
        	   result.append(new StringBuilder("<roleid>").append(rs.getInt("roleid")).append("</roleid>").toString());
        	   result.append(new StringBuilder("<systemmark>").append(StringTools.ifNull(rs.getString("systemmark"))).append("</systemmark>").toString());
        	   result.append(new StringBuilder("<entityidentifier>").append(rs.getString("entityidentifier")).append("</entityidentifier>").toString());
        	   result.append(new StringBuilder("<entitytype>").append(rs.getInt("entitytype")).append("</entitytype>").toString());
        	   result.append(new StringBuilder("<rightbit>").append(rs.getInt("rightbit")).append("</rightbit>").toString());
        	   result.append(new StringBuilder("<inheritRightBit>").append(rs.getInt("inheritRightBit")).append("</inheritRightBit>").toString());
        	   result.append("</Right>");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // The closing tag is appended after the finally block, so a failed query still returns the
        // declaration and an AdminRights element that is empty or partial.
        return result.append("</AdminRights>").toString();
	}

    @Override
    public String getRightSettingForResource(Operator op,int resourseId) {
        StringBuffer sqlBuf = new StringBuffer();
        StringBuffer result = new StringBuffer(new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(PermissionManager.saveEncoding).append("\" ?><AdminRights>").toString());
        Statement smt = null;
        ResultSet rs = null;
        if(op.isSuperAdminUser()){
            sqlBuf.append(new StringBuilder("select * from ResourceRightDefine where ResourceId=").append(resourseId).append(" and systemMark='").append(SYSTEMMARK).append("'").toString());
        }else{
            // The non-super query is a UNION of two halves. The first takes rows whose entity type
            // equals the operator's own and whose identifier is the loginId of a user in range.
            // The second, appended below, takes type 3 rows whose identifier is an organization in
            // range.
            sqlBuf.append(new StringBuilder("select a.resourceId,a.systemmark,a.entityidentifier,a.entitytype,a.rightbit,a.inheritRightBit from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=").append(resourseId)
                                            .append(" and a.Entitytype=").append(op.getEntityType())
                                            .append(" and a.systemMark='").append(SYSTEMMARK).append("'")
                                            .append(" and a.EntityIdentifier=b.loginId")
                                            .append(" and b.organizeId=c.organizeId")
                                            .append(getRangeSql(op,"c")).toString());
            // Both halves list the same six columns in the same order, which UNION requires, and
            // these are the columns the loop reads by name.
            sqlBuf.append(" union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit")
                  .append(new StringBuilder(" from ResourceRightDefine a,organization b where a.ResourceId=").append(resourseId).append(" and a.Entitytype=3 and a.entityidentifier=b.organizeId and a.systemMark='").append(SYSTEMMARK).append("'")
                                            .append(getRangeSql(op,"b")).toString());
        }
        try {
               smt = this.conn.createStatement();
            rs = smt.executeQuery(sqlBuf.toString());
            // Each row becomes one Right element, built field by field in the same order as the
            // role variant.
            while(rs.next()){
               result.append("<Right>");
               result.append(new StringBuilder("<resourceId>").append(rs.getInt("resourceId")).append("</resourceId>").toString());
               result.append(new StringBuilder("<systemmark>").append(StringTools.ifNull(rs.getString("systemmark"))).append("</systemmark>").toString());
               result.append(new StringBuilder("<entityidentifier>").append(rs.getString("entityidentifier")).append("</entityidentifier>").toString());
               result.append(new StringBuilder("<entitytype>").append(rs.getInt("entitytype")).append("</entitytype>").toString());
               result.append(new StringBuilder("<rightbit>").append(rs.getInt("rightbit")).append("</rightbit>").toString());
               result.append(new StringBuilder("<inheritRightBit>").append(rs.getInt("inheritRightBit")).append("</inheritRightBit>").toString());
               result.append("</Right>");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // As in the role variant, the closing tag is added even after a failed query.
        return result.append("</AdminRights>").toString();
    }

}
