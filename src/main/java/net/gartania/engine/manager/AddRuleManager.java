/*
 * Computes values for system fields. getNextNumber rewrites a select statement into a max-plus-one
 * query and reconciles the result with a counter kept on the referenced field; getNextGUID returns
 * a new GUID string. getInstance loads a dialect subclass by package name, falling back to the
 * default database, and that subclass supplies the SQL rewrite through getAddOneSql.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.TableField;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.GUID;

/**
 * 系统字段取值规则管理器：addone(最大值加1)和guid两种规则，方言子类给出求最大值加1的表达式
 */
public abstract class AddRuleManager {
    protected AddRuleManager() {
    }

    public static AddRuleManager getInstance() {
        return getInstance(null);
    }

    public static AddRuleManager getInstance(String db_Type) {
        AddRuleManager arm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = net.sylaria.common.A_DbManager.DEFAULT_DATABASE;
            }
            // The class name is net.gartania.engine.manager.<type>.AddRuleManager; on any failure
            // the stack trace is printed and null is returned.
            arm = (AddRuleManager) Class.forName("net.gartania.engine.manager." + pkName + ".AddRuleManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arm;
    }

    /**
     * 求addone字段的下一个值。sqlStatement为TableObject.getSqlStatement()得到的
     * "select 字段 from 表 [where 其它系统字段=值]"，其选择列表替换为最大值加1的表达式。
     * 没有其它系统字段限制时，再与字段(getReferField)上记录的已分配最大值比较，取较大者。
     */
    public String getNextNumber(Connection conn, TableField field, String sqlStatement) throws Exception {
        String lower = sqlStatement.toLowerCase();
        int start = lower.indexOf("select ");
        int end = lower.indexOf(" from ");
        if (start == -1 || end == -1) {
            throw new Exception("系统字段[" + field.getFieldName() + "]取值语句错误");
        }
        // Moves start past "select " so that start..end spans the select list. The positions come
        // from the lower-cased copy and are applied to the original text.
        start = start + "select ".length();
        String sql = getAddOneSql(start, end, sqlStatement, field.getFieldName());
        // A where clause after from means other system fields narrow the rows, so the in-memory
        // maximum is neither consulted nor updated.
        boolean isWholeTable = lower.indexOf(" where ", end) == -1;
        Statement smt = null;
        ResultSet rs = null;
        int value = 1;
        TableField refer = field.getReferField();
        // Locking on the shared referenced field keeps two callers from reading the same maximum
        // and then recording the same value.
        synchronized (refer) {
            try {
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if (rs.next()) {
                    // value stays 1 when the query returns no row.
                    value = rs.getInt(1);
                }
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
            }
            if (isWholeTable) {
                // If the query yields 8 but 10 was already handed out, the result is 11, and 11
                // becomes the recorded maximum.
                if (refer.getMaxIdValue() >= value) {
                    value = refer.getMaxIdValue() + 1;
                }
                refer.setMaxIdValue(value);
            }
        }
        return String.valueOf(value);
    }

    public String getNextGUID() {
        return new GUID().toString();
    }

    /**
     * 把sql中start到end之间的选择列表替换为求最大值加1的表达式
     */
    protected abstract String getAddOneSql(int start, int end, String sql, String fieldName);
}
