package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.eo.RoleMember;
import net.zalrovia.eo.User;

/** Role classes, roles and role members (RoleClassDefine, RoleDefine, Role_RoleClassDefine, UserRoleDefine), on MariaDB. */
class RoleManagerTest
{
    Connection conn;
    RoleManager rm;
    String tag="t3_"+Long.toString(System.nanoTime()%100000000L,36);

    @BeforeEach
    void open() throws Exception
    {
        conn=ConnectionManager.getInstance().getConnection();
        rm=RoleManager.getInstance();
        rm.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        String like=tag+"%";
        sql("delete from RoleMaintRightDefine where EntityIdentifier like ?",like);
        sql("delete from UserRoleDefine where LoginId like ?",like);
        sql("delete from Role_RoleClassDefine where RoleId in (select RoleId from RoleDefine where RoleName like ?)",like);
        sql("delete from Role_RoleClassDefine where ClassId in (select Id from RoleClassDefine where Name like ?)",like);
        sql("delete from RoleDefine where RoleName like ?",like);
        sql("delete from RoleClassDefine where Name like ?",like);
        sql("delete from SystemUser where LoginId like ?",like);
        sql("delete from Organization where Name like ?",like);
        ConnectionManager.close(conn);
    }

    private void sql(String s,Object... args) throws Exception
    {
        PreparedStatement ps=conn.prepareStatement(s);
        for(int i=0;i<args.length;i++)
            ps.setObject(i+1,args[i]);
        ps.execute();
    }

    private int idOf(String query,String name) throws Exception
    {
        PreparedStatement ps=conn.prepareStatement(query);
        ps.setString(1,tag+name);
        ResultSet rs=ps.executeQuery();
        return rs.next()?rs.getInt(1):-1;
    }

    private RoleClass addClass(String name,int parentId) throws Exception
    {
        RoleClass rc=new RoleClass();
        rc.setParentId(parentId);
        rc.setName(tag+name);
        assertEquals(0,rm.addRoleClass(rc));
        return rm.getRoleClassByKey(idOf("select Id from RoleClassDefine where Name=?",name));
    }

    private Role addRole(String name,int classId) throws Exception
    {
        Role r=new Role();
        r.setRoleName(tag+name);
        r.setSystemMark("smartcms");
        r.setRoleClassId(classId);
        assertEquals(0,rm.addRole(r));
        Role role=rm.getRole(""+idOf("select RoleId from RoleDefine where RoleName=?",name));
        role.setRoleClassId(classId);
        return role;
    }

    private String user(String loginId,int orgId) throws Exception
    {
        UserManager um=UserManager.getInstance();
        um.setConnection(conn);
        User u=new User();
        u.setLoginid(tag+loginId);
        u.setName(loginId);
        u.setOrganizeid(orgId);
        assertEquals(0,um.addUser(u));
        return tag+loginId;
    }

    private int org(String name) throws Exception
    {
        OrganizeManager om=om();
        Organize o=new Organize();
        o.setParentId(1);
        o.setName(tag+name);
        assertEquals(0,om.addOrganize(o));
        return idOf("select OrganizeId from Organization where Name=?",name);
    }

    @Test
    void addUpdateAndDeleteRoleClasses() throws Exception
    {
        RoleClass top=addClass("顶",0),a=addClass("甲",top.getId()),b=addClass("乙",top.getId());
        assertEquals(top.getHierarchy()+"001",a.getHierarchy());
        assertEquals(a.getId(),((RoleClass)rm.getAllRoleClass().get(a.getHierarchy())).getId());
        assertTrue(rm.isExist(""+b.getId()));
        b.setParentId(a.getId());
        b.setName(tag+"乙改");
        assertEquals(0,rm.updateRoleClass(b));
        assertEquals(a.getHierarchy()+"001",rm.getRoleClassByKey(b.getId()).getHierarchy());
        assertEquals(tag+"乙改",rm.getRoleClassByKey(b.getId()).getName());
        assertTrue(new JsTreeGenerator().getRoleClass(conn).contains("["+b.getId()+",\""+a.getId()+"\",\""+tag+"乙改\",false]"));
        assertEquals(0,rm.deleteRoleClass(a.getId()+","+b.getId()));
        assertNull(rm.getRoleClassByKey(b.getId()));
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
        assertEquals(0,rm.updateRole(r,""+c1.getId()));
        assertNull(rm.getOneRoleClassRole(""+c1.getId()));
        Role[] inC2=(Role[])rm.getRoleByAdmin(""+c2.getId(),1).getListObject();
        assertEquals(tag+"主编",inC2[0].getRoleName());
        assertEquals("/"+tag+"类二",inC2[0].getDescription());
        assertEquals(1,rm.deleteRole(""+r.getRoleId(),""+c2.getId()));
        assertNull(rm.getRole(""+r.getRoleId()));
        assertNull(rm.getOneRoleClassRole(""+c2.getId()));
    }

    @Test
    void roleMembersWithinTheAdminRange() throws Exception
    {
        Role r=addRole("成员",addClass("类",0).getId());
        int a=org("甲"),b=org("乙");
        String ua=user("a",a),ub=user("b",b);
        assertEquals(0,rm.addUserRole(""+r.getRoleId(),ua+","+ub));
        Operator sup=new Operator();
        sup.setUserType(-1);
        RoleMember[] all=(RoleMember[])rm.getRoleUsersByAdmin(sup,""+r.getRoleId(),1).getListObject();
        assertEquals(2,all.length);
        assertEquals("/总部/"+tag+"乙",all[0].getHierarchyName());

        Operator ranged=new Operator();
        ranged.setUserType(1);
        ranged.setAdminRange(""+a);
        ranged.setAdminHierarchy(om().getOrgHierarchy(""+a));
        RoleMember[] mine=(RoleMember[])rm.getRoleUsersByAdmin(ranged,""+r.getRoleId(),1).getListObject();
        assertEquals(1,mine.length);
        assertEquals(ua,mine[0].getLoginId());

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
        sql("insert into RoleMaintRightDefine(RoleId,SystemMark,EntityIdentifier,EntityType,RightBit,InheritRightBit) values(?,'smartcms',?,1,1,0)",
            r.getRoleId(),tag+"op");
        JsTreeGenerator jtg=new JsTreeGenerator();
        assertEquals("[["+c.getId()+",\"0\",\""+tag+"类\",false]]",jtg.getRoleClassByRight(conn,op,1));
        assertEquals("[['"+r.getRoleId()+"',\""+c.getId()+"\",\""+tag+"可维护\"]]",jtg.getRolesByRight(conn,op,1));
        assertNull(jtg.getRolesByRight(conn,op,8));
    }

    private OrganizeManager om()
    {
        OrganizeManager om=OrganizeManager.getInstance();
        om.setConnection(conn);
        return om;
    }
}
