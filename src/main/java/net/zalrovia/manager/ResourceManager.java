package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeMap;

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * Base of the per-database managers of the resource tree (ResourceDefine) and of the custom right
 * types of each resource (ResRightTypeDefine); subclasses supply the SQL that differs by database.
 */
public abstract class ResourceManager extends A_DbManager {
	/** Built-in right bits of every resource: 1 manage, 2 grant, 4 use; custom types start at 8. */
	private static final int[] SYSTEM_RIGHT_BITS = {1, 2, 4};
	private static final String[] SYSTEM_RIGHT_NAMES = {"管理权限", "授权权限", "使用权限"};

	public static ResourceManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Loads net.zalrovia.manager.<db_Type>.ResourceManager; null when it cannot be loaded.
	 */
	public static ResourceManager getInstance(String db_Type) {
		ResourceManager rm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			rm = (ResourceManager) Class.forName(
					"net.zalrovia.manager." + pkName + ".ResourceManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rm;
	}

	/** All descendants of resource id, without the resource itself. */
	protected abstract String getSearchResourceByIdSql(int id);

	/** Two rows: the hierarchy of resId, then the largest hierarchy of its direct children. */
	protected abstract String getChildHierarchySql(int resId);

	/** The largest top-level hierarchy. */
	protected abstract String getChildHierarchySql1();

	/** [0] next SequenceId of the resource, [1] its largest RightBit (4 when there is none). */
	protected abstract String[] getRightBitSql(int resId);

	protected abstract String getAddResourceSql();

	protected abstract String getSqlOfId();

	protected abstract String getUpdateResourceSql(String len, String oldHierarchy);

	protected abstract String getOrderOneResourceSql(String resHierarchy, String newHierarchy);

	protected abstract String getOrderResourceUpdateSql(String len, String strHierarchy);

	/**
	 * All resources keyed by hierarchy, so they iterate parents before children. Empty on error.
	 */
	public TreeMap getAllResource() {
		TreeMap mapRes = new TreeMap();
		Statement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery("select * from ResourceDefine order by Hierarchy");
			while (rs.next()) {
				Resource res = getResourceFromResultSet(rs);
				if (!mapRes.containsKey(res.getHierarchy())) {
					mapRes.put(res.getHierarchy(), res);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return mapRes;
	}

	/**
	 * Returns null when resId is not a number, no row matches or the query fails.
	 */
	public Resource getResource(String resId) {
		Resource res = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		if (!StringTools.isInteger(resId)) {
			return null;
		}
		try {
			ps = conn.prepareStatement("select * from ResourceDefine where Id=?");
			ps.setInt(1, Integer.parseInt(resId.trim()));
			rs = ps.executeQuery();
			if (rs.next()) {
				res = getResourceFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return res;
	}

	/**
	 * The custom right types of the resource ordered by SequenceId; null when there is none.
	 */
	public ResourceRightType[] searchResourceRightType(String resId) {
		return searchResourceRightType(resId, false);
	}

	/**
	 * As searchResourceRightType(resId); with isContainSystemRight the built-in rights 1, 2 and 4
	 * (SequenceId 0) come first, which is the list a grant page offers.
	 */
	public ResourceRightType[] searchResourceRightType(String resId, boolean isContainSystemRight) {
		ResourceRightType[] rrts = null;
		ArrayList list = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		int resourceId = StringTools.isInteger(resId) ? Integer.parseInt(resId.trim()) : -1;

		if (isContainSystemRight) {
			for (int i = 0; i < SYSTEM_RIGHT_BITS.length; i++) {
				ResourceRightType rrt = new ResourceRightType();
				rrt.setResourceId(resourceId);
				rrt.setSequenceId(0);
				rrt.setRightBit(SYSTEM_RIGHT_BITS[i]);
				rrt.setRightName(SYSTEM_RIGHT_NAMES[i]);
				rrt.setRightClass(0);
				list.add(rrt);
			}
		}
		try {
			ps = conn.prepareStatement("select * from ResRightTypeDefine where ResourceId=? order by SequenceId");
			ps.setInt(1, resourceId);
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(getResourceRightTypeFromResultSet(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		if (list.size() > 0) {
			rrts = new ResourceRightType[list.size()];
			rrts = (ResourceRightType[]) list.toArray(rrts);
		}
		return rrts;
	}

	/**
	 * Returns null when either id is not a number, no row matches or the query fails.
	 */
	public ResourceRightType getResourceRightType(String resId, String sequenceId) {
		ResourceRightType rrt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		if (!StringTools.isInteger(resId) || !StringTools.isInteger(sequenceId)) {
			return null;
		}
		try {
			ps = conn.prepareStatement("select * from ResRightTypeDefine where ResourceId=? and SequenceId=?");
			ps.setInt(1, Integer.parseInt(resId.trim()));
			ps.setInt(2, Integer.parseInt(sequenceId.trim()));
			rs = ps.executeQuery();
			if (rs.next()) {
				rrt = getResourceRightTypeFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return rrt;
	}

	/**
	 * Adds a right type: SequenceId is the next one of the resource and RightBit the double of the
	 * largest bit so far (8 for the first custom type). Returns 0, or -1 on error.
	 */
	public int addResRightType(ResourceRightType rightType) {
		int stateCode = 0;
		Statement smt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String[] sql = getRightBitSql(rightType.getResourceId());
			int sequenceId = 1;
			int rightBit = 4;
			smt = conn.createStatement();
			rs = smt.executeQuery(sql[0]);
			if (rs.next()) {
				sequenceId = rs.getInt(1);
			}
			ConnectionManager.close(rs);
			rs = smt.executeQuery(sql[1]);
			if (rs.next()) {
				rightBit = rs.getInt(1);
			}
			rightBit = rightBit * 2;
			if (rightBit <= 0 || rightBit > 0x00800000) {
				throw new Exception("资源权限类型已超出最大数量");
			}
			rightType.setSequenceId(sequenceId);
			rightType.setRightBit(rightBit);

			ps = conn.prepareStatement("insert into ResRightTypeDefine(ResourceId,SequenceId,RightBit,RightName,RightClass) values(?,?,?,?,?)");
			ps.setInt(1, rightType.getResourceId());
			ps.setInt(2, sequenceId);
			ps.setInt(3, rightBit);
			ps.setString(4, StringTools.ifNull(rightType.getRightName()));
			ps.setInt(5, rightType.getRightClass());
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * Changes RightName and RightClass of (ResourceId, SequenceId). Returns 0, or -1 on error.
	 */
	public int updateResRightType(ResourceRightType rightType) {
		int stateCode = 0;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update ResRightTypeDefine set RightName=?,RightClass=? where ResourceId=? and SequenceId=?");
			ps.setString(1, StringTools.ifNull(rightType.getRightName()));
			ps.setInt(2, rightType.getRightClass());
			ps.setInt(3, rightType.getResourceId());
			ps.setInt(4, rightType.getSequenceId());
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * Deletes one right type of the resource. Returns 0, or -1 on error.
	 */
	public int deleteRightType(int resId, int sequenceId) {
		int stateCode = 0;
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ResRightTypeDefine where ResourceId=? and SequenceId=?");
			ps.setInt(1, resId);
			ps.setInt(2, sequenceId);
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	protected Resource getResourceFromResultSet(ResultSet rs) throws Exception {
		Resource res = new Resource();
		res.setId(rs.getInt("Id"));
		res.setParentId(rs.getInt("ParentId"));
		res.setName(StringTools.ifNull(rs.getString("Name")));
		res.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		res.setUrl(StringTools.ifNull(rs.getString("Url")));
		res.setResourceIcon(StringTools.ifNull(rs.getString("ResourceIcon")));
		res.setAccessMethod(StringTools.ifNull(rs.getString("AccessMethod")));
		res.setCreator(StringTools.ifNull(rs.getString("Creator")));
		res.setCreateTime(StringTools.ifNull(rs.getString("CreateTime")));
		res.setSystemMark(StringTools.ifNull(rs.getString("SystemMark")));
		res.setIsApp(rs.getInt("IsApp"));
		return res;
	}

	protected ResourceRightType getResourceRightTypeFromResultSet(ResultSet rs) throws Exception {
		ResourceRightType rrt = new ResourceRightType();
		rrt.setResourceId(rs.getInt("ResourceId"));
		rrt.setSequenceId(rs.getInt("SequenceId"));
		rrt.setRightBit(rs.getInt("RightBit"));
		rrt.setRightName(StringTools.ifNull(rs.getString("RightName")));
		rrt.setRightClass(rs.getInt("RightClass"));
		return rrt;
	}
}
