/*
 * Builds a resource tree from hierarchy codes, where each level adds three characters. getTopNode
 * loads the top row, then walks the rows below it and attaches each one to the node whose code is
 * its own code minus the last three characters. getNodeById uses the mode set by the last
 * getTopNode call, or 0 before any such call. getNodeByTag always yields null.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import net.gartania.engine.CommonSqlParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_ValuesObject;

/**
 * 资源栏目节点工厂：以资源定义(ResourceDefine，层次码每级3位)为栏目树，供数据列表的多区显示使用
 * （部件属性factoryClass为本类，nodId为顶级资源的Id）。
 */
public class ItemNodeFactory implements I_ItemNodeFactory {
	private Connection conn = null;
	/**
	 * Set by getTopNode and reused by getNodeById.
	 */
	private int method = 0;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 取顶级资源节点及其下level层的子节点，子节点按层次码排列
	 */
	public ItemNode getTopNode(String id, I_ValuesObject request, int method, int level) throws Exception {
		CommonSqlParser parser = CommonSqlParser.getInstance();
		PreparedStatement ps = null;
		ResultSet rs = null;
		this.method = method;
		try {
			ps = conn.prepareStatement(parser.getTopNodeSql(id, method));
			rs = ps.executeQuery();
			// An unknown id raises an exception instead of returning null.
			if (!rs.next()) {
				throw new Exception("栏目[" + id + "]不存在");
			}
			ItemNode topNode = newNode(rs);
			String topHierarchy = rs.getString("Hierarchy");
			HashMap nodes = new HashMap();// 层次码→节点
			nodes.put(topHierarchy, topNode);
			ConnectionManager.close(rs);
			// The first statement is closed before the second one is prepared on the same
			// connection.
			ConnectionManager.close(ps);

			// nodeId was set by setId from an int, so parseInt succeeds here.
			ps = conn.prepareStatement(parser.getCommonNodeSql(Integer.parseInt(topNode.getNodeId()), method));
			rs = ps.executeQuery();
			while (rs.next()) {
				String hierarchy = rs.getString("Hierarchy");
				// 按层次码排序，父节点总在子节点之前；超过level层的不取
				if (hierarchy.length() > topHierarchy.length() + level * 3) {
					continue;
				}
				// Rows whose parent code was not kept, or whose parent has not appeared yet, are
				// dropped, and so are their subtrees.
				ItemNode parent = (ItemNode) nodes.get(hierarchy.substring(0, hierarchy.length() - 3));
				if (parent != null) {
					ItemNode node = newNode(rs);
					parent.add(node);
					nodes.put(hierarchy, node);
				}
			}
			return topNode;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 资源的路径节点：子节点为从根节点到该资源的各级资源；资源不存在时为null
	 */
	public ItemNode getNodeById(String id) {
		try {
			ItemNode pathNode = CommonSqlParser.getInstance().getPathNode(id, method, -1, conn);
			// An empty path means the resource was not found. Any error also gives null.
			return pathNode.length() > 0 ? pathNode : null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 资源定义没有标记，按标记取不到节点
	 */
	public ItemNode getNodeByTag(String tag) {
		return null;
	}

	private ItemNode newNode(ResultSet rs) throws Exception {
		ItemNode node = new ItemNode();
		node.setId(rs.getInt("Id"));
		node.setName(rs.getString("Name"));
		node.setUrl(rs.getString("Url"));
		return node;
	}
}
