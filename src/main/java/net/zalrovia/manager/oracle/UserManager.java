/*
 * Oracle-specific user manager that supplies SQL fragments (user insert, current-date function,
 * admin-permission count) and a paged, permission-scoped user listing, all running on the
 * inherited conn connection. The paged listing turns the operator's admin hierarchies into a
 * prefix filter, picks one of four queries by whether an organization id is given and whether the
 * operator is a super admin, counts the matches, then fetches one rownum window.
 * generateSqlCondition builds the extra " and ..." clause that the five-argument getUserByAdmin
 * appends to both the count and the select.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * this	class	is	used for oracle database operation	process.
 */
public class UserManager extends net.zalrovia.manager.UserManager {

    /**
     * The new UserId is computed inside the insert as the table's current maximum plus one, with
     * NVL giving 1 on an empty table; the placeholders bind, in order, the columns from LoginId to
     * description.
     */
    protected String addUserSql(){
        return "insert into systemuser (UserId, LoginId,Password, Name, Sex, Organizeid, organizeFullName,contact, userType, email, officePhone, mobile, expireDate, creator,AdminRightBit,AdminRange, description) select NVL(max(UserId),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from systemuser";
    }

    /**
     * 获取数据库日期及时间的SQL函数
     * 
     * @return
     */
    protected String getDateBySqlFn() {
        // Returned as a bare expression so callers can embed the database's current date and time
        // directly in SQL text.
        return "SysDate";
    }

    /**
     * The count is nonzero when user userId sits in an organization a whose hierarchy begins with
     * the hierarchy of some organization b, for example b "001" and a "001002".
     */
    protected String getCanAdminSql(Operator op,String userId){
        String rangeSql = "";
        String sql = null;
        // For a non-super admin, b is further limited to the operator's admin range, which is
        // pasted in as the contents of an IN list.
        if(!op.isSuperAdminUser())
            rangeSql = new StringBuilder(" AND b.organizeId in(").append(op.getAdminRange()).append(")").toString();
        sql = new StringBuilder("SELECT count(*) FROM systemuser c, organization b, organization a WHERE b.hierarchy = substr(a.hierarchy, 0,LENGTH(b.hierarchy))").append(rangeSql)
            .append(" and c.userid= '").append(userId == null ? "" : userId.trim().replace("'", "''")).append("' and c.organizeId = a.organizeId").toString();
        return sql;
    }

    /**
     * 根据组织管理权限取得用户信息（不包括名称为匿名的用户）
     * @param op 操作员
     * @param orgId 组织Id
     * @param pageNumber 要取得的页数
     * @param pageSize 每页显示的记录数目
     * @return the page info bean has been find out
     */
    public PageObjectBean getUserByAdmin(Operator op,String orgId,int pageNumber,int pageSize) {
        // Passes an empty condition, so only the permission scope and the organization filter
        // apply.
        return this.getUserByAdmin(op, orgId, pageNumber, pageSize, "");
    }

    protected PageObjectBean getUserByAdmin(Operator op,String orgId,int pageNum,int pageSize,String sqlCondition){
        User[] users = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = null;
        int startPos = 0;
        PreparedStatement smt= null;
        ResultSet rs = null;
        ArrayList userList = new ArrayList();
        StringBuffer rangeSql = null;

        // A page size of zero or less falls back to 12; for page 3 with size 12, startPos is 24
        // and rows 25 to 36 are returned.
        if(pageSize <= 0) pageSize = 12;
        if(pageNum >= 1) startPos = (pageNum-1)*pageSize;
        if(startPos < 0) startPos = 0;
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);

        // Returns null instead of an empty bean when the operator has no admin rights, or is not a
        // super admin and has no hierarchy list.
        if(!op.isHaveAdminRange()) return null;//当前操作员没有管理权限
        if(!op.isSuperAdminUser()&&(op.getAdminHierarchy() == null)) return null;

        //根据管理范围生成SQL条件
        if(!op.isSuperAdminUser()){
            rangeSql = new StringBuffer();
            String[] arrTemp = op.getAdminHierarchy();
            // Each admin hierarchy becomes a prefix test on c.hierarchy; "001" and "002" give "
            // and( substr(c.hierarchy,0,3)='001' or  substr(c.hierarchy,0,3)='002')".
            for(int i=0;i<arrTemp.length;i++)
            {
                if(rangeSql.length() > 0) rangeSql.append(" or ");
                rangeSql.append(new StringBuilder(" substr(c.hierarchy,0,").append(arrTemp[i].length()).append(")='")
                    .append(arrTemp[i]).append("'").toString());
            }
            // An empty hierarchy array yields no filter, so the method returns null rather than
            // listing users unscoped.
            if(rangeSql.length() <= 0) return null;
            if(arrTemp.length == 1) rangeSql.insert(0," and");
            else rangeSql.insert(0," and(").append(")");
        }
        // When true, the first placeholder of both the count and the page query is bound to the
        // trimmed orgId.
        boolean byOrg = (orgId != null) && !orgId.trim().equals("");
        if(byOrg){
            if(op.isSuperAdminUser()){
                // Super admin with an organization: users of that organization and of every
                // organization whose hierarchy starts with its hierarchy, excluding userType -1.
                sql = new StringBuilder("select a.* from SystemUser a, organization b,organization c where b.organizeId=")
                    .append("?").append(" and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))")
                    .append(" and a.organizeId=c.organizeId and a.usertype<>-1").append(sqlCondition)
                    .append(" order by c.hierarchy,a.displayOrder, a.userId").toString();
                sqlCount = new StringBuilder("select count(*) from SystemUser a, organization b,organization c where b.organizeId=")
                    .append("?").append(" and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))")
                    .append(" and a.organizeId=c.organizeId and a.usertype<>-1").append(sqlCondition).toString();
            }else{
                // A non-super admin also gets the hierarchy range filter on c and never sees the
                // row whose loginid equals the operator's user id.
                sql = new StringBuilder("select a.* from SystemUser a, organization c,organization d where d.organizeId=")
                    .append("?").append(rangeSql.toString()).append(" and d.hierarchy = substr(c.hierarchy,0,LENGTH(d.hierarchy))")
                    .append(" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'")
                    .append(op.getUserId()).append("'").append(sqlCondition).append(" order by c.hierarchy,a.displayOrder, a.userId").toString();
                sqlCount = new StringBuilder("select count(*) from SystemUser a, organization c,organization d where d.organizeId=")
                    .append("?").append(rangeSql.toString()).append(" and d.hierarchy = substr(c.hierarchy,0,LENGTH(d.hierarchy))")
                    .append(" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'")
                    .append(op.getUserId()).append("'").append(sqlCondition).toString();
            }
        }else{
            if(op.isSuperAdminUser()){
                 // With no organization, a super admin sees every user except userType -1, ordered
                 // by displayOrder and userId.
                 sql = new StringBuilder("select a.* from SystemUser a where a.usertype<>-1 ").append(sqlCondition)
                     .append(" order by a.displayOrder, a.userId").toString();
                 sqlCount = new StringBuilder("select count(*) from SystemUser a where a.usertype<>-1")
                     .append(sqlCondition).toString();
            }else{
                sql = new StringBuilder("select a.* from SystemUser a, organization c where a.organizeId=c.organizeId ")
                    .append(rangeSql.toString()).append(" and a.usertype<>-1 and a.loginid<>'").append(op.getUserId()).append("'")
                    .append(sqlCondition).append(" order by c.hierarchy,a.displayOrder, a.userId").toString();
                sqlCount = new StringBuilder("select count(*) from SystemUser a, organization c where a.organizeId=c.organizeId")
                    .append(rangeSql.toString()).append(" and a.usertype<>-1 and a.loginid<>'").append(op.getUserId()).append("'")
                    .append(sqlCondition).toString();
            }
        }

        // The ordered query is numbered with rownum in an inner select and filtered on the alias
        // outside, because filtering rownum greater than a value directly in Oracle returns no
        // rows.
        sql = new StringBuilder("select a.* from (select rownum as row_Num, t.* from (")
            .append(sql).append(") t) a where row_Num>")
            .append(startPos).append(" and row_Num<=").append(startPos+pageSize).toString();
        try{
            // The total count runs first and is stored on the bean; any exception is printed and
            // the bean still returns with whatever was read.
            smt = conn.prepareStatement(sqlCount);
            if(byOrg) smt.setString(1, orgId.trim());
            rs = smt.executeQuery();
            if(rs.next()) pob.setTotalRecordCount(rs.getInt(1));
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            rs = null;
            smt = conn.prepareStatement(sql);
            if(byOrg) smt.setString(1, orgId.trim());
            rs = smt.executeQuery();
            while(rs.next()){
                userList.add(getUserInfoFromResultSet(rs));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // With no rows, users stays null, so the bean's list object is null rather than an empty
        // array.
        if(userList.size() > 0){
            users = new User[userList.size()];
            users = (User[])userList.toArray(users);
        }

        pob.setListObject(users);
        return pob;
    }

    /**
     * Each present key adds one " and" term and absent keys are skipped, so an empty map gives "".
     * The map values must be String or Integer as the casts expect.
     */
    protected String generateSqlCondition(Map searchFields){
        StringBuffer bfSqlCondition = new StringBuffer();
        String userName = (String)searchFields.get("userName");
        String loginId = (String)searchFields.get("loginId");
        Integer userTypeValue = (Integer)searchFields.get("userTypeValue");
        Integer userState = (Integer)searchFields.get("userState");
        String isAnonymouse = (String)searchFields.get("isAnonymouse");
        int intUserType = 0;
        int intUserState = 0;


        // 单引号转义，防止SQL注入
        if(userName != null) bfSqlCondition.append(new StringBuilder(" and a.Name like '%").append(userName.replace("'", "''")).append("%'").toString());
        if(loginId != null) bfSqlCondition.append(new StringBuilder(" and a.LoginId like '%").append(loginId.replace("'", "''")).append("%'").toString());
        if(userTypeValue != null){
            intUserType = userTypeValue.intValue();
            // A bit-mask test: a value of 6 keeps only users whose userType has both bit 2 and bit
            // 4 set.
            bfSqlCondition.append(new StringBuilder(" and (a.userType & ").append(intUserType).append(")=").append(intUserType).toString());
        }
        if(userState != null){
            intUserState = userState.intValue();
            // State -1 selects users with an expiry date in the past; any other state requires an
            // equal state and an expiry that is unset or not yet past.
            if(intUserState == -1) bfSqlCondition.append(" and not isNull(a.expireDate) and a.expireDate<Now()");
            else bfSqlCondition.append(new StringBuilder(" and a.state=").append(intUserState).append(" and (isNull(a.expireDate) or a.expireDate>=Now())").toString());
        }
        // Any non-null value excludes users whose userType has bit 2 set, whatever the string
        // says.
        if(isAnonymouse != null) bfSqlCondition.append(" and (a.userType & 2)=0");
        return bfSqlCondition.toString();
    }

    public void setDateFieldValue(PreparedStatement ps, int parameterIndex, String dataStr) throws Exception{
        // The string is parsed by StringTools.stringToDate and bound as an SQL date at the given
        // placeholder.
        ps.setDate(parameterIndex,StringTools.stringToDate(dataStr));
    }
}
