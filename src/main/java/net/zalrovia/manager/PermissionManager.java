package net.zalrovia.manager;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * Base of the per-database resource and role-maintenance permission managers; the subclasses supply
 * the queries, this class the factory, the admin-range filter and the saving of resource grants.
 */
public abstract class PermissionManager extends A_DbManager {

	public static PermissionManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Loads net.zalrovia.manager.<db_Type>.PermissionManager; null when it cannot be loaded.
	 */
	public static PermissionManager getInstance(String db_Type) {
		PermissionManager pm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			pm = (PermissionManager) Class.forName(
					"net.zalrovia.manager." + pkName + ".PermissionManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pm;
	}

	/** Right bits (own | inherited) of the operator on the resource; 0 when none. */
	public abstract int getResourceRight(Operator op, int resourceId);

	/** Hierarchies of the organizations (within range) the resource can still be granted to. */
	public abstract ArrayList getUnGrantedOrgForResource(Operator op, int resourceId);

	/** Hierarchies of the organizations holding the resource directly or through a user. */
	public abstract ArrayList getGrantedOrgForResource(Operator op, int resourceId);

	/** Entities of the organization without a right on the resource ("o"+id for the org, login id for users). */
	public abstract Map getUnGrantedEntityForResource(Operator op, int resourceId, int orgId);

	/** Entities of the organization holding a right on the resource, keyed like the ungranted ones. */
	public abstract Map getGrantedEntityForResource(Operator op, int resourceId, int orgId);

	/** Resources the operator may administer (bit 1 or 2), keyed by hierarchy. */
	public abstract Map getAdminResoureceByRight(Operator op);

	public abstract ArrayList getUnGrantedOrgForRole(Operator op, int roleId);

	public abstract Map getUnGrantedUserForRole(Operator op, int roleId);

	public abstract ArrayList getGrantedOrgForRole(Operator op, int roleId);

	public abstract ArrayList getGrantedUserForRole(Operator op, int roleId);

	/** Hierarchies of the role classes whose roles the operator may maintain with the given bit. */
	public abstract ArrayList getRoleClassByRight(Operator op, int rightBit, String systemMark);

	/** Roles the operator may maintain with the given bit, keyed by role id. */
	public abstract Map getRolesByRight(Operator op, int rightBit, String systemMark);

	/** The RoleMaintRightDefine rows of the role as an AdminRights XML text. */
	public abstract String getRightSettingForRole(Operator op, int roleId);

	/** The ResourceRightDefine rows of the resource as an AdminRights XML text. */
	public abstract String getRightSettingForResource(Operator op, int resourseId);

	public ArrayList getRoleClassByRight(Operator op, int rightBit) {
		return getRoleClassByRight(op, rightBit, SYSTEMMARK);
	}

	public Map getRolesByRight(Operator op, int rightBit) {
		return getRolesByRight(op, rightBit, SYSTEMMARK);
	}

	/**
	 * Condition limiting the organization alias to the operator's admin range, appended directly
	 * after another condition: "" for a super administrator, " and (a.hierarchy like 'h1%' or ...)"
	 * for an administrator, and " and 1=2" when the operator has no range.
	 */
	protected String getRangeSql(Operator op, String tableAlias) {
		if (op.isSuperAdminUser()) {
			return "";
		}
		String[] arrTemp = op.getAdminHierarchy();
		StringBuffer rangeSql = new StringBuffer();
		if (arrTemp != null) {
			for (int i = 0; i < arrTemp.length; i++) {
				if (StringTools.isBlankStr(arrTemp[i])) {
					continue;
				}
				if (rangeSql.length() > 0) {
					rangeSql.append(" or ");
				}
				rangeSql.append(tableAlias).append(".hierarchy like '")
						.append(arrTemp[i].replace("'", "''")).append("%'");
			}
		}
		if (rangeSql.length() == 0) {
			return " and 1=2";
		}
		return rangeSql.insert(0, " and (").append(")").toString();
	}

	/**
	 * Saves resource grants given as
	 * &lt;AdminRights&gt;&lt;Right&gt;&lt;resourceId/&gt;&lt;systemmark/&gt;&lt;entityidentifier/&gt;&lt;entitytype/&gt;&lt;rightbit/&gt;&lt;inheritRightBit/&gt;&lt;/Right&gt;...
	 * (the format getRightSettingForResource writes). In one transaction each Right row is deleted
	 * when both bits are 0, otherwise updated, or inserted when it does not exist yet.
	 * Returns 0, or -1 on any error (nothing is saved then).
	 */
	public int setResourcePermission(String rightInfo) {
		int stateCode = 0;
		PreparedStatement psDelete = null;
		PreparedStatement psUpdate = null;
		PreparedStatement psInsert = null;
		boolean autoCommit = true;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			//不解析外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			Document doc = parser.parse(new InputSource(new StringReader(rightInfo.trim())));
			NodeList rights = doc.getDocumentElement().getElementsByTagName("Right");

			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			psDelete = conn.prepareStatement("delete from ResourceRightDefine where ResourceId=?"
					+ " and EntityIdentifier=? and EntityType=? and SystemMark=?");
			psUpdate = conn.prepareStatement("update ResourceRightDefine set RightBit=?,InheritRightBit=?"
					+ " where ResourceId=? and EntityIdentifier=? and EntityType=? and SystemMark=?");
			psInsert = conn.prepareStatement("insert into ResourceRightDefine"
					+ "(ResourceId,SystemMark,EntityIdentifier,EntityType,RightBit,InheritRightBit) values(?,?,?,?,?,?)");

			for (int i = 0; i < rights.getLength(); i++) {
				Element right = (Element) rights.item(i);
				int resourceId = Integer.parseInt(getChildText(right, "resourceId").trim());
				String systemMark = getChildText(right, "systemmark").trim();
				if (systemMark.length() == 0) {
					systemMark = SYSTEMMARK;
				}
				String entityIdentifier = getChildText(right, "entityidentifier").trim();
				int entityType = Integer.parseInt(getChildText(right, "entitytype").trim());
				int rightBit = toInt(getChildText(right, "rightbit"));
				int inheritRightBit = toInt(getChildText(right, "inheritRightBit"));
				if (entityIdentifier.length() == 0) {
					throw new Exception("实体标识为空");
				}

				if (rightBit == 0 && inheritRightBit == 0) {
					psDelete.setInt(1, resourceId);
					psDelete.setString(2, entityIdentifier);
					psDelete.setInt(3, entityType);
					psDelete.setString(4, systemMark);
					psDelete.executeUpdate();
					continue;
				}

				psUpdate.setInt(1, rightBit);
				psUpdate.setInt(2, inheritRightBit);
				psUpdate.setInt(3, resourceId);
				psUpdate.setString(4, entityIdentifier);
				psUpdate.setInt(5, entityType);
				psUpdate.setString(6, systemMark);
				if (psUpdate.executeUpdate() == 0 && !isExistResourceRight(resourceId, entityIdentifier, entityType, systemMark)) {
					psInsert.setInt(1, resourceId);
					psInsert.setString(2, systemMark);
					psInsert.setString(3, entityIdentifier);
					psInsert.setInt(4, entityType);
					psInsert.setInt(5, rightBit);
					psInsert.setInt(6, inheritRightBit);
					psInsert.executeUpdate();
				}
			}
			conn.commit();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		} finally {
			ConnectionManager.close(psDelete);
			ConnectionManager.close(psUpdate);
			ConnectionManager.close(psInsert);
			ConnectionManager.setAutoCommit(conn, autoCommit);
		}
		return stateCode;
	}

	/**
	 * An update that sets the same values reports 0 changed rows on MySQL, so existence is checked
	 * before inserting.
	 */
	private boolean isExistResourceRight(int resourceId, String entityIdentifier, int entityType,
			String systemMark) throws Exception {
		PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select count(*) from ResourceRightDefine where ResourceId=?"
					+ " and EntityIdentifier=? and EntityType=? and SystemMark=?");
			ps.setInt(1, resourceId);
			ps.setString(2, entityIdentifier);
			ps.setInt(3, entityType);
			ps.setString(4, systemMark);
			rs = ps.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}

	/** Text of the first child element with the given name (case-insensitive); "" when absent. */
	private static String getChildText(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name)) {
				return StringTools.ifNull(node.getTextContent());
			}
		}
		return "";
	}

	private static int toInt(String value) {
		String v = StringTools.ifNull(value).trim();
		return v.length() == 0 ? 0 : Integer.parseInt(v);
	}
}
