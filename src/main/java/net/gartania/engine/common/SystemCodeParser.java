/*
 * Recognises "system.<code>" assist aliases and turns them into page behaviour. date, datetime and
 * time yield an onclick calendar attribute with the matching pattern. year and month instead
 * append, to a shared bottom script, a function that fills the select with options. The field and
 * script buffer come from the constructor: without a buffer no fill script is written, and without
 * a field no current value is selected.
 */
package net.gartania.engine.common;

import net.zalrovia.eo.TemplateField;

/**
 * 系统代码（辅助输入别名为"system.代码"的字段）的编译：日期/时间类代码给文本框加日历选择事件
 * （需引入sinc/calendar.js），年/月代码为下拉框生成填充选项的脚本（写入页面底部脚本）。
 * 代码后可带"#"，表示不受字段写权限控制。
 */
public class SystemCodeParser {
	public static final String SYSTEM_ALIAS = "system";

	public static final int TYPE_DATE = 1;
	public static final int TYPE_DATETIME = 2;
	public static final int TYPE_TIME = 3;
	public static final int TYPE_YEAR = 4;
	public static final int TYPE_MONTH = 5;

	/**
	 * The order matches the TYPE_ constants, so index i is type i+1. FORMATS covers only the first
	 * three codes.
	 */
	private static final String[] CODES = { "date", "datetime", "time", "year", "month" };
	private static final String[] FORMATS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss" };

	private TemplateField field = null;
	private StringBuffer bottomScript = null;

	public SystemCodeParser() {
	}

	/**
	 * @param field 字段定义
	 * @param bottomScript 页面底部脚本，下拉框的填充脚本追加在其中
	 */
	public SystemCodeParser(TemplateField field, StringBuffer bottomScript) {
		this.field = field;
		this.bottomScript = bottomScript;
	}

	/**
	 * 辅助输入别名（如system.date）对应的系统代码类型，不是系统代码时返回-1
	 */
	public int getSystemCodeType(String assisAlias) {
		if (assisAlias == null) {
			return -1;
		}
		String alias = assisAlias.trim();
		int pos = alias.indexOf(".");
		// For example, "System.Year" gives 4 because the prefix comparison ignores case, while
		// "other.date" or plain "date" gives -1.
		if (pos == -1 || !alias.substring(0, pos).equalsIgnoreCase(SYSTEM_ALIAS)) {
			return -1;
		}
		return getCodeType(alias.substring(pos + 1));
	}

	private static int getCodeType(String code) {
		if (code == null) {
			return -1;
		}
		String c = code.trim();
		// A single trailing "#" is dropped before matching, so "date#" is type 1.
		if (c.endsWith("#")) {
			c = c.substring(0, c.length() - 1);
		}
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equalsIgnoreCase(c)) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * 生成系统代码的控件处理。
	 * @param code 系统代码（别名中"."之后的部分）
	 * @param ctrlExpr 页面中取得该控件的JS表达式
	 * @return {Boolean 事件串是否插入标签内, String 事件串}
	 */
	public Object[] getSystemCodeSelector(String code, String ctrlExpr) {
		int type = getCodeType(code);
		switch (type) {
		case TYPE_DATE:
		case TYPE_DATETIME:
		case TYPE_TIME:
			return new Object[] { Boolean.TRUE,
					" onclick=\"showCalendar(this,'" + FORMATS[type - 1] + "')\"" };
		case TYPE_YEAR:
			appendFillScript(ctrlExpr, "var y=new Date().getFullYear();", "y-10", "y+10");
			// False with an empty string: nothing is inserted into the tag, because the work
			// happens in the bottom script.
			return new Object[] { Boolean.FALSE, "" };
		case TYPE_MONTH:
			appendFillScript(ctrlExpr, "", "1", "12");
			return new Object[] { Boolean.FALSE, "" };
		default:
			return new Object[] { Boolean.FALSE, "" };
		}
	}

	/** 为下拉框追加从from到to的选项，已有同值选项的不再追加；选中字段的当前值(<%F_控件名%>，不在范围内时追加) */
	private void appendFillScript(String ctrlExpr, String init, String from, String to) {
		// Without a buffer or a control expression nothing is emitted.
		if (bottomScript == null || ctrlExpr == null) {
			return;
		}
		// The function receives the element from ctrlExpr and returns at once if it is missing. It
		// skips values that are already options, so year gives y-10 through y+10 (21 options) and
		// month gives 1 to 12. A non-empty field value v is then selected, and is added as a
		// selected option if it is not among them.
		bottomScript.append("    (function(s){if(!s)return;").append(init)
				.append("for(var i=").append(from).append(";i<=").append(to).append(";i++){")
				.append("var e=false;for(var j=0;j<s.options.length;j++){if(s.options[j].value==String(i)){e=true;break;}}")
				.append("if(!e)s.options[s.options.length]=new Option(String(i),String(i));}")
				.append(field == null ? "" : "var v=\"<%F_" + field.getFormCtrlName() + "%>\";if(v!=\"\"){s.value=v;if(s.value!=v)s.options[s.options.length]=new Option(v,v,true,true);}")
				.append("})(")
				.append(ctrlExpr).append(");\r\n");
	}
}
