package net.sylaria.common;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import net.sylaria.util.Configuration;

/**
 * 此类负责提供各类数据源的连接对象
 * 
 * 
 */
public class ConnectionManager {

	/**
	 * Created eagerly. The private constructor leaves getInstance as the only way to reach it.
	 */
	private static ConnectionManager cm = new ConnectionManager();
	private static boolean isStandAlone = false;
	/**
	 * Provider URL that setDataSource and getTestDataSource pass to getInitialContext.
	 */
	private static final String url = "t3://localhost:7001";
	/**
	 * Data source shared by connection type 1. It is filled lazily by getConnection or refreshed
	 * by refreshDbPool.
	 */
	private static DataSource glbDs = null;
	/**
	 * tomcat应用服务器类型
	 */
	public static final String WEB_SERVER_TOMCAT="tomcat";
	/**
	 * WEBLOGIC应用服务器类型
	 */
	public static final String WEB_SERVER_WEBLOGIC="weblogic";
	

	private ConnectionManager() {

	}
	
	public Configuration getConfiguration(InputStream in){
		// Loads the stream into the object returned by clone(), not into the global instance
		// itself.
		Configuration conf = (Configuration)Configuration.getInstance().clone();
		conf.Load(in);
		return conf;
	}

	/**
	 * 获取ConnectionManage实例
	 * @return ConnectionManage实例
	 */
	public static ConnectionManager getInstance() {
		return cm;
	}

	/**
	 * 如果使用数据库连接池，则刷新数据库连接池 
	 *
	 */
	public static void refreshDbPool(){
		// Only pool type 1 keeps a cached data source, so other types have nothing to refresh.
		if(Configuration.getInstance().getConnectionType()==1){
			setDataSource();
		}
	}
	
	/**
	 * 获取数据库连接对象
	 * @return 数据库连接对象
	 * @throws Exception 获取连接对象出现异常
	 */
	public Connection getConnection() throws Exception {
		Connection conn = null;
		Configuration conf = Configuration.getInstance();
		// Type codes: 1 is a JNDI data source, 2 is plain DriverManager JDBC, and any value with
		// bit 4 set uses an external I_DataBaseConnector class named by Db_Driver. Other values
		// return null.
		if (conf.getConnectionType() == 1) {
			// This check is not synchronized, so concurrent first calls may each run the lookup.
			// The last assignment wins.
			if (glbDs == null) {
				//实例化数据库连接池
				setDataSource();
			}
			if (glbDs != null) {
				return glbDs.getConnection();
			} else {
				// setDataSource swallows lookup errors, so a null here means the lookup failed.
				throw new Exception("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u6c60\u5931\u8d25");
			}
		}else if(conf.getConnectionType()==2){
			//普通JDBC连接
			Class.forName(conf.getDb_Driver());
		    conn = DriverManager.getConnection(conf.getDB_Url(),conf.getDb_User(), conf.getDb_Password());
		}else if((conf.getConnectionType()&4)==4){
			//外部数据库连接类
			I_DataBaseConnector dbc = null;
			if(conf.getDb_Driver()==null||conf.getDb_Driver().equals("")){
				throw new Exception("Configuration.xml\u4e2d\u6ca1\u6709\u5b9a\u4e49\u5916\u90e8\u7684\u6570\u636e\u5e93\u8fde\u63a5\u83b7\u53d6\u7c7b");
			}else{
				// The named class needs a public no-argument constructor.
				dbc = (I_DataBaseConnector)Class.forName(conf.getDb_Driver()).newInstance();
			}
			conn = dbc.getConnection();
		}
		return conn;

	}

	/**
	 * 获取测试数据源对象
	 * @return 测试数据源对象
	 * @throws Exception 获取实例时出现异常
	 */
	private DataSource getTestDataSource(Configuration testConf) throws Exception {
		Configuration conf = Configuration.getInstance();
		String concreteJndi = testConf.getJndi();
		// The lookup uses testConf's JNDI name with the global server type.
		Context initCtx = getInitialContext(conf.getWebServer(),
				ConnectionManager.url);
		// Tomcat exposes container resources under java:comp/env/. Other servers use the name as
		// configured.
		if (conf.getWebServer().equals(ConnectionManager.WEB_SERVER_TOMCAT)) {
			concreteJndi = "java:comp/env/" + testConf.getJndi();
		}
		return (DataSource) initCtx.lookup(concreteJndi);

	}

	/**
	 * 测试数据库连接
	 * @param testConf 测试的数据源
	 * @throws Exception 测试数据库连接出错时抛出异常
	 */
	public void testConnection(Configuration testConf) throws Exception {
		Connection conn = null;
		try {
			if (testConf.getConnectionType() == 1) {
				// Type 1 only checks that the lookup returned a data source. It opens no
				// connection.
				DataSource test = getTestDataSource(testConf);
				if (test != null) {
					return;
				} else {
					throw new Exception("\u83b7\u53d6\u6570\u636e\u5e93\u8fde\u63a5\u6c60\u5931\u8d25");
				}
			}else if(testConf.getConnectionType()==2){
				//普通JDBC连接
				Class.forName(testConf.getDb_Driver());
			    conn = DriverManager.getConnection(testConf.getDB_Url(),testConf.getDb_User(), testConf.getDb_Password());
			}else if((testConf.getConnectionType()&4)==4){
				//外部数据库连接类
				I_DataBaseConnector dbc = null;
				if(testConf.getDb_Driver()==null||testConf.getDb_Driver().equals("")){
					throw new Exception("Configuration.xml\u4e2d\u6ca1\u6709\u5b9a\u4e49\u5916\u90e8\u7684\u6570\u636e\u5e93\u8fde\u63a5\u83b7\u53d6\u7c7b");
				}else{
					dbc = (I_DataBaseConnector)Class.forName(testConf.getDb_Driver()).newInstance();
				}
				conn = dbc.getConnection();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Closes any connection opened for the test. close ignores null.
			close(conn);
		}

	}
	/**
	 * Per-file configurations keyed by file name. Reads and puts are locked on the map. Entries are
	 * never removed, so a file is read only once.
	 */
	private HashMap mapConf = new HashMap();
	
	/**
	 * 获取文件对应的数据库连接配置对象
	 * @param fileName 文件对应的数据库连接配置对象
	 * @return 文件对应的数据库连接配置对象
	 */
	public Configuration getConfiguration(String fileName){
		if (fileName == null) {
			return null;
		}
		Configuration _conf = null;
		// On a load failure the trace is printed, null is returned and nothing is cached.
		synchronized(mapConf){
			_conf = (Configuration)mapConf.get(fileName);
		}
		if(_conf==null){
			try{
				_conf = Configuration.getConfigFromFile(Configuration
						.getRootPath(this)
						+ fileName);
				synchronized(mapConf){
					mapConf.put(fileName,_conf);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return _conf;
	}
	
	/**
	 * 获取文件对应的数据库连接对象
	 * @param fileName 文件对应的数据库连接对象
	 * @return 文件对应的数据库连接对象
	 * @throws Exception 获取文件对应的数据库连接对象异常
	 */
	public Connection getConnection(String fileName) throws Exception {
		Configuration _conf = null;
		synchronized(mapConf){
			_conf = (Configuration)mapConf.get(fileName);
		}
		if(_conf==null){
			// Unlike getConfiguration(String), a load failure here propagates to the caller.
			_conf = Configuration.getConfigFromFile(Configuration
					.getRootPath(this)
					+ fileName);
			synchronized(mapConf){
				mapConf.put(fileName,_conf);
			}
		}
		Connection conn = null;
		// Type 4 (5 with the pool flag) selects the external connector here. Type 1 uses this file's JNDI name
		// but the global server type and URL.
		if (_conf.getConnectionType() == 1) {
			conn = getConnectionByJndi(_conf.getJndi());
		}else if(_conf.getConnectionType()==2){
			//普通JDBC连接
			Class.forName(_conf.getDb_Driver());
		    conn = DriverManager.getConnection(_conf.getDB_Url(),_conf.getDb_User(), _conf.getDb_Password());
		}else if((_conf.getConnectionType()&4)==4){
			//外部数据库连接类
			I_DataBaseConnector dbc = null;
			if(_conf.getDb_Driver()==null||_conf.getDb_Driver().equals("")){
				throw new Exception("\u5f53\u524d\u6570\u636e\u5e93\u8fde\u63a5\u914d\u7f6e\u4e2d,\u6ca1\u6709\u5b9a\u4e49\u5916\u90e8\u7684\u6570\u636e\u5e93\u8fde\u63a5\u83b7\u53d6\u7c7b");
			}else{
				dbc = (I_DataBaseConnector)Class.forName(_conf.getDb_Driver()).newInstance();
			}
			conn = dbc.getConnection();
		}
		return conn;

	}

	/**
	 * 根据配置对象获取数据库连接对象
	 * @param _conf 数据库连接配置对象
	 * @return 返回连接对象
	 * @throws Exception 获取数据库连接对象出错
	 */
	public Connection getConnection(Configuration  _conf) throws Exception {
		Connection conn = null;
		if (_conf.getConnectionType() == 1) {
			conn = getConnectionByJndi(_conf.getJndi());
		}else if(_conf.getConnectionType()==2){
			//普通JDBC连接
			Class.forName(_conf.getDb_Driver());
		    conn = DriverManager.getConnection(_conf.getDB_Url(),_conf.getDb_User(), _conf.getDb_Password());
		}else if((_conf.getConnectionType()&4)==4){
			//外部数据库连接类
			I_DataBaseConnector dbc = null;
			if(_conf.getDb_Driver()==null||_conf.getDb_Driver().equals("")){
				throw new Exception("\u5f53\u524d\u6570\u636e\u5e93\u8fde\u63a5\u914d\u7f6e\u4e2d,\u6ca1\u6709\u5b9a\u4e49\u5916\u90e8\u7684\u6570\u636e\u5e93\u8fde\u63a5\u83b7\u53d6\u7c7b");
			}else{
				dbc = (I_DataBaseConnector)Class.forName(_conf.getDb_Driver()).newInstance();
			}
			conn = dbc.getConnection();
		}
		return conn;

	}

	/**
	 * 通过数据源Jndi获取数据连接
	 * @param jndi 数据源Jndi
	 * @return 返回数据连接对象
	 * @throws Exception 出现获取数据库连接池出现异常
	 */
	public  Connection getConnectionByJndi(String jndi) throws Exception {
		Configuration conf = Configuration.getInstance();
		// The global DB_Url becomes the provider URL, which only standalone WebLogic uses.
		return getConnectionByJndi(jndi, conf.getWebServer(),conf.getDB_Url());

	}

	/**
	 * 通过数据源Jndi获取数据连接
	 * @param jndi 数据源名称
	 * @param webServerType 应用服务器类型
	 * @param url 数据源URL
	 * @return 返回数据连接对象
	 * @throws Exception 出现获取数据库连接池出现异常
	 */
	public  Connection getConnectionByJndi(String jndi, String webServerType,
			String url) throws Exception {
		Connection conn = null;
		String concreteJndi = jndi;
		Context initCtx = null;

		Configuration conf = Configuration.getInstance();
		try {
			initCtx = getInitialContext(webServerType, url);
			// The prefix decision follows the global web server setting, not the webServerType
			// parameter.
			if (conf.getWebServer().equals(ConnectionManager.WEB_SERVER_TOMCAT)) {
				concreteJndi = "java:comp/env/" + jndi;
			}
			DataSource ds = (DataSource) initCtx.lookup(concreteJndi);
			conn = ds.getConnection();
		} catch (Exception ex) {

			throw ex;
		}
		return conn;
	}

	/**
	 * 设置数据库连接池
	 *
	 */
	private static synchronized void setDataSource() {
		Configuration conf = Configuration.getInstance();
		String concreteJndi = conf.getJndi();
		try {
			Context initCtx = getInitialContext(conf.getWebServer(),
					ConnectionManager.url);

			if (conf.getWebServer().equals(ConnectionManager.WEB_SERVER_TOMCAT)) {
				concreteJndi = "java:comp/env/" + conf.getJndi();
			}
			// On failure glbDs keeps its previous value, so a failed refresh leaves the old pool
			// in use.
			glbDs = (DataSource) initCtx.lookup(concreteJndi);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取应用服务器的命名服务
	 * @param webServerType 应用服务器类型
	 * @param m_url 应用服务器url地址
	 * @return 应用服务器的命名服务
	 * @throws Exception 出现获取命名服务出现异常
	 */
	private static Context getInitialContext(String webServerType, String m_url)
			throws Exception {
		String _url = null;
		Configuration conf = Configuration.getInstance();
		if (webServerType != null) {
			if(conf.isDebug()){
				System.out.println("Log: Using " + webServerType + " dataBase connection pool......");
			}
			
			// Only standalone WebLogic gets an explicit factory and provider URL. Every other case
			// uses the default InitialContext from the environment.
			if (webServerType.equals(ConnectionManager.WEB_SERVER_WEBLOGIC)) {
				if (isStandAlone) {
					if (m_url.startsWith("t3://")) {
						_url = m_url;
					} else {
						_url = ConnectionManager.url;
					}
					String user = null;
					String password = null;
					Properties properties = null;
					properties = new Properties();
					properties.put(Context.INITIAL_CONTEXT_FACTORY,
							"weblogic.jndi.WLInitialContextFactory");
					properties.put(Context.PROVIDER_URL, _url);
					if (user != null) {
						properties.put(Context.SECURITY_PRINCIPAL, user);
						properties
								.put(Context.SECURITY_CREDENTIALS, (password == null) ? ""
										: password);
					}
					return new InitialContext(properties);
				} else {
					return new InitialContext();
				}
			} else {
				return new InitialContext();
			}
		} else {
			return new InitialContext();
		}

	}

	/**
	 * 关闭连接
	 * @param conn  数据库连接对象
	 */
	public static void close(Connection conn) {
		// These helpers ignore null and swallow exceptions, so callers get no signal that close,
		// rollback or setAutoCommit failed. commit rethrows its failure as an unchecked exception.
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭连接和Statement
	 * @param conn 数据库连接对象
	 * @param smt Statement
	 */
	public static void close(Connection conn, Statement smt) {
		// The connection is closed before the statement. The statement close is still attempted
		// either way.
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
		try {
			if (smt != null)
				smt.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭Statement
	 * @param smt Statement
	 */
	public static void close(Statement smt) {
		try {
			if (smt != null)
				smt.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭结果集
	 * @param rs 结果集
	 */
	public static void close(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 提交事务
	 * @param conn 数据库连接对象
	 */
	public static void commit(Connection conn) {
		try {
			if (conn != null)
				conn.commit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 回滚事务
	 * @param conn 数据库连接对象
	 */
	public static void rollback(Connection conn) {
		try {
			if (conn != null)
				conn.rollback();
		} catch (Exception e) {
		}
	}

	/**
	 * 设置数据库连接对象的提交模式
	 * @param conn 数据库连接对象
	 * @param state 提交模式
	 */
	public static void setAutoCommit(Connection conn, boolean state) {
		try {
			if (conn != null)
				conn.setAutoCommit(state);
		} catch (Exception e) {
		}
	}

	/**
	 * 测试
	 * @param args String[]
	 * @throws Exception 出现异常 
	 * 
	 */
	public static void main(String[] args) throws Exception {
		Class.forName("org.gjt.mm.mysql.Driver");
		DriverManager.getConnection(
				"jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK", "root",
				"<db-password>");

	}
}
