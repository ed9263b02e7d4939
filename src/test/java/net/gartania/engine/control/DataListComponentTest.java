/*
 * Checks the datalist component, which renders a query list through an HTML unit with a LOOP block
 * and an optional pagination unit. Cases covered are a column script, a list whose own style is
 * not paged, a CLOB column, areas grouped over the ResourceDefine tree, and saving edited rows
 * from an edit template. setUp creates one table with five rows plus a shared list, its script, a
 * row unit and a pager unit. Tests reuse these through dataList or create their own lists. Each
 * test compiles its template, then checks the rendered HTML or the stored rows.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Data list: a paged query list through its HTML unit and pagination unit, with a column script; multi-area; inline save. */
class DataListComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    /**
     * Ids of the shared query list, the row unit and the pagination unit, filled in by setUp.
     */
    static int list, unit, pager;

    @BeforeAll
    static void setUp() throws Exception
    {
        // nr is a longtext column that is described to the fixture as CLOB.
        f.table("Id int primary key, mc varchar(50), lb int, nr longtext", new String[]{"Id","编号","INT(10)","1","addone"},
            new String[]{"mc","名称","VARCHAR(50)","0",""}, new String[]{"lb","类别","INT(10)","0",""}, new String[]{"nr","内容","CLOB","0",""});
        // The lb values alternate 1, 2, 1, 2, 1; the multi-area test later rewrites them.
        exec("insert into " + f.table + "(Id,mc,lb) values(1,'一',1),(2,'二',2),(3,'三',1),(4,'四',2),(5,'五',1)");
        // Only row 1 gets nr text, and only the CLOB test reads it.
        exec("update " + f.table + " set nr='长文本一' where Id=1");
        // The first argument acts as the page size here, as the paged test shows: five rows give
        // three page links, and page 2 holds rows 3 and 4.
        list = f.queryList(2, f.alias + ".Id", new String[]{"Id","编号"}, new String[]{"mc","名称"});
        // The script attached to column 2 (名称) appends "!", which is why names render as 三!, for
        // example.
        f.script(list, 2, "print(value(名称) + \"!\")");
        // Row unit: v_no, then two F placeholders filled in column order. On page 2 v_no gives 3
        // and 4, so the numbering carries on across pages.
        unit = f.htmlUnit(1, "<table><$LOOP$><tr><td><$v_no$></td><td><$F$></td><td><$F$></td></tr><$/LOOP$></table>");
        // Pager unit: RECORDS is the total row count, the LOOP repeats once for each page with URL
        // and PAGE, and NEXT is the link to the following page.
        pager = f.htmlUnit(2, "<div class=\"pg\">共<$RECORDS$>条<$LOOP$> <a href=\"<$URL$>\"><$PAGE$></a><$/LOOP$> <a href=\"<$NEXT$>\">下页</a></div>");
    }

    /**
     * Builds the datalist component row for the given element, using the shared list and row unit;
     * the extra settings are spliced into the braces and f.listSql(list) comes last.
     */
    String[] dataList(String element, String more) throws Exception
    {
        return new String[]{"列表" + element, "datalist", element, "{listId:\"" + list + ",列表\",unitId:\"" + unit + "\"," + more + "}", f.listSql(list)};
    }

    @Test
    void pagedThroughItsUnitsWithAColumnScript() throws Exception
    {
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"dl\"></div>", new String[][]{{"mc","mc","text","1"}},
            dataList("dl", "pagePara:\"" + pager + "\",filter:\"\",format:\"\",floatValue:\"0\",queryField:\"\",dataItem:\"\",actionClass:\"\""));
        f.compile(t);
        String html = ComponentFixture.show(t, null, "currentPage", "2");
        assertTrue(html.contains("<table><tr><td>3</td><td>3</td><td>三!</td></tr><tr><td>4</td><td>4</td><td>四!</td></tr></table>"), html);
        // Page URLs become calls to gotoPage_dl, named after the element id dl; from page 2 of 3,
        // NEXT points to page 3.
        assertTrue(html.contains("<div class=\"pg\">共5条 <a href=\"javascript:gotoPage_dl(1)\">1</a> <a href=\"javascript:gotoPage_dl(2)\">2</a>"
            + " <a href=\"javascript:gotoPage_dl(3)\">3</a> <a href=\"javascript:gotoPage_dl(3)\">下页</a></div>"), html);
        assertTrue(html.contains("function gotoPage_dl(p){"), html);
    }

    @Test
    void pagesAListWhoseOwnStyleIsNotPaged() throws Exception
    {
        // A second list with page size 2 and no column script, so its names render without "!".
        int once = f.queryList(2, f.alias + ".Id", new String[]{"Id","编号"}, new String[]{"mc","名称"});
        // Style is set to 2 on this list's row; the template's pagePara still pages it, and page 2
        // shows rows 3 and 4.
        exec("update QueryListDefine_sys set Style=2 where Id=?", once);
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"dp\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"列表dp", "datalist", "dp", "{listId:\"" + once + ",列表\",unitId:\"" + unit + "\",pagePara:\"" + pager + "\"}", f.listSql(once)});
        f.compile(t);
        String html = ComponentFixture.show(t, null, "currentPage", "2");
        assertTrue(html.contains("<table><tr><td>3</td><td>3</td><td>三</td></tr><tr><td>4</td><td>4</td><td>四</td></tr></table>"), html);
    }

    @Test
    void showsAClobColumnToItsScript() throws Exception
    {
        // Page size 1, so only row 1 appears: v_no 1, mc 一, then nr passed through its script as
        // 长文本一!.
        int clob = f.queryList(1, f.alias + ".Id", new String[]{"mc","名称"}, new String[]{"nr","内容"});
        f.script(clob, 2, "print(value(内容) + \"!\")");
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"nr\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"内容列表", "datalist", "nr", "{listId:\"" + clob + ",内容列表\",unitId:\"" + unit + "\"}", f.listSql(clob)});
        f.compile(t);
        String html = ComponentFixture.show(t, null);
        assertTrue(html.contains("<table><tr><td>1</td><td>一</td><td>长文本一!</td></tr></table>"), html);
    }

    /** Resource (ResourceDefine) named f.n+name under the hierarchy code; returns its id. */
    static int resource(String name, String hierarchy) throws Exception
    {
        // The new Id is computed inside the insert as max(Id)+1, or 1 when the table is empty.
        exec("insert into ResourceDefine(Id,Name,Hierarchy) select IFNULL(max(Id),0)+1,?,? from ResourceDefine", f.n + name, hierarchy);
        return intOf("select Id from ResourceDefine where Name=?", f.n + name);
    }

    @Test
    void multiAreaOverTheResourceTree() throws Exception
    {
        String h = "r" + f.n;
        f.later("delete from ResourceDefine where Hierarchy like '" + h + "%'");
        // Hierarchy codes place a (h001) and b (h002) under top (h), and aa (h001001) under a.
        int top = resource("栏目", h), a = resource("甲", h + "001"), b = resource("乙", h + "002"), aa = resource("甲一", h + "001001");
        // Assigns resource ids to lb: row 5 goes to aa, rows 1 and 3 (lb 1) go to a, and rows 2
        // and 4 go to b.
        exec("update " + f.table + " set lb=case when Id=5 then ? when lb=1 then ? else ? end", aa, a, b);
        // Area unit: v_title gives the area heading, and each row contributes its first column
        // inside brackets.
        int areaUnit = f.htmlUnit(1, "<b><$v_title$></b><$LOOP$>[<$F$>]<$/LOOP$>");
        // areaField groups rows by lb, nodId starts the tree at top, and itemMarkId names the
        // request parameter (item) that picks a different node.
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"ma\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"列表ma", "datalist", "ma", "{listId:\"" + list + ",列表\",unitId:\"" + areaUnit + "\",rows:\"0\",columns:\"1\",areaField:\"" + f.alias
                + ".lb\",factoryClass:\"net.gartania.engine.common.ItemNodeFactory\",nodId:\"" + top + "\",itemMarkId:\"item\"}", f.listSql(list)});
        f.compile(t);
        String cell = "<td valign=\"top\" width=\"50%\" style=\"padding-bottom:12px\">";
        String html = ComponentFixture.show(t, null);
        // At the top node the areas are 甲 with rows 1 and 3 and 乙 with rows 2 and 4; row 5 belongs
        // to 甲一 and is not shown here.
        assertTrue(html.contains("<tr>" + cell + "<b>" + f.n + "甲</b>[1][3]</td>" + cell + "<b>" + f.n + "乙</b>[2][4]</td></tr>"), html);

        // With item set to a, the children of a become the areas, so 甲一 shows row 5 alone.
        html = ComponentFixture.show(t, null, "item", "" + a);
        assertTrue(html.contains("<tr>" + cell + "<b>" + f.n + "甲一</b>[5]</td></tr>"), html);

        // An item of -1 produces the factory's getTopNode failure message inside the page instead
        // of an exception.
        html = ComponentFixture.show(t, null, "item", "-1");
        assertTrue(html.contains("调用节点工厂类[net.gartania.engine.common.ItemNodeFactory]getTopNode()方法失败"), html);
    }

    @Test
    void savesEditedRows() throws Exception
    {
        // Edit unit: one dl_id and one dl_mc input for each listed row.
        String unitEdit = "" + f.htmlUnit(1, "<$LOOP$><input name=\"dl_id\" value=\"<$F$>\"><input name=\"dl_mc\" value=\"<$F$>\"><$/LOOP$>");
        // The dataItem setting ties column 1 to the dl_id inputs and column 2 to the dl_mc inputs.
        int t = f.template('e', "<form name=\"f\"><input type=\"hidden\" name=\"Id\"><input type=\"text\" name=\"mc\"><div id=\"de\"></div></form>",
            new String[][]{{"Id","Id","hidden","2"},{"mc","mc","text","2"}},
            new String[]{"明细", "datalist", "de", "{listId:\"" + list + ",列表\",unitId:\"" + unitEdit + "\",dataItem:\"1,dl_id,0;2,dl_mc,*\"}", f.listSql(list)});
        f.compile(t);
        String compiled = row("select CompileContent from TemplateDefine_sys where Temp_Id=?", t)[0];
        // The compiled page carries client script that gathers the dl_mc inputs and loops over
        // them.
        assertTrue(compiled.contains("var de_dl_mc_S = document.getElementsByName(\"dl_mc\");"), compiled);
        assertTrue(compiled.contains("for(var __pp=0; __pp<de_length; __pp++)"), compiled);

        // Opens record 1 for editing; the expected row is Id 2 with its scripted name 二!.
        String html = ComponentFixture.show(t, null, "edittype", "1", "querystring", f.alias + ".Id=1");
        assertTrue(html.contains("<input name=\"dl_id\" value=\"2\"><input name=\"dl_mc\" value=\"二!\">"), html);

        // Posts two dl_id/dl_mc pairs, for rows 2 and 5, along with the main form fields of record
        // 1.
        String msg = ComponentFixture.post(ComponentFixture.request("POST", "postdata.jsp", null, "temp_Id", "" + t, "action_Type", "1", "Id", "1", "mc", "一",
            "dl_id", "2", "dl_mc", "贰", "dl_id", "5", "dl_mc", "伍"));
        assertEquals("数据保存成功", msg);
        assertEquals("贰", row("select mc from " + f.table + " where Id=2")[0]);
        assertEquals("伍", row("select mc from " + f.table + " where Id=5")[0]);
        // Row 3 was not posted, so its name stays unchanged.
        assertEquals("三", row("select mc from " + f.table + " where Id=3")[0]);
    }
}
