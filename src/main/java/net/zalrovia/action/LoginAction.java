/*
 * Returns the next view name for the framework's Action dispatch, choosing the branch by
 * getName(). Both singleton managers are handed the same connection, which is taken only on the
 * login branch and closed in finally whether login succeeds, fails or throws.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;

/**************************************************
 * 功能：系统管理用户的登录（Login.pfm）与退出（Logout.pfm）。
 * 登录成功后把 Operator 存入会话 user_Info，转到 SystemMain.pfm；
 * 登录失败时显示 sysLogin 给出的原因。
 ****************************************************/
public class LoginAction extends Action
{
    public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        HttpSession session=request.getSession();
        // The name test ignores case, and logout returns before any connection is opened.
        if(getName().equalsIgnoreCase("Logout.pfm")){
            session.invalidate();
            return "login.jsp";
        }
        Connection conn=null;
        try{
            conn=ConnectionManager.getInstance().getConnection();
            UserManager um=UserManager.getInstance();
            um.setConnection(conn);
            Operator op=um.sysLogin(request.getParameter("loginId"),request.getParameter("password"));
            // On failure nothing is written to the session; only the request carries the reason.
            if(!op.getIsCheck()){
                request.setAttribute("message",op.getMessage());
                return "Message.view";
            }
            OrganizeManager om=OrganizeManager.getInstance();
            om.setConnection(conn);
            // Uses the same open connection, so this must run before the finally block closes it.
            op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));
            session.setAttribute("user_Info",op);
            return "SystemMain.pfm";
        }finally{
            ConnectionManager.close(conn);
        }
    }
}
