/*
 * Reads and writes query-assistant definitions (QueryAssisDefine_sys), their input rows that tie
 * templates to list fields (QueryAssisInput_sys), and field-verification rules
 * (FieldVerifyDefine_sys). A concrete subclass per database is loaded by reflection in
 * getInstance. Subclasses supply the SQL that differs between databases through the abstract
 * hooks: paging, inserts, the custom-template join and reading the Expression CLOB. Every database
 * method uses the inherited conn and closes the statements it opens before returning. The
 * assistant methods mostly print exceptions and return -1, null or an empty result, while most
 * field-verify methods let exceptions propagate to the caller.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * Abstract base; each implementation must be a class named AssistantManager in the package
 * net.zalrovia.manager.<db type>, with a public no-argument constructor.
 */
public abstract class AssistantManager extends A_DbManager{

	public AssistantManager() {
		super();
	}

	public static AssistantManager getInstance(){
		// Passing null makes the overload fall back to DEFAULT_DATABASE.
		return AssistantManager.getInstance(null);
	}
	
	public static AssistantManager getInstance(String db_Type){
		AssistantManager am = null;
		try{
			if(db_Type == null)
				db_Type = DEFAULT_DATABASE;
			// The class name is built from db_Type, so "abc" loads
			// net.zalrovia.manager.abc.AssistantManager; any failure (no such class, wrong type,
			// no accessible constructor) is printed and null is returned, so callers must check
			// for null.
			am = (AssistantManager)Class.forName("net.zalrovia.manager."+db_Type+".AssistantManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return am;
	}
//---------------------------------------QueryAssistantBean---------------------------------------------
	public PageObjectBean getQueryAssistant(int pageNum){
		// Uses a default page size of 12 rows.
		return getQueryAssistant(pageNum,12);
	}

	/**
	 * Runs a count over the whole table for the page totals, then runs the subclass's page query
	 * and maps each row with getQueryAssistantFromResultSet.
	 */
	public PageObjectBean getQueryAssistant(int pageNum,int pageSize){
		QueryAssisBean[] qabs = null;    //查询逻辑定义数组实例化
		PageObjectBean pob = new PageObjectBean();  //分页符实例化
		String sql = null;
		String sqlCount = "select count(*) from QueryAssisDefine_sys";
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();

		// Worked example: pageNum 3 with pageSize 12 gives startPos 24; pageNum 0 or below keeps
		// startPos 0, and an overflowing negative product is clamped back to 0.
		if(pageSize<=0) pageSize = 12;
		if(pageNum >= 1)
			startPos = ((pageNum-1) * pageSize);
		if(startPos < 0)
			startPos = 0;

		// The raw pageNum is stored even when it was below 1 and the first page is actually
		// fetched.
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if(rs.next())
				pob.setTotalRecordCount(rs.getInt(1));  //在数据表中查询得到所有的数据数据

			//主要区别执行sql语句的不同
			sql = getQueryAssistantSql(startPos,pageSize);

			// The same Statement runs both queries, so under JDBC this second execute closes the
			// count ResultSet.
			rs = smt.executeQuery(sql);
			while(rs.next()){
				list.add(getQueryAssistantFromResultSet(rs));
			}
		}catch(Exception ex){
			// On failure the rows read so far are still returned, and the total may already be
			// set.
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// An empty page leaves listObject null rather than holding an empty array.
		if(list.size() > 0){
			qabs = new QueryAssisBean[list.size()];
			qabs = (QueryAssisBean[])list.toArray(qabs);
		}
		pob.setListObject(qabs);
		
		return pob;
	}
	//删除逻辑对象字符串或者同时删除逻辑对象定义
	public int deleteQueryAssistant(int id,boolean isAll){
		Statement smt = null;
		int stateCode = 0;
		String sql  = "delete from QueryAssisDefine_sys where Id="+id;
		String sql1 = "delete from QueryAssisInput_sys where Id="+id;
		try{
			smt = conn.createStatement();
			if(isAll)
				smt.addBatch(sql);
			smt.addBatch(sql1);
			smt.executeBatch();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode =  -1;
		}finally{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	
	//批量删除--数组
	public int deleteQueryAssistant(String[] ids){
		PreparedStatement ps = null;
		PreparedStatement ps1 = null;
		int stateCode = 0;
		String sql  = "delete from QueryAssisDefine_sys where Id=?";
		String sql1 = "delete from QueryAssisInput_sys where Id=?";
		try{
			ps = conn.prepareStatement(sql);
			ps1 = conn.prepareStatement(sql1);
			for(int i=0;i<ids.length;i++){
				ps.setInt(1,Integer.parseInt(ids[i]));
				ps.execute();
				ps1.setInt(1,Integer.parseInt(ids[i]));
				ps1.execute();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
			ConnectionManager.close(ps1);
		}
		return stateCode;
	}
	//修改逻辑对象属性值
	public int modifyQueryAssistant(QueryAssisBean qab){
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = "Update QueryAssisDefine_sys set AssisName=?,Description=? where Id=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1,qab.getAssisName());
			ps.setString(2,qab.getDescription());
			ps.setInt(3,qab.getId());			
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;		
	}
	//添加逻辑定义
	public int addQueryAssistant(QueryAssisBean qab){
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = getAddQueryAssistantSql();
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1,qab.getAssisName());
			ps.setString(2,qab.getDescription());
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	//插入逻辑定义
	public int insertQueryAssistant(QueryAssisBean qab){
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = "Insert Into QueryAssisDefine_sys(Id,AssisName,Temp_Id,Description) values(?,?,?,?)";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,qab.getId());
			ps.setString(2,qab.getAssisName());
			ps.setInt(3,qab.getTempId());
			ps.setString(4,qab.getDescription());
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	//根据ID查找逻辑定义
	public QueryAssisBean getQueryAssistant(String id){
		Statement smt = null;
		ResultSet rs = null;
		QueryAssisBean qab = new QueryAssisBean();
		String sql = "select * from QueryAssisDefine_sys where Id=?";
		try{
			if(id!=null)
				checkKeyword(id.toLowerCase());
			PreparedStatement ps = conn.prepareStatement(sql);
			// ps is kept in smt so the finally block closes it.
			smt = ps;
			ps.setInt(1,Integer.parseInt(id.trim()));
			rs = ps.executeQuery();
			if(rs.next())
				qab = getQueryAssistantFromResultSet(rs);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return qab;

	}
	//根据模版id 查找对应的逻辑定义
	public QueryAssisBean getQueryAssistantByTemplate(int temp_Id){
		Statement smt = null;
		ResultSet rs = null;
		QueryAssisBean qab = null;
		String sql = "select * from QueryAssisDefine_sys where Temp_Id="+temp_Id;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				qab = new QueryAssisBean();
				qab = getQueryAssistantFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return qab;

	}
	protected abstract String getAddQueryAssistantSql();
	//实际查询SQL
	protected abstract String getQueryAssistantSql(int startPos,int pageSize);	
	/**
	 * The caller must already have moved the cursor onto a row; columns are read by name.
	 */
	public QueryAssisBean getQueryAssistantFromResultSet(ResultSet rs) throws Exception{
		QueryAssisBean qab = new QueryAssisBean();
		qab.setId(rs.getInt("Id"));
		qab.setTempId(rs.getInt("Temp_Id"));
		qab.setAssisName(StringTools.ifNull(rs.getString("AssisName")));
		qab.setDescription(StringTools.ifNull(rs.getString("Description")));  //转换成空字符

		return qab;
	}
//------------------------------------------------------------------CustomTempQueryBean-----------------------------------------------
	//QueryAssisInput表中查询出  定制模版和 查询列表的关系
	protected abstract String getgetCustomTempQuerySql(int id);
	//获得查询信息
	public ArrayList getCustomTempQuery1(int id){
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery("Select * from queryassisinput_sys where id="+id);
			while(rs.next()){
				StringBuffer entry = new StringBuffer();
				entry.append(rs.getInt("Id")).append(",");
				entry.append(rs.getInt("SeqId")).append(",");
				entry.append(rs.getInt("Temp_Id")).append(",");
				entry.append(rs.getInt("TemplateField_Id")).append(",");
				entry.append(rs.getInt("List_Id")).append(",");
				entry.append(rs.getInt("ListField_Id"));
				list.add(entry.toString());
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}		
		return list;
	}
	
	/**
	 * The subclass SQL must return the columns Id, SeqID, Temp_Id, tempField_Id, DisChinaName,
	 * List_Id, ListFieldId and ListItemName. The method returns null when there are no rows or
	 * when the query fails before any row is read.
	 */
	public CustomTempQueryBean[] getCustomTempQuery(int id){
		CustomTempQueryBean[] cqbs = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		int i = 0;
		try{

			sql = getgetCustomTempQuerySql(id);
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				CustomTempQueryBean cqb = new CustomTempQueryBean();
				cqb.setId(rs.getInt("Id"));
				cqb.setSeqId(rs.getInt("SeqID"));
				cqb.setTemp_Id(rs.getInt("Temp_Id"));
				cqb.setTempField_Id(rs.getInt("tempField_Id"));
				cqb.setTempFieldName(rs.getString("DisChinaName"));//增加页面显示字段
				cqb.setList_Id(rs.getInt("List_Id"));
				cqb.setListField_Id(rs.getInt("ListFieldId"));
				cqb.setListFieldName(StringTools.ifNull(rs.getString("ListItemName")));//增加页面显示字段
				list.add(cqb);
				//设置模版与列表的中文名称
				if(i == 0){
					setCustomTempQueryName(cqb);
				}

			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		if(list.size() > 0){
			cqbs = new CustomTempQueryBean[list.size()];
			cqbs = (CustomTempQueryBean[])list.toArray(cqbs);
		}
		return cqbs;
	}
	protected abstract String getaddCustomTempQuerySql(int id);
	/**
	 * Inserts all rows as one transaction: auto-commit is turned off, a single commit follows the
	 * loop, any error rolls back and returns -1, and auto-commit is restored in finally. The SQL
	 * must take five placeholders in the order bound here; SeqId is never bound by this method.
	 */
	public int addCustomTempQuery(CustomTempQueryBean[] cqb,int id){
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = getaddCustomTempQuerySql(id);
		try{
			ConnectionManager.setAutoCommit(conn,false);                 //设置为手动提交
			ps = conn.prepareStatement(sql);
			for(int i=0;i<cqb.length;i++){
				ps.setInt(1,id);
				ps.setInt(2,cqb[i].getTemp_Id());
				ps.setInt(3,cqb[i].getTempField_Id());
				ps.setInt(4,cqb[i].getList_Id());
				ps.setInt(5,cqb[i].getListField_Id());
				ps.execute();
			}
			ConnectionManager.commit(conn);                 //手动提交
		}catch(Exception ex){
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.setAutoCommit(conn,true);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	//设置模版与列表的中文名称
	public void setCustomTempQueryName(CustomTempQueryBean cqb){
		Statement smt = null;
		ResultSet rs0 = null;
		ResultSet rs1 = null;
		try{
			smt = conn.createStatement();
			rs0 = smt.executeQuery("select TemplateName from TemplateDefine_sys where Temp_Id="+cqb.getTemp_Id());
			if(rs0.next())
				cqb.setTemplateName(StringTools.ifNull(rs0.getString("TemplateName")));
			// Reusing smt for this query closes rs0 under JDBC.
			rs1 = smt.executeQuery("select ListName from QueryListDefine_sys where Id="+cqb.getList_Id());
			if(rs1.next())
				cqb.setQueryListName(StringTools.ifNull(rs1.getString("ListName")));
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	//从定制查询模版删除条件
	public int deleteQueryAssistantItem(int id,int seqId){
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = "delete from QueryAssisInput_sys where Id=? and SeqId=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,id);
			ps.setInt(2,seqId);
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}


//	------------------------------------------------------------逻辑验证定义--------------------------------------------------------
	//从Clob字段里获取所有字符串
	protected abstract String getStringFromClobField(ResultSet rs,String clobFieldName ) throws Exception;

	//按字段类型取得适用的FieldVerifyBean列表
	public ArrayList getFieldVerifyDefine(String fieldType) throws Exception{		
	     ArrayList rules=new ArrayList();
	     String sql="Select * from FieldVerifyDefine_sys " +
         		 "where ApplyFieldType=-1 or ApplyFieldType=?" +
         		 " order by Id";
	     PreparedStatement smt= null;
	     ResultSet rs= null;
	     try{
		 smt= conn.prepareStatement(sql);
		 smt.setInt(1,Integer.parseInt(fieldType.trim()));
		 rs= smt.executeQuery();
		 while(rs.next()){
			FieldVerifyBean fvb = new FieldVerifyBean();
			fvb.setId(rs.getInt("Id"));
			fvb.setRuleName(rs.getString("RuleName"));
			fvb.setRuleType(rs.getInt("RuleType"));
			// Only the value 1 counts as a system rule; any other value maps to false.
			fvb.setSystemRule(rs.getInt("IsSystemRule")==1? true : false);
			fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
			fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
			fvb.setExpression(StringTools.ifNull(getStringFromClobField(rs,"Expression")));
			fvb.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
			fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
			rules.add(fvb);
		}
	     }finally{
		 ConnectionManager.close(rs);
		 ConnectionManager.close(smt);
	     }
		return rules;
	}

	//由ResultSet取得FieldVerifyBean对象
	protected FieldVerifyBean getFieldVerifyBean(ResultSet rs){
		FieldVerifyBean fvBean = new FieldVerifyBean();
		try{
			fvBean.setId(rs.getInt("Id"));
			fvBean.setRuleName(rs.getString("RuleName"));
			fvBean.setRuleType(rs.getInt("RuleType"));
			fvBean.setSystemRule(rs.getInt("IsSystemRule")==1? true : false);
			fvBean.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
			fvBean.setApplyFieldType(rs.getInt("ApplyFieldType"));
			fvBean.setExpression(StringTools.ifNull(getStringFromClobField(rs,"Expression")));
			fvBean.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
			fvBean.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return fvBean;
	}

	protected abstract String getFieldVerify(int startPos,int pageSize);
	protected abstract String getAddFieldVerifySql();

	//分页数据
	public PageObjectBean getQueryFieldVerify(int pageNum) throws Exception{
		return getQueryFieldVerify(pageNum,12);
	}

	/**
	 * Uses the same paging arithmetic as getQueryAssistant, but the total counts only non-system
	 * rules (IsSystemRule=0), and exceptions other than mapping errors propagate to the caller.
	 */
	public PageObjectBean getQueryFieldVerify(int pageNum,int pageSize) throws Exception{
		FieldVerifyBean[] fv = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;		
		String sqlCount = "select count(*) from FieldVerifyDefine_sys where IsSystemRule=0";
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();

		if(pageSize<=0) pageSize = 12;
		if(pageNum >= 1)
			startPos = ((pageNum-1) * pageSize);
		if(startPos < 0)
			startPos = 0;

		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount); //获得记录总数
			if(rs.next())
				pob.setTotalRecordCount(rs.getInt(1));            //设置数据总数
			//主要区别执行sql语句的不同
			sql = getFieldVerify(startPos,pageSize);            //获取实际分页SQL
			rs = smt.executeQuery(sql);
			while(rs.next()){
				list.add(getFieldVerifyBean(rs));
			}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		if(list.size() > 0){
			fv = new FieldVerifyBean[list.size()];
			fv = (FieldVerifyBean[])list.toArray(fv);
		}
		pob.setListObject(fv);//设置分页数据
		return pob;
	}

	/**
	 * Returns every non-system rule ordered by Id, with no paging.
	 */
	public ArrayList queryFieldVerifyValues() throws Exception{
		ResultSet rs= null;
		PreparedStatement pstm= null;
		ArrayList list = new ArrayList();
		try{
			pstm= conn.prepareStatement("select * from FieldVerifyDefine_sys where IsSystemRule=0 order by Id");//排除系统规则
			rs= pstm.executeQuery();
			while(rs.next()){
				list.add(getFieldVerifyBean(rs));
			}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstm);
		}
		return list;
	}
	
	/**
	 * Next free Id, starting at 30: a maximum of 12 gives 30 and a maximum of 45 gives 46. An
	 * empty table makes max(Id) SQL NULL, which getInt reads as 0, so the result is 30. A failed
	 * query is printed and -1 is returned.
	 */
	protected int getFieldVerifyMaxId() throws Exception{
		int id = -1;
		Statement smt = null;
		ResultSet rs = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery("Select max(Id) from FieldVerifyDefine_sys");
			if(rs.next()){
				id = rs.getInt(1);
				if(id < 30)
					id = 30;
				else
					id++;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return id;
	}
	
	public abstract int addFieldVerify(FieldVerifyBean fvb);
	
	public abstract  void importFieldVerify(String fileName, AssistantManager sourceManager, boolean isOverwrite) throws Exception ;
	
	/**
	 * ids is a comma-separated list such as "3, 8,12", which becomes IN(?,?,?) bound to 3, 8 and
	 * 12. Only non-system rules are returned, and null is returned when none match.
	 */
	public FieldVerifyBean[] getFieldVerifyBeanByIds(String ids)  throws Exception{
		ResultSet rs= null;
		PreparedStatement pstm= null;		
		ArrayList list = new ArrayList();
		try{
			pstm= prepareIdList("select * from FieldVerifyDefine_sys where IsSystemRule=0 and Id in(",ids,")");//排除系统规则
			rs= pstm.executeQuery();
			while(rs.next()){
				list.add(getFieldVerifyBean(rs));
			}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstm);
		}
		if(list.size() > 0){
			FieldVerifyBean[] fbs = new FieldVerifyBean[list.size()];
			fbs = (FieldVerifyBean[])list.toArray(fbs);
			return fbs;
		}
		return null;
	}

	/**
	 * Returns null when the Id is missing, not numeric, or the query fails.
	 */
	public FieldVerifyBean getFieldVerify(String id) {
		ResultSet rs = null;		
		PreparedStatement pstm = null;		
		FieldVerifyBean fvBean = null;
		try{
			pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where Id =?");
			pstm.setInt(1,Integer.parseInt(id.trim()));
			rs = pstm.executeQuery();
			if(rs.next()){
				fvBean = this.getFieldVerifyBean(rs);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstm);			
		}
		return fvBean;
	}
	
	public abstract int modifyFieldVerify(FieldVerifyBean fvb);
	
	/**
	 * Deletes the listed ids whether or not they are system rules; a bad id throws from
	 * prepareIdList before the try block is entered.
	 */
	public void deleteFieldVerifyByIds(String ids) throws Exception{
		PreparedStatement pstm = prepareIdList("delete from FieldVerifyDefine_sys where Id in (",ids,")");
		try{
			pstm.execute();
		}finally{
			ConnectionManager.close(pstm);
		}
	}

	/**
	 * Adds one placeholder per comma-separated part and binds each part as an int, so "4,7" gives
	 * prefix + "?,?" + suffix bound to 4 and 7. An empty string splits into one empty part, and
	 * parseInt then throws. Trailing commas are dropped by split.
	 */
	private PreparedStatement prepareIdList(String prefix, String ids, String suffix) throws Exception{
		String[] parts = ids.split(",");
		StringBuffer sb = new StringBuffer(prefix);
		for(int i=0;i<parts.length;i++){
			if(i > 0) sb.append(",");
			sb.append("?");
		}
		sb.append(suffix);
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		for(int i=0;i<parts.length;i++)
			ps.setInt(i+1,Integer.parseInt(parts[i].trim()));
		return ps;
	}

	/**
	 * Points the assistant with this Id at a template by rewriting its Temp_Id; a non-numeric
	 * argument throws before the update runs.
	 */
	public void setAssisTemplateId(String id, String tid) throws Exception{
		String sql = "Update queryassisdefine_sys set Temp_Id=? where Id=?";
		PreparedStatement smt = conn.prepareStatement(sql);
		try{
			smt.setInt(1,Integer.parseInt(tid.trim()));
			smt.setInt(2,Integer.parseInt(id.trim()));
			smt.execute();
		}finally{
			ConnectionManager.close(smt);
		}
	}

	/**
	 * For each distinct assistant whose input rows use template tid, loads its definition row as
	 * String[]{AssisName, Temp_Id, Id}. Temp_Id is read from the definition table, so it can
	 * differ from tid.
	 */
	public ArrayList getAssisString(String tid) throws Exception{
		ArrayList list = new ArrayList();
		String sql = "select distinct Id,Temp_Id from queryassisinput_sys where Temp_Id=?";
		PreparedStatement smt = conn.prepareStatement(sql);
		try{
			smt.setInt(1,Integer.parseInt(tid.trim()));
			ResultSet rs = smt.executeQuery();
			while(rs.next()){
				sql = "Select * from queryassisdefine_sys where Id="+rs.getInt("Id");
				// A separate Statement is needed here because the outer ResultSet is still being
				// read from smt; it is closed after each assistant.
				Statement smt1 = conn.createStatement();
				try{
					ResultSet rs1 = smt1.executeQuery(sql);
					while(rs1.next())
						list.add(new String[]{rs1.getString("AssisName"),rs1.getInt("Temp_Id")+"",rs1.getInt("Id")+""});
				}finally{
					ConnectionManager.close(smt1);
				}
			}
		}finally{
			ConnectionManager.close(smt);
		}
		return list;
	}
}
