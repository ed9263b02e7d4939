/*
 * Abstract base for database-specific managers that save a template's form tables and read records
 * back for forms, lists and statistics. The concrete subclass is loaded by reflection from a
 * subpackage named after the database type, which comes from the template's dbconfig configuration
 * or a default. saveUserData walks the tables in order and passes each one to the abstract
 * addUserData or updateUserData, or only records its system fields. The read paths makeXmlResult,
 * getResult and makeQueryInitValue follow one sequence: cut the field list from the retrieval SQL,
 * let getDataType fill the shared tableAlias map, append the query and limit conditions, run the
 * statement, and convert only the first row according to each column's looked-up type. Most
 * statements run on the inherited conn, and code-item display names come from SQL that subclasses
 * build.
 */
package net.gartania.engine.manager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListFieldPara;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Formation;
import net.gartania.engine.common.I_ListItem;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public abstract class UserDataManager extends A_DbManager{
	/**
	 * Suffix passed to Formation.getString when a formatted string, CLOB or BLOB column is
	 * shortened for list output.
	 */
	private static final String DOT="...";
	/**
	 * Type lookup shared by the read paths: the key is a lower-cased select field with dots turned
	 * into underscores, and the value is a String[] whose slot 0 holds the column type text and
	 * slot 1 the code item. getDataType receives it and must run before getTableFieldType or
	 * getTableFieldCodeItem read it. Nothing in this class clears it, so entries from earlier
	 * calls on the same instance stay in place.
	 */
	private Hashtable tableAlias=new Hashtable();
	/**
	 * Set only by getInsByTemplate and null for instances made through getInstance. Its template
	 * config selects the ObjectCache in getBinaryContentState, getCodeItems and
	 * DeleteUnfixedTableUpdate.
	 */
	protected Template template = null;
	
	public static UserDataManager getInsByTemplate(Template template){
		// The template's "dbconfig" variable names a configuration known to ConnectionManager, and
		// that configuration's database type picks the subclass. When the template, the variable
		// or the configuration is missing, the default database type is used. Both paths store the
		// template on the new instance.
		UserDataManager um = null;
		String confFile = null;
		if(template!=null) confFile = template.getVariable("dbconfig");
		if(confFile != null){
			Configuration conf = ConnectionManager.getInstance().getConfiguration(confFile);
			if(conf !=null){
				um = getInstance(conf.getDb_Type());
				um.template = template;
				return um;
			}
		}

		um = getInstance(null);
		um.template = template;

		return um;
	}
	
	public static UserDataManager getInstance(){
		return getInstance(null);
	}
	
	/**
	 * 获得实例
	 * return UserDataManager数据表管理器
	 */
	public static UserDataManager getInstance(String db_Type){
		// Builds the class name from the package, the database type as a subpackage, and the fixed
		// class name UserDataManager. For a type T this loads
		// net.gartania.engine.manager.T.UserDataManager. A null type falls back to the inherited
		// DEFAULT_DATABASE. Any failure in loading or instantiating the class is printed and null
		// is returned.
		UserDataManager udm=null;
		try{
			String pkName = db_Type;			
			if(pkName == null) pkName = DEFAULT_DATABASE;
		    udm=(UserDataManager)Class.forName("net.gartania.engine.manager."+pkName+".UserDataManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return udm;
	}
	
	/**
	 * 保存窗口数据
	 * @param tables 窗口中所有数据表
	 * @param template 模板
	 * @param sysFields 系统字段的集合，多数情况下是一个空数组
	 * @return 返回有系统字段值的数据表结构
	 * @exception 数据表操作异常
	 * @see net.gartania.engine.TableObject
	 * @see net.gartania.engine.TemplateField
	 */
	public TableObject[] saveUserData(TableObject[] tables,Template template,Vector sysFields) throws Exception{
		// Holds "business name(table name)" of the table being processed, so the catch block can
		// log which table failed.
		String theTableName=null;
		String[][] relation=null;
		
		// The relation rows are read as pairs of "alias.field" strings, with index 0 on the left
		// and index 1 on the right.
		if(template != null) relation = template.getTableRelation();
		//如果访问模式是e的情况下，将关系左侧的表交换到第一行
		if(template != null && tables.length > 1 && 
		   template.getAccessMethod() == 'e' && tables[0].getActionType() == 0){
			// In access method 'e', when the first table is of action type 0, the table whose
			// alias prefixes the left side of the first relation row is swapped into position 0.
			// Example: relation[0] = {"b.Id","a.Pid"} and tables [a, b] become [b, a]. The left
			// table is then processed first, and the later tables can copy its values through
			// setValueFromRelation. If no table matches, the order is left as it is.
			if(relation != null){
				TableObject tabObj=null;
				//检验第一个表的别名是否在relation中是在左侧
				if(!relation[0][0].startsWith(tables[0].getAlias()+".")) tabObj = tables[0];
				if(tabObj != null){
					for(int x=1;x<tables.length;x++){
						if(relation[0][0].startsWith(tables[x].getAlias()+".")){
							tables[0] = tables[x];
							tables[x] = tabObj;
							break;
						}
					}		
				}
			}
		}
		
		// Points only at a table whose addUserData call is in progress. It is reset on every
		// iteration, so the catch block undoes id state only for an insert, never for an update.
		TableObject tempTable = null;
		try{
			for(int i=0;i<tables.length;i++){
				tempTable = null;
				theTableName=tables[i].getBusinessName()+"("+tables[i].getTableName()+")";
				// Called before the state and operation SQL are read below; deleteUserData keeps
				// the same order.
				tables[i].initTableSQL();
				// The action type selects the operation: 0 calls addUserData, 1 and 2 call
				// updateUserData. deleteUserData sets 2 before building its statement.
				if(tables[i].getActionType()==0){
					// A state of 0 means no database statement runs for this table. Its system
					// fields are still appended to sysFields so the caller receives their current
					// values.
					if(tables[i].getState()==0){
						if(tables[i].sysLength()>0) this.storeSysFields(tables[i],sysFields);
					}else{
						// Relation values are copied only into tables after the first, because the
						// first table is the source after the reordering above.
						if(template != null && i>0 && template.getAccessMethod() == 'e'){
							setValueFromRelation(relation,tables[i],tables);
						}				
						tempTable = tables[i];
						this.addUserData(conn,tables[i],sysFields);						
					}
				}else if(tables[i].getActionType()==1){
					if(tables[i].getState()==0){
						if(tables[i].sysLength()>0) this.storeSysFields(tables[i],sysFields);
					}
					else this.updateUserData(conn,tables[i],sysFields);
				}else if(tables[i].getActionType()==2){
					// When a delete involves a single table, a state of 0 skips it and a blank
					// operation SQL is rejected with an exception. With several tables,
					// updateUserData runs for every delete table whatever its state.
					if(tables.length==1){
						if(tables[i].getState()==0) continue;						
						//表示手动定义的删除操作
						if(tables[i].getOperationSQL().trim().equals("")){
							throw new Exception(tables[i].getBusinessName()+"不能执行删除操作!");
						}
					}
					this.updateUserData(conn,tables[i],sysFields);
				}
			}
			return tables;
		}catch(Exception ex){
			//在抛出错误异常时，取消自增长
			if(tempTable != null){
				// Undoes id reservations made by the failed insert. Each system field's referenced
				// field that holds a positive max id is reset to 0 while holding that field's
				// lock, so other threads reading the cached value see the reset.
				for(int m=0;m<tempTable.sysLength();m++){
					TableField _field = tempTable.getSysField(m).getReferField();
					if(_field.getMaxIdValue() > 0){
						synchronized(_field){
							_field.setMaxIdValue(0);
						}
					}					
				} 				
			}
			
			// The failure is logged with the template id and table name, then rethrown unchanged,
			// so the caller still sees the original exception.
			if(!theTableName.equals(""))
				System.out.println("当前操作表为[模板ID,"+(template != null ? template.getTemp_Id() : "")+"]："+theTableName+","+ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Prints each system field name and value, prefixed by the table's business name, to standard
	 * output.
	 */
	private void testShowSystemValue(TableObject table){
		for(int k=0;k<table.sysLength();k++){
			System.out.println("["+table.getBusinessName()+"]"+table.getSysField(k).getFieldName()+"="+table.getSysField(k).getFieldValue());
		}
	}
	
	/**
	 * 如果只有一行数据，同时可以在两个表间建立关联关系得情况下
	 * 使得两个表间的关系字段取值相等
	 * @param relation
	 * @param table
	 * @param tables
	 * @throws Exception 
	 */
	private void setValueFromRelation(String[][] relation,TableObject table,TableObject[] tables) throws Exception{
		// A null relation leaves every field unchanged.
		if(relation == null) return;
		int pos = -1;
	    // Every relation row is checked, so one table can receive values from several other
	    // tables.
	    for(int j=0;j<relation.length;j++){
	    	String selfField = null;
	    	String relaField = null;
	    	TableObject tagetTable = null;
	    	TableField targetField = null;
	    	TableField sourceField = null;
	    	
	    	// The right side is tested first. A row such as {"a.Pid","b.Id"} with table alias a
	    	// gives selfField "a.Pid" and relaField "b.Id". If both sides start with the alias,
	    	// the right side becomes the target.
	    	if(relation[j][1].startsWith(table.getAlias() + ".")){
	    		selfField = relation[j][1];
	    		relaField = relation[j][0];
	    	}else if(relation[j][0].startsWith(table.getAlias() + ".")){
	    		selfField = relation[j][0];
	    		relaField = relation[j][1];
	    	}
	    	if(selfField != null){
	    		pos = selfField.indexOf(".");
				// The field name after the first dot is looked up on this table. For example,
				// "a.Pid" looks up "Pid".
				targetField = table.getFieldByName(selfField.substring(pos+1));
				pos = relaField.indexOf(".");
				if(pos != -1){
					// The prefix before the dot in the related field names the source table.
					// Missing tables or fields leave the target untouched.
					tagetTable = getTableByAlias(tables,relaField.substring(0,pos));
					if(tagetTable != null)  sourceField = tagetTable.getFieldByName(relaField.substring(pos+1));
					// An empty source value never overwrites the target, so a value already set on
					// the target survives.
					if(sourceField != null && targetField != null && !sourceField.isEmptyValue()){
						targetField.setFieldValue(sourceField.getFieldValue());
					}					
				}
	    	}
	    }	
	}

	/**
	 * 根据别名查找模板表
	 * @param alias
	 * @return
	 */	
	private TableObject getTableByAlias(TableObject[] tables,String alias){
		// Linear search that returns the first table whose alias equals the argument, or null when
		// the array is null or nothing matches. The alias must not be null, because alias.equals
		// is called on it.
		if(tables != null){
			for(int i = 0;i<tables.length;i++){
				if(alias.equals(tables[i].getAlias())) return tables[i];
			}
			return null;
		}else return null;
	}
	
	/**
	 * 更新数据表的数值
	 * @param conn 数据库连接
	 * @param theTable  表结构
	 * @param sysFields 系统字段的集合
	 * @exception 数据表操作异常
	 * @see net.gartania.engine.TableObject;
	 */
	protected abstract void updateUserData(Connection conn,TableObject theTable,Vector sysFields) throws Exception;
    /**
     * 保存未执行数据库操作数据表的系统字段信息
     * @param theTable 表结构
     * @param sysFields 系统字段的集合，多数情况下是一个空数组
     * @exception 数据表操作异常
     * @see net.gartania.engine.TableField
     */
    private void storeSysFields(TableObject theTable,Vector sysFields){
    	// Appends every system field of the table in order. With a null collection nothing is
    	// recorded.
    	for(int k=0;k<theTable.sysLength();k++){
    		TableField theField=theTable.getSysField(k);
    		if(sysFields!=null) sysFields.add(theField);
    	}
    }
    
    /**
     * 新增表数据
     * @param conn 数据库连接
     * @param theTable 表结构
     * @param sysFields 系统字段的集合，多数情况下是一个空数组
     * @exception 数据表操作异常
     * @see net.gartania.engine.TableField
     * @see net.gartania.engine.TableObject
     */
	protected abstract void addUserData(Connection conn,TableObject theTable,Vector sysFields) throws Exception;
	
    /**
     * 判断字段是否由系统按规则(addone/guid)自动生成取值
     * @param theField 字段信息
     * @return 自动生成时为true
     * @see net.gartania.engine.TableField
     */
    protected boolean checkNull(TableField theField){
    	boolean autoGenerated=false;
    	// The rule is trimmed and lower-cased before comparing. "AddOne " on a field of type 1
    	// returns true, and "guid" needs type 2. Any other combination returns false.
    	String addMothod=theField.getCheckString().trim().toLowerCase();
    	if(addMothod.equals("addone") && theField.getFieldType()==1) autoGenerated=true;
    	if(addMothod.equals("guid") && theField.getFieldType()==2) autoGenerated=true;
    	return autoGenerated;
    }

    
    /**
     * 删除数据库表中的值
     * @param tables 表结构集合
     * @param sysFields 系统字段的集合，在删除操作时有所取值
     * @exception 数据表操作异常
     * @see net.gartania.engine.TableField
     * @see net.gartania.engine.TableObject
     */
    public void deleteUserData(TableObject[] tables,Vector sysFields) throws Exception{
    	// Counts the tables whose delete statement actually ran. The exception at the end fires
    	// when this is still zero, for example when every table is null, has no system fields or
    	// has state 0.
    	int tableDoneNum=0;
    	TableField theField=null;
        Hashtable doneFieldNames=new Hashtable();
    	
		for (int i = 0; i < tables.length; i++) {
			// Null tables and tables without system fields are skipped silently rather than
			// failing.
			if (tables[i] == null || tables[i].sysLength() == 0)
				continue;
			if (tables[i].sysLength() == 0)
				throw new Exception("模板定义中[" + tables[i].getBusinessName()
						+ "]的系统字段为空！");
			// The table is switched to action type 2 before initTableSQL, so the operation SQL
			// built next is the delete statement. The table's own action type is changed as a side
			// effect.
			tables[i].setActionType(2);
			tables[i].initTableSQL();
			// A table whose state is 0 after initialisation runs no statement and does not count
			// toward tableDoneNum.
			if (tables[i].getState() == 0) continue;
	    	
	    	PreparedStatement ps=conn.prepareStatement(tables[i].getOperationSQL());
			for (int k = 0; k < tables[i].sysLength(); k++) {
				theField = tables[i].getSysField(k);
				if (doneFieldNames.contains(theField.getFieldName()))
					continue;
				// A using index of 0 means the field has no placeholder in the delete statement,
				// so nothing is bound for it.
				if (theField.getUsingIndex() == 0)
					continue;
				if (theField.getUsingIndex() == 0)
					continue;
				// The field name is recorded before the blank-value check, so a name is marked
				// even when its value is not bound.
				doneFieldNames.put(theField.getFieldName(), " ");
				// Blank values are neither bound nor added to sysFields.
				if (theField.getFieldValue().trim().equals(""))
					continue;
				// Type 1 is bound with setInt from toNumber, type 256 with setDouble from toFloat,
				// and every other type as a string at the field's using index.
				if (theField.getFieldType() == 1
						|| theField.getFieldType() == 256) {
					if (theField.getFieldType() == 1)
						ps.setInt(theField.getUsingIndex(), theField
								.toNumber());
					else if (theField.getFieldType() == 256)
						ps
								.setDouble(theField.getUsingIndex(), theField
										.toFloat());
				} else {
					ps.setString(theField.getUsingIndex(), theField
							.getFieldValue());
				}
				// Each bound field is appended to sysFields, so the caller learns which key values
				// were deleted.
				sysFields.add(theField);
			}
			// The statement runs once per table with the system-field values as its parameters.
			ps.execute();
	    	ConnectionManager.close(ps);   
	    	tableDoneNum++;
    	}
		if(tableDoneNum==0) throw new Exception("系统错误，没有进行任何删除操作！");
    }
    
	/**
	 * 处理字段统计
	 * @param paraObject
	 * @param total
	 */
	protected void doFieldCount(ListObjectPara paraObject, long total) {
		// Every column whose stat method is 1 receives the same total, keyed by the column
		// position. Column 3 gets "$count_3".
		ListObject listObject = paraObject.getListObject();
		QueryListContext context = paraObject.getContext();
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == 1) {
				context.put("$count_" + i, new Long(total));
			}
		}
	}

	/**
	 * 查找静态字段名
	 * @param fieldAlias 别名
	 * @param sql SQL
	 * @return 字段名
	 */
	protected String findStaticFieldName(String fieldAlias, String sql) {
		// Finds the select expression behind an underscore column alias. With alias "a.Qty" and
		// sql "select a.Price as a_Price, a.Qty as a_Qty from T a", "a_Qty," is not found and
		// "a_Qty " is. The last comma before it is the one after a_Price, the next " as" after
		// that comma marks the end, and the trimmed text "a.Qty" is returned.
		fieldAlias = fieldAlias.replace('.', '_');
		int pos = sql.indexOf(fieldAlias + ",");
		if (pos == -1)
			pos = sql.indexOf(fieldAlias + " ");
		if (pos == -1)
			return null;
		// With no comma before the alias, the start is taken right after a " from " found before
		// the alias. Without one, null is returned.
		int pos1 = sql.lastIndexOf(",", pos);
		if (pos1 == -1) {
			pos1 = sql.toLowerCase().lastIndexOf(" from ", pos);
			if (pos1 == -1)
				return null;
			pos1 = pos1 + 6;
		} else
			pos1 = pos1 + 1;
		// null is returned when no " as" follows the start position.
		pos = sql.toLowerCase().indexOf(" as", pos1);
		if (pos == -1)
			return null;
		return sql.substring(pos1, pos).trim();
	}
	
	/**
	 * 进行组合SQL的统计数据
	 * @param paraObject
	 * @param sql
	 * @throws Exception
	 */
	protected abstract void doUnionFieldStatistic(ListObjectPara paraObject,String sql) throws Exception;
	
	/**
	 * 处理字段统计
	 * @param paraObject ListObjectPara 列表约束对象
	 * @param theBaseSql 查询SQL
	 * @throws Exception
	 */
	protected void doFieldStatistic(ListObjectPara paraObject, String theBaseSql)
			throws Exception {
		//合计SQL
		String sql = paraObject.getCountSql() == null?theBaseSql:paraObject.getCountSql();
		
		// SQL containing " union " cannot be wrapped by the single suffix below, so it is handed
		// to the subclass.
		if (sql.indexOf(" union ") != -1) {
			doUnionFieldStatistic(paraObject,sql);
			return;
		}
		// Everything from the first " from " onward is reused as the tail of every sum query. SQL
		// without " from " makes substring throw.
		String suffixSql = sql.substring(sql.indexOf(" from "));
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer tempSql = null;
		ListObject listObject = paraObject.getListObject();
		Statement smt = null;
		ResultSet rs = null;
		boolean isIncFloat = false;

		// For every column whose stat method is 2, a part "select i as idx, type as tp, sum(expr)
		// as value <tail>" is built and the parts are joined with union. The expression is found
		// in theBaseSql even when a separate count SQL supplies the tail.
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == 2) {
				String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(), theBaseSql);
				// The first column of type 256 goes to the front of the union when other parts
				// already exist. Example: stat columns 0 (type 1), 2 (256) and 4 (256) give the
				// order 2, 0, 4. When the first 256 column is also the first part, it is simply
				// appended. The flag stays set either way, so later 256 columns are appended.
				if (isIncFloat == false && listObject.get(i).getFieldType() == 256) {
					isIncFloat = true;
					//已有其他统计字段时，将第一个Float统计放在最前面
					if (sqlBuf.length() > 0) {
						if (tempSql == null) {
							tempSql = new StringBuffer();
						} else {
							tempSql.delete(0, tempSql.length());
						}
						tempSql.append("select ").append(i).append(" as idx,")
								.append(listObject.get(i).getFieldType())
								.append(" as tp,sum(").append(fnName).append(
										") as value ").append(suffixSql).append(" union ");
						sqlBuf.insert(0, tempSql);
						continue;
				   }
				}
			    if (sqlBuf.length() > 0)
				   sqlBuf.append(" union ");
			    sqlBuf.append("select ").append(i).append(" as idx,")
					 .append(listObject.get(i).getFieldType()).append(" as tp, sum(")
					 .append(fnName).append(") as value ").append(suffixSql);
			}
		}
	
		if (paraObject.isPrintSql())
			System.out.println("模板[ID:"+paraObject.getTemp_Id()+"]部件统计执行的SQL为:" + sqlBuf.toString());
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());
			QueryListContext context = paraObject.getContext();
			// Each row is stored under "$count_" plus its idx. A tp of 1 becomes a Long read with
			// getInt, a tp of 256 a BigDecimal, and other types are ignored. A doFieldCount entry
			// with the same index is overwritten.
			while (rs.next()) {
				int type = rs.getInt("tp");
				if (type == 1) {
					context.put("$count_" + rs.getInt("idx"), new Long(rs
							.getInt("value")));
				} else if(type == 256){
					context.put("$count_" + rs.getInt("idx"), rs.getBigDecimal("value"));
				}
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 查表数据
	 * @param listObjectPara 数据查表参数
	 * return 数据查表控制对象
	 * @exception 数据表操作异常
	 * @see net.gartania.engine.ListObjectPara
	 * @see net.gartania.engine.ListResult
	 */
	public abstract ListResult makeQuery(ListObjectPara listObjectPara)throws Exception;
	
	/**
	 * 打分页查询
	 * @param pagination Pagination 分页对象
	 * return 查询结果集
	 * @exception 数据表操作异常
	 */	
	public abstract ResultSet makeQuery(Pagination pagination) throws Exception;
	
	/**
	 * 查表数据
	 * @param deptcode 部门代码
	 * @param tempPara 模板参数
	 * @return XML字符串
	 * @exception 数据表操作异常
	 * @see net.gartania.engine.Template
	 */
	public String makeXmlResult(String deptcode,I_TemplatePara tempPara) throws Exception{
		StringBuffer xmlResultBuffer = new StringBuffer();
		Hashtable fieldCodeItem = new Hashtable();
		Statement statement = null;
		ResultSet rs = null;
		TemplateField tField = null;

		// Invalid input produces an error XML string instead of an exception, so callers must
		// inspect the returned text.
		if (tempPara == null)
			return "<Error>模板对象不可为空</Error>";

		if (tempPara.getDataRetrRule() == null
				|| tempPara.getDataRetrRule().equals(""))
			return "<Error>该模板未定义和生成数据提取规则</Error>";
		// The rule must contain the lower-case markers "select " and " from ". The field list is
		// cut between them, so a different case fails this test.
		if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1
				|| tempPara.getDataRetrRule().trim().indexOf(" from ") == -1)
			return "<Error>subItem.getDataRetrRule()中的SQL语句不符合规范<Sql>"
					+ formatXMLString(tempPara.getDataRetrRule())
					+ "</Sql></Error>";
		// 1.获取数据提取规则的SQL字符串
		String sqlOriginal = tempPara.getDataRetrRule().trim();
		String strSqlAdd = "";
		// 2.生成SQL语句
		String sql = sqlOriginal;
		// Each select item is cut at its first space to drop the alias. For example, "a.Name as
		// a_Name" becomes "a.Name". The position of each item in this array must match the result
		// column index (i+1) below.
		String selectList = sql.substring(sql.indexOf("select ") + 7, sql
				.indexOf(" from ")).trim();
		String[] selectFields = selectList.split(",");
		for (int i = 0; i < selectFields.length; i++) {
			if (selectFields[i].trim().indexOf(" ") != -1)
				selectFields[i] = selectFields[i].trim().substring(0,
						selectFields[i].trim().indexOf(" "));
		}
		// 获取查询字符串中的各字段类型
		this.getDataType(conn, selectFields, tableAlias);
        //控制字符串的处理
		strSqlAdd = getQueryStringCondition(tempPara);
		//添加约束条件
		if (sqlOriginal.indexOf(" where ") != -1 && !strSqlAdd.equals(""))
			sql += " and " + strSqlAdd;
		else if (!strSqlAdd.equals(""))
			sql += " where " + strSqlAdd;

		try {
			// 3.执行SQL语句
			statement = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(sql);
			int tempIntValue = 0;
			double tempDoubleValue = 0;
			// Only the first row is converted. When there are no rows, the result is an empty
			// string.
			if (rs.next()) {
				String tableFieldTag = null;
				boolean isCodeItem = false;
				for (int i = 0; i < selectFields.length; i++) {
					// For example, "a.Name" becomes "a_Name". That key is used for the type
					// lookup, the XML tag name and the template field lookup.
					String tableField = selectFields[i].replace('.', '_').trim();
					// getTableFieldType never returns null, so the null test below always passes.
					// A field with no known type produces an empty element such as "<a_X></a_X>".
					String fieldType = this.getTableFieldType(tableField)
							.toLowerCase();
					tableFieldTag = tableField;
					String codeItem = "";
					String theCodeValue = "";
					String[] strParameter = new String[3]; 
					isCodeItem = false;

					tField = tempPara.getTemplate().getFieldByName(tableField);

					if (fieldType != null) {
						// A field that has a code item gets the tag suffix "_code" and is treated
						// as a code field, unless its template control is hidden. Hidden fields
						// are written as plain values and are not collected for the code lookup.
						if (!(codeItem = this.getTableFieldCodeItem(tableField))
								.equals("")) {
							if (tField == null
									|| !tField.getFormCtrlType()
											.equalsIgnoreCase("hidden")) {
								tableFieldTag = tableFieldTag + "_code";
								isCodeItem = true;
							}
						}
						xmlResultBuffer.append("<" + tableFieldTag + ">");
						// 字段区域
						if (fieldType.indexOf("char") != -1 || isClob(fieldType)) {
							boolean isClob = isClob(fieldType);
							if (!isCodeItem || isClob)
								if (isClob) 
									xmlResultBuffer.append(this.formatXMLString(getClobValue(rs,i+1)));
								else
									xmlResultBuffer.append(this.formatXMLString(StringTools.ifNull(rs.getString(i+1))));										
							else{
								xmlResultBuffer.append(StringTools.ifNull(rs.getString(i+1)));
								if (isCodeItem) theCodeValue = StringTools.ifNull(rs.getString(i+1));								
							}
						} else if (fieldType.indexOf("int") != -1) {
							// wasNull after getInt separates SQL NULL, which gives an empty
							// element, from a real 0.
							tempIntValue = rs.getInt(i + 1);
							if (rs.wasNull())
								xmlResultBuffer.append("");
							else{
								xmlResultBuffer.append(tempIntValue);
								if (isCodeItem) theCodeValue = Integer.toString(tempIntValue);
							}
						} else if (fieldType.indexOf("longdate") != -1) {
							// For a code field the value is only kept for the lookup, and nothing
							// is written inside the tag. Otherwise the template field's data
							// format, when present, formats the timestamp.
							if (isCodeItem)
								theCodeValue = StringTools.dateToString(rs, i + 1);
							else if (tField != null && tField.geDataFormat() != null)
								xmlResultBuffer.append(StringTools.getDateByFormat(rs.getTimestamp(i + 1),tField.geDataFormat()));
							else
								xmlResultBuffer.append(StringTools.dateToString(rs, i + 1));
						} else if (fieldType.indexOf("date") != -1) {
							if (isCodeItem)
								theCodeValue = StringTools.dateToString(rs.getDate(i + 1), false);
							else if (tField != null && tField.geDataFormat() != null)
								xmlResultBuffer.append(StringTools.getDateByFormat(rs.getDate(i + 1),tField.geDataFormat()));
							else
								xmlResultBuffer.append(StringTools.dateToString(rs.getDate(i + 1), false));
						} else if (fieldType.indexOf("float") != -1) {
							// A code field keeps the value for the lookup and writes nothing.
							// Otherwise a positive template precision formats the number, and a
							// precision of 0 or less writes the raw double.
							tempDoubleValue = rs.getDouble(i + 1);
							if (rs.wasNull())
								xmlResultBuffer.append("");
							else{
								if(isCodeItem) theCodeValue = Double.toString(tempDoubleValue);
								else if (tField != null && tField.getFolatPrecision() > 0)
									xmlResultBuffer.append(StringTools.getFormatFloatValue(String.valueOf(tempDoubleValue),tField.getFolatPrecision(),false));
								else
									xmlResultBuffer.append(tempDoubleValue);
							}							
						} else if (fieldType.indexOf("blob") != -1) {
							// The BLOB is read into a string before wasNull is checked, and a SQL
							// NULL produces an empty element.
							String blobValue = Tools.readFromBlob(rs.getBlob(i + 1));
							if (rs.wasNull())
								xmlResultBuffer.append("");
							else
								xmlResultBuffer.append(blobValue);
						}
						
						xmlResultBuffer.append("</" + tableFieldTag + ">");
						// Each code field is collected once as {alias, code item, raw value}.
						// Collection happens only when the code item contains a dot after its
						// first character, such as "m.i", so ".i" and "mi" are left out.
						if(isCodeItem && !fieldCodeItem.containsKey(tableField)){
							strParameter[0] = tableField;
							strParameter[1] = codeItem;
							strParameter[2] = theCodeValue;
							if(codeItem.indexOf(".") > 0) fieldCodeItem.put(tableField,strParameter);
						}
					}// end if
				}// end for
				// The code lookups are appended after all field elements, in the form that the
				// subclass's getCodeXMLValues produces.
				if (fieldCodeItem.size() > 0)
					xmlResultBuffer.append(getCodeXMLValues(conn, fieldCodeItem,deptcode));
			}
		} catch (Exception ex) {
			// Any failure, including one from getCodeXMLValues, is turned into an error XML that
			// carries the message and the final SQL. Opened resources are still closed in finally.
			ex.printStackTrace();
			return "<Error><Alert>在makeXmlResult()方法中SQL执行有误</Alert><SourceError>"
					+ formatXMLString(ex.getMessage() != null ? ex.getMessage() : ex.toString())
					+ "</SourceError><Sql>" + sql + "</Sql></Error>";
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return xmlResultBuffer.toString();
	}	

	/**
	 * 获取临时表单对象值
	 * @param tempPara 模板参数
	 * @return HashMap 键:字段别名; 值:FieldDataTypeValue
	 * @exception 数据表操作异常
	 * @see net.gartania.engine.Template
	 */
	public HashMap getResult(I_TemplatePara tempPara) throws Exception{
		// The same parsing and condition steps as makeXmlResult, but invalid input throws. Each
		// converted column becomes a FieldDataTypeValue stored by its underscore alias.
		HashMap result=new HashMap();
		Hashtable fieldCodeItem = new Hashtable();
		Statement statement = null;
		ResultSet rs = null;

		if (tempPara == null)
			throw new Exception("模板对象为空");
		if (tempPara.getDataRetrRule() == null
				|| tempPara.getDataRetrRule().equals("")){
			throw new Exception("该模板未定义和生成数据提取规则");
		}
		if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1
				|| tempPara.getDataRetrRule().trim().indexOf(" from ") == -1){
			System.out.println("模板["+tempPara.getTemplate().getTemp_Id()+"]SQL语句不符合规范："+tempPara.getDataRetrRule());
			throw new TemplateInitException("SQL语句不符合规范");
		}
		
		// 1.获取数据提取规则的SQL字符串
		String sqlOriginal = tempPara.getDataRetrRule().trim();
		String strSqlAdd = "";
		// 2.生成SQL语句
		String sql = sqlOriginal;
		String selectList = sql.substring(sql.indexOf("select ") + 7, sql
				.indexOf(" from ")).trim();
		String[] selectFields = selectList.split(",");
		for (int i = 0; i < selectFields.length; i++) {
			if (selectFields[i].trim().indexOf(" ") != -1)
				selectFields[i] = selectFields[i].trim().substring(0,
						selectFields[i].trim().indexOf(" "));
		}
		// 获取查询字符串中的各字段类型
		this.getDataType(conn, selectFields, tableAlias);
        //控制字符串的处理
		strSqlAdd = getQueryStringCondition(tempPara);
		//添加约束条件
		if (sqlOriginal.indexOf(" where ") != -1 && !strSqlAdd.equals(""))
			sql += " and " + strSqlAdd;
		else if (!strSqlAdd.equals(""))
			sql += " where " + strSqlAdd;
		
		try {
			// 3.执行SQL语句
			if(tempPara.isPrintSql()){
				System.out.println("模板[ID:"+tempPara.getTemplate().getTemp_Id()+"]执行的SQL为:"+sql);
			}
			statement = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(sql);
			int tempIntValue = 0;
			if (rs.next()) {
				boolean isCodeItem = false;
				for (int i = 0; i < selectFields.length; i++) {
					String tableField = selectFields[i].replace('.', '_').trim();
					String fieldType = this.getTableFieldType(tableField).toLowerCase();
					String codeItem = "";
					String theCodeValue = "";
					String[] strParameter = new String[3]; 
					isCodeItem = false;
					FieldDataTypeValue dtv = new FieldDataTypeValue();
					
					if (fieldType != null) {
						// Unlike makeXmlResult, every field with a non-empty code item is treated
						// as a code field, whatever its control type.
						if (!(codeItem = this.getTableFieldCodeItem(tableField)).equals("")){
							isCodeItem = true;
						}
						// 字段区域
						if (fieldType.indexOf("char") != -1 || isClob(fieldType)) {
							boolean isClob = isClob(fieldType);
							// A CLOB or plain string is stored as data type 2, with null kept when
							// the column is NULL. A string code field is stored under alias +
							// "_code" with null turned into text by ifNull.
							if (!isCodeItem || isClob){
								if (isClob){
									dtv.setDataType(2);
									if(rs.getClob(i+1)==null){
										dtv.setValue(null);
									}else{
										dtv.setValue(getClobValue(rs,i+1));
									}
									result.put(tableField,dtv);
								}else{
									dtv.setDataType(2);
									dtv.setValue(rs.getString(i+1));
									result.put(tableField,dtv);
								}
							}else{
								if (isCodeItem) theCodeValue = StringTools.ifNull(rs.getString(i+1));
								dtv.setDataType(2);
								dtv.setValue(theCodeValue);
								result.put(tableField+"_code",dtv);
							}
						} else if (fieldType.indexOf("int") != -1) {
							// A code int is stored even when the column is NULL, in which case
							// getInt gives 0. A plain int leaves the value unset on SQL NULL, so
							// the map entry exists with no value.
							tempIntValue = rs.getInt(i + 1);
							if(isCodeItem){
								theCodeValue = Integer.toString(tempIntValue);
								dtv.setDataType(1);
								dtv.setValue(new Integer(tempIntValue));
								result.put(tableField+"_code",dtv);
							}
							else{
								dtv.setDataType(1);
								if(!rs.wasNull()) dtv.setValue(new Integer(tempIntValue));
								result.put(tableField,dtv);
							}
						} else if (fieldType.indexOf("longdate") != -1) {
							// Long dates use data type 128 and plain dates use 8. For non-code
							// fields the entry is added before the value is read, and a conversion
							// failure is swallowed, which leaves an entry with no value.
							if (isCodeItem){
								theCodeValue = StringTools.dateToString(rs, i + 1);
								dtv.setDataType(128);
								dtv.setValue(rs.getTimestamp(i+1));
								result.put(tableField+"_code",dtv);
							}
							else{
								dtv.setDataType(128);
								result.put(tableField,dtv);
								try{dtv.setValue(rs.getTimestamp(i+1));}catch(Exception _ex){}								
							}
						} else if (fieldType.indexOf("date") != -1) {
							if (isCodeItem){
								theCodeValue = StringTools.dateToString(rs.getDate(i + 1), false);
								dtv.setDataType(8);
								dtv.setValue(rs.getDate(i+1));
								result.put(tableField+"_code",dtv);
							}
							else{
								dtv.setDataType(8);
								result.put(tableField,dtv);
								try{dtv.setValue(rs.getDate(i+1));}catch(Exception _ex){}									
							}
						} else if (fieldType.indexOf("float") != -1) {
							// Floats are read as BigDecimal with data type 256, so a SQL NULL
							// stays null rather than becoming 0.
							BigDecimal _value = rs.getBigDecimal(i+1);
							if(isCodeItem){
								dtv.setDataType(256);
								dtv.setValue(_value);
								result.put(tableField+"_code",dtv);								
							}else{
								dtv.setDataType(256);
								dtv.setValue(_value);
								result.put(tableField,dtv);								
							}							
						} else if (fieldType.indexOf("blob") != -1) {
							// BLOB content is stored as a data type 2 string.
							String blobValue = Tools.readFromBlob(rs.getBlob(i + 1));
							dtv.setDataType(2);
							dtv.setValue(blobValue);
							result.put(tableField,dtv);
						}
						// The collection rule for code lookups is the same as in makeXmlResult:
						// one entry per alias, and only when the code item has a dot after its
						// first character.
						if(isCodeItem && !fieldCodeItem.containsKey(tableField)){
							strParameter[0] = tableField;
							strParameter[1] = codeItem;
							strParameter[2] = theCodeValue;
							if(codeItem.indexOf(".") > 0) fieldCodeItem.put(tableField,strParameter);
						}
					}// end if
				}// end for
				// setCodeMapValues writes the looked-up display names into the same map, and
				// replaces any entry that has an equal key.
				if (fieldCodeItem.size() > 0)
					setCodeMapValues(conn, fieldCodeItem,result);  
			}
		} catch (Exception ex) {
			// Every failure is printed with the SQL and replaced by a TemplateInitException, so
			// callers only see that generic exception.
			ex.printStackTrace();
			System.out.println("表单错误：模板["+tempPara.getTemplate().getTemp_Id()+"]返回结果出错的SQL为--"+sql);
			throw new TemplateInitException("返回结果出错!");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return result;
	}
	
	/**
	 * 获取代码类型的SQL语句
	 * @param codeItems HashTable 代码类型的表的集合
	 * @return SQL字符串
	 */	
	protected abstract String getCodeXMLValuesSql(Connection conn,Hashtable codeItems,String deptcode) throws Exception;
	
	/**
	 * 获取名字型的值，放入结果容器
	 * @param tb HashTable 代码字型的表的集合
	 * @param result 结果容器
	 */
	protected void setCodeMapValues(Connection conn,Hashtable tb,HashMap result) throws Exception{
		String sql = null;
		Statement statement = null;
		ResultSet rs = null;
		
		// The subclass builds the lookup SQL with an empty department code. An empty SQL means
		// there is nothing to look up.
		sql = getCodeXMLValuesSql(conn, tb, "");
		if(sql.length() > 0){
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			// The lookup SQL must return "itemname" and "fieldAlias" columns. The trimmed alias
			// becomes the key, and the name is stored as data type 2.
			while(rs.next()){
				FieldDataTypeValue dtv = new FieldDataTypeValue();
				dtv.setDataType(2);
				dtv.setValue(rs.getString("itemname"));
				result.put(rs.getString("fieldAlias").trim(),dtv);
			}

			ConnectionManager.close(rs);
			ConnectionManager.close(statement);						
		}
	}
	
	/**
	 * 获取代码类型值
	 * @param codeItems HashTable 代码字型的表的集合
	 * @return SQL字符串
	 */	
	protected abstract String getCodeXMLValues(Connection conn,Hashtable codeItems,String deptcode) throws Exception;

    /**
     * 获取在查询界面输入的查询字符串，在DataRetRrule中SQL语句里添加取值条件
     * @param tempPara 模板参数
     * @return 条件字符串
     */
    private String getQueryStringCondition(I_TemplatePara tempPara) throws Exception{
    	String[] arrQueryString;
		StringBuffer theCondition = new StringBuffer("");
    	String queryString = null;
    	
    	// The query string and limit condition are joined with "@@". Query "a.Id=5" and limit
    	// "a.Dept='x'" give "a.Id=5@@a.Dept='x'". With a blank query only the limit is used. A
    	// null limit after a non-blank query adds the text "null", which is dropped below.
    	if(StringTools.isBlankStr(tempPara.getQueryString()))
    		queryString = tempPara.getLimitCondition();
    	else
    		queryString = tempPara.getQueryString()+"@@"+tempPara.getLimitCondition();
    	if(queryString == null || queryString.trim().equals("")){
    		return "";
    	}else{
    		arrQueryString = queryString.split("@@");
    		for(int i =0;i<arrQueryString.length;i++){
    			// Each part passes the keyword check in lower case before it is used. An exception
    			// from the check reaches the caller.
    			net.gartania.engine.common.Tools.checkKeyword(arrQueryString[i].toLowerCase());
		    	// Only parts that contain both "=" and "." are kept, joined by " and ". The
		    	// example above yields "a.Id=5 and a.Dept='x'".
		    	if(arrQueryString[i].indexOf("=")>=0 && arrQueryString[i].indexOf(".")>=0){    			
	    			if(theCondition.length() > 0)
	    				theCondition.append(" and ");
	    			theCondition.append(arrQueryString[i]);
		    	}
    		}
			return theCondition.toString();
    	}

    }

	/**
	 * 获取字段的类型
	 * @param fields[] 字段名称的数组
	 * @param aliases 用户存储字段基本信息的Hashtable
	 */
	public abstract void getDataType(Connection conn,String[] fields,Hashtable aliases) throws Exception;
    
    /**
     * 获取表字段类型
     * @param tableField
     * @return 字段类型
     */
    private String getTableFieldType(String tableField){
    	String[] fieldType=null;
    	
		// The key is lower-cased, so callers may pass any case. A missing entry or an empty type
		// slot gives "", never null.
		fieldType = (String[]) this.tableAlias.get(tableField.toLowerCase());
    	return fieldType == null ? "":(fieldType[0] == null?"":fieldType[0].trim());
    }	

    /**
     * 获取表字段的代码类型
     * @param tableField
     * @return 字段的代码类型
     */
    private String getTableFieldCodeItem(String tableField){
    	String[] codeItem=null;
    	
		// Reads slot 1 of the same entry, and returns "" when the entry or the slot is missing.
		codeItem = (String[]) this.tableAlias.get(tableField.toLowerCase());
    	return codeItem == null ? "":(codeItem[1] == null?"":codeItem[1].trim());    	
    }	    
    
    //-------------------操作数据库时的辅助动作方法函数，主要执行一些属性判断------------------
    /**
     * 根据增加规则，生成序列化数据
     * @param conn 数据库连接
     * @param theTable  表结构
     * @param theField 字段的关联字段
     * @return 生成数据的字符串
     * @exception 数据表操作异常
     * @see net.gartania.engine.TableField
     */
    protected static String generateValueByRule(Connection conn,TableObject theTable,TableField theField) throws Exception{
    	String retValue="";
    	AddRuleManager arm=null;

    	// Lower-cased but, unlike checkNull, not trimmed. Any text other than exactly "addone" or
    	// "guid" reaches the exception branch.
    	String addRule = theField.getCheckString().toLowerCase();
    	
    	arm = AddRuleManager.getInstance();

		if (addRule.equals("addone")) {
			// generateSql runs first, so getSqlStatement passes the table's current statement to
			// AddRuleManager when the next number is computed.
			theTable.generateSql();
			retValue = arm.getNextNumber(conn,theField,theTable.getSqlStatement());
		} else if (addRule.equals("guid")) {
			retValue = arm.getNextGUID();
		} else
			throw new Exception("不支持的数值产生规则");
    	return retValue;
    }

    /**
     * 对长日期进行格式化
     * @param strDate 时间字符串
     * @return 格式化过的时间字符串
     */	
	private String formatFullDate(String strDate){
		// Completes a date string to "yyyy-MM-dd HH:mm:ss" shape before parsing. With D as the
		// date part, "D" becomes "D 00:00:00", "D 9" becomes "D 9:00:00" and "D 9:30" becomes "D
		// 9:30:00". Slashes then become dashes. null or blank input returns null.
		if(strDate == null || strDate.trim().equals("")) return null;		
		String strNewDate = null;
		int pos = -1;

		if(strDate.indexOf(" ") == -1)
			strNewDate = strDate +" 00:00:00";	
		else if((pos=strDate.indexOf(":")) == -1)	
			strNewDate = strDate + ":00:00";
		else if((pos=strDate.indexOf(":",pos+1)) == -1)	
			strNewDate = strDate +":00";
		else
			strNewDate = strDate;
		strNewDate = strNewDate.replaceAll("/","-");
		return strNewDate;
	}

	/**
	 * 将字符串格式化为标准时间字符串，主要在数据库中读写
	 * @param strDate 日期字符串
	 * @return 格式化后的时间字符串
	 */
	protected String formatTheDatetoString(String strDate) throws Exception{
		String strNewDate = this.formatFullDate(strDate);
		if(strNewDate == null) return null;
		try{				
			// A new formatter is created on every call, because SimpleDateFormat instances are not
			// thread-safe. Parsing and formatting again pads the fields to two digits. The default
			// lenient parsing rolls out-of-range fields over, so month 13 moves into the next
			// year.
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date myDate=df.parse(strNewDate);
			return df.format(myDate);
		}catch(ParseException ex){
			throw new Exception("时间格式错误("+strDate+")！" );
		}
	}   	

	/**
	 * 将字符串转化为时间类型，主要在数据库中读写
	 * @param strDate 日期字符串
	 * @return 时间类型
	 */
	protected java.sql.Date formatTheStringtoDate(String strDate) throws Exception{
		String strNewDate = this.formatFullDate(strDate);
		if(strNewDate == null) return null;		
		strNewDate = strNewDate.replaceAll("/","-");
		try{				
			// The parsed time, including hours, minutes and seconds, goes into the java.sql.Date
			// millisecond value. A parse failure throws with the original input in the message.
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date myDate=df.parse(strNewDate);
			return new java.sql.Date(myDate.getTime());
		}catch(ParseException ex){
			throw new Exception("时间格式错误("+strDate+")！" );
		}
	}    

	/**
	 * 将字符串转化为时间类型，主要在数据库中读写
	 * @param strDate 日期字符串
	 * @return Timestamp 时间类型
	 * @see java.sql.Timestamp
	 */
	protected Timestamp formatTheStringtoTimestamp(String strDate) throws Exception{
		String strNewDate = this.formatFullDate(strDate);
		if(strNewDate == null) return null;		
		try{				
			// Same parsing as formatTheStringtoDate, but it returns a Timestamp. Null or blank
			// input gives null.
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date myDate=df.parse(strNewDate);
			return new Timestamp(myDate.getTime());
		}catch(ParseException ex){
			throw new Exception("时间格式错误（"+strDate+"）！" );
		}
	}    
	
	/**
	 * 以Hashtable方式返回前端表元素的初始化值，异常时返回空的Hashtable
	 * 此方法主要用于处理INSERT和UPDATE这两种操作类型
	 * 这两种操作模式下的相关页元素值都该从这里获取.
	 * @param tempPara 模板参数
	 * @param deptcode 部门代码
	 * @return Hashtable 容器对象
	 * @see java.util.Hashtable
	 */
	public Hashtable makeQueryInitValue(I_TemplatePara tempPara,String deptcode) throws Exception{
		Hashtable result = new Hashtable();
		Statement smt = null;
		ResultSet rs = null;

		// An empty query string or a blank rule returns an empty table rather than loading a
		// record. A malformed rule throws.
		if(tempPara.getQueryString() == null || tempPara.getQueryString().equals("")){
			return result;
		}

		if(tempPara.getDataRetrRule() == null || tempPara.getDataRetrRule().trim().equals("")){
			return result;
		}    	
			
		if(tempPara.getDataRetrRule().trim().indexOf("select ") == -1 || tempPara.getDataRetrRule().trim().indexOf(" from ") == -1)
			throw new Exception("SQL语句不符合规范，可能是手动修改，请重新系统生成模板");
			
		//获取数据提取规则的SQL字符串
		String sqlOriginal = tempPara.getDataRetrRule().trim();
		String strSqlAdd = "";

		//生成SQL语句
		String sql = sqlOriginal;
		String selectList = sql.substring(sql.indexOf("select ")+7,sql.indexOf(" from ")).trim();
		String[] selectFields = selectList.split(",");
		for(int i = 0;i < selectFields.length;i++){
			if(selectFields[i].trim().indexOf(" ") != -1)
			    selectFields[i] = selectFields[i].trim().substring(0,selectFields[i].trim().indexOf(" "));
		}
		//获取查询字符串中的各字段类型
		this.getDataType(conn,selectFields,this.tableAlias);
		strSqlAdd = getQueryStringCondition(tempPara);
		// This test looks for "where" without surrounding spaces, so any occurrence, even inside a
		// name, makes the conditions join with " and ".
		if(sqlOriginal.indexOf("where") != -1 && !strSqlAdd.equals(""))
			sql += " and "+strSqlAdd;
		else if(!strSqlAdd.equals(""))
			sql += " where "+strSqlAdd;
			
		try{
			//执行SQL语句
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			int tempIntValue = 0;
			double tempDoubleValue = 0;
			if(rs.next()){
				for(int i =0;i<selectFields.length;i++){
					String tableField = selectFields[i].replace('.','_').trim();
					String fieldType = this.getTableFieldType(tableField).toLowerCase();
					//字段区域
					if(fieldType != null){
					    if(fieldType.indexOf("char") != -1){
					    	// Keys here are the raw select fields such as "a.Name", not the
					    	// underscore form used by makeXmlResult and getResult.
					    	result.put(selectFields[i],StringTools.ifNull(rs.getString(i+1)));
					    }
					    else if(fieldType.indexOf("int") != -1 && fieldType.indexOf(",") == -1){
					    	tempIntValue = rs.getInt(i+1);
						    if(rs.wasNull()) result.put(selectFields[i],"");
					    	else result.put(selectFields[i],""+tempIntValue);
					    }
					    else if(fieldType.indexOf("longdate") != -1){					    	
					    	result.put(selectFields[i],StringTools.dateToString(rs,i+1));
					    }						    
					    else if(fieldType.indexOf("date") != -1){
					    	result.put(selectFields[i],StringTools.dateToString(rs.getDate(i+1),false));
					    }						    
					    else if(fieldType.indexOf("float") != -1 && fieldType.indexOf(",") != -1){
					    	tempDoubleValue = rs.getDouble(i+1);
						    if(rs.wasNull()) result.put(selectFields[i],"");
					    	else result.put(selectFields[i],""+tempDoubleValue);
					    }
					}//end if
				}//end for
			}//end if(rs.next())
		}catch(Exception ex){
			// Any failure discards the partly filled values and returns an empty table.
			ex.printStackTrace();
			result = new Hashtable();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return result;
	}	
	
    /**
     * 用于格式化XML相应字符串
     * @param value
     * @return
     */
    protected String formatXMLString(String value){
    	String theFormatString = value;
    	
    	// Blank text is returned unchanged. Text longer than 150 characters is wrapped in a CDATA
    	// section without escaping, so a 151-character value is not escaped. Shorter text is
    	// escaped with toXmlString.
    	if(!value.trim().equals("")){
    		//当数据数据长度大于150时候不进行XML编码格式化
    		if(value.length() > 150) theFormatString = "<![CDATA["+value+"]]>";
    		else theFormatString = StringTools.toXmlString(theFormatString);
    	}
    	return theFormatString;
    }

    /**
     * 获取列表代码字段类型的值
     * @param rs ResultSet 可能包括正常类型的数据和基础代码的数据
     * @param theItem ListItem 列表中相应列
     * @param fieldPara ListFieldPara 列表字段参数
     * @return 列值
     * @exception 数据表操作异常
     */
    protected String getColCodeValue(ResultSet rs,I_ListItem theItem,ListFieldPara fieldPara)throws Exception{
    	String colValue=null;

    	// The code column is read by its code name. Type 1 is read with getInt, so NULL becomes
    	// "0". Type 2 is read as a string, and NULL stays null. Type 256 is read with getDouble,
    	// and any other type gives "".
    	switch(theItem.getFieldType()) {
			case 1: {
				colValue = String.valueOf(rs.getInt(fieldPara.getDbFieldCodeName()));
				break;
			}
			case 2: {
				colValue = rs.getString(fieldPara.getDbFieldCodeName());
				break;
			}
			case 256: {
				colValue = String.valueOf(rs.getDouble(fieldPara.getDbFieldCodeName()));
				break;
			}
			default: {
				colValue = "";
				break;
			}
	    }	
		return colValue;
    }
    
    /**
     * 获取列表字段类型的值
     * @param rs ResultSet
     * @param theItem ListItem 列表中相应列
     * @param fieldPara ListFieldPara 列表字段参数
     * @return 列值
     * @exception 数据表操作异常
     * @see net.gartania.engine.ListItem
     */
    protected String getColValue(ResultSet rs,I_ListItem theItem,ListFieldPara fieldPara) throws Exception{
    	Formation formation = null;
    	String colValue = "";

    	int fieldType = theItem.getFieldType();
    	// Code items are always read as strings, whatever their declared type.
    	if(theItem.isCodeItem()) fieldType = 2;
    	
    	switch(fieldType) {
			case 1: {
				int _value = rs.getInt(theItem.getUsingField());
				// valueOf never yields "", so the first test always holds. The value is shown when
				// it is non-zero, or when it is zero and zero values are allowed. A SQL NULL reads
				// as 0 and follows the same rule.
				if(!String.valueOf(_value).equals("") && ((_value == 0 && theItem.showZeroValue()) || _value != 0))
				    colValue = String.valueOf(_value);
				break;
			}
			case 2: {
				colValue = rs.getString(theItem.getUsingField());
				//格式化处理
				if(colValue != null && fieldPara != null &&  fieldPara.isFormat()){
					if(colValue.indexOf("<") != -1) colValue = StringTools.htmlToText(colValue);
					formation = fieldPara.getFormation();
					colValue = formation.getString(colValue, DOT);
				}
				break;
			}
			case 8: {
				try{
					// Read or format errors are swallowed and leave the value as "".
					if(fieldPara == null || !fieldPara.isFormat()){
						colValue = StringTools.dateToString(rs.getDate(theItem.getUsingField()),false);
					}else{
						formation = fieldPara.getFormation();
						colValue = formation.getDate(rs.getDate(theItem.getUsingField()));
					}
				}catch(Exception ex){};

				break;
			}
			case 32: {
				colValue = getClobValue(rs,theItem.getUsingField());
				if(colValue != null && fieldPara != null &&  fieldPara.isFormat()){
					if(colValue.indexOf("<") != -1) colValue = StringTools.htmlToText(colValue);
					formation = fieldPara.getFormation();
					colValue = formation.getString(colValue,DOT);
				}
				break;
			}
			case 64: {
				// When LOBs are ignored, only presence is reported: "1" for a non-empty BLOB and
				// "" for a null or empty one.
				if(fieldPara != null && fieldPara.isIgnoreLobField()){
					Blob lob = rs.getBlob(theItem.getUsingField());
					colValue = (lob == null || lob.length() == 0)?"":"1";
				}else{
					colValue = Tools.readFromBlob(rs.getBlob(theItem.getUsingField()));
					if(fieldPara != null && fieldPara.isFormat()){
						formation = fieldPara.getFormation();
						colValue = formation.getString(colValue, DOT);
					}
				}
				break;
			}
			case 128: {
				try{
					if(fieldPara == null || !fieldPara.isFormat()){
						colValue = StringTools.dateToString(rs,theItem.getUsingField());
					}else{
						formation = fieldPara.getFormation();
						colValue = formation.getDate(rs.getTimestamp(theItem.getUsingField()));
					}
				}catch(Exception ex){};
				break;
			}
			case 256: {
				BigDecimal value = rs.getBigDecimal(theItem.getUsingField());
				// A NULL decimal gives "". A zero is shown only when the item allows zero values.
				if(value != null && ((value.doubleValue() == 0 && theItem.showZeroValue()) || value.doubleValue() != 0))
				    colValue =String.valueOf(value);
				break;
			}
			default:{
				System.out.println("系统定义错误：查询列表[ID："+fieldPara.getListField().getListObject().getId()+",引用模板ID:"+fieldPara.getListField().getListObject().getTemp_Id()+"]的字段[别名:"+fieldPara.getListField().getFieldAlias()+"]对应的数据库字段定义类型错误");
				break;
			}
    	}
    	return colValue;
    }
    /**
     * 获取模板大字段字段值
     * @param conn 数据库连接，为空时自行获取
     * @param aTemplate 模板
     * @param tempPara 模板参数
     */
    public String[][] getBinaryContentState(Connection conn,Template aTemplate,I_TemplatePara tempPara){

    	//获取约束条件
    	String queryString = null;

    	// Conditions are combined the same way as in getQueryStringCondition, so a null limit
    	// condition adds the text "null" here as well.
    	if(StringTools.isBlankStr(tempPara.getQueryString()))
    		queryString = tempPara.getLimitCondition();
    	else
    		queryString = tempPara.getQueryString()+"@@"+tempPara.getLimitCondition();    	
    	String[] arrCondition = null;

    	String sql = tempPara.getDataRetrRule();
    	// A blank retrieval rule or blank conditions return null, and no query runs.
    	if (sql == null || sql.equals("")) {
			return null;
		}
    	
    	StringBuffer sqlBuf = new StringBuffer();
    	TemplateField field = null;
    	int pos = 0;
    	int fieldCount = 0;
    	Statement smt = null;
    	ResultSet rs = null;
    	String[][] values = null;
    	String temp = null;
    	String alias = null;
    	String _fAlias = null;

		if(queryString == null || queryString.trim().length() == 0){
			return null;
		}
		
    	// Builds one select column per file field. When the edit type is 0, fields whose use
    	// method is '2' are skipped. If " a_Doc " or " a_Doc," appears in the rule, field "a.Doc"
    	// with control "doc" gives "a.Doc as t_doc". Otherwise the extension column gives
    	// "a.Doc_ext as `b_doc`".
    	for(int x=0;x<aTemplate.fileLength();x++){
    		field =aTemplate.getFileField(x);
    		if(tempPara.getEditType() == 0 && field.getUseMethod() == '2') continue; 
    		_fAlias = " "+field.getFieldAlias().replace('.', '_');
    		if(sql.indexOf(_fAlias+" ")==-1 && sql.indexOf(_fAlias+",")==-1){
    			_fAlias="b_"+field.getFormCtrlName();
    			//因为不存在该的查询字段里所以从拓展字段中获取数据
        		if(sqlBuf.length() > 0) sqlBuf.append(",");
        		sqlBuf.append(field.getFieldAlias()+"_ext as `"+_fAlias+"`");
    		}else{
    			_fAlias="t_"+field.getFormCtrlName();
    			if(sqlBuf.length() > 0) sqlBuf.append(",");
    			sqlBuf.append(field.getFieldAlias()+" as "+_fAlias);
    		}
    		fieldCount++;
    		// The table alias is cut from the first counted field and is used only when the rule
    		// has no " from ".
    		if(alias == null) alias = field.getFieldAlias().substring(0,field.getFieldAlias().indexOf("."));
    	}
    	if(sqlBuf.length() > 0) {

    	sqlBuf.insert(0,"select ");
    	String tempConfig = (template!=null) ? template.getTempConfig():null;
    	// The FROM part is copied from the rule. If the rule has none, it is built from the table
    	// name that ObjectCache holds for the alias.
    	if((pos=sql.toLowerCase().indexOf(" from ")) != -1){
    		sqlBuf.append(sql.substring(pos));
    	}else{
    		sqlBuf.append(" from "+ObjectCache.getInstance(tempConfig,null).getTableNameByAlias(alias)+" "+alias);
    	}

    	// The first condition is prefixed with " where ", or with " and " when a WHERE is already
    	// present, and the rest are joined with " and ".
    	arrCondition = queryString.split("@@");
		for(int x=0;x<arrCondition.length;x++){
			if(x == 0){
				if(sqlBuf.indexOf(" where ") != -1) sqlBuf.append(" and ");
				else sqlBuf.append(" where ");
			}

			if(x>0) sqlBuf.append(" and ");
			sqlBuf.append(arrCondition[x]);	
		}
    	
		// A connection passed in is used as it is and left open. One obtained here is closed in
		// finally.
		Connection _conn = conn;
    	try{
    		for(int x=0;x<arrCondition.length;x++){
    			// The keyword check runs inside the try, so a rejected condition is only logged
    			// and the method returns null.
    			net.gartania.engine.common.Tools.checkKeyword(arrCondition[x].toLowerCase());
    		}
    		//未提供连接时自行获取
    		if(conn == null){
    			_conn = getConnection(aTemplate);
    		}
			smt = _conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());
			if (rs.next()) {
				// The same skip rule is applied again so that result columns line up with fields.
				// The label minus its two-character prefix is compared with the control name, and
				// only non-blank values are stored. Values from "t_" columns get a "$" prefix, so
				// "abc" becomes "$abc". Blank values leave null pairs.
				values = new String[fieldCount][2];
				ResultSetMetaData rsmd = rs.getMetaData();
				String columnLabel = null; 
				String fieldName = null;
				int col = 0;
				for(int x=0;x<aTemplate.fileLength();x++){
					field =aTemplate.getFileField(x);
					if(tempPara.getEditType() == 0 && field.getUseMethod() == '2') continue; 
					columnLabel = rsmd.getColumnLabel(++col).toLowerCase();
					fieldName = columnLabel.substring(2);
					if((temp = StringTools.ifNull(rs.getString(col))) != null && !temp.trim().equals("")){
						if(fieldName.equalsIgnoreCase(field.getFormCtrlName())){
						   values[col - 1][0] = field.getFormCtrlName();
						   values[col - 1][1] = temp;
						   if(columnLabel.startsWith("t_")) values[col - 1][1] = "$"+values[col - 1][1];
						}
			    	}
				}
		    }			
    	}catch(Exception ex){
    		System.out.println("模版[ID，"+aTemplate.getTemp_Id()+"]返回File字段错误："+ sqlBuf.toString());
    		ex.printStackTrace();
    	}finally{
    		ConnectionManager.close(rs);
    		ConnectionManager.close(smt);
    		if(conn == null) ConnectionManager.close(_conn);
    	}
    	return values;
    	}else return null;
    }
    
    /**
     * 获取选择下拉框的值
     * @param sql String 获取选择型字段数据的SQL语句
     * @param queryString String 选择型字段的约束条件
     * @return HashMap 键:数据库字段别名;值:数据库取得字段值
     */
    public HashMap getSelValues(String sql,String queryString){
    	HashMap values= new HashMap();
    	String finalSql = null;
    	Statement smt = null;
    	ResultSet rs = null;
    	ResultSetMetaData rsd = null;

    	// A blank query string returns an empty map, and no query runs.
    	if(StringTools.isBlankStr(queryString)){
    		return values;
    	}else{
    		// "@@" separators become " and ". The conditions are attached with " and " when the
    		// SQL already contains " where ", otherwise with " where ".
    		if(sql.indexOf(" where ")!=-1)
    		   finalSql = sql + " and "+queryString.replaceAll("@@"," and ");
    		else
    		   finalSql = sql + " where "+queryString.replaceAll("@@"," and ");
    	}

    	
    	try{
	    	String[] arrCondition = queryString.split("@@");
	    	for(int i=0;i<arrCondition.length;i++){
	    		net.gartania.engine.common.Tools.checkKeyword(arrCondition[i].toLowerCase());
	    	}
	    	// Only the first row is read. Each column is stored under its lower-cased label. If
	    	// one column has an unsupported type, the exception stops the loop, and the columns
	    	// already read stay in the returned map.
	    	smt = conn.createStatement();
	    	rs = smt.executeQuery(finalSql);
		    if(rs.next()){
		    	rsd = rs.getMetaData();
		    	//取得数据列值
		    	for(int i=1;i<=rsd.getColumnCount();i++)
		    		values.put(rsd.getColumnLabel(i).toLowerCase(),getValue(i,rs,rsd));
		    }
    	}catch(Exception ex){
    		if(Configuration.getInstance().isDebug()) ex.printStackTrace();
    	}finally{
    		ConnectionManager.close(rs);
    		ConnectionManager.close(smt);
    	}
		return values;    	  	
    }
    
    private String getValue(int index,ResultSet rs,ResultSetMetaData rsd)throws Exception{
		// Converts by JDBC type: the string types as they are, NUMERIC through getLong, DOUBLE and
		// INTEGER as numbers, so NULL numbers become "0". DATE, TIME and TIMESTAMP give a
		// date-only string through getDate, and a CLOB is read to text or null. Any other type
		// throws.
		int type = rsd.getColumnType(index);
		switch(type){
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:{
				return rs.getString(index);
			}
			case Types.NUMERIC:{
				return rs.getLong(index)+"";
			}
			case Types.DOUBLE:{
				return rs.getDouble(index)+"";
			}
			case Types.INTEGER:{
				return rs.getInt(index)+"";
			}
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:{
			    return StringTools.dateToString(rs.getDate(index),false);
			}
			case Types.CLOB:{
				Clob clob = rs.getClob(index);
				if(clob != null)
				   return Tools.readFromClob(clob);
				return null;
			}			
			default:{
				throw new Exception("定义的列表字段在限制范围之外");
			}
		}
	}    

	public abstract int delDataByFieldAlias(String strIds,String strTableName);

	/**
	 * 判断字段类型是否为Clob
	 * @param fType String
	 * @return boolean
	 */
	protected abstract boolean isClob(String fType);
	
	/**
	 * 获取Clob类型值
	 * @param rs ResultSet
	 * @param pos int
	 * @return String
	 */
	protected abstract String getClobValue(ResultSet rs,int pos);
	protected abstract String getClobValue(ResultSet rs,String fieldAlias);
	
	/**
	 * 根据用户设置过滤条件
	 * @param id
	 * @return 查询界面对应模板字段
	 */
	public ArrayList getQueryAssisInput(String id){
		ResultSet    rs     = null;
		Statement    smt    = null;
		String	     sql    = null;
		ArrayList    list   = new ArrayList();
		//只接受数字型的Id
		if(id == null || !id.trim().matches("\\d+")) return list;
		try{
			smt = conn.createStatement();
			sql = "select a.FormCtrlName,b.FieldAlias,c.ListField_Id from templatefielddefine_sys a, ListItemDefine_sys b, QueryAssisInput_sys c where c.Id="+id+" and a.Temp_Id=c.Temp_ID and a.Id=c.TemplateField_Id and b.List_Id=c.List_Id and b.ListFieldId =ListField_Id";
			rs = smt.executeQuery(sql);
			// Each row gives {control name, field alias, list field id}. Null strings become text
			// through ifNull. Closing the statement also closes its result set under JDBC.
			while(rs.next()){
				list.add(new String[]{StringTools.ifNull(rs.getString("FormCtrlName")),StringTools.ifNull(rs.getString("FieldAlias")),rs.getInt("ListField_Id")+""});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
	    	ConnectionManager.close(smt);
		}
		return list;
	}
    /**
     * 设置记录集
     * @param rs ResultSet
     * @param listResult ListResult
     * @param paraObject ListObjectPara
     * @throws Exception
     */
    protected void setQueryObjectValues(ResultSet rs,ListResult listResult,ListObjectPara paraObject) throws Exception{
    	ListObjectBean theListBean = null;		
		ListFieldBean theListFieldBean = null;
		int i=0;
		ListObject listObject = paraObject.getListObject();
		// At most page size plus the extra result lines are read, starting from the cursor's
		// current position. next() is called before the count is checked, so after the last
		// accepted row one more row is consumed.
		int pageSize = paraObject.getPageSize()+paraObject.getAddResultLine();
		while (rs.next() && i < pageSize) {
			theListBean = new ListObjectBean(i++);
			for (int j = 0; j < listObject.length(); j++) {
				// paraObject.get(j) must line up with listObject.get(j), because the same index
				// picks the column and its field parameters.
				theListFieldBean = ListFieldBean.getInstance(listObject.get(j),paraObject);
				// A column with no field id (0 or less) shows its alias as a fixed text instead of
				// a database value.
				if(listObject.get(j).getField_Id() <= 0){
				    theListFieldBean.setListFieldValue(listObject.get(j).getFieldAlias());
				}
				else{
					if(paraObject.get(j).isIncludeCodeValue())
					    theListFieldBean.setListFieldValue(getColValue(rs,listObject.get(j), paraObject.get(j)),getColCodeValue(rs,listObject.get(j), paraObject.get(j)));
					else
			            theListFieldBean.setListFieldValue(getColValue(rs,listObject.get(j), paraObject.get(j)));						
				}

				if(listObject.get(j).length() > 0){
					String[] _values = new String[listObject.get(j).length()];
					for(int k = 0;k< listObject.get(j).length();k++){
						ListLinkObject theLink = listObject.get(j).get(k);
						// Link values without a field id come from the request when the alias
						// starts with "form.", and stay null without a context. Otherwise the
						// alias itself is used. Links with a field id read the column unformatted,
						// because null is passed as fieldPara.
						if(theLink.getField_Id() <= 0){
							if(theLink.getFieldAlias().startsWith("form.")){
								if(paraObject.getContext() != null)
								   _values[k] = StringTools.getFormValue(paraObject.getContext().getRequestObject(),theLink.getFieldAlias());
							}
							else _values[k] = theLink.getFieldAlias();
						}  
						else{
							_values[k] = getColValue(rs,theLink,null);
						}
					}
					theListFieldBean.setLinkValue(_values);
				}
				theListBean.add(theListFieldBean);
			}
		    listResult.add(theListBean);
		}    	
    }

    /**
     * 代码字段所有者列表
     * @param alias String 代码字段别名
     * @return 代码列表
     */
    public ArrayList getCodeItems(String alias){
    	return getCodeItems(alias,null);
    }
    
    /**
     * 代码字段所有者列表
     * @param alias String 代码字段别名
     * @param uid String UID值
     * @return 代码列表
     */    
    public ArrayList getCodeItems(String alias,String uid){
    	ArrayList codeItems = new ArrayList();
    	// The alias is split at its first dot into a main alias and an item alias. "m.i" gives "m"
    	// and "i". An alias with no dot returns null, not an empty list.
    	int pos = alias.indexOf(".");
    	String mAlias = null;
    	String iAlias = null;
    	StringBuffer sql = new StringBuffer();
    	String tableName = null;
    	String itemTableName = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	String tempConfig = (template!=null) ? template.getTempConfig():null;
    	ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
    	
    	if (pos == -1){
			return null;
		}
    	
    	mAlias = alias.substring(0,pos);
    	iAlias = alias.substring(pos+1);

    	tableName = cache.getCodeMainTable(mAlias);
    	itemTableName = cache.getCodeItemTable(mAlias);
    	
    	// If ObjectCache knows no main table or item table for the main alias, an empty list is
    	// returned.
    	if(StringTools.isBlankStr(tableName) || StringTools.isBlankStr(itemTableName)) return codeItems;
    	    	
    	sql.append("select a.Code, a.ItemName from ")
    	.append(itemTableName).append(" a,").append(tableName).append(" b")
    	.append(" where a.Id=b.Id")
    	.append(" and b.MainAlias=? and b.Alias=?");
    	// The uid filter adds a third placeholder only when a uid is given. Rows come back ordered
    	// by code as {Code, ItemName} pairs.
    	if(uid != null) sql.append(" and a.Uid=?");
    	sql.append(" order by a.Code");
    	try{
	    	ps = conn.prepareStatement(sql.toString());
	    	ps.setString(1,mAlias);
	    	ps.setString(2,iAlias);
	    	if(uid != null) ps.setString(3,uid);
	    	rs = ps.executeQuery();

	    	while(rs.next()){
	    		codeItems.add(new String[]{rs.getString("Code"),rs.getString("ItemName")});
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		ConnectionManager.close(ps);
    	}
    	return codeItems;
    }
    
    /**
     * 数据库方面的操作
     * @param fieldName String
     * @param subfixSql String
     * @return int
     * @throws Exception
     */
	public int getNextId(String fieldName,StringBuffer subfixSql) throws Exception{
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		try{
			// The subclass supplies the SQL. The column named by fieldName is read from the first
			// row, and 0 is returned when there is no row.
			String sql = this.getNextIdSql(fieldName,subfixSql);
			rs = smt.executeQuery(sql);
			int id = 0;
			if(rs.next()){
				id = rs.getInt(fieldName);
			}
			return id;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

    /**
     * 获取下一个Id值的SQL语句
     * @param fieldName String
     * @param subfixSql String
     * @return String
     */
    public abstract String getNextIdSql(String fieldName,StringBuffer subfixSql);

    /**
     * 处理无悬念表的增加，修改
     * @param system System参数字段名
     * @param form 表单字段
     * @param conditions Condition条件字段名，一般在Update操作中是前端传过来的参数字段
     * @throws Exception
     */
    public abstract void postUnfixedTableData(UnfixedField[] system,UnfixedField form,UnfixedField[] conditions) throws Exception;

    /**
     * 判断无悬念表数据一行是否总是空值，该判断是在增加和修改操作时使用
     * @param fields 数据行
     * @return true表示全部是空值
     */
    protected boolean isUnfixLineAllEmpty(UnfixedField[] fields,int line){
    	// A row counts as empty unless some field, other than a control of type 4 or an extension
    	// field, holds a value on that line. An empty field array gives true.
    	for(int i=0;i<fields.length;i++){
    		if(fields[i].getFormControlType() == 4) continue;
    		if(!fields[i].isEmptyValue(line) && !fields[i].isExtendField()) return false;
    	}
    	return true;
    }

    /**
     * 判断无悬念表数据一行是否包括上传控件
     * @param fields 数据行
     * @return true表示无悬念表头部有上传控件
     */
    protected boolean isIncludeUnfixUpload(UnfixedField[] fields){
    	// Returns true as soon as any field uses the file control type.
    	for(int i=0;i<fields.length;i++){
    		if(fields[i].getFormControlType() == ControlStyle.TYPE_FILE) return true;
    	}
    	return false;
    }    
    

    /**
     * 按系统字段的取值删除原有的数据
     * @param system
     * @param fieldAlias
     * @throws Exception 
     */
    public void DeleteUnfixedTableUpdate(UnfixedField[] system,String fieldAlias) throws Exception{
    	String tempConfig = (template!=null) ? template.getTempConfig():null;
    	StringBuffer sql = new StringBuffer();
    	ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
    	PreparedStatement ps = null;
    	String alias = null;
    	String tableName = null;
    	int pos = -1;

    	// The dot position is taken from fieldAlias and applied to the alias of system[0]. With
    	// "a.X" and "a.Id" the table alias is "a". A fieldAlias without a dot throws.
    	pos = fieldAlias.indexOf(".");
    	if(pos == -1) throw new Exception("非法的字段别名["+system[0].getFieldAlias()+"]");
    	alias = system[0].getFieldAlias().substring(0,pos);
    	tableName = cache.getTableNameByAlias(alias);
    	if(tableName == null) throw new Exception("未定义表别名["+alias+"]对应的数据库表");
    	// Builds "Delete From T where f1=? and f2=?" with one placeholder per system field, in
    	// array order.
    	sql.append(" where ");
    	if(system != null){
    		for(int i=0;i<system.length;i++){
    			if(i > 0) sql.append(" and ");
    			sql.append(system[i].getFieldName()).append("=?");  				
    		}
    	}
    	
    	//处理删除数据
		sql.insert(0,"Delete From "+tableName);
		ps = conn.prepareStatement(sql.toString());
		try{
    	if(system != null){
    		for(int i=0;i<system.length;i++){
    			setStatementValue(ps,system[i],i+1,0);
    		}
    	}		

		ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
    }
    
    private void setStatementValue(PreparedStatement ps,UnfixedField field,int fIndex,int lineIndex) throws Exception{
		// Empty values are bound as SQL NULL: INTEGER for type 1, CHAR for types 2 and 256.
		// Otherwise type 1 is parsed as an int and 256 as a double, and parse errors reach the
		// caller. Other types leave the placeholder unbound.
		switch(field.getFieldType()){
		  case 1: {
			   if(field.isEmptyValue(lineIndex))
				   ps.setNull(fIndex,Types.INTEGER);
			   else ps.setInt(fIndex,Integer.parseInt(field.getValue(lineIndex)));
			   break;
		  }
		  case 2: {
			   if(field.isEmptyValue(lineIndex))
				   ps.setNull(fIndex,Types.CHAR);
			   else ps.setString(fIndex,field.getValue(lineIndex));
			   break;
		  }
		  case 256: {
				if(field.isEmptyValue(lineIndex))
					ps.setNull(fIndex,Types.CHAR);
			    else ps.setDouble(fIndex,Double.valueOf(field.getValue(lineIndex)));
				break;
		  }
		  default: {
			   break;
		  }		
		}
    }

    //获取唯一数据记录的SQL语句
    protected abstract String getUniqueRecordSql(UniqueFieldBean bean);
    public String returnUniqueRecord(UniqueFieldBean bean,String value) throws Exception{
    	PreparedStatement ps = conn.prepareStatement(getUniqueRecordSql(bean));
    	String message = null;
    	ResultSet rs = null;
    	try{
		// The value fills the single placeholder of the subclass SQL. Types 1 and 256 must pass
		// isNumeric first, and any other type throws.
		switch(bean.getFieldType()){
		  case 1: {
			   if(!StringTools.isNumeric(value))
				throw new Exception("非法的整数类型数据");
			   ps.setInt(1,Integer.parseInt(value));
			   break;
		  }
		  case 2: {
			   ps.setString(1,value);
			   break;
		  }
		  case 256: {
				if(!StringTools.isNumeric(value))
				throw new Exception("非法的数值类型数据");
				ps.setDouble(1,Double.parseDouble(value));
				break;
		  }		
		  default:{
			  throw new Exception("数据类型匹配错误");
		  }
		}
		rs = ps.executeQuery();
		// A message is returned when the first column of the first row is above 0, for example a
		// count of 2. Otherwise null means no matching record.
		if(rs.next() && rs.getInt(1) > 0)message = "存在相同的数据记录";
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}

		return message;
    }

    protected abstract String parseToCountSql(String sql);
    
    public abstract void saveElecStampData(String serialNo,byte[] stampData,String stampValue)throws Exception;
	
	public static void main(String[] args)throws Exception, IOException{
 	}
}
