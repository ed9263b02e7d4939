/*
 * Tests the change-password component. setUp creates a login table holding the tested user and one
 * other row, then compiles a template whose component points at that table's login and password
 * columns. procedure() replays the post page by hand: it loads and validates the template, opens
 * its connection, and for each configured component instantiates the class, configures it and
 * calls doPost until the response is committed. The checks read the forward URL and the message
 * the component leaves on the request.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Enumeration;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Change password: the form on an execute template, and its post page procedure.jsp (wrong old password, differing confirmation, success). */
class ChangePasswordComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    /**
     * Both table-name parts include the fixture's random n, so names differ per run.
     */
    static String login, users;
    static int t;

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        login = "cp" + f.n;
        users = "cpw" + f.n;
        exec("create table " + users + "(LoginId varchar(50), Pwd varchar(50))");
        // Registered after the business table's cleanup and run in reverse, so this drop happens
        // first.
        f.later("drop table if exists " + users);
        // The second row, "other", later shows that only the logged-in user's password changes.
        exec("insert into " + users + " values(?,'old1'),('other','x')", login);
        t = f.template('r', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"cp\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"修改密码","changepwd","cp","{loginTable:\"" + users + "\",loginIdField:\"LoginId\",passwordField:\"Pwd\",submitTarget:\"\"}"});
        f.compile(t);
    }

    /** procedure.jsp: each component of the template handles the post; returns "forward-url message". */
    static String procedure(MockHttpSession s, String... params) throws Exception
    {
        MockHttpServletRequest request = ComponentFixture.request("POST", "procedure.jsp", s, params);
        MockHttpServletResponse response = new MockHttpServletResponse();
        Template template = TemplateEngine.getInstance().getTemplate(request);
        // Zero means the template passed validation before any component sees the post.
        assertEquals(0, TemplateEngine.getInstance().validTemplate(request, template));
        Connection conn = TemplateEngine.getConnection(template);
        try {
            I_TemplatePara para = Tools.getTemplatePara(template, true);
            TemplateContext ctx = new TemplateContext(request, response, ComponentFixture.CONTEXT, para);
            ctx.setConn(conn);
            para.setTemplateContext(ctx);
            // The loop stops as soon as a component commits the response. The raw Enumeration
            // needs the String cast.
            for (Enumeration ids = template.getComponentIds(); ids.hasMoreElements() && !response.isCommitted();) {
                String name = (String) ids.nextElement();
                ComponentData cd = template.getComponent(name);
                // Each component is created reflectively from the class name stored in its
                // ComponentData.
                I_Component component = (I_Component) Class.forName(cd.getClassName()).newInstance();
                component.setTemplatePara(para, null);
                component.setName(name);
                component.setCnName(cd.getName());
                component.setConnection(conn);
                // The attribute string is applied last, after parameters, names and the connection
                // are set.
                component.setAttribute(cd.getAttr(), true);
                component.doPost(ComponentFixture.CONTEXT, request, response);
            }
        } finally {
            // The connection is closed even when a component throws.
            TemplateEngine.closeConnection(conn);
        }
        // With a forward and a message this gives, for example,
        // "/engine/gettemplate.jsp?temp_Id=<t> 成功修改密码". A missing forward or message shows as
        // "null".
        return response.getForwardedUrl() + " " + request.getAttribute("message");
    }

    static String pwd() throws Exception
    {
        // Reads the stored password of the tested login, to check whether a post changed it.
        return row("select Pwd from " + users + " where LoginId=?", login)[0];
    }

    @Test
    void changesTheLoggedInUsersPassword() throws Exception
    {
        String html = ComponentFixture.show(t, ComponentFixture.session(login));
        assertTrue(html.contains("<form method=\"post\" action=\"procedure.jsp\" onsubmit=\"return validLogin(this)\">"), html);
        assertTrue(html.contains("<input type=\"hidden\" name=\"url\" value=\"/engine/gettemplate.jsp?temp_Id=" + t + "\">"), html);
        assertTrue(html.contains("function validLogin(obj)"), html);

        String url = "/engine/gettemplate.jsp?temp_Id=" + t;
        MockHttpSession s = ComponentFixture.session(login);
        // A wrong old password is rejected with its message and leaves the password alone.
        assertEquals(url + " 原密码错误", procedure(s, "temp_Id", "" + t, "oldPassword", "bad", "password", "new1", "confirmPassword", "new1", "url", url));
        assertEquals(url + " 新密码与确认密码输入不一致", procedure(s, "temp_Id", "" + t, "oldPassword", "old1", "password", "new1", "confirmPassword", "new2", "url", url));
        // Neither failed post changed the stored value.
        assertEquals("old1", pwd());
        // Without a session the component answers with the timeout message, although the passwords
        // are correct.
        assertEquals(url + " 系统可能超时，请重新登录", procedure(null, "temp_Id", "" + t, "oldPassword", "old1", "password", "new1", "confirmPassword", "new1", "url", url));
        // Only this post, with a session, the right old password and a matching confirmation,
        // updates the row.
        assertEquals(url + " 成功修改密码", procedure(s, "temp_Id", "" + t, "oldPassword", "old1", "password", "new1", "confirmPassword", "new1", "url", url));
        assertEquals("new1", pwd());
        assertEquals("x", row("select Pwd from " + users + " where LoginId='other'")[0]);
    }
}
