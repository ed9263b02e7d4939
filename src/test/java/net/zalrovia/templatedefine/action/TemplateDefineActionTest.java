/*
 * Drives the template designer actions against template rows that the DesignerTestSupport helpers
 * insert for each test, and checks the view reached, the request attributes and the rows read back
 * through TestDatabase. The tests load the designer with its markup escaped, and save markup and
 * permissions, including the preview file written on refresh. They also check the markup rules and
 * field definitions sent as [add], [update] and [delete] sections in one request. The rest cover
 * component text, linking a query list, removing a definition, and refusing a bad id or a missing
 * login.
 */
package net.zalrovia.templatedefine.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.text;
import static net.sylaria.common.TestDatabase.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.zalrovia.templatedefine.eo.TemplateData;

import org.junit.jupiter.api.Test;

/** The designer page jobs (TemplateDefineAction) on a template row the test inserts. */
class TemplateDefineActionTest extends DesignerTestSupport
{
    static final String D="/sysadmin/templatedefine/";
    /**
     * One input inside the form carries a datafld; the loaded designer content shows it escaped,
     * with an escaped <!--form--> marker in front.
     */
    static final String PAGE="<html><head><title>t</title></head><body><form><input type=\"text\" name=\"Name\" datafld=\"x\"></form></body></html>";

    @Test
    void openTheDesignerAndSaveTheMarkupWithItsPermissions() throws Exception
    {
        int t=template("e",PAGE);
        assertEquals(D+"GetTemplateDefineData.jsp",call(D+"TemplateDefineMain.pfm","temp_Id",""+t));
        TemplateData td=(TemplateData)attr("templateDefine");
        // The template type comes back as a char equal to the type string given to the helper.
        assertEquals('e',td.getTemplateType());
        // The content comes back HTML-escaped; the second argument prints the whole content if the
        // check fails.
        assertTrue(td.getFileContent().contains("&lt;!--form--&gt;&lt;input type=\"text\" name=\"Name\""),td.getFileContent());

        String page=PAGE.replace("<title>t","<title>新");
        // The markup is stored unchanged in TemplateDefine_sys.HtmlContent, and the permission
        // string is stored unchanged in TemplateCompile_sys.Permission.
        assertEquals("/sysadmin/DialogMessage.jsp",call(D+"SaveTemplateContent.pfm","temp_Id",""+t,"templateContent",page,"permission","Name 1{[r]}2{[w]}"));
        assertEquals("成功保存数据",attr("message"));
        assertEquals("1000",attr("autoclosedialog"));
        assertEquals(page,text("select HtmlContent from TemplateDefine_sys where Temp_Id=?",t));
        assertEquals("Name 1{[r]}2{[w]}",text("select Permission from TemplateCompile_sys where Temp_Id=?",t));

        call(D+"SaveTemplateContent.pfm","temp_Id",""+t,"templateContent",page,"permission","");
        // An empty permission is stored as NULL, not as an empty string.
        assertNull(value("select Permission from TemplateCompile_sys where Temp_Id=?",t));
    }

    @Test
    void savingWithRefreshWritesTheTempFileThatTheUrlOpens() throws Exception
    {
        int t=template("e",null);
        // With refresh=1 the save also writes temp/<id>.htm under the web root, and it returns
        // script that calls oo.refreshTempFile with that file's absolute URL plus a "?a=" query.
        call(D+"SaveTemplateContent.pfm","temp_Id",""+t,"templateContent",PAGE,"permission","","refresh","1");
        String js=(String)attr("javascript");
        String url="http://localhost/sysadmin/templatedefine/temp/"+t+".htm?a=";
        assertTrue(js.contains("oo.refreshTempFile(\""+url),js);
        File file=new File(context.getRealPath("/sysadmin/templatedefine/temp/"+t+".htm"));
        // The finally block deletes the preview file even when the assertion fails, so no
        // generated page stays in the web root.
        try{
            assertTrue(Files.readString(file.toPath()).contains("&lt;!--form--&gt;&lt;input type=\"text\" name=\"Name\""));
        }finally{
            file.delete();
        }
    }

    @Test
    void markupIsSavedWithTheWarningOrRefusedWithoutBody() throws Exception
    {
        int t=template("e",null);
        // The input comes before the form, which is accepted but flagged.
        String outside="<html><body><input name=\"Name\" datafld=\"x\"><form></form></body></html>";
        assertEquals("/sysadmin/DialogMessage.jsp",call(D+"SaveTemplateContent.pfm","temp_Id",""+t,"templateContent",outside,"permission",""));
        // The save still happens: the success text is followed by a warning after <br>, and no
        // auto-close is set.
        assertEquals("成功保存数据<br>模板内容错误：部分表单元素在&lt;form之前",attr("message"));
        assertNull(attr("autoclosedialog"));
        assertEquals(outside,text("select HtmlContent from TemplateDefine_sys where Temp_Id=?",t));

        call(D+"SaveTemplateContent.pfm","temp_Id",""+t,"templateContent","<p>x</p>","permission","");
        assertEquals("模板内容&lt;body&gt;或&lt;/body&gt;HTML设置不正确",attr("message"));
        assertEquals(outside,text("select HtmlContent from TemplateDefine_sys where Temp_Id=?",t));
    }

    @Test
    void defineSelectAndSortFields() throws Exception
    {
        // The helper returns the alias of a new table built from name:type specs, where a third
        // part marks a column as sys.
        String a=table("主表","Id:INT(10):sys","Name:VARCHAR(50)");
        int t=template("e",PAGE);
        assertEquals(D+"SaveTemplateDefine.jsp",saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(a+".Id","AId","hidden","2")));
        assertEquals("1000",attr("autoclosedialog"));
        assertEquals(D+"GetTempFieldDefineByXml.jsp",call(D+"GetTemplateFieldDefine.pfm","temp_Id",""+t));
        String xml=(String)attr("fieldDefine");
        // Field definitions come back as XML with the alias in CDATA, and Ids are numbered from 1
        // in the order the lines were added.
        assertTrue(xml.contains("<id>1</id><fieldAlias><![CDATA["+a+".Name]]></fieldAlias>"),xml);
        // FId holds the field id that the helper recorded for the alias in fieldIds.
        assertTrue(xml.contains("<fieldType>2</fieldType><FId>"+fieldIds.get(a+".Name")+"</FId>"),xml);

        // update line: part 0 is the Id; delete lines hold Ids
        String update="1,"+a+".Name,名称,"+fieldIds.get(a+".Name")+",Name,textarea,,,2,,1,0,,,0,0,";
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n"+fieldLine(a+".Name","Memo","text","1")+"[update]\r\n"+update+"[delete]\r\n2","componentValues","");
        assertEquals("textarea,1,名称",text("select concat(FormCtrlType,',',IsMustInput,',',DisChinaName) from TemplateFieldDefine_sys where Temp_Id=? and Id=1",t));
        assertEquals(2L,value("select count(*) from TemplateFieldDefine_sys where Temp_Id=?",t));

        assertEquals(D+"SelectTemplateField.jsp",call(D+"SelectTemplateField.pfm","temp_Id",""+t));
        // Each pair is an Id and "display(name)", listed here in Id order.
        assertArrayEquals(new String[][]{{"1","名称(Name)"},{"3","Memo名(Memo)"}},(String[][])attr("fields"));
        assertEquals("/sysadmin/Message.jsp",call(D+"SortTemplateField.pfm","temp_Id",""+t,"sortFields","3,1"));
        assertEquals("模板字段排序成功",attr("message"));
        assertEquals(D+"GetTemplateFieldForSort.jsp",call(D+"GetTemplateFieldForSort.pfm","temp_Id",""+t));
        assertArrayEquals(new String[][]{{"3","Memo名(Memo)"},{"1","名称(Name)"}},(String[][])attr("fields"));
        assertEquals(""+t,attr("temp_Id"));
    }

    @Test
    void aBadFieldLineSavesNothing() throws Exception
    {
        String a=table("主表","Id:INT(10):sys","Name:VARCHAR(50)");
        int t=template("e",PAGE);
        // The part where a numeric field id belongs holds "notanumber", which makes this line
        // invalid.
        String bad=",x.y,坏字段,notanumber,Bad,text,,,2,,0,0,,,0,0,";
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n"+fieldLine(a+".Name","Name","text","2")+"\r\n"+bad+"[update]\r\n[delete]\r\n",
                "componentValues","[部件]\r\ninclude\r\ninc1\r\n{}");
        assertEquals("保存模板定制失败",attr("errorMsg"));
        assertEquals(0L,value("select count(*) from TemplateFieldDefine_sys where Temp_Id=?",t));
        assertNull(value("select ComponentDefine from TemplateDefine_sys where Temp_Id=?",t));
    }

    @Test
    void saveComponentsAndClearThemWithNone() throws Exception
    {
        int t=template("e",PAGE);
        // Component text is a bracketed name, a type, an id and an attribute object, one per line.
        String comps="[内容包含]\r\ninclude\r\ninc1\r\n{url:\"a.htm\"}";
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n[update]\r\n[delete]\r\n","componentValues",comps);
        assertEquals(comps,text("select ComponentDefine from TemplateDefine_sys where Temp_Id=?",t));
        call(D+"TemplateDefineMain.pfm","temp_Id",""+t);
        // The text is stored unchanged and returned unchanged when the designer opens.
        assertEquals(comps,((TemplateData)attr("templateDefine")).getComponentData());

        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n[update]\r\n[delete]\r\n","componentValues","NONE");
        // "NONE" clears the stored components to an empty string, not NULL.
        assertEquals("",text("select ComponentDefine from TemplateDefine_sys where Temp_Id=?",t));
    }

    @Test
    void linkAQueryList() throws Exception
    {
        String a=table("主表","Id:INT(10):sys","Name:VARCHAR(50)");
        int l=queryList(a+".Name");
        int t=template("q",PAGE);
        exec("update TemplateDefine_sys set Status=1 where Temp_Id=?",t);
        assertEquals("/sysadmin/Message.jsp",call(D+"SetTemplateQueryList.pfm","temp_Id",""+t,"list_Id",""+l));
        assertTrue(((String)attr("javascript")).contains("window.close()"));
        assertEquals(1L,value("select count(*) from ListTemplate_sys where Temp_Id=? and ListId=?",t,l));
        assertEquals(0,value("select Status from TemplateDefine_sys where Temp_Id=?",t));

        // A non-numeric list_Id is refused with a message.
        call(D+"SetTemplateQueryList.pfm","temp_Id",""+t,"list_Id","x");
        assertEquals("非法的数据",attr("message"));
        assertEquals(D+"GetTemplateDefineData.jsp",call(D+"SetQueryList.pfm","temp_Id",""+t));
        assertEquals(t,((TemplateData)attr("templateDefine")).getTemp_Id());
    }

    @Test
    void removeTheDefinition() throws Exception
    {
        String a=table("主表","Id:INT(10):sys","Name:VARCHAR(50)");
        int t=template("e",PAGE);
        saveFields(t,fieldLine(a+".Name","Name","text","2"));
        // classId is not stored; it is carried into back_url so the page can return to the same
        // class.
        assertEquals("/sysadmin/Message.jsp",call(D+"RemoveTemplateDefine.pfm","temp_Id",""+t,"classId","7"));
        assertEquals("成功移除模板定制",attr("message"));
        assertEquals("TemplateDefineMain.pfm?classId=7&temp_Id="+t,attr("back_url"));
        assertEquals(0L,value("select count(*) from TemplateFieldDefine_sys where Temp_Id=?",t));
        // Removing keeps the template row but deletes its field rows, resets Status to 0 and sets
        // HtmlContent to NULL, so "is null" gives 1.
        assertEquals("0|1",text("select concat(Status,'|',HtmlContent is null) from TemplateDefine_sys where Temp_Id=?",t));
    }

    @Test
    void aBadIdOrNoLoginIsRefused() throws Exception
    {
        // A non-numeric temp_Id is refused before any template is loaded.
        assertEquals("/sysadmin/Message.jsp",call(D+"TemplateDefineMain.pfm","temp_Id","x"));
        assertEquals("非法的模板ID号",attr("message"));
        session.invalidate();
        // A fresh session without login makes the save answer with the timeout message in the
        // dialog view.
        session=new org.springframework.mock.web.MockHttpSession(context);
        assertEquals("/sysadmin/DialogMessage.jsp",call(D+"SaveTemplateContent.pfm","temp_Id","1"));
        assertEquals("系统可能超时，请重新登录访问",attr("message"));
    }
}
