/*
 * Checks the exec component with EchoExecObject on an edit template. Compiling injects the class's
 * top HTML, its hidden form element and its validation script. Showing runs doView, and posting a
 * new record runs doPost on the same table. A second test puts GetItemName on a view template and
 * expects a red error message in the page rather than a thrown exception.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static net.sylaria.common.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Exec component: the named I_ExecObject runs with its parameters and the connection, on show, post and compile. */
class ExecComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    static int t;

    @BeforeAll
    static void setUp() throws Exception
    {
        // The table starts with one row, so the view reports rows=1.
        f.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        exec("insert into " + f.table + " values(1,'一')");
        // paraValue passes the table name as the first parameter, and para2 and para4 arrive as
        // the second and fourth.
        t = f.template('e', "<form name=\"f\"><input type=\"hidden\" name=\"Id\">名称<input type=\"text\" name=\"mc\"><span id=\"ex\"></span></form>",
            new String[][]{{"Id","Id","hidden","2"},{"mc","mc","text","2"}},
            new String[]{"执行","exec","ex","{className:\"net.gartania.engine.control.EchoExecObject\",paraValue:\"" + f.table + "\",para2:\"二\",para3:\"\",para4:\"四\",needConn:\"0\"}"});
        f.compile(t);
    }

    @Test
    void compilesShowsAndPostsThroughTheExecClass() throws Exception
    {
        String compiled = row("select CompileContent from TemplateDefine_sys where Temp_Id=?", t)[0];
        assertTrue(compiled.contains("<script src=\"sinc/echo.js\"></script>"), compiled);
        assertTrue(compiled.contains("<input type=\"hidden\" name=\"echo_mark\" value=\"1\">"), compiled);
        assertTrue(compiled.contains("if(!checkEcho()) return false;"), compiled);

        String html = ComponentFixture.show(t, null);
        // ex is the element id, followed by the table name, 二 and 四, and the count of the single
        // starting row.
        assertTrue(html.contains("<i>ex:" + f.table + ",二,四 rows=1</i>"), html);

        // action_Type 0 with no Id saves a new record from the form, and the exec class's doPost
        // runs as well.
        String msg = ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", null, "temp_Id", "" + t, "action_Type", "0", "mc", "新"));
        assertEquals("数据保存成功", msg);
        // Three rows: the starting row, the one saved from the form, and the row with Id 900
        // inserted by doPost.
        assertEquals(3, rows("select * from " + f.table).size());
        assertNotNull(row("select Id from " + f.table + " where Id=900 and mc='exec:新'"));
    }

    @Test
    void getItemNameShowsTheEnginesErrorOnMariaDB() throws Exception
    {
        int g = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><span id=\"gi\"></span>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"名称","exec","gi","{className:\"net.gartania.engine.app.GetItemName\",paraValue:\"\",para2:\"\",para3:\"\",para4:\"\",needConn:\"0\"}"});
        f.compile(g);
        // The guid parameter is passed, and the expected outcome is the error block naming the
        // component 名称.
        String html = ComponentFixture.show(g, null, "guid", "x");
        assertTrue(html.contains("<font color=\"red\">部件[<b>名称</b>]处理时发生错误："), html);
    }
}
