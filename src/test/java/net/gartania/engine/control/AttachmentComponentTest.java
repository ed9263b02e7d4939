/*
 * Drives the attachment component end to end on the temporary web root, against a table holding
 * rows 1 and 2. template() builds the attribute string that picks edit or display and file or
 * database storage. upload() posts a multipart file through TemplateEngine.uploadFile. save()
 * posts the form to postdata.jsp with fixed fields first. An upload must come before the save that
 * uses it, because the save sends the file list that the upload returned as txt_fj.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static net.sylaria.common.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import net.gartania.engine.TemplateEngine;
import net.gartania.engine.eo.UpLoadResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletResponse;

/** Attachments of a record: edit page, upload (uploadfile.jsp), remove, save with the form (postdata.jsp), list; file and BLOB storage. */
class AttachmentComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    /**
     * url is unique to this class because of the random number n. dir is the folder it maps to
     * under the web root, and its file count shows what is on disk.
     */
    static String url;
    static File dir;

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        exec("insert into " + f.table + " values(1,'一'),(2,'二')");
        url = "/att" + f.n;
        // substring(1) drops the leading slash, so the folder is created inside WEB rather than
        // from the filesystem root.
        dir = new File(ComponentFixture.WEB, url.substring(1));
        dir.mkdirs();
        // Cleanup runs in reverse order after all tests, so these attachment rows are deleted
        // before the table definitions they reference.
        f.later("delete from Attachment_User where TableId=" + f.tableId);
    }

    /**
     * As the tests use them, method "1" gives the edit form and "0" the read-only listing.
     * saveMethod "0" keeps files under attachUrl and "1" stores the content in Attachment_User.
     */
    int template(String method, String saveMethod) throws Exception
    {
        String attr = "{method:\"" + method + "\",tableId:\"" + f.tableId + "\",relation:\"" + f.alias + ".Id\",attachmentTable:\"\",attachUrl:\"" + url
            + "\",saveMethod:\"" + saveMethod + "\",limitCount:\"4\",eachCount:\"1\",width:\"400\",showSize:\"0\",style:\"\",prefixUrl:\"\"}";
        // The "fj" element in the body is where the component renders, and the component's third
        // entry names it.
        int t = f.template('e', "<form name=\"f\"><input type=\"hidden\" name=\"Id\">名称<input type=\"text\" name=\"mc\"><div id=\"fj\"></div></form>",
            new String[][]{{"Id","Id","hidden","2"},{"mc","mc","text","2"}}, new String[]{"附件","attachment","fj",attr});
        f.compile(t);
        return t;
    }

    String upload(String name, String content) throws Exception
    {
        // The file field name file_0_fj matches the file input the edit page renders, and
        // componentName ties the upload to "fj".
        UpLoadResult ur = TemplateEngine.getInstance().uploadFile(ComponentFixture.CONTEXT, ComponentFixture.multipart("uploadfile.jsp", null,
            new String[]{"upFileURLdefine", url, "clallwin", "parent", "limitCount", "5", "componentName", "fj", "remainCount", "5"},
            new String[]{"file_0_fj", name, content}), new MockHttpServletResponse());
        assertEquals("文件上传成功", ur.getMessage());
        // The returned file list is the text that save later posts as txt_fj.
        return ur.getFileList();
    }

    String save(int t, String id, String... params) throws Exception
    {
        // The first 8 slots hold the template id, action_Type 1, the record Id and mc set to "改".
        // The caller's pairs follow, so save(edit,"1","txt_fj",list) fills 10 slots.
        String[] p = new String[params.length + 8];
        System.arraycopy(new String[]{"temp_Id", "" + t, "action_Type", "1", "Id", id, "mc", "改"}, 0, p, 0, 8);
        System.arraycopy(params, 0, p, 8, params.length);
        return ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", null, p));
    }

    @Test
    void uploadsSavesListsAndRemovesFiles() throws Exception
    {
        int edit = template("1", "0");
        String html = ComponentFixture.show(edit, null, "edittype", "1", "querystring", f.alias + ".Id=1");
        assertTrue(html.contains("<form enctype=\"multipart/form-data\" method=\"post\" name=\"frm_Attachment_fj\" target=\"frm_fj_Submit\" action=\"uploadfile.jsp\""), html);
        assertTrue(html.contains("<input class=\"btnUp\" type=\"file\" name=\"file_0_fj\">"), html);
        assertTrue(html.contains("<script language=\"javascript\" src=\"sinc/upload.js\"></script>"), html);
        assertTrue(html.contains("<input type='hidden' name='id_fj' id='id_fj' value='1'>"), html);
        assertTrue(html.contains("setDeleteSeqIds(\"oriSeqIds_fj\", \"fj_attachmentList\",\"\");"), html);

        // The separator is the escaped text \r\n\r\n, which holds backslash characters rather than
        // line breaks.
        String list = upload("说明.txt", "第一个附件") + "\\r\\n\\r\\n" + upload("b.txt", "second");
        // Both uploads are on disk before any save links them to a record.
        assertEquals(2, dir.list().length);
        // An empty oriSeqIds_fj means this save deletes nothing.
        assertEquals("数据保存成功", save(edit, "1", "txt_fj", list, "oriSeqIds_fj", "", "id_fj", "1"));
        String[] row = row("select FileName,Url,FSize,Redact from Attachment_User where Id=1 and TableId=? and SeqId=1", f.tableId);
        assertEquals("说明.txt", row[0]);
        assertTrue(row[1].startsWith(url + "/"));
        // No session is passed, so Redact holds "Anonymous".
        assertEquals("Anonymous", row[3]);
        assertTrue(new File(ComponentFixture.WEB, row[1]).isFile());

        html = ComponentFixture.show(template("0", "0"), null, "querystring", f.alias + ".Id=1");
        // The size 15 comes from "第一个附件": five characters at three UTF-8 bytes each.
        assertTrue(html.contains("附件1:&nbsp;<a href=\"" + row[1] + "\" target=\"_blank\" class=\"download\">说明.txt</a>(15Bytes)"), html);

        html = ComponentFixture.show(edit, null, "edittype", "1", "querystring", f.alias + ".Id=1");
        assertTrue(html.contains(">说明.txt</option>"), html);
        // The saved sequence ids 1 and 2 are now the originals the page offers for deletion.
        assertTrue(html.contains("setDeleteSeqIds(\"oriSeqIds_fj\", \"fj_attachmentList\",\"1,2\");"), html);

        // An empty txt_fj with oriSeqIds_fj "1" removes only sequence 1. Its row and file go, and
        // sequence 2 stays, which leaves one file in dir.
        assertEquals("数据保存成功", save(edit, "1", "txt_fj", "", "oriSeqIds_fj", "1", "id_fj", "1"));
        assertNull(row("select * from Attachment_User where Id=1 and TableId=? and SeqId=1", f.tableId));
        assertFalse(new File(ComponentFixture.WEB, row[1]).exists());
        assertEquals(1, rows("select * from Attachment_User where Id=1 and TableId=?", f.tableId).size());
        assertEquals(1, dir.list().length);
    }

    @Test
    void storesInTheDatabase() throws Exception
    {
        int edit = template("1", "1");
        assertEquals("数据保存成功", save(edit, "2", "txt_fj", upload("d.txt", "blob content"), "id_fj", "2"));
        String[] row = row("select Content,Url from Attachment_User where Id=2 and TableId=?", f.tableId);
        assertEquals("blob content", row[0]);
        // With database storage, Url names no file on disk, because the bytes sit in Content.
        assertFalse(new File(ComponentFixture.WEB, row[1]).exists());
        String html = ComponentFixture.show(template("0", "1"), null, "querystring", f.alias + ".Id=2");
        // The display links to showblobfield.jsp by record id, table id and sequence instead of a
        // file URL.
        assertTrue(html.contains("<a href=\"showblobfield.jsp?id=2&tid=" + f.tableId + "&seq=1\" target=\"_blank\" class=\"download\">d.txt</a>"), html);

        MockHttpServletResponse resp = new MockHttpServletResponse();
        TemplateEngine.getInstance().showBlobContent(ComponentFixture.CONTEXT, ComponentFixture.request("GET", "showblobfield.jsp", null,
            "id", "2", "tid", "" + f.tableId, "seq", "1"), resp);
        // The content type matches the text/plain that the multipart helper gives every uploaded
        // part.
        assertEquals("text/plain", resp.getContentType());
        assertEquals("blob content", resp.getContentAsString());
    }
}
