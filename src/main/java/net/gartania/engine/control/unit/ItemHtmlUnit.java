/*
 * Serializable holder for a compiled list-item or workflow-style HTML unit. Setters record the id,
 * type, name and content, and getState reports whether the content was compiled.
 */
package net.gartania.engine.control.unit;

import java.io.Serializable;

import net.gartania.engine.node.I_HtmlUnit;

/**
 * 栏目列表单元（类型4）与工作流操作样式（类型5）的HTML单元，保存编译后的单元内容。
 */
public class ItemHtmlUnit implements I_HtmlUnit, Serializable {
	private static final long serialVersionUID = 1L;

	private int id = -1;
	/**
	 * Defaults to 4 until setType changes it.
	 */
	private int type = 4;
	private String unitName = null;
	private String content = null;
	private String indexArea = null;
	private int state = 0;

	public ItemHtmlUnit() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * @param content 单元内容（已编译时）
	 * @param indexArea 位置索引，本单元不使用
	 * @param state 1为已编译
	 */
	public void setContent(String content, String indexArea, int state) {
		this.content = content;
		this.indexArea = indexArea;
		// By the parameter note, 1 means compiled; the default 0 means it was not.
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
