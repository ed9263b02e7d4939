/*
 * Builds Oracle SQL for query-assistant definitions and field-verification rules. Lists are paged
 * with RowNum windows, and new ids come either from SequenceManager or from max+1. A
 * field-verification row is inserted with an empty CLOB, and its Expression is then written by
 * updateVerifyExpression through a FOR UPDATE select on the same connection, so the insert or
 * update must run first. The connection-type setting oraConnState is read once, at class load, and
 * passed to Tools.saveOracleClob.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.Tools;

public class AssistantManager extends net.zalrovia.manager.AssistantManager{

	private static int oraConnState=Configuration.getInstance().getDataBaseConnType();

	protected String getQueryAssistantSql(int startRow,int pageSize){
		// RowNum starts at 1, and the window keeps rows from startRow up to startRow+pageSize
		// exclusive. For example, startRow 11 with pageSize 10 gives rows 11 to 20.
		return "select * from (select a.*,RowNum as Num from QueryAssisDefine_sys a) where Num>="+startRow+" and Num<"+(startRow+pageSize);
	}
	
	protected String getAddQueryAssistantSql(){
		int seq=new SequenceManager("assis",conn).getNextSequence();
		String id=null;

		// A positive sequence value is used as a literal id, and NVL keeps the same value even
		// when the table is empty and max returns null. Otherwise the id falls back to max(Id)+1.
		if(seq>0) id="NVL(max("+seq+"),"+seq+")";
		else id="NVL(max(Id),0)+1";

		String sql="Insert Into QueryAssisDefine_sys(Id,AssisName,Description) " +
			"select "+id+",?,? from QueryAssisDefine_sys";

		return sql;
	}

	protected String getaddCustomTempQuerySql(int id){
        // SeqId is max+1 over the whole table, not per Id, and Id is bound as the first
        // placeholder.
        return "Insert into QueryAssisInput_sys (Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id)" +
            " select ?,Nvl(max(SeqId), 0)+1,?,?,?,? from QueryAssisInput_sys";
	}

	protected String getStringFromClobField(ResultSet rs,String fieldName) throws Exception{
		return Tools.readFromClob(rs.getClob(fieldName));
	}

	protected String getFieldVerify(int startRow,int pageSize){
		// Uses the same RowNum window as the assistant list, but leaves out system rules
		// (IsSystemRule=0).
		return "select * from (select a.*,RowNum as Num from FieldVerifyDefine_sys a where a.IsSystemRule=0) where Num>="+startRow+" and Num<"+(startRow+pageSize);
	}

	protected String getAddFieldVerifySql(){
		// Expression starts as an empty CLOB, and the statement has seven placeholders with Id
		// first.
		return "Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression," +
			"ParameterList,Grammar) values(?,?,?,?,?,Empty_CLob(),?,?)";
	}

	/**
	 * 保存表达式中的内容
	 * @param id int 要更新的ID
	 * @param content String 参数
	 * @throws Exception
	 */
	private void updateVerifyExpression(int id,String content)throws Exception{
		// A scroll-sensitive, updatable statement with FOR UPDATE locks the row and lets
		// saveOracleClob write through its CLOB. If no row has this id, nothing is written and no
		// error is raised.
		Statement smt=conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		try{
			ResultSet rs=smt.executeQuery("select Expression from FieldVerifyDefine_sys where Id="+id+" for update");
			if(rs.next())
				Tools.saveOracleClob(rs,1,content,oraConnState);
			rs.close();
		}
		finally{
			smt.close();
		}
	}

	/**
	 * Copies rules read from another manager into this table. No commit or rollback happens here,
	 * so the outcome follows the connection's current auto-commit setting.
	 */
	public void importFieldVerify(String ids,net.zalrovia.manager.AssistantManager am,boolean isKeepId)throws Exception{
		FieldVerifyBean fvBeans[] = am.getFieldVerifyBeanByIds(ids);
		PreparedStatement pstm=null;

		int id=-1;

		int i=2;

		String sql="Insert into FieldVerifyDefine_sys(Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression," +
			"ParameterList,Grammar,ImportSource) values(?,?,?,?,?,Empty_CLob(),?,?,?)";

		try{
		if (fvBeans != null) {
			pstm = conn.prepareStatement(sql);

			for (int x = 0; x < fvBeans.length; x++) {
				// Binding restarts at slot 2 for each bean, because slot 1 holds the id, which is
				// set last.
				i=2;
				//id+1,name,type,errmsg,applyto,paralist,grammar,importSource
				pstm.setString(i++, fvBeans[x].getRuleName());
				pstm.setInt(i++, fvBeans[x].getRuleType());
				pstm.setString(i++, fvBeans[x].getErrorAlertMsg());
				pstm.setInt(i++, fvBeans[x].getApplyFieldType());
				pstm.setString(i++,fvBeans[x].getParameterNames());
				pstm.setString(i++,fvBeans[x].getGrammar());
				pstm.setString(i++,getImportSource(fvBeans[x].getId()));

				// With isKeepId the source id is reused; otherwise a fresh id is fetched per row,
				// and -1 aborts the whole import.
				if(isKeepId)
					id=fvBeans[x].getId();
				else{
					id=getFieldVerifyMaxId();
					if(id==-1)
						throw new Exception("获取最大Id值错误");
				}
				pstm.setInt(1,id);

				pstm.execute();

				updateVerifyExpression(id,fvBeans[x].getExpression());
			}
		}
		}
		finally{
			ConnectionManager.close(pstm);
		}
	}

	/**
	 * The transaction is handled here only when auto-commit was on at entry, a state held in
	 * isNeedSetCommitFalse; otherwise the caller's transaction is left alone. Returns 0 on
	 * success, not the new id, and -1 on failure.
	 */
	public int addFieldVerify(FieldVerifyBean fvBean){
		PreparedStatement pstm=null;
		int id=-1;

		boolean isNeedSetCommitFalse=true;

		try {
			isNeedSetCommitFalse=conn.getAutoCommit();

			if(isNeedSetCommitFalse)
				conn.setAutoCommit(false);

			pstm=conn.prepareStatement(getAddFieldVerifySql());
			//ruleName,ruleType,errorMsg,applyType,paralist,grammar
			
			 pstm.setString(2, fvBean.getRuleName());
		        pstm.setInt(3, fvBean.getRuleType());
		        pstm.setString(4, fvBean.getErrorAlertMsg());
		        pstm.setInt(5, fvBean.getApplyFieldType());
		        pstm.setString(6, fvBean.getParameterNames());
		        pstm.setString(7, fvBean.getGrammar());

			id=getFieldVerifyMaxId();

			// Returns before anything is executed, and the finally block still restores
			// auto-commit and closes the statement.
			if(id==-1)
				return -1;

			pstm.setInt(1, id);

			pstm.execute();

			updateVerifyExpression(id,fvBean.getExpression());

			if(isNeedSetCommitFalse)
				conn.commit();
		}
		catch (Exception e) {
			if(isNeedSetCommitFalse)
				ConnectionManager.rollback(conn);
			e.printStackTrace();
			return -1;
		}
		finally{
			if(isNeedSetCommitFalse)
				ConnectionManager.setAutoCommit(conn,true);
			ConnectionManager.close(pstm);
		}

		return 0;
	}

	public int modifyFieldVerify(FieldVerifyBean fvBean){
		PreparedStatement pstm=null;

		try {
			// Unlike addFieldVerify, this always switches auto-commit off and back on, whatever it
			// was at entry. Expression is reset to an empty CLOB, then rewritten within the same
			// transaction.
			conn.setAutoCommit(false);

			pstm=conn.prepareStatement("update FieldVerifyDefine_sys set RuleName=?,RuleType=?,ErrorAlertMsg=?," +
									   "ApplyFieldType=?,Expression=Empty_Clob(),ParameterList=?,Grammar=? where " +
									   "Id=?");
			//ruleName,ruleType,errorMsg,applyType,paralist,grammar,id
			pstm.setString(1, fvBean.getRuleName());
            pstm.setInt(2, fvBean.getRuleType());
            pstm.setString(3, fvBean.getErrorAlertMsg());
            pstm.setInt(4, fvBean.getApplyFieldType());
            pstm.setString(5, fvBean.getParameterNames());
            pstm.setString(6, fvBean.getGrammar());
            pstm.setInt(7, fvBean.getId());

			pstm.execute();

			updateVerifyExpression(fvBean.getId(),fvBean.getExpression());

			conn.commit();
			conn.setAutoCommit(true);
		}
		catch (Exception e) {
			ConnectionManager.rollback(conn);
			ConnectionManager.setAutoCommit(conn,true);
			e.printStackTrace();
			return -1;
		}
		finally{
			ConnectionManager.close(pstm);
		}

		return 0;
	}

  protected String getgetCustomTempQuerySql(int id){
		// The left outer joins keep the input rows even when their template field or list item no
		// longer matches.
		return "select c.Id, c.SeqId, a.Temp_Id,a.Id as tempField_Id,a.DisChinaName,b.List_Id,b.ListFieldId,b.ListItemName " +
				"from QueryAssisInput_sys c left outer join templatefielddefine_sys a on c.Temp_ID=a.Temp_Id and c.TemplateField_Id=a.Id " +
				"left outer join ListItemDefine_sys b on c.List_Id=b.List_Id and c.ListField_Id=b.ListFieldId " +
				"where c.Id="+id;
	}

}
