/*
 * Drives user-account actions through the front controller, mostly as the admin super user. The
 * last two tests switch to range-limited admins they create themselves. RightsFixture creates
 * organisations and users whose login ids and names carry its tag, so the assertions match only
 * this run's rows, and cleanUp passes teardown back to the fixture. The users() and listed()
 * helpers read the paged userList attribute left by the most recent call, so they are only
 * meaningful after a list or search call. Tests that change identity install a fresh
 * MockHttpSession before logging in again.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import net.sylaria.common.PageObjectBean;
import net.sylaria.core.ControllerTestSupport;
import net.zalrovia.eo.User;
import net.zalrovia.manager.RightsFixture;

/** User accounts through the front controller: the super user, and an admin limited to a range. */
class UserManagerActionTest extends ControllerTestSupport
{
    private final RightsFixture fx=new RightsFixture();
    /**
     * Every login id and organisation name built in these tests starts with this tag.
     */
    private final String tag=fx.tag;

    @BeforeEach
    void logIn() throws Exception
    {
        login("admin","admin");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        fx.cleanUp();
    }

    private User[] users()
    {
        // Returns the rows of the current page, which can be null when the page is empty; listed()
        // checks for that before streaming.
        return (User[])((PageObjectBean)attr("userList")).getListObject();
    }

    private boolean listed(String loginId)
    {
        // Calls users() twice, once for the null check and once for the search. It compares
        // against the tagged login id.
        return users()!=null&&Arrays.stream(users()).anyMatch(u->u.getLoginid().equals(tag+loginId));
    }

    @Test
    void organisationTreeAndPagedListOfAnOrganisation() throws Exception
    {
        // Parent 1 is the root organisation, which appears as /总部 in the full names.
        int org=fx.org("部门",1);
        for(int i=0;i<13;i++)
            fx.user("p"+i,org,0,0,"");
        assertEquals("/sysadmin/UserManager.jsp",call("/sysadmin/UserManager.pfm"));
        // The tree is a script array whose entries look like [id,"parentId","name"].
        assertTrue(((String)attr("organize")).contains("["+org+",\"1\",\""+tag+"部门\"]"));
        // 13 users make 2 pages, and page 2 holds 1 user, so the page size is 12.
        assertEquals("/sysadmin/ListUser.jsp",call("/sysadmin/ListUser.pfm","orgId",""+org,"pageNumber","2"));
        PageObjectBean pob=(PageObjectBean)attr("userList");
        assertEquals(13,pob.getTotalRecordCount());
        assertEquals(2,pob.getTotalPage());
        assertEquals(1,users().length);
        assertEquals("/总部/"+tag+"部门",users()[0].getOrganizeFullName());
    }

    @Test
    void searchFromTheRootNodeCoversEveryOrganisation() throws Exception
    {
        fx.user("s1",fx.org("甲",1),0,0,"");
        fx.user("s2",fx.org("乙",1),0,0,"");
        // orgId 0 searches from the root across all organisations. The tagged prefix "s" matches
        // s1 and s2, which sit in different organisations.
        assertEquals("/sysadmin/ListUser.jsp",call("/sysadmin/SearchUser.pfm","orgId","0","loginId",tag+"s","userState","1"));
        assertEquals(2,users().length);
        // The search criteria are written back as form inputs in "fields", so paging keeps the
        // filter.
        assertTrue(((String)attr("fields")).contains("name=\"loginId\" value=\""+tag+"s\""));
    }

    @Test
    void addUserAndRefuseADuplicateLoginId() throws Exception
    {
        int org=fx.org("部门",1);
        String[] form={"loginId",tag+"new","userName","新用户","passWord","pw","sex","1","userTypeValue","0","orgId",""+org,
                       "expireDate","2999-12-31","mailAddress","a@b.c","adminBit","2","adminRange",""+org};
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/AddNewUser.pfm",form));
        assertEquals("成功添加用户！",attr("message"));
        // Besides the organisation, the row must record the name, the sex, the admin bit and the
        // logged-in admin as Creator.
        assertEquals(org,intOf("select OrganizeId from SystemUser where LoginId=? and Name='新用户' and Sex=1 and Creator='admin' and AdminRightBit=2",tag+"new"));
        // A duplicate login id sends the user back to the add form with the entered data in
        // userInfo, and the count below confirms no second row was written.
        assertEquals("/sysadmin/ShowAddUser.jsp",call("/sysadmin/AddNewUser.pfm",form));
        assertEquals("已经存在相同的登录帐号'"+tag+"new'！",attr("message"));
        assertEquals(tag+"new",((User)attr("userInfo")).getLoginid());
        assertEquals(1,intOf("select count(*) from SystemUser where LoginId=?",tag+"new"));
    }

    @Test
    void showOneUser() throws Exception
    {
        int org=fx.org("部门",1);
        int id=fx.user("one",org,0,0,"");
        assertEquals("/sysadmin/ShowUserInformation.jsp",call("/sysadmin/ShowUserInfo.pfm","id",""+id));
        User u=(User)attr("userInfo");
        assertEquals(tag+"one",u.getLoginid());
        assertEquals("/总部/"+tag+"部门",u.getOrganizeFullName());
        // An id that is not a number is refused with the illegal-id message.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ShowUserInfo.pfm","id","x"));
        assertEquals("非法的用户ID",attr("message"));
    }

    @Test
    void modifyOneUser() throws Exception
    {
        int org=fx.org("部门",1),org2=fx.org("新部门",1);
        int id=fx.user("mod",org,0,0,"");
        assertEquals("/sysadmin/ShowModifyUser.jsp",call("/sysadmin/ShowModifyUser.pfm","id",""+id,"orgId",""+org,"pageNumber","1"));
        assertEquals(id,((User)attr("userInfo")).getUserid());
        // Moves the user to org2 with an empty expiry date. searchCondition is echoed back as
        // form0 so the list page can be rebuilt.
        assertEquals("/sysadmin/ShowModifyUser.jsp",call("/sysadmin/ModifyUser.pfm","userId",""+id,"loginid",tag+"mod","userName","改名",
            "userState","0","sex","1","userTypeValue","0","orgId",""+org2,"expireDate","","searchCondition","<input name=\"orgId\">"));
        assertEquals("成功修改用户信息！",attr("message"));
        assertEquals("<input name=\"orgId\">",attr("form0"));
        assertEquals(org2,intOf("select OrganizeId from SystemUser where UserId=? and Name='改名' and State=0 and Sex=1",id));
    }

    @Test
    void resetAPasswordThenLogInWithIt() throws Exception
    {
        int id=fx.user("pwd",fx.org("部门",1),1,2,"");
        // After the reset, the test expects the user to log in with password 000000.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/EmptyPassword.pfm","id",""+id));
        assertEquals("成功清空该用户密码",attr("message"));
        // A fresh session drops the admin login before the user signs in.
        session=new MockHttpSession(context);
        assertEquals("/sysadmin/SystemMain.jsp",login(tag+"pwd","000000"));
    }

    @Test
    void deleteUsers() throws Exception
    {
        int org=fx.org("部门",1);
        int id1=fx.user("d1",org,0,0,""),id2=fx.user("d2",org,0,0,"");
        // A role row for d1 lets the test check that deletion also removes the user's role
        // assignments.
        exec("insert into UserRoleDefine(RoleId,LoginId,SystemMark) values(999999,?,'')",tag+"d1");
        // The id parameter takes comma-separated login ids, not numeric UserIds.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/DeleteUser.pfm","id",tag+"d1,"+tag+"d2"));
        assertEquals("成功删除用户",attr("message"));
        assertEquals(0,intOf("select count(*) from SystemUser where UserId in(?,?)",id1,id2));
        assertEquals(0,intOf("select count(*) from UserRoleDefine where LoginId=?",tag+"d1"));
    }

    /** An admin created through AddNewUser.pfm with organisation A as range sees and manages only A. */
    @Test
    void anAdminWithARangeWorksInsideItOnly() throws Exception
    {
        // a and b sit under the root, and a1 sits under a, so only a1 and its user lie inside a's
        // range.
        int a=fx.org("甲",1),b=fx.org("乙",1),a1=fx.org("甲一",a);
        fx.user("in",a1,0,0,"");
        int out=fx.user("out",b,0,0,"");
        // The super user creates admin ra with adminBit 2 and range a, then ra logs in with its
        // own session.
        call("/sysadmin/AddNewUser.pfm","loginId",tag+"ra","userName","范围管理员","passWord","pw","sex","0","userTypeValue","1",
             "orgId",""+a,"adminBit","2","adminRange",""+a);
        session=new MockHttpSession(context);
        assertEquals("/sysadmin/SystemMain.jsp",login(tag+"ra","pw"));

        assertEquals("/sysadmin/UserManager.jsp",call("/sysadmin/UserManager.pfm"));
        String tree=(String)attr("organize");
        // The range admin's tree includes a1 under a and leaves out organisation b.
        assertTrue(tree.contains("["+a1+",\""+a+"\",\""+tag+"甲一\"]"));
        assertFalse(tree.contains(tag+"乙"));
        // orgId 0 here covers only the range: the user in a1 is listed, the user in b is not, and
        // ra itself is left out.
        call("/sysadmin/ListUser.pfm","orgId","0");
        assertTrue(listed("in"));
        assertFalse(listed("out"));
        assertFalse(listed("ra"));

        // Users outside the range can be neither viewed nor deleted, and the row count shows the
        // delete did nothing.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ShowUserInfo.pfm","id",""+out));
        assertEquals("对该用户没有管理权限",attr("message"));
        call("/sysadmin/DeleteUser.pfm","id",tag+"out");
        assertTrue(((String)attr("message")).endsWith("不在管理范围之内"));
        assertEquals(1,intOf("select count(*) from SystemUser where UserId=?",out));
    }

    /** An admin with bit 1 edits another admin whose range lies inside his own: both ranges are compared. */
    @Test
    void anAdminWithBit1ModifiesAnAdminInsideHisRange() throws Exception
    {
        int a=fx.org("甲",1),a1=fx.org("甲一",a);
        // boss works in a with range a; sub works in a1 with range a1 and admin bits 3.
        fx.user("boss",a,1,1|2,""+a);
        int sub=fx.user("sub",a1,1,3,""+a1);
        session=new MockHttpSession(context);
        login(tag+"boss","pw");
        // boss widens sub's range to a. That range is still inside boss's own, so the change is
        // saved along with AdminRightBit 3.
        assertEquals("/sysadmin/ShowModifyUser.jsp",call("/sysadmin/ModifyUser.pfm","userId",""+sub,"loginid",tag+"sub","userName","子管理员",
            "userState","1","sex","0","userTypeValue","1","orgId",""+a1,"adminBit","3","adminRange",""+a));
        assertEquals("成功修改用户信息！",attr("message"));
        assertEquals(3,intOf("select AdminRightBit from SystemUser where UserId=? and AdminRange=?",sub,""+a));
    }
}
