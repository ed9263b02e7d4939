package net.gartania.engine.common;

import java.sql.Connection;

import net.sylaria.common.I_ValuesObject;

/**
 * 节点工厂：为数据列表的多区显示提供栏目节点树。
 */
public interface I_ItemNodeFactory {
	public void setConnection(Connection conn);

	/**
	 * @param id 节点标识
	 * @param request 请求值对象
	 * @param method 0为HTTP请求，1为非HTTP调用
	 * @param level 取得的层数
	 */
	public ItemNode getTopNode(String id, I_ValuesObject request, int method, int level) throws Exception;

	public ItemNode getNodeById(String id);

	public ItemNode getNodeByTag(String tag);
}
