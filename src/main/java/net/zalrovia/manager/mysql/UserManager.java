/*
 * Builds MySQL-specific SQL for user management: an insert that numbers the new user itself, a
 * count that tests whether an operator may administer a user, and paged user listings.
 * getUserByAdmin turns the operator's admin hierarchy codes into prefix filters on the
 * organization hierarchy. It runs a count query and then a LIMIT-paged select on the inherited
 * connection `conn`, and returns both results in a PageObjectBean. generateSqlCondition produces a
 * fragment that begins with " and", so it can be appended to a where clause, as the sqlCondition
 * argument is.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;

public class UserManager extends net.zalrovia.manager.UserManager {

	protected String addUserSql(){
		// The new UserId is max(UserId)+1, computed inside the same insert-select, and IFNULL
		// makes the first user on an empty table get 1. The statement has 16 placeholders,
		// starting at LoginId, and createTime is filled by Now().
		return "insert into systemuser (UserId, LoginId,Password, Name, Sex, Organizeid, organizeFullName," +
				"contact, userType, email, officePhone, mobile, expireDate, creator, createTime," +
				"AdminRightBit,AdminRange, description) select IFNULL(max(UserId),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,Now(),?,?,? from systemuser";
	}
	
	/**
	 * Returns the database's current-time function as SQL text, for embedding in generated
	 * statements.
	 */
	protected String getDateBySqlFn(){
		return "NOW()";
	}
	
	@Override
	protected String getCanAdminSql(Operator op, String userId){
		String rangeSql="";
		String sql=null;
		
		if(!op.isSuperAdminUser())
			rangeSql=" AND b.organizeId in("+op.getAdminRange()+")";
		// Counts rows where organization b's hierarchy is a prefix of the target user's
		// organization hierarchy, so a non-zero count means the user sits in b's subtree. For
		// non-super admins, b is limited to the operator's admin range.
		sql="SELECT count(*) FROM systemuser c, organization b, organization a WHERE " +
				"b.hierarchy = LEFT(a.hierarchy, LENGTH(b.hierarchy))" +
				rangeSql +" and c.userid= '"+escapeSql(userId)+"' and c.organizeId = a.organizeId";

		return sql;
	}
	
	public PageObjectBean getUserByAdmin(Operator op,
			String orgId,int pageNum,int pageSize) {

		return getUserByAdmin(op,orgId,pageNum,pageSize,"");
	}
	
	protected PageObjectBean getUserByAdmin(Operator op,
			String orgId,int pageNum,int pageSize,String sqlCondition) {
		User users[]=null;
		PageObjectBean pob=new PageObjectBean();
		String sql=null;
		String sqlCount=null;
		int startPos=0; //数据显示的起始位置
		PreparedStatement smt = null;
		ResultSet rs=null;
		ArrayList userList=new ArrayList();
		StringBuffer rangeSql=null;
		// A null or whitespace-only orgId means no organization filter, and then no parameter is
		// bound.
		boolean isOrgCondition=orgId!=null && !orgId.trim().equals("");

		// A non-positive pageSize falls back to 12. For example, pageNum 3 with size 12 gives
		// startPos 24, and a pageNum below 1 leaves startPos at 0.
		if(pageSize<=0)
			pageSize=12;

		if (pageNum >= 1)
			startPos = (pageNum - 1) * pageSize;
		// 如果数据显示的起始行数小于0，则将起始行数重置为0
		if (startPos < 0)
			startPos = 0;
		
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
			
		// Returns null rather than an empty bean when the operator has no admin range, or is not a
		// super admin and has no hierarchy codes.
		if(!op.isHaveAdminRange() || (!op.isSuperAdminUser() && op.getAdminHierarchy()==null) )
			return null;
		
		//超级管理员不添加条件
		if(!op.isSuperAdminUser()){
			rangeSql=new StringBuffer();
			String[] arrTemp=op.getAdminHierarchy();

			// Each hierarchy code becomes a prefix test on c.hierarchy. For example, codes "001"
			// and "002005" yield " and( left(c.hierarchy,3)='001' or
			// left(c.hierarchy,6)='002005')", while a single code gets " and" with no parentheses.
			for(int i=0;i<arrTemp.length;i++){
				if(rangeSql.length()>0)
					rangeSql.append(" or ");
	
				rangeSql.append(" left(c.hierarchy,").append(arrTemp[i].length()).
					append(")='").append(arrTemp[i]).append("'");

			}

			// An empty code array leaves the buffer empty, and the method returns null.
			if(rangeSql.length()<=0)
				return null;

			if(arrTemp.length==1)
				rangeSql.insert(0," and");
			else{
				rangeSql.insert(0," and(").append(")");
			}
		}
			
		if(isOrgCondition){
			//超级管理员
			if(op.isSuperAdminUser()){
				// Lists users of the chosen organization and every descendant, found by hierarchy
				// prefix, and skips usertype -1. The non-super branch below also applies the range
				// filter and leaves out the operator's own login.
				sql="select a.* from SystemUser a, organization b,organization c where " +
						"b.organizeId=?"+
						" and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))" +
						" and a.organizeId=c.organizeId and a.usertype<>-1"+sqlCondition+
						" order by c.hierarchy,a.displayOrder, a.userId limit "+
						startPos+","+pageSize;
				
				sqlCount="select count(*) from SystemUser a, organization b,organization c where " +
						"b.organizeId=?"+
						" and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))" +
						" and a.organizeId=c.organizeId and a.usertype<>-1"+sqlCondition;
			}
			else{
				sql="select a.* from SystemUser a, organization c,organization d where " +
						"d.organizeId=?"+rangeSql.toString()+
						" and d.hierarchy = LEFT(c.hierarchy, LENGTH(d.hierarchy))" +
						" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'"+op.getUserId()+"'"+sqlCondition+
						" order by c.hierarchy,a.displayOrder, a.userId limit "+
						startPos+","+pageSize;
				
				sqlCount="select count(*) from SystemUser a, organization c,organization d where " +
						"d.organizeId=?"+rangeSql.toString()+
						" and d.hierarchy = LEFT(c.hierarchy, LENGTH(d.hierarchy))" +
						" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'"+op.getUserId()+"'"+sqlCondition;
			}
		}
		//查找范围内的所有用户
		else{
			if(op.isSuperAdminUser()){
				// A super admin with no organization filter sees every user except usertype -1,
				// ordered without the organization join.
				sql="select a.* from SystemUser a where a.usertype<>-1 "+sqlCondition+
						" order by a.displayOrder, a.userId limit "+
						startPos+","+pageSize;
				
				sqlCount="select count(*) from SystemUser a where a.usertype<>-1"+sqlCondition;
			}
			else{
				sql="select a.* from SystemUser a, organization c where a.organizeId=c.organizeId " +
					rangeSql.toString()+" and a.usertype<>-1 and a.loginid<>'"+op.getUserId()+"'"+sqlCondition+
					" order by c.hierarchy,a.displayOrder, a.userId limit "+
					startPos+","+pageSize;

				sqlCount="select count(*) from SystemUser a, organization c where a.organizeId=c.organizeId" +
					rangeSql.toString()+" and a.usertype<>-1 and a.loginid<>'"+op.getUserId()+"'"+sqlCondition;
			}
		}

		try{
			// Both queries share the single placeholder, bound only when an organization filter
			// exists. The count's result set and statement are closed before the variables are
			// reused for the page query.
			smt=conn.prepareStatement(sqlCount);
			if(isOrgCondition)
				smt.setString(1, orgId);
			
			rs=smt.executeQuery();
			if(rs.next())
				pob.setTotalRecordCount(rs.getInt(1));
			ConnectionManager.close(rs);
			rs=null;
			ConnectionManager.close(smt);
			smt=null;
			
			smt=conn.prepareStatement(sql);
			if(isOrgCondition)
				smt.setString(1, orgId);
			rs=smt.executeQuery();
			while(rs.next())
				userList.add(getUserInfoFromResultSet(rs));
		}
		catch (Exception ex) {
			// Errors are only printed, and the bean is still returned with whatever count and rows
			// were read before the failure.
			ex.printStackTrace();
		}
		finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// With no rows, the list object stays null rather than an empty array.
		if(userList.size()>0){
			users=new User[userList.size()];
			users=(User[])userList.toArray(users);
		}

		pob.setListObject(users);
		return pob;
	}
	
	/**
	 * Reads optional filters from the map, whose values must be the cast types. userTypeValue
	 * requires all of its bits, so 6 gives "(a.userType & 6)=6". A userState of -1 selects expired
	 * users, while any other state also requires the user not to have expired. Any non-null
	 * isAnonymouse excludes users with bit 2 set.
	 */
	protected String generateSqlCondition(Map searchFields){
		StringBuffer bfSqlCondition=new StringBuffer();
		String userName = (String) searchFields.get("userName");
		String loginId = (String) searchFields.get("loginId");
		Integer userTypeValue = (Integer) searchFields.get("userTypeValue");
		Integer userState = (Integer) searchFields.get("userState");
		String isAnonymouse = (String) searchFields.get("isAnonymouse");
		int intUserType=0;
		int intUserState=0;

		if(userName!=null) {
			bfSqlCondition.append(" and a.Name like '%").append(escapeSql(userName)).append("%'");
		}

		if(loginId!=null) {
			bfSqlCondition.append(" and a.LoginId like '%").append(escapeSql(loginId)).append("%'");
		}
		// 加入用户类型
		if(userTypeValue!=null){
			intUserType=userTypeValue.intValue();
			
			bfSqlCondition.append(" and (a.userType & ")
				.append(intUserType).append(")=").append(intUserType);			
		}

		//加入用户是否已经被禁止的条件
		if(userState!=null){
			intUserState=userState.intValue();
			
			if(intUserState==-1){
				bfSqlCondition.append(" and not isNull(a.expireDate) and a.expireDate<Now()");
			}
			else{
				bfSqlCondition.append(" and a.state=").append(intUserState).append(" and (isNull(a.expireDate) or a.expireDate>=Now())");
			}
		}
			
		//如果是查找非匿名用户，则加如下过滤条件		AND (userType & 2)=0
		if(isAnonymouse!=null){
			bfSqlCondition.append(" and (a.userType & 2)=0");
		}
		
		return bfSqlCondition.toString();
	}

	// 转义MySQL字符串字面量中的反斜杠和单引号
	private static String escapeSql(String value){
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Date values are bound as plain strings, which leaves the conversion to the database.
	 */
	public void setDateFieldValue(PreparedStatement ps,int index,String value) throws Exception{
		ps.setString(index, value);
	}
}
