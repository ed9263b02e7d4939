/*
 * Drives the resource-right granting pages through the front controller and checks, for each call,
 * the view it forwards to plus the request attributes or ResourceRightDefine rows it leaves.
 * Before each test, setUp logs in as admin and has RightsFixture build a fresh resource,
 * organisation and user, and cleanUp hands them back to the fixture afterwards. xml builds the
 * AdminRights document that the save page parses, save posts it with an action and a state, and
 * bitsOf reads back the stored bits. The last test switches to a second user's session to check
 * that granting is limited to the rights that user holds.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import net.sylaria.core.ControllerTestSupport;
import net.zalrovia.eo.EntityResourceRight;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.RightsFixture;

/** Granting a resource's rights to users and organisations (ResourceRightDefine). */
class GrantResourceRightActionTest extends ControllerTestSupport
{
    /**
     * tag is the prefix the fixture puts on the names it creates, so the asserts match on it, e.g.
     * tag+"部门" for the organisation.
     */
    private final RightsFixture fx=new RightsFixture();
    private final String tag=fx.tag;
    /**
     * JUnit makes a new instance for each test method, so these ids always belong to the current
     * test's setUp.
     */
    private int res,org;

    @BeforeEach
    void setUp() throws Exception
    {
        login("admin","admin");
        // The resource code is "~" plus the tag's last two characters, e.g. "~k3" for a tag ending
        // in "k3"; the range test's second resource uses "~~" plus one character, so the two codes
        // differ.
        res=fx.resource("资源",0,"~"+tag.substring(tag.length()-2));
        org=fx.org("部门",1);
        // This user is listed later as tag+"u" in the entity lists.
        fx.user("u",org,0,0,"");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Runs after every test, failed ones included, so the fixture gets back what setUp and the
        // test made.
        fx.cleanUp();
    }

    /**
     * rights are read as triples of entity type, entity identifier and right bit, e.g.
     * xml("1","u","4") gives one Right with entitytype 1, entityidentifier u and rightbit 4 on
     * res. The loop only checks i<length, so a count that is not a multiple of three throws.
     */
    private String xml(String... rights)
    {
        StringBuilder b=new StringBuilder("<AdminRights>");
        for(int i=0;i<rights.length;i+=3)
            b.append("<Right><resourceId>").append(res).append("</resourceId><systemmark>smartcms</systemmark><entityidentifier>")
             .append(rights[i+1]).append("</entityidentifier><entitytype>").append(rights[i]).append("</entitytype><rightbit>")
             .append(rights[i+2]).append("</rightbit><inheritRightBit>0</inheritRightBit></Right>");
        return b.append("</AdminRights>").toString();
    }

    /**
     * The action and state pick both the change and the page: (1,1) adds and returns
     * ShowAddResRightByResource.jsp, (2,0) rewrites bits, (3,0) removes the row, and (1,0) adds
     * and returns Message.jsp.
     */
    private String save(int action,int state,String xml) throws Exception
    {
        return call("/sysadmin/setEntityResourceRights.pfm","resId",""+res,"action",""+action,"state",""+state,"adminRightDefine",xml);
    }

    /**
     * The tests read -1 as "no such row", for example after a removal.
     */
    private int bitsOf(String entity,int type) throws Exception
    {
        return intOf("select RightBit from ResourceRightDefine where ResourceId=? and EntityIdentifier=? and EntityType=?",res,entity,type);
    }

    @Test
    void grantPageListsResourcesAndRightTypes() throws Exception
    {
        // Adding a custom type makes the fourth entry, types[3], in the list checked below.
        call("/sysadmin/AddResourceRightType.pfm","resId",""+res,"rightName","审核","rightClass","0");
        assertEquals("/sysadmin/ShowGrantResourceRight.jsp",call("/sysadmin/GrantResourceRight.pfm"));
        assertTrue(((String)attr("resource")).contains("["+res+",\"0\",\""+tag+"资源\"]"));
        assertTrue(((String)attr("organize")).contains(tag+"部门"));
        assertEquals("/sysadmin/ListGrantEntityForResource.jsp",call("/sysadmin/GrantResRightByResource.pfm","resId",""+res));
        EntityResourceRight err=(EntityResourceRight)attr("rightTypes");
        // The admin is shown holding all 24 low bits on the resource.
        assertEquals(0x00ffffff,err.getRightBit());
        ResourceRightType[] types=err.getRightTypes();
        assertEquals(4,types.length);
        assertEquals(1,types[0].getRightBit());
        assertEquals("审核",types[3].getRightName());
    }

    @Test
    void grantListSaveAndReadBack() throws Exception
    {
        String u=tag+"u";
        assertEquals("/sysadmin/ShowAddResRightByResource.jsp",call("/sysadmin/ShowAddResRightByResource.pfm","resId",""+res));
        assertTrue(((String)attr("orgList")).contains("["+org+",\"1\",\""+tag+"部门\",true,0]"));
        assertEquals("/sysadmin/ListUnGrantedEntityByOrg.jsp",call("/sysadmin/ListUnGrantedEntityByOrg.pfm","resId",""+res,"orgId",""+org));
        assertTrue(((String)attr("entity")).contains("[\""+u+"\",\""+org+"\",\"测试u\",1]"));

        // One document grants two entities at once: the user (type 1) gets bits 4 and the
        // organisation (type 3) gets bits 5.
        assertEquals("/sysadmin/ShowAddResRightByResource.jsp",save(1,1,xml("1",u,"4","3",""+org,"5")));
        assertEquals(4,bitsOf(u,1));
        assertEquals(5,bitsOf(""+org,3));
        call("/sysadmin/ListUnGrantedEntityByOrg.pfm","resId",""+res,"orgId",""+org);
        // Once granted, the user drops out of the ungranted list for the same organisation.
        assertFalse(((String)attr("entity")).contains(u));

        assertEquals("/sysadmin/ListGrantedOrgByResource.jsp",call("/sysadmin/ListGrantedOrgByResource.pfm","resId",""+res));
        assertTrue(((String)attr("organize")).contains("["+org+",\"1\",\""+tag+"部门\",true,0]"));
        assertEquals("/sysadmin/ListGrantedEntityByOrg.jsp",call("/sysadmin/ListGrantedEntityByOrg.pfm","resId",""+res,"orgId",""+org));
        assertTrue(((String)attr("entity")).contains("[\""+u+"\",\""+org+"\",\"测试u\",1]"));
        assertEquals("/sysadmin/ShowResourceRightsByXml.jsp",call("/sysadmin/GetGrantResourceRightsDefine.pfm","resId",""+res));
        assertTrue(((String)attr("adminRight")).contains("<entityidentifier>"+u+"</entityidentifier><entitytype>1</entitytype><rightbit>4</rightbit>"));

        // Action 2 leaves the user's stored bits at 6, where they were 4.
        assertEquals("/sysadmin/ListGrantEntityForResource.jsp",save(2,0,xml("1",u,"6")));
        assertEquals(6,bitsOf(u,1));
        save(3,0,xml("3",""+org,"0"));
        assertEquals(-1,bitsOf(""+org,3));
        // Adding the organisation again after its removal goes to the message page with refresh
        // set.
        assertEquals("/sysadmin/Message.jsp",save(1,0,xml("3",""+org,"1")));
        assertEquals("成功添加实体资源权限",attr("message"));
        assertEquals("yes",attr("refresh"));
    }

    @Test
    void aBrokenDefinitionSavesNothing() throws Exception
    {
        // The trailing "<" makes the document malformed, so even the well-formed Right before it
        // is not stored.
        assertEquals("/sysadmin/Message.jsp",save(1,1,xml("1",tag+"u","4")+"<"));
        assertEquals("添加实体资源权限失败",attr("message"));
        assertEquals(-1,bitsOf(tag+"u",1));
    }

    /** An admin with a range who holds bits 2 (may grant) and 8 on the resource can pass on bit 8 only. */
    @Test
    void anAdminWithARangeGrantsOnlyHisOwnRights() throws Exception
    {
        // This custom type takes bit 8, as types[0] shows after the login switch.
        call("/sysadmin/AddResourceRightType.pfm","resId",""+res,"rightName","审核","rightClass","0");
        fx.user("ra",org,1,0x40|2,""+org);
        // 10 is 8|2: bit 2 lets ra pass rights on and bit 8 is the custom type.
        save(1,0,xml("1",tag+"ra","10"));
        int other=fx.resource("其他",0,"~~"+tag.substring(tag.length()-1));
        // A new session keeps the admin's login from carrying over to ra's.
        session=new MockHttpSession(context);
        login(tag+"ra","pw");

        call("/sysadmin/GrantResourceRight.pfm");
        assertTrue(((String)attr("resource")).contains(tag+"资源"));
        assertFalse(((String)attr("resource")).contains(tag+"其他"));
        assertEquals("/sysadmin/ListGrantEntityForResource.jsp",call("/sysadmin/GrantResRightByResource.pfm","resId",""+res));
        ResourceRightType[] types=((EntityResourceRight)attr("rightTypes")).getRightTypes();
        assertEquals(1,types.length);
        // Only bit 8 is offered, not bit 2 or the bits ra lacks.
        assertEquals(8,types[0].getRightBit());
        call("/sysadmin/ListGrantedEntityByOrg.pfm","resId",""+res,"orgId",""+org);
        assertTrue(((String)attr("entity")).contains(tag+"ra"));
        // The resource ra holds no rights on is refused with a message.
        call("/sysadmin/GrantResRightByResource.pfm","resId",""+other);
        assertEquals("没有资源授权的管理权限",attr("message"));
    }
}
