/*
 * Walks each template kind through the designer's compile actions and checks three results: the
 * page the action forwards to, the SQL stored in TemplateDefine_sys, and the compiled pages as the
 * runtime TemplateManager reloads them or TemplateEngine renders them. Every test starts from two
 * fresh tables, a main table and a detail table with MainId. A template bound to both must be
 * given a join on a relation page before it compiles, while a single-table template compiles at
 * once. The letter passed to template picks the kind, and each kind has its own relation page and
 * generated form. The last tests cover the SQL a list component receives, with and without a join
 * and with sort fields.
 */
package net.zalrovia.templatedefine.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.text;
import static net.sylaria.common.TestDatabase.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import net.gartania.engine.CustomMark;
import net.gartania.engine.DataEngine;
import net.gartania.engine.StoredDefinitions;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.core.MockRequests;
import net.zalrovia.templatedefine.eo.CompileTemplate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Compile and generate (CompileTemplateAction) for each template kind, and the SQL of a list component. */
class CompileTemplateActionTest extends DesignerTestSupport
{
    static final String D="/sysadmin/templatedefine/";
    /** The main table and a table joined to it by MainId. */
    String a,b;

    @BeforeEach
    void defineTables() throws Exception
    {
        // Recreated before every test, so a and b are fresh ids; every join below matches b.MainId
        // against a.Id.
        a=table("主表","Id:INT(10):sys","Name:VARCHAR(50)");
        b=table("从表","Id:INT(10):sys","MainId:INT(10)","Note:VARCHAR(50)");
    }

    /**
     * Wraps the content in a form inside a body; compiling needs a body tag, as the empty-template
     * case shows.
     */
    static String page(String inner)
    {
        return "<html><head><title>t</title></head><body><form>"+inner+"</form></body></html>";
    }

    /** The compiled template as the runtime loads it. */
    static Template runtime(int tempId) throws Exception
    {
        // Borrowed from ConnectionManager and closed in finally, even when makeTemplate throws.
        Connection conn=ConnectionManager.getInstance().getConnection();
        try{
            TemplateManager tm=TemplateManager.getInstance();
            tm.setConnection(conn);
            return tm.makeTemplate(tempId);
        }finally{
            ConnectionManager.close(conn);
        }
    }

    /** A query condition field (no add column) with operator like. */
    String queryFieldLine(String column,String ctrlName)
    {
        // One comma-separated field line carrying the column alias, a display name, the field id,
        // the control name, control type text and operator like; the other positions hold fixed
        // values.
        return ","+column+","+ctrlName+"名,"+fieldIds.get(column)+","+ctrlName+",text,like,,2,,0,0,,,0,0,";
    }

    /** gettemplate.jsp: the compiled page as the engine shows it. */
    String show(int tempId) throws Exception
    {
        MockHttpServletResponse resp=new MockHttpServletResponse();
        // Renders through TemplateEngine.showTemplate for a GET request that carries temp_Id, and
        // returns what was written to the response.
        TemplateEngine.getInstance().showTemplate(context,MockRequests.request(context,"GET","/engine/gettemplate.jsp",session,"temp_Id",""+tempId),resp);
        return resp.getContentAsString();
    }

    /**
     * The data retrieval rule, which is the select SQL the compile stored for the template.
     */
    static String rule(int tempId) throws Exception
    {
        return text("select DataRetrRule from TemplateDefine_sys where Temp_Id=?",tempId);
    }

    @Test
    void generateAnEditTemplateWithAComponent() throws Exception
    {
        // datafld marks a control as bound; the div with id inc1 is where the include component is
        // placed.
        int t=template("e",page("<input type=\"text\" name=\"Name\" datafld=\"x\"><div id=\"inc1\">部件</div>"));
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(a+".Id","AId","hidden","2"));
        // Empty add, update and delete sections keep the fields saved above while the include
        // component is attached to inc1.
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n[update]\r\n[delete]\r\n","componentValues","[内容包含]\r\ninclude\r\ninc1\r\n{url:\"a.htm\"}");

        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals("模板系统生成成功<br>",attr("message"));
        assertEquals("1000",attr("autoclosedialog"));
        // A single-table edit template needs no relation page; the stored rule aliases each column
        // as table_column, for example a.Name as a_Name, from T_a aliased as a.
        assertEquals("select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a,rule(t));

        Template rt=runtime(t);
        // Page 0 carries the hidden action_Type field, and page 1 is the edit form, where each
        // bound input gets a <%F_...%> value and the component div becomes <%=C_inc1%>.
        assertEquals(CompileTemplate.COMPILE_VERSION,rt.getVersion());
        assertTrue(rt.getPageContent(0).contains("<input type=\"hidden\" name=\"action_Type\" value=\"0\">"));
        assertTrue(rt.getPageContent(1).contains("<input type=\"text\" name=\"Name\" value=\"<%F_Name%>\"><%=C_inc1%>"),rt.getPageContent(1));
        assertTrue(rt.getPageContent(1).contains("confirmDelete(document.frm_Edit_"+t+")"));
        // The component is recorded as a custom mark of page 1 under its div id.
        CustomMark mark=(CustomMark)rt.getCustomMark(1).get(0);
        assertEquals("inc1",mark.getName());
    }

    @Test
    void compileAnEditTemplateOverTwoJoinedTables() throws Exception
    {
        int t=template("e",page("<input type=\"text\" name=\"Name\" datafld=\"x\"><input type=\"text\" name=\"Note\" datafld=\"x\">"));
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(b+".Note","Note","text","2"),fieldLine(a+".Id","AId","hidden","2"),fieldLine(b+".Id","BId","hidden","2"));
        // Fields bound from two tables send GenerateSystem to the relation page instead of
        // compiling; viewTable and addTable are both set, so both the view join and the add join
        // are asked for.
        assertEquals(D+"CompileEditTemplate.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals(Boolean.TRUE,attr("viewTable"));
        assertEquals(Boolean.TRUE,attr("addTable"));
        assertEquals(t,attr("temp_Id"));
        assertEquals(D+"ShowForEditInterface.jsp",call(D+"ShowForEditInterface.pfm","temp_Id",""+t));
        // Each table entry is its id, its physical name and its display name.
        assertEquals("[[\""+a+"\",\"T_"+a+"\",\"主表\"],[\""+b+"\",\"T_"+b+"\",\"从表\"]]",attr("tableName"));
        assertTrue(((String)attr("tableArr")).contains("tableArr[\""+b+"\"] = [[\"Id\",\"Id名\",\"INT(10)\"],[\"MainId\""));

        String join=a+".Id="+b+".MainId";
        // theRelations goes into the view rule and theAddRelations into the add rule; with
        // isOuterJoin the view rule uses a left outer join on the relation, while the add rule
        // keeps it as a where clause.
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileEditTemplate.pfm","temp_Id",""+t,"theRelations",join,"theAddRelations",join,"isOuterJoin","true"));
        assertEquals("模板系统生成成功<br>",attr("message"));
        assertTrue(rule(t).endsWith(" from T_"+a+" "+a+" left outer join T_"+b+" "+b+" on "+join),rule(t));
        assertTrue(text("select AddDataRetrRule from TemplateDefine_sys where Temp_Id=?",t).endsWith(" where "+join));

        // Opening the relation pages again shows the stored join as an option and the stored
        // outer-join flag.
        call(D+"ShowForEditInterface.pfm","temp_Id",""+t);
        assertEquals(Boolean.TRUE,attr("isOuterJoin"));
        assertEquals("<option value=\""+join+"\">主表.Id名=从表.MainId名</option>",attr("relationHtml"));
        call(D+"ShowForAddInterface.pfm","temp_Id",""+t);
        assertEquals("<option value=\""+join+"\">主表.Id名=从表.MainId名</option>",attr("relationHtml"));
    }

    @Test
    void bindingsAndPermitTagsAfterLookAlikeWordsAreConverted() throws Exception
    {
        // The script contains look-alike text (dataFld, expires); only the real input binding and
        // the permit element may be rewritten.
        int t=template("e",page("<script>el.dataFld=1; // expires</script><input type=\"text\" name=\"Name\" datafld=\"x\"><permit exp=\"edit\"><b>改</b></permit>"));
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(a+".Id","AId","hidden","2"));
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        String html=runtime(t).getPageContent(1);
        assertTrue(html.contains("<input type=\"text\" name=\"Name\" value=\"<%F_Name%>\">"),html);
        // A permit element becomes a scriptlet guard that calls isValidAccess with its exp value.
        assertTrue(html.contains("<%if(per_smartform_permit.isValidAccess(\"edit\")){%><b>改</b><%}%>"),html);
    }

    @Test
    void permitAttributesGuardButtonsAndLeaveOtherTagsInPlace() throws Exception
    {
        // Here permit is an attribute: the button is wrapped in a guard with the attribute
        // removed, the plain span keeps it unguarded, and the bound span is replaced by <%F_Name%>
        // alone.
        int t=template("v",page("<span permit=\"edit\">说明</span><span name=\"Name\" datafld=\"x\"></span><input type=\"button\" permit=\"edit\" value=\"下一步>\">"));
        saveFields(t,fieldLine(a+".Name","Name","text","1"));
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        String html=runtime(t).getPageContent(1);
        assertTrue(html.contains("<form><span permit=\"edit\">说明</span><%F_Name%><%if(per_smartform_permit.isValidAccess(\"edit\")){%><input type=\"button\" value=\"下一步>\"><%}%></form>"),html);
        // The permit span occurs only once, so rewriting the tags after it did not duplicate it.
        assertEquals(html.indexOf("<span permit"),html.lastIndexOf("<span permit"),html);
    }

    @Test
    void aCharFieldIsCheckedForItsLength() throws Exception
    {
        String c=table("定长表","Id:INT(10):sys","Code:CHAR(10)");
        int t=template("e",page("<input type=\"text\" name=\"Code\" datafld=\"x\">"));
        saveFields(t,fieldLine(c+".Code","Code","text","2"),fieldLine(c+".Id","CId","hidden","2"));
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        String html=runtime(t).getPageContent(1);
        // A CHAR(10) column gives the edit form a limitStringLenth check with 10 as its limit.
        assertTrue(html.contains("if(!limitStringLenth(\"Code名\",document.frm_Edit_"+t+".Code,document.frm_Edit_"+t+".Code,10)) return false;"),html);
    }

    @Test
    void compileAViewTemplateAfterItsJoinIsDefined() throws Exception
    {
        int t=template("v",page("<span name=\"Name\" datafld=\"x\"></span><span name=\"Note\" datafld=\"x\"></span>"));
        saveFields(t,fieldLine(a+".Name","Name","text","1"),fieldLine(b+".Note","Note","text","1"));
        // A two-table view template opens its relation page with no join stored yet, so
        // relationHtml is empty and outer join is off.
        assertEquals(D+"CompileViewTemplate.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals("",attr("relationHtml"));
        assertEquals(Boolean.FALSE,attr("isOuterJoin"));

        String join=a+".Id="+b+".MainId";
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileViewTemplate.pfm","temp_Id",""+t,"theRelations",join,"isOuterJoin","false"));
        assertEquals("模板系统生成成功<br>",attr("message"));
        // Without an outer join, the tables are listed separated by a comma and the relation
        // becomes the where clause.
        assertEquals("select "+a+".Name as "+a+"_Name,"+b+".Note as "+b+"_Note from T_"+a+" "+a+",T_"+b+" "+b+" where "+join,rule(t));
        Template rt=runtime(t);
        // A view template compiles to the same content for page 0 and page 1.
        assertEquals(rt.getPageContent(0),rt.getPageContent(1));
        assertTrue(rt.getPageContent(1).contains("<%F_Note%>"),rt.getPageContent(1));

        // Calling GenerateSystem again lists the join just stored as an option.
        call(D+"GenerateSystem.pfm","temp_Id",""+t);
        assertEquals("<option value=\""+join+"\">主表.Id名=从表.MainId名</option>",attr("relationHtml"));
    }

    @Test
    void compileAQueryTemplateOverItsList() throws Exception
    {
        int l=queryList(a+".Id",a+".Name");
        int t=template("q",page("<input type=\"text\" name=\"Name\" datafld=\"x\">"));
        saveFields(t,queryFieldLine(a+".Name","Name"));
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        // A query template will not compile before a list is attached to it.
        assertEquals("编译错误：该查询模板没有对应查询列表！",attr("message"));

        call(D+"SetTemplateQueryList.pfm","temp_Id",""+t,"list_Id",""+l);
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        // Once the list is attached, the rule is the list's select, the query state is 1 and page
        // 0 posts to systemquery.jsp; this success message has no trailing <br>, unlike the one
        // from the relation pages.
        assertEquals("模板系统生成成功",attr("message"));
        assertEquals("select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a,rule(t));
        Template rt=runtime(t);
        assertEquals(1,rt.getQueryState());
        assertTrue(rt.getPageContent(0).contains("action=\"systemquery.jsp\" onsubmit=\"return doQueryAction()\""));

        // a condition field on a second table: the join page, then the query compile
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n"+queryFieldLine(b+".Note","Note")+"[update]\r\n[delete]\r\n","componentValues","");
        // A condition on b makes the template span two tables, so GenerateSystem now routes to the
        // query relation page, and the compiled rule joins b to a.
        assertEquals(D+"CompileQueryTemplate.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals(Boolean.TRUE,attr("viewTable"));
        assertEquals(D+"ShowForQueryInterface.jsp",call(D+"ShowForQueryInterface.pfm","temp_Id",""+t));
        assertTrue(((String)attr("tableName")).contains("\"T_"+b+"\""));
        String join=a+".Id="+b+".MainId";
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileQueryTemplate.pfm","temp_Id",""+t,"theRelations",join,"theAddRelations","","isOuterJoin","false"));
        assertEquals("模板系统生成成功<br>",attr("message"));
        // The query relation page also returns an onload script alongside the message.
        assertTrue(((String)attr("javascript")).startsWith("window.onload = function (){"));
        assertTrue(rule(t).endsWith(" from T_"+a+" "+a+",T_"+b+" "+b+" where "+join),rule(t));
    }

    @Test
    void compileAStatisticsTemplateOverItsList() throws Exception
    {
        String s=table("统计表","Id:INT(10):sys","Kind:VARCHAR(20)","Amount:FLOAT(10,2)");
        try{
            // This test creates the physical table itself with three rows: two of kind 甲 (1.25 and
            // 2.5) and one of kind 乙 (7).
            exec("create table T_"+s+"(Id int primary key,Kind varchar(20),Amount float(10,2))");
            exec("insert into T_"+s+" values(1,'甲',1.25),(2,'甲',2.5),(3,'乙',7)");
            int l=queryList(s+".Id",s+".Amount");
            // column 1 counted, column 2 summed
            exec("update ListItemDefine_sys set StatMethod=ListFieldId where List_Id=?",l);
            int t=template("s",page("<input type=\"text\" name=\"Kind\" datafld=\"x\">"));
            saveFields(t,queryFieldLine(s+".Kind","Kind"));
            call(D+"SetTemplateQueryList.pfm","temp_Id",""+t,"list_Id",""+l);
            assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
            assertEquals("模板系统生成成功",attr("message"));
            assertTrue(show(t).contains("action=\"systemstatis.jsp\""));
            // For 甲 the count is 2 and the sum is 1.25+2.5 = 3.75; for 乙 one row sums to 7,
            // printed with two decimals.
            assertEquals("2 3.75",statis(t,"甲"));
            assertEquals("1 7.00",statis(t,"乙"));
        }finally{
            // Drops the table in finally, so a failed assertion does not leave it behind.
            StoredDefinitions.removeTables("T_"+s);
        }
    }

    /** systemstatis.jsp on condition kind: the count of column 1 and the sum of column 2. */
    String statis(int t,String kind) throws Exception
    {
        // Posts the Kind condition; doStatis leaves its results in the list_context request
        // attribute, which is read back under $count_0 and $count_1.
        MockHttpServletRequest req=MockRequests.request(context,"POST","/engine/systemstatis.jsp",session,"temp_Id",""+t,"Kind",kind);
        DataEngine.getInstance().doStatis(context,req,new MockHttpServletResponse());
        QueryListContext qc=(QueryListContext)req.getAttribute("list_context");
        return qc.get("$count_0")+" "+qc.get("$count_1");
    }

    @Test
    void defineAndCompileAFrameTemplate() throws Exception
    {
        // A frame template has two iframes and two buttons, with no form and no bound fields.
        int t=template("f","<html><head><title>f</title></head><body><iframe name=\"frametop\"></iframe><iframe name=\"framebottom\"></iframe>"
            +"<input type=\"button\" name=\"btnPrint\" value=\"打印\"><input type=\"button\" name=\"btnSave\" value=\"保存\"></body></html>");
        // While no frame definition is stored, the frame page opens as a new definition with an
        // empty script.
        assertEquals(D+"CompileFrameTemplate.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals(Boolean.TRUE,attr("isNewDefine"));
        assertEquals("",attr("defineScript"));

        // Each block begins with the --FRAMEDEFINE-- line and a [kind,name] header; a frame block
        // gives that iframe's URL, and a button block gives an action, a target kind and a target
        // name.
        String s="--FRAMEDEFINE--\r\n",define=s+"[frame,frametop]\r\ngettemplate.jsp?temp_Id=1\r\n"+s+"[frame,framebottom]\r\ngettemplate.jsp?temp_Id=2\r\n"
            +s+"[button,btnPrint]\r\n\"print\",\"frame\",\"frametop\"\r\n"+s+"[button,btnSave]\r\n\"save\",\"frame\",\"framebottom\"\r\n";
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileFrameTemplate.pfm","temp_Id",""+t,"tableActionValue",define));
        assertEquals("模板系统生成成功<br>",attr("message"));
        // The definition text is stored unchanged in AccessCondition.
        assertEquals(define,text("select AccessCondition from TemplateDefine_sys where Temp_Id=?",t));

        call(D+"GenerateSystem.pfm","temp_Id",""+t);
        assertEquals(Boolean.FALSE,attr("isNewDefine"));
        // Once a definition is stored, the page is no longer new, and the stored text is turned
        // back into arrFrame and arrButton script.
        assertTrue(((String)attr("defineScript")).contains("arrFrame[\"framebottom\"] = \"gettemplate.jsp?temp_Id=2\";\r\n"));
        assertTrue(((String)attr("defineScript")).contains("tempButtonAttr = new ButtonSettingClass(\"save\",\"frame\",\"framebottom\");\r\narrButton[\"btnSave\"].add(tempButtonAttr);"));
        String html=show(t);
        // The rendered page loads each frame URL with the page's query string, prints through the
        // target frame's initPrint, and saves by checking validSave before calling saveAction.
        assertTrue(html.contains("frames[\"frametop\"].location = \"gettemplate.jsp?temp_Id=1\" + getQueryString();"),html);
        assertTrue(html.contains("frames[\"frametop\"].initPrint();"));
        assertTrue(html.contains("if(!(frames[\"framebottom\"].validSave())) return;"));
        assertTrue(html.contains("frames[\"framebottom\"].saveAction();"));
    }

    @Test
    void aFrameButtonThatOnlyDisablesAnotherAsksNoConfirm() throws Exception
    {
        int t=template("f","<html><head><title>f</title></head><body><input type=\"button\" name=\"btnLock\" value=\"锁定\"><input type=\"button\" name=\"btnSave\" value=\"保存\"></body></html>");
        // Only a disabled action is defined; the rendered script sets disabled on the named button
        // inside a try block.
        call(D+"CompileFrameTemplate.pfm","temp_Id",""+t,"tableActionValue","--FRAMEDEFINE--\r\n[button,btnLock]\r\n\"disabled\",\"button\",\"btnSave\"\r\n");
        assertEquals("模板系统生成成功<br>",attr("message"));
        String html=show(t);
        assertTrue(html.contains("try\r\n{\r\n    document.all[\"btnSave\"].disabled=1;\r\n}"),html);
    }

    @Test
    void compileAnExecuteTemplateWithAComponent() throws Exception
    {
        // The component div cp sits outside the form.
        int t=template("r","<html><head><title>r</title></head><body><form><input type=\"text\" name=\"Name\" datafld=\"x\"></form><div id=\"cp\"></div></body></html>");
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(a+".Id","AId","hidden","2"));
        // The changepwd component is given the login table, the login id field and the password
        // field by name.
        call(D+"SaveTemplateDefine.pfm","temp_Id",""+t,"fieldDefine","[add]\r\n[update]\r\n[delete]\r\n",
            "componentValues","[修改密码]\r\nchangepwd\r\ncp\r\n{loginTable:\"T_"+a+"\",loginIdField:\"Name\",passwordField:\"Name\",submitTarget:\"\"}");
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals("模板系统生成成功<br>",attr("message"));
        String html=show(t);
        // The template's own form and the component's login form both post to procedure.jsp.
        assertTrue(html.contains("<form name=\"frm_Edit_"+t+"\" action=\"procedure.jsp\" method=\"post\">"),html);
        assertTrue(html.contains("<form method=\"post\" action=\"procedure.jsp\" onsubmit=\"return validLogin(this)\">"),html);
    }

    @Test
    void compileAMixedTemplateWithItsTableActions() throws Exception
    {
        int t=template("m",page("<input type=\"text\" name=\"Name\" datafld=\"x\"><input type=\"text\" name=\"Note\" datafld=\"x\">"));
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(b+".Note","Note","text","2"),fieldLine(a+".Id","AId","hidden","2"),fieldLine(b+".Id","BId","hidden","2"));
        // A mixed template over two tables goes to its own relation page, which lists each table
        // with its display name, its physical name and the value 1.
        assertEquals(D+"CompileEdit_MixedTemplate.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals("[[\"主表\",\"T_"+a+"\",\"1\"],[\"从表\",\"T_"+b+"\",\"1\"]]",attr("strTableInfo").toString());
        assertEquals(Boolean.TRUE,attr("addTable"));
        assertEquals(D+"ShowForAddInterface.jsp",call(D+"ShowForAddInterface.pfm","temp_Id",""+t,"isMixed","1"));
        assertEquals(Boolean.FALSE,attr("isOuterJoin"));

        // The action text has one CRLF-separated line per table, giving the physical name and a
        // code; it is stored unchanged, and page 1 gets a hidden action_T_<id>_user field holding
        // the code, 2 for b.
        String join=a+".Id="+b+".MainId",actions="T_"+a+",1\r\nT_"+b+",2";
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileEdit_MixedTemplate.pfm","temp_Id",""+t,"theRelations",join,"theAddRelations",join,"tableActionValue",actions,"isOuterJoin","false"));
        assertEquals("模板系统生成成功<br>",attr("message"));
        assertEquals(actions,text("select AccessCondition from TemplateDefine_sys where Temp_Id=?",t));
        assertTrue(runtime(t).getPageContent(1).contains("<input type=\"hidden\" name=\"action_T_"+b+"_user\" value=\"2\">"));

        call(D+"GenerateSystem.pfm","temp_Id",""+t);
        // Reopening the page rebuilds the table-action script from the stored text.
        assertTrue(((String)attr("actionScript")).contains("getElementById(\"t_T_"+b+"\").value = \"T_"+b+",2\""));
    }

    @Test
    void compilingIsRefusedWithTheCompilersMessage() throws Exception
    {
        // Nobody is bound with datafld but has no field line, so the compile is refused with that
        // control's name in the message, no auto-close value is set, and Status stays 0.
        int t=template("e",page("<input type=\"text\" name=\"Name\" datafld=\"x\"><input type=\"text\" name=\"Nobody\" datafld=\"x\">"));
        saveFields(t,fieldLine(a+".Name","Name","text","2"),fieldLine(a+".Id","AId","hidden","2"));
        assertEquals("/sysadmin/Message.jsp",call(D+"GenerateSystem.pfm","temp_Id",""+t));
        assertEquals("编译错误：表单元素[Nobody]HTML存在字段绑定标记，但没有对应定义的字段<br>",attr("message"));
        assertNull(attr("autoclosedialog"));
        assertEquals(0,value("select Status from TemplateDefine_sys where Temp_Id=?",t));

        // two tables and no join between them
        int v=template("v",page("<span name=\"Name\" datafld=\"x\"></span><span name=\"Note\" datafld=\"x\"></span>"));
        saveFields(v,fieldLine(a+".Name","Name","text","1"),fieldLine(b+".Note","Note","text","1"));
        // An empty theRelations for a two-table view is refused, and no CompileContent is written.
        call(D+"CompileViewTemplate.pfm","temp_Id",""+v,"theRelations","","isOuterJoin","false");
        assertEquals("编译错误：多个数据表之间没有定义关联关系",attr("message"));
        assertNull(value("select CompileContent from TemplateDefine_sys where Temp_Id=?",v));

        // A template with null content is refused with the empty-content or missing-body message.
        int empty=template("e",null);
        call(D+"GenerateSystem.pfm","temp_Id",""+empty);
        assertEquals("编译错误：模板内容为空或缺少&lt;body&gt;标记，请先设计模板内容",attr("message"));
    }

    @Test
    void theSqlOfAListComponent() throws Exception
    {
        int l=queryList(a+".Id",a+".Name");
        // With no query field and no old SQL, the list's own select is handed back through a
        // parent.setSql script.
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileComponentSQL.pfm","listId",""+l,"queryField","","oldSql",""));
        assertEquals("parent.setSql(\"select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a+"\")",attr("javascript"));

        // A query field on another table needs a join, so the action forwards to the relation page
        // instead.
        assertEquals(D+"ListComponentSQLMain.jsp",call(D+"CompileComponentSQL.pfm","listId",""+l,"queryField",b+".Note,like","oldSql",""));
        assertEquals(Boolean.TRUE,attr("viewTable"));
        assertEquals(""+l,attr("listId"));
        assertTrue(((String)attr("tableName")).contains("\"T_"+b+"\""));
        String join=a+".Id="+b+".MainId";
        // queryField pairs a column with its operator; with isOuterJoin the SQL uses a left outer
        // join on the relation.
        call(D+"GetComponentRelationSQL.pfm","listId",""+l,"theRelations",join,"queryField",b+".Note,like","isOuterJoin","true");
        assertEquals("parent.setSql(\"select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a+" left outer join T_"+b+" "+b+" on "+join+"\")",attr("javascript"));

        // When oldSql already holds a where clause, its relation is offered as an option.
        call(D+"CompileComponentSQL.pfm","listId",""+l,"queryField",b+".Note","oldSql","select x from T a, U b where "+join);
        assertEquals("<option value=\""+join+"\">主表.Id名=从表.MainId名</option>",attr("relationHtml"));

        // A non-numeric listId is answered with a parent.setError script that repeats the bad
        // value.
        call(D+"CompileComponentSQL.pfm","listId","1x");
        assertEquals("parent.setError(\"非法的查询列表ID[1x]！\")",attr("javascript"));
    }

    @Test
    void theSqlOfAOneTableListWithOuterJoinTicked() throws Exception
    {
        int l=queryList(a+".Id",a+".Name");
        // With one table and no relation, the outer-join flag leaves the SQL unchanged.
        call(D+"GetComponentRelationSQL.pfm","listId",""+l,"theRelations","","queryField","","isOuterJoin","true");
        assertEquals("parent.setSql(\"select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a+"\")",attr("javascript"));
    }

    @Test
    void theSqlOfAListSortedOnTwoFields() throws Exception
    {
        int l=queryList(a+".Id",a+".Name");
        // Two sort fields separated by a comma and a space are set on the list, and the generated
        // SQL still carries no order by.
        exec("update QueryListDefine_sys set SortFields=? where Id=?",a+".Id, "+a+".Name",l);
        assertEquals("/sysadmin/Message.jsp",call(D+"CompileComponentSQL.pfm","listId",""+l,"queryField","","oldSql",""));
        assertEquals("parent.setSql(\"select "+a+".Id as "+a+"_Id,"+a+".Name as "+a+"_Name from T_"+a+" "+a+"\")",attr("javascript"));
    }
}
