/*
 * Produces one HTML data list. Callers set the data manager, list parameters, encoding, row limit
 * and unit id, run doQueryByNormal, and place getTailHtml after the list.
 */
package net.gartania.engine.common;

import net.gartania.engine.ListObjectPara;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;

/**
 * 查询列表输出单元：执行查询并按HTML单元输出数据列表。
 */
public interface I_QueryListUnit {
	public void setDataManager(UserDataManager udm);

	public void setListObjectPara(ListObjectPara para);

	public void setEncoding(String encoding);

	/** 固定显示的行数，0为不限 */
	public void setLimitRows(int rows);

	/** 输出单元Id */
	public void setUnitId(int unitId);

	/** 执行查询，code为-1时message为错误信息，否则为输出的HTML */
	public MessageObject doQueryByNormal(I_ValuesObject request);

	/** 列表之后输出的HTML（分页脚本等） */
	public StringBuffer getTailHtml();
}
