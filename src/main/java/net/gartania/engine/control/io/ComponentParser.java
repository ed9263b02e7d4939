/*
 * Wraps the common component parser for the management side: parseDefinition parses a component
 * definition and keeps the resulting list of attribute maps, and getQueryListId and getHtmlUnitId
 * then scan that list. Call parseDefinition first, because until then the list is empty and both
 * getters return null. Attribute lookups use lowercase keys.
 */
package net.gartania.engine.control.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 模板部件定义的解析（管理端用）：解析ComponentDefine后取得部件引用的查询列表及HTML单元。
 * 解析规则与net.gartania.engine.common.ComponentParser相同（属性名为小写）。
 */
public class ComponentParser {
	private net.gartania.engine.common.ComponentParser parser = new net.gartania.engine.common.ComponentParser(true);
	/**
	 * Each parseDefinition call replaces this list, so the getters reflect the most recent
	 * definition.
	 */
	private ArrayList components = new ArrayList();

	public ComponentParser() {
	}

	/**
	 * 解析部件定义，返回每个部件的属性表
	 */
	public ArrayList parseDefinition(String componentDefine) {
		components = parser.parseDefinition(componentDefine);
		return components;
	}

	public Map parseAttribute(String attr) {
		return parser.parseAttribute(attr);
	}

	/**
	 * 部件引用的查询列表（listId属性原值，如"12,名称"），无时为null
	 */
	public String[] getQueryListId() {
		ArrayList ids = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			String v = (String) ((LinkedHashMap) components.get(i)).get("listid");
			// Duplicates are checked on the untrimmed value, unlike getHtmlUnitId, so "12" and "
			// 12" both appear.
			if (v != null && v.trim().length() > 0 && !ids.contains(v)) {
				ids.add(v);
			}
		}
		return ids.size() == 0 ? null : (String[]) ids.toArray(new String[ids.size()]);
	}

	/**
	 * 部件引用的HTML单元Id（unitId及分页pagePara属性），无时为null
	 */
	public String[] getHtmlUnitId() {
		ArrayList ids = new ArrayList();
		for (int i = 0; i < components.size(); i++) {
			LinkedHashMap values = (LinkedHashMap) components.get(i);
			addId(ids, (String) values.get("unitid"));
			addId(ids, (String) values.get("pagepara"));
		}
		return ids.size() == 0 ? null : (String[]) ids.toArray(new String[ids.size()]);
	}

	private static void addId(ArrayList ids, String id) {
		if (id != null && id.trim().length() > 0 && !ids.contains(id.trim())) {
			ids.add(id.trim());
		}
	}
}
