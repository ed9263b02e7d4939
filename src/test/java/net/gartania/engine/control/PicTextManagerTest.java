/*
 * Checks the picture/text list component. Pictures come either from a path column or from a BLOB
 * column, and titles link to view.jsp with the row Id. The list is paged two items at a time
 * through a pagination unit. A BLOB picture is written to a temp file under WEB; showFileContent
 * returns its bytes once and then deletes it.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.TemplateEngine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletResponse;

/** Picture/text list: pictures from a path column or a BLOB column (shown once from a temp file), titles linked to a page, paged through a pagination unit. */
class PicTextManagerTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    static int pager;

    @BeforeAll
    static void setUp() throws Exception
    {
        // tpb holds the bytes P1, P2 and P3; only Id and bt are described to the fixture.
        f.table("Id int primary key, bt varchar(50), tp varchar(100), tpb longblob", new String[]{"Id","编号","INT(10)","1","addone"},
            new String[]{"bt","标题","VARCHAR(50)","0",""});
        exec("insert into " + f.table + " values(1,'第一条','img/1.gif','P1'),(2,'第二条','img/2.gif','P2'),(3,'第三条','img/3.gif','P3')");
        // Pagination unit: current page, page count, and a link to the previous page.
        pager = f.htmlUnit(2, "<span class=\"pg\"><$CURRENT$>/<$PAGES$> <a href=\"<$PREV$>\">上页</a></span>");
    }

    /**
     * Builds and compiles a pictext template whose picture column is the one passed in; the titles
     * come from bt, the rows are sorted by Id, and the links are built from id=<$Id$>.
     */
    int template(String pictures) throws Exception
    {
        int t = f.template('v', "<span name=\"bt\" datafld=\"bt\"></span><div id=\"pt\"></div>", new String[][]{{"bt","bt","text","1"}},
            new String[]{"图文","pictext","pt","{tableName:\"" + f.table + "\",picFieldList:\"" + pictures + "\",titleField:\"bt\",filter:\"Id>0\",sortField:\"Id\","
                + "queryField:\";标题,bt,2,like,\",showPage:\"view.jsp\",parameter:\"id=<$Id$>\",ListParam:\"2,1,30,,,_blank\",picAlign:\"0\",title:\"\",more:\"\","
                + "scrollParam:\"\",cssStyle:\"\",mainStyle:\"\",listStyle:\"\",pictureAttr:\"\",titleCss:\"\",pagePara:\"" + pager + "\"}"});
        f.compile(t);
        return t;
    }

    @Test
    void listsPicturesPageByPage() throws Exception
    {
        int t = template("tp");
        String html = ComponentFixture.show(t, null);
        // The path column becomes the img src, and the title link uses the parameter pattern and
        // the _blank target from ListParam.
        assertTrue(html.contains("<td><img src=\"img/1.gif\" border=\"0\"align=\"left\"><br><a href=\"view.jsp?id=1\" target=\"_blank\">第一条</a></td>"), html);
        assertTrue(html.contains("第二条") && !html.contains("第三条"), html);
        // On page 1 of 2, PREV still points to page 1.
        assertTrue(html.contains("<span class=\"pg\">1/2 <a href=\"javascript:__gotoPage_pt(1)\">上页</a></span>"), html);
        assertTrue(html.contains("function __gotoPage_pt(page)"), html);

        // Page 2 holds only row 3, since three rows at two per page leave one.
        html = ComponentFixture.show(t, null, "currentPage", "2");
        assertTrue(html.contains("<a href=\"view.jsp?id=3\" target=\"_blank\">第三条</a>") && !html.contains("第一条"), html);
        assertTrue(html.contains("<span class=\"pg\">2/2 <a href=\"javascript:__gotoPage_pt(1)\">上页</a></span>"), html);
    }

    @Test
    void showsBlobPicturesThroughTempFiles() throws Exception
    {
        // BLOB column, page 2, so the single picture is row 3's P3.
        String html = ComponentFixture.show(template("tpb"), null, "currentPage", "2");
        // The picture URL names the temp file through fn.
        Matcher m = Pattern.compile("<img src=\"showfilecontent.jsp\\?fn=(\\w+)\" border=\"0\"align=\"left\">").matcher(html);
        assertTrue(m.find(), html);
        // The temp file's name is an underscore followed by the fn value, inside WEB/temp.
        File temp = new File(ComponentFixture.WEB, "temp/_" + m.group(1));
        assertTrue(temp.isFile());
        MockHttpServletResponse resp = new MockHttpServletResponse();
        TemplateEngine.getInstance().showFileContent(ComponentFixture.CONTEXT,
            ComponentFixture.request("GET", "showfilecontent.jsp", null, "fn", m.group(1)), resp);
        assertEquals("P3", resp.getContentAsString());
        // Showing the content once removes the temp file.
        assertFalse(temp.exists(), "a temp file is shown once");
    }
}
