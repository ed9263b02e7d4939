/*
 * Routes admin requests by action name to handlers that list, search, view, add, modify and delete
 * users and clear passwords, and returns the name of the next view with results left as request
 * attributes. perform checks the session operator, opens one connection per action from
 * ConnectionManager, passes it to a private handler and closes it in finally. Handlers give that
 * connection to the UserManager and OrganizeManager singletons through setConnection before any
 * other call on them. Admin rights are int bit masks that an operator can only grant within its
 * own bits. Admin ranges are compared as maps keyed by organization ID through contains.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.common.SystemData;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/**
 * <p>
 * Description: 用户管理Action，依照用户的身份和权限不同，经由界面获得用户输入内容，
 * 连接DAO并管理业务逻辑，显示结果。
 * </p>
 *
 */
public class UserManagerAction extends Action {
    /**
     * 覆盖父类方法，根据用户请求的actionName管理业务逻辑,完成相关操作，只接受已经登录的系统管理员请求。
     * <ul>
     * <li>无权操作系统返回Message.view页面;</li>
     * <li>SystemMain.pfm根据用户权限转向相应的SystemMain.view页面;</li>
     * <li>UserManager.pfm 转向用户管理UserManager.view页面; </li>
     * <li>ListUser.pfm 转向用户管理列表页面ListUser.view;</li>
     * <li>ShowUserInfo.pfm 查看管理员账户资料ShowUserInformation.view;</li>
     * <li>ShowAddUser.pfm 显示添加用户ShowAddUser.view;</li>
     * <li>AddNewUser.pfm 添加新用户;</li>
     * <li>ShowModifyUser.pfm 显示修改用户账户资料ShowModifyUser.view;</li>
     * <li> ModifyUser.pfm 更新管理员账户资料;</li>
     * <li>DeleteUser.pfm 删除用户，返回用户列表ListUser.view;</li>
     * <li>EmptyPassword.pfm 重置用户秘密;</li>
     *</ul>
     */
    public String perform(ServletContext application,
                          HttpServletRequest request, HttpServletResponse response) throws
            Exception {
        String next = null; //下一个即将跳转的页面URL
        String actionName = this.getName(); //Action 名称
        HttpSession session = request.getSession();
        // The logged-in operator is read from the session under "user_Info"; every handler below
        // relies on it being non-null because of the check that follows.
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;
        // Passing needs an admin operator holding right bit 2: rights 6 (binary 110) pass, rights
        // 5 (binary 101) fail because 5 & 2 is 0. This return comes before the try, so no
        // connection is opened for a refused request.
        if (opt == null || !opt.isAdminUser() ||
            (opt.getAdminRightBit() & 2) != 2) {
            next = "Message.view";
            request.setAttribute("message", "当前用户没有操作权限");
            return next;
        }
        // Every branch except SystemMain.pfm opens its own connection. If no action name matches,
        // c_conn stays null and next stays null.
        try {
            if (actionName.equalsIgnoreCase("SystemMain.pfm")) { //根据用户权限显示相应界面
                next = "SystemMain.view";
            }
            else if (actionName.equalsIgnoreCase("UserManager.pfm")) { //缺省页面
                c_conn = ConnectionManager.getInstance().getConnection();
                next = userManagerMain(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("ListUser.pfm")) {
                String orgId = request.getParameter("orgId");
                String pageNumber = request.getParameter("pageNumber");
                // next is set first and then replaced by Message.view if the hierarchy check below
                // fails.
                next = "ListUser.view";
                // A non-super admin with no hierarchy code is stopped before a connection is
                // opened. The message shows the operator's admin range value.
                if (!opt.isSuperAdminUser() && opt.getAdminHierarchy() == null) {
                    next = "Message.view";
                    request.setAttribute("message", "系统出错，请正确设置ID为[" +
                                         opt.getAdminRange() + "]组织层次码");
                    return next;
                }
                c_conn = ConnectionManager.getInstance().getConnection();
                // An orgId of "0" becomes null before the listing call, and the request attribute
                // also holds null, so the list and the view see the same value.
                if (orgId != null && orgId.equals("0")) {
                    orgId = null;
                }
                PageObjectBean pob = getListUsers(c_conn, request, orgId, opt,
                        pageNumber);
                request.setAttribute("orgId", orgId);
                request.setAttribute("userList", pob);
            }
            else if (actionName.equalsIgnoreCase("ShowUserInfo.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showUserInformation(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("ShowAddUser.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showAddUser(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("AddNewUser.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addNewUser(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("ShowModifyUser.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showModifyUser(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("ModifyUser.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = updateUserInfomation(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("DeleteUser.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = deleteUser(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("SearchUser.pfm")) {
                // Same hierarchy guard as ListUser.pfm, applied before the search opens a
                // connection.
                if (!opt.isSuperAdminUser() && opt.getAdminHierarchy() == null) {
                    next = "Message.view";
                    request.setAttribute("message", "系统出错，请正确设置ID为[" +
                                         opt.getAdminRange() + "]组织层次码");
                    return next;
                }
                c_conn = ConnectionManager.getInstance().getConnection();
                next = searUserForList(c_conn, request, opt);
            }
            else if (actionName.equalsIgnoreCase("EmptyPassword.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = emptyUserPassWord(c_conn, request, opt);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            // Runs on a normal return and on an exception. For SystemMain.pfm or an unmatched name
            // it is passed null.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    /**
     * 私有方法。初始化用户管理缺省页面，提供用户组织结构。
     *
     * @param conn
     *            java.sql.Connection 数据库连接.
     * @param request
     *            javax.servlet.http.HttpServletRequest 请求.
     * @param op
     *            net.sylaria.common.Operator 当前用户.
     * @return String 重定向地址.
     * @see net.zalrovia.common.JsTreeGenerator#getOrganizeTree(Connection conn,Operator loginOperator)
     */
    private String userManagerMain(Connection conn,
                                   HttpServletRequest request, Operator op) {
        // Builds the organization tree that JsTreeGenerator allows for this operator and stores it
        // as "organize" for the default view.
        String next = "UserManager.view";
        JsTreeGenerator jtg = new JsTreeGenerator();
        request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
        return next;
    }

    /**
     * 私有方法。为User 对象数组 填充完整的部门名称。
     *
     * @param conn
     *            java.sql.Connection 数据库连接.
     * @param users
     *            User[] 用户对象数组.
     */
    private void setUserOrgFullName(Connection conn, User[] users) {
        String rootOrganizeName = Configuration.getInstance().
                                  getRootOrganizeName();
        // The list starts with a comma so each ID can be found as ",id,". A search for 1 therefore
        // cannot match inside ",12,".
        StringBuffer orgIds = new StringBuffer(","); //分离不重复部门
        OrganizeManager om = null;
        Map orgFullNameMap = null;
        // A null array returns before any manager call. An empty array still goes on to query with
        // an ID list of just ",".
        if (users == null) {
            return;
        }
        om = OrganizeManager.getInstance();
        om.setConnection(conn);
        for (int i = 0; i < users.length; i++) {
            // For users in organizations 3, 3 and 12 the buffer grows to ",3,12,", each distinct
            // ID appearing once.
            if (orgIds.indexOf("," + users[i].getOrganizeid() + ",") < 0) {
                orgIds.append(users[i].getOrganizeid() + ",");
            }
        }
        // Strips the outer commas so ",3,12," becomes "3,12". A buffer of length 1 or 2 is left as
        // it is.
        if (orgIds.length() > 2) {
            orgIds.deleteCharAt(0);
            orgIds.deleteCharAt(orgIds.length() - 1);
        }
        orgFullNameMap = om.getOrganizeFullName(orgIds.toString()); //获得ID对应的部门名称

        for (int i = 0; i < users.length; i++) {
            // Map keys are ID strings. A user with no match keeps its current name, except
            // organization 0, which gets the configured root organization name.
            String orgFullName = (String) orgFullNameMap.get(users[i].
                    getOrganizeid() + "");
            if (orgFullName != null) {
                users[i].setOrganizeFullName(orgFullName);
            }
            else if (users[i].getOrganizeid() == 0) {
                users[i].setOrganizeFullName(rootOrganizeName);
            }
        }
    }

    /**
     * 私有方法。为User 对象填充完整的部门名称。
     *
     * @param conn
     *            java.sql.Connection 数据库连接.
     * @param aUser
     *            User 用户对象.
     */
    private void setUserOrgFullName(Connection conn, User aUser) {
        OrganizeManager om = null;
        Map orgFullNameMap = null;
        String orgFullName = null;

        //没有用户或没有对应的部门，直接返回
        if (aUser == null || aUser.getOrganizeid() == 0) {
            return;
        }
        om = OrganizeManager.getInstance();
        om.setConnection(conn);
        orgFullNameMap = om.getOrganizeFullName(aUser.getOrganizeid() + ""); //获得ID对应的部门名称

        // The single ID is both the query and the map key. When it is not found, the user's
        // existing name is left unchanged.
        orgFullName = (String) orgFullNameMap.get(aUser.getOrganizeid() + "");
        if (orgFullName != null) {
            aUser.setOrganizeFullName(orgFullName);
        }
        return;
    }

    /**
     * 私有方法。根据ID显示用户资料，禁止非法的ID和非法访问。
     * ShowUserInfo.pfm 管理员根据ID查看用户基本信息，可能不属于成员修改自己所在的部门资料
     * @param conn java.sql.Connection 数据库连接.
     * @param request javax.servlet.http.HttpServletRequest 请求.
     * @param op net.sylaria.common.Operator 当前用户.
     * @return String 重定向地址.
     * 1、用户执行actionName = ShowUserInfo.pfm
     * 2、参数检查。执行Action调用本方法 showUserInformation(HttpServletRequest request, Operator op).
     * 3、如果检查用户ID失败，页面转向Message.view，显示错误信息返回.
     * 4、ID正确，访问数据库，取得用户的资料信息。
     * 5、如果用户返回为空，显示错误信息到Message.view显示.
     * 6、用户对象不为空，将贝传递给ShowUserInformation.view页面.
     */
    private String showUserInformation(Connection conn,
                                        HttpServletRequest request,
                                        Operator op) {
        // Method code 0 selects the read-only detail view in getUserInformation.
        return getUserInformation(conn, request, op, 0);
    }

    /**
     * 私有方法。添加新用户，禁止非法访问。
     * AddNewUser.pfm 添加新用户，返回Message.view，显示结果。禁止非法访问。
     * @param request javax.servlet.http.HttpServletRequest 请求.
     * @param op net.sylaria.common.Operator 当前用户.
     * @return String 重定向地址
     * 1、接收参数  String userName = request.getParameter("userName");
     * 2、接收参数 String expireDate = request.getParameter("expireDate");
     * 3、接收参数  String loginId = request.getParameter("loginId");
     * 4、接收参数  String passWord = request.getParameter("passWord");
     * 5、接收参数  String sex = request.getParameter("sex");
     * 6、接收参数 String userTypeValue = request.getParameter("userTypeValue");
     * 7、接收参数 String orgId = request.getParameter("orgId");
     * 8、接收参数  String mailAddress = request.getParameter("mailAddress");
     * 9、接收参数  String contact = request.getParameter("contact");
     * 10、接收参数  String officePhone = request.getParameter("officePhone");
     * 11、接收参数  String mobilePhone = request.getParameter("mobilePhone");
     * 12、接收参数  String description = request.getParameter("description");
     */
    private String addNewUser(Connection conn, HttpServletRequest request,
                              Operator op) {
        UserManager um = null; // 用户管理对象
        int stateCode = 0;
        String next = "Message.view"; //下一个即将转向的页面

        String userName = request.getParameter("userName");
        String expireDate = request.getParameter("expireDate");
        String loginId = request.getParameter("loginId");
        String passWord = request.getParameter("passWord");
        String sex = request.getParameter("sex");
        String userTypeValue = request.getParameter("userTypeValue");
        String orgId = request.getParameter("orgId");
        String mailAddress = request.getParameter("mailAddress");
        String contact = request.getParameter("contact");
        String officePhone = request.getParameter("officePhone");
        String mobilePhone = request.getParameter("mobilePhone");
        String description = request.getParameter("description");
        int adminBit = 0;
        String adminRange = "";
        // Parsed before any check. A missing or non-numeric userTypeValue throws
        // NumberFormatException out of perform, and the connection is still closed in finally.
        int intUserType = Integer.parseInt(userTypeValue, 10);
        // Admin bits and range are read only when the operator has user type -1, or when it holds
        // right bit 1 and the new type has bit 1. Otherwise the user is stored with adminBit 0 and
        // an empty range.
        if (op != null &&
            (op.getUserType() == -1 ||
             (((op.getAdminRightBit() & 1) == 1) &&
              ((intUserType & 1) == 1)))) {
            try {
                // A missing or non-numeric adminBit leaves 0, so no admin rights are given.
                adminBit = Integer.parseInt(request.getParameter("adminBit"), 10);
            }
            catch (Exception ex1) {}
            // A normal admin can only grant bits it holds itself. Requesting 7 with operator
            // rights 5 stores 7 & 5 = 5.
            if (op.getUserType() != -1 && !op.isSuperAdminUser()) {
                adminBit &= op.getAdminRightBit();
            }

            // This can be null when the form sends no adminRange. isRangeWithin treats null like
            // an empty range.
            adminRange = request.getParameter("adminRange");
        }
        User aUser = new User();
        aUser.setName(userName);
        aUser.setExpireDate(expireDate);
        aUser.setLoginid(loginId);
        aUser.setPassword(passWord);
        // sex and orgId are parsed as directly as the user type, with the same exception path on
        // bad input.
        aUser.setSex(Integer.parseInt(sex, 10));
        aUser.setUserType(intUserType);
        aUser.setOrganizeid(Integer.parseInt(orgId, 10));
        aUser.setEmail(mailAddress);
        aUser.setContact(contact);
        aUser.setOfficePhone(officePhone);
        aUser.setMobile(mobilePhone);
        aUser.setDescription(description);
        aUser.setAdminRightBit(adminBit);
        aUser.setAdminRange(adminRange);
        // The creator is the operator's ID. perform has already ensured op is non-null.
        aUser.setCreator(op.getUserId());
        // Only operators that are neither type -1 nor super admin are checked. The new user's
        // range must equal or lie inside theirs, and an empty or null range always passes.
        if (op.getUserType() != -1 && !op.isSuperAdminUser() &&
            !isRangeWithin(conn, op, aUser)) {
            request.setAttribute("message", "管理范围超出当前用户的管理范围！");
            request.setAttribute("back_url", "ShowAddUser.pfm");
            return next;
        }

        um = UserManager.getInstance();
        um.setConnection(conn);

        // 0 means added, -1 means failed, and -2 means the login ID already exists. The -2 case
        // shows the add form again with the tree and the entered user so the fields can be
        // refilled. Any other code returns Message.view with no message.
        stateCode = um.addUser(aUser);
        if (stateCode == 0) {
            request.setAttribute("message", "成功添加用户！");
            request.setAttribute("back_url", "ShowAddUser.pfm");
        }
        else if (stateCode == -1) {
            request.setAttribute("message", "新增用户失败！");
            request.setAttribute("back_url", "ShowAddUser.pfm");
        }
        else if (stateCode == -2) { //已经存在相同的登录帐号
            JsTreeGenerator jtg = new JsTreeGenerator();
            next = "ShowAddUser.view";
            request.setAttribute("message", "已经存在相同的登录帐号'" +
                                 aUser.getLoginid() + "'！");
            request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
            request.setAttribute("userInfo", aUser);
        }
        return next;
    }

    /**
     * 私有方法。修改用户基本信息。
     * ModifyUser.pfm 修改Member信息，返回ShowModifyUser.view，显示结果。禁止非法访问。
     * @param request javax.servlet.http.HttpServletRequest 请求.
     * @param op net.sylaria.common.Operator 当前用户.
     * @return String 重定向地址
     * 1、接收参数  String userName = request.getParameter("userName");
     * 2、接收参数  String loginid = request.getParameter("loginid");
     * 3、接收参数 String expireDate = request.getParameter("expireDate");
     * 4、接收参数 String userState = request.getParameter("userState");
     * 5、接收参数  String sex = request.getParameter("sex");
     * 6、接收参数 String userTypeValue = request.getParameter("userTypeValue");
     * 7、接收参数 String orgId = request.getParameter("orgId");
     * 8、接收参数  String mailAddress = request.getParameter("mailAddress");
     * 9、接收参数  String contact = request.getParameter("contact");
     * 10、接收参数  String officePhone = request.getParameter("officePhone");
     * 11、接收参数  String mobilePhone = request.getParameter("mobilePhone");
     * 12、接收参数  String description = request.getParameter("description");
     */
    private String updateUserInfomation(Connection conn,
                                        HttpServletRequest request,
                                        Operator op) {
        UserManager um = null; //用户管理对象
        User oldUser = null; //用户旧资料信息
        int stateCode = 0;
        int userId = -1; //用户ID
        String next = null; //下一个即将转向的页面

        String userName = request.getParameter("userName"); //用户姓名
        String loginid = request.getParameter("loginid"); //登录帐号
        String expireDate = request.getParameter("expireDate"); //终止日期
        String userState = request.getParameter("userState"); //用户状态
        String sex = request.getParameter("sex"); //性别
        String userTypeValue = request.getParameter("userTypeValue"); //用户类型
        String orgId = request.getParameter("orgId"); //所在部门
        String mailAddress = request.getParameter("mailAddress"); //电子邮箱
        String contact = request.getParameter("contact"); //联系方式
        String officePhone = request.getParameter("officePhone") ; //办公电话
        String mobilePhone = request.getParameter("mobilePhone"); //移动电话
        String description = request.getParameter("description"); //描述信息
        int adminBit = 0;
        String adminRange = "";
        // Both values are parsed before the ID and permission checks, so bad input throws before
        // anything is validated.
        int intUserType = Integer.parseInt(userTypeValue, 10);
        int intUserState = Integer.parseInt(request.getParameter("userState"),
                                            10);
        int relative = 0;
        JsTreeGenerator jtg = new JsTreeGenerator();
        try {
            // -1 is the sentinel for a missing or non-numeric userId, which gives the "illegal
            // user ID" message.
            userId = Integer.parseInt(request.getParameter("userId"), 10);
        }
        catch (Exception ept) {}
        if (userId == -1) {
            next = "Message.view";
            request.setAttribute("message", "非法的用户ID");
            return next;
        }
        um = UserManager.getInstance();
        um.setConnection(conn);

        // This permission check applies to every operator, super admins included.
        // getUserInformation, by contrast, lets super admins skip it.
        if (!um.isCanAdmin(op, userId + "")) {
            next = "Message.view";
            request.setAttribute("message", "对该用户没有管理权限");
            return next;
        }
        // The old record supplies the kept admin bits, the range and the last login time below.
        oldUser = um.showUserInfo(userId);
        if (oldUser == null) {
            next = "Message.view";
            request.setAttribute("message", "该用户不存在");
            return next;
        }
        // An operator that is neither super admin nor holds right bit 1 cannot change admin
        // settings. The old bits and range are kept, and bit 1 of the type is set again if the old
        // user had it, so the form cannot clear it.
        if (op == null ||
            (!op.isSuperAdminUser() &&
             (op.getAdminRightBit() & 1) != 1)) {
            adminBit = oldUser.getAdminRightBit();
            adminRange = oldUser.getAdminRange();
            if ((oldUser.getUserType() & 1) == 1) {
                intUserType |= 1;
            }
        }
        else {
            // If the new type lacks bit 1, adminBit stays 0 and adminRange stays empty, so the
            // saved user loses its admin bits and range.
            if ((intUserType & 1) == 1) {
                try {
                    if(request.getParameter("adminBit") != null) {
                    	adminBit = Integer.parseInt(request.getParameter("adminBit"), 10);
                    }
                    
                }
                catch (Exception ex3) {}

                // Requested bits are masked by the operator's own bits. Then getOuterRightBit adds
                // back old bits the operator cannot grant. With function bits 1, 2, 4, 8, operator
                // 3, old 13 and request 7, the result is (7 & 3) | 12 = 15.
                if (!op.isSuperAdminUser()) {
                    adminBit &= op.getAdminRightBit();
                }
                adminBit |= getOuterRightBit(op, oldUser.getAdminRightBit());
                if(request.getParameter("adminRange") != null) {
                	 adminRange = request.getParameter("adminRange");
                }               
                // -1 (not comparable) or 3 (ranges cross) means the operator may not reshape this
                // range, so the old range is kept. A request with no adminRange leaves it empty.
                relative = compareAdminRange(conn, op, oldUser);
                if (relative == -1 || relative == 3) {
                    adminRange = oldUser.getAdminRange();
                }
            }
        }
        User aUser = new User();
        aUser.setName(userName);
        aUser.setLoginid(loginid);
        aUser.setExpireDate(expireDate);
        aUser.setUserid(userId);
        aUser.setSex(Integer.parseInt(sex, 10));
        aUser.setState(intUserState);
        aUser.setOrganizeid(Integer.parseInt(orgId, 10));
        aUser.setEmail(mailAddress);
        aUser.setContact(contact);
        aUser.setOfficePhone(officePhone);
        aUser.setMobile(mobilePhone);
        aUser.setDescription(description);
        aUser.setUserType(intUserType);
        aUser.setAdminRightBit(adminBit);
        aUser.setAdminRange(adminRange);
        // A final guard for a non-super operator with right bit 1 editing an admin-type user: if
        // the new range is not inside its own, the old range is restored without any message.
        if (op != null && !op.isSuperAdminUser() &&
            (op.getAdminRightBit() & 1) == 1 && (intUserType & 1) == 1 &&
            !isRangeWithin(conn, op, aUser)) {
            aUser.setAdminRange(oldUser.getAdminRange());
        }
        // The last login time is not in the form, so it is copied from the stored record to keep
        // the update from changing it.
        aUser.setLastlogintime(oldUser.getLastlogintime());

        // The modify page is returned whatever the state code. The submitted searchCondition is
        // kept as "form0" so the page can go back to the same list.
        stateCode = um.updateUser(aUser);
        if (stateCode == 0) {
            request.setAttribute("message", "成功修改用户信息！");
        }
        else if (stateCode == -1) {
            request.setAttribute("message", "修改用户信息失败！");
        }
        request.setAttribute("userInfo", aUser);
        request.setAttribute("form0", request.getParameter("searchCondition"));
        request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
        next = "ShowModifyUser.view";
        return next;
    }

    private PageObjectBean getListUsers(Connection conn,
                                        HttpServletRequest request,
                                        String orgId, Operator op,
                                        String pageNumber) {
        UserManager um = UserManager.getInstance();
        um.setConnection(conn);
        PageObjectBean pob = null;
        int currentPage = 1;
        // A missing or non-numeric pageNumber falls back to page 1.
        try {
            currentPage = Integer.parseInt(pageNumber, 10);
        }
        catch (Exception ex) {
        }
        pob = um.getUserByAdmin(op, orgId, currentPage);
        // The page bean's list is cast to User[] and filled with organization names in one batch
        // query.
        setUserOrgFullName(conn, (User[]) pob.getListObject());

        return pob;
    }

    private String showAddUser(Connection conn, HttpServletRequest request,
                                Operator op) {
        String next = "ShowAddUser.view";
        JsTreeGenerator jtg = new JsTreeGenerator();
        request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
        // Keeps the list's organization, page and filters so the add page can return to the same
        // list.
        storeSearchContition(request);
        return next;
    }

    private String showModifyUser(Connection conn, HttpServletRequest request,
                                  Operator op) {
        return getUserInformation(conn, request, op, 1);
    }

    private String getUserInformation(Connection conn,
                                      HttpServletRequest request,
                                      Operator op, int method) {
        String next = null;
        int userId = -1;
        User aUser = null;
        try {
            // The ID comes from parameter "id", whereas ModifyUser.pfm reads "userId".
            userId = Integer.parseInt(request.getParameter("id"), 10);
        }
        catch (Exception ept) {}

        if (userId == -1) {
            next = "Message.view";
            request.setAttribute("message", "非法的用户ID");
            return next;
        }
        UserManager um = UserManager.getInstance();
        um.setConnection(conn);
        // Super admins skip the isCanAdmin check here.
        if (!op.isSuperAdminUser() &&
            !um.isCanAdmin(op, userId + "")) {
            next = "Message.view";
            request.setAttribute("message", "对该用户没有管理权限");
            return next;
        }

        aUser = um.showUserInfo(userId);

        if (aUser == null) {
            next = "Message.view";
            request.setAttribute("message", "该用户不存在");
            return next;
        }
        // userInfo is set before the branch, so an unknown method code leaves it set and returns a
        // null view.
        request.setAttribute("userInfo", aUser);
        // Code 0 adds the full organization name for the detail page. Code 1 adds the tree and the
        // saved search conditions for the edit form.
        if (method == 0) { //显示用户详情
            setUserOrgFullName(conn, aUser);
            next = "ShowUserInformation.view";
        }
        else if (method == 1) { //修改用户资料
            JsTreeGenerator jtg = new JsTreeGenerator();
            storeSearchContition(request);
            request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
            next = "ShowModifyUser.view";
        }
        return next;
    }

    private void setUserOrgFulllName(Connection conn, User aUser) {
        OrganizeManager om = OrganizeManager.getInstance();
        Map orgFullNameMap = null;
        String orgName = null;
        if (aUser.getOrganizeid() == 0) {
            return;
        }
        om.setConnection(conn);
        orgFullNameMap = om.getOrganizeFullName(aUser.getOrganizeid() + "");
        if (orgFullNameMap != null) {
            orgName = (String) orgFullNameMap.get(aUser.getOrganizeid() + "");
        }
        if (orgName != null) {
            orgName = "";
        }
        aUser.setOrganizeFullName(orgName);
    }

    private String searUserForList(Connection conn, HttpServletRequest request,
                                   Operator op) {
        String orgId = request.getParameter("orgId");
        String pageNumber = request.getParameter("pageNumber");
        UserManager um = UserManager.getInstance();
        int currentPage = 1;
        // The hidden fields and the filter map come from the same five parameters, so paging the
        // result resubmits the same filters.
        String fields = formHiddenControls(request);
        Map fieldMaps = setFieldMapValue(request);
        // "0" means no organization, the same rule as ListUser.pfm.
        if (orgId != null && orgId.equals("0")) {
            orgId = null;
        }
        try {
            currentPage = Integer.parseInt(pageNumber, 10);
        }
        catch (Exception ex) {}
        um.setConnection(conn);
        net.sylaria.common.PageObjectBean pob = um.getUserByAdmin(fieldMaps, op,
                orgId, currentPage, 0);
        // Filled with organization names as in getListUsers before the page bean is stored.
        setUserOrgFullName(conn, (User[]) pob.getListObject());
        request.setAttribute("fields", fields);
        request.setAttribute("orgId", orgId);
        request.setAttribute("userList", pob);
        return "ListUser.view";
    }

    private String deleteUser(Connection conn, HttpServletRequest request,
            Operator op) {
        // "id" holds one or more comma-separated IDs, such as "2,3,4". The whole string is passed
        // to the range check and to deleteUser.
        String userIds = request.getParameter("id");
        String next = "Message.view";
        String errMessage = null;
        UserManager um = null;
        int stateCode = 0;

        if (userIds == null || userIds.equals("")) {
            request.setAttribute("message", "非法的用户ID");
            request.setAttribute("back_url", "ListUser.pfm");
            return next;
        }

        um = UserManager.getInstance();
        um.setConnection(conn);
        // Non-super admins may delete only if every selected user's organization is in their
        // range. One user outside blocks the whole batch.
        if (!op.isSuperAdminUser()) { //不是超级管理员
            errMessage = validUsersInAdminRange(um, op, userIds);
        }
        // An empty string from validUsersInAdminRange means all users passed.
        if (errMessage != null && !errMessage.equals("")) {
            request.setAttribute("message", errMessage);
            request.setAttribute("back_url", "ListUser.pfm");
            return next;
        }

        // 0 means deleted and -1 means failed. The result page always links back to ListUser.pfm.
        stateCode = um.deleteUser(userIds);
        if (stateCode == 0) {
            request.setAttribute("message", "成功删除用户");
        }
        else if (stateCode == -1) {
            request.setAttribute("message", "删除用户失败");
        }
        request.setAttribute("back_url", "ListUser.pfm");
        return next;
    }

    private String emptyUserPassWord(Connection conn,
                                     HttpServletRequest request, Operator op) {
        String next = "Message.view";
        next = "Message.view";
        int userId = -1;
        User aUser = null;
        int stateCode = 0;
        try {
            userId = Integer.parseInt(request.getParameter("id"), 10);
        }
        catch (Exception ept) {}
        if (userId == -1) {
            request.setAttribute("message", "非法的用户ID");
            return next;
        }

        UserManager um = UserManager.getInstance();
        um.setConnection(conn);

        // Checked for every operator, as in updateUserInfomation.
        if (!um.isCanAdmin(op, userId + "")) {
            request.setAttribute("message", "对该用户没有管理权限");
            return next;
        }

        // 0 means the password was cleared, -1 means the SQL failed, and any other code leaves no
        // message.
        stateCode = um.emptyPassWord(userId + "");
        if (stateCode == 0) {
            request.setAttribute("message", "成功清空该用户密码");
        }
        else if (stateCode == -1) {
            request.setAttribute("message", "清空密码失败，SQL执行错误");
        }
        return next;
    }

    /**
     * 根据登录用户Op的权限计算类型 oriRightbit 可以设置的权限.
     * @param op 操作用户
     * @param oriRightbit 目标用户已经有的权限.
     * @return int.
     */
    private int getOuterRightBit(Operator op, int oriRightbit) {
        // Returns the bits of oriRightbit the operator cannot grant. Each system function bit the
        // operator fully holds is removed from the old value. With operator 3 and old 13 (bits 8,
        // 4, 1), bit 1 is removed and 12 is returned.
        int intRightBit = oriRightbit;
        int operatorRightBit = op.getAdminRightBit();
        SystemFunction[] funs = SystemData.getSystemFunction();
        int eachBit = 0;
        for (int f = 0; f < funs.length; f++) {
            eachBit = funs[f].getBitValue();
            // A function value with several bits counts only when the operator holds all of them.
            // Bits of oriRightbit that match no function are never removed.
            if ( (operatorRightBit & eachBit) == eachBit) {
                if ( (intRightBit & eachBit) == eachBit) {
                    intRightBit -= eachBit;
                }
            }
        }if (intRightBit < 0) {
            intRightBit = 0;
        }
        return intRightBit;
    }

    /**
     *  比较用户user和op的管理范围，确定里面user可以管理的其它用户范围
     * @param conn Connection
     * @param op Operator
     * @param user User
     * @return int
     * -1：不能比较，user的管理范围对op可见部分过大或者没有可见部分
     *  0：范围相等
     *  1：op的管理范围包含user的管理范围
     *  2:范围不相交
     *  3:范围交叉
     */
    private int compareAdminRange(Connection conn, Operator op, User user) {
        int intRsult = -1;
        java.util.Map opRange = null;
        java.util.Map userRange = null;
        OrganizeManager om = null;
        // The target user's Operator view is what OrganizeManager expands into a set of
        // organizations.
        Operator optUser = user.getOperator();

        // Only an admin target (right bit 1) seen by a non-super operator is compared. Every other
        // case reports 1 (contained), so the caller keeps the submitted range.
        if ( (user.getAdminRightBit() & 1) == 1 && (!op.isSuperAdminUser())) {
            // An empty range counts as contained.
            if (user.getAdminRange().trim().equals("")) {
                return 1;
            }
            om = OrganizeManager.getInstance();
            om.setConnection(conn);
            opRange = om.geAdminRangeOrg(op);
            userRange = om.geAdminRangeOrg(optUser);
            // Gives 0, 1, 2 or 3 as in contains. If the ranges are neither equal nor nested inside
            // the operator's, and the user's range covers the operator's, the result becomes -1.
            int relative = contains(opRange, userRange);
            intRsult = relative;
            if (relative != 1 && relative != 0) {
                if (contains(userRange, opRange) == 1) {
                    intRsult = -1;
                }
            }
        }
        else {
            intRsult = 1;
        }
        return intRsult;
    }

    /**
     * 判断user的管理范围是否包含在op的管理范围之内.
     * @param conn Connection
     * @param op Operator
     * @param user User
     * @return boolean
     */
    private boolean isRangeWithin(Connection conn, Operator op, User user) {
        // A null or blank range is accepted without a lookup.
        if (user.getAdminRange() == null || user.getAdminRange().trim().equals("")) {
            return true;
        }
        OrganizeManager om = OrganizeManager.getInstance();
        om.setConnection(conn);
        int relative = contains(om.geAdminRangeOrg(op),
                                om.geAdminRangeOrg(user.getOperator()));
        // Only an equal range (0) or one inside the operator's (1) is within. A disjoint range (2)
        // or a crossing one (3) is not.
        return relative == 0 || relative == 1;
    }

    /**
     * 根据页面的输出设置键值对。
     * @param request HttpServletRequest
     * @return Map:page key filed:键值对
     */
    private java.util.Map setFieldMapValue(HttpServletRequest request) {
        // Reads the same parameters as formHiddenControls, so the filter keys and the hidden
        // fields stay in step.
        String userName = request.getParameter("userName");
        String loginId = request.getParameter("loginId");
        String userTypeValue = request.getParameter("userTypeValue");
        String userState = request.getParameter("userState");
        String isAnonymouse = request.getParameter("isAnonymouse");
        java.util.Map fieldsMap = new HashMap();
        if (userName != null && !userName.equals("")) {
            fieldsMap.put("userName", userName);
        }
        if (loginId != null && !loginId.equals("")) {
            fieldsMap.put("loginId", loginId);
        }
        // "-1" is treated like an absent type. Other values must be numeric, or Integer.valueOf
        // throws NumberFormatException.
        if (userTypeValue != null &&
            !userTypeValue.equals("") && !userTypeValue.equals("-1")) {
            fieldsMap.put("userTypeValue", Integer.valueOf(userTypeValue));
        }
        if (userState != null && !userState.equals("")) {
            // userState is also converted with Integer.valueOf, so a non-numeric value throws
            // here.
            fieldsMap.put("userState", Integer.valueOf(userState));
        }
        if (isAnonymouse != null && !isAnonymouse.equals("")) {
            fieldsMap.put("isAnonymouse", isAnonymouse);
        }
        return fieldsMap;
    }

    /**
     * formHiddenControls:添化成隐藏的控件.
     * @param request HttpServletRequest：页面参数
     * @return String ：HTML的控制组
     */
    private String formHiddenControls(HttpServletRequest request) {
        StringBuffer bfFormControls = new StringBuffer();
        String userName = request.getParameter("userName");
        String loginId = request.getParameter("loginId");
        String userTypeValue = request.getParameter("userTypeValue");
        String userState = request.getParameter("userState");
        String isAnonymouse = request.getParameter("isAnonymouse");
        // Each non-empty filter becomes a hidden input. Values are escaped so a quote cannot end
        // the attribute: loginId a"b is written as value="a&quot;b".
        if (userName != null && !userName.equals("")) {
            bfFormControls.append("<input type=\"hidden\" name=\"userName\" value=\"" +
                                  escapeHtml(userName) + "\">");
        }
        if (loginId != null && !loginId.equals("")) {
            bfFormControls.append("<input type=\"hidden\" name=\"loginId\" value=\"" +
                                  escapeHtml(loginId) + "\">");
        }
        // The "-1" skip matches setFieldMapValue, so an unfiltered type is not resubmitted.
        if (userTypeValue != null &&
            !userTypeValue.equals("") && !userTypeValue.equals("-1")) {
            bfFormControls.append(
                "<input type=\"hidden\" name=\"userTypeValue\" value=\"" +
                escapeHtml(userTypeValue) + "\">");
        }
        if (userState != null && !userState.equals("")) {
            bfFormControls.append(
                "<input type=\"hidden\" name=\"userState\" value=\"" +
                escapeHtml(userState) + "\">");
        }
        if (isAnonymouse != null && !isAnonymouse.equals("")) {
            bfFormControls.append(
                "<input type=\"hidden\" name=\"isAnonymouse\" value=\"" +
                escapeHtml(isAnonymouse) + "\">");
        }
        return bfFormControls.toString();
    }

    /**
     * 转义HTML属性值中的特殊字符.
     * @param value String 原始值
     * @return String 转义后的值
     */
    private String escapeHtml(String value) {
        // Callers pass only non-null values, since value.length() would fail on null.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                // '&' is replaced like any other character, so an existing entity is escaped
                // again: "&lt;" becomes "&amp;lt;".
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * contains:比较两个Map，返回包含的情况.
     * @param a Map 返回值为1说明b包含在a中，为0说明两者相同.
     * @param b java.util.Map
     * @return int
     */
    private int contains(java.util.Map a, java.util.Map b) {
        // Only keys are compared, and keys must be Strings because of the cast below.
        java.util.Iterator keys = b.keySet().iterator();
        int relative = 0;
        // An empty b counts as contained in any a.
        if (b.size() == 0) {
            return 1;
        }
        // Bit 1 is set when some key of b is in a, and bit 2 when some key is not. With a {1,2,3}
        // and b {2,4} the result is 3 (crossing). With b {4} alone it is 2.
        while (keys.hasNext()) {
            if (a.containsKey( (String) keys.next())) {
                relative |= 1;
            }
            else {
                relative |= 2;
            }
        }
        // If every key of b is in a and the sizes match, the key sets are equal, so 1 becomes 0.
        if (relative == 1 && a.size() == b.size()) {
            relative = 0;
        }
        return relative;
    }

    /**
     * 验证userIds（如：2,3,4,5）代表的用户是否在op的管理范围内
     * @param um UserManager
     * @param op Operator
     * @param userIds String 逗号分隔的用户id集合
     * @return String 如果userIds中有用户不在op的管理范围中，返回错误信息，否则为””
     */
    private String validUsersInAdminRange(UserManager um, Operator op,
                                          String userIds) {
        StringBuffer bufMessage = new StringBuffer();
        OrganizeManager om = OrganizeManager.getInstance();
        Organize org = null;
        User[] users = null;
        Map orgMap = null;

        // Both managers are given the same connection, so the checks run on the one connection
        // perform opened.
        om.setConnection(um.getConnection());
        // A null result means none of the IDs was found, and the delete is refused.
        users = um.getUserByIds(userIds);
        if (users == null) {
            bufMessage.append("所选用户不存在");
            return bufMessage.toString();
        }
        // The result is keyed by organization ID strings, matched against each user's organization
        // ID below.
        orgMap = om.geAdminRangeOrg1(op);

        // Collects each user outside the range as name[loginid], joined by ", ". Two such users
        // give "用户 A[a], B[b]不在管理范围之内".
        for (int i = 0; i < users.length; i++) {
            if (!orgMap.containsKey(users[i].getOrganizeid() + "")) {
                if (bufMessage.length() > 0) {
                    bufMessage.append(", ");
                }
                bufMessage.append(users[i].getName() + "[" +
                                  users[i].getLoginid() +
                                  "]");
            }
        }

        if (bufMessage.length() > 0) {
            bufMessage.insert(0, "用户 ").append("不在管理范围之内");
        }
        // Returns the empty string when every user is inside the range.
        return bufMessage.toString();
    }


    /**
     * 在转向前保存用户输入的查询条件.
     * @param request HttpServletRequest
     * <p>
     *  该方法可以在查看用户基本资料的时候，
     *  保存用户输入的查询条件，以便修改用户资料后，
     *  转移至ShowModifyUser.view页面后再次返回ListUser.view页面，
     *  重新装载以前用户输入的查询参数，
     *  方便用户在返回后，列表显示前进行的查询设置。
     * </p>
     */
    private void storeSearchContition(HttpServletRequest request) {
        // orgId and pageNumber are stored as raw parameters, along with the hidden filter fields,
        // so the next view can rebuild the list query.
        String orgId = request.getParameter("orgId");

        String pageNumber = request.getParameter("pageNumber");
        String fields = formHiddenControls(request);
        request.setAttribute("pageNumber", pageNumber);
        request.setAttribute("fields", fields);
        request.setAttribute("orgId", orgId);
    }
}
