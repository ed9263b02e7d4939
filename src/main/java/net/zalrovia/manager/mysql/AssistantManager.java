/*
 * Supplies the MySQL forms of the SQL that the base AssistantManager uses for query-assistant
 * definitions, their input rows and field-verification rules. It also runs inserts and updates of
 * verification rules on the connection field inherited from the base class. Paging uses MySQL's
 * LIMIT offset,count. New ids come either from a named sequence or from max(Id)+1 computed inside
 * an insert-select on the same table.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;

public class AssistantManager extends net.zalrovia.manager.AssistantManager{

    /**
     * 获取从startRow起pageSize条查询辅助记录的SQL
     * @param startRow int
     * @param pageSize int
     * @return String
     */
    protected String getQueryAssistantSql(int startRow,int pageSize){
        // startRow is a zero-based offset, so startRow 20 with pageSize 10 returns rows 21 to 30.
        return "select * from QueryAssisDefine_sys limit " + startRow + "," + pageSize;
    }

    /**
     * 添加一条查询辅助记录的SQL
     * @return String
     */
    protected String getAddQueryAssistantSql(){
       SequenceManager sm=new SequenceManager("assis",conn);
       // A positive sequence value becomes the id. Otherwise the id is computed as
       // IFNULL(max(Id),0)+1, which gives 1 for an empty table.
       int seq=sm.getNextSequence();
       String id=null;
       if(seq >0){
           id="max("+seq+")";
       }else{
           id="IFNULL(max(Id),0)+1";
       }
        // Because the select over the table uses only aggregates and has no GROUP BY, it yields
        // exactly one row. The caller binds the name and the description to the two placeholders.
        String sql="Insert Into QueryAssisDefine_sys(Id,AssisName,Description) select "+id+",?,? from QueryAssisDefine_sys";
        return sql;
    }

    protected String getaddCustomTempQuerySql(int id){
        // SeqId is max(SeqId)+1 over the whole table, starting at 1 when the table is empty. The
        // caller binds the other five values in column order.
        return "Insert into QueryAssisInput_sys (Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id) select ?,IfNull(max(SeqId), 0)+1,?,?,?,? from QueryAssisInput_sys";
   }

    /**
     * 从rs中取数据，
     * @param rs ResultSet
     * @param fieldName String
     * @return String
     * @throws Exception
     */
    protected String getStringFromClobField(ResultSet rs,String fieldName) throws
            Exception{
        // On MySQL the text column is read directly with getString.
        return rs.getString(fieldName);
    }

    protected String getFieldVerify(int startRow,int pageSize){
        // Only rules with IsSystemRule=0 are listed, one page at a time.
        return "select * from FieldVerifyDefine_sys where IsSystemRule=0 limit "+startRow+","+pageSize;
    }


    /**
      * 将一系列Id名为ids的字段校验规则导入到本数据库中
      * @param ids String
      * @param source AssistantManager 规则的来源
     * @param isKeepId  是否保留原来的id值
      */

    public void importFieldVerify(String ids,net.zalrovia.manager.AssistantManager source,boolean isKeepId) throws
            Exception{
        // Rules are read from the source database by their ids. A null result means nothing is
        // inserted.
        FieldVerifyBean[] fvBeans = source.getFieldVerifyBeanByIds(ids);
        PreparedStatement pstm = null;
        String sql =
                "Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar,ImportSource) values(?,?,?,?,?,?,?,?,?)";
        int id = -1;
        int i=2;
        if (fvBeans != null) {
            try {
                pstm = conn.prepareStatement(sql);
                for (int x = 0; x < fvBeans.length; x++) {
                    // Binding starts at parameter 2 for each bean, because parameter 1 (Id) is set
                    // last, once the id has been decided.
                    i=2;
                    pstm.setString(i++, fvBeans[x].getRuleName() );
                    pstm.setInt(i++, fvBeans[x].getRuleType());
                    pstm.setString(i++, fvBeans[x].getErrorAlertMsg() );
                    pstm.setInt(i++,fvBeans[x].getApplyFieldType());
                    pstm.setString(i++,fvBeans[x].getExpression());
                    pstm.setString(i++, fvBeans[x].getParameterNames());
                    pstm.setString(i++, fvBeans[x].getGrammar());
                    // ImportSource is derived from the rule's id in the source database, through
                    // the inherited getImportSource.
                    pstm.setString(i++, getImportSource(fvBeans[x].getId()) );
                    // With isKeepId the source id is reused. Otherwise a new id is taken from
                    // getFieldVerifyMaxId, and -1 aborts with an exception. Rows inserted earlier
                    // in the loop are not undone by this method.
                    if(isKeepId){
                      id = fvBeans[x].getId();
                    }else{
                      id = getFieldVerifyMaxId();
                       if (id == -1) {
                           throw new Exception("获取最大Id值错误");

                       }
                    }
                    pstm.setInt(1, id);
                    pstm.execute();
                }
            }
            finally {
                // The statement is closed whether the loop finishes or throws.
                ConnectionManager.close(pstm);
            }
        }


    }


     protected String getAddFieldVerifySql(){
           // Eight columns with no ImportSource. Parameter 1 is the Id.
           return "Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType,Expression,ParameterList,Grammar) values(?,?,?,?,?,?,?,?)";
       }


       /**
        * 添加一条字段校验规则
        * @param fvBean FieldVerifyBean
        * @return int
        */
       public int addFieldVerify(FieldVerifyBean fvBean) {
           PreparedStatement pstm = null;
           try {
               int id = -1;
               pstm = conn.prepareStatement(getAddFieldVerifySql());
               pstm.setString(2, fvBean.getRuleName());
               pstm.setInt(3, fvBean.getRuleType());
               pstm.setString(4, fvBean.getErrorAlertMsg());
               pstm.setInt(5, fvBean.getApplyFieldType());
               pstm.setString(6, fvBean.getExpression());
               pstm.setString(7, fvBean.getParameterNames());
               pstm.setString( 8,fvBean.getGrammar());
               // A -1 id returns -1 before execution. The finally block still closes the
               // statement.
               id = getFieldVerifyMaxId();
               if (id == -1) { //出错现象
                   return -1;
               }
               pstm.setInt( 1,id);
               pstm.execute();
           }
           catch (Exception e) {
               e.printStackTrace();
               return -1;
           }
           finally {
               ConnectionManager.close(pstm);
           }
           // 0 signals success; the new id itself is not returned.
           return 0;

       }


        /**
         * 更改Id为fvBean.getId()的字段校验规则
         * @param fvBean FieldVerifyBean
         * @return int
         */
        public int modifyFieldVerify(FieldVerifyBean fvBean) {
            PreparedStatement pstm = null;
            try {
                pstm = conn.prepareStatement(
                "update FieldVerifyDefine_sys set RuleName=?,RuleType=?,ErrorAlertMsg=?,ApplyFieldType=?,Expression =?,ParameterList=?,Grammar=? where Id=?");
                pstm.setString(1, fvBean.getRuleName());
                pstm.setInt(2, fvBean.getRuleType());
                pstm.setString(3, fvBean.getErrorAlertMsg());
                pstm.setInt(4, fvBean.getApplyFieldType());
                pstm.setString(5, fvBean.getExpression());
                pstm.setString(6, fvBean.getParameterNames());
                pstm.setString( 7,fvBean.getGrammar());
                pstm.setInt(8, fvBean.getId());
                // The result is 0 even when no row has the given Id, because the affected-row
                // count is not checked.
                pstm.execute();
            }
            catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            finally {
                ConnectionManager.close(pstm);
            }
            return 0;

        }

    /**
     * 获取得到有明细的查询
     * @param id int
     * @return String
     */
    protected String getgetCustomTempQuerySql(int id){
        // The outer joins keep input rows that have no matching template field or list item; those
        // columns come back null. The id is appended directly to the SQL.
        String sql =
                "select c.Id, c.SeqId, a.Temp_Id,a.Id as tempField_Id,a.DisChinaName,b.List_Id,b.ListFieldId,b.ListItemName from QueryAssisInput_sys c left outer join templatefielddefine_sys a on c.Temp_ID=a.Temp_Id and c.TemplateField_Id=a.Id left outer join ListItemDefine_sys b on c.List_Id=b.List_Id and c.ListField_Id=b.ListFieldId where c.Id=";
        sql+=id;
        return sql;
    }
}
