/*
 * Formats list field values from a single format string: getString reads it as a maximum length
 * for text, and getDate reads it as a SimpleDateFormat pattern.
 */
package net.gartania.engine.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import net.sylaria.util.StringTools;

/**
 * 查询列表字段的显示格式：字符字段的格式为显示长度（超长截断并追加省略符），
 * 日期字段的格式为日期模式（如yyyy-MM-dd）。
 */
public class Formation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String format = null;

	public Formation(String format) {
		this.format = format;
	}

	/**
	 * 按格式中的长度截断字符串，截断时追加dot。格式不是正整数时原样返回。
	 */
	public String getString(String value, String dot) {
		if (value == null) {
			return null;
		}
		if (format == null || !StringTools.isInteger(format.trim())) {
			return value;
		}
		int len = Integer.parseInt(format.trim());
		// For example, format "5" with "abcdefg" and dot "..." gives "abcde...". A format of 0 or
		// less leaves the value whole.
		if (len <= 0 || value.length() <= len) {
			return value;
		}
		return value.substring(0, len) + (dot == null ? "" : dot);
	}

	/**
	 * 按日期模式格式化，未定义模式时为yyyy-MM-dd。
	 */
	public String getDate(java.util.Date date) {
		if (date == null) {
			return "";
		}
		String pattern = StringTools.isBlankStr(format) ? "yyyy-MM-dd" : format.trim();
		try {
			return new SimpleDateFormat(pattern).format(date);
		} catch (IllegalArgumentException ex) {
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
	}
}
