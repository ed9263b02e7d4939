/*
 * Integration tests for OrganizeManager on the shared connection, covering adding, reading,
 * moving, reordering, admin-range checks and deletion of organisations. Each test names its
 * organisations and users with a per-instance tag, and cleanup deletes by that prefix. Hierarchy
 * codes grow by three characters per level; the moving and reordering tests check that descendants
 * are recoded along with the node.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.Operator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;

/** The organisation tree (Organization): add, update, order and delete, on MariaDB. */
class OrganizeManagerTest extends ConnectionTestSupport
{
    OrganizeManager om;
    /**
     * The base-36 suffix of nanoTime modulo 10^8 is at most six characters and keeps names from
     * different runs apart.
     */
    String tag="organize_"+Long.toString(System.nanoTime()%100000000L,36);

    @BeforeEach
    void open() throws Exception
    {
        om=OrganizeManager.getInstance();
        om.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Users go first since they point at the organisations removed next.
        exec(conn,"delete from SystemUser where LoginId like ?",tag+"%");
        exec(conn,"delete from Organization where Name like ?",tag+"%");
    }

    /**
     * Adds an organisation under parentId with a tagged name and reads it back through an id
     * looked up by that name.
     */
    private Organize add(String name,int parentId) throws Exception
    {
        Organize o=new Organize();
        o.setParentId(parentId);
        o.setName(tag+name);
        o.setPrincipal("负责人");
        assertEquals(0,om.addOrganize(o));
        return om.getOrganize(intOf("select OrganizeId from Organization where Name=?",tag+name));
    }

    @Test
    void addAndReadOrganisations() throws Exception
    {
        // Parent id 1 is the seeded root, whose name is the first part of the full path.
        Organize p=add("总",1),c=add("分",p.getOrganizeId());
        // A child's hierarchy is its parent's plus a three-character segment, here "001" for the
        // first child.
        assertEquals(p.getHierarchy()+"001",c.getHierarchy());
        assertEquals("负责人",c.getPrincipal());
        assertEquals("/总部/"+tag+"总/"+tag+"分",om.getOrganizeFullName(""+c.getOrganizeId()).get(""+c.getOrganizeId()));
        assertEquals(c.getOrganizeId(),om.searchSubOrganizeById(p.getOrganizeId())[0].getOrganizeId());
        assertEquals(1,om.searchOrganizeId(p.getOrganizeId()).length);
        assertTrue(om.isExist(""+c.getOrganizeId()));
        assertFalse(om.isExistUser(""+c.getOrganizeId()));
    }

    @Test
    void updateMovesTheSubtreeUnderTheNewParent() throws Exception
    {
        // The tree is root → a → a1 → a11, plus b under root; the test moves a1 under b.
        Organize a=add("甲",1),b=add("乙",1),a1=add("甲一",a.getOrganizeId()),a11=add("甲一一",a1.getOrganizeId());
        a1.setParentId(b.getOrganizeId());
        a1.setName(tag+"乙一");
        assertEquals(0,om.updateOrganize(a1));
        assertEquals(b.getHierarchy()+"001",om.getOrganize(a1.getOrganizeId()).getHierarchy());
        assertEquals(tag+"乙一",om.getOrganize(a1.getOrganizeId()).getName());
        // The grandchild is recoded too: b's code + "001" + "001".
        assertEquals(b.getHierarchy()+"001001",om.getOrganize(a11.getOrganizeId()).getHierarchy());
        // With its only child gone, a's child search returns null, not an empty array.
        assertNull(om.searchSubOrganizeById(a.getOrganizeId()));
    }

    @Test
    void orderSiblingsRenumbersThemAndTheirChildren() throws Exception
    {
        Organize p=add("总",1),c1=add("一",p.getOrganizeId()),c2=add("二",p.getOrganizeId()),c21=add("二一",c2.getOrganizeId());
        // Hierarchies are passed in the new order. c2 becomes "001" and c1 "002", and c2's child
        // changes from "002001" to "001001".
        assertEquals(0,om.orderOrganize(new String[]{c2.getHierarchy(),c1.getHierarchy()}));
        assertEquals(p.getHierarchy()+"001",om.getOrganize(c2.getOrganizeId()).getHierarchy());
        assertEquals(p.getHierarchy()+"002",om.getOrganize(c1.getOrganizeId()).getHierarchy());
        assertEquals(p.getHierarchy()+"001001",om.getOrganize(c21.getOrganizeId()).getHierarchy());
        assertEquals(c2.getOrganizeId(),om.searchSubOrganizeById(p.getOrganizeId())[0].getOrganizeId());
    }

    @Test
    void childrenOnlyWithinTheAdminRange() throws Exception
    {
        Organize a=add("甲",1),a1=add("甲一",a.getOrganizeId()),b=add("乙",1);
        Operator op=new Operator();
        op.setUserType(1);
        // An operator of user type 1 whose admin range is a's id.
        op.setAdminRange(""+a.getOrganizeId());
        assertTrue(om.isInAdminRange(a1.getOrganizeId(),op));
        // Two entries are expected for a subtree that has a single child.
        assertEquals(2,om.getChildren(a.getOrganizeId(),op).length);
        assertFalse(om.isInAdminRange(b.getOrganizeId(),op));
        // An organisation outside the range gives null children.
        assertNull(om.getChildren(b.getOrganizeId(),op));
    }

    @Test
    void deleteRemovesTheOrganisationAndItsUsers() throws Exception
    {
        Organize o=add("删",1);
        UserManager um=UserManager.getInstance();
        um.setConnection(conn);
        User u=new User();
        u.setLoginid(tag+"u");
        u.setOrganizeid(o.getOrganizeId());
        assertEquals(0,um.addUser(u));
        assertTrue(om.isExistUser(""+o.getOrganizeId()));
        // getOneOrgUser is expected to return the one user added here.
        assertEquals(1,om.getOneOrgUser(""+o.getOrganizeId(),"999999").length);
        // Deleting the organisation is expected to delete its users as well.
        assertEquals(0,om.deleteOrganize(o.getOrganizeId()));
        assertNull(om.getOrganize(o.getOrganizeId()));
        assertNull(um.showUserInfo(tag+"u"));
    }
}
