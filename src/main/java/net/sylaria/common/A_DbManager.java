/*
 * Base for database-access classes that keeps one externally supplied connection, opens new
 * connections through ConnectionManager from a template's dbconfig file or from the global
 * configuration, closes the kept connection, and builds import-source tags by joining a stored
 * prefix with an id.
 */
package net.sylaria.common;

import java.sql.Connection;

import net.gartania.engine.Template;
import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;

public abstract class A_DbManager implements I_DbConstant{
	public final static String SYSTEMMARK="smartcms";
	public static String DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();
	/**
	 * Kept connection: getConnection() returns it and closeConnection closes it, and it stays null
	 * until setConnection is called.
	 */
	protected Connection conn = null;
	private String importSource = null;
	public void setConnection(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * 注意：使用者必须自己关闭此方法返回的连接对象(使用close(Connection)方法)
	 * @param template
	 * @return
	 * @throws Exception
	 */
	public Connection getConnection(Template template) throws Exception{
		// This local shadows the field, so the method returns a fresh connection and leaves the
		// kept one untouched.
		Connection conn = null;
		String confFile = null;
		if (template != null) {
			confFile = template.getVariable("dbconfig");
		}
		// A null template, or one without a dbconfig variable, falls back to the global
		// configuration.
		if (confFile != null) {
			conn = ConnectionManager.getInstance().getConnection(confFile);
		} else {
			conn = ConnectionManager.getInstance().getConnection();
		}
		return conn;
	}
	
	public Connection getConnection() {
		return conn;
	}
	
	protected void checkKeyword(String keyword) throws Exception{
		Tools.checkKeyword(keyword);
	}
	
	public void closeConnection(){
		ConnectionManager.close(conn);
	}
	
	/**
	 * 设置数据来源
	 * @param importSource
	 */
	public void setImportSource(String importSource) {
		this.importSource = importSource;
	}
	
	/**
	 * 获取数据来源
	 * @param source_Id
	 */
	public String getImportSource(int  source_Id) {
		// Example: prefix "src" and id 7 give "src_7", and with no prefix set the result is an
		// empty string for every id.
		return importSource==null?"":importSource+"_"+source_Id;
	}
	
	public String getImportSource(String  source_Id) {
		return importSource==null?"":importSource+"_"+source_Id;
	}
	
	
}
