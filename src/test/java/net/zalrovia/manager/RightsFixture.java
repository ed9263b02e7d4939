/*
 * Makes organisations, users and resources for the rights tests, naming each with a per-instance
 * tag and returning the new id found by that name. The organisation and user helpers open their
 * own connection from ConnectionManager and close it before looking the id up. cleanUp deletes
 * grants before the resources, and users before the organisations they belong to.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;

/** Rows the user, role and grant tests make for themselves; every name carries the test's tag, which cleanUp removes. */
public class RightsFixture
{
    /**
     * At most six base-36 characters after the prefix, since nanoTime modulo 10^8 is below 36^6.
     */
    public final String tag="rights_"+Long.toString(System.nanoTime()%100000000L,36);

    /** A new organisation under parentId (1 = the seeded root organisation); returns its id. */
    public int org(String name,int parentId) throws Exception
    {
        // The connection is closed when the block ends; the manager keeps its reference to it, so
        // later callers must set their own.
        try(Connection c=ConnectionManager.getInstance().getConnection()){
            OrganizeManager om=OrganizeManager.getInstance();
            om.setConnection(c);
            Organize o=new Organize();
            o.setParentId(parentId);
            o.setName(tag+name);
            assertEquals(0,om.addOrganize(o));
        }
        // The lookup runs after the block, so it must not depend on the connection closed above.
        return intOf("select OrganizeId from Organization where Name=?",tag+name);
    }

    /** A new user tag+loginId with password "pw"; returns its UserId. */
    public int user(String loginId,int orgId,int userType,int adminBit,String adminRange) throws Exception
    {
        try(Connection c=ConnectionManager.getInstance().getConnection()){
            UserManager um=UserManager.getInstance();
            um.setConnection(c);
            User u=new User();
            u.setLoginid(tag+loginId);
            u.setName("测试"+loginId);
            u.setPassword("pw");
            u.setOrganizeid(orgId);
            u.setUserType(userType);
            u.setAdminRightBit(adminBit);
            u.setAdminRange(adminRange);
            // addUser is expected to return 0 on success.
            assertEquals(0,um.addUser(u));
        }
        return intOf("select UserId from SystemUser where LoginId=?",tag+loginId);
    }

    /** A new resource under parentId (0 = top level); returns its id. */
    public int resource(String name,int parentId,String hierarchy) throws Exception
    {
        // The id is the current maximum plus one, worked out inside the same insert, with system
        // mark 'smartcms' and IsApp 0.
        exec("insert into ResourceDefine(Id,ParentId,Name,Hierarchy,SystemMark,IsApp) select IFNULL(max(Id),0)+1,?,?,?,'smartcms',0 from ResourceDefine",
             parentId,tag+name,hierarchy);
        return intOf("select Id from ResourceDefine where Name=?",tag+name);
    }

    public void cleanUp() throws Exception
    {
        String like=tag+"%";
        // Removes grants held by tagged entities, such as users with tagged login ids, or made on
        // tagged resources, before those resources are deleted.
        exec("delete from ResourceRightDefine where EntityIdentifier like ? or ResourceId in (select Id from ResourceDefine where Name like ?)",like,like);
        // Organisation grants store the organisation id as text, so concat turns the numeric id
        // into a string for the match.
        exec("delete from ResourceRightDefine where EntityType=3 and EntityIdentifier in (select concat(OrganizeId,'') from Organization where Name like ?)",like);
        exec("delete from ResRightTypeDefine where ResourceId in (select Id from ResourceDefine where Name like ?)",like);
        exec("delete from ResourceDefine where Name like ?",like);
        // Users before organisations, since each user names an organisation.
        exec("delete from SystemUser where LoginId like ?",like);
        exec("delete from Organization where Name like ?",like);
    }
}
