/*
 * Builds Oracle SQL for a class tree whose hierarchy codes grow by three characters per level,
 * including a two-step subtree move.
 */
package net.zalrovia.manager.oracle;

import net.zalrovia.manager.SequenceManager;

public class HtmlUnitClassManager extends net.zalrovia.manager.HtmlUnitClassManager{

	protected String getChildHierarchySql(int id){
		String sql="";
		
		// The first row holds the node's own hierarchy. The second holds the largest code of its
		// direct children, which have its code as prefix and are three characters longer. Oracle
		// treats substr position 0 as 1.
		sql="select hierarchy,0 from HtmlUnitClassDefine_sys where Id="+id+" union "+
		 "select max(a.hierarchy),0 from HtmlUnitClassDefine_sys a,HtmlUnitClassDefine_sys b where "+
		 "b.id="+id+" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and "+
		 "length(a.hierarchy)=length(b.hierarchy)+3";
		
		
		return sql;
	}
	
	protected String getChildHierarchySql1(){
		String sql="";
		
		 //获取类别编号的最大编码
		 sql="select max(hierarchy) from HtmlUnitClassDefine_sys where length(hierarchy)=3";
		
		return sql;
	}

	protected String getAddHtmlUnitClassSql(){
		int seq=new SequenceManager("hclass",conn).getNextSequence();
		String id=null;

		if(seq>0) id="NVL(max("+seq+"),"+seq+")";
		else id="NVL(max(Id),0)+1";

		String sql="Insert into HtmlUnitClassDefine_sys(Id,parentId,Type,Name,Hierarchy) " +
			"select "+id+",?,?,?,? from HtmlUnitClassDefine_sys";

		return sql;
	}
	
	protected String getUpdateHtmlUnitClassSql(String len,String oldHierarchy)
	{
		// Marks a subtree by prefixing '$' to every hierarchy whose first len characters equal
		// oldHierarchy.
		return "update HtmlUnitClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,"+len+")"
		+" in('"+oldHierarchy+"')";
	}
	
	protected String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy)
	{
		// Must run after the '$' marking and rewrites the marked prefix. For example, with res
		// "001002" and new "001005", "$001002003" becomes "001005" plus substr from position 8,
		// which is "003".
		return "update HtmlUnitClassDefine_sys set hierarchy=concat('"+newHierarchy+"',substr(hierarchy,"
		+(resHierarchy.length()+2)+"))"
		+" where substr(hierarchy,0,"+(resHierarchy.length()+1)+")"+"='"+"$"+resHierarchy+"'";
		
	}
	
}
