/*
 * A tree node holding an id, name and url plus an ordered list of children, built by node
 * factories and read back by index.
 */
package net.gartania.engine.common;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;

/**
 * 栏目（资源）节点树的一个节点，用于资源树与数据列表的多区显示。
 */
public class ItemNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nodeId = null;
	/** 节点标识的JDBC类型，Types.CHAR(1)与Types.VARCHAR(12)在SQL中需加引号 */
	private int nodeIdDataType = Types.INTEGER;
	private String name = null;
	private String url = null;
	/**
	 * Children keep insertion order, which ItemNodeFactory makes the hierarchy-code order.
	 */
	private ArrayList children = new ArrayList();

	public ItemNode() {
	}

	/** 设置整数标识，节点标识类型随之为整数 */
	public void setId(int id) {
		// The id is stored as its decimal string; for example, 42 becomes "42".
		this.nodeId = String.valueOf(id);
		this.nodeIdDataType = Types.INTEGER;
	}

	public String getNodeId() {
		return nodeId;
	}

	public int getNodeIdDataType() {
		return nodeIdDataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void add(ItemNode node) {
		children.add(node);
	}

	/**
	 * Index must be in 0..length()-1, otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public ItemNode get(int index) {
		return (ItemNode) children.get(index);
	}

	public int length() {
		return children.size();
	}
}
