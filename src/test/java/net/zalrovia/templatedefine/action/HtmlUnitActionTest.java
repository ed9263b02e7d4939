/*
 * Drives the HTML unit and unit-class actions through the front controller with call(...), then
 * checks the forwarded page, the request attributes it leaves, and the rows in HtmlUnit_sys and
 * HtmlUnitClassDefine_sys. Every unit and class a test creates is named with the per-instance tag
 * prefix, which lets cleanUp remove them all by a LIKE match after each test. The compile tests
 * then load the unit back through TemplateManager to check how the engine parsed it. The import
 * test seeds rows in a second database and removes them in its own finally block. The helpers
 * chain: addUnit delegates to addUnitIn, which posts AddHtmlUnit.pfm and then finds the new id by
 * name through unitId.
 */
package net.zalrovia.templatedefine.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.otherDatabase;
import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.ControllerTestSupport;
import net.sylaria.util.Configuration;
import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.templatedefine.eo.HtmlUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HTML units and their classes through the front controller, as the super user. */
class HtmlUnitActionTest extends ControllerTestSupport
{
    private static final String DIR="/sysadmin/templatedefine/";
    /**
     * Unique for each test instance. cleanUp deletes only rows whose names start with it, so any
     * unit or class named without this prefix would outlive the test.
     */
    private final String tag="hut"+System.nanoTime();

    @BeforeEach
    void logIn() throws Exception
    {
        login("admin","admin");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // The pattern tag+"%" matches every name the test built from the tag, for example tag+"a"
        // and tag+"b" after the rename below.
        exec("delete from HtmlUnit_sys where UnitName like ?",tag+"%");
        exec("delete from HtmlUnitClassDefine_sys where Name like ?",tag+"%");
    }

    @Test
    void addListShowModifyAndDeleteAUnit() throws Exception
    {
        assertEquals("/sysadmin/Message.jsp",call(DIR+"AddHtmlUnit.pfm","unitName",tag+"a","unitContent","<b>x</b>","description","d",
                "type","1","classId","1"));
        // A successful add ends on Message.jsp, and its script returns the browser to the last
        // page of the list.
        assertTrue(((String)attr("javascript")).contains("goLastPage(true)"));
        int id=unitId(tag+"a");

        // t2 filters the list by name, so only this test's unit may match. t1, used next, filters
        // by id.
        assertEquals(DIR+"ListHtmlUnit.jsp",call(DIR+"ListHtmlUnit.pfm","type","1","classId","1","t2",tag));
        HtmlUnit[] units=(HtmlUnit[])((PageObjectBean)attr("html")).getListObject();
        assertEquals(1,units.length);
        assertEquals(id,units[0].getId());
        call(DIR+"ListHtmlUnit.pfm","type","1","classId","1","t1",""+id);
        assertEquals(tag+"a",((HtmlUnit[])((PageObjectBean)attr("html")).getListObject())[0].getUnitName());

        assertEquals(DIR+"ModifyHtmlUnit.jsp",call(DIR+"ShowHtmlUnit.pfm","id",""+id,"type","1"));
        // The stored markup comes back HTML-escaped, ready to show in the edit form.
        assertEquals("&lt;b&gt;x&lt;/b&gt;",((HtmlUnit)attr("html")).getContent());

        // State is forced to 1 so the next step can show that saving with unchanged content keeps
        // it at 1, while the later save with new content drops it to 0.
        exec("update HtmlUnit_sys set State=1 where Id=?",id);
        assertEquals("/sysadmin/DialogMessage.jsp",call(DIR+"ModifyHtmlUnit.pfm","id",""+id,"type","1","classId","1",
                "unitName",tag+"b","unitContent","<b>x</b>","description","d2"));
        assertEquals("成功修改数据",attr("message"));
        assertEquals(tag+"b|d2|1",text("select concat(UnitName,'|',Description,'|',State) from HtmlUnit_sys where Id=?",id));
        call(DIR+"ModifyHtmlUnit.pfm","id",""+id,"type","1","classId","1","unitName",tag+"b","unitContent","<i>y</i>","description","d2");
        assertEquals("0",text("select State from HtmlUnit_sys where Id=?",id));

        assertEquals("/sysadmin/Message.jsp",call(DIR+"DeleteHtmlUnit.pfm","id",""+id));
        assertEquals("成功删除数据",attr("message"));
        assertEquals(null,text("select Id from HtmlUnit_sys where Id=?",id));
    }

    @Test
    void compiledDataListUnitIsReadByTheEngine() throws Exception
    {
        // A data-list unit with a variable, a field, a NEXT split and a second field inside the
        // loop. The compile step stores State 1 and a TokenNumber of 4.
        int id=addUnit(tag+"l",1,"<table><$LOOP$><tr><td><$v_no$></td><td><$F$></td><$NEXT$><td><$F2$></td></tr><$/LOOP$></table>");
        assertEquals("/sysadmin/DialogMessage.jsp",call(DIR+"CompileHtmlUnit.pfm","id",""+id));
        assertEquals("成功编译HTML单元",attr("message"));
        assertEquals("1|4",text("select concat(State,'|',TokenNumber) from HtmlUnit_sys where Id=?",id));

        DataListHtmlUnit unit=(DataListHtmlUnit)engineUnit(id);
        assertEquals(1,unit.getState());
        assertEquals("<table>",((NodeUnit)unit.getFirstToken().get(0)).getValue());
        ArrayList loop=unit.getLoopToken();
        // The loop token list alternates literal text and tags. Position 1 holds the v_no
        // variable, position 3 the F field, and position 7 a tag whose first index is 1.
        assertEquals(NodeUnit.VARIABLE,((NodeUnit)loop.get(1)).getType());
        assertEquals("v_no",((NodeUnit)loop.get(1)).getValue());
        assertEquals(NodeUnit.FIELD,((NodeUnit)loop.get(3)).getType());
        assertEquals(1,((NodeUnit)loop.get(7)).getIndex(0));
        assertEquals(2,unit.getNextCount());
        // The part after NEXT comes back with its field cell replaced by a non-breaking space.
        assertEquals("<td>&nbsp;</td></tr>",unit.getPureNextUnit(1));
        assertEquals("</table>",((NodeUnit)unit.getLastToken().get(0)).getValue());
    }

    @Test
    void compiledPaginationUnitIsReadByTheEngine() throws Exception
    {
        int id=addUnit(tag+"p",2,"<a href=\"<$FIRST$>\">首页</a><$LOOP$> <a href=\"<$URL$>\"><$PAGE$></a><$/LOOP$> 共<$PAGES$>页");
        call(DIR+"CompileHtmlUnit.pfm","id",""+id);
        assertEquals("成功编译HTML单元",attr("message"));
        PaginationHtmlUnit unit=(PaginationHtmlUnit)engineUnit(id);
        // fill looks up each tag under its lower-case name: FIRST under "first", PAGES under
        // "pages", and inside the loop URL and PAGE.
        java.util.Map values=new java.util.HashMap();
        values.put("first","p1");
        values.put("pages","9");
        assertEquals("<a href=\"p1\">首页</a>",unit.fill(unit.getFirstToken(),values));
        assertEquals(" 共9页",unit.fill(unit.getLastToken(),values));
        values.put("url","p3");
        values.put("page","3");
        assertEquals(" <a href=\"p3\">3</a>",unit.fill(unit.getLoopToken(),values));
    }

    @Test
    void compileErrorsAreShownAndLeaveTheUnitUncompiled() throws Exception
    {
        int id=addUnit(tag+"e",1,"<table>\n<$LOOP$><tr><td><$F$></td></tr>\n</table>");
        call(DIR+"CompileHtmlUnit.pfm","id",""+id);
        assertEquals("编译失败<br>HTML单元缺少循环结束标记<$/LOOP$>",attr("message"));
        id=addUnit(tag+"f",1,"<$F$>\n<$LOOP$><td><$F1$></td><$/LOOP$>");
        call(DIR+"CompileHtmlUnit.pfm","id",""+id);
        assertEquals("编译失败<br>HTML单元第1行：字段标记<$F$>只能用于循环区域",attr("message"));
        assertEquals("0",text("select State from HtmlUnit_sys where Id=?",id));
    }

    @Test
    void itemUnitIsCheckedBeforeItIsMarkedCompiled() throws Exception
    {
        int id=addUnit(tag+"i",4,"<li><$title$></li>");
        assertEquals("/sysadmin/DialogMessage.jsp",call(DIR+"CompileItemHtmlUnit.pfm","id",""+id,"unitContent","<li>\n<$ti tle$></li>"));
        assertEquals("编译失败<br>第2行：变量标记<$ti中含有非法字符[ ]",attr("message"));
        assertEquals("0",text("select State from HtmlUnit_sys where Id=?",id));
        // Content with a <% %> block passes and sets State to 1.
        call(DIR+"CompileItemHtmlUnit.pfm","id",""+id,"unitContent","<li><$title$><% x %></li>");
        assertEquals("成功编译HTML单元",attr("message"));
        assertEquals("1",text("select State from HtmlUnit_sys where Id=?",id));
    }

    @Test
    void classesAreAddedModifiedAndDeletedOnlyWhenEmpty() throws Exception
    {
        assertEquals(DIR+"AddHtmlUnitClass.jsp",call(DIR+"GetAddHtmlUnitClass.pfm","type","1"));
        // For type 1 the tree starts with class 1, whose parent is -1.
        assertTrue(((String)attr("orgTree")).startsWith("[[1,\"-1\",\"[数据列表单元]\",\"1\"]"));
        assertEquals("/sysadmin/Message.jsp",call(DIR+"AddHtmlUnitClass.pfm","parentId","1","type","1","name",tag+"c"));
        assertTrue(((String)attr("javascript")).contains("TemplateClassManage.pfm?type=1"));
        int parent=Integer.parseInt(text("select Id from HtmlUnitClassDefine_sys where Name=?",tag+"c"));
        call(DIR+"AddHtmlUnitClass.pfm","parentId",""+parent,"type","1","name",tag+"d");
        int child=Integer.parseInt(text("select Id from HtmlUnitClassDefine_sys where Name=?",tag+"d"));
        String childHier=text("select Hierarchy from HtmlUnitClassDefine_sys where Id=?",child);
        // A child's Hierarchy begins with its parent's six-character Hierarchy.
        assertEquals(text("select Hierarchy from HtmlUnitClassDefine_sys where Id=?",parent),childHier.substring(0,6));

        assertEquals(DIR+"ModifyHtmlUnitClass.jsp",call(DIR+"GetModHtmlUnitClass.pfm","id",""+child,"type","1"));
        assertEquals(childHier,((HtmlUnitClass)attr("huc")).getHierarchy());
        // The edit page's tree leaves out the class being edited.
        assertTrue(!((String)attr("orgTree")).contains(tag+"d"));
        // Moves the child directly under class 1. The row then keeps a six-character Hierarchy,
        // the same length as a class directly under class 1.
        call(DIR+"ModifyHtmlUnitClass.pfm","id",""+child,"type","1","name",tag+"e","hierarchy",childHier,"parentId","1");
        assertTrue(((String)attr("javascript")).contains("TemplateClassManage.pfm?type=1&id="+child));
        assertEquals(DIR+"ListHtmlUnit.jsp",followScript());
        // After the move the follow-up list shows all type-1 units, matching the table count.
        assertEquals(intOf("select count(*) from HtmlUnit_sys where Type=1"),((PageObjectBean)attr("html")).getTotalRecordCount());
        assertEquals(tag+"e|1|6",text("select concat(Name,'|',ParentId,'|',length(Hierarchy)) from HtmlUnitClassDefine_sys where Id=?",child));
        // Class 1 is the top class and may not be modified.
        call(DIR+"GetModHtmlUnitClass.pfm","id","1","type","1");
        assertEquals("获取HTML单元分类信息不成功<br>不能修改顶级HTML单元分类",attr("message"));

        // A class that still holds a unit is refused deletion, and the delete succeeds only after
        // the unit row is removed.
        addUnitIn(tag+"u",1,"<$F$>",child);
        call(DIR+"DelHtmlUnitClass.pfm","id",""+child);
        assertEquals("请先移除该分类下的HTML单元",attr("message"));
        exec("delete from HtmlUnit_sys where UnitName=?",tag+"u");
        call(DIR+"DelHtmlUnitClass.pfm","id",""+child);
        assertTrue(((String)attr("javascript")).contains("delUnit=y"));
        assertEquals(null,text("select Id from HtmlUnitClassDefine_sys where Id=?",child));
    }

    @Test
    void unitsAreImportedFromTheOtherDatabase() throws Exception
    {
        // Falls between 800000 and 899999 when nanoTime is positive, a range apart from
        // DesignerTestSupport's ids, which start at 9000000.
        int srcId=800000+(int)(System.nanoTime()%100000);
        try(Connection o=otherDatabase();Statement s=o.createStatement()){
            // Positional inserts into the other database, with the class as type 2 and the unit
            // inside it. These rows are not in the main database, so cleanUp does not reach them.
            s.execute("insert into HtmlUnitClassDefine_sys values("+srcId+",0,2,'"+tag+"k','9"+srcId+"')");
            s.execute("insert into HtmlUnit_sys values("+srcId+","+srcId+",'"+tag+"m',2,'<$PAGE$>','F|6|0|PAGE',1,'',1,null)");
        }
        try{
            // fileName names the configuration file of the other database.
            assertEquals(DIR+"SelectImpHtmlUnitClass.jsp",call(DIR+"SelectImpHtmlUnitClass.pfm","fileName","formengine_other.xml","type","2"));
            assertTrue(((String)attr("orgTree")).contains("["+srcId+",\"0\",\""+tag+"k\",\"2\"]"));
            assertEquals(DIR+"ListImpHtmlUnit.jsp",call(DIR+"ListImpHtmlUnitItem.pfm","fileName","formengine_other.xml","type","2",
                    "classId",""+srcId));
            assertEquals(srcId,((HtmlUnit[])((PageObjectBean)attr("html")).getListObject())[0].getId());

            assertEquals("/sysadmin/Message.jsp",call(DIR+"ImportHtmlUnit.pfm","fileName","formengine_other.xml","type","2",
                    "id",""+srcId,"classId","2","importMethod","0"));
            assertEquals("HTML单元导入成功",attr("message"));
            assertEquals("ListHtmlUnit.pfm?type=2&classId=2",attr("back_url"));
            Configuration other=Configuration.getConfigFromFile("src/main/webapp/WEB-INF/formengine_other.xml");
            // ImportSource records the MD5 of the other database's URL plus user, then an
            // underscore and the source id.
            String source=new net.sylaria.util.MD5().getMD5ofStr(other.getDB_Url()+other.getDb_User())+"_"+srcId;
            assertEquals("2|<$PAGE$>|F|6|0|PAGE|1|"+source,text("select concat(Class_Id,'|',Content,'|',IndexArea,'|',State,'|',ImportSource)"
                    +" from HtmlUnit_sys where UnitName=?",tag+"m"));

            // A path that climbs out with "../" is rejected before any list is read.
            call(DIR+"ListImpHtmlUnitItem.pfm","fileName","../formengine_other.xml","type","2","classId","2");
            assertEquals("获取HTML单元失败<br>配置文件路径无效",attr("message"));
        }
        finally{
            // Runs even when an assertion above fails, so the seeded rows never stay in the other
            // database.
            try(Connection o=otherDatabase();Statement s=o.createStatement()){
                s.execute("delete from HtmlUnit_sys where Id="+srcId);
                s.execute("delete from HtmlUnitClassDefine_sys where Id="+srcId);
            }
        }
    }

    /** Goes where the result page's script sends the browser (parent.location = "..."). */
    private String followScript() throws Exception
    {
        String js=(String)attr("javascript");
        // Takes the target between the first and last double quote of the script and resolves it
        // against DIR.
        return call(DIR+js.substring(js.indexOf('"')+1,js.lastIndexOf('"')));
    }

    private net.gartania.engine.node.I_HtmlUnit engineUnit(int id) throws Exception
    {
        // The singleton TemplateManager gets the connection before the lookup, and the connection
        // is closed whether or not getHtmlUnit throws.
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            TemplateManager tm=TemplateManager.getInstance();
            tm.setConnection(c);
            return tm.getHtmlUnit(id);
        }finally{
            ConnectionManager.close(c);
        }
    }

    private int addUnit(String name,int type,String content) throws Exception
    {
        // The type number doubles as the class id. For type 1 that is class 1, the top class of
        // the type-1 tree.
        return addUnitIn(name,type,content,type);
    }

    private int addUnitIn(String name,int type,String content,int classId) throws Exception
    {
        // The forwarded page is not checked here. unitId fails the test if no row with this name
        // was saved.
        call(DIR+"AddHtmlUnit.pfm","unitName",name,"unitContent",content,"description","","type",""+type,"classId",""+classId);
        return unitId(name);
    }

    private int unitId(String name) throws Exception
    {
        // text yields null when no row matches, as the delete check earlier relies on.
        String id=text("select Id from HtmlUnit_sys where UnitName=?",name);
        assertNotNull(id);
        return Integer.parseInt(id);
    }
}
