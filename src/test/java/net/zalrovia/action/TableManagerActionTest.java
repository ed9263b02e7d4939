/*
 * Drives the business-table definition actions through the front controller as the logged-in
 * admin. Each test checks the page the controller forwards to, the request and session attributes
 * it leaves, and the database rows that remain. Every test instance gets a table name from the
 * nanosecond clock, so its rows don't collide with other runs, and cleanUp passes that name to
 * StoredDefinitions.removeTables. The add and idOf helpers create a definition through
 * AddNewTable.pfm and read its Id back by DbTableName; most tests start with them. The import
 * tests seed rows in a second schema, formengine_other, and delete them in finally blocks.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.otherDatabase;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.gartania.engine.StoredDefinitions;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.ControllerTestSupport;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Business table definitions through the front controller (UserTableDefine_sys). */
class TableManagerActionTest extends ControllerTestSupport
{
    /**
     * The clock value modulo 10^8 is written in base 36, so it holds lowercase letters and digits
     * and can serve as an SQL table name: a residue of 12345678 gives "tbl_7clzi".
     */
    private final String name="tbl_"+Long.toString(System.nanoTime()%100000000L,36);

    @BeforeEach
    void logIn() throws Exception
    {
        // onlyTheSuperUserGetsIn removes the user_Info session attribute that this login sets, so
        // the list action treats the session as timed out.
        login("admin","admin");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        StoredDefinitions.removeTables(name);
    }

    private String add(String egl,String alias) throws Exception
    {
        // Returns the forwarded path and leaves the page attributes for attr(). The Chinese name
        // is the fixed prefix 测试表 plus the table name, which listSearchesAndPages looks up again.
        return call("/sysadmin/AddNewTable.pfm","eglName",egl,"cnnName","测试表"+egl,"alias",alias,"describle","d","tabType","0");
    }

    private int idOf(String egl) throws Exception
    {
        // Yields -1 when no row matches, which is how deleteDropsDefinitionFieldsAndBuiltTable
        // checks that the definition is gone.
        return intOf("select Id from UserTableDefine_sys where DbTableName=?",egl);
    }

    @Test
    void addRefusesAnExistingName() throws Exception
    {
        assertEquals("/sysadmin/Message.jsp",add(name,name));
        // On success the dialog script sends the caller back to page 1 and closes the dialog.
        assertEquals("top.DIALOG_WIN._caller.goPage(1);top.DIALOG_WIN.close();",attr("javascript"));
        assertTrue(idOf(name)>0);
        // The second add reuses the table name under a different alias, so the refusal can only
        // come from the name check.
        add(name,name+"b");
        assertEquals("表名已经存在，新增业务表失败",attr("message"));
    }

    @Test
    void listSearchesAndPages() throws Exception
    {
        // Thirteen rows fill one page of 12 and spill one row onto page 2.
        for(int i=0;i<13;i++)
            add(name+"_"+i,name+i);
        // The search term is upper-cased, yet all 13 rows are expected to match.
        assertEquals("/sysadmin/ListTable.jsp",call("/sysadmin/ListTable.pfm","enName",name.toUpperCase()));
        PageObjectBean pob=(PageObjectBean)attr("tableList");
        assertEquals(13,pob.getTotalRecordCount());
        assertEquals(12,((TableDefine[])pob.getListObject()).length);
        call("/sysadmin/ListTable.pfm","enName",name,"pageNumber","2");
        TableDefine[] page2=(TableDefine[])((PageObjectBean)attr("tableList")).getListObject();
        assertEquals(1,page2.length);
        // The first definition added is the one left alone on page 2.
        assertEquals(name+"_0",page2[0].getEglName());
        // The alias search for name+"12" matches one definition, even though the other aliases
        // share the same prefix.
        call("/sysadmin/ListTable.pfm","alias",name+"12");
        TableDefine[] one=(TableDefine[])((PageObjectBean)attr("tableList")).getListObject();
        assertEquals(1,one.length);
        assertEquals("测试表"+name+"_12",one[0].getCnnName());
    }

    @Test
    void modifyShowsAndSavesTheDefinition() throws Exception
    {
        add(name,name);
        int id=idOf(name);
        assertEquals("/sysadmin/ModifyTable.jsp",call("/sysadmin/GetModTable.pfm","tableId",""+id));
        assertEquals(name,((TableDefine)attr("table")).getEglName());
        // The table is renamed to name+"x" and tabType becomes 1. The row keeps its Id, which the
        // check after the dialog script confirms.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ModifyTable.pfm","tableId",""+id,"eglName",name+"x",
                "cnnName","改名","alias",name,"describle","m","tabType","1"));
        assertEquals("top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();",attr("javascript"));
        assertEquals(id,idOf(name+"x"));
        // An Id with no row makes the page fail to load and set the init-failure message instead.
        call("/sysadmin/GetModTable.pfm","tableId","-999999");
        assertEquals("修改业务表数据初始化失败",attr("message"));
    }

    @Test
    void deleteDropsDefinitionFieldsAndBuiltTable() throws Exception
    {
        add(name,name);
        int id=idOf(name);
        // The field Id is computed inside the insert as max+1, so a max of 41 gives 42, and an
        // empty table gives 1 through IFNULL.
        exec("insert into UserTableField_sys (Id,FieldName,TableId,FieldType) select IFNULL(max(Id),0)+1,'f1',"+id+",'INT' from UserTableField_sys");
        // A physical table is created so the delete must drop a real table as well as the
        // definition rows.
        exec("create table "+name+" (f1 int)");
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/DeleteTable.pfm","tableId",""+id,"oldTableName",name));
        assertEquals("top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();",attr("javascript"));
        // After deleting, the definition, its field rows and the physical table must all be gone.
        assertEquals(-1,idOf(name));
        assertNull(row("select 1 from UserTableField_sys where TableId=?",id));
        assertNull(row("show tables like '"+name+"'"));
    }

    @Test
    void pickersBuildTheFieldScriptOnceAndRefreshDropsIt() throws Exception
    {
        add(name,name);
        int id=idOf(name);
        // The field is a system field, not nullable, first in display order, with the Chinese
        // label 编号 that appears in the picker script.
        exec("insert into UserTableField_sys (Id,FieldName,CnFieldName,TableId,FieldType,IsSystemField,IsMayNull,DisplayOrder)"
                +" select IFNULL(max(Id),0)+1,'code','编号',"+id+",'VARCHAR(20)',1,0,1 from UserTableField_sys");
        // Builds two session scripts: tableArray, with one entry per table keyed by
        // "chinese(name)" and listing its fields, and tableMap, an HTML option list.
        assertEquals("/sysadmin/ListTableFieldData.jsp",call("/sysadmin/GetTableFieldData.pfm"));
        String script=(String)session.getAttribute("tableArray");
        assertTrue(script.contains("tables[\"测试表"+name+"("+name+")\"] = [\"编号(((code)))*,"),script);
        assertTrue(((String)session.getAttribute("tableMap")).contains("<option value=\""+name+"\">测试表"+name+"("+name+")</option>"));
        // Overwriting the script with a marker shows whether the next picker call rebuilds it;
        // with imp=1 the marker survives.
        session.setAttribute("tableArray","kept");
        assertEquals("/sysadmin/ImpTemplateField.jsp",call("/sysadmin/SelectTableFields.pfm","imp","1"));
        assertEquals("kept",session.getAttribute("tableArray"));
        // Reads the alias once so the cache holds the old table name before the row is changed
        // behind it.
        ObjectCache.getInstance().getTableNameByAlias(name);
        exec("update UserTableDefine_sys set DbTableName='"+name+"r' where Id="+id);
        // The refresh lists the tables again and reloads the cache, so the alias then resolves to
        // the renamed table.
        assertEquals("/sysadmin/ListTable.jsp",call("/sysadmin/RefreshDefineInSession.pfm"));
        assertNotNull(attr("tableList"));
        assertEquals(name+"r",ObjectCache.getInstance().getTableNameByAlias(name));
        assertEquals("/sysadmin/SelectTableFields.jsp",call("/sysadmin/SelectTableFields.pfm"));
        // After the refresh the picker rebuilds tableArray rather than keeping the marker.
        assertTrue(((String)session.getAttribute("tableArray")).contains(name));
    }

    @Test
    void importCopiesDefinitionsFromTheOtherDatabase() throws Exception
    {
        // The source Id falls between 4,000,000 and 4,899,999 to keep away from other definitions.
        int srcId=4000000+(int)(System.nanoTime()%900000);
        exec("insert into formengine_other.UserTableDefine_sys (Id,DbTableName,BusinessName,Memo,Alias,TabType)"
                +" values("+srcId+",'"+name+"','导入表','m','"+name+"',0)");
        exec("insert into formengine_other.UserTableField_sys (Id,FieldName,CnFieldName,TableId,FieldType,IsSystemField,AddRule,FieldLength,IsMayNull,DisplayOrder)"
                +" values("+srcId+",'code','编号',"+srcId+",'VARCHAR(20)',1,'session.userId',20,0,1)");
        try{
            // fileName picks the other database and enName filters its definitions; the file name
            // is carried back to the page.
            assertEquals("/sysadmin/ListImpTable.jsp",call("/sysadmin/ListImpTable.pfm","fileName","formengine_other.xml","enName",name));
            assertEquals("formengine_other.xml",attr("fileName"));
            TableDefine[] found=(TableDefine[])((PageObjectBean)attr("tableList")).getListObject();
            assertEquals(srcId,found[0].getId());

            // A default import gives the copy a new Id and copies its field rows, including the
            // AddRule.
            assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ImportTableDefine.pfm","fileName","formengine_other.xml",
                    "ids",""+srcId));
            assertEquals("成功导入数据库表定义",attr("message"));
            // back_url holds the action path that returns to the import list, still carrying
            // fileName.
            assertEquals("/sysadmin/ListImpTable.jsp",call("/sysadmin/"+attr("back_url")));
            assertEquals("formengine_other.xml",attr("fileName"));
            int newId=idOf(name);
            assertTrue(newId>0&&newId!=srcId);
            assertArrayEquals(new String[]{"code","VARCHAR(20)","session.userId"},row("select FieldName,FieldType,AddRule from UserTableField_sys where TableId=?",newId));
            // The copy is removed so the next import, which keeps source Ids, can create the same
            // name again.
            StoredDefinitions.removeTable(newId);

            // With importMethod 1 the copy keeps the source Id.
            call("/sysadmin/ImportTableDefine.pfm","fileName","formengine_other.xml","ids",""+srcId,"importMethod","1");
            assertEquals("成功导入数据库表定义",attr("message"));
            assertEquals(srcId,idOf(name));

            // A file name that points outside the expected location gives the connection-failure
            // message.
            call("/sysadmin/ListImpTable.pfm","fileName","../web.xml");
            assertEquals("数据库连接失败",attr("message"));
        }finally{
            // Runs even when an assertion fails, so the seeded source rows never outlive the test.
            exec("delete from formengine_other.UserTableField_sys where TableId="+srcId);
            exec("delete from formengine_other.UserTableDefine_sys where Id="+srcId);
        }
    }

    /** The tables and views of another database that the import picker offers, by type and name pattern. */
    @Test
    void tablesOfTheOtherDatabaseByTypeAndPattern() throws Exception
    {
        exec("create table formengine_other."+name+" (f1 int)");
        exec("create view formengine_other."+name+"v as select f1 from formengine_other."+name);
        try{
            // Type "1" returns only views, so the base table with the same name prefix is left out
            // and the result carries tabType 1.
            ArrayList views=TableManager.getInstance().getdsTables(otherDatabase(),"1",name);
            assertEquals(1,views.size());
            assertEquals(name+"v",((ImportTable)views.get(0)).getTableName());
            assertEquals(1,((ImportTable)views.get(0)).getTabType());
            // An empty type allows every kind, and the trailing $ anchors the pattern, so only the
            // base table matches, with tabType 0.
            ArrayList all=TableManager.getInstance().getdsTables(otherDatabase(),"",name+"$");
            assertEquals(1,all.size());
            assertEquals(0,((ImportTable)all.get(0)).getTabType());
        }finally{
            exec("drop view formengine_other."+name+"v");
            exec("drop table formengine_other."+name);
        }
    }

    @Test
    void onlyTheSuperUserGetsIn() throws Exception
    {
        // Without user_Info the controller forwards to the message page with the re-login prompt
        // and builds no list.
        session.removeAttribute("user_Info");
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ListTable.pfm"));
        assertEquals("操作超时，请重新登录！",attr("message"));
        assertNull(attr("tableList"));
    }
}
