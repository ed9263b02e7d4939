/*
 * Covers the code edit component against a table whose xb column holds codes: row 1 has "2" and
 * row 2 has "1,2". code() builds a component bound to a code dictionary. fromList() builds one
 * bound to a query list and passes the list's SQL as tagData. template() wraps any number of
 * components in a form with hidden Id and xb fields and compiles it. The tests check compiled
 * scripts, rendered HTML in styles 0 to 4, compile errors, and getPureCode with its
 * getformcode.jsp page.
 */
package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.HashMap;

import net.gartania.engine.ComponentData;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.common.Tools;
import net.sylaria.common.ConnectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Code edit component: radio, checkbox, select, tree and name display from a code table and from a query list; the code-data call and its page. */
class CodeEditListComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    static String codes;
    static int list;

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, mc varchar(50), xb varchar(10)", new String[]{"Id","编号","INT(10)","1","addone"},
            new String[]{"mc","名称","VARCHAR(50)","0",""}, new String[]{"xb","性别","VARCHAR(10)","0",""});
        // Row 2 holds two codes, so the checkbox style must check both values.
        exec("insert into " + f.table + " values(1,'张三','2'),(2,'李四','1,2')");
        codes = f.codes(new String[]{"1","男"}, new String[]{"2","女"});
        // The list sorts by Id and has the columns Id and mc. With valueField 1 and nameField 2,
        // values are Ids and names are the mc texts.
        list = f.queryList(10, f.alias + ".Id", new String[]{"Id","编号"}, new String[]{"mc","名称"});
    }

    static String[] code(String element, String style)
    {
        // The style is appended to the name, so style "0" yields "性别0" and an empty style yields
        // "性别", as the compile errors below show.
        return new String[]{"性别" + style, "codeedit", element,
            "{permission:\"\",listId:\"" + codes + "\",nameField:\"2\",valueField:\"1\",editStyle:\"" + style + "\",column:\"\",hierarchy:\"\",formField:\"xb\",queryField:\"\",listStyle:\"\"}"};
    }

    static String[] fromList(String element, String style) throws Exception
    {
        // The fifth entry is tagData, the list SQL the designer would store, and listId carries
        // ",人员" after the list id.
        return new String[]{"人员" + style, "codeedit", element,
            "{permission:\"\",listId:\"" + list + ",人员\",nameField:\"2\",valueField:\"1\",editStyle:\"" + style + "\",column:\"\",hierarchy:\"1,1\",formField:\"xb\",queryField:\"\",listStyle:\"\"}",
            f.listSql(list)};
    }

    int template(String[]... components) throws Exception
    {
        StringBuilder body = new StringBuilder("<form name=\"f\"><input type=\"hidden\" name=\"Id\"><input type=\"hidden\" name=\"xb\" id=\"xb\">");
        // Each component gets a span whose id is its element name, where it renders.
        for (String[] c : components)
            body.append("<span id=\"").append(c[2]).append("\"></span>");
        int t = f.template('e', body.append("</form>").toString(), new String[][]{{"Id","Id","hidden","2"},{"xb","xb","hidden","2"}}, components);
        f.compile(t);
        return t;
    }

    @Test
    void editsFromACodeTable() throws Exception
    {
        // As the assertions show, styles 0 to 4 render as radio, checkbox, select, tree and plain
        // name display.
        int t = template(code("r", "0"), code("c", "1"), code("s", "2"), code("tr", "3"), code("n", "4"));
        // The compiled content must hold per-component scripts named after the element ids.
        String compiled = row("select CompileContent from TemplateDefine_sys where Temp_Id=?", t)[0];
        assertTrue(compiled.contains("function r_setradio()"), compiled);
        assertTrue(compiled.contains("function s_setSelectValue(obj)"), compiled);
        assertTrue(compiled.contains("<script language=\"JavaScript\" src=\"sinc/dtree.js\"></script>"), compiled);

        String html = ComponentFixture.show(t, null, "edittype", "1", "querystring", f.alias + ".Id=1");
        assertTrue(html.contains("<input type=\"radio\" value=\"2\" name=\"r_2\" id=\"r_2\" onclick=\"r_setradio()\" checked>女"), html);
        assertTrue(html.contains("<input type=\"radio\" value=\"1\" name=\"r_2\" id=\"r_2\" onclick=\"r_setradio()\">男"), html);
        assertTrue(html.contains("<input type=\"checkbox\" value=\"2\" name=\"c_2\" id=\"c_2\" onclick=\"c_setcheckbox()\" checked>女"), html);
        assertTrue(html.contains("<option selected value=\"2\">女</option>"), html);
        assertTrue(html.contains("d_tr.add(2,0,\"<span id=\\\"tr_2\\\" class=\\\"pd\\\" onclick=\\\"return tr_setValue('2',this)\\\" style="), html);
        assertTrue(html.contains("selected_tr = document.getElementById(\"tr_2\");"), html);
        // The name display puts the code's name "女" in place of its empty span.
        assertTrue(html.contains("<span id=\"n\"></span>") == false && html.contains(">女<") , html);

        html = ComponentFixture.show(t, null, "edittype", "1", "querystring", f.alias + ".Id=2");
        // Row 2's "1,2" checks both boxes.
        assertTrue(html.contains("value=\"1\" name=\"c_2\" id=\"c_2\" onclick=\"c_setcheckbox()\" checked>男"), html);
        assertTrue(html.contains("value=\"2\" name=\"c_2\" id=\"c_2\" onclick=\"c_setcheckbox()\" checked>女"), html);
    }

    @Test
    void editsFromAQueryList() throws Exception
    {
        int t = template(fromList("lr", "0"), fromList("ls", "2"), fromList("ln", "4"));
        String html = ComponentFixture.show(t, null, "edittype", "1", "querystring", f.alias + ".Id=1");
        assertTrue(html.contains("<input type=\"radio\" value=\"1\" name=\"lr_2\" id=\"lr_2\" onclick=\"lr_setradio()\">张三"), html);
        // Row 1 stores xb "2", which matches Id 2 in the list, so 李四 is selected and shown
        // although row 1's own name is 张三.
        assertTrue(html.contains("<option value=\"1\">张三</option><option selected value=\"2\">李四</option></select>李四<input"), html);
    }

    @Test
    void compileRefusesABadDefinition() throws Exception
    {
        String[] noField = code("x", "0");
        // A formField naming a missing field must make the compile fail with a message naming the
        // component.
        noField[3] = noField[3].replace("formField:\"xb\"", "formField:\"nosuch\"");
        Exception ex = assertThrows(Exception.class, () -> template(noField));
        assertTrue(ex.getMessage().contains("部件[性别0]指定关联的表单存储字段不存在"), ex.getMessage());
        String[] noStyle = code("y", "");
        // An empty editStyle fails with the component name "性别", since an empty style adds nothing
        // to it.
        ex = assertThrows(Exception.class, () -> template(noStyle));
        assertTrue(ex.getMessage().contains("部件[性别]编辑方式设置不能为空"), ex.getMessage());
    }

    @Test
    void codeDataCall() throws Exception
    {
        HashMap attrs = new HashMap();
        attrs.put("listId", codes);
        attrs.put("nameField", "2");
        attrs.put("valueField", "1");
        attrs.put("editStyle", "2");
        CodeEditListComponent c = new CodeEditListComponent();
        Connection conn = ConnectionManager.getInstance().getConnection();
        c.setConnection(conn);
        String[][] values;
        try {
            // With no request or component data, the pairs come straight from the dictionary as
            // {value, name} in code order.
            values = c.getPureCode(attrs, null, null);
        } finally {
            ConnectionManager.close(conn);
        }
        assertArrayEquals(new String[][]{{"1","男"},{"2","女"}}, values);

        int t = template(fromList("pl", "2"));
        c = new CodeEditListComponent();
        // The query-list form needs the template's parameters, the component name and its
        // ComponentData from the compiled template.
        c.setTemplatePara(Tools.getTemplatePara(TemplateEngine.getTemplate(t), false), null);
        c.setName("pl");
        // The same attribute map is reused, with only listId switched to the list and its label.
        attrs.put("listId", list + ",人员");
        ComponentData cd = TemplateEngine.getTemplate(t).getComponent("pl");
        conn = ConnectionManager.getInstance().getConnection();
        c.setConnection(conn);
        try {
            values = c.getPureCode(attrs, ComponentFixture.request("GET", "gettemplate.jsp", null), cd);
        } finally {
            ConnectionManager.close(conn);
        }
        assertArrayEquals(new String[][]{{"1","张三"},{"2","李四"}}, values);

        // getformcode.jsp, the page of the code list (sinc/formcode.js): only a code edit component of the template
        assertEquals("1,张三\r\n2,李四", TemplateEngine.getInstance().getComponentCode(
            ComponentFixture.request("GET", "getformcode.jsp", null, "tid", "" + t, "cid", "pl")));
        // An unknown component id gives an empty string rather than an error.
        assertEquals("", TemplateEngine.getInstance().getComponentCode(
            ComponentFixture.request("GET", "getformcode.jsp", null, "tid", "" + t, "cid", "nosuch")));
    }
}
