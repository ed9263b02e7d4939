/*
 * Loads a database-specific SQL builder for query lists at runtime, chosen by class name, and
 * declares what every dialect must supply: form conditions, the query SQL and quote escaping.
 * listObject stays null until setListObject is called.
 */
package net.gartania.engine.common;

import java.io.Serializable;
import java.sql.Connection;

import net.gartania.engine.ListObject;
import net.gartania.engine.TableObject;

/**
 * 查询列表的SQL生成工具基类，用于模板数据源(dbconfig)的数据库类型与系统不同的情形；
 * 子类在net.gartania.engine.&lt;dbType&gt;.ListObjectTools中。
 */
public abstract class A_ListObjectTools implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ListObject listObject = null;

	/**
	 * The type is lowercased into the package name, so "Oracle" loads
	 * net.gartania.engine.oracle.ListObjectTools. A missing class, no public no-arg constructor, a
	 * class of the wrong type or a null dbType all end as an IllegalStateException that carries
	 * the cause.
	 */
	public static A_ListObjectTools getInstance(String dbType) {
		try {
			return (A_ListObjectTools) Class.forName("net.gartania.engine." + dbType.toLowerCase() + ".ListObjectTools")
					.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IllegalStateException("No usable ListObjectTools dialect for database type: " + dbType, ex);
		}
	}

	public void setListObject(ListObject listObject) {
		this.listObject = listObject;
	}

	public abstract String getFormCondition(TableObject[] tables) throws Exception;

	public abstract String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod,
			boolean ignoreLobFields, boolean isIncludeCode) throws Exception;

	public abstract String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch);
}
