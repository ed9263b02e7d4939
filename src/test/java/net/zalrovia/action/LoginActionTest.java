/*
 * Logs in and out through the front controller as the seeded super user, checking the page
 * reached, the Operator stored under user_Info and the reason shown on failure.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.sylaria.common.Operator;
import net.sylaria.core.ControllerTestSupport;

import org.junit.jupiter.api.Test;

/** Login and logout through the front controller, against the seeded super user. */
class LoginActionTest extends ControllerTestSupport
{
    @Test
    void superUserLogsInToSystemMain() throws Exception
    {
        assertEquals("/sysadmin/SystemMain.jsp",login("admin","admin"));
        Operator op=(Operator)session.getAttribute("user_Info");
        assertNotNull(op);
        assertEquals(true,op.isSuperAdminUser());
    }

    @Test
    void wrongPasswordAndEmptyLoginIdShowTheReason() throws Exception
    {
        assertEquals("/sysadmin/Message.jsp",login("admin","wrong"));
        assertEquals("密码错误",attr("message"));
        // A failed login puts no Operator in the session.
        assertNull(session.getAttribute("user_Info"));
        // An empty login id is reported as a missing user, not as a bad password.
        assertEquals("/sysadmin/Message.jsp",login("","admin"));
        assertEquals("该用户不存在",attr("message"));
    }

    @Test
    void logoutEndsTheSession() throws Exception
    {
        login("admin","admin");
        call("/sysadmin/Logout.pfm");
        // After logout, a page that needs a login answers with the no-right message.
        assertEquals(true,session.isInvalid());
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ListUser.pfm"));
        assertEquals("当前用户没有操作权限",attr("message"));
    }
}
