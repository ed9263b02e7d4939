/*
 * Supplies the MySQL SQL that the base CodeManager uses for code tables. This covers looking up an
 * item by dotted alias, paging code items, listing the items under a main alias, and inserting
 * main code sets and native items. Table names and values are concatenated into the SQL text,
 * except where ? placeholders are left for the caller to bind. New ids and codes are computed as
 * max+1 inside insert-select statements.
 */
package net.zalrovia.manager.mysql;

public class CodeManager extends net.zalrovia.manager.CodeManager {


    /**
    * 获分录中的类别代码，(与其它代码库相区别)
    *
    * @param tableInfo 所获得的基本信息
    * @param assisAlias 要匹配的别名
    * @return String
    */
   protected String getSqlOfArr(String[] tableInfo, String assisAlias) {
       // tableInfo needs at least four entries: [0] is the table scanned, [1] is returned as the
       // itemtable literal, [2] is the alias prefix, and [3] is extra select text. With prefix
       // "sex", a row whose alias is "M" matches assisAlias "sex.M". Fewer entries return null.
       if (tableInfo != null && tableInfo.length > 3) {

           return
                   "select  concat('" + tableInfo[2] +
                   ".', alias) as AssisAlias ,ID,'" + tableInfo[1] +
                   "' as itemtable," + tableInfo[3] + " from " +
                   tableInfo[0] + " where concat('" +
                   tableInfo[2] + ".'" + " ,  ALIAS)='" +
                   assisAlias + "'";
       }
       else {
           return null;
       }
   }


   /**
    * 添加一条基础代码项
    * @param tableName String
    * @return String
    */
   protected String getAddNativeCodeItemSql(String tableName) {
       // code is max(code)+1 among rows with the same id and deptcode, or 1 when there are none.
       // The caller binds the new id, itemname and deptcode, then the id and deptcode for the
       // where clause.
       return
               "insert into " + tableName +
               " (id,code,itemname,itemtype,pyname,deptcode) select ?,IFNULL(max(code),0)+1,?,null,null,? from " +
               tableName+" where id=? and deptcode=?";

   }

    /**
       * 获取tableName表中主别名为alias的所有项目
       * 包括不显示的项和显示的项
       * @return String
       */
      protected String getAllCommCodeDefineSql(String tableName,String alias,String classGuid) {

          String strSql = "";
          // Without classGuid, the left join keeps items that have no class, with a null
          // ClassName. With classGuid, the inner join keeps only that class. In both cases bm is
          // the register alias, a dot, and the item alias.
          if (classGuid == null) {
              strSql = "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " +
                              tableName + " a left outer join CodeClassDefine_sys c" +
                              " on a.ClassGuid=c.Guid,assisInputRegister_sys b where a.MainAlias='" +
                              alias + "' and a.MainAlias=b.Alias";

          }
          else {
              strSql = "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " +
                              tableName + " a,assisInputRegister_sys b" +
                              ",CodeClassDefine_sys c where a.MainAlias='" + alias + "'" +
                              " and a.MainAlias=b.Alias and a.ClassGuid=c.Guid and c.Guid='" +
                              classGuid + "'";
          }
          return strSql;

      }
      /**
       * 获取tableName表标识为id的分页代码项
       * @return String
       */
      protected String getCodeItemSql(String tableName, String id, int currentPage,
                                   int pageSize) {
          //分页的SQL语句 mysql版
          int startPos = 0;
          // A pageSize of 0 or less becomes 12, and a currentPage below 1 gives offset 0. For
          // example, page 3 with size 12 gives offset 24. A negative product, such as one from int
          // overflow, is clamped to 0.
          if (pageSize <= 0) {
              pageSize = 12;
          }
          if (currentPage >= 1) {
              startPos = (currentPage - 1) * pageSize;
          }
          if (startPos < 0) {
              startPos = 0;
          }

         return  "select * from " + tableName + " where Id=" + id +
                       " order by code limit " + startPos + "," + pageSize;
      }

      /**
        * 添加代码集合(主表)
        * @return String
        */
       protected String getAddMainCodeSql(String tableName) {
          // Id is max(Id)+1, or 1 for an empty table. The seven placeholders are bound in column
          // order, starting at CnName.
          return
                  "insert into " + tableName +
                  " (Id, CnName,CodeType,Alias,MainAlias,XmlUrl,ModiStatus,ClassGuid) select IFNULL(max(Id),0)+1,?,?,?,?,?,?,? from " +
                  tableName;
      }

}
