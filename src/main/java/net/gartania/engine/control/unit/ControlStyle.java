/*
 * Holds one column's display settings for the variable-length edit table: a control type, which
 * starts as read-only, and three independent flags. The setters store values without any checks.
 */
package net.gartania.engine.control.unit;

/**
 * 不定长数据编辑表格中一列的控件样式：控件类型（-1不显示，0只读，>0可编辑；3代码下拉框，
 * 4不参与空行判断，11文件上传）及是否为顺序字段、系统字段、代码项。
 */
public class ControlStyle {
	/**
	 * Control types are compared as plain numbers, and setControlType accepts any int, including
	 * values that have no constant here.
	 */
	public static final int TYPE_HIDDEN = -1;
	public static final int TYPE_READONLY = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_HIDDEN_INPUT = 2;
	public static final int TYPE_CODE_SELECT = 3;
	public static final int TYPE_TEXTAREA = 5;
	public static final int TYPE_FILE = 11;

	private int controlType = TYPE_READONLY;
	private boolean sequenceField = false;
	private boolean systemField = false;
	private boolean codeItem = false;

	public ControlStyle() {
	}

	public int getControlType() {
		return controlType;
	}

	public void setControlType(int controlType) {
		this.controlType = controlType;
	}

	public boolean isSequenceField() {
		return sequenceField;
	}

	public void setSequenceField(boolean sequenceField) {
		this.sequenceField = sequenceField;
	}

	public boolean isSystemField() {
		return systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	public boolean isCodeItem() {
		return codeItem;
	}

	public void setCodeItem(boolean codeItem) {
		this.codeItem = codeItem;
	}
}
