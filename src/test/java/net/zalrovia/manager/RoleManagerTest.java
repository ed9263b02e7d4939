/*
 * Integration tests for RoleManager on the shared connection, covering role classes, roles, role
 * members and maintenance rights, plus the JavaScript trees that JsTreeGenerator builds from them.
 * Names carry the tag of a RightsFixture, which also makes the organisations and users the member
 * tests need. @AfterEach deletes rights, memberships and class links before roles and classes,
 * then lets the fixture remove its own rows.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.Operator;
import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.eo.RoleMember;

/** Role classes, roles and role members (RoleClassDefine, RoleDefine, Role_RoleClassDefine, UserRoleDefine), on MariaDB. */
class RoleManagerTest extends ConnectionTestSupport
{
    RoleManager rm;
    RightsFixture fx=new RightsFixture();
    /**
     * Shares the fixture's tag so both cleanups match the same rows.
     */
    String tag=fx.tag;

    @BeforeEach
    void open() throws Exception
    {
        rm=RoleManager.getInstance();
        rm.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        String like=tag+"%";
        exec("delete from RoleMaintRightDefine where EntityIdentifier like ?",like);
        exec("delete from UserRoleDefine where LoginId like ?",like);
        // Role-to-class links are cleared by tagged role and by tagged class before either parent
        // row is deleted.
        exec("delete from Role_RoleClassDefine where RoleId in (select RoleId from RoleDefine where RoleName like ?)",like);
        exec("delete from Role_RoleClassDefine where ClassId in (select Id from RoleClassDefine where Name like ?)",like);
        exec("delete from RoleDefine where RoleName like ?",like);
        exec("delete from RoleClassDefine where Name like ?",like);
        fx.cleanUp();
    }

    /**
     * Adds a class under parentId (0 for top level) and reads it back by the id of its tagged
     * name.
     */
    private RoleClass addClass(String name,int parentId) throws Exception
    {
        RoleClass rc=new RoleClass();
        rc.setParentId(parentId);
        rc.setName(tag+name);
        assertEquals(0,rm.addRoleClass(rc));
        return rm.getRoleClassByKey(intOf("select Id from RoleClassDefine where Name=?",tag+name));
    }

    private Role addRole(String name,int classId) throws Exception
    {
        Role r=new Role();
        r.setRoleName(tag+name);
        r.setSystemMark(A_DbManager.SYSTEMMARK);
        r.setRoleClassId(classId);
        assertEquals(0,rm.addRole(r));
        // The role is read back by the id found by name.
        Role role=rm.getRole(""+intOf("select RoleId from RoleDefine where RoleName=?",tag+name));
        // The class id is set on the read-back role again; later tests pass this object to
        // updateRole and getAllRoles checks.
        role.setRoleClassId(classId);
        return role;
    }

    @Test
    void addUpdateAndDeleteRoleClasses() throws Exception
    {
        RoleClass top=addClass("顶",0),a=addClass("甲",top.getId()),b=addClass("乙",top.getId());
        assertEquals(top.getHierarchy()+"001",a.getHierarchy());
        // getAllRoleClass is keyed by hierarchy code.
        assertEquals(a.getId(),((RoleClass)rm.getAllRoleClass().get(a.getHierarchy())).getId());
        assertTrue(rm.isExist(""+b.getId()));
        b.setParentId(a.getId());
        b.setName(tag+"乙改");
        // Moving b under a is expected to recode it as a's hierarchy + "001".
        assertEquals(0,rm.updateRoleClass(b));
        assertEquals(a.getHierarchy()+"001",rm.getRoleClassByKey(b.getId()).getHierarchy());
        assertEquals(tag+"乙改",rm.getRoleClassByKey(b.getId()).getName());
        // Expects a tree entry of class id, parent id as a string, name and false.
        assertTrue(new JsTreeGenerator().getRoleClass(conn).contains("["+b.getId()+",\""+a.getId()+"\",\""+tag+"乙改\",false]"));
        // Several class ids are passed in one comma-separated string.
        assertEquals(0,rm.deleteRoleClass(a.getId()+","+b.getId()));
        assertNull(rm.getRoleClassByKey(b.getId()));
        // Class "1" is expected to count as a system class.
        assertTrue(rm.isSystemRoleClass("1"));
    }

    @Test
    void addUpdateAndDeleteRoles() throws Exception
    {
        RoleClass c1=addClass("类一",0),c2=addClass("类二",0);
        Role r=addRole("编辑",c1.getId());
        assertEquals(tag+"编辑",rm.getOneRoleClassRole(""+c1.getId())[0].getRoleName());
        assertTrue(new JsTreeGenerator().getRoles(conn).contains("['"+r.getRoleId()+"',\""+c1.getId()+"\",\""+tag+"编辑\"]"));
        r.setRoleName(tag+"主编");
        r.setRoleClassId(c2.getId());
        // The old class id is passed separately, so the role is moved from c1 to c2.
        assertEquals(0,rm.updateRole(r,""+c1.getId()));
        assertNull(rm.getOneRoleClassRole(""+c1.getId()));
        Role[] inC2=(Role[])rm.getRoleByAdmin(""+c2.getId(),1).getListObject();
        assertEquals(tag+"主编",inC2[0].getRoleName());
        // The description is expected to be the class path, "/" plus the class name.
        assertEquals("/"+tag+"类二",inC2[0].getDescription());
        // deleteRole is expected to return 1 here, not the 0 the add calls return.
        assertEquals(1,rm.deleteRole(""+r.getRoleId(),""+c2.getId()));
        assertNull(rm.getRole(""+r.getRoleId()));
        assertNull(rm.getOneRoleClassRole(""+c2.getId()));
    }

    /** Only the roles of the given role classes, each with its class id. */
    @Test
    void allRolesOfTheGivenClasses() throws Exception
    {
        RoleClass c1=addClass("类一",0),c2=addClass("类二",0);
        Role r=addRole("甲",c1.getId());
        addRole("乙",c2.getId());
        java.util.TreeMap roles=rm.getAllRoles(""+c1.getId());
        assertEquals(1,roles.size());
        // The map is keyed by role id, and only c1's role is expected.
        assertEquals(c1.getId(),((Role)roles.get(r.getRoleID())).getRoleClassId());
    }

    @Test
    void roleMembersAndTheirMaintenanceRightsWithinTheAdminRange() throws Exception
    {
        Role r=addRole("成员",addClass("类",0).getId());
        int a=fx.org("甲",1),b=fx.org("乙",1);
        fx.user("a",a,0,0,"");
        fx.user("b",b,0,0,"");
        String ua=tag+"a",ub=tag+"b";
        // Login ids are passed as a comma-separated list.
        assertEquals(0,rm.addUserRole(""+r.getRoleId(),ua+","+ub));
        Operator sup=new Operator();
        // User type -1 is expected to see every member, in both organisations.
        sup.setUserType(-1);
        RoleMember[] all=(RoleMember[])rm.getRoleUsersByAdmin(sup,""+r.getRoleId(),1).getListObject();
        assertEquals(2,all.length);
        // The member in 乙 is expected to be listed first, with its organisation path under the
        // root.
        assertEquals("/总部/"+tag+"乙",all[0].getHierarchyName());

        Operator ranged=new Operator();
        ranged.setUserType(1);
        ranged.setAdminRange(""+a);
        // A range operator needs both the organisation id and that organisation's hierarchy code.
        ranged.setAdminHierarchy(om().getOrgHierarchy(""+a));
        RoleMember[] mine=(RoleMember[])rm.getRoleUsersByAdmin(ranged,""+r.getRoleId(),1).getListObject();
        assertEquals(1,mine.length);
        assertEquals(ua,mine[0].getLoginId());
        // Both users get a maintenance right on the role, but the range operator should see only
        // the one in its range.
        for(String u:new String[]{ua,ub})
            exec("insert into RoleMaintRightDefine(RoleId,SystemMark,EntityIdentifier,EntityType,RightBit,InheritRightBit) values(?,'smartcms',?,1,3,0)",
                r.getRoleId(),u);
        PermissionManager pm=PermissionManager.getInstance();
        pm.setConnection(conn);
        String xml=pm.getRightSettingForRole(ranged,r.getRoleId());
        // Splitting on "<Right>" gives one more part than there are tags, so length - 1 counts
        // them; one tag gives two parts and 1.
        assertEquals(1,xml.split("<Right>").length-1,xml);
        assertTrue(xml.contains("<entityidentifier>"+ua+"</entityidentifier><entitytype>1</entitytype><rightbit>3</rightbit>"),xml);

        // Removing one member is expected to return 1 and leave only the other.
        assertEquals(1,rm.deleteRoleUser(""+r.getRoleId(),ua));
        all=(RoleMember[])rm.getRoleUsersByAdmin(sup,""+r.getRoleId(),1).getListObject();
        assertEquals(1,all.length);
        assertEquals(ub,all[0].getLoginId());
    }

    /** A non-super admin sees only the role classes and roles he holds a maintenance right on. */
    @Test
    void roleTreesByMaintenanceRight() throws Exception
    {
        RoleClass c=addClass("类",0);
        Role r=addRole("可维护",c.getId());
        addRole("不可维护",c.getId());
        Operator op=new Operator();
        op.setUserType(1);
        op.setUserId(tag+"op");
        // Grants right bit 1 on r only, to the operator's user id.
        exec("insert into RoleMaintRightDefine(RoleId,SystemMark,EntityIdentifier,EntityType,RightBit,InheritRightBit) values(?,'smartcms',?,1,1,0)",
            r.getRoleId(),tag+"op");
        JsTreeGenerator jtg=new JsTreeGenerator();
        // The class tree shows only the class holding a role the operator may maintain.
        assertEquals("[["+c.getId()+",\"0\",\""+tag+"类\",false]]",jtg.getRoleClassByRight(conn,op,1));
        assertEquals("[['"+r.getRoleId()+"',\""+c.getId()+"\",\""+tag+"可维护\"]]",jtg.getRolesByRight(conn,op,1));
        // Asking for bit 8, which was not granted, gives null instead of an empty tree.
        assertNull(jtg.getRolesByRight(conn,op,8));
    }

    private OrganizeManager om()
    {
        // Sets this test's connection on the shared OrganizeManager before use.
        OrganizeManager om=OrganizeManager.getInstance();
        om.setConnection(conn);
        return om;
    }
}
