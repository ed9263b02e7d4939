/*
 * Supplies Oracle SQL for the organization tree and builds full organization path names. Each row
 * carries a Hierarchy code in which every level adds three characters, so ancestry is tested by
 * prefix comparison with substr(...,0,len), which Oracle treats like position 1. Reordering uses
 * two kinds of statement: one prefixes '$' to every code in a subtree, and the rewrite statements
 * match only codes that start with '$' plus the old code, so they take effect only after a marking
 * update has run. getOrganizeFullName reads ancestor rows through the conn connection and walks
 * parent links in memory.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

public class OrganizeManager extends net.zalrovia.manager.OrganizeManager{
	
	/**
	 * Selects every strict descendant of the given organization: rows whose Hierarchy starts with
	 * the node's code and is longer than it, so the node itself is left out.
	 */
	protected String getSearchOrganizeIdSql(int id) {
		String sql = null;
		sql = "select a.* from Organization a,Organization b where b.OrganizeId=" + id
					+ " and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and length(a.Hierarchy) >length(b.Hierarchy)";
		return sql;
		
	}
	/**
	 * The new OrganizeId is computed inside the insert as the current maximum plus one, with NVL
	 * giving 1 on an empty table; the ten placeholders bind parentId through description in column
	 * order.
	 */
	protected String getAddOrganizeSql() {
		String sql = null;
		sql = " insert into Organization (OrganizeId ,parentId,name,Hierarchy,type,principal,linkman,contact,address,organLevel,description)"
			+ " select NVL(max(OrganizeId),0)+1,?,?,?,?,?,?,?,?,?,? from Organization";
		return sql;
	}
	
	/**
	 * Unlike getSearchOrganizeIdSql this includes the organization itself, since its own code is a
	 * prefix of itself; ordering by Hierarchy lists each parent before its children.
	 */
	protected String getChildrenSql(int orgId) {
		return "select a.* from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId=" + orgId + " order by a.Hierarchy";
	}
	
	/**
	 * A null or empty admin range gives a super admin every organization and any other operator
	 * none (where 1=0); otherwise the range is a comma-separated id list placed in IN, and every
	 * subtree under those ids is returned.
	 */
	protected String geAdminRangeSql(Operator op) {
		if (op.getAdminRange() == null || op.getAdminRange().equals("")) {
			if (op.isSuperAdminUser()) {
				return "select * from Organization  order by Hierarchy";
			} else {
				return "select * from Organization where 1=0";
			}
		}
		
		return "select a.* from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId in(" + op.getAdminRange() + ") order by a.Hierarchy";
	}
	
	/**
	 * The count is above zero when orgId lies in or under any organization of the operator's admin
	 * range.
	 */
	protected String getIsInAdminRangeSql(int orgId, Operator op) {
		return "select count(*) from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId in(" + op.getAdminRange() + ") and a.OrganizeId=" + orgId;
	}
	
	/**
	 * Returns two rows: the organization's own code and the greatest code among its direct
	 * children, which are exactly three characters longer; with no children the second row holds
	 * null. The constant 0 column gives both union branches the same shape.
	 */
	protected String getChildHierarchySql(int orgId) {
		String sql = "select Hierarchy,0 from Organization where OrganizeId=" + orgId
			+ " union " +
			"select max(a.Hierarchy),0 from Organization a,Organization b where b.OrganizeId=" + orgId
			+ " and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy"
			+ " and length(a.Hierarchy)=length(b.Hierarchy)+3";
		return sql;
	}

	/**
	 * Greatest top-level code, since top-level codes are three characters long.
	 */
	protected String getChildHierarchySql1() {
		String sql = "select max(Hierarchy) from Organization where length(Hierarchy)=3";
		return sql;
	}
	
	/**
	 * Marks the subtree whose first len characters equal oldHierarchy by prefixing '$' to each
	 * code, so those rows can be told apart from the rest before being recoded.
	 */
	protected String getUpdateOrganizationSql(String len,String oldHierarchy) {
		return "update Organization  set Hierarchy=concat('$',Hierarchy) where substr(Hierarchy,0," + len
				+ ") in('" + oldHierarchy + "')";
	}
	
	/**
	 * Rewrites codes marked with '$' plus resHierarchy, keeping the tail after that marker and
	 * putting newHierarchy in front. Example: resHierarchy 001002 matches $001002005 on its first
	 * 7 characters, substr from position 8 yields 005, and newHierarchy 001003 gives 001003005.
	 */
	protected String getOrderOneOrganizeSql(String resHierarchy, String newHierarchy) {
		return "update Organization set Hierarchy=concat('" + newHierarchy + "',substr(Hierarchy," + (resHierarchy.length() + 2) + "))"
				+ " where substr(Hierarchy,0," + (resHierarchy.length() + 1) + ")='" + "$" + resHierarchy + "'";
	}
	
	/**
	 * Same marking as getUpdateOrganizationSql but for several subtrees at once; strHierarchy must
	 * already be a quoted, comma-separated list.
	 */
	protected String getOrderOrganizeUpdateSql(String len,String strHierarchy) {
		return "update Organization  set Hierarchy=concat('$',Hierarchy) where substr(Hierarchy,0," + len
		+ ") in(" + strHierarchy + ")";
	}
	
	/**
	 * Returns null for null or empty input; otherwise maps each requested id, keyed as written in
	 * orgIds, to a path such as /HQ/Sales. Errors are printed and the paths built so far are
	 * returned.
	 */
	public Map getOrganizeFullName(String orgIds) {
		PreparedStatement smt = null;
		ResultSet rs = null;
		String sql = null;
		Map allName = new HashMap();
		Map allFullName = new HashMap(100);
		String[] arrTempOrgId = null;
		int tempId = 0;
		if(orgIds == null || orgIds.equals("")) return null;
		String[] queryIds = orgIds.split(",");
		StringBuffer marks = new StringBuffer();
		for(int i = 0; i < queryIds.length; i++){
			if(i > 0) marks.append(",");
			marks.append("?");
		}
		// The substr test keeps rows whose Hierarchy is a prefix of a requested organization's
		// code, that is the requested rows and their ancestors.
		sql = "SELECT a.OrganizeId, a.parentId,a.name FROM organization a, organization b WHERE b.OrganizeId IN ("
				+ marks.toString() +") AND LENGTH(a.Hierarchy)<= LENGTH(a.Hierarchy)"
				+ " AND substr(a.Hierarchy,0,Length(a.Hierarchy))= substr(b.Hierarchy,0,Length(a.Hierarchy)) ORDER BY a.Hierarchy";	
		try {
			smt = conn.prepareStatement(sql);
			for(int i = 0; i < queryIds.length; i++){
				smt.setString(i + 1, queryIds[i].trim());
			}
			rs = smt.executeQuery();
			while(rs.next()){
				tempId = rs.getInt("OrganizeId");
				// Rows repeat when requested organizations share ancestors; only the first copy is
				// kept.
				if(!allName.containsKey(tempId + "")){
			 	    allName.put(tempId + "",
			 			new SimpleOrganize(tempId, rs.getInt("parentId"), rs.getString("name")));
				}					
			}
			if(allName.size() > 0){
				arrTempOrgId = orgIds.split(",");
				for(int i = 0; i < arrTempOrgId.length; i++){
					// Ids are trimmed for lookup because the map keys come from integers, while
					// allFullName is keyed by the untrimmed token.
					SimpleOrganize so = (SimpleOrganize)allName.get(arrTempOrgId[i].trim());
					if(so != null){
						StringBuffer tempName = new StringBuffer("/" + so.getName());
						// Climbs until a root (parentId 0) or a parent not among the fetched rows.
						// Example: rows 1 (parent 0, HQ) and 5 (parent 1, Sales) give /Sales, then
						// /HQ/Sales for id 5.
						while(so.getParentId() != 0){
							so = (SimpleOrganize)allName.get(so.getParentId() + "");
							if(so == null){
								break;
							}
							tempName.insert(0, "/" + so.getName());
						}
						allFullName.put(arrTempOrgId[i], tempName.toString());
					}//end if(so != null)					
				}//end for(int i = 0; i < arrTempOrgId.length; i++)
			}//end if(allName.size() > 0)
			return allFullName;
		} catch (Exception ex) {			
			ex.printStackTrace();
			return allFullName;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);			
		}
	}
	
	/**
	 * Holds one row's id, parent id and name for the parent walk in getOrganizeFullName.
	 */
	class SimpleOrganize{
		int orgzanizeId;
		int parentId;
		String name;
		SimpleOrganize(int id, int pId, String name){
			this.orgzanizeId = id;
			this.parentId = pId;
			this.name = name;
		}
		int getOrganizeId(){
			return orgzanizeId;
		}
		int getParentId(){
			return parentId;
		}
		String getName(){
			return name;
		}
	}
}
