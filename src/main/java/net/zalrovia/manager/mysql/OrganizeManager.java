/*
 * Supplies the MySQL SQL that the base OrganizeManager uses for the Organization tree, where
 * descendants are rows whose hierarchy begins with an ancestor's hierarchy. It also builds
 * slash-separated full names for a list of organisations. getOrganizeFullName loads the requested
 * units and their ancestors in one query into a map of SimpleOrganize. It then follows parentId
 * links upwards from each requested id, putting each parent's name in front.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

public class OrganizeManager extends net.zalrovia.manager.OrganizeManager{
    /**
       * mysql专有方法,用于查询符合条件的子结点ID
       * @return String
       */
      protected  String getSearchOrganizeIdSql(int id){
           String sql = "select a.* from Organization a,Organization b where b.organizeId=";
           sql+=id ;
           // The strictly-longer test returns descendants only, not the node itself.
           sql+= " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >length(b.hierarchy)";
           return sql;
      }

      /**
           * mysql下 向单位机构中添加一条记录
           * @return String
           */
          protected String getAddOrganizeSql( ){
              String sql =null;
                sql = " insert into Organization (organizeId ,parentId,name,hierarchy,type,principal,linkman,contact,address,organLevel,description)";
                // organizeId is max+1, or 1 for an empty table. The ten placeholders follow the
                // column list after organizeId.
                sql+=" select IFNULL(max(organizeId),0)+1";
                sql+=",?,?,?,?,?,?,?,?,?,? from Organization";

              return sql;
          }


          /**
          * 查询结果一条得到子结点ID
          * @return String
          */
         protected String getChildrenSql(int orgId){
              // With no length test the node itself is included, and ordering by hierarchy puts
              // parents before their children.
              return "select a.* from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId="+orgId+" order by a.hierarchy";
         }

         /**
          *
          * @param op Operator
          * @return String
          */
         protected String geAdminRangeSql(Operator op){
               // The admin range is a comma-separated id list placed into IN(...). When it is
               // empty, a super admin gets every row; otherwise "1=0" returns no rows but keeps
               // the same column shape.
               if (op.getAdminRange() != null && !op.getAdminRange().equals("")) {
                        return "select a.* from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in("+op.getAdminRange() +") order by a.hierarchy";
                    }
                    else if (op.isSuperAdminUser()) { //如果有特权
                        return "select * from Organization  order by hierarchy";
                    }
                    else {
                            return "select * from Organization where 1=0 order by hierarchy";
                    }
         }

           protected String getIsInAdminRangeSql(int orgId,Operator op){
               // A count above 0 means orgId is one of the range's units or lies under one of
               // them.
               return "select count(*) from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in("+op.getAdminRange()+") and a.OrganizeId="+orgId;

           }

     /**
      * mysql专有方法,用于查询organizeId号为organizeId的Hierarchy值和得到教它大一级的hierarchy
      * @return String
      */
     protected String getChildHierarchySql(int orgId){
          String sql = "select hierarchy,0 from Organization where organizeId=";
          sql+=orgId ;
          // Same pairing as for HTML unit classes: the node's hierarchy plus its largest direct
          // child, which is NULL when the node has no children.
          sql+= " union ";//包括父
          sql+="select max(a.hierarchy),0 from Organization a,Organization b where b.organizeId="+orgId;
          sql+= " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
          return sql;
     }
     /**
      * mysql专有方法,用于查询顶级的最大hierarchy
      * @return String
      */
     protected String getChildHierarchySql1(){

          String sql = "select max(hierarchy) from Organization where length(hierarchy)=3";
          return sql;
     }


    /**
    * 更新所有子结点的hierarchy的向上提一级
    * @param len String      父级hierarchy值的长度
    * @param oldHierarchy String        父级的hierarchy值
    * @return String
    */
   protected   String getUpdateOrganizationSql(String len,String oldHierarchy){
        // Marks the subtree with a leading '$' so that getOrderOneOrganizeSql can find and rewrite
        // it.
        return "update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy,"+len+") in('"+oldHierarchy+"')";
   }

   /**
    * 方法只适用于拼制一个ID单位机构
    * @param resHierarchy String
    * @param newHierarchy String
    * @return String
    */
   protected String getOrderOneOrganizeSql(String resHierarchy,
           String newHierarchy){
           // For example, resHierarchy "001" and newHierarchy "004" turn "$001002" into "004002".
           return "update Organization set hierarchy=concat('"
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

   /**
    * 更新得到所有的子集
    * @param len String
    * @param strHierarchy String
    * @return String
    */

    protected String getOrderOrganizeUpdateSql(String len,String strHierarchy){
        // Unlike getUpdateOrganizationSql, no quotes are added here, so strHierarchy must already
        // be a complete SQL value list.
        String sql="update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy,"+len+")"
            + " in("+strHierarchy+")";
         return sql;
    }



    /**
       * 获取所有机构的全称(有层次关系的名称)
       * 如    广东省/佛山/南海
       * 父机构的全称组合为子关构的名称

       * @param orgIds String 以逗号分隔的机构Id
     * @return Map key为机构的Id值,值为全称
       */
      public Map getOrganizeFullName(String orgIds)  {
          PreparedStatement  smt = null;
          ResultSet rs = null;
          String sql = null;
          // allName maps each id string to its SimpleOrganize. allFullName holds the result.
          Map allName = new HashMap(); //Key为机构的Id
          Map allFullName = new HashMap(100);//所有的机构Id及他们的全称
          String[] arrTempOrgId = null;
          int tempId = 0;
          // Null or empty input returns null rather than an empty map.
          if(orgIds ==null ||orgIds.equals("")){return null;}

          String[] queryOrgIds = orgIds.split(",");
          StringBuffer marks = new StringBuffer();
          // One placeholder is made per id, so "3,7" gives "?,?".
          for (int i = 0; i < queryOrgIds.length; i++) {
              if (i > 0) {
                  marks.append(",");
              }
              marks.append("?");
          }

//列出orgIds中各机构及其所有上级机构
sql = "SELECT DISTINCT (a.organizeId), a.parentId,a.name FROM organization a, organization b " +
      "WHERE b.organizeId IN ("+marks.toString()+") AND LENGTH(a.hierarchy)<= LENGTH(a.hierarchy) "+
      "AND LEFT(a.hierarchy, LENGTH(a.hierarchy))= LEFT(b.hierarchy, LENGTH(a.hierarchy)) "+
      "ORDER BY a.hierarchy";
           try {
              smt = conn.prepareStatement(sql);
                  for (int i = 0; i < queryOrgIds.length; i++) {
                      smt.setString(i + 1, queryOrgIds[i]);
                  }

                  rs = smt.executeQuery();

                  while (rs.next()) {
                      tempId = rs.getInt("organizeId");

                        // Only the first row seen for each id is kept.
                        if(!allName.containsKey(tempId + "")){
                            allName.put(tempId + "",new SimpleOrganize(tempId,rs.getInt("parentId"),rs.getString("name")));
                        }

                  }
                  if(allName.size()>0){//如果有机构的Id
                      arrTempOrgId = orgIds.split(",");
                      // Requested ids are processed in input order. Ids that the query did not
                      // return are skipped.
                      for (int i = 0; i < arrTempOrgId.length; i++) {
                          SimpleOrganize so = (SimpleOrganize)allName.get(arrTempOrgId[i]);
                          if(so!=null){
                            // For example, if ids 1, 5 and 9 are named A, B and C, with 9's parent
                            // 5, 5's parent 1 and 1's parent 0, id 9 gives "/A/B/C".
                            StringBuffer tempName = new StringBuffer( "/"+so.getName());//之后在前面追加父的名称,每次插到最前
                            // The walk stops at parentId 0 or at a parent that is not in the map.
                            while(so.getParentId() !=0){//如果父Id不是0,则继续加
                                so = (SimpleOrganize)allName.get(so.getParentId() + "");
                                if(so !=null){
                                    tempName.insert(0,new String("/"+so.getName()));
                                }else{//父的记录没有,则退出
                                    break;
                                }
                            }
                            allFullName.put(arrTempOrgId[i],tempName .toString());
                          }
                      }
                  }

                  return allFullName;
              }
              catch (Exception ex) {
                  // After an error the map is returned holding whatever names were built before
                  // the failure.
                  ex.printStackTrace();


              }finally{
                  ConnectionManager.close(rs);

                 ConnectionManager.close(smt);
              }

      return allFullName;

  }
      /**
       * A lightweight record holding the id, parent id and name used for the upward walk.
       */
      class SimpleOrganize{
          int orgzanizeId,parentId;
          String name;
          SimpleOrganize(int id,int pId,String name){
              this.orgzanizeId = id;
              parentId = pId;
              this.name = name;
          }
          int getOrganizeId(){
              return orgzanizeId;
          }
          int getParentId(){
              return parentId;
          }
          String getName(){
              return name;
          }
      }
}
