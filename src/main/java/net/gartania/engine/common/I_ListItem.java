/*
 * Describes one value that a query list reads from a result row: its type, its column label and
 * its display rules.
 */
package net.gartania.engine.common;

/**
 * 查询列表中可取值的项（列表字段、链接参数）。
 */
public interface I_ListItem {
	public int getFieldType();

	public boolean isCodeItem();

	/** 结果集中的列标签 */
	public String getUsingField();

	/** 数值为0时是否显示 */
	public boolean showZeroValue();
}
