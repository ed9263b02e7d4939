/*
 * Holds one column's label and value, together with the row that owns it. It has no setters, so
 * the contents are fixed at construction, and it offers text and long views of the value.
 */
package net.gartania.call.eo;

import java.io.Serializable;

/**
 * 查询结果一行中的一个字段：列标签、取出的值及所在的行。
 */
public class FieldDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldName = null;
	private Object fieldValue = null;
	private DataLineObject parent = null;

	public FieldDataObject(String fieldName, Object fieldValue, DataLineObject parent) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.parent = parent;
	}

	/** 列标签（SQL中的别名） */
	public String getFieldName() {
		return fieldName;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public DataLineObject getParent() {
		return parent;
	}

	/** 值的文本，null为"" */
	public String getString() {
		return fieldValue == null ? "" : String.valueOf(fieldValue);
	}

	/** 值的长整数，非数值时为0 */
	public long getLong() {
		// A Double 3.9 gives 3 through longValue, and the string " 42 " gives 42 after trimming.
		// The strings "4.5" and "abc" both fall into the catch and give 0.
		if (fieldValue instanceof Number) {
			return ((Number) fieldValue).longValue();
		}
		try {
			return fieldValue == null ? 0 : Long.parseLong(String.valueOf(fieldValue).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
