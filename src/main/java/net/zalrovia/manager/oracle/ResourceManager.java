/*
 * Builds Oracle SQL text for the resource tree, where each row's hierarchy string extends its
 * parent's by three characters. Descendants are found by prefix with substr(x,0,n), which Oracle
 * reads as the first n characters. New ids come from max(Id)+1 inside the statement itself.
 * Reordering takes two steps: one update prefixes '$' to the rows being moved, then a second
 * replaces '$' plus the old prefix with the new one.
 */
package net.zalrovia.manager.oracle;

public class ResourceManager extends net.zalrovia.manager.ResourceManager{

	/**
	 * 获得Id=id的资源的所有下级资源
	 * @param id
	 */
	protected String getSearchResourceByIdSql(int id)	
	{
		// Matches only hierarchies that begin with the target's code and are strictly longer, so
		// the target row itself is excluded.
		return new StringBuilder("select a.* from ResourceDefine a,ResourceDefine b where b.Id=").append(id).append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >length(b.hierarchy)").toString();
	}
	
	protected String getChildHierarchySql(int resId)
	{
		// The first row is the node's own code and the second is the largest direct child code;
		// the constant 0 column pads both halves of the union. For example, "001" with children
		// "001001" and "001002" gives "001002".
		String sql =new StringBuilder("select hierarchy,0 from ResourceDefine  where Id=").append(resId).append(" union ")
				.append("select max(a.hierarchy),0 from ResourceDefine a,ResourceDefine b where b.Id=")
				.append(resId)
				.append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy) + 3").toString();
		return sql;
	}
	
	protected String[] getRightBitSql(int resId)
	{
		String[] sql = new String[2];
		// The next sequenceId is max+1, or 1 when the resource has no rows, while rightBit falls
		// back to 4.
		sql[0] = new StringBuilder("select NVL(max(sequenceId),0)+1,0 as temp from resrighttypedefine  where resourceId=").append(resId).toString();
		sql[1] = new StringBuilder("select NVL(max(rightBit),4), 0 as temp from resrighttypedefine where resourceId=").append(resId).toString();
		return sql;
	}
	protected String getChildHierarchySql1()
	{
		String sql = "select max(hierarchy) from ResourceDefine where length(hierarchy)=3";
		return sql;
	}
	
	protected String getAddResourceSql()
	{
		String sql = null;
		// The aggregate yields one row even on an empty table, so the first Id is 1; the eleven
		// placeholders bind the columns after Id in the listed order.
		sql = "Insert into ResourceDefine (Id,parentId,name,hierarchy,url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,isApp,description) select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,? from ResourceDefine";
		return sql;
	}
	
	protected String getSqlOfId()
	{
		return "select NVL(max(Id),0)+1 from ResourceDefine";
	}
	
	protected String getUpdateResourceSql(String len,String oldHierarchy){
		return new StringBuilder("update ResourceDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,").append(len).append(") in('").append(quoteLiteral(oldHierarchy)).append("')").toString();
	}
	
	protected String getOrderOneResourceSql(String resHierarchy,String newHierarchy){
		// The substr start skips '$' and the old prefix: with "001", a marked "$001005" keeps
		// "005" and becomes the new code followed by "005".
		return new StringBuilder("update ResourceDefine set hierarchy=concat('").append(quoteLiteral(newHierarchy)).append("',substr(hierarchy,").append(resHierarchy.length() + 2).append("))").append(" where substr(hierarchy,0,").append(resHierarchy.length() + 1).append(")='").append("$").
		append(quoteLiteral(resHierarchy)).append("'").toString();
	}
	
	private static String quoteLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	protected String getOrderResourceUpdateSql(String len,String strHierarchy){
		return new StringBuilder("update ResourceDefine  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,").append(len).append(") in(").append(strHierarchy).append(")").toString();
	}
}
