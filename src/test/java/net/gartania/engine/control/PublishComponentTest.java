/*
 * Checks the publish (issue) component on a query template. Compiling adds the hidden publishing
 * fields and a toolkit_id input. Rendering then sets that input from the tkId request parameter in
 * a script placed after it. The template helper links the shared query list to each new template,
 * and a second issue component on the same template makes compile throw.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Publish component on a query template: the hidden publishing fields at compile time, the toolkit id at run time; one per template. */
class PublishComponentTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();
    static int list;

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        // A query list with page size 10 over Id and mc, linked by template to each template it
        // builds.
        list = f.queryList(10, f.alias + ".Id", new String[]{"Id","编号"}, new String[]{"mc","名称"});
    }

    /**
     * Builds a query template with two free span slots, fb and fb2, for the given components, and
     * links it to the shared list.
     */
    int template(String[]... components) throws Exception
    {
        int t = f.template('q', "<form name=\"f\">名称<input type=\"text\" name=\"mc\"><span id=\"fb\"></span><span id=\"fb2\"></span></form>",
            new String[][]{{"mc","mc","text","2"}}, components);
        f.linkList(list, t);
        return t;
    }

    @Test
    void addsPublishingFieldsAndTheToolkit() throws Exception
    {
        int t = template(new String[]{"发布","issue","fb","{sysFieldId:\"11\",itemField:\"12\"}"});
        f.compile(t);
        // tkId 5 is the value the rendered script copies into toolkit_id.
        String html = ComponentFixture.show(t, null, "tkId", "5");
        assertTrue(html.contains("action=\"publishlist.jsp\""), html);
        // sysFieldId and itemField become the hidden system_FieldId and item_FieldId inputs,
        // separated by CRLF, followed by the toolkit_id input.
        assertTrue(html.contains("<input type=\"hidden\" name=\"system_FieldId\" value=\"11\">\r\n<input type=\"hidden\" name=\"item_FieldId\" value=\"12\">"
            + "<input type=\"hidden\" name=\"toolkit_id\" id=\"toolkit_id\">"), html);
        // the component sits inside the form: its script must come after the input it sets
        assertTrue(html.indexOf("document.all[\"toolkit_id\"].value = \"5\"") > html.indexOf("name=\"toolkit_id\""), html);
    }

    @Test
    void onlyOnePerTemplate() throws Exception
    {
        // Two issue components, on fb and fb2, with the same settings.
        int t = template(new String[]{"发布","issue","fb","{sysFieldId:\"11\",itemField:\"12\"}"}, new String[]{"发布二","issue","fb2","{sysFieldId:\"11\",itemField:\"12\"}"});
        Exception ex = assertThrows(Exception.class, () -> f.compile(t));
        // Compile fails with a message that the template can define at most one static publish
        // component.
        assertTrue(ex.getMessage().contains("当前模板最多只能定义一个静态发布部件"), ex.getMessage());
    }
}
