/*
 * Supplies the MySQL SQL that the base HtmlUnitClassManager uses for its class tree in
 * HtmlUnitClassDefine_sys. The queries treat a child as a row whose hierarchy starts with the
 * parent's hierarchy and is three characters longer, so top-level rows have length 3. Some queries
 * read the current hierarchy and the largest child hierarchy when a new child is added. Moving a
 * subtree takes two updates: first every row in it is marked with a leading '$', then the marked
 * prefix is replaced with the new one.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class HtmlUnitClassManager extends net.zalrovia.manager.HtmlUnitClassManager{


    /**
     * mysql专有方法,用于查询Id号为id的Hierarchy值和得到教它大一级的hierarchy
     * @return String
     */
    protected String getChildHierarchySql(int id){
         String sql = "select hierarchy,0 from HtmlUnitClassDefine_sys where Id=";
         sql+=id ;
         // The union pairs the node's own hierarchy with its largest direct child. The child part
         // is NULL when there are no children.
         sql+= " union ";//包括自身,且自身放第一条
         sql+="select max(a.hierarchy),0 from HtmlUnitClassDefine_sys a,HtmlUnitClassDefine_sys b where b.id="+id;
         sql+= " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
         return sql;
    }
    /**
     * mysql专有方法,用于查询顶级的最大hierarchy
     * @return String
     */
    protected String getChildHierarchySql1(){

         String sql = "select max(hierarchy) from HtmlUnitClassDefine_sys where length(hierarchy)=3";
         return sql;
    }

    /**
     * mysql下 向Html单元类定义添加一条记录
     * @return String
     */
    protected String getAddHtmlUnitClassSql( ){
        SequenceManager sm = new SequenceManager("hclass",conn);
        // Sequence "hclass" supplies the id when its value is positive; otherwise the id is
        // max(Id)+1.
        int seq = sm.getNextSequence();
        String id=null;
        if (seq>0){
            id = "max("+seq+")";
        }else{
            id = "IFNULL(max(Id),0)+1";
        }
        String sql =
                "Insert into HtmlUnitClassDefine_sys(Id,parentId,Type,name,hierarchy) select "+id+",?,?,?,? " + " from HtmlUnitClassDefine_sys";
        return sql;
    }

    /**
     * 更新所有子结点的hierarchy的向上提一级,MySql办法
     * @param len String      父级hierarchy值的长度
     * @param oldHierarchy String        父级的hierarchy值
     * @return String
     */
    protected  String getUpdateHtmlUnitClassSql(String len,String oldHierarchy){
         // Every row whose first len characters equal oldHierarchy, including the node itself, is
         // prefixed with '$'. getOrderOneHtmlUnitClass later matches that mark.
         return "update HtmlUnitClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,"+len+") in('"+oldHierarchy+"')";
    }

    /**
     * 方法只适用于拼制一个ID HTML单元类
     * @param resHierarchy String
     * @param newHierarchy String
     * @return String
     */
    protected String getOrderOneHtmlUnitClass(String resHierarchy,
            String newHierarchy){
            // With resHierarchy "001002" and newHierarchy "003", rows starting with "$001002" are
            // rewritten from position 8 onwards, so "$001002005" becomes "003005".
            return "update HtmlUnitClassDefine_sys set hierarchy=concat('"
            + newHierarchy
            + "',substring(hierarchy,"
            + (resHierarchy.length() + 2) +
            "))"
            + " where left(hierarchy,"
            + (resHierarchy.length() + 1) +
            ")='"
            + "$" + resHierarchy + "'"
               ;
    }

}
