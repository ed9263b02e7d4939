/*
 * Calls OfficeManager the way the office pages do, with mock multipart and GET requests on the
 * controller test context and a session logged in as admin. Document rows are tied to this test by
 * PGuid, and their files are stored under office/uploadOfficeFile/<UserId>/<DocumentFileName>.
 * Stamps and picture signatures are tied to it by an Owner that starts with the key. cleanUp reads
 * each document row before deleting it so the stored file can be removed too, then deletes stamps
 * and signatures by owner prefix. Results are checked through the status strings the manager
 * returns and through direct SQL with TestDatabase.rows.
 */
package net.gartania.db;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.gartania.db.eo.ElecStamp;
import net.gartania.engine.TemplateEngine;
import net.risesoft.y9.util.Y9Base64;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.ControllerTestSupport;
import net.sylaria.core.MockRequests;
import net.sylaria.util.GlobalParameter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The calls the /engine/office/ pages make: documents, stamps and picture signatures, on MariaDB and files/office/. */
class OfficeManagerTest extends ControllerTestSupport
{
    private final String key = "t" + System.nanoTime();
    /**
     * Every file path the tests build starts from the FILEROOTPATH parameter plus /office/.
     */
    private final String office = GlobalParameter.getInstance().getParameter(OfficeManager.FILEROOTPATH) + "/office/";
    private final OfficeManager om = new OfficeManager();
    private String userName;

    @BeforeEach
    void loginAdmin() throws Exception
    {
        login("admin", "admin");
        // This user name is the folder and the UserId under which admin's documents are filed.
        userName = ((Operator) session.getAttribute("user_Info")).getUserName();
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // row[1] is the stored file name and row[2] the user folder; both must be read before the
        // rows are deleted.
        for (String[] row : rows("select Guid,DocumentFileName,UserId from OfficeControl_sys where PGuid=?", key))
            new File(office + "uploadOfficeFile/" + row[2] + "/" + row[1]).delete();
        exec("delete from OfficeControl_sys where PGuid=?", key);
        exec("delete from ElectronicStamp_sys where Owner like ?", key + "%");
        exec("delete from PictureSign_sys where Owner like ?", key + "%");
    }

    @Test
    void savesANewDocumentForARecordAndSavesItAgain() throws Exception
    {
        // No guid is sent, so this save makes a new row for record pguid; the form fields give the
        // title and the document type.
        MockHttpServletRequest req = multipart("fileType=word&pguid=" + key + "&tid=0", session,
                new String[] { "fileName", "合同", "fileType", "Word.Document" }, "a.doc", "first".getBytes());
        assertEquals("成功保存文档", om.saveOfficeFile(req, context));
        String[] row = rows("select Guid,DocumentFileName,UserId,DocumentTitle,DocumentType,DocumentFileSize from OfficeControl_sys where PGuid=?", key).get(0);
        // DocumentFileSize is the byte count stored as text: "first" has 5 bytes.
        assertEquals(Arrays.asList(userName, "合同", "Word.Document", "5"), Arrays.asList(row[2], row[3], row[4], row[5]));
        File file = new File(office + "uploadOfficeFile/" + userName + "/" + row[1]);
        assertEquals("first", Files.readString(file.toPath()));

        // Naming the existing row by guid makes this an update: the stored file name stays, the
        // title changes, the size becomes "7" for "second!", and the same file is overwritten.
        req = multipart("guid=" + row[0], session, new String[] { "fileName", "合同二", "fileType", "Word.Document" }, "b.doc", "second!".getBytes());
        assertEquals("成功保存文档", om.saveOfficeFile(req, context));
        assertEquals(Arrays.asList(row[1], "合同二", "7"), Arrays.asList(rows("select DocumentFileName,DocumentTitle,DocumentFileSize from OfficeControl_sys where Guid=?", row[0]).get(0)));
        assertEquals("second!", Files.readString(file.toPath()));
    }

    @Test
    void twoNewDocumentsSavedAtOnceKeepTheirOwnFiles() throws Exception
    {
        // Two new documents for the same record must get different stored names, so each file
        // keeps its own content.
        assertEquals("成功保存文档", om.saveOfficeFile(multipart("fileType=word&pguid=" + key + "&tid=0", session,
                new String[] { "fileName", "one", "fileType", "Word.Document" }, "a.doc", "first".getBytes()), context));
        assertEquals("成功保存文档", om.saveOfficeFile(multipart("fileType=word&pguid=" + key + "&tid=0", session,
                new String[] { "fileName", "two", "fileType", "Word.Document" }, "b.doc", "second".getBytes()), context));
        List<String[]> docs = rows("select DocumentTitle,DocumentFileName,UserId from OfficeControl_sys where PGuid=?", key);
        assertEquals(2, docs.size());
        for (String[] row : docs)
            assertEquals(row[0].equals("one") ? "first" : "second",
                    Files.readString(new File(office + "uploadOfficeFile/" + row[2] + "/" + row[1]).toPath()));
    }

    @Test
    void uploadsAFileForARecordAndShowsIt() throws Exception
    {
        // uploadFile uses the uploaded name as the title and takes the type Excel.Sheet from the
        // .xls extension.
        String guid = upload(key + ".xls", "cells");
        String[] row = rows("select DocumentTitle,DocumentType,UserId from OfficeControl_sys where Guid=?", guid).get(0);
        assertEquals(Arrays.asList(key + ".xls", "Excel.Sheet", userName), Arrays.asList(row));

        // showFile with a guid streams the stored bytes with the Excel content type.
        MockHttpServletResponse res = show("guid", guid);
        assertEquals("application/vnd.ms-excel", res.getContentType());
        assertEquals("cells", res.getContentAsString());
    }

    @Test
    void showsBlankTemplatesAndRefusesAMissingFile() throws Exception
    {
        // With only fileType=excel and no guid, the call neither forwards nor writes to the mock
        // response.
        MockHttpServletResponse res = show("fileType", "excel");
        assertNull(res.getForwardedUrl());
        assertEquals(0, res.getContentAsByteArray().length);

        // An unknown guid forwards to message.jsp; the message is read from request, which param
        // has just set to this request.
        res = show("guid", "no-such-" + key);
        assertEquals("/engine/message.jsp", res.getForwardedUrl());
        assertEquals("打开文件错误，指定文件不存在", request.getAttribute("message"));
    }

    @Test
    void listsAndLoadsUserTemplateFilesInsideTheirDirectoryOnly() throws Exception
    {
        File dir = new File(office + "模板文件");
        // made records whether this test created the folder, so finally deletes the folder only in
        // that case.
        boolean made = dir.mkdirs();
        File template = new File(dir, key + ".doc");
        Files.writeString(template.toPath(), "template");
        try {
            // listTemplateFiles needs nothing but a request on the context.
            request = new MockHttpServletRequest(context);
            assertTrue(Arrays.asList(om.listTemplateFiles(request)).contains(key + ".doc"));

            MockHttpServletResponse res = load(key + ".doc");
            assertEquals("template", res.getContentAsString());
            // A name that uses ../ to leave the template folder is answered with message.jsp
            // instead of a file.
            assertEquals("/engine/message.jsp", load("../templateFile/" + key + ".doc").getForwardedUrl());
            assertNull(load("notes.txt").getForwardedUrl()); // not a document name: the blank Word template
        } finally {
            template.delete();
            if (made)
                dir.delete();
        }
    }

    @Test
    void deletesADocumentButNotAnArchivedOne() throws Exception
    {
        String guid = upload(key + "a.doc", "x");
        String archived = upload(key + "b.doc", "y");
        // FileStatus '1' marks the second document archived, so deleteFile must refuse it.
        exec("update OfficeControl_sys set FileStatus='1' where Guid=?", archived);

        assertTrue(om.deleteFile(param("guid", guid)));
        assertFalse(new File(office + "uploadOfficeFile/" + userName + "/" + key + "a.doc").exists());
        assertFalse(om.deleteFile(param("guid", archived)));
        // Only the archived row is left, and its file stays on disk.
        assertEquals(1, rows("select Guid from OfficeControl_sys where PGuid=?", key).size());
        assertTrue(new File(office + "uploadOfficeFile/" + userName + "/" + key + "b.doc").exists());
    }

    @Test
    void onlyTheSuperUserAddsAStamp() throws Exception
    {
        String q = "owner=" + key + "o&name=" + key + "n";
        // saveStampFile answers with code strings: "5" when admin saves, "2" for a user of type 1,
        // "1" with no login, and "0" when no file is sent.
        assertEquals("5", om.saveStampFile(multipart(q, session, new String[0], "s.png", "stamp".getBytes()), context));
        ElecStamp es = stamps(key + "o").get(0);
        assertEquals(key + "n", es.getStampName());
        // The creator is the admin login, not the owner given in the query.
        assertEquals("admin", es.getCreator());
        assertArrayEquals("stamp".getBytes(), es.getFileContent());

        assertEquals("2", om.saveStampFile(multipart(q, user(key + "u", 1), new String[0], "s.png", "x".getBytes()), context));
        assertEquals("1", om.saveStampFile(multipart(q, new MockHttpSession(context), new String[0], "s.png", "x".getBytes()), context));
        assertEquals("0", om.saveStampFile(multipart(q, session, new String[0], null, null), context));
        // Of the four calls, only the first stored a row.
        assertEquals(1, stamps(key + "o").size());
    }

    @Test
    void onlyTheOwnerUpdatesAStamp() throws Exception
    {
        String owner = key + "o";
        om.saveStampFile(multipart("owner=" + owner + "&name=n", session, new String[0], "s.png", "old".getBytes()), context);
        String guid = stamps(owner).get(0).getGuid();

        // On update, admin gets "4" because it is not the owner; the owner gets "3" for a guid
        // that does not exist and "5" for the real one.
        assertEquals("4", om.saveStampFile(multipart("guid=" + guid, session, new String[0], "s.png", "admin".getBytes()), context));
        assertEquals("3", om.saveStampFile(multipart("guid=" + key, user(owner, 1), new String[0], "s.png", "new".getBytes()), context));
        assertEquals("5", om.saveStampFile(multipart("guid=" + guid, user(owner, 1), new String[0], "s.png", "new".getBytes()), context));
        // getElecStamp with a null second argument reads the stamp back, here with the owner's new
        // bytes.
        assertArrayEquals("new".getBytes(), om.getElecStamp(guid, null).getFileContent());
    }

    @Test
    void searchesStampsByPageListsShowsAndRemovesThem() throws Exception
    {
        String owner = key + "o";
        for (int i = 0; i < 3; i++)
            om.saveStampFile(multipart("owner=" + owner + "&name=n" + i, session, new String[0], "s.png", ("img" + i).getBytes()), context);

        // Three stamps with paging arguments 2 and 2 give 2 pages, with one stamp on page 2.
        PageObjectBean page = om.searchElecStamp(owner, 2, 2);
        assertEquals(3, page.getTotalRecordCount());
        assertEquals(2, page.getTotalPage());
        assertEquals(1, ((ElecStamp[]) page.getListObject()).length);
        // getElecStampByOwner returns a raw list of String[] rows, each with the guid first.
        ArrayList list = om.getElecStampByOwner(owner);
        assertEquals(3, list.size());

        String guid = ((String[]) list.get(0))[0];
        MockHttpServletResponse res = new MockHttpServletResponse();
        om.showStampFile(param("guid", guid), res);
        assertArrayEquals(om.getElecStamp(guid, null).getFileContent(), res.getContentAsByteArray());

        MockHttpServletRequest remove = param("guid", guid);
        // The owner's session removes the stamp (1); a second remove of the same guid, in admin's
        // session, returns 0.
        remove.setSession(user(owner, 1));
        assertEquals(1, om.removeElecStamp(remove));
        assertEquals(0, om.removeElecStamp(param("guid", guid)));
        assertNull(om.getElecStamp(guid, null));
        assertEquals(2, om.getElecStampByOwner(owner).size());
    }

    @Test
    void savesReadsAndShowsAPictureSignature() throws Exception
    {
        MockHttpSession signer = user(key + "p", 1);
        // Unlike stamps, a type 1 user may save a picture signature; with no guid a new one is
        // made.
        assertEquals("5", om.savePicuteSign(multipart("", signer, new String[] { "signName", "sign" }, "p.png", "sign1".getBytes())));
        MockHttpServletRequest read = new MockHttpServletRequest(context);
        read.setSession(signer);
        // getPicuteSign finds the signature from the session's user, not from a parameter.
        ElecStamp es = om.getPicuteSign(read);
        assertEquals("sign", es.getStampName());

        // Sending the guid replaces the same signature's content.
        assertEquals("5", om.savePicuteSign(multipart("", signer, new String[] { "guid", es.getGuid(), "signName", "sign" }, "p.png", "sign2".getBytes())));
        assertArrayEquals("sign2".getBytes(), om.getPicuteSign(read).getFileContent());

        MockHttpServletResponse res = new MockHttpServletResponse();
        // showPictureSign takes id as the Base64 of the owner login with each '+' changed to '|'.
        TemplateEngine.showPictureSign(param("id", Y9Base64.encode(key + "p").replace('+', '|')), res);
        assertEquals("sign2", res.getContentAsString());
        // With no logged-in user, the save is refused with "1".
        assertEquals("1", om.savePicuteSign(multipart("", new MockHttpSession(context), new String[] { "signName", "x" }, "p.png", "x".getBytes())));
    }

    /** Uploads through showupload.jsp's call and returns the new row's guid. */
    private String upload(String fileName, String content) throws Exception
    {
        // A null result means success; the guid is then found by PGuid and the uploaded name.
        assertNull(om.uploadFile(multipart("pguid=" + key + "&tid=0", session, new String[0], fileName, content.getBytes())));
        return rows("select Guid from OfficeControl_sys where PGuid=? and DocumentFileName=?", key, fileName).get(0)[0];
    }

    private MockHttpServletResponse show(String name, String value) throws Exception
    {
        MockHttpServletResponse res = new MockHttpServletResponse();
        om.showFile(param(name, value), res);
        return res;
    }

    private MockHttpServletResponse load(String f) throws Exception
    {
        MockHttpServletResponse res = new MockHttpServletResponse();
        om.loadTemplateFile(param("f", f), res);
        return res;
    }

    private MockHttpServletRequest param(String name, String value)
    {
        // Assigning the field makes later request.getAttribute calls read this request; it always
        // carries admin's session.
        return request = MockRequests.request(context, "GET", "/engine/office/x.jsp", session, name, value);
    }

    private MockHttpSession user(String loginId, int userType)
    {
        // The login id is also the user name; userType is given, and the role is left null.
        return MockRequests.session(context, loginId, loginId, userType, null);
    }

    /** A multipart/form-data POST as the office pages send it: form fields, one optional file, the query string. */
    private MockHttpServletRequest multipart(String query, MockHttpSession s, String[] fields, String fileName, byte[] content) throws Exception
    {
        // A null file name is sent as an empty string in the part named "file".
        return MockRequests.multipart(context, "/engine/office/x.jsp?" + query, s, fields,
                new Object[] { "file", fileName == null ? "" : fileName, "application/octet-stream", content });
    }

    private ArrayList<ElecStamp> stamps(String owner) throws Exception
    {
        ArrayList<ElecStamp> list = new ArrayList<>();
        // Each stamp is loaded by guid through the manager, so the tests check what the manager
        // returns, not raw columns.
        for (String[] row : rows("select Guid from ElectronicStamp_sys where Owner=?", owner))
            list.add(om.getElecStamp(row[0], null));
        return list;
    }
}
