/*
 * Produces Oracle SQL for code tables: lookups by alias, paged code items, and inserts that derive
 * Code or Id as max+1. String values pass through escapeSql, while table names and tableInfo parts
 * are concatenated directly.
 */
package net.zalrovia.manager.oracle;

public class CodeManager extends net.zalrovia.manager.CodeManager{

	/**
	 * 获取下拉列表,根据参数构建sql
	 * @param tableInfo
	 * @return
	 */
	protected String getSqlOfArr(String[] tableInfo,String assisAlias) {
		String sql=null;
		// Needs at least four elements: [0] is the source table, [1] is returned as the Itemtable
		// literal, [2] is joined with "." before Alias, and [3] is added to the select list.
		// Otherwise the method returns null.
		if(tableInfo!=null && tableInfo.length>3){
			sql="select '"+tableInfo[2]+".' || Alias as AssisAlias ,ID,'"+tableInfo[1]
				 +"'"+" as Itemtable,"+tableInfo[3]+" from "+tableInfo[0]+
				 " where '"+tableInfo[2]+".' || Alias="+"'"+escapeSql(assisAlias)+"'";
		}
		return sql;
	}

	// 转义Oracle字符串字面量中的单引号
	private static String escapeSql(String value){
		return value==null ? null : value.replace("'", "''");
	}

	/*
	 * 添加编码项sql
	 * */
	protected String getAddNativeCodeItemSql(String tableName){
		String sql="";
		
		// Code becomes max(Code)+1 among rows with the same Id and Deptcode, or 1 when there are
		// none. The placeholder order is Id, ItemName, Deptcode, Id, Deptcode, so Id and Deptcode
		// are bound twice.
		sql="insert into "+tableName+" (Id,Code,ItemName,ItemType,PyName,Deptcode) " +
				"select ?,NVL(max(Code),0)+1,?,null,null,? from "+tableName +
				" where Id=? and Deptcode=?";
		
		return sql;
	}

	//获取某个组的编码项,考后期需增加查询条件时, 在后面继续拼写即可
	protected String getAllCommCodeDefineSql(String tableName,String alias,String classGuid){
		String sql="";
		// With no classGuid, a left outer join keeps items that have no class; with one, an inner
		// join keeps only that class.
		if(classGuid==null)
			sql="select a.*,c.ClassName,b.Alias || '.' || a.Alias as bm from "+tableName+" a "+
					"left outer join CodeClassDefine_sys c on a.ClassGuid=c.Guid,assisInputRegister_sys b "+
					"where a.MainAlias='"+escapeSql(alias)+"' and a.MainAlias=b.Alias";
		else
			sql="select a.*,c.ClassName,b.Alias || '.' || a.Alias as bm from "+tableName+" a,assisInputRegister_sys b" +
				",CodeClassDefine_sys c where a.MainAlias='"+escapeSql(alias)+"' and a.MainAlias=b.Alias and a.ClassGuid=c.Guid " +
				"and c.Guid='"+escapeSql(classGuid)+"'";
		
		return sql;
		
	}
	
	//获取某个编码组的所有具体编码记录
	protected String getCodeItemSql(String tableName,String id,int currentPage,int pageSize){
		String sql="";
		
		int startPos=0; 
		if(pageSize<=0)pageSize=12; 
		if (currentPage >= 1) startPos = (currentPage - 1) * pageSize; 
		
		if (startPos < 0) startPos = 0;
		
		// Rows are ordered in the innermost query before rowNum is assigned. The window keeps rows
		// startPos+1 to startPos+pageSize, so page 2 of size 12 gives rows 13 to 24.
		sql="select * from (select a.*, rowNum as row_Num from (select * from "+tableName+" where Id='"+escapeSql(id)+"' order by code) a) b "+
				"where row_Num>"+startPos+" and row_Num<="+(startPos+pageSize);
		return sql;
	}
	
	/*
	 * 创建新编码组sql
	 * */
	protected String getAddMainCodeSql(String tableName){
		String sql="";
		sql="Insert into "+tableName+" (Id, CnName,CodeType,Alias,MainAlias,XmlUrl,ModiStatus,ClassGuid) " +
				"select Nvl(max(Id),0)+1,?,?,?,?,?,?,? from "+tableName;
		return sql;
	}
}
