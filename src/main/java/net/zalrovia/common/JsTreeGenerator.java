/*
 * Builds JavaScript array literals, as strings, for client-side trees of organizations, role
 * classes and roles. Each builder points a manager singleton at the given connection, fetches
 * records, and appends one bracketed row per record, with a comma before every row after the
 * first. It then wraps the rows in an outer pair of brackets. Names pass through escapeJs so
 * quotes, backslashes and HTML-sensitive characters cannot end a literal early. The role-class
 * builders mark each emitted class with state 1 so that a shared ancestor appears only once.
 */
package net.zalrovia.common;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;

public class JsTreeGenerator {
	/**
	 * Rows are [id,"parentId","name"]. A fixed root row [0,-1,name] is written first, so the
	 * buffer is never empty: every organization row gets a leading comma and the result is always
	 * wrapped, even when the operator manages no organizations.
	 */
	public String getOrganizeTree(Connection conn, Operator op) {
		// 取根组织名称
		String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
		OrganizeManager om = OrganizeManager.getInstance();
		StringBuffer bufOrgJsTree = new StringBuffer();
		Organize org = null;
		om.setConnection(conn);
		// 取得操作员管理范围内的组织
		Map orgMap = om.geAdminRangeOrg(op);

		Iterator orgIt = orgMap.keySet().iterator();
		bufOrgJsTree.append("[");
		bufOrgJsTree.append("0,"); // 组织id
		bufOrgJsTree.append("-1,"); // 父id, -1代表根节点
		bufOrgJsTree.append("\"" + rootOrganizeName + "\"");
		bufOrgJsTree.append("]");

		while (orgIt.hasNext()) {
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.append(",");
			}
			bufOrgJsTree.append("[");

			org = (Organize) orgMap.get(orgIt.next());
			bufOrgJsTree.append(org.getOrganizeId() + ",");
			
			// An organization is linked to its parent only if its hierarchy code is longer than
			// one 3-character level and the parent's code is also in the operator's range.
			// Otherwise it hangs under the root row's id 0, so a range with gaps still renders as
			// one tree.
			if (org.getHierarchyLen() > 3 && orgMap.containsKey(org.getParentHierarchy())) {
				bufOrgJsTree.append("\"" + org.getParentId() + "\",");
			} else {
				bufOrgJsTree.append("\"0\",");
			}
			bufOrgJsTree.append("\"" + escapeJs(org.getName()) + "\"");
			bufOrgJsTree.append("]");
		}

		if (bufOrgJsTree.length() > 0) {
			bufOrgJsTree.insert(0, "[").append("]");
		}
		return bufOrgJsTree.toString();
	}

	/**
	 * 按权限取得角色分类树
	 * @param conn Connection
	 * @param op Operator
	 * @param rightBit int
	 * @return String
	 */
	public String getRoleClassByRight(Connection conn, Operator op, int rightBit) {
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();
		PermissionManager pm = PermissionManager.getInstance();
		Map allRoleClassMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;
		int nextLength;

		pm.setConnection(conn);
		roleClassList = pm.getRoleClassByRight(op, rightBit);

		// No granted classes gives null rather than an empty array, so callers must handle null.
		if (roleClassList.size() == 0) {
			return null;
		}

		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		allRoleClassMap = rm.getAllRoleClass();
		// Each entry is a hierarchy code whose class is emitted, followed by each ancestor found
		// by trimming 3 characters. For example, 001002003 emits itself with flag false, then
		// 001002 and 001 with flag true, and stops after 001 because 0 remaining characters is
		// under 3.
		for (int i = 0; i < roleClassList.size(); i++) {

			String tempHierarchy = (String) roleClassList.get(i);
			nextLength = -1;
			// 进行向上还原层级查询，每级层级码3位
			while (!tempHierarchy.equals("")) {
				roleCls = (RoleClass) allRoleClassMap.get(tempHierarchy);
				// A class that is missing from the map, or already at state 1, ends the walk. Its
				// ancestors were either emitted by an earlier path or cannot be looked up, so each
				// class gets at most one row.
				if (roleCls != null && roleCls.getState() != 1) {
					if (bufRoleClassJsTree.length() > 0) {
						bufRoleClassJsTree.append(",");
					}
					bufRoleClassJsTree.append("[");
					bufRoleClassJsTree.append(roleCls.getId() + ",");
					if (roleCls.getHierarchyLen() > 3 && allRoleClassMap.containsKey(roleCls.getParentHierarchy())) {
						bufRoleClassJsTree.append("\"" + roleCls.getParentId() + "\",");
					} else {
						bufRoleClassJsTree.append("\"0\",");
					}
					bufRoleClassJsTree.append("\"" + escapeJs(roleCls.getName()) + "\",");
					// The fourth element is false only for the first class emitted on a path, and
					// true for the ancestors added by the upward walk.
					bufRoleClassJsTree.append(nextLength == -1 ? "false" : "true");
					bufRoleClassJsTree.append("]");
					// State is set on the object held in allRoleClassMap, which is the object
					// later iterations test.
					roleCls.setState(1);
					nextLength = tempHierarchy.length() - 3;
					if (nextLength < 3) {
						break;
					}
					tempHierarchy = tempHierarchy.substring(0, tempHierarchy.length() - 3);
				} else {
					break;
				}
			}

		}
		if (bufRoleClassJsTree.length() > 0) {
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString() : null;
	}

	/**
	 * 取得角色分类树
	 * @param conn Connection
	 * @return String
	 */
	public String getRoleClass(Connection conn) {
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();
		Map allRoleClassMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;
		int nextLength;
		new ArrayList();
		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		// Uses the same upward walk as getRoleClassByRight, but starts from every hierarchy code
		// the role manager returns instead of only those granted to an operator.
		roleClassList = rm.getRoleClass();
		if (roleClassList.size() == 0) {
			return null;
		}

		allRoleClassMap = rm.getAllRoleClass();
		for (int i = 0; i < roleClassList.size(); i++) {

			String tempHierarchy = (String) roleClassList.get(i);
			nextLength = -1;
			// 进行向上还原层级查询，每级层级码3位
			while (!tempHierarchy.equals("")) {
				roleCls = (RoleClass) allRoleClassMap.get(tempHierarchy);
				if (roleCls != null && roleCls.getState() != 1) {
					if (bufRoleClassJsTree.length() > 0) {
						bufRoleClassJsTree.append(",");
					}
					bufRoleClassJsTree.append("[");
					bufRoleClassJsTree.append(roleCls.getId() + ",");
					if (roleCls.getHierarchyLen() > 3 && allRoleClassMap.containsKey(roleCls.getParentHierarchy())) {
						bufRoleClassJsTree.append("\"" + roleCls.getParentId() + "\",");
					} else {
						bufRoleClassJsTree.append("\"0\",");
					}
					bufRoleClassJsTree.append("\"" + escapeJs(roleCls.getName()) + "\",");
					bufRoleClassJsTree.append(nextLength == -1 ? "false" : "true");
					bufRoleClassJsTree.append("]");
					roleCls.setState(1);
					nextLength = tempHierarchy.length() - 3;
					if (nextLength < 3) {
						break;
					}
					tempHierarchy = tempHierarchy.substring(0, tempHierarchy.length() - 3);
				} else {
					break;
				}
			}

		}
		if (bufRoleClassJsTree.length() > 0) {
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString() : null;
	}

	// 按所给权限取roles数据

	public String getRolesByRight(Connection conn, Operator op, int rightBit) {
		Map rolesMap = null;

		StringBuffer bufRoleJsTree = new StringBuffer();
		PermissionManager pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		// Role rows are not linked by parent; the client joins roles to classes through the second
		// element. An empty map gives null.
		rolesMap = pm.getRolesByRight(op, rightBit);

		Iterator roleIt = rolesMap.keySet().iterator();

		while (roleIt.hasNext()) {
			if (bufRoleJsTree.length() > 0) {
				bufRoleJsTree.append(",");
			}
			// ['角色id',"角色分类id","角色名称"]
			bufRoleJsTree.append("[");
			Role role = (Role) rolesMap.get(roleIt.next());
			bufRoleJsTree.append("'" + role.getRoleID() + "',");
			bufRoleJsTree.append("\"" + role.getRoleClassId() + "\",");
			bufRoleJsTree.append("\"" + escapeJs(role.getRoleName()) + "\"");

			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0) {
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;
	}

	public String getRoles(Connection conn ) {
		Map rolesMap = null;

		StringBuffer bufRoleJsTree = new StringBuffer();
		RoleManager rm = RoleManager.getInstance();
		rm.setConnection(conn);
		rolesMap = rm.getAllRoles();

		Iterator roleIt = rolesMap.keySet().iterator();

		while (roleIt.hasNext()) {
			if (bufRoleJsTree.length() > 0) {
				bufRoleJsTree.append(",");
			}
			// ['角色id',"角色分类id","角色名称"]
			bufRoleJsTree.append("[");
			Role role = (Role) rolesMap.get(roleIt.next());
			bufRoleJsTree.append("'" + role.getRoleID() + "',");
			bufRoleJsTree.append("\"" + role.getRoleClassId() + "\",");
			bufRoleJsTree.append("\"" + escapeJs(role.getRoleName()) + "\"");

			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0) {
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;
	}

	public static String escapeJs(String s) {
		// String.valueOf turns null into the text null, so a missing name prints as that word
		// instead of throwing.
		String str = String.valueOf(s);
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\'' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				String hex = Integer.toHexString(c);
				buf.append('\\').append('u');
				for (int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}
				buf.append(hex);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

}
