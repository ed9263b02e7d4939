/*
 * Reads and writes user accounts in the SystemUser table and the role, right, mail and function
 * tables linked to it, all over the inherited conn connection. getInstance loads a
 * database-specific subclass by name. That subclass supplies the dialect parts: insert SQL, date
 * binding, the admin-range query, paged searches, search conditions and the current-date SQL
 * function. Each public method opens its own statement and closes it and its result set through
 * ConnectionManager. Most print exceptions and report failure as -1, null or false rather than
 * throwing. Passwords are stored as StringTools.encoder(password, loginId), so addUser,
 * emptyPassWord and sysLogin depend on that same pairing.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.A_Role;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.Role;
import net.sylaria.util.StringTools;

public abstract class UserManager extends A_DbManager {
	/**
	 * Stored as the creator when addUser gets a null or blank creator.
	 */
	private static final String ANONYMOUS = "anonymous";
	/**
	 * Used as the password for new users given none and for resets by emptyPassWord; it is always
	 * encoded with the login id before storage.
	 */
	private static final String DEFAULT_PASSWORD = "000000";

	protected UserManager() {

	}

	/**
	 * A null type makes the overload fall back to DEFAULT_DATABASE.
	 */
	public static UserManager getInstance() {
		return getInstance(null);

	}

	public static UserManager getInstance(String db_Type) {
		UserManager um = null;
		String pkName = db_Type;

		try {
			if (pkName == null)
				pkName = DEFAULT_DATABASE;

			// The class name is built from the type, so a type "x" loads
			// net.zalrovia.manager.x.UserManager. A missing class or any other failure is only
			// printed, and the method returns null.
			um = (UserManager) Class.forName(
					"net.zalrovia.manager." + pkName + ".UserManager")
					.newInstance();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return um;

	}

	/**
	 * 根据具体不同的数据库返回的不同插入sql语句。
	 * 
	 * @return
	 */
	protected abstract String addUserSql();

	/**
	 * Returns 0 on success, -2 when the LoginId already exists (nothing is inserted), and -1 on
	 * any exception; the duplicate check and the insert are separate statements.
	 */
	public int addUser(User aUser) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int stateCode = 0;

		int i = 1;

		try {
			ps = conn.prepareStatement("select count(*) from SystemUser where LoginId=?");
			ps.setString(1, aUser.getLoginid());
			rs = ps.executeQuery();

			if (rs.next()) {
				if (rs.getInt(1) > 0)
					stateCode = -2;

			}
			// The first statement is closed here because ps is reassigned below and the finally
			// block only closes the insert statement.
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

			if (stateCode != 0) {
				return stateCode;
			}

			// addUserSql must declare 16 placeholders in exactly the order bound below, from login
			// id through description; i advances once per bind.
			ps = conn.prepareStatement(addUserSql());

			ps.setString(i++, aUser.getLoginid());

			// A null or empty password falls back to DEFAULT_PASSWORD; either way the login id is
			// passed to the encoder, so the same password gives different stored values for
			// different logins.
			if (aUser.getPassword() != null && !aUser.getPassword().equals(""))
				ps.setString(i++,
						StringTools.encoder(aUser.getPassword(),
								aUser.getLoginid()));
			else
				ps.setString(i++,
						StringTools.encoder(DEFAULT_PASSWORD,
								aUser.getLoginid()));

			ps.setString(i++, aUser.getName());
			ps.setInt(i++, aUser.getSex());
			ps.setInt(i++, aUser.getOrganizeid());

			ps.setString(i++, StringTools.ifNull(aUser.getOrganizeFullName()));

			ps.setString(i++, StringTools.ifNull(aUser.getContact()));
			ps.setInt(i++, aUser.getUserType());
			ps.setString(i++, StringTools.ifNull(aUser.getEmail()));
			ps.setString(i++, StringTools.ifNull(aUser.getOfficePhone()));
			ps.setString(i++, StringTools.ifNull(aUser.getMobile()));

			// A null or empty expiry date is stored as SQL NULL, which sysLogin treats as never
			// expiring; otherwise the subclass converts the string.
			if (aUser.getExpireDate() == null || aUser.getExpireDate().equals(""))
				ps.setNull(i++, Types.DATE);
			else
				setDateFieldValue(ps, i++, aUser.getExpireDate());

			if (aUser.getCreator() == null || aUser.getCreator().trim().equals(""))
				ps.setString(i++, ANONYMOUS);
			else
				ps.setString(i++, aUser.getCreator());

			ps.setInt(i++, aUser.getAdminRightBit());
			ps.setString(i++, StringTools.ifNull(aUser.getAdminRange()));
			// The last bind uses i without incrementing, so i ends at 16.
			ps.setString(i, StringTools.ifNull(aUser.getDescription()));

			ps.execute();

		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);

		}

		return stateCode;
	}

	/**
	 * Updates profile, state and admin fields for the row whose userId is appended to the SQL;
	 * LoginId, password, creator and organization full name are left as they are. Returns 0 or -1.
	 */
	public int updateUser(User aUser) {
		int stateCode = 0;
		String sql = "update systemuser set Name=?, Sex=?, Organizeid=?, contact=?, "
				+ "userType=?, email=?, officePhone=?, mobile=?, expireDate=?, state=?, "
				+ "AdminRightBit=?,AdminRange=?, description=? where userId="
				+ aUser.getUserid();

		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, aUser.getName());
			ps.setInt(2, aUser.getSex());
			ps.setInt(3, aUser.getOrganizeid());
			ps.setString(4, StringTools.ifNull(aUser.getContact()));
			ps.setInt(5, aUser.getUserType());
			ps.setString(6, StringTools.ifNull(aUser.getEmail()));
			ps.setString(7, StringTools.ifNull(aUser.getOfficePhone()));
			ps.setString(8, StringTools.ifNull(aUser.getMobile()));

			if (aUser.getExpireDate() == null || aUser.getExpireDate().equals(""))
				ps.setNull(9, Types.DATE);
			else
				setDateFieldValue(ps, 9, aUser.getExpireDate());

			// State is only written here; addUser does not bind it.
			ps.setInt(10, aUser.getState());
			ps.setInt(11, aUser.getAdminRightBit());
			ps.setString(12, StringTools.ifNull(aUser.getAdminRange()));
			ps.setString(13, StringTools.ifNull(aUser.getDescription()));

			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		}

		ConnectionManager.close(ps);

		return stateCode;

	}

	/**
	 * 根据不同的数据库类型来设置，数据库日期字段的值。
	 * 
	 * @param ps
	 * @param index
	 * @param dateValue
	 * @throws Exception
	 */
	public abstract void setDateFieldValue(PreparedStatement ps, int index,
			String dateValue) throws Exception;

	/**
	 * Setting bit 0 of userType (for example 2 | 1 = 3) is what lets sysLogin accept the account.
	 * Unlike the sibling methods, a failure is rethrown as a RuntimeException after the statement
	 * is closed.
	 */
	public void setToAdminUser(String loginId, int adminRightBit,
			String AdminRange, int userType) {
		String sql = "update systemuser set adminRightBit=?, AdminRange=?, userType=? where "
				+ "loginID=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, adminRightBit);
			ps.setString(2, StringTools.ifNull(AdminRange));
			ps.setInt(3, (userType | 1));
			ps.setString(4, loginId);

			ps.execute();

		} catch (Exception ex) {
			ex.printStackTrace();
			ConnectionManager.close(ps);
			throw new RuntimeException(ex);
		}

		ConnectionManager.close(ps);
	}

	/**
	 * The adminRightBit and AdminRange arguments are not used: the rights are written as 0 and the
	 * range as NULL. The mask 0xffffffe clears bit 0 (3 becomes 2) and, being 28 bits wide, also
	 * clears bits 28 and above.
	 */
	public void revokeAdminUser(String loginId, int adminRightBit,
			String AdminRange, int userType) {
		String sql = "update systemuser set adminRightBit=?, AdminRange=?, userType=? where "
				+ "loginID=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, 0);
			ps.setNull(2, Types.VARCHAR);
			ps.setInt(3, userType & 0xffffffe);
			ps.setString(4, loginId);

			ps.execute();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConnectionManager.close(ps);
	}

	/**
	 * Sets bit 1 of userType (1 | 2 = 3), moves the user to orgId and records the operator's user
	 * id as creator; errors are only printed.
	 */
	public void setToInnerUser(String loginId, Operator op, int orgId,
			int userType) {
		String sql = "update systemuser set creator=?, userType=?,organizeId=? where "
				+ "loginID=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, op.getUserId());
			ps.setInt(2, (userType | 2));
			ps.setInt(3, orgId);
			ps.setString(4, loginId);

			ps.execute();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConnectionManager.close(ps);
	}

	/**
	 * 检查该操作人员能否管理指定的用户帐号。
	 * 
	 * @param op
	 * @param adminUser
	 *            - 指定的用户帐号
	 * @return
	 */
	public boolean isCanAdmin(Operator op, String adminUser) {
		boolean canAdmin = false;
		Statement smt = null;
		ResultSet rs = null;

		// Super admins pass without a query, and operators without an admin range are refused
		// without one.
		if (op.isSuperAdminUser())
			return true;

		if (!op.isHaveAdminRange())
			return false;

		try {
			smt = conn.createStatement();
			// The subclass query returns a count in column 1; any value above 0 grants access, and
			// a query error leaves the result false.
			rs = smt.executeQuery(getCanAdminSql(op, adminUser));

			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					canAdmin = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}

		return canAdmin;

	}

	/**
	 * 返回具体的判断操作人员能否管理指定的用户帐号的sql语句。 查询的结果如果大于0，则表示要管理的用户在该操作人员的管理范围内。
	 * 
	 * @param op
	 * @param adminUser
	 * @return
	 */
	protected abstract String getCanAdminSql(Operator op, String adminUser);

	/**
	 * Returns the first matching row, or null when none matches or the query fails.
	 */
	public User showUserInfo(int userId) {
		String sql = "select * from systemuser where userId=" + userId;
		return findUser(sql);

	}

	/**
	 * Returns null when the login id is unknown or the query fails.
	 */
	public User showUserInfo(String loginId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		User aUser = null;

		try {
			ps = conn.prepareStatement("select * from systemuser where loginId=?");
			ps.setString(1, loginId);
			rs = ps.executeQuery();

			if (rs.next()) {
				aUser = getUserInfoFromResultSet(rs);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

		}

		return aUser;
	}

	/**
	 * Splits on commas, trims each part, and strips one pair of surrounding single quotes while
	 * turning doubled quotes back into one, so " 'ab''c' ,x" becomes ab'c and x. An empty input
	 * yields a single empty id.
	 */
	private static String[] splitIdList(String ids) {
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			String v = parts[i].trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
				v = v.substring(1, v.length() - 1).replace("''", "'");
			parts[i] = v;
		}
		return parts;
	}

	/**
	 * Builds a comma-separated list of count question marks, for example 3 gives ?,?,? and 0 gives
	 * an empty string.
	 */
	private static String placeholders(int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Only the first row of the result is mapped.
	 */
	private User findUser(String sql) {
		Statement smt = null;
		ResultSet rs = null;
		User aUser = null;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				aUser = getUserInfoFromResultSet(rs);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}

		return aUser;
	}

	/**
	 * Maps the row the cursor is on without advancing it. Null strings become values from ifNull,
	 * except OfficePhone, which is copied as read; the password and display order are not copied.
	 */
	protected User getUserInfoFromResultSet(ResultSet rs) throws Exception {

		User aUser = new User();

		aUser.setUserid(rs.getInt("UserId"));
		aUser.setLoginid(StringTools.ifNull(rs.getString("loginId")));
		aUser.setName(StringTools.ifNull(rs.getString("name")));
		aUser.setSex(rs.getInt("sex"));
		aUser.setOrganizeid(rs.getInt("Organizeid"));
		aUser.setContact(StringTools.ifNull(rs.getString("contact")));
		aUser.setUserType(rs.getInt("UserType"));
		aUser.setEmail(StringTools.ifNull(rs.getString("email")));
		aUser.setOfficePhone(rs.getString("OfficePhone"));
		aUser.setMobile(StringTools.ifNull(rs.getString("mobile")));
		aUser.setExpireDate(StringTools.dateToString(
				rs.getDate("ExpireDate"), false));
		aUser.setLastlogintime(StringTools.dateToString(rs
				.getTimestamp("Lastlogintime")));
		aUser.setCreator(StringTools.ifNull(rs.getString("creator")));
		aUser.setCreateTime(StringTools.dateToString(rs
				.getDate("createTime")));
		aUser.setState(rs.getInt("state"));
		aUser.setAdminRightBit(rs.getInt("AdminRightBit"));
		aUser.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
		aUser.setDescription(StringTools.ifNull(rs.getString("description")));

		return aUser;

	}

	/**
	 * A page number of 0 is turned into 1, and the page size is fixed at 12.
	 */
	public PageObjectBean getUserByAdmin(Operator op, String orgId, int pageNum) {

		int curPageNum = pageNum;
		int curPageSize = 12;

		if (curPageNum == 0)
			curPageNum = 1;

		return getUserByAdmin(op, orgId, curPageNum, curPageSize);
	}

	public PageObjectBean getUserByAdmin(Operator op, String orgId) {

		int curPageNum = 1;
		int curPageSize = 12;

		return getUserByAdmin(op, orgId, curPageNum, curPageSize);
	}

	/**
	 * 设置当前的页码和每页的页面大小
	 * 
	 * @param op
	 * @param curPageNum
	 * @param curPageSize
	 * @return
	 */
	public abstract PageObjectBean getUserByAdmin(Operator op, String orgId,
			int curPageNum, int curPageSize);

	/**
	 * The subclass turns the search map into a SQL condition, which is then passed to the
	 * five-argument paged query.
	 */
	public PageObjectBean getUserByAdmin(Map searchFields, Operator op,
			String orgId, int pageNum, int pageSize) {
		return getUserByAdmin(op, orgId, pageNum, pageSize,
				generateSqlCondition(searchFields));
	}

	/**
	 * 设置当前的页码和每页的页面大小
	 * 
	 * @param op
	 * @param curPageNum
	 * @param curPageSize
	 * @return
	 */
	protected abstract PageObjectBean getUserByAdmin(Operator op, String orgId,
			int curPageNum, int curPageSize, String sqlCondition);

	/**
	 * 根据searchFields中的值，生以sql查询语句where字句
	 * 
	 * @param searchFields
	 * @return
	 */
	protected abstract String generateSqlCondition(Map searchFields);

	/**
	 * A negative orgId returns null without a query, and an organization with no users also yields
	 * null rather than an empty array.
	 */
	public User[] getUserByOrg(int orgId) {
		User[] users = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = new ArrayList();

		if (orgId < 0)
			return null;

		sql = "select * from systemuser where Organizeid =" + orgId
				+ " order by displayOrder,Organizeid";

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			while (rs.next()) {
				userList.add(getUserInfoFromResultSet(rs));
			}

			if (userList.size() > 0) {
				users = new User[userList.size()];

				users = (User[]) userList.toArray(users);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}

		return users;

	}

	/**
	 * 可以同时删除多个用户的信息，传入的是用户userId列表,该列表是通过逗号分割的字符串
	 * 
	 * @param userIds
	 * @return
	 */
	public int deleteUser(String userIds) {
		// Returns -2 for a null or empty list, -1 after rolling back on any failure, and 0 when
		// all five deletes commit.
		int stateCode = 0;

		if (userIds == null || userIds.equals(""))
			return -2;

		try {
			// With auto-commit off, the five deletes below succeed or roll back together.
			ConnectionManager.setAutoCommit(conn, false);

			String[] ids = splitIdList(userIds);
			String in = placeholders(ids.length);

			// The same ids are bound into every statement, matched against LoginId,
			// EntityIdentifier or UserId depending on the table; the two right tables are also
			// filtered on Entitytype=1.
			String[] sqls = new String[] {
					// 删除系统用户
					"delete from systemuser where LoginId in (" + in + ")",
					// 删除角色用户联系
					"delete from UserRoleDefine where LoginId in (" + in + ")",
					// 删除权限
					"delete from ResourceRightDefine where EntityIdentifier in ("
							+ in + ")" + " and Entitytype=" + 1,
					"delete from RoleMaintRightDefine where EntityIdentifier in ("
							+ in + ")" + " and Entitytype=" + 1,
					// 删除用户邮箱配置
					"delete from UserMailParameter_user where UserId in (" + in
							+ ")" };

			for (int s = 0; s < sqls.length; s++) {
				// The inner finally closes each statement even when a bind or execute throws,
				// before the outer catch rolls back.
				PreparedStatement ps = conn.prepareStatement(sqls[s]);
				try {
					for (int k = 0; k < ids.length; k++)
						ps.setString(k + 1, ids[k]);
					ps.executeUpdate();
				} finally {
					ConnectionManager.close(ps);
				}
			}

			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, true);

		} catch (Exception ex) {
			// Auto-commit is restored on both paths so later callers of the shared connection are
			// not left in a transaction.
			ConnectionManager.rollback(conn);
			ConnectionManager.setAutoCommit(conn, true);

			ex.printStackTrace();
			stateCode = -1;
		}

		return stateCode;
	}

	public int emptyPassWord(String userId) {
		String sql = "update systemUser set PassWord=? where userID=?";
		return doEmptyPassWord(sql, userId);
	}

	private int doEmptyPassWord(String sql, String userId) {
		PreparedStatement ps = null;
		int stateCode = 0;

		try {
			// The user is read first because the encoder needs the login id. A non-numeric id or
			// an unknown user throws, which gives -1 with no update.
			User aUser = showUserInfo(Integer.parseInt(userId));
			if (aUser == null)
				throw new Exception("该用户不存在");
			ps = conn.prepareStatement(sql);
			ps.setString(1, StringTools.encoder(DEFAULT_PASSWORD, aUser.getLoginid()));
			ps.setString(2, userId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		}

		ConnectionManager.close(ps);

		return stateCode;

	}

	/**
	 * Always returns an Operator whose message describes the outcome; only a successful login sets
	 * isCheck, the user fields and the roles. Checks run in order: user exists, password, bit 0 of
	 * userType, state, expiry.
	 */
	public Operator sysLogin(String loginId, String passWord) {
		Operator op = new Operator();

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;
		ArrayList roleList = null;
		boolean isValidLogin = true;
		Date expireDate = null;
		int userType = 0;

		try {
			sql = "select * from systemuser where LoginId=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, loginId);
			rs = ps.executeQuery();

			if (rs.next()) {

				// The typed password is encoded with the typed login id and compared to the stored
				// value.
				if (rs.getString("passWord").equals(
						StringTools.encoder(passWord, loginId))) {
					
					userType=rs.getInt("userType");
					
					// A userType without bit 0 is refused, for example 2 fails and 3 passes.
					if((userType & 1)!= 1){
						isValidLogin=false;
						op.setMessage("该用户不是系统管理用户");
						
					}

					if (isValidLogin && rs.getInt("state") == 0) {
						isValidLogin = false;
						op.setMessage("该帐号已经禁用");
					}

					// The assignment inside the condition reads the date once; a NULL expiry skips
					// the check.
					if (isValidLogin
							&& (expireDate = rs.getDate("expireDate")) != null) {

						Date dt = Calendar.getInstance().getTime();

						// The stored date has no time of day, so any moment later on the expiry
						// day already counts as after it and the login is refused.
						if (dt.after(expireDate)) {
							isValidLogin = false;
							op.setMessage("该帐号已经过期");
						}

					}

					if (isValidLogin) {
						op.setLoginTime(System.currentTimeMillis());
						op.setIsCheck(true);
						op.setUserId(rs.getString("LoginId"));
						op.setAttribute("currentuser", op.getUserId());

						op.setUserName(rs.getString("Name"));
						op.setAttribute("username", op.getUserName());

						op.setSex(rs.getInt("sex"));

						op.setUserOrgId(rs.getString("Organizeid"));

						op.setUserType(rs.getInt("UserType"));

						op.setAdminRightBit(rs.getInt("AdminRightbit"));
						op.setAdminRange(StringTools
								.ifNull(rs.getString("AdminRange")));

						// 设置登录用户的电子邮件
						op.setAttribute("Email",
								StringTools.ifNull(rs.getString("Email")));

						// 设置登录用户的办公电话号码
						op.setAttribute("OfficePhone",
								StringTools.ifNull(rs.getString("OfficePhone")));
						// 设置登录用户的手机
						op.setAttribute("Mobile",
								StringTools.ifNull(rs.getString("Mobile")));

						// The first result set and statement are closed before the variables are
						// reused; the finally block only closes the last ones.
						ConnectionManager.close(rs);
						ConnectionManager.close(ps);
						ps = conn
								.prepareStatement("select a.* from roleDefine a,userRoleDefine b where a.RoleId=b.RoleID and b.LoginId=?");
						ps.setString(1, op.getUserId());
						rs = ps.executeQuery();

						roleList = new ArrayList();

						while (rs.next())
							roleList
									.add(new Role(
											rs.getInt("RoleId") + "",
											StringTools.ifNull(rs
													.getString("RoleName")),
											StringTools.ifNull(rs
													.getString("SystemMark"))));

						// With no roles found, setRole is not called.
						if (roleList.size() > 0) {
							A_Role[] roles = new A_Role[roleList.size()];

							roles = (A_Role[]) roleList.toArray(roles);

							op.setRole(roles);
						}

						ConnectionManager.close(rs);
						ConnectionManager.close(ps);
						// The timestamp comes from the subclass's SQL function, so it is taken on
						// the database side.
						ps = conn.prepareStatement("update SystemUser set LastLoginTime="
								+ getDateBySqlFn() + " where LoginId=?");
						ps.setString(1, loginId);
						ps.execute();

						op.setMessage("成功登录");
					}
				} else
					op.setMessage("密码错误");

			} else
				op.setMessage("该用户不存在");

		} catch (Exception ex) {
			ex.printStackTrace();
			op.setMessage("登录认证时，数据库访问失败");

		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

		}

		return op;

	}

	protected abstract String getDateBySqlFn();

	/**
	 * 输入的格式如下：
	 * "displayOrder1,id1\r\ndisplayOrder2,id2\r\n........
	 * displayOrdern,idn"
	 * 
	 * @param sortInfo
	 */
	public void sortUser(String sortInfo) {
		// Each CRLF-separated line is split at its first comma into display order and userId, both
		// parsed in base 10, so "3,17\r\n1,18" gives user 17 order 3 and user 18 order 1. Lines
		// separated by a bare newline stay as one line and fail to parse. The first malformed line
		// throws, and the lines after it are not applied.
		PreparedStatement ps = null;

		String[] sortLists = sortInfo.split("\r\n");

		try {
			ps = conn.prepareStatement("update SystemUser set DisplayOrder=? where userId=?");

			for (int i = 0; i < sortLists.length; i++) {
				ps.setInt(1, Integer.parseInt(sortLists[i].substring(0,
						sortLists[i].indexOf(",")), 10));
				ps.setInt(2, Integer.parseInt(sortLists[i]
						.substring(sortLists[i].indexOf(",") + 1), 10));

				ps.execute();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConnectionManager.close(ps);

	}

	/**
	 * The ids are matched against LoginId. Returns null when nothing matches or when any step
	 * fails, for example a null list.
	 */
	public User[] getUserByIds(String userIds) {

		User[] users = null;
		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList userList = new ArrayList();

		try {
			String[] ids = splitIdList(userIds);
			sql = "select * from SystemUser where LoginId in("
					+ placeholders(ids.length) + ")";

			ps = conn.prepareStatement(sql);
			for (int k = 0; k < ids.length; k++)
				ps.setString(k + 1, ids[k]);
			rs = ps.executeQuery();

			while (rs.next()) {
				userList.add(getUserInfoFromResultSet(rs));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

		}

		if (userList.size() > 0) {
			users = new User[userList.size()];
			users = (User[]) userList.toArray(users);

		}

		return users;

	}

	/**
	 * 
	 * @param type
	 *            返回所有的系统功能。 如果type=-1，则返回所有的系统功能，否则只返回type的所有功能
	 * @return
	 */
	public SystemFunction[] getSystemFunction(int type) {
		SystemFunction[] functions = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList functionList = null;

		// A type of -1 selects every function; any other value filters on that type; both orders
		// are by DisplayOrder.
		if (type == -1)
			sql = "select * from SysItemDefine order by DisplayOrder";
		else
			sql = "select * from SysItemDefine where type=" + type
					+ " order by DisplayOrder";

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			functionList = new ArrayList();
			while (rs.next())
				functionList.add(new SystemFunction(rs.getString("Name"), rs
						.getInt("resId"), rs.getInt("bitValue"), rs
						.getInt("type"), rs.getString("Icon1"), rs
						.getString("Icon2"), rs.getString("Description")));

			// No rows gives null rather than an empty array.
			if (functionList.size() > 0) {
				functions = new SystemFunction[functionList.size()];
				functions = (SystemFunction[]) functionList.toArray(functions);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}

		return functions;
	}

	/**
	 * Sets a connection from ConnectionManager before any query, then tries a fixed login id with
	 * the default password and prints the resulting message.
	 */
	public static void main(String[] agrs) throws Exception {
		UserManager um = UserManager.getInstance();
		um.setConnection(ConnectionManager.getInstance().getConnection());

		Operator op = um.sysLogin("11", DEFAULT_PASSWORD);
		System.out.print(op.getMessage());
	}

}
