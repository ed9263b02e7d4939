/*
 * Replaces the span of sql from start to end with Oracle's NVL(max(FieldName),0)+1, giving 1 when
 * no rows exist.
 */
package net.gartania.engine.manager.oracle;

/**
 * 数据库系统Oracle求增加规则的方法不同
 *
 */
public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager {
	protected String getAddOneSql(int start, int end, String sql,String FieldName) {
		return sql.substring(0, start) + "NVL(max(" + FieldName + "),0)+1" +
		sql.substring(end);
	}
}
