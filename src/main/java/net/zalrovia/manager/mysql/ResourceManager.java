/*
 * Supplies MySQL SQL text for the ResourceDefine tree and its right types; none of it executes a
 * statement. Hierarchy codes grow by three characters per level, so descendants are found by
 * prefix and direct children by length plus three.
 */
package net.zalrovia.manager.mysql;

public class ResourceManager
    extends net.zalrovia.manager.ResourceManager {

	/**
	 * For example, b coded 001 matches 001002 and 001002003, but not 001 itself, because the
	 * length must be strictly greater.
	 */
	protected String getSearchResourceByIdSql(int id) {
        //该语句用于查询指定资源的所有子孙资源，不包括本身

        return "select a.* from ResourceDefine a,ResourceDefine b where b.Id=" +
                     id +
                     " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >length(b.hierarchy)";
	}

    /**
     * Same two-row pattern as the query list class tree: the resource's own code, then its largest
     * direct child code, which is NULL when it has none.
     */
    protected String getChildHierarchySql(int resId) {
          //该语句用于判断指定资源最大子类的编码。由于长度是按3的倍数来匹配的，所以可以确定子类编码长度
          //该语句返回两条语句，第一条返回本身的编码，第二条返回最大子类的编码，该编码可能与本身编码相同，也可能相同

          String sql = "select hierarchy,0 from ResourceDefine  where Id=" +
                       resId + " union " +
                       "select max(a.hierarchy),0 from ResourceDefine a,ResourceDefine b where b.Id=" +
                       resId +
                       " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy) + 3";

          return sql;
      }

    /**
     * The first query gives the next sequenceId for the resource, 1 when it has no right types.
     * The second gives its highest rightBit, or 4 when none exist.
     */
    protected String[] getRightBitSql(int resId){
        String[] sql = new String[2];
        sql[0] = "select IFNULL(max(sequenceId),0)+1,0 as temp from resrighttypedefine  where resourceId=" +
            resId;
        sql[1] = "select IFNULL(max(rightBit),4), 0 as temp from resrighttypedefine where resourceId=" +
            resId;
        return sql;
    }

    protected String getChildHierarchySql1(){
        String sql = "select max(hierarchy) from ResourceDefine where length(hierarchy)=3";
        return sql;
    }
    protected String getAddResourceSql() {
        String sql = null;
        sql =
            "Insert into ResourceDefine (Id,parentId,name,hierarchy,url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,isApp,description) select IFNULL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,? from ResourceDefine";

        return sql;
    }

     protected String getSqlOfId(){
         return "select IFNULL(max(Id),0)+1 from ResourceDefine";
     }


    protected String getUpdateResourceSql(String len,String oldHierarchy){
        return "update ResourceDefine set hierarchy=concat('$',hierarchy) where left(hierarchy," + len + ") in('" + oldHierarchy + "')";
    }

   protected String getOrderOneResourceSql(String resHierarchy,String newHierarchy){
       return "update ResourceDefine set hierarchy=concat('" + newHierarchy + "',substring(hierarchy," + (resHierarchy.length() + 2) + "))" + " where left(hierarchy," + (resHierarchy.length() + 1) + ")='" + '$' + resHierarchy + "'";
   }

    /**
     * Unlike getUpdateResourceSql, strHierarchy goes in unquoted. The caller therefore passes
     * quoted, comma-separated codes such as '001','004' to mark several subtrees at once.
     */
    protected String getOrderResourceUpdateSql(String len,String strHierarchy){
        return "update ResourceDefine  set hierarchy=concat('$',hierarchy) where left(hierarchy," +  len + ") in("+ strHierarchy + ")";
    }
}
