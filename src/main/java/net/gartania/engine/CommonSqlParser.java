/*
 * Base class for SQL dialect parsers, loaded by reflection from a package named after the database
 * type. The string form of the outer join builder splits an and-joined condition and passes the
 * parts to the dialect's array form. getTableIndex lets subclasses resolve a table alias to its
 * position in the table array.
 */
package net.gartania.engine;

import java.sql.Connection;

import net.gartania.engine.common.ItemNode;
import net.sylaria.util.Configuration;

/**
 * 通用SQL解析：拆分表关联关系、生成资源树节点查询和外连接语句，方言子类为net.gartania.engine.<数据库类型>.CommonSqlParser
 */
public abstract class CommonSqlParser {
    /** 资源创建人限制，为null时不限制 */
    protected String userId = null;

    public static CommonSqlParser getInstance() {
        return getInstance(null);
    }

    /**
     * Unlike the other factories, this one throws IllegalStateException when the class cannot be
     * loaded, so callers never receive null.
     */
    public static CommonSqlParser getInstance(String db_Type) {
        String pkName = db_Type;
        if (pkName == null) {
            // When no type is passed, the configured database type picks the dialect package.
            pkName = Configuration.getInstance().getDb_Type();
        }
        try {
            return (CommonSqlParser) Class.forName("net.gartania.engine." + pkName + ".CommonSqlParser").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("No usable CommonSqlParser dialect for database type: " + pkName, ex);
        }
    }

    /**
     * 拆分关联关系，每项为一个 "a.x=b.y" 条件
     */
    public abstract String[] splitRelation(String relation);

    public abstract String getTopNodeSql(String id, int method);

    public abstract String getCommonNodeSql(int topId, int method);

    public abstract ItemNode getPathNode(String id, int method, int maxLevel, Connection conn) throws Exception;

    public abstract String getOuterJionString(String[] join, TableObject[] tables) throws Exception;

    /**
     * 以and(不区分大小写)连接的关联条件生成外连接语句
     */
    public String getOuterJionString(String joinString, TableObject[] tables) throws Exception {
        if (joinString == null || joinString.trim().equals("")) {
            return "";
        }
        // For example, "a.x=b.y AND b.z=c.w" gives two conditions. The and must be surrounded by
        // whitespace, so "a.brand=b.y" is not split inside brand.
        String[] join = joinString.trim().split("\\s+(?i:and)\\s+");
        for (int i = 0; i < join.length; i++) {
            join[i] = join[i].trim();
        }
        return getOuterJionString(join, tables);
    }

    /**
     * 表别名在表数组中的序号，没有时为-1
     */
    protected int getTableIndex(String alias, TableObject[] tables) {
        if (alias == null || tables == null) {
            return -1;
        }
        for (int i = 0; i < tables.length; i++) {
            // The comparison ignores case and trims the alias, and the first matching entry wins.
            // Null entries in the array are skipped.
            if (tables[i] != null && alias.trim().equalsIgnoreCase(tables[i].getAlias())) {
                return i;
            }
        }
        return -1;
    }
}
