/*
 * Tests the PublishManager singleton against the database connection the support class provides.
 * Each test writes sites, columns or toolkits tagged with this instance's key or column id, reads
 * them back through the manager's getters, and checks the counts its add, modify and delete
 * methods return. open binds the shared instance to the connection before every test. close runs
 * even after a failed assertion and removes every row the test could have left. Sites are made by
 * addSite, which finds the new id by scanning getSiteDefineValue for the name, because
 * addSiteDefine returns only a count.
 */
package net.bradevo.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.ItemExtesion;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Publishing settings on MariaDB: sites, columns and toolkits through the mysql PublishManager. */
class PublishManagerTest extends ConnectionTestSupport
{
    /**
     * JUnit builds a new instance for each test method, so each test gets its own prefix, and the
     * prefix deletes in close reach only that test's rows.
     */
    private final String key = "t" + System.nanoTime();
    /**
     * Worked example: if nanoTime % 100000000 is 56789012, the id is 1056789012, which is far
     * above ordinary column ids.
     */
    private final int columnId = 1000000000 + (int) (System.nanoTime() % 100000000);
    private PublishManager pm;

    @BeforeEach
    void open() throws Exception
    {
        // The instance is shared, so the connection is set again before every test; manager calls
        // depend on this connection being set.
        pm = PublishManager.getInstance();
        pm.setConnection(conn);
    }

    @AfterEach
    void close() throws Exception
    {
        conn.createStatement().execute("delete from PublishToolkitDefine where TOOLKITNAME like '" + key + "%'");
        conn.createStatement().execute("delete from WebSiteDefine where FTPNAME like '" + key + "%'");
        // This is the extension row that addRecords and updateItemLastUploadTime write for the
        // test column.
        conn.createStatement().execute("delete from ResourceDefine_ext where ID=" + columnId);
    }

    @Test
    void addsModifiesReadsListsAndDeletesASite() throws Exception
    {
        int id = addSite(key);
        WebSiteDefineBean site = pm.getWebSite(id);
        // The five fields are compared as one list, so a failure shows all of them at once; the
        // FTP type is kept as the string "21", while both gaps are ints.
        assertEquals(Arrays.asList(key, "ftp.example", "21", 2, 3), Arrays.asList(site.getFtpName(), site.getFtpAddress(), site.getFtpType(), site.getHoureGap(), site.getMinuteGap()));

        site.setFtpName(key + "b");
        site.setHoureGap(5);
        assertEquals(1, pm.modifySiteDefine(site));
        assertEquals(5, pm.getWebSite(id).getHoureGap());
        // getAllSiteName is keyed by site id, and its values cast to WebSiteDefineBean.
        assertEquals(key + "b", ((WebSiteDefineBean) pm.getAllSiteName().get(id)).getFtpName());
        assertTrue(pm.getSiteDefineValue().stream().anyMatch(s -> ((WebSiteDefineBean) s).getId() == id));

        int other = addSite(key + "c");
        // delSite takes a comma-separated id list; the expected return is 1 for two existing ids,
        // and 0 for a list with an empty entry and a non-numeric entry.
        assertEquals(1, pm.delSite(id + "," + other));
        // Reading a deleted site gives a bean whose id is 0, not null; a deleted toolkit reads as
        // null.
        assertEquals(0, pm.getWebSite(id).getId());
        assertEquals(0, pm.delSite("1,,x"));
    }

    @Test
    void addsReadsAndModifiesAColumn() throws Exception
    {
        ColumnManager col = new ColumnManager();
        col.setId(columnId);
        col.setInfoView_id(7);
        col.setFileName(key + ".html");
        col.setRecordNumber(10);
        col.setPageNumber(2);
        // addRecords is expected to report 1 for the new column.
        assertEquals(1, pm.addRecords(col));
        assertEquals(key + ".html", pm.getColumnValue(columnId).getFileName());

        col.setStylePath("style.css");
        col.setRecordNumber(20);
        // For the same single column, modifyColumn is expected to report 2.
        assertEquals(2, pm.modifyColumn(col));
        ColumnManager read = pm.getColumnValue(columnId);
        // The infoView id of 7 was set before addRecords and must survive the modify, which did
        // not change it.
        assertEquals(Arrays.asList("style.css", 20, 7), Arrays.asList(read.getStylePath(), read.getRecordNumber(), read.getInfoView_id()));

        ItemExtesion ext = new ItemExtesion();
        ext.setId(columnId);
        ext.setLastIssueTime(new Date(1700000000000L));
        // updateItemLastUploadTime takes a raw map whose keys are column ids as strings and whose
        // values are ItemExtesion beans.
        HashMap map = new HashMap();
        map.put(String.valueOf(columnId), ext);
        pm.updateItemLastUploadTime(map);
        ResultSet rs = conn.createStatement().executeQuery("select LastIssueTime from ResourceDefine_ext where ID=" + columnId);
        rs.next();
        // Reading the value back with getTimestamp checks that the whole millisecond value
        // 1700000000000 is stored unchanged.
        assertEquals(1700000000000L, rs.getTimestamp(1).getTime());
    }

    @Test
    void addsModifiesReadsPagesAndDeletesToolkits() throws Exception
    {
        int site = addSite(key);
        // Three toolkits, key0 to key2, go into one site with the conditions a=0, a=1 and a=2.
        for (int i = 0; i < 3; i++)
            assertEquals(1, pm.addToolKit(toolkit(key + i, site, "a=" + i)));
        // isToolKitName returns the id of the toolkit with that name, and 0 when there is none.
        int id = pm.isToolKitName(key + "1");
        assertTrue(id > 0);
        assertEquals(0, pm.isToolKitName(key + "x"));

        ToolkitDefineBean tk = pm.getToolKit(id);
        assertEquals("a=1", tk.getCondition());
        tk.setCondition("b=2");
        tk.setQueryURL("q.jsp");
        assertEquals(1, pm.modifyToolKit(tk));
        assertEquals(Arrays.asList("b=2", "q.jsp"), Arrays.asList(pm.getToolKit(id).getCondition(), pm.getToolKit(id).getQueryURL()));
        assertEquals(site, pm.getWebSiteDefine(id).getId()); // the site of a toolkit id

        // With both paging arguments at 2 over three toolkits, the result is 3 records in 2 pages,
        // with one toolkit (key2) on the last page.
        PageObjectBean page = pm.getToolKitPage(2, 2, site);
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(page.getTotalRecordCount(), page.getTotalPage(), ((ToolkitDefineBean[]) page.getListObject()).length));
        assertEquals(key + "2", ((ToolkitDefineBean[]) page.getListObject())[0].getToolKitName());
        // The two-argument form with 0 returns all three toolkits of the site.
        assertEquals(3, ((ToolkitDefineBean[]) pm.getToolKitPage(0, site).getListObject()).length);
        assertNotNull(pm.getAllToolKit());

        assertEquals(1, pm.delToolKit(id + "," + pm.isToolKitName(key + "0")));
        assertNull(pm.getToolKit(id));
        // After key0 and key1 are deleted, only key2 is left in the site.
        assertEquals(1, pm.getToolKitPage(1, site).getTotalRecordCount());
    }

    /**
     * A missing name raises AssertionError, so a test that uses a site id never starts with a
     * wrong or zero id.
     */
    private int addSite(String name)
    {
        WebSiteDefineBean site = new WebSiteDefineBean();
        site.setFtpName(name);
        site.setFtpAddress("ftp.example");
        site.setFtpType("21");
        site.setHoureGap(2);
        site.setMinuteGap(3);
        assertEquals(1, pm.addSiteDefine(site));
        for (Object o : pm.getSiteDefineValue())
            if (name.equals(((WebSiteDefineBean) o).getFtpName()))
                return ((WebSiteDefineBean) o).getId();
        throw new AssertionError("site not added: " + name);
    }

    /**
     * Each toolkit built here has the fixed query URL list.jsp; only the name, site and condition
     * differ.
     */
    private static ToolkitDefineBean toolkit(String name, int siteId, String condition)
    {
        ToolkitDefineBean tk = new ToolkitDefineBean();
        tk.setToolKitName(name);
        tk.setSiteId(siteId);
        tk.setQueryURL("list.jsp");
        tk.setCondition(condition);
        return tk;
    }
}
