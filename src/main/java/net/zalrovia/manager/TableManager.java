/*
 * Keeps the catalogue of user-defined tables and their fields in usertabledefine_sys and
 * usertablefield_sys, and links that catalogue to real database tables through database-specific
 * subclasses that getInstance picks by name. Subclasses supply the insert SQL, field lengths,
 * physical table and column creation, and the lists of physical tables and columns. The shared
 * methods read, insert, update, delete, copy and import catalogue rows over the inherited conn.
 * Synchronisation works on id ranges: synchronizeTable builds tables missing from the database,
 * and synchronizeTableField groups newly defined current fields by table and hands each group to
 * addFieldToTable. Two instance fields cache lookups between calls: allTableNames and tempFields.
 * Transactional methods turn autocommit off and turn it back on in finally.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Abstract base; callers get a concrete dialect subclass from getInstance, which implements the
 * abstract hooks declared further down.
 */
public abstract class TableManager extends A_DbManager{
	
	//必须输入标示
	public final static int TYPE_NOTMUSTINPUT=0;
	/**
	 * Besides marking required input, these two values are the mode switch of importDefineFeild: 0
	 * inserts rows with caller-given ids, and 1 updates rows by id.
	 */
	public final static int TYPE_MUSTINPUT=1;

	/**
	 * 获取数据库管理类对象实例
	 * 
	 * @return
	 */
	public static TableManager getInstance()
	{
		// A null type is resolved inside the overload to A_DbManager.DEFAULT_DATABASE.
		return getInstance(null);
	}
	
	/**
	 * 获取数据库管理类对象实例
	 * 
	 * @param db_Type
	 *            数据库类型
	 * @return
	 */
	public static TableManager getInstance(String db_Type)
	{
		TableManager tm=null;
		String pkName=db_Type;
		try
		{			
			if(pkName==null)
			{
				pkName=A_DbManager.DEFAULT_DATABASE;
			}
			// Loads the class net.zalrovia.manager.<pkName>.TableManager by reflection and calls
			// its no-argument constructor; for example, pkName "x" loads
			// net.zalrovia.manager.x.TableManager. A missing class, a failed constructor or a
			// failed cast is printed here and turns into a null return, so callers must check for
			// null.
			tm = (TableManager) Class.forName(
					"net.zalrovia.manager." + pkName+".TableManager").newInstance();
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();			
		}
		return tm;
	}
	
	/**
	 * 取指定远程表的数据库字段定义信息
	 * 
	 * @param conn
	 * @param tbName
	 * @return ArrayList[FieldDefine]
	 */
	public ArrayList getDsFieldsByTable(Connection conn,String tbName){
		// The condition 1=2 matches no rows, but the result set still carries full column
		// metadata, so columns are described without reading any data.
		String sql="select * from "+tbName+" where 1=2";
		Statement stmt=null;
		ResultSet rs=null;
		ResultSetMetaData rsmd=null;
		ArrayList al=new ArrayList();
		FieldDefine fd=null;
		try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			rsmd=rs.getMetaData();
			// JDBC metadata columns are numbered from 1 up to getColumnCount inclusive.
			for(int i=1;i<=rsmd.getColumnCount();i++){
				fd=new FieldDefine();
				fd.setEglFieldName(rsmd.getColumnName(i));
				fd.setFieldType(rsmd.getColumnTypeName(i));
				//如果是CLOB字段
				if(rsmd.getColumnType(i)==java.sql.Types.CLOB ||rsmd.getColumnType(i)==java.sql.Types.BLOB){
					if(rsmd.getColumnType(i)==java.sql.Types.CLOB){
						fd.setFieldLength(4000);
					}else if(rsmd.getColumnType(i)==java.sql.Types.BLOB){
						fd.setFieldLength(0);
					}
				}else
				{
					fd.setFieldLength(getFieldLength(rsmd,i));
				}
				// Stores the JDBC nullability code as it is: 0 means no nulls, 1 means nullable, 2
				// means unknown.
				fd.setIsMayNull(rsmd.isNullable(i));
				al.add(fd);
			}
		} catch (Exception e) {
			// On any error the fields collected so far are still returned, so the list may be
			// partial or empty.
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
			// The caller's connection is closed here along with the statement and result set, so
			// it cannot be reused after this call.
			ConnectionManager.close(conn);
		}
		return al;
	}
	
	/**
	 * Subclass hook that turns the metadata of one non-LOB column, given its 1-based index, into
	 * the stored field length.
	 */
	protected abstract int getFieldLength(ResultSetMetaData rsmd,int colIndex) throws Exception;
	
	/**
	 * 判断指定的字段名在指定的数据库表中是否存在
	 * 
	 * @param fieldName
	 * @param tableId
	 * @return true 存在
	 *    	   false不存在
	 */
	public boolean isExistField(String fieldName,int tableId){
		boolean exists=false;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		// The name is bound as a parameter and the integer table id is joined into the SQL text;
		// any matching catalogue row makes the result true.
		String sql="select * from usertablefield_sys where fieldName=? and tableId="+tableId;
		try {
			// If this check throws, the catch below prints the error and the method returns false.
			Tools.checkKeyword(fieldName);
			// Uses the inherited conn and does not close it, unlike getDsFieldsByTable.
			stmt=conn.prepareStatement(sql);
			stmt.setString(1, fieldName);
			rs=stmt.executeQuery();
			if(rs.next()){
				exists=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return exists;
	}
	/**
	 * 修改时判断指定的字段名在指定的数据库表中是否存在
	 * 
	 * @param fieldName
	 * @param tableId
	 * @param fieldId
	 * @return true 存在
	 *    	   false不存在
	 */
	public boolean isExistField(String fieldName,int tableId,int fieldId){
		boolean exists=false;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		// Leaves out the edited field's own row, so keeping a name while editing does not count as
		// a clash; for example, field 7 named "code" returns false unless another field of that
		// table is also named "code".
		String sql="select * from usertablefield_sys where Id<>"+fieldId+" and fieldName=? and tableId="+tableId;
		try {
			Tools.checkKeyword(fieldName);
			stmt=conn.prepareStatement(sql);
			stmt.setString(1, fieldName);
			rs=stmt.executeQuery();
			if(rs.next()){
				exists=true;
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return exists;
	}
	/**
	 * 判断指定的表名在系统是否存在
	 * 
	 * @param tableName
	 * @return true 存在
	 *    	   false不存在
	 */
	public boolean isExistTable(String tableName){
		boolean exists=false;
		ResultSet rs=null;
		PreparedStatement ps=null;
		try {
			// Checks only the catalogue of definitions, not the physical database; an SQL error
			// also returns false.
			String sql = "select * from usertabledefine_sys where dbTableName=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			if(rs.next()){
				exists=true;
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return exists;
	}
	
	/**
	 * 根据指定数据表ID生成表
	 * 
	 * @param tableId
	 */
	public abstract String buildTable(int tableId) throws SQLException;
	
	
	/**
	 * Subclass SQL for inserting a field definition; its 11 placeholders must follow the binding
	 * order in addDefineFeild, and importFeilds reuses it when ids are not kept.
	 */
	protected abstract String getAddDefineFeildSql();
	/**
	 * 增加字段定义
	 * 
	 * @param field
	 *            字段对象
	 * @return true 成功
	 *         false失败
	 */
	public boolean addDefineFeild(FieldDefine field) throws SQLException{
		PreparedStatement pstmt=null;
		String sql="";
		boolean ok=true;
		try {
			sql=getAddDefineFeildSql();
			pstmt=conn.prepareStatement(sql);
			// Positions 1 to 11 must match the placeholder order returned by getAddDefineFeildSql.
			pstmt.setString(1, field.getEglFieldName());
			pstmt.setString(2, field.getCnFieldName());
			pstmt.setInt(3, field.getTableId());
			pstmt.setString(4, field.getFieldType());
			pstmt.setString(5, field.getCheckStr());
			pstmt.setString(6,field.getIsSysField());
			pstmt.setString(7,field.getAddRule());
			pstmt.setInt(8,field.getFieldLength());
			pstmt.setInt(9,field.getIsMayNull());
			pstmt.setString(10,field.getCodeItem());
			pstmt.setInt(11, field.getDisplayOrder());
			pstmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			ok=false;
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}
		return ok;
	}
	/**
	 * 批量导入字段定义
	 * 
	 * @param fields
	 * @param type
	 *           TYPE_NOTMUSTINPUT 新增字段定义
	 *           TYPE_MUSTINPUT 更新字段定义
	 * @return true 成功
	 *         false失败
	 * @throws Exception
	 */
	public boolean importDefineFeild(ArrayList fields,int type) throws Exception{
		PreparedStatement pstmt=null;
		boolean ok=true;
		String sql = null;
		// The insert takes 13 placeholders with id first. The update takes 12 SET values plus Id
		// in the WHERE clause. Any other type returns false before anything is prepared.
		if(type==TYPE_NOTMUSTINPUT){
			sql="Insert into usertablefield_sys (id,fieldName,cnFieldName,tableId,fieldType," +
			"checkString,isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder,State)" +
			" values(?,?,?,?,?,?,?,?,?,?,?,?,?)"; 
		}else{
			if(type==TYPE_MUSTINPUT){
				sql="Update usertablefield_sys set fieldName=?,cnFieldName=?,tableId=?,fieldType=?,checkString=?,"
						+ "isSystemField=?,addRule=?,fieldLength=?,isMayNull=?,codeItem=?,"
						+ "displayOrder=?,State=? where Id=?";
			}else
			{
				return false;
			}
		}
		int i=1;
		try {
			pstmt=conn.prepareStatement(sql);
			for(int x=0;x<fields.size();x++){
				// The index is reset for each field. Insert binds id at position 1 and update
				// binds it last at position 13, so both modes fill exactly 13 placeholders.
				i=1;
				FieldDefine field=(FieldDefine)fields.get(x);
				if(type==TYPE_NOTMUSTINPUT){
					pstmt.setInt(i++, field.getId());
				}
				pstmt.setString(i++, field.getEglFieldName());
				pstmt.setString(i++, field.getCnFieldName());			
				pstmt.setInt(i++, field.getTableId());
				pstmt.setString(i++, field.getFieldType());
				pstmt.setString(i++, field.getCheckStr());
				// Unlike addDefineFeild, the system-field flag is parsed into an int here; a value
				// that is not a number throws NumberFormatException, which the catch turns into
				// false.
				pstmt.setInt(i++,Integer.parseInt(field.getIsSysField()));
				pstmt.setString(i++, field.getAddRule());
				pstmt.setInt(i++, field.getFieldLength());
				pstmt.setInt(i++, field.getIsMayNull());
				pstmt.setString(i++,field.getCodeItem());
				pstmt.setInt(i++,field.getDisplayOrder());
				pstmt.setInt(i++,field.getState());
				if(type==TYPE_MUSTINPUT){
					pstmt.setInt(i++, field.getId());
				}
				// Each row runs at once, so when a later row fails, earlier rows have already been
				// executed, and this method does not roll them back.
				pstmt.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok=false;
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}
		return ok;
	}
	
	/**
	 * 批量删除字段
	 * 
	 * @param fields
	 * @throws Exception
	 */
	public void deleteDefineFeilds(HashMap fields) throws Exception{
		// Only the map's keys are used, and each must be a String holding a numeric field id; the
		// values are ignored.
		String sql="Delete from Usertablefield_sys where Id=?";
		// Prepared outside the try, so a failure here reaches the caller directly; every later
		// failure also reaches the caller once the statement has been closed.
		PreparedStatement pstmt=conn.prepareStatement(sql);
		try{
			Iterator its=fields.keySet().iterator();
			String id=null;
			while(its.hasNext()){
				id=(String)its.next();
				pstmt.setInt(1,Integer.parseInt(id));
				pstmt.execute();
			}
		}finally{
			ConnectionManager.close(pstmt);
		}
	}
	
	/**
	 * 更新字段
	 * 
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public boolean updateDefineField(FieldDefine field) throws Exception{
		PreparedStatement pstmt=null;
	    String sql="";
	    boolean ok=true;
		try {
			// Table id, display order and State are left unchanged; only the descriptive columns
			// and the type, length, checks and nullability are rewritten.
			sql="update usertablefield_sys set FIELDNAME=?,CNFIELDNAME=?,FIELDTYPE=?,"
					+ "FieldLength=?,CHECKSTRING=?,ISSYSTEMFIELD=?,isMayNull=?,CODEITEM=?"
					+ ",AddRule=? where ID=?";
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1, field.getEglFieldName());
			pstmt.setString(2, field.getCnFieldName());
			pstmt.setString(3, field.getFieldType());
			pstmt.setInt(4, field.getFieldLength());
			pstmt.setString(5, field.getCheckStr());
			pstmt.setString(6,field.getIsSysField());
			pstmt.setInt(7,field.getIsMayNull());
			pstmt.setString(8, field.getCodeItem());
			pstmt.setString(9, field.getAddRule());
			pstmt.setInt(10, field.getId());
			pstmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
			ok=false;
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}
		return ok;
	}
	
	/**
	 * 删除字段
	 * @param id
	 * @return
	 */
	public boolean delDefineField(int id) throws Exception{
		Statement stmt=null;
		String sql="";
		boolean ok=true;
		try {
			sql="delete from usertablefield_sys where Id="+id;
			stmt=conn.createStatement();
			stmt.execute(sql);
		} catch (Exception e) {
			// Any failure gives false, and unlike the other methods it prints nothing.
			ok=false;
			return ok;
		}finally{
			ConnectionManager.close(stmt);
		}
		return ok;
	}
	
	/**
	 * 取得自定义数据表定义的所有字段信息
	 * 
	 * @param tableId
	 * @return
	 * @throws Exception
	 */
	public FieldDefine[] searchFieldsByTableId(int tableId) throws Exception
	{
		// -1 means no State filter, so both current and historical field rows come back.
		return searchFieldsByTableId(tableId,-1);
	}
	/**
	 * 取得自定义数据表定义的字段信息
	 * 
	 * @param tableId
	 *            数据表ID
	 * @param state
	 *            字段结构状态(1:当前 0:历史)
	 * @return
	 * @throws Exception
	 */
	public FieldDefine[] searchFieldsByTableId(int tableId,int state) throws Exception{
		FieldDefine[] fds=null;
		Vector vec=new Vector();
		FieldDefine fd=null;
		ResultSet rs=null;
		PreparedStatement pstmt=null;
		String sql="";
		try {
			// Rows come back ordered by displayOrder, with Id breaking ties, which is the order
			// callers display and build fields in.
			if(state==-1)
			{
				sql="select * from usertablefield_sys where tableId="+tableId+" order by displayOrder,Id";
			}else
			{
				sql="select * from usertablefield_sys where tableId="+tableId+" and State="+state+" order by displayOrder,Id";
			}
			pstmt=conn.prepareStatement(sql);
			rs=pstmt.executeQuery();
			while(rs.next()){
				// With flag 1 the stored fieldType is copied as it is, without splitting out
				// length or precision.
				fd=getFieldDefineFromResultSet(rs,1);
				vec.add(fd);
			}
			// With no matching rows, or after an error, the method returns null rather than an
			// empty array, so callers must check for null.
			if(vec.size()>0){
				fds=new FieldDefine[vec.size()];
				fds=(FieldDefine[])vec.toArray(fds);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstmt);
		}
		return fds;
	}
	/**
	 * 字段排序
	 * 
	 * @param idStr
	 * @param orderStr
	 * @return
	 */
	public int orderTableField(String[] idStr,String[] orderStr) throws Exception{
		PreparedStatement stmt=null;
		int stateCode=0;
		try {
			// orderStr is not read. Each field's new displayOrder is its 1-based position in
			// idStr; for example, {"12"," 5"} gives field 12 order 1 and field 5 order 2, because
			// trim handles the space.
			String sql="update usertablefield_sys set displayOrder=? where id=?";
			stmt=conn.prepareStatement(sql);
			for(int i=0;i<idStr.length;i++){
				// All updates go into one batch; any failure, including an id that is not a
				// number, returns -1 instead of 0.
				stmt.setInt(1, i+1);
				stmt.setInt(2, Integer.parseInt(idStr[i].trim()));
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			stateCode=-1;
			e.printStackTrace();
			return stateCode;
		}finally{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
	
	/**
	 * 取得自定义数据表定义的字段信息
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	 public FieldDefine getFieldsById(int id) throws Exception{
	  FieldDefine fd=null; 
	  ResultSet rs=null;
      PreparedStatement pstmt=null;
      String sql="";
      try { 
        // Returns null when no row has this id.
        sql="select * from usertablefield_sys where Id="+id;
        pstmt=conn.prepareStatement(sql);
        rs=pstmt.executeQuery();
        if(rs.next()){
	     // flag 0 splits a stored type such as "VARCHAR(50)" into a base type and size; see
	     // getFieldDefineFromResultSet.
	     fd=getFieldDefineFromResultSet(rs,0);
	  }
     } catch (Exception e) {
      e.printStackTrace();
     }finally{
       ConnectionManager.close(rs);
       ConnectionManager.close(pstmt);
    }
     return fd;
	}  
	/**
	 * Subclass list of physical tables; callers look up lowercased table names as keys, as
	 * getTableDefineFromResultSet and synchronizeTable do.
	 */
	public abstract HashMap getDataSourceTableNames();

	
	
	/**
	 * Subclass SQL for inserting a table definition with the given id; its 7 placeholders must
	 * follow the binding order in addDefineTable.
	 */
	protected abstract String getAddDefineTableSql(final int tableId);

	protected abstract ArrayList getDataSourceTables(final Connection conn,final String flag,final String regExp);

	/**
	 * Public pass-through to the protected subclass hook, with the same connection, flag and
	 * pattern.
	 */
	public ArrayList getdsTables(final Connection conn,final String flag,final String regExp){
		return getDataSourceTables(conn,flag,regExp);
	}
	
	/**
	 * 增加表定义
	 * 
	 * @param table  表定义对象
	 * @return false：增加失败
	 * @throws Exception
	 */
	public boolean addDefineTable(TableDefine table) throws Exception{
		PreparedStatement pstmt=null;
		String sql="";
		boolean ok=true;
		try {
			// The id given to the SQL builder comes from the passed TableDefine; this method does
			// not assign one.
			sql=getAddDefineTableSql(table.getId());
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1, table.getEglName());
			// Position 2 is always SQL NULL and position 4 is always an empty string, whatever the
			// table object holds.
			pstmt.setNull(2,Types.CHAR);
			pstmt.setString(3, table.getCnnName());
			pstmt.setString(4, "");
			pstmt.setString(5, table.getDescrible());
			pstmt.setString(6, table.getAlias());
			pstmt.setInt(7, table.getTabType());
			pstmt.execute();
		} catch (SQLException e) {
			ok=false;
			e.printStackTrace();
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}
		return ok;
	}
	
	public PageObjectBean getTableDefine(int pageNum,String[] param)
	{
		int curPageNum = pageNum;
		// The page size is fixed at 12 here; page 0 becomes page 1, and every other value,
		// negatives included, is passed on unchanged.
		int curPageSize = 12;
		if (curPageNum == 0)
		{
			curPageNum = 1;
		}		
		return getTableDefine(curPageNum,curPageSize,param);
	}
	
	/**
	 * 取得数据库里所有的表
	 * @throws Exception
	 */
	public TreeMap getAllTables()throws Exception
	{
		TreeMap map = new TreeMap();
		String sql = "";
		String[] tableTypes={"TABLE"};
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			sql = "select id,dbtablename,businessname,alias from usertabledefine_sys";
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				// The value is "businessname(alias)"; for example, id 3 with "Orders" and alias
				// "ord" maps to "Orders(ord)". The TreeMap keeps the ids sorted, and after an
				// error the entries read so far are still returned.
				map.put(new Integer(rs.getInt("id")),rs.getString("businessname")+"("+rs.getString("alias")+")");
			}
			return map;
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return map;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		
	}
	
	/**
	 * Subclass paging query; the convenience overload above fixes the page size at 12.
	 */
	public abstract PageObjectBean getTableDefine(int pageNum,int pageSize,String[] param);
	
	/**
	 * Subclass map of the columns that already exist in the physical table;
	 * getSynchronizeTableField looks up lowercased field names in it and checks whether it is
	 * empty.
	 */
	public abstract HashMap getExistTableFields(int tableId);
	
	


	/**
	 * 修改表定义
	 * 
	 * @param table 表定义对象
	 * @return  
	 * @throws Exception
	 */
	public boolean updateDefineTable(TableDefine table) throws Exception{
		PreparedStatement pstmt=null;
		String sql="";
		boolean ok=true;
		try {
			// SQLSTATEMENT is always reset to an empty string; OldTableName is not changed.
			sql="UPDATE usertabledefine_sys set DBTABLENAME=?,BUSINESSNAME=?,SQLSTATEMENT=?"
				+",MEMO=?,ALIAS=?,TabType=? where ID=?";
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1, table.getEglName());
			pstmt.setString(2, table.getCnnName());
			pstmt.setString(3, "");
			pstmt.setString(4, table.getDescrible());
			pstmt.setString(5, table.getAlias());
			pstmt.setInt(6,table.getTabType());
			pstmt.setInt(7, table.getId());
			pstmt.execute();
		} catch (Exception e) {
			ok=false;
			e.printStackTrace();
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}		
		return ok;
	}	
	/**
	 * Subclass removal of a table definition; importTableFromOtherDefine passes null for
	 * tableNames when it undoes a partial import.
	 */
	public abstract void delDefineTable(String tableId,String tableNames) throws Exception; 
	
	/**
	 * 取得自定义表的定义信息
	 * 
	 * @param id ：表ID
	 * @return TableDefine 表定义对象
	 * @throws Exception 
	 */
	public TableDefine getTableDefineById(int id) throws Exception{
		PreparedStatement pstmt=null;
		String sql="";
		ResultSet rs=null;
		TableDefine td=null;
		try {
			// Returns null when no row has this id; only SQLException is caught, so errors thrown
			// while mapping the row reach the caller.
			sql="select * from userTableDefine_sys where Id="+id;
			pstmt=conn.prepareStatement(sql);
			rs=pstmt.executeQuery();
			if(rs.next()){
				td=getTableDefineFromResultSet(rs);
			}
		} catch (SQLException e) {			
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstmt);
		}
		return td;
	}
	
	/**
	 * 导入表字典信息
	 * 
	 * @return 导入失败后的错误提示信息
	 */
	public String impTableFields(String tbName,String fields,String cnTabName,String tabAlias,String isMayNull)
	{
		int tbId=0;
		String message=null;
		try{
			tbId=getTableIdByTbName(tbName.trim());
			// A nonzero id means a definition with this name already exists. tbId is set to -1 so
			// the catch block, which deletes only when tbId > 0, leaves the existing table alone,
			// and the exception message becomes the return value.
			if(tbId!=0)
			{
				tbId=-1;
				throw new Exception("已经存在相同名称的数据库表");
			}
			// A blank name returns null, which callers cannot tell apart from success, and nothing
			// is created.
			if(tbName==null || "".equals(tbName))
			{
				return message;
			}
			TableDefine table=new TableDefine();
			table.setAlias(tabAlias);
			table.setEglName(tbName.trim());
			table.setOldTableName(tbName.trim());
			// A blank display name defaults to "导入表(<tbName>)".
			if(StringTools.isBlankStr(cnTabName))
			{
				table.setCnnName("导入表("+tbName+")");
			}else
			{
				table.setCnnName(cnTabName);
			}
			
			if(addDefineTable(table))
			{
				// addDefineTable does not return the new id, so it is read back by name; the
				// lookup is ordered by id descending, so the newest row wins.
				tbId=getTableIdByTbName(tbName.trim());
				// Field entries are separated by ";" and each has the form "name,type,size,label",
				// while isMayNull is a comma list matched by index. For example,
				// "code,CHAR(10),10,Code;amt,NUMBER,12,Amount" with "0,1" gives VARCHAR(10)
				// required and INT(12) nullable.
				String[] strArr=fields.split(";");//各个字段定义
				String[] arrMayNull=isMayNull.split(",");
				// One FieldDefine object is reused for every entry; each set call overwrites the
				// previous value before the insert, and properties not set here keep their initial
				// values.
				FieldDefine field=new FieldDefine();			
				for(int i=0;i<strArr.length;i++)
				{
					field.setEglFieldName(strArr[i].split(",")[0].trim());
					// A blank size becomes 1 through getFieldSize, and that same size is passed
					// when converting the type.
					field.setFieldLength(getFieldSize(strArr[i].split(",")[2].trim()));
					field.setFieldType(getReverseFieldType(strArr[i].split(",")[1].trim(),getFieldSize(strArr[i].split(",")[2].trim())));
					field.setCnFieldName(strArr[i].split(",")[3].trim());
					field.setTableId(tbId);
					field.setIsMayNull(Integer.parseInt(arrMayNull[i],10));
					if(!addDefineFeild(field))
					{
						throw new Exception("导入数据库表字段失败");
					}
				}
			}else
			{
				throw new Exception("导入数据库表定义失败");
			}
				
		}catch(Exception ex)
		{
			message=ex.getMessage();
			try
			{
				// Undoes the import only when this call created a definition (tbId > 0), deleting
				// it together with any fields already added; the returned message is the first
				// exception's text.
				if(tbId>0)
				{
					delDefineTable(tbId+"",tbName);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
		return message;
	}
	
	protected abstract String getFieldType(String fieldType,int precision);
	
	private String getReverseFieldType(String fieldType,int fieldLength)
	{
		// A type containing CHAR becomes VARCHAR(length), LONG/INT/NUMBER becomes INT(length),
		// DOUBLE/FLOAT becomes FLOAT(length,2), CLOB becomes VARCHAR(4000), and any other type is
		// returned unchanged. For example, "NVARCHAR2(20)" with length 20 gives "VARCHAR(20)"; for
		// CHAR types the brackets in the source type are ignored.
		if(fieldType.toUpperCase().indexOf("CHAR")!=-1)
		{			
			int firstIndex=fieldType.indexOf("(");
			int lastIndex=fieldType.indexOf(")");
			return "VARCHAR("+fieldLength+")";
		}else if(fieldType.toUpperCase().equals("LONG") || fieldType.toUpperCase().equals("INT") || fieldType.toUpperCase().equals("NUMBER"))
		{
			return "INT("+fieldLength+")";
		}else if(fieldType.toUpperCase().equals("DOUBLE") || fieldType.toUpperCase().equals("FLOAT"))
		{
			return "FLOAT("+fieldLength+",2)";
		}else if(fieldType.toUpperCase().equals("CLOB"))
		{
			return "VARCHAR(4000)";
		}
		return fieldType;
	}
	
	/**
	 * Null or empty gives 1; any other text is parsed as a decimal number and throws if it is not
	 * one.
	 */
	private int getFieldSize(String str)
	{
		int size=1;
		if(str!=null && !"".equals(str))
		{
			size=Integer.parseInt(str,10);
		}
		return size;
	}	

	
	//根据Name查询ID
	private int getTableIdByTbName(String tbName)throws Exception{
		PreparedStatement pstmt=null;
		String sql="";
		ResultSet rs=null;
		int id=0;
		try {
			Tools.checkKeyword(tbName);
			// Duplicate names resolve to the highest id, and 0 means none was found; only
			// SQLException is caught, so a failure in checkKeyword reaches the caller.
			sql="select Id from userTableDefine_sys where DbTableName=? order by id desc";
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1, tbName);
			rs=pstmt.executeQuery();
			if(rs.next()){
				id=rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstmt);
		}
		return id;
	}
	
	
	
	/**
	 * Lowercased physical table names, loaded lazily on first use and never reloaded in this
	 * class, so it reflects the database as it was when first read.
	 */
	private HashMap allTableNames=null;
	
	/**
	 * 结果集映射为表定义信息
	 * 
	 * @param rs
	 * @return TableDefine 表信息对象
	 * @throws Exception
	 */
	protected TableDefine getTableDefineFromResultSet(ResultSet rs) throws Exception{
		if(allTableNames==null)
		{
			allTableNames=getDataSourceTableNames();
		}
		TableDefine aTableDefine=new TableDefine();
		aTableDefine.setSqlStatement(StringTools.ifNull(rs.getString("sqlStatement")));
		aTableDefine.setAlias(StringTools.ifNull(rs.getString("alias")));
		aTableDefine.setOldTableName(StringTools.ifNull(rs.getString("oldTableName")));
		aTableDefine.setCnnName(StringTools.ifNull(rs.getString("businessName")));
		aTableDefine.setDescrible(StringTools.ifNull(rs.getString("memo")));
		aTableDefine.setEglName(StringTools.ifNull(rs.getString("dbTableName")));
		aTableDefine.setTabType(rs.getInt("TabType"));
		aTableDefine.setId(rs.getInt("id"));
		// Marks the definition as having a physical table when its lowercased name is in the
		// cached map.
		if(allTableNames.get(aTableDefine.getEglName().toLowerCase())!=null){
			aTableDefine.setExistTable(true);
		}
		return aTableDefine;
	}
	
	/**
	 * 结果集映射为字段定义信息
	 * 
	 * @param rs
	 * @return FieldDefine 字段定义
	 * @throws Exception
	 */
	protected FieldDefine getFieldDefineFromResultSet(ResultSet rs,int flag) throws Exception{
		FieldDefine aFieldDefine = new FieldDefine();
		aFieldDefine.setId(rs.getInt("id"));
		aFieldDefine.setCnFieldName(StringTools.ifNull(rs.getString("cnFieldName")));
		aFieldDefine.setEglFieldName(StringTools.ifNull(rs.getString("fieldName")));
		aFieldDefine.setTableId(rs.getInt("tableId"));
		aFieldDefine.setAddRule(StringTools.ifNull(rs.getString("addRule")));
		String type=null;
		int i=-1;
		//flag为0时从字段类型中解析出长度和精度
		if(flag==0)
		{
			// flag 0 splits a stored type with brackets. "DECIMAL(10,2)" gives precision 2, length
			// 10 and type "DECIMAL"; "VARCHAR(50)" gives length 50 and type VARCHAR through
			// filterType. A type without a closing bracket is kept as it is.
			type=StringTools.ifNull(rs.getString("fieldType"));
			if(!"".equals(type))
			{
				if(type.endsWith(")"))
				{
					i=type.lastIndexOf(",");
					if(i!=-1)
					{
						// Precision is the text between the last comma and the closing bracket;
						// length is the text between the last "(" and that comma.
						aFieldDefine.setPrecision(Integer.parseInt(type.substring(i+1,type.length()-1),10));
						aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.lastIndexOf("(")+1,i),10));
					}else
					{
						aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.lastIndexOf("(")+1,type.lastIndexOf(")")),10));
					}
					aFieldDefine.setFieldType(filterType(type.substring(0,type.lastIndexOf("("))));
				}else
				{
					aFieldDefine.setFieldType(type);
				}
			}
		}else
		{
			aFieldDefine.setFieldType(StringTools.ifNull(rs.getString("fieldType")));
		}
		
		aFieldDefine.setCodeItem(StringTools.ifNull(rs.getString("codeItem")));
		aFieldDefine.setCheckStr(rs.getString("checkString"));
		// The stored fieldLength column overwrites any length parsed above, so after flag 0 only
		// the base type and precision remain from the parse.
		aFieldDefine.setFieldLength(rs.getInt("fieldLength"));
		aFieldDefine.setIsSysField(rs.getString("isSystemField"));
		// Any ISMayNULL value other than 0 or 1 is treated as 1 (nullable).
		if(rs.getInt("ISMayNULL")!=0 && rs.getInt("ISMayNULL")!=1)
		{
			aFieldDefine.setIsMayNull(1);
		}else
		{
			aFieldDefine.setIsMayNull(rs.getInt("ISMayNULL"));
		}	
		aFieldDefine.setState(rs.getInt("State"));
		aFieldDefine.setDisplayOrder(rs.getInt("DisplayOrder"));
		return aFieldDefine;
	}
	/**
	 * Types starting with "char" or "varchar", in any case, are reduced to VARCHAR; others pass
	 * through.
	 */
	private String filterType(String type)
	{
		if(type.toLowerCase().startsWith("char") || type.toLowerCase().startsWith("varchar"))
		{
			return "VARCHAR";
		}
		return type;
	}
	
	/**
	 * 取指定表ID的所有主键
	 * 
	 * @param tableId
	 * @return
	 * @throws Exception
	 */
	protected String getAllPrimaryKeyFields(int tableId) throws Exception
	{
		ResultSet rs = null;
		Statement smt = null;
		String sql = null;
		StringBuffer primaryKey = new StringBuffer();
		try
		{
			smt = conn.createStatement();
			// Fields flagged IsSystemField=1 count as the primary key and are joined with commas
			// in display order, for example "id,code"; with none the result is an empty string.
			sql = "select FieldName from UserTableField_sys where tableId = " + tableId
				+ " and IsSystemField=1 order by DisplayOrder,Id";
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				String filedName = rs.getString("FieldName");
				if (!StringTools.isBlankStr(filedName))
				{
					primaryKey.append(filedName + ",");
				}

			}
		} catch (Exception ex)
		{
			// Errors are rethrown after the finally block has closed the result set and statement.
			throw ex;
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Removes the trailing comma left by the loop.
		if(primaryKey.length()>0 && primaryKey.charAt(primaryKey.length()-1)==',')
		{
			primaryKey=primaryKey.deleteCharAt(primaryKey.length()-1);
		}
		return primaryKey.toString();
	}
	
	/**
	 * tableId must parse as an int after trimming; otherwise the error is printed and an empty
	 * list is returned.
	 */
	public ArrayList getColumns(String tableId)
	{
		ArrayList list = new ArrayList();
		String[] tableTypes = { "TABLE" };
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sql = null;
		int type=0;
		try
		{
			sql = "select id,fieldName,cnFieldName,codeItem,isSystemField,isMayNull,fieldType"
					+ " from userTableField_sys where tableId=? order by displayOrder,id";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, (Integer.parseInt(tableId.trim())));
			String filedType=null;
			rs = ps.executeQuery();
			while (rs.next())
			{
				type=rs.getInt("isMayNull");				
				filedType=rs.getString("fieldType");
				if(!StringTools.isBlankStr(filedType))
				{
					// The type code is isMayNull combined with a bitwise OR with the value from
					// net.sylaria.util.Tools.getFieldType for the stored type; a blank type leaves
					// only the nullability bit.
					type=type|getFieldTypeIntValue(filedType);
				}
				// Each entry has the form "cnName(((fieldName)))<mark>,id,<sys>,codeItem,type". A
				// system field gives "Name(((f)))*,5,*,code,3". A required field with id >= 0
				// gives "Name(((f)))+,5,,code,3". Any other field has no mark.
				if (rs.getInt("isSystemField") == 1)
				{
					list.add(rs.getString("cnFieldName") + "(((" + rs.getString("fieldName") + ")))*,"
							+ rs.getInt("id") + ",*,"+StringTools.ifNull(rs.getString("codeItem"))+","+type);
				} else
					// 如果字段不允许为空且字段ID大于或等于0
				if (rs.getInt("isMayNull") == 0 && rs.getInt("id") >= 0)
				{
					list.add(rs.getString("cnFieldName") + "(((" + rs.getString("fieldName") + ")))+,"
							+ rs.getInt("id") + "," + ","+StringTools.ifNull(rs.getString("codeItem"))+","+type);
				} else
				{
					list.add(rs.getString("cnFieldName") + "(((" + rs.getString("fieldName") + "))),"
							+ rs.getInt("id") + "," + ","+StringTools.ifNull(rs.getString("codeItem"))+","+type);
				}
			}
			

		} catch (Exception ex)
		{
			ex.printStackTrace();

		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return list;
	}
	
	private int getFieldTypeIntValue(String type)
	{
		return net.sylaria.util.Tools.getFieldType(type);
	}
	
	public String addFieldToTable(int tableId) throws Exception
	{		
		// First adds the definition's State=0 fields through the subclass, then picks up current
		// fields that are still missing.
		FieldDefine[] fds=searchFieldsByTableId(tableId,0);
		String msg=addFieldToTable(fds,tableId);
		int minFieldId=-1;
		int maxFieldId=-1;
		StringBuffer sqlBuf=new StringBuffer();
		// Each row gets a label, 'a1' for min and 'a2' for max, so the two rows can be told apart
		// in any order, and UNION keeps both rows even when min equals max.
		sqlBuf.append("Select min(Id),'a1' as t from UserTableField_sys where TableId=");
		sqlBuf.append(tableId);
		sqlBuf.append(" union ");
		sqlBuf.append("Select max(Id),'a2' as t from UserTableField_sys where TableId=");
		sqlBuf.append(tableId);
		
		Statement smt=conn.createStatement();
		ResultSet rs=null;
		try{
			rs=smt.executeQuery(sqlBuf.toString());
			while(rs.next())
			{
				// A NULL min or max, which happens when the table has no fields, reads as 0 and is
				// skipped, so the ids stay -1 and no sync runs.
				if(rs.getString("t").equals("a1") && rs.getInt(1)>0)
				{
					minFieldId=rs.getInt(1);
				}
				if(rs.getString("t").equals("a2") && rs.getInt(1)>0)
				{
					maxFieldId=rs.getInt(1);
				}
			}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(minFieldId!=-1)
		{
			// The sync range excludes its lower bound (Id > after) and includes its upper bound,
			// hence min-1; for example, ids 40 to 45 give Id > 39 and Id <= 45.
			String syncMessage=synchronizeTableField(minFieldId-1,maxFieldId,new HashMap());
			if(syncMessage!=null)
			{
				if(msg==null)
				{
					msg=syncMessage;
				}else
				{
					msg+=syncMessage;
				}
			}
		}
		return msg;
	}
	
	/**
	 * 根据指定的ID集合增加字段
	 * @param addfds
	 * @param tableId
	 * @return
	 * @throws Exception
	 */
	protected abstract String addFieldToTable(FieldDefine[] addfds,int tableId) throws Exception;
	
	
	/**
	 * 取得所有表,key为表的 ID,value为表名,别名
	 * 
	 * @return
	 */
	public TreeMap getTables()
	{
		TreeMap map = new TreeMap();
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		try
		{
			smt = conn.createStatement();
			sql = "select Id,BusinessName,Alias,appId from UserTableDefine_sys";
			rs = smt.executeQuery(sql);
			// Reads appId from the current HTTP session through Spring's request holder; with no
			// request bound to the thread this line throws, and the empty map is returned.
			HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
			HttpSession session = request.getSession();
			String appId  = (String) session.getAttribute("appId");

			while (rs.next())
			{
				// When the session has an appId that is not the literal "null", rows whose alias
				// is not "form" or "session" are kept only if their appId equals the session's.
				if(StringUtils.isNotBlank(appId) && !appId.equals("null")){
					if(!rs.getString("Alias").equals("form")&&!rs.getString("Alias").equals("session")){
						if(StringUtils.isBlank(rs.getString("appId")) || !rs.getString("appId").equals(appId)){
							continue;
						}
					}
				}
				// The value array is [BusinessName, Alias], keyed by the table id in ascending
				// order.
				map.put(new Integer(rs.getInt("Id")), new String[]
				{ rs.getString("BusinessName"),rs.getString("Alias") });
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return map;
	}
	
	/**
	 * 取得所有表,key为表的 ID,value为表名,英文名,别名
	 * 
	 * @return
	 */
	public TreeMap getFullTables()
	{
		TreeMap map = new TreeMap();
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		try
		{
			smt = conn.createStatement();
			sql = "select Id,BusinessName,DbTableName,Alias from UserTableDefine_sys";
			rs = smt.executeQuery(sql);

			while (rs.next())
			{
				// The value array is [BusinessName, DbTableName, Alias], with no session
				// filtering.
				map.put(new Integer(rs.getInt("Id")), new String[]
				{ rs.getString("BusinessName"),rs.getString("DbTableName"),rs.getString("Alias") });
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return map;
	}
	
	/**
	 * 通过tableId判断表结构改变状态<br>
	 * 0：不存在未同步改变<br>
	 * 1:存在未同步改变<br>
	 * -1:数据库错误<br>
	 * 99:自定义表
	 * 
	 * @param tableId
	 * @return 0:不存在未同步改变<br>
	 *         1：存在未同步改变<br>
	 *         -1:数据错误<br>
	 *         99:自定义表
	 */
	public int getTableFieldState(int tableId) {
		int state=0;
		String sql=null;
		String sqlTabType = null;
		Statement smt=null;
		ResultSet rs=null;
		boolean hasSyncedFields=false;
		boolean hasUnsyncedFields=false;
		int tabType = 0;
		
		try {
			smt=conn.createStatement();
			// A missing definition row leaves tabType at 0 and is treated as an ordinary table.
			sqlTabType = "select TabType From UserTableDefine_sys where Id=" + tableId;
			rs = smt.executeQuery(sqlTabType);
			if (rs.next())
			{
				tabType = rs.getInt("TabType");
			}
			// The first result set is closed before the same statement runs its second query.
			ConnectionManager.close(rs);
			if (tabType == 0)
			{
				// 不为自定义表
				sql = "select count(*) as num, 1 as type from UserTableField_sys where TableId="
						+ tableId
						+ " and State=1 "
						+ "union select count(*) as num, 2 as type from UserTableField_sys where TableId="
						+ tableId + " and State=0";
				rs = smt.executeQuery(sql);
				// The first row read is taken as the count of State=1 rows and the second as the
				// count of State=0 rows.
				if (rs.next()) {
					if (rs.getInt("num") > 0) {
						hasSyncedFields = true;
					}
				}
				if (rs.next()) {
					if (rs.getInt("num") > 0) {
						hasUnsyncedFields = true;
					}
				}
				// Only a mix gives 1; for example, 5 current and 2 pending fields give 1, while 0
				// current and 2 pending give 0.
				if (hasSyncedFields && hasUnsyncedFields) {
					state = 1;
				}
			} else {
				// Any nonzero TabType returns 99 without counting fields.
				state = 99;
			}
		}catch (Exception ex) {
			// An error in either query returns -1.
			state = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return state;
	}
	
	/**
	 * 复制表结构字段信息
	 * 
	 * @param fieldIds	字段ID
	 * @param tableId	要增加字段的表ID
	 * @return 0表示成功<br>
	 * 	       -1表示失败
	 */
	public int copyTableField(String fieldIds,int tableId) {
		int state=0;
		Statement smt=null;
		ResultSet rs=null;
		String sql=null;
		FieldDefine fd=null;
		try {
			Tools.checkKeyword(fieldIds);
			// fieldIds is a comma list of ids placed into the IN clause after checkKeyword has run
			// on it.
			sql="select * from UserTableField_sys where Id in("+fieldIds+")";
			
			// Autocommit is turned off so every copy is committed together, or all are rolled back
			// when one fails.
			ConnectionManager.setAutoCommit(this.conn,false);
			smt=conn.createStatement();
			rs=smt.executeQuery(sql);
			while(rs.next()){
				fd=getFieldDefineFromResultSet(rs,1);
				// Copying into the same table adds the prefix "copy_" to the name, so "code"
				// becomes "copy_code".
				if(fd.getTableId()==tableId){
					fd.setEglFieldName("copy_"+fd.getEglFieldName());
				}
				fd.setTableId(tableId);
				if(!addDefineFeild(fd))
				{
					// addDefineFeild reports an SQL failure as false, so this line turns it into
					// an exception to reach the rollback.
					throw new Exception("复制数据库字段失败!");
				}
			}
			ConnectionManager.commit(this.conn);
		} catch (Exception e) {
			e.printStackTrace();
			state=-1;
			ConnectionManager.rollback(this.conn);
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			// Autocommit is always turned back on, on success and on failure alike.
			ConnectionManager.setAutoCommit(this.conn,true);
		}
		return state;
	}
	
	/**
	 * 取得UserTableDefine_sys中的最大ID值
	 * 
	 * @return
	 */
	public int getMaxTableId()
	{
		Statement smt=null;
		ResultSet rs=null;
		int maxId=0;
		try
		{
			smt=conn.createStatement();
			rs=smt.executeQuery("Select max(Id) as Id from UserTableDefine_sys");
			if(rs.next())
			{
				maxId=rs.getInt("Id");
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Gives the next free id, or 1 when the table is empty, the maximum is not positive, or
		// the query fails; for example, a maximum of 17 gives 18.
		return maxId<=0?1:maxId+1;
	}
	
	/**
	 * 从其它智能表单平台中导表定义信息
	 * 
	 * @param ids		表的ID字符串
	 * @param sourceManager		TableManager对象
	 * @param isKeepId  表的ID是否保留
	 * @return
	 * @throws Exception
	 */
	public String importTableFromOtherDefine(String ids,TableManager sourceManager,boolean isKeepId) throws Exception{
		String message=null;
		// ids is a comma list of table ids in the source catalogue that sourceManager reads from.
		String[] temp=ids.split(",");
		StringBuffer tabIds=new StringBuffer();
		int maxTabId=0;
		String sql="Insert into UsertableDefine_sys(id,dbTableName,oldTableName,"
			+"businessName,sqlStatement,memo,alias,tabType) values(?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt=null;
		try{
			pstmt=this.conn.prepareStatement(sql);
			for(int i=0;i<temp.length;i++){
				// A source id that does not exist gives null here, so the next line throws and the
				// import stops with an error message.
				TableDefine table=sourceManager.getTableDefineById(Integer.parseInt(temp[i]));
				// When ids are kept the source id is reused; otherwise each table takes
				// getMaxTableId, and since every insert raises the maximum, the new ids come out
				// one after another.
				if(isKeepId){
					maxTabId=table.getId();
				}else{
					maxTabId=this.getMaxTableId();					
				}
				table.setId(maxTabId);
				pstmt.setInt(1, table.getId());
				pstmt.setString(2, table.getEglName());
				// oldTableName is always inserted as SQL NULL, and sqlStatement as an empty
				// string.
				pstmt.setNull(3, Types.CHAR);
				pstmt.setString(4, table.getCnnName());
				pstmt.setString(5, "");
				pstmt.setString(6, table.getDescrible());
				pstmt.setString(7, table.getAlias());
				pstmt.setInt(8, table.getTabType());
				pstmt.execute();
				//将表的字段信息导入到相应的表下
				FieldDefine[] fields=sourceManager.searchFieldsByTableId(Integer.parseInt(temp[i]));
				// Fields in every State are copied and moved under the new table id.
				if(fields!=null){
					for(int j=0;j<fields.length;j++){
						fields[j].setTableId(maxTabId);
						importFeilds(fields[j],isKeepId);
					}
				}
				// Only newly assigned ids are recorded for rollback, so tables imported with kept
				// ids stay in place when a later table fails.
				if(!isKeepId){
					tabIds.append(maxTabId).append(",");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			message="导入数据库表定义信息失败<br>"+ex.getMessage();
			//导入失败后将已经导入的表及相应字段删除掉
			if(tabIds.length()>0){
				// Removes the trailing comma, then deletes each table created so far; a failed
				// delete is printed and the loop goes on to the next.
				String[] tempIds=tabIds.deleteCharAt(tabIds.length()-1).toString().split(",");
				for(int i=0;i<tempIds.length;i++){
					try{
						delDefineTable(tempIds[i],null);
					}catch(Exception ex1){
						ex1.printStackTrace();
					}
				}
			}
		}finally{
			ConnectionManager.close(pstmt);
		}
		return message;
	}
	
	/**
	 * 从其它智能表单平台中导入表字段定义信息
	 * 
	 * @param field 字段信息
	 * @param isKeepId  字段ID是否保留
	 * @throws Exception
	 */
	public void importFeilds(FieldDefine field,boolean isKeepId) throws Exception{
		PreparedStatement pstmt=null;
		String sql=null;
		int i=1;
		// Keeping ids uses a 12-placeholder insert with Id first; otherwise the subclass SQL with
		// 11 placeholders is used. Neither form binds State.
		if(isKeepId){
			sql="Insert into usertablefield_sys (Id,FieldName,CnFieldName,TableId,FieldType," +
			"CheckString,IsSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder)" +
			" values(?,?,?,?,?,?,?,?,?,?,?,?)"; 
		}else{
			 sql=this.getAddDefineFeildSql();
		}
		// Prepared outside the try; any failure reaches the caller, and the statement is closed in
		// finally once it exists.
		pstmt=conn.prepareStatement(sql);
		try{
		if(isKeepId){
			pstmt.setInt(i++, field.getId());
		}
		pstmt.setString(i++, field.getEglFieldName());
		pstmt.setString(i++, field.getCnFieldName());
		pstmt.setInt(i++, field.getTableId());
		pstmt.setString(i++, field.getFieldType());
		pstmt.setString(i++, field.getCheckStr());
		pstmt.setString(i++,field.getIsSysField());
		pstmt.setString(i++,field.getAddRule());
		pstmt.setInt(i++,field.getFieldLength());
		pstmt.setInt(i++,field.getIsMayNull());
		pstmt.setString(i++,field.getCodeItem());
		pstmt.setInt(i++,field.getDisplayOrder());
		pstmt.execute();
		}finally{
			ConnectionManager.close(pstmt);
		}
	}
	
	/**
	 * 导入自定义表的定义信息
	 * 
	 * @param table
	 * @return
	 * @throws Exception
	 */
	public boolean importTable(TableDefine table,int type) throws Exception{
		PreparedStatement pstmt=null;
		boolean ok=true;
		try {
			String sql=null;
			// Type 0 inserts and any other value updates; both statements put the same columns in
			// the same order with Id last, so one binding serves both.
			if(type==0)
			{
				sql="Insert into UserTableDefine_sys (DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType,Id)" +
				" values(?,?,?,?,?,?,?,?)";
			}else
			{
				sql="Update UserTableDefine_sys set DbTableName=?,OldTableName=?,BusinessName=?,SqlStatement=?,"
					+"Memo=?,Alias=?,TabType=? where Id=?";
			}
			pstmt=conn.prepareStatement(sql);
			// Only SQLException becomes a false return; other exceptions reach the caller.
			pstmt.setString(1, table.getEglName());
			pstmt.setString(2, StringTools.ifNull(table.getOldTableName()));
			pstmt.setString(3, table.getCnnName());
			pstmt.setString(4, StringTools.ifNull(table.getSqlStatement()));
			pstmt.setString(5, table.getDescrible());
			pstmt.setString(6, table.getAlias());
			pstmt.setInt(7, table.getTabType());
			pstmt.setInt(8, table.getId());
			pstmt.execute();
		} catch (SQLException e) {
			ok=false;
			e.printStackTrace();
			return ok;
		}finally{
			ConnectionManager.close(pstmt);
		}
		return ok;
	}
	
	/**
	 * 判断字段是否为blob扩展属性字段
	 * 
	 * @param fds
	 * @param fd
	 * @return
	 */
	protected boolean isBlobExtField(FieldDefine[] fds,FieldDefine fd){
		//判断数据表是否有字段类型为blob的字段 
		boolean flag=false;
		// Only names ending in "_ext" (any case) can return true. Such a field returns false when
		// fds holds a blob field X such that X+"_ext" matches its name; for example, with blob
		// "photo", "photo_ext" gives false, while "memo_ext" with no blob "memo" gives true.
		if(fd.getEglFieldName().toLowerCase().endsWith("_ext")) {			
			flag=true;
			for(int i=0;i<fds.length;i++){
				if(fds[i].getFieldType().equalsIgnoreCase("blob")){
					if((fds[i].getEglFieldName() + "_ext").equalsIgnoreCase(fd.getEglFieldName())){
						flag=false;
						break;
					}
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * 根据数据表的id值取得已存在表中的tableFieldId
	 * 
	 * @param tableId 数据表的ID值
	 * @return
	 */
	public HashMap getExistFieldIdByTable(int[] tableId) throws Exception{
		HashMap values=new HashMap();
		StringBuffer sql=new StringBuffer();
		// Builds one UNION of per-table selects; for example, {3,5} gives "select ... TableId=3
		// union select ... TableId=5".
		for(int i=0;i<tableId.length;i++){
			if(sql.length()>0){
				sql.append(" union ");
			}
			sql.append("select Id from UsertableField_sys where TableId=").append(tableId[i]);
		}
		Statement smt=null;
		try{
			smt=this.conn.createStatement();
			ResultSet rs=smt.executeQuery(sql.toString());
			while(rs.next()){
				// Keys are field ids as strings and every value is "1", so callers use the map
				// only to test membership.
				values.put(rs.getInt("Id")+"", "1");
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(smt);
		}
		
		return values;
	}
	
	/**
	 * 新增或修改表字段后更新相关表中的Field_Id字段值
	 * 
	 * @param tableId
	 */
	public int updateFieldIdReference(int tableId){
		Statement smt=null;
		int state=0;
		try {
			TableDefine table=this.getTableDefineById(tableId);
			FieldDefine[] fields=this.searchFieldsByTableId(tableId);
			// A table with no fields returns 0 without touching autocommit.
			if(fields==null || fields.length==0){
				return 0;
			}
			// All reference updates for the table run in one transaction, committed together or
			// rolled back, which returns -1.
			ConnectionManager.setAutoCommit(this.conn,false);
			smt=conn.createStatement();
			String fieldAlias=null;
			// Each field's alias is "<table alias>.<field name>", for example "ord.code", and that
			// alias is the key matched in the four reference tables.
			for(int i=0;i<fields.length;i++){
				//更新模板字段定义
				fieldAlias=table.getAlias()+"."+fields[i].getEglFieldName();
				// Writes the field's current id into the template field, template quick-add, list
				// item and list link rows that refer to the alias.
				smt.addBatch("Update TemplateFieldDefine_sys set Field_Id="+fields[i].getId()
						+" where FieldAlias='"+fieldAlias+"'");
				//更新模板快速添加字段定义
				smt.addBatch("Update TemplateFieldDefine_sys set Add_Field_Id="+fields[i].getId()
						+" where Add_FieldAlias='"+fieldAlias+"'");
				//更新列表项定义
				smt.addBatch("Update ListItemDefine_sys set Field_Id="+fields[i].getId()
						+" where FieldAlias='"+fieldAlias+"'");
				//更新列表链接项定义
				smt.addBatch("Update ListLinkItem_sys set Field_Id="+fields[i].getId()
						+" where FieldAlias='"+fieldAlias+"'");
				
			}
			smt.executeBatch();			
			ConnectionManager.commit(this.conn);
			
		}catch (Exception e) {
			state=-1;
			ConnectionManager.rollback(this.conn);
			e.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
			ConnectionManager.setAutoCommit(this.conn,true);
		}
		
		return state;
	}

	/**
	 * 取UserTableField_sys表中最大的id值
	 * 
	 * @return
	 * @throws Exception
	 */
	public int getMaxTableFieldId() throws Exception{
		Statement smt=this.conn.createStatement();
		ResultSet rs=null;
		try{
			// Counts only current (State=1) fields; with none, the SQL max is NULL, which getInt
			// reads as 0.
			rs=smt.executeQuery("Select max(Id) from Usertablefield_sys where State=1");
			if(rs.next()){
				return rs.getInt(1);
			}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return -1;
	}
	
	/**
	 * 自动同步表信息
	 * @param afterTableId
	 * @param toTableId
	 * @return
	 * @throws Exception
	 */
	public HashMap synchronizeTable(int afterTableId,int toTableId) throws Exception{
		HashMap tables=new HashMap();
		// The range excludes afterTableId and includes toTableId, and rows are handled in id
		// order.
		String sql="Select * from UsertableDefine_sys where Id>"+afterTableId+" and Id<="+toTableId+" Order by Id";
		Statement smt=this.conn.createStatement();
		ResultSet rs=null;
		String msg;
		try{
		rs=smt.executeQuery(sql);
		
		while(rs.next()){
			if(allTableNames==null)
			{
				allTableNames=this.getDataSourceTableNames();
			}
			TableDefine table=this.getTableDefineFromResultSet(rs);
			// Builds the physical table only when its lowercased name is not among the cached
			// physical table names.
			if(!allTableNames.containsKey(table.getEglName().toLowerCase())){
				msg=this.buildTable(table.getId());
				// A build error is only printed; the table still goes into the returned map.
				if(msg!=null){
					System.out.println("自动同步表错误："+msg);
				}
				// The map is keyed by the id as a string, the form synchronizeTableField's tables
				// argument expects, so fields of these tables are then skipped.
				tables.put(table.getId()+"", table);
			}
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return tables;
	}

	
	/**
	 * 自动同步字段信息
	 * @param afterFieldId
	 * @param toFieldId
	 * @return
	 * @throws Exception
	 */
		private ArrayList getSynchronizeTableField(int afterFieldId,int toFieldId,HashMap tables) throws Exception{
		// Ordering by TableId keeps each table's fields together, which the grouping in
		// synchronizeTableField depends on.
		String sql="Select * from usertablefield_sys where Id>"+afterFieldId+" and Id<="+toFieldId+" and State=1 Order by TableId,displayOrder,Id";
		int tableId=-1;
		int tempTableId=-1;
		FieldDefine field;
		ArrayList list=new ArrayList();
		Statement smt=this.conn.createStatement();
		ResultSet rs=null;
		try{
		rs=smt.executeQuery(sql);
		while(rs.next()){
			tempTableId=rs.getInt("tableId");
			// Fields of tables in the passed map are skipped.
			if(tables!=null && tables.containsKey(tempTableId+"")){
				continue;
			}
			field=this.getFieldDefineFromResultSet(rs,1);
			// Reloads the existing-column map whenever the table changes; the local tableId starts
			// at -1, so each call reloads for its first table.
			if(tempFields==null || tableId!=tempTableId){
				tempFields=this.getExistTableFields(field.getTableId());
				tableId=tempTableId;
			}
			
			if(tempFields.containsKey(field.getEglFieldName().toLowerCase())){
				continue;
			}
			// A field is queued only when its name is not already a column and getExistTableFields
			// returned a non-empty map for its table.
			if(tempFields.size()>0){
				list.add(field);
			}
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return list;		
		
	}
		
	/**
	 * Holds the existing-column map of the table the sync scan examined last; it is shared
	 * instance state, filled and replaced by getSynchronizeTableField.
	 */
	protected HashMap tempFields=null;
	
	/**
	 * Splits the sorted list into one group per table and sends each group to addFieldToTable. For
	 * example, fields of tables 3, 3 and 5 give a call with (f1,f2) for table 3 when the first
	 * field of 5 arrives, then a call with (f3) for table 5 after the loop.
	 */
	public String synchronizeTableField(int afterFieldId,int toFieldId,HashMap tables) throws Exception{
		int tableId=-1;
		ArrayList list=this.getSynchronizeTableField(afterFieldId, toFieldId,tables);
		String msg;
		if(list.size()>0){
			FieldDefine field;
			FieldDefine[] fds;
			ArrayList tableFields=null;
			for(int i=0;i<list.size();i++){
				field=(FieldDefine)list.get(i);
				// A change of table id flushes the group collected for the previous table before a
				// new group starts.
				if(tableId!= field.getTableId()){
					if(tableFields!=null && tableFields.size()>0){
						fds=new FieldDefine[tableFields.size()];
						fds=(FieldDefine[])tableFields.toArray(fds);
						msg=this.addFieldToTable(fds, tableId);
						if(msg!=null){
							System.out.println("自动同步表错误："+msg);
						}
					}
					
					tableFields=new ArrayList();
					tableId=field.getTableId();
				}
				tableFields.add(field);
			}
			if(tableFields!=null && tableFields.size()>0){
				fds=new FieldDefine[tableFields.size()];
				fds=(FieldDefine[])tableFields.toArray(fds);
				msg=this.addFieldToTable(fds, tableId);
				if(msg!=null){
					System.out.println("自动同步表错误："+msg);
					// Errors from groups flushed inside the loop are only printed; only the last
					// group's error is returned, and null means the last group succeeded or
					// nothing was queued.
					return msg;
				}
			}
			
		}	
		return null;
	}	
	
}
