/*
 * Drives the template designer's helper pop-ups through call, which returns the view path an
 * action forwards to, and then reads the request or session attributes that action set for its
 * view. Each test inserts its own tables, lists, template classes or resource rows and registers
 * their deletion. It then looks for its own entries in the script arrays, trees and option lists
 * the actions build. Bad input is answered on the shared Message.jsp page, with a message or
 * javascript attribute.
 */
package net.zalrovia.templatedefine.action;

import static net.sylaria.common.TestDatabase.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.zalrovia.eo.ListItem;
import net.zalrovia.templatedefine.eo.ResourceFile;

import org.junit.jupiter.api.Test;

/** The designer's helper pop-ups (AssisCustomAction). */
class AssisCustomActionTest extends DesignerTestSupport
{
    /**
     * Path prefix shared by the .pfm actions called and the .jsp views they forward to.
     */
    static final String D="/sysadmin/templatedefine/";

    @Test
    void pickATableAFieldAndATemplateClass() throws Exception
    {
        // table returns the generated table id, and the physical table is T_ plus that id, as the
        // array entry shows.
        String a=table("选择表","Id:INT(10):sys","Name:VARCHAR(50)");
        assertEquals(D+"AssisSelectTable.jsp",call(D+"AssisSelectTable.pfm"));
        assertTrue(attr("tableArray").toString().contains("[\"选择表\",\"T_"+a+"\",\""+a+"\"]"));

        assertEquals(D+"AssisSelectField.jsp",call(D+"AssisSelectField.pfm"));
        // This action leaves its output in the session rather than in the request.
        assertTrue(((String)session.getAttribute("tableMap")).contains("<option value=\""+a+"\">选择表("+a+")</option>"));
        assertTrue(((String)session.getAttribute("tableArray")).contains("tables[\"选择表("+a+")\"] = [\"Id名(((Id)))*,"+fieldIds.get(a+".Id")+",*,,"));

        int c=newId();
        // A root class has ParentId 0; the tree opens with a fixed root node of id 0 and parent
        // -1, and the class appears with its parent written as the string "0".
        exec("insert into TemplateClassDefine_sys (Id,ParentId,Name,Hierarchy) values (?,0,?,?)",c,"分类"+c,"designer"+c);
        deleteAfter("delete from TemplateClassDefine_sys where Id=?",c);
        assertEquals(D+"AssisSelectTemplate.jsp",call(D+"AssisSelectTemplate.pfm"));
        String tree=(String)attr("orgTree");
        assertTrue(tree.startsWith("[[0,-1,\"模板分类列表\"]"));
        assertTrue(tree.contains("["+c+",\"0\",\"分类"+c+"\"]"),tree);
    }

    @Test
    void pickAResourceFileAndAResourceItem() throws Exception
    {
        int r=newId();
        exec("insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) values (?,?,?,?)",r,"日历脚本","脚本"+r,"sinc/calendar.js");
        deleteAfter("delete from IncludeUrlDefine_sys where Inc_Id=?",r);
        assertEquals(D+"AssisSelectResMain.jsp",call(D+"AssisSelectResMain.pfm"));
        assertTrue(attr("sysResource").toString().contains("[\""+r+"\",\"c"),attr("sysResource").toString());
        assertTrue(attr("sysResource").toString().contains("\"日历脚本\",\"sinc/calendar.js\"]"));
        assertTrue(attr("fileTree").toString().contains("\"templatedefine\"]"));

        // selectedDir is a path under the web root; "../.." is answered on Message.jsp with the
        // message that the directory does not exist.
        assertEquals(D+"AssisListResFile.jsp",call(D+"AssisListResFile.pfm","selectedDir","sysadmin/templatedefine"));
        boolean found=false;
        for(ResourceFile f:(ResourceFile[])attr("files"))
            found|=f.getName().equals("GetTemplateDefineData.jsp");
        assertTrue(found);
        assertEquals("/sysadmin/Message.jsp",call(D+"AssisListResFile.pfm","selectedDir","../.."));
        assertEquals("当前目录[../..]不存在",attr("message"));

        assertEquals(D+"AssisSelectItem.jsp",call(D+"AssisSelectItem.pfm"));
        assertTrue(((String)attr("orgTree")).startsWith("[[0,-1,\"资源列表\"]"));
    }

    @Test
    void pickListFieldsAndFormats() throws Exception
    {
        String a=table("列表表","Id:INT(10):sys","Name:VARCHAR(50)","Dt:DATE","Amount:FLOAT(10,2)");
        // The list's items follow the order of these four columns, so item index 2 is the Dt
        // column.
        int l=queryList(a+".Id",a+".Name",a+".Dt",a+".Amount");
        assertEquals(D+"AssisFormatListField.jsp",call(D+"AssisFormatListField.pfm","listId",""+l));
        assertEquals(4,((ListItem[])attr("items")).length);
        // For these four columns num is 2, and the format option list includes the yyyy-MM-dd date
        // pattern.
        assertEquals(2,attr("num"));
        assertTrue(((String)attr("list")).contains("<option value=\"yyyy-MM-dd\">"));

        assertEquals(D+"AssisDataItemsList.jsp",call(D+"AssisDataItemsList.pfm","listId",""+l));
        assertEquals(a+".Dt",((ListItem[])attr("items"))[2].getFieldAlias());
        assertEquals(D+"AssisDataUnfItemsList.jsp",call(D+"AssisDataUnfItemsList.pfm","listId",""+l));
        assertEquals(4,((ListItem[])attr("items")).length);

        // fieldDataType must parse as a number; the value x is answered with an alert script on
        // Message.jsp.
        assertEquals(D+"AssisFormatTemplateField.jsp",call(D+"AssisFormatTemplateField.pfm","fieldDataType","256"));
        assertEquals(256,attr("type"));
        assertTrue(((String)attr("list")).startsWith("<option value=\"1\">1位</option>"));
        assertEquals("/sysadmin/Message.jsp",call(D+"AssisFormatTemplateField.pfm","fieldDataType","x"));
        assertTrue(((String)attr("javascript")).startsWith("alert(\"获取模板字段数据类型错误\")"));
    }

    @Test
    void theVariableRowFieldList() throws Exception
    {
        String a=table("明细表","Id:INT(10):sys","Name:VARCHAR(50)");
        String b=table("另一表","Id:INT(10):sys","Note:VARCHAR(50)");
        int l=queryList(a+".Id",a+".Name");
        // sequenceId is required: without it the list is refused, and a list that draws on two
        // tables is refused as well.
        assertEquals(D+"UnfixTableFieldList.jsp",call(D+"UnfixTableFieldList.pfm","listId",""+l,"sequenceId","1"));
        assertEquals(2,((ListItem[])attr("items")).length);

        assertEquals("/sysadmin/Message.jsp",call(D+"UnfixTableFieldList.pfm","listId",""+l));
        assertEquals("未定义系统顺序字段<br>",attr("message"));
        int two=queryList(a+".Name",b+".Note");
        call(D+"UnfixTableFieldList.pfm","listId",""+two,"sequenceId","1");
        assertEquals("当前查询列表引用数据库表不能多于一个<br>",attr("message"));
    }
}
