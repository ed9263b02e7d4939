/*
 * Puts a parent table and a child table in place through two ComponentFixture instances, gives the
 * parent an edit template holding an "unfixed" control bound to a query list over the child rows,
 * then shows the form for parent 1 and posts to postdata.jsp twice. setUp runs once and leaves t
 * and the list id inside the control's config for the test to use. The posts must run in order:
 * the first edits, adds and deletes rows with an upload, and the second deletes the record using
 * the new row's key read back after the first.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Variable-row table on the edit form of a parent record: show the child rows, edit, add and delete rows with a file column. */
class UnFixedTableTest
{
    /**
     * p carries the parent table and the template, and c carries the child table and its query
     * list; each has its own table name and alias.
     */
    @RegisterExtension
    static ComponentFixture p = new ComponentFixture();
    @RegisterExtension
    static ComponentFixture c = new ComponentFixture();
    /**
     * Template id from p.template; it is passed to show and posted as temp_Id.
     */
    static int t;
    static String u;

    @BeforeAll
    static void setUp() throws Exception
    {
        p.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        c.table("pid int, xh int, nr varchar(50), fj varchar(200), primary key(pid,xh)", new String[]{"pid","主记录","INT(10)","1",""},
            new String[]{"xh","序号","INT(10)","0",""}, new String[]{"nr","内容","VARCHAR(50)","0",""}, new String[]{"fj","附件","VARCHAR(200)","0",""});
        exec("insert into " + p.table + " values(1,'主一'),(2,'主二')");
        // xh is unique across both parents (1, 2 and 3), so a row added later can be recognised by
        // an xh above 3.
        exec("insert into " + c.table + " values(1,1,'甲',null),(1,2,'乙',null),(2,3,'丙',null)");
        // The list's id goes into the control's listId, and its SQL is handed to the template with
        // the control.
        int list = c.queryList(0, c.alias + ".xh", new String[]{"pid","主记录"}, new String[]{"xh","序号"}, new String[]{"nr","内容"}, new String[]{"fj","附件"});
        u = "u";
        // The queryField entry compares the child alias's pid with form.Id, so the hidden Id input
        // is what limits the rows shown to one parent.
        t = p.template('e', "<form name=\"f\"><input type=\"hidden\" name=\"Id\" datafld=\"Id\">名称<input type=\"text\" name=\"mc\"><div id=\"u\"></div></form>",
            new String[][]{{"Id","Id","hidden","2"},{"mc","mc","text","2"}},
            new String[]{"明细","unfixed","u","{listId:\"" + list + ",明细\",unitId:\"\",queryField:\"" + c.alias + ".pid,=,form.Id\",sequenceId:\"2\",fieldStyle:\"3,1;4,11\",rows:\"1\"}",
                c.listSql(list)});
        p.compile(t);
    }

    @Test
    void showsEditsAddsAndDeletesRows() throws Exception
    {
        // Row inputs are named by the control id u, then the child alias, then the column.
        String prefix = "u_" + c.alias + "_";
        String html = ComponentFixture.show(t, null, "edittype", "1", "querystring", p.alias + ".Id=1", "Id", "1");
        assertTrue(html.contains("enctype=\"multipart/form-data\""), html);
        // Each shown row pairs its nr text input and fj file input with hidden pid and u_SeqField
        // inputs, the latter carrying the row's xh (1 for 甲).
        assertTrue(html.contains("<tr><td><input type=\"text\" name=\"" + prefix + "nr\" value=\"甲\"></td><td><input type=\"file\" name=\"" + prefix + "fj\"></td>"
            + "<td><input type=\"hidden\" name=\"" + prefix + "pid\" value=\"1\"><input type=\"hidden\" name=\"u_SeqField\" value=\"1\">"), html);
        // 丙 belongs to parent 2, so the pid filter must keep it out.
        assertTrue(html.contains("value=\"乙\"") && !html.contains("丙"), html);
        assertTrue(html.contains("<input type=\"hidden\" name=\"u_DeleteRow\" value=\"\">") && html.contains("function u_addRow()"), html);

        // Rows are matched by position: the first keeps pid 1 and xh 1 and edits 甲; the second has
        // empty pid and xh and so is new; u_DeleteRow 2 removes xh 2. The two fj parts follow the
        // same order, so only the first row gets 说明.txt.
        String msg = ComponentFixture.post(ComponentFixture.multipart("postdata.jsp", null,
            new String[]{"temp_Id", "" + t, "action_Type", "1", "Id", "1", "mc", "主一",
                prefix + "pid", "1", "u_SeqField", "1", prefix + "nr", "甲改", prefix + "pid", "", "u_SeqField", "", prefix + "nr", "丁", "u_DeleteRow", "2"},
            new String[]{prefix + "fj", "说明.txt", "附件内容"}, new String[]{prefix + "fj", "", ""}));
        assertEquals("数据保存成功", msg);
        List<String[]> rows = rows("select xh,nr,fj from " + c.table + " where pid=1 order by xh");
        assertEquals(2, rows.size());
        assertEquals("甲改", rows.get(0)[1]);
        // The upload is stored under the template's attachment folder, and the path relative to
        // the web root is written into fj.
        assertEquals("/WEB-INF/attachment/t" + t + "/说明.txt", rows.get(0)[2]);
        assertEquals("附件内容", new String(Files.readAllBytes(new File(ComponentFixture.WEB, rows.get(0)[2]).toPath()), "UTF-8"));
        assertEquals("丁", rows.get(1)[1]);
        assertTrue(Integer.parseInt(rows.get(1)[0]) > 3);

        // action_Type 2 deletes the record; parent 2's single child row must survive.
        msg = ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", null, "temp_Id", "" + t, "action_Type", "2", "Id", "1",
            prefix + "pid", "1", "u_SeqField", "1", prefix + "nr", "甲改", prefix + "pid", "1", "u_SeqField", rows.get(1)[0], prefix + "nr", "丁", "u_DeleteRow", ""));
        assertEquals("数据删除成功", msg);
        assertTrue(rows("select * from " + c.table + " where pid=1").isEmpty());
        assertEquals(1, rows("select * from " + c.table + " where pid=2").size());
    }
}
