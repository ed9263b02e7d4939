/*
 * Checks the office component, which lists the documents of a record through a data-list unit, and
 * the archive mark set when a workflow step saves the form. setUp links record 1 to two
 * OfficeControl_sys rows through a shared parent guid held in the gd field. One row is owned by
 * the test user and one by someone else. The template pairs a wflow component with the office
 * component so that a post with an action name counts as a workflow step.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Office documents of a record listed through a data-list unit; the archive mark when a workflow step saves the form. */
class OfficeControlTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    /**
     * login is the test user name; pguid ties record 1 to its documents.
     */
    static String login, pguid;
    static int t;

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, gd varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"gd","文档","VARCHAR(50)","0",""});
        login = "ou" + f.n;
        pguid = "P" + f.n;
        // Record 1's gd column holds pguid, and the office component reads it through mguid:"gd".
        exec("insert into " + f.table + " values(1,?)", pguid);
        // D1 is a 2048-byte Word file owned by login+"名"; D2 is a 10-byte text file owned by
        // another user; both start with FileStatus 0.
        exec("insert into OfficeControl_sys(Guid,PGuid,DocumentTitle,DocumentType,DocumentFileName,DocumentFileSize,UserId,SubmitTime,FileStatus)"
            + " values(?,?,'合同','Word.Document','a.doc',2048,?,'2024-03-05 10:00:00','0'),(?,?,'附表','text/plain','b.txt',10,'别人','2024-03-06 10:00:00','0')",
            "D1" + f.n, pguid, login + "名", "D2" + f.n, pguid);
        f.later("delete from OfficeControl_sys where PGuid='" + pguid + "'");
        // Five F columns for each document, followed by V_addword, which becomes the link for
        // creating a new Word file.
        int unit = f.htmlUnit(1, "<table><$LOOP$><tr><td><$F$></td><td><$F$></td><td><$F$></td><td><$F$></td><td><$F$></td></tr><$/LOOP$></table><$V_addword$>");
        t = f.template('e', "<form name=\"f\"><input type=\"hidden\" name=\"Id\"><div id=\"wf\"></div><div id=\"of\"></div><input type=\"hidden\" name=\"gd\" datafld=\"gd\"></form>",
            new String[][]{{"Id","Id","hidden","2"},{"gd","gd","hidden","2"}},
            new String[]{"流程","wflow","wf","{instanceField:\"Id\"}"},
            new String[]{"文档","office","of","{permission:\"\",mguid:\"gd\",method:\"1\",listView:\"1;2;3;4,yyyy-MM-dd;5\",unitId:\"" + unit + "\"}"});
        f.compile(t);
    }

    @Test
    void listsTheRecordsDocuments() throws Exception
    {
        String compiled = row("select CompileContent from TemplateDefine_sys where Temp_Id=?", t)[0];
        assertTrue(compiled.contains("<script language=\"JavaScript\" src=\"sinc/officecontrol.js\"></script>"), compiled);

        // Rendered with the test user's session while editing record 1.
        String html = ComponentFixture.show(t, ComponentFixture.session(login), "edittype", "1", "querystring", f.alias + ".Id=1");
        String d1 = "D1" + f.n;
        // The Word file opens in editoffice.jsp, and its 2048 bytes show as 2K.
        assertTrue(html.contains("<tr><td><a href=\"javascript:showFileEditPage('office/editoffice.jsp?guid=" + d1 + "',900,800);\">合同</a></td><td>2K</td><td>"
            + login + "名</td><td>2024-03-05</td><td><a href=\"javascript:\" onclick=\"if(confirm('确认删除吗？'))window.open('office/rfile.jsp?guid=" + d1), html);
        // The text file opens in a new window through showfile.jsp, and its 10 bytes show as
        // 10Bytes.
        assertTrue(html.contains("<td><a target=\"_blank\" href=\"office/showfile.jsp?guid=D2" + f.n + "\">附表</a></td><td>10Bytes</td><td>别人</td><td>2024-03-06</td><td><a href=\"javascript:\""), html);
        // The create link carries the record's parent guid and the template id.
        assertTrue(html.contains("showFileEditPage('office/editoffice.jsp?fileType=word&pguid=" + pguid + "&tid=" + t + "',900,900);\">创建新word文档</a>"), html);
        assertTrue(html.contains("function _getOfficePermit(){return 2};"), html);

        html = ComponentFixture.show(t, ComponentFixture.session(login));
        // Without a record, gd is filled with a fresh 32-character uppercase hex value.
        assertTrue(html.matches("(?s).*<input type=\"hidden\" name=\"gd\" value=\"[0-9A-F]{32}\">.*"), html);
    }

    @Test
    void marksTheUsersDocumentsArchivedOnAWorkflowStep() throws Exception
    {
        // An empty __ACTION_NAME__ saves the form but leaves the user's file unmarked.
        String msg = ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", ComponentFixture.session(login),
            "temp_Id", "" + t, "action_Type", "1", "Id", "1", "gd", pguid, "__ACTION_NAME__", ""));
        assertEquals("数据保存成功", msg);
        assertEquals("0", row("select FileStatus from OfficeControl_sys where Guid=?", "D1" + f.n)[0]);

        // With the step name 提交, the user's own file becomes 1, while the other user's file stays
        // 0.
        msg = ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", ComponentFixture.session(login),
            "temp_Id", "" + t, "action_Type", "1", "Id", "1", "gd", pguid, "__ACTION_NAME__", "提交"));
        assertEquals("数据保存成功", msg);
        assertEquals("1", row("select FileStatus from OfficeControl_sys where Guid=?", "D1" + f.n)[0]);
        assertEquals("0", row("select FileStatus from OfficeControl_sys where Guid=?", "D2" + f.n)[0]);
    }
}
