/*
 * Turns a definition string and the request's repeated form values into row-by-row UPDATE
 * statements. The constructor resolves each entry to a list field, reads its request values and
 * groups it by the table alias before the first dot of its field alias: system fields become key
 * columns and all others data columns. doPost then runs one UPDATE per table for each submitted
 * line.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 数据列表的明细录入提交：定义为"listFieldId,表单控件名,是否必输[,校验规则];..."，
 * 每个控件按行提交一组值；系统字段列的值为行的主键，其它列按主键更新到列所在的表中。
 */
public class QueryDataItemsEdit {
	private ListObject listObject = null;
	private TemplateContext context = null;
	/** 表别名 → ArrayList[]{主键项, 数据项} */
	private LinkedHashMap tables = new LinkedHashMap();
	/**
	 * Largest number of values submitted for any column; shorter columns read as null on later
	 * lines.
	 */
	private int dataLines = 0;

	/** 一个录入项：列表字段及各行提交的值 */
	private static class Item {
		ListField field;
		String[] values;
	}

	public QueryDataItemsEdit(ListObject listObject, String define, TemplateContext context) throws Exception {
		this.listObject = listObject;
		this.context = context;
		HttpServletRequest request = (context == null ? null : context.getRequest());
		// With no definition or no HTTP request, nothing is collected, dataLines stays 0 and
		// doPost issues no updates.
		if (StringTools.isBlankStr(define) || request == null) {
			return;
		}
		String[] lines = define.split(";");
		for (int i = 0; i < lines.length; i++) {
			String[] parameters = lines[i].split(",");
			// Malformed entries are skipped silently, but an entry whose id is not among the list
			// fields throws.
			if (parameters.length < 2 || !StringTools.isInteger(parameters[0].trim())) {
				continue;
			}
			ListField field = findListField(Integer.parseInt(parameters[0].trim()));
			if (field == null) {
				throw new Exception("数据明细处理定义错误,指定的列[" + parameters[0] + "]不存在");
			}
			String alias = field.getFieldAlias();
			int pos = (alias == null ? -1 : alias.indexOf("."));
			// A field without a positive field id, or without a dot in its alias, cannot be mapped
			// to a table column and is ignored.
			if (field.getField_Id() <= 0 || pos == -1) {
				continue;
			}
			Item item = new Item();
			item.field = field;
			item.values = request.getParameterValues(parameters[1].trim());
			if (item.values == null) {
				continue;
			}
			if (item.values.length > dataLines) {
				dataLines = item.values.length;
			}
			String tableAlias = alias.substring(0, pos);
			ArrayList[] group = (ArrayList[]) tables.get(tableAlias);
			if (group == null) {
				group = new ArrayList[] { new ArrayList(), new ArrayList() };
				tables.put(tableAlias, group);
			}
			group[field.isSystemField() ? 0 : 1].add(item);
		}
	}

	private ListField findListField(int listFieldId) {
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getListFieldId() == listFieldId) {
				return listObject.get(i);
			}
		}
		return null;
	}

	/** 提交的行数 */
	public int getDataLines() {
		return dataLines;
	}

	/**
	 * 按行更新：update 表 set 数据列=? where 主键列=?，主键值为空的行不处理
	 */
	public void doPost(Connection conn) throws Exception {
		String tempConfig = null;
		if (context != null && context.getTemplate() != null) {
			tempConfig = context.getTemplate().getTempConfig();
		}
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		for (Iterator it = tables.keySet().iterator(); it.hasNext();) {
			String alias = (String) it.next();
			ArrayList[] group = (ArrayList[]) tables.get(alias);
			// A table needs at least one key column and one data column to form an update.
			if (group[0].size() == 0 || group[1].size() == 0) {
				continue;
			}
			String tableName = cache.getTableNameByAlias(alias);
			if (tableName == null) {
				throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
			}
			StringBuffer sql = new StringBuffer("update ").append(tableName).append(" set ");
			for (int i = 0; i < group[1].size(); i++) {
				if (i > 0) {
					sql.append(",");
				}
				sql.append(getFieldName((Item) group[1].get(i))).append("=?");
			}
			sql.append(" where ");
			for (int i = 0; i < group[0].size(); i++) {
				if (i > 0) {
					sql.append(" and ");
				}
				sql.append(getFieldName((Item) group[0].get(i))).append("=?");
			}
			PreparedStatement ps = null;
			try {
				ps = conn.prepareStatement(sql.toString());
				for (int line = 0; line < dataLines; line++) {
					boolean isKeyEmpty = false;
					for (int i = 0; i < group[0].size(); i++) {
						if (StringTools.isBlankStr(getValue((Item) group[0].get(i), line))) {
							isKeyEmpty = true;
						}
					}
					if (isKeyEmpty) {
						continue;
					}
					// Parameter order must match the SQL text: set placeholders first, then where
					// placeholders.
					int index = 1;
					for (int i = 0; i < group[1].size(); i++) {
						setValue(ps, index++, (Item) group[1].get(i), line);
					}
					for (int i = 0; i < group[0].size(); i++) {
						setValue(ps, index++, (Item) group[0].get(i), line);
					}
					// Each line executes on its own, so if a later line throws, earlier updates
					// have already run. The connection is neither committed nor closed here.
					ps.executeUpdate();
				}
			} finally {
				ConnectionManager.close(ps);
			}
		}
	}

	private static String getFieldName(Item item) throws Exception {
		String alias = item.field.getFieldAlias();
		// Takes the text after the first dot, so "t.user_name" gives "user_name", and throws
		// unless the result is a plain identifier before it goes into the SQL.
		String name = alias.substring(alias.indexOf(".") + 1).trim();
		if (!name.matches("[A-Za-z_][A-Za-z_0-9]*")) {
			throw new Exception("非法的字段名[" + name + "]");
		}
		return name;
	}

	private static String getValue(Item item, int line) {
		if (item.values == null || line >= item.values.length) {
			return null;
		}
		return item.values[line];
	}

	private static void setValue(PreparedStatement ps, int index, Item item, int line) throws Exception {
		String value = getValue(item, line);
		boolean isEmpty = StringTools.isBlankStr(value);
		switch (item.field.getFieldType()) {
		case 1:
			if (isEmpty) {
				ps.setNull(index, Types.INTEGER);
			} else {
				// Thousands separators are stripped, so "1,234" binds as 1234; other non-numeric
				// text throws NumberFormatException.
				ps.setInt(index, Integer.parseInt(value.trim().replaceAll(",", "")));
			}
			break;
		case 256:
			if (isEmpty) {
				ps.setNull(index, Types.DOUBLE);
			} else {
				ps.setDouble(index, Double.parseDouble(value.trim().replaceAll(",", "")));
			}
			break;
		default:
			if (isEmpty) {
				ps.setNull(index, Types.VARCHAR);
			} else {
				ps.setString(index, value);
			}
		}
	}
}
