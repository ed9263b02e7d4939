/*
 * Represents one column of the variable-length edit table: the values submitted for each line and,
 * for upload columns, the uploaded files and each line's slot among them. Fields are
 * package-private, so only code in this package can set them. Accessors read by line index and
 * return null for any index outside the submitted values.
 */
package net.gartania.engine.control.unit;

import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.util.Configuration;

/**
 * 不定长数据编辑表格的一列：字段别名、类型、表单控件及各行提交的值（上传列另有文件）。
 */
public class UnfixedField {
	String fieldAlias = null;
	int fieldType = 2;
	String formControlName = null;
	int formControlType = 0;
	boolean _isCodeItem = false;
	/** 各行的值 */
	String[] columnValues = null;
	/** 上传的文件 */
	UpFiles files = null;
	/** 各行在files中的位置 */
	int[] fileIndex = null;
	/** 是否为后台扩展字段（如上传BLOB字段的"_ext"） */
	boolean extendField = false;
	/** 上传字段与其扩展字段互相关联 */
	UnfixedField relatedField = null;

	public UnfixedField() {
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	/** 别名中"."之后的字段名 */
	public String getFieldName() {
		if (fieldAlias == null) {
			return null;
		}
		int pos = fieldAlias.indexOf(".");
		// "t.title" yields "title", and an alias without a dot is returned whole.
		return pos == -1 ? fieldAlias : fieldAlias.substring(pos + 1);
	}

	public int getFieldType() {
		return fieldType;
	}

	public int getFormControlType() {
		return formControlType;
	}

	public int valuesLength() {
		return columnValues == null ? 0 : columnValues.length;
	}

	public String getValue(int line) {
		if (columnValues == null || line < 0 || line >= columnValues.length) {
			return null;
		}
		return columnValues[line];
	}

	/** 设置第line行的值（如新生成的顺序号），行超出时忽略 */
	public void setFieldValue(int line, String value) {
		// Out-of-range lines are ignored rather than growing the array.
		if (columnValues != null && line >= 0 && line < columnValues.length) {
			columnValues[line] = value;
		}
	}

	/** 第一行的值（系统字段只有一个值） */
	public String getFieldValue() {
		return getValue(0);
	}

	public boolean isEmptyValue(int line) {
		String value = getValue(line);
		return value == null || value.trim().length() == 0;
	}

	public boolean isExtendField() {
		return extendField;
	}

	public UnfixedField getRelatedField() {
		return relatedField;
	}

	/**
	 * 第line行的字节内容：上传列为该行上传文件的内容，扩展字段为其文本按保存编码的字节
	 */
	public byte[] getBytesValue(int line) throws Exception {
		// Extension fields and columns without upload data return their text, encoded in the
		// configured save encoding.
		if (extendField || files == null || fileIndex == null) {
			String value = getValue(line);
			return value == null ? null : value.getBytes(Configuration.getInstance().getSaveEncoding());
		}
		if (line < 0 || line >= fileIndex.length) {
			return null;
		}
		// fileIndex maps the line to a slot in files, and a missing or empty file yields null.
		UpFile file = files.getUpFileIncNull(fileIndex[line]);
		if (file == null || file.isEmpty()) {
			return null;
		}
		return file.getBytes();
	}
}
