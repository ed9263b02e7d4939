/*
 * Reads permission data from MySQL tables for resources and roles, returning hierarchy code lists,
 * entity maps, Resource/Role/User objects, or XML text. Each public method picks one of two SQL
 * forms: a super administrator sees every matching row, and any other operator gets extra
 * conditions from the inherited getRangeSql for a chosen table alias. Every method uses the
 * inherited connection conn, closes its result set and statement in finally, and prints and
 * swallows any exception. getUnGrantedEntityForResource builds on getGrantedEntityForResource, and
 * getUnGrantedUserForRole builds on the private getGrantedUserIdsForRole, by removing already
 * granted keys from a wider query.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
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

public class PermissionManager extends net.zalrovia.manager.PermissionManager {
	/**
	 * Read once when the class loads; it is placed in the encoding attribute of the XML
	 * declaration produced by getRightSettingForRole and getRightSettingForResource.
	 */
	private static String saveEncoding = Configuration.getInstance()
			.getSaveEncoding();
	/**
	 * Single-bit masks 1, 2 and 4 used by getRoleClassByRight and getRolesByRight to turn a
	 * requested right into the rightbit conditions they add to the SQL.
	 */
	private int roleRight1 = 1;
	private int roleRight2 = 2;
	private int roleRight3 = 4;

	@Override
	public int getResourceRight(Operator op, int resourceId) {
		PreparedStatement smt = null;
		ResultSet rs = null;
		String sql = null;

		int rightBit = 0;

		if (op.isSuperAdminUser()) {
			// count(*) with no GROUP BY always yields exactly one row, so a super administrator
			// always gets the fixed constant, even for a resource with no ResourceRightDefine
			// rows.
			sql = "select 16777215 as rightBit,count(*) from ResourceRightDefine where resourceId="
					+ resourceId;
		} else {
			// The granted value is the OR of the direct and inherited bits, e.g. RightBit 1 and
			// InheritRightBit 2 give 3.
			sql = "select RightBit | InheritRightBit as rightBit from ResourceRightDefine where EntityIdentifier=?"
					+ " and Entitytype="
					+ op.getEntityType()
					+ " and resourceId="
					+ resourceId
					+ " and SystemMark='"
					+ SYSTEMMARK + "'";
		}

		try {
			smt = conn.prepareStatement(sql);
			// Only the non-super query has a ? placeholder, so the identifier is bound only in
			// that case.
			if (!op.isSuperAdminUser()) {
				smt.setString(1, op.getIdentifier());
			}
			rs = smt.executeQuery();

			if (rs.next()) {
				rightBit = rs.getInt("RightBit");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return rightBit;
	}

	@Override
	public ArrayList getUnGrantedOrgForResource(Operator op, int resourceId) {
		ArrayList orgList = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;

		if (op.isSuperAdminUser()) {
			// Lists the distinct hierarchy codes of organizations that have at least one
			// SystemUser row.
			sql = "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId";
		} else {
			// Organization is joined a second time as c so that the range fragment from
			// getRangeSql can refer to alias c.
			sql = "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId"
					+ getRangeSql(op, "c");
		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next()) {
				orgList.add(rs.getString("Hierarchy"));
			}

			return orgList;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return orgList;
	}

	/**
	 * 取得系统已授权相应资源权限的组织
	 * @param op Operator 
	 * @return ArrayList 组织的层次编码列表
	 */
	@Override
	public ArrayList getGrantedOrgForResource(Operator op, int resourceId) {
		Statement smt = null;
		ResultSet rs = null;
		ArrayList orgList = null;
		String sql = null;
		String rangeSql = null;

		if (op.isSuperAdminUser()) {

			// The first half finds organizations granted directly (Entitytype 3); the organization
			// id is turned into a string with concat so it can match EntityIdentifier, e.g. id 12
			// matches '12'. A grant counts when rightbit or InheritRightBit has any bit set.
			sql = "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=3 and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0 "
					+ " union "
					+
                    //----join user----
					"select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c"
					+ " where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1
					+ " and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";

		} else {
			// Same two halves as the super administrator form, each with the range fragment for
			// alias a added.
			sql = "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=3 and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0"
					+ getRangeSql(op, "a")
					+ " union "
					+
                    //----join user----
					"select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c"
					+ " where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1
					+ " and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "'"
					+ getRangeSql(op, "a")
					+ " and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";

		}
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next()) {
				orgList.add(rs.getString("Hierarchy"));
			}

			return orgList;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return orgList;
	}

	@Override
	public Map getUnGrantedEntityForResource(Operator op, int resourceId,
			int orgId) {
		Map restEntity = null;
		Map grantedEntity = null;
		Statement smt = null;
		ResultSet rs = null;
		String sql = null;

		if (op.isSuperAdminUser()) { //超级管理员
			// Each half returns name, identifier, organization id and a type column, 3 for the
			// organization itself and 1 for each of its users, so one loop can handle both.
			sql = "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,3 as type from Organization a where a.OrganizeId="
					+ orgId + " union " + "select b.name,b.loginId,b.organizeId,"
					+ 1
					+ " as type from SystemUser b" + " where b.OrganizeId="
					+ orgId + " and b.usertype<>-1";
		} else {

			//取当前管理员的管辖范围

			sql = "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,3 as type from Organization a where a.OrganizeId="
					+ orgId
					+ getRangeSql(op, "a")
					+ " union "
					+ "select b.name,b.loginId,b.organizeId,"
					+ 1
					+ " as type from Organization a,SystemUser b"
					+ " where a.OrganizeId="
					+ orgId
					+ getRangeSql(op, "a")
					+ " and b.OrganizeId=a.OrganizeId and b.usertype<>-1";

		}

		//取当前已授权表的实体信息
		grantedEntity = this.getGrantedEntityForResource(op, resourceId, orgId);

		// If the granted lookup returned null, the first row throws inside this try and the empty
		// map built so far is returned.
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			restEntity = new HashMap();
			while (rs.next()) {
				// Organization keys get an "o" prefix so an organization id cannot clash with a
				// user loginId, e.g. organization 5 is keyed "o5" and login "5" stays "5".
				if (rs.getInt("type") == 3) { //如果是组织，则键值加上"o"
					if (!grantedEntity.containsKey(("o" + rs
							.getString("EntityIdentifier")))) {
						// The value array holds identifier, organization id, name and type in that
						// order, the same layout getGrantedEntityForResource uses.
						String[] temp = {
								rs.getString("EntityIdentifier"),
								rs.getInt("organizeId") + "", rs.getString("name"),
								rs.getInt("type") + ""};
						restEntity.put(("o" + temp[0]), temp);
					}
				} else {
					if (!grantedEntity
							.containsKey(rs.getString("EntityIdentifier"))) {
						String[] temp = {
								rs.getString("EntityIdentifier"),
								rs.getInt("organizeId") + "", rs.getString("name"),
								rs.getInt("type") + ""};
						restEntity.put(temp[0], temp);
					}
				}
			}

			return restEntity;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return restEntity;
	}

	@Override
	public Map getGrantedEntityForResource(Operator op, int resourceId,
			int orgId) {
		Statement smt = null;
		ResultSet rs = null;
		HashMap mapEntity = null;
		String sql = null;
		String rangeSql = null;

		if (op.isSuperAdminUser()) {
			sql = "select a.name,c.EntityIdentifier,a.organizeId,3 as type from "
					+ "Organization a,ResourceRightDefine c where c.Entitytype=3 and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0"
					+ " and a.OrganizeId="
					+ orgId
					+ " union "
					+
                    //----join user----
					"select b.name,b.loginId,b.organizeId,"
					+ 1
					+ " as type from SystemUser b,ResourceRightDefine c"
					+ " where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1
					+ " and b.OrganizeId="
					+ orgId
					+ " and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and (c.rightbit | c.InheritRightBit)>0 and b.usertype<>-1";

		} else {
			// Non-super form: the user half also joins Organization a so the range fragment for
			// alias a limits both halves.
			sql = "select a.name,c.EntityIdentifier,a.organizeId,3 as type from Organization a,ResourceRightDefine c "
					+ "where c.Entitytype=3 and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and concat(a.organizeId,'') = c.EntityIdentifier"
					+ " and (c.rightbit | c.InheritRightBit)>0 and a.OrganizeId="
					+ orgId
					+ getRangeSql(op, "a")
					+ " union "
					+
                    //----join user----
					"select b.name,b.loginId,b.organizeId,"
					+ 1
					+ " as type from Organization a,SystemUser b,ResourceRightDefine c"
					+ " where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1
					+ " and a.OrganizeId="
					+ orgId
					+ getRangeSql(op, "a")
					+ " and c.ResourceId="
					+ resourceId
					+ " and c.SystemMark='"
					+ SYSTEMMARK
					+ "' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";

		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			mapEntity = new HashMap();
			String[] temp = null;
			while (rs.next()) {
				temp = new String[] {
						rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "",
						rs.getString("name"), rs.getInt("type") + ""};
				// Type 3 marks the organization row, so it gets the "o" prefix; type 1 rows are
				// keyed by loginId as is.
				if (rs.getInt("type") == 3) {
					mapEntity.put(("o" + temp[0]), temp);
				} else {
					mapEntity.put(temp[0], temp);
				}

			}

			return mapEntity;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return mapEntity;

	}

	@Override
	public Map getAdminResoureceByRight(Operator op) {
		PreparedStatement smt = null;
		ResultSet rs = null;
		TreeMap mapRes = null;
		String sql = null;

		StringBuffer sqlBuf = null;
		String[][] attrPairs = null;
		if (!op.isSuperAdminUser()) {
			attrPairs = op.getAttrPairs();
			// With no pairs there would be nothing to bind, so the method stops here, before any
			// query runs.
			if (attrPairs == null || attrPairs.length == 0) {
				return null;
			}

			sqlBuf = new StringBuffer();
			// Builds one identifier/type test per pair, joined by OR, e.g. two pairs give "and
			// (b.EntityIdentifier=? and b.ENTITYTYPE=? or b.EntityIdentifier=? and
			// b.ENTITYTYPE=?)".
			for (int i = 0; i < attrPairs.length; i++) {
				if (sqlBuf.length() > 0) {
					sqlBuf.append(" or ");
				}
				sqlBuf.append("b.EntityIdentifier=? and b.ENTITYTYPE=?");
			}
			sqlBuf.insert(0, "and (").append(")");

			// A resource is kept when its combined bits have bit 1 or bit 2 set, e.g. combined
			// value 2 passes and value 4 does not.
			sql = "select a.Id,a.name,a.hierarchy,a.parentId from ResourceDefine a,ResourceRightDefine b where b.SystemMark='" +
					SYSTEMMARK +
					"'" +
					sqlBuf.toString() + " and (((b.rightBit | b.InheritRightBit) & " +
					1 + ")=" +
					1 + " or ((b.rightBit | b.InheritRightBit) & " +
					2 + ")=" +
					2 +
					") and a.Id=b.ResourceId";
		} else {
			sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy";
		}
		try {
			smt = conn.prepareStatement(sql);
			// For a super administrator attrPairs stays null, so nothing is bound; otherwise pair
			// i fills placeholders 2i+1 and 2i+2, e.g. pair 1 fills 3 and 4, matching the order
			// built above.
			if (attrPairs != null) {
				for (int i = 0; i < attrPairs.length; i++) {
					smt.setString(2 * i + 1, attrPairs[i][0]);
					smt.setString(2 * i + 2, attrPairs[i][1]);
				}
			}
			rs = smt.executeQuery();

			mapRes = new TreeMap();
			while (rs.next()) {
				// The same resource can match several pairs, so only the first row for each
				// hierarchy code is kept.
				if (mapRes.containsKey(rs.getString("Hierarchy"))) {
					continue;
				}
				Resource res = new Resource();
				res.setId(rs.getInt("Id"));
				res.setParentId(rs.getInt("parentId"));
				res.setName(rs.getString("Name"));
				res.setHierarchy(rs.getString("Hierarchy"));

				mapRes.put(res.getHierarchy(), res);

			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return mapRes;

	}

	/**
	 * Returns the loginIds of users directly granted the role (Entitytype 1);
	 * getUnGrantedUserForRole uses it to remove users already granted.
	 */
	private ArrayList getGrantedUserIdsForRole(Operator op, int roleId) {
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = null;
		String sql = null;

		if (op.isSuperAdminUser()) {
			sql = "select EntityIdentifier from RoleMaintRightDefine  where Entitytype="
					+ 1
					+ " and roleId="
					+ roleId
					+ " and SystemMark='"
					+ SYSTEMMARK
					+ "'";
		} else {
			// The non-super form joins each loginId to its user and that user's organization so
			// the range fragment for alias c applies; distinct drops repeated ids.
			sql = "select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c where "
					+ "a.Entitytype="
					+ 1
					+ " and a.roleId="
					+ roleId
					+ " and a.SystemMark='"
					+ SYSTEMMARK
					+ "'"
					+
					" and a.EntityIdentifier=b.loginId and b.organizeId=c.organizeId"
					+ getRangeSql(op, "c");

		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			userList = new ArrayList();
			while (rs.next()) {
				userList.add(rs.getString("EntityIdentifier"));
			}

			return userList;
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return userList;
	}

	//取尚未授权相应角色的组织(能够管理)
	@Override
	public ArrayList getUnGrantedOrgForRole(Operator op, int roleId) {
		ArrayList orgList = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;

		if (op.isSuperAdminUser()) {
			// userType -1 has every bit set, so (-1 & 1) = 1 would pass the bit test; the separate
			// userType<>-1 condition is what leaves those users out.
			sql = "select distinct(a.hierarchy) from Organization a,SystemUser b " +
					"where b.OrganizeId=a.OrganizeId and (b.userType & " +
					1 +
					")=" +
					1 + " and b.userType<>-1";
		} else {
			sql =
					"select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c " +
					"where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId" +
					getRangeSql(op, "c") + " and (b.userType & "
					+
					1 + ")=" + 1 +
					" and b.userType<>-1";

		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next()) {
				orgList.add(rs.getString("Hierarchy"));
			}

			return orgList;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return orgList;

	}

	//取尚未授权相应角色的用户
	@Override
	public Map getUnGrantedUserForRole(Operator op, int roleId) {
		Statement smt = null;
		ResultSet rs = null;
		Map mapUserList = null;
		String sql = null;

		if (op.isSuperAdminUser()) {
			// Same eligibility test as getUnGrantedOrgForRole: bit 1 of userType set and userType
			// not -1.
			sql = "select UserId,LoginId,Name,Organizeid from SystemUser where (userType & " +
					1 + ")=" +
					1 + " and userType<>-1";
		} else { //取系统管理员有权限管理的组织
			sql = "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b " +
					"where (a.userType & " + 1 + ")=" +
					1 +
					" and a.userType<>-1 and a.OrganizeId=b.OrganizeId" +
					getRangeSql(op, "b");

		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			mapUserList = new HashMap();
			while (rs.next()) {
				User aUser = new User();
				aUser.setUserid(rs.getInt("UserId"));
				aUser.setLoginid(rs.getString("LoginId"));
				aUser.setOrganizeid(rs.getInt("Organizeid"));
				aUser.setName(rs.getString("Name"));
				mapUserList.put(aUser.getLoginid(), aUser);

			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		ArrayList exitUsers = this.getGrantedUserIdsForRole(op, roleId);
		// The loop is skipped when either lookup returned null, so a failed first query returns
		// null rather than throwing.
		for (int i = 0; mapUserList != null && exitUsers != null && i < exitUsers.size(); i++) {
			mapUserList.remove((String) exitUsers.get(i));
		}

		return mapUserList;
	}


	@Override
	public ArrayList getGrantedOrgForRole(Operator op, int roleId) {
		Statement smt = null;
		ResultSet rs = null;
		ArrayList orgList = null;
		String sql = null;
		String rangeSql = null;

		if (op.isSuperAdminUser()) {

			sql =
					"select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1 + " and c.roleId=" + roleId
					+
					" and c.SystemMark='" + SYSTEMMARK +
					"' and c.rightbit>0 and b.OrganizeId=a.OrganizeId" +
					" and (b.userType & " +
					1 + ")=" +
					1 + " and b.usertype<>-1 order by a.hierarchy";

		} else {
			// Organization is joined again as d only so the range fragment can limit which
			// organizations are returned.
			rangeSql = this.getRangeSql(op, "d");
			sql =
					"select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d where c.EntityIdentifier=b.loginId and c.Entitytype="
					+ 1 + " and c.roleId=" + roleId
					+
					" and c.SystemMark='" + SYSTEMMARK +
					"' and c.rightbit>0 and b.OrganizeId=a.OrganizeId" +
					" and (b.userType & " +
					1 + ")=" +
					1 + rangeSql +
					" and a.OrganizeId=d.OrganizeId and b.usertype<>-1 order by a.hierarchy";

		}
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next()) {
				orgList.add(rs.getString("Hierarchy"));
			}

			return orgList;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return orgList;

	}

	@Override
	public ArrayList getGrantedUserForRole(Operator op, int roleId) {
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = null;
		String sql = null;
		String rangeSql = null;

		//根据超级管理员与一般管理员，用不同的SQL语句进行检索
		if (op.isSuperAdminUser()) {
			sql =
					"select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b where b.EntityIdentifier=a.loginId and b.Entitytype="
					+ 1 + " and b.roleId=" + roleId
					+
					" and b.SystemMark='" + SYSTEMMARK +
					"' and b.rightbit>0 and (a.userType & " +
					1 + ")=" +
					1 + " and a.userType<>-1";

		} else { //如果是系统管理员
			rangeSql = this.getRangeSql(op, "c");
			sql =
					"select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c where b.EntityIdentifier=a.loginId and b.Entitytype="
					+ 1 + " and b.roleId=" + roleId
					+
					" and b.SystemMark='" + SYSTEMMARK + "'" +
					rangeSql +
					" and a.OrganizeId=c.OrganizeId and b.rightbit>0 and (a.userType & " +
					1 + ")=" +
					1 + " and a.userType<>-1";

		}
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			userList = new ArrayList();
			while (rs.next()) {
				User aUser = new User();
				aUser.setUserid(rs.getInt("UserId"));
				aUser.setLoginid(rs.getString("LoginId"));
				aUser.setOrganizeid(rs.getInt("Organizeid"));
				aUser.setName(rs.getString("Name"));
				userList.add(aUser);

			}

			return userList;

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return userList;
	}

	@Override
	public ArrayList getRoleClassByRight(Operator op, int rightBit,
			String systemMark) {
		StringBuffer sqlBuf = new StringBuffer();
		PreparedStatement smt = null;
		ResultSet rs = null;
		ArrayList list = null;

		int nextRightBit = rightBit;

		if (op.isSuperAdminUser()) {
			sqlBuf.append("SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a, Role_RoleClassDefine b WHERE a.Id = b.ClassId ORDER BY hierarchy");
		} else {

			// Matches rows for the operator's own identifier and entity type; the system mark
			// comes from the systemMark argument, bound below.
			sqlBuf.append(
					"select DISTINCT(a.hierarchy) from RoleClassDefine a,Role_RoleClassDefine b, RoleMaintRightDefine c where c.EntityIdentifier=?"
					+ " and c.Entitytype=" +
					op.getEntityType() + " and c.systemMark=?" +
					" and c.RoleId=b.RoleId and b.ClassId=a.id");

			// Requesting 4 also accepts rows holding only bit 2, and requesting 2 also accepts bit
			// 1; any other value needs every bit it contains, e.g. 3 needs both bit 1 and bit 2.
			if (rightBit == roleRight3) {
				sqlBuf.append(" and ((c.rightbit & " + roleRight2 + ")=" +
							  roleRight2 + " or (c.rightbit & " + roleRight3 +
							  ")=" + roleRight3 + ")");
			} else if (rightBit == roleRight2) {
				sqlBuf.append(" and ((c.rightbit & " + roleRight1 + ")=" +
							  roleRight1 + " or (c.rightbit & " + roleRight2 +
							  ")=" + roleRight2 + ")");
			} else {
				sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" +
						rightBit);
			}

		}

		try {
			smt = conn.prepareStatement(sqlBuf.toString());
			// Placeholder 1 is the identifier and 2 the system mark, in the order they appear in
			// the SQL above; the super administrator query has none.
			if (!op.isSuperAdminUser()) {
				smt.setString(1, op.getIdentifier());
				smt.setString(2, systemMark);
			}
			rs = smt.executeQuery();
			list = new ArrayList();
			while (rs.next()) {
				list.add(rs.getString("Hierarchy"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return list;
	}

	@Override
	public Map getRolesByRight(Operator op, int rightBit, String systemMark) {
		StringBuffer sqlBuf = new StringBuffer();
		PreparedStatement smt = null;
		ResultSet rs = null;
		TreeMap mapRole = null;

		if (op.isSuperAdminUser()) {
			sqlBuf.append(
					"select a.*,b.ClassId from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
		} else {

			sqlBuf.append(
					"select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c where c.EntityIdentifier=?"
					+ " and c.Entitytype=" +
					op.getEntityType() + " and c.systemMark=?" +
					" and a.RoleId=b.RoleId and a.RoleId=c.RoleId");
			// Same widening as getRoleClassByRight: 4 accepts bits 2 or 4, 2 accepts bits 1 or 2,
			// other values need all their bits.
			if (rightBit == roleRight3) {
				sqlBuf.append(" and ((c.rightbit & " + roleRight2 + ")=" +
							  roleRight2 + " or (c.rightbit & " + roleRight3 +
							  ")=" + roleRight3 + ")");
			} else if (rightBit == roleRight2) {
				sqlBuf.append(" and ((c.rightbit & " + roleRight1 + ")=" +
							  roleRight1 + " or (c.rightbit & " + roleRight2 +
							  ")=" + roleRight2 + ")");
			} else {
				sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" +
						rightBit);
			}

		}

		try {
			smt = conn.prepareStatement(sqlBuf.toString());
			if (!op.isSuperAdminUser()) {
				smt.setString(1, op.getIdentifier());
				smt.setString(2, systemMark);
			}
			rs = smt.executeQuery();
			mapRole = new TreeMap();
			while (rs.next()) {
				Role role = new Role();
				role.setRoleId(rs.getInt("RoleId"));
				role.setRoleClassId(rs.getInt("ClassId"));
				role.setRoleName(rs.getString("RoleName"));
				role.setSystemMark(rs.getString("SystemMark"));
				role.setDescription(rs.getString("description"));

				// A role linked to several classes yields several rows; put replaces the earlier
				// entry, so the Role keeps the ClassId of the last row read.
				mapRole.put(new Integer(role.getRoleId()), role);
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return mapRole;
	}

	@Override
	public String getRightSettingForRole(Operator op, int roleId) {
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" " +
				"encoding=\"" + saveEncoding + "\" ?><AdminRights>");
		Statement smt = null;
		ResultSet rs = null;

		if (op.isSuperAdminUser()) { //是超级管理员，只限制系统标记
			sqlBuf.append("select * from rolemaintrightdefine where roleId=" +
						  roleId + " and systemMark='" +
						  SYSTEMMARK + "'");
		} else { //是一般管理员
			// Non-super form: only grants whose entity type equals the operator's and whose
			// identifier is the loginId of a user in the operator's range are listed.
			sqlBuf.append(
					"select * from rolemaintrightdefine a,SystemUser b,organization c where a.roleId=" +
					roleId + " and a.Entitytype=" + op.getEntityType() +
					" and a.entityidentifier=b.LoginId and a.systemMark='" + SYSTEMMARK +
					"'" + " and b.organizeId=c.organizeId" + getRangeSql(op, "c"));
		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());

			while (rs.next()) {
				// One Right element per row, with its fields in a fixed order and named after the
				// rolemaintrightdefine columns.
				result.append("<Right>");
				result.append("<roleid>" + rs.getInt("roleid") + "</roleid>");
				result.append("<systemmark>" +
							  StringTools.ifNull(rs.getString("systemmark")) +
							  "</systemmark>");
				result.append("<entityidentifier>" +
							  rs.getString("entityidentifier") +
							  "</entityidentifier>");
				result.append("<entitytype>" + rs.getInt("entitytype") +
							  "</entitytype>");
				result.append("<rightbit>" + rs.getInt("rightbit") +
							  "</rightbit>");
				result.append("<inheritRightBit>" +
							  rs.getInt("inheritRightBit") +
							  "</inheritRightBit>");
				result.append("</Right>");
			}

		} catch (Exception ex1) {
			ex1.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return result.append("</AdminRights>").toString();
	}

	@Override
	public String getRightSettingForResource(Operator op, int resourseId) {
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" " +
				"encoding=\"" + saveEncoding + "\" ?><AdminRights>");
		Statement smt = null;
		ResultSet rs = null;
		if (op.isSuperAdminUser()) {
			//一种为超级管理员
			sqlBuf.append("select * from ResourceRightDefine where ResourceId=" +
						  resourseId + " and systemMark='" +
						  SYSTEMMARK + "'");
		} else {
			//一种为一般管理员
			sqlBuf.append(
					"select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit")
					.append(
							" from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=")
					.append(resourseId).append(" and a.Entitytype=1" +
							   " and a.entityidentifier=b.LoginId and a.systemMark='")
					.append(SYSTEMMARK).append("'")
					.append(" and b.organizeId=c.organizeId")
					.append(getRangeSql(op, "c"));

			// The second half adds organization grants (Entitytype 3) for organizations in range,
			// with the range fragment applied to alias b.
			sqlBuf.append(
					" union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit")
					.append(
							" from ResourceRightDefine a,organization b where a.ResourceId=")
					.append(resourseId).append(" and a.Entitytype=3" +
							   " and a.entityidentifier=b.organizeId and a.systemMark='")
					.append(SYSTEMMARK).append("'")
					.append(getRangeSql(op, "b"));

		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());

			while (rs.next()) {
				result.append("<Right>");
				result.append("<resourceId>" + rs.getInt("resourceId") +
							  "</resourceId>");
				result.append("<systemmark>" +
							  StringTools.ifNull(rs.getString("systemmark")) +
							  "</systemmark>");
				result.append("<entityidentifier>" +
							  rs.getString("entityidentifier") +
							  "</entityidentifier>");
				result.append("<entitytype>" + rs.getInt("entitytype") +
							  "</entitytype>");
				result.append("<rightbit>" + rs.getInt("rightbit") +
							  "</rightbit>");
				result.append("<inheritRightBit>" +
							  rs.getInt("inheritRightBit") +
							  "</inheritRightBit>");
				result.append("</Right>");
			}

		} catch (Exception ex1) {
			ex1.printStackTrace();

		}

		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// The closing tag is added after the finally block, so it is present even when the query
		// failed.
		result.append("</AdminRights>");

		return result.toString();
	}

}
