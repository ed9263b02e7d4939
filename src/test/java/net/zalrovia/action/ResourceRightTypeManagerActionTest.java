/*
 * Covers the pages that manage a resource's custom right types, stored in ResRightTypeDefine.
 * logIn signs in as admin and builds a top resource with a child through RightsFixture, and
 * cleanUp returns them. listed opens the type list for the child and returns its array, which is
 * null when there are none. The tests add, list, modify and delete types, then show that a missing
 * rightClass fails and that another user is refused.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import net.sylaria.core.ControllerTestSupport;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.RightsFixture;

/** Custom right types of a resource (ResRightTypeDefine), super user only. */
class ResourceRightTypeManagerActionTest extends ControllerTestSupport
{
    private final RightsFixture fx=new RightsFixture();
    private int top,res;

    @BeforeEach
    void logIn() throws Exception
    {
        login("admin","admin");
        // For a tag ending in "k3" this is "~k3"; the child's code adds "001" to it.
        String h="~"+fx.tag.substring(fx.tag.length()-2);
        top=fx.resource("顶层",0,h);
        // top is passed as the parent, which the tree shows as the child's second element.
        res=fx.resource("资源",top,h+"001");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        fx.cleanUp();
    }

    private ResourceRightType[] listed() throws Exception
    {
        assertEquals("/sysadmin/ListResourceRightType.jsp",call("/sysadmin/ListRightType.pfm","resId",""+res));
        return (ResourceRightType[])attr("rrts");
    }

    @Test
    void resourceTree() throws Exception
    {
        assertEquals("/sysadmin/ResourceRightTypeManage.jsp",call("/sysadmin/ResourceRightTypeManage.pfm"));
        String tree=(String)attr("orgTree");
        // The tree starts with a root entry of id 0 and parent -1.
        assertTrue(tree.startsWith("[[0,-1,\"资源列表\"]"));
        assertTrue(tree.contains("["+top+",\"0\",\""+fx.tag+"顶层\"],["+res+",\""+top+"\",\""+fx.tag+"资源\"]"));
        assertTrue(((String)attr("check")).contains(","+top+","));
    }

    @Test
    void addListModifyAndDeleteRightTypes() throws Exception
    {
        assertEquals("/sysadmin/AddResourceRightType.jsp",call("/sysadmin/GetAddResourceRightType.pfm","resId",""+res));
        assertEquals(fx.tag+"资源",attr("name"));
        // Before any type is added the list attribute is null, not an empty array.
        assertNull(listed());
        for(String name:new String[]{"审核","发布"}){
            assertEquals("/sysadmin/Message.jsp",call("/sysadmin/AddResourceRightType.pfm","resId",""+res,"rightName",name,"rightClass","1"));
            assertEquals("新增成功",attr("message"));
        }
        ResourceRightType[] types=listed();
        assertEquals(2,types.length);
        assertEquals("审核",types[0].getRightName());
        // Custom types get bits in the order they are added: the first 8, the second 16.
        assertEquals(8,types[0].getRightBit());
        assertEquals(16,types[1].getRightBit());

        int seq=types[1].getSequenceId();
        assertEquals("/sysadmin/ModifyResourceRightType.jsp",call("/sysadmin/GetModifyResourceRightType.pfm","resId",""+res,"sequenceId",""+seq));
        assertEquals("发布",((ResourceRightType)attr("rightType")).getRightName());
        call("/sysadmin/ModifyResourceRightType.pfm","resId",""+res,"sequenceId",""+seq,"rightName","签发","rightClass","2");
        assertEquals("修改成功",attr("message"));
        assertEquals(1,intOf("select count(*) from ResRightTypeDefine where ResourceId=? and SequenceId=? and RightName='签发' and RightClass=2",res,seq));

        // Both sequence ids are sent at once, comma-separated.
        call("/sysadmin/DelResourceRightType.pfm","resId",""+res,"sequenceId",types[0].getSequenceId()+","+seq);
        assertEquals("删除成功",attr("message"));
        assertNull(listed());
    }

    @Test
    void onlyTheSuperUserManagesRightTypesAndBadInputIsReported() throws Exception
    {
        // Without rightClass the add fails with the failure message.
        call("/sysadmin/AddResourceRightType.pfm","resId",""+res,"rightName","无类别");
        assertEquals("新增失败",attr("message"));
        // Without resId the list page answers with a message instead of the list.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ListRightType.pfm"));
        // A non-super user gets 0xffffff, yet the manage page still refuses them.
        fx.user("adm",1,1,0xffffff,"1");
        session=new MockHttpSession(context);
        login(fx.tag+"adm","pw");
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ResourceRightTypeManage.pfm"));
        assertEquals("当前用户没有此操作权限！",attr("message"));
    }
}
