/*
 * Builds Oracle SQL text for the resource tree and list queries, and walks a node's chain of
 * ancestors. Tree queries read ResourceDefine. When the method argument is nonzero, each node's
 * Url comes from ResourceDefine_ext.FileName through an outer join instead of the Url column.
 * Hierarchy codes are read as three characters per level, so a descendant's code starts with its
 * ancestor's code. getPathNode calls getNextSql once per level as it climbs, while splitRelation
 * and getOuterJionString turn join expressions into condition lists and Oracle (+) clauses.
 */
package net.gartania.engine.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;

public class CommonSqlParser extends net.gartania.engine.CommonSqlParser
{
	public CommonSqlParser()
	{
	}
	
	/**
	 * 分析关联字符串（表达式），用于列表查询及审核定义中
	 * 
	 * @return
	 */
	public String[] splitRelation(String relation)
	{
		// Returns null when relation is null or lacks a lowercase " where "; otherwise only the
		// text after the first " where " is split. Example: "... where a.id=b.aid(+) and a.x=1"
		// gives {"a.id=b.aid", "a.x=1"}.
		String[] arrTemp = null;
		if ((relation != null) && (relation.indexOf(" where ") != -1))
		{
			String tempSql = relation.substring(relation.indexOf(" where ") + " where ".length()).replaceAll("\\(\\+\\)", "");
			// Any-case "and" with whitespace on both sides becomes " And ", so one split handles
			// AND, and and And.
			tempSql = tempSql.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " And ");
			arrTemp = tempSql.split(" And ");
		}
		return arrTemp;
	}
	
	/**
	 * 用于树查询中，获取树的根节点的sql语句 
	 * @return
	 */
	public String getTopNodeSql(String id,int method)
	{
		String sql = null;
		// Method 0 reads Url from ResourceDefine; any other method takes FileName through a left
		// join, so a node without an ext row still returns, with a null Url.
		if(method == 0)
			sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id="+id;
		else {
			sql = "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext c on a.Id=c.Id where a.Id="+id+" order by a.Hierarchy";
		}
		return sql;
	}
	
	/**
	 * 用于数查询中，获取非顶级节点的sql语句 
	 * @param topId 顶级节点的Id
	 * @return
	 */
	public String getCommonNodeSql(int topId,int method)
	{
		StringBuffer sqlBuf = new StringBuffer();
		// -999999 means no top node: the whole table is listed, and no Creator filter is applied.
		if (topId != -999999)
		{
			if (method == 0) {
				// Descendants are rows whose Hierarchy begins with the top node's code and is
				// strictly longer. Example: top "001" matches "001004" but not "001" itself or
				// "002001".
				sqlBuf.append("select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b where ").append(
						"b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").append(
						" and b.Id=").append(topId);
				// userId comes from the base class; doubling single quotes keeps a value such as
				// O'Neil inside the literal.
				if (userId != null) sqlBuf.append(" And a.Creator='").append(userId.replace("'", "''")).append("'");
				sqlBuf.append(" order by a.Hierarchy");
			} else {
				sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b,ResourceDefine_ext c where ").append(
						"b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").append(
						" and b.Id=").append(topId).append(" and a.Id=c.Id(+)");
				if (userId != null) sqlBuf.append(" And a.Creator='").append(userId.replace("'", "''")).append("'");
				sqlBuf.append(" order by a.Hierarchy");
			}
		}
		else
		{
			if (method == 0) {
				sqlBuf.append("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");
				sqlBuf.append(" order by Hierarchy");
			} else {
				sqlBuf.append("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext c ").append("where a.Id=c.Id(+)");
				sqlBuf.append(" order by a.Hierarchy");
			}
		}
		return sqlBuf.toString();

	}
	
	/**
	 * Selects the node whose Hierarchy equals the given code, which is appended without quotes.
	 */
	private String getNextSql(String hierarchy,int method)
	{
		String sql = null;
		if(method == 0)
			sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy="+hierarchy;
		else
			sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext b where a.Id=b.Id(+) and Hierarchy="+hierarchy;
		return sql;
	}
	
	/**
	 * 获取当前节点到根节点之间的路径，比如系统管理>用户信息
	 * @param id
	 * @param method
	 * @param maxLevel 创建一个树的最大层数
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public ItemNode getPathNode(String id,int method,int maxLevel,Connection conn) throws Exception
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		String hierarchy = null;
		ItemNode topNode = new ItemNode();
		ItemNode node = null;
		if(method == 0 )
		  sql = "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id=?";
		else 
		  sql = "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine_ext b where a.Id=b.Id(+) and a.Id=?";
	   PreparedStatement pstmt = null;
	   try {
	   pstmt = conn.prepareStatement(sql);
	   pstmt.setString(1, id);
	   smt = conn.createStatement();
	   rs=pstmt.executeQuery();
	   // The start row's Name and Url go onto both the returned container and the first path
	   // entry. When no row is found, hierarchy stays null, the climb is skipped and an empty
	   // container is returned.
	   if(rs.next())
	   {
	   	  node=new ItemNode();
	   	  hierarchy = rs.getString("Hierarchy");
	   	  node.setId(Integer.parseInt(id));
	   	  topNode.setName(rs.getString("Name"));
	   	  node.setName(rs.getString("Name"));
	   	  topNode.setUrl(rs.getString("Url"));
	   	  node.setUrl(rs.getString("Url"));
	   	  list.add(node);
	   }
	   // Each pass cuts three characters to reach the parent, and stops when the code is no longer
	   // than maxLevel*3 or no ancestor row exists. Example: "001002005" with maxLevel 1 fetches
	   // "001002", then "001", and stops at length 3.
	   while((hierarchy != null) && (hierarchy.length() > maxLevel*3))
	   {
	   	   hierarchy = hierarchy.substring(0,hierarchy.length()-3);
	   	   sql = getNextSql(hierarchy,method);
	   	   // The previous result set is closed before smt runs the next query; the finally block
	   	   // closes whichever one is current.
	   	   rs.close();
	   	   rs =smt.executeQuery(sql);
	   	   if(rs.next())
	   	   {
	   	   	   node = new ItemNode();
	   	   	   hierarchy = rs.getString("Hierarchy");
	   	   	   node.setId(rs.getInt("Id"));
	   	   	   node.setName(rs.getString("Name"));
	   	   	   node.setUrl(rs.getString("Url"));
	   	   	   list.add(node);
	   	   }else break;
	   }
	   if(list.size() > 0 )
	   {
	   	   // The list runs from the start node upward, so adding it backwards orders the children
	   	   // from the highest ancestor down.
	   	   for(int i=list.size()-1;i>=0;i--)
	   	   {
	   	   	   topNode.add((ItemNode)list.get(i));
	   	   }
           return topNode;
	   }
	   return topNode;
	   } finally {
	   	   if (rs != null) rs.close();
	   	   if (smt != null) smt.close();
	   	   if (pstmt != null) pstmt.close();
	   }
	}
	
	public String getOuterJionString(String[] join, net.gartania.engine.TableObject[] itemTables) throws Exception
	{
        // Keyed first by alias and then by whole condition text, so repeated tables and repeated
        // conditions are each written once.
        LinkedHashMap addedAlias = new LinkedHashMap();//用于判断表别名是否已经加到SQL语句中了
        StringBuffer fromPart = new StringBuffer(); //关联语句
        StringBuffer outerJoinStr = new StringBuffer(); //join的非条件部分内容       
        if (itemTables == null)
        {
            throw new Exception("业务表的个数为空"); 
        }
        
        for (int x = 0; x < itemTables.length; x ++ )
        {
            if (addedAlias.containsKey(itemTables[x].getAlias()) == false)
            {
                if (fromPart.length() > 0)
                {
                    fromPart.append(",");
                }
                fromPart.append(itemTables[x].getTableName() + " " + 
                        itemTables[x].getAlias());
                addedAlias.put(itemTables[x].getAlias(), 
                        itemTables[x].getTableName());
            }
        }
        
        //上面的别名已经放入addedAlias中了，所以在后面就不会添加
        if (fromPart.length() > 0)
        {
            fromPart.insert(0," from ");
        }
        
        String left = "";
        String right = "";

        // When the right side is a column (it has a dot and is not a form. or session. reference),
        // "(+)" follows it; otherwise it goes after the left side. Example: "a.id=b.aid" becomes
        // "a.id=b.aid(+)" and "b.type=form.t" becomes "b.type(+)=form.t".
        for(int y = 0; y < join.length; y++)
        {
            if (addedAlias.containsKey(join[y]) == false)
            {
                if (outerJoinStr.length() > 0)
                    outerJoinStr.append(" and ");
                int _pos = join[y].indexOf("=");
                if (_pos != -1)
                {
                    left = join[y].substring(0, _pos);
                    right = join[y].substring(_pos + 1);
                    if (right.indexOf(".") != -1 && 
                        right.toLowerCase().indexOf("form.") == -1 && 
                        right.toLowerCase().indexOf("session.") == -1)
                        outerJoinStr.append(join[y]).append("(+)");
                    else
                        outerJoinStr.append(left).append("(+)=").append(right);
                }
                
                addedAlias.put(join[y], join[y]);
            }
        }

        if (outerJoinStr.length() > 0)
        {
            outerJoinStr.insert(0," where ");
        }
        return fromPart.toString() + outerJoinStr.toString();
	}
}
