/*
 * Replaces the span of sql from start to end with IFNULL(max(FieldName),0)+1, so an empty table
 * yields 1.
 */
package net.gartania.engine.manager.mysql;

/**
 * 数据库系统MySql的增加规则方法不同
 *
 */
public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager {
	protected String getAddOneSql(int start, int end, String sql,String FieldName) {
		return sql.substring(0, start) + "IFNULL(max(" + FieldName + "),0)+1" +
		sql.substring(end);
	}
}
