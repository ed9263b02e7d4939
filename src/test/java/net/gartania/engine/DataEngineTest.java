/*
 * Sets up, once for the class, two business tables and the stored definitions for them: table
 * metadata, five templates and one query list, all numbered from n so runs do not collide. Each
 * template's fields and permission rows are stored before StoredDefinitions.compile is called for
 * it. Each test calls one DataEngine method as a page would, with mock requests on a context
 * rooted at src/main/webapp. Tests check the message and querystring attributes left on the
 * request, the table rows, and the files under WEB-INF/attachment. Each test inserts its own Id
 * range into table A, so the shared tables need no cleanup between tests. tearDown drops the
 * tables and removes the definitions and attachment folders.
 */
package net.gartania.engine;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.insert;
import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.LanguageInfo;
import net.sylaria.core.MockRequests;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.FileSystemUtils;

/**
 * The engine's data pages (postdata.jsp, getresult.jsp, ...) through the DataEngine calls they make, on templates
 * compiled as the designer does and business tables created for the run.
 */
class DataEngineTest
{
    /**
     * A file-system loader on the webapp folder makes getRealPath return real paths, so saved
     * attachments can be checked on disk.
     */
    static MockServletContext context=new MockServletContext("src/main/webapp",new FileSystemResourceLoader());
    /**
     * Worked example: nanoTime % 90000 = 12345 gives n = 812345.
     */
    static int n=800000+(int)(System.nanoTime()%90000);
    /**
     * Each alias is a table's name in field references, written alias.field, such as da812345.mc.
     */
    static String tabA="dea_"+n, tabB="deb_"+n, a="da"+n, b="db"+n;
    /**
     * The query list reuses n as its id; it is stored apart from templates, so it does not clash
     * with editId.
     */
    static int editId=n, mixedId=n+1, queryId=n+2, guardedId=n+3, nameQueryId=n+4, listId=n;
    /**
     * n*10 leaves room for seven field ids per run; with n = 812345 they are 8123451 to 8123457.
     */
    static int fId=n*10+1, fMc=n*10+2, fJe=n*10+3, fZp=n*10+4, fFj=n*10+5, fBId=n*10+6, fBz=n*10+7;
    /**
     * Each input is bound to a column by datafld; zp and fj are file inputs and take the two
     * storage modes tested below.
     */
    static String editHtml=html("<input type=\"hidden\" name=\"Id\" datafld=\"Id\">\r\n名称<input type=\"text\" name=\"mc\" datafld=\"mc\">\r\n"
        +"金额<input type=\"text\" name=\"je\" datafld=\"je\">\r\n照片<input type=\"file\" name=\"zp\" datafld=\"zp\">\r\n附件<input type=\"file\" name=\"fj\" datafld=\"fj\">");

    static String html(String body)
    {
        return "<html><head><title>t</title></head><body>\r\n<form name=\"f\" method=\"post\">\r\n"+body+"\r\n</form>\r\n</body></html>";
    }

    /** The edit form of table A (mc required), bound field by field. */
    static void editForm(int id) throws Exception
    {
        StoredDefinitions.template(id,"数据模板"+id,"e",editHtml);
        // Each row holds the field name, input type, label and required flag; only mc is required.
        String[][] fields={{"Id","hidden","编号","0"},{"mc","text","名称","1"},{"je","text","金额","0"},{"zp","file","照片","0"},{"fj","file","附件","0"}};
        for(int i=0;i<fields.length;i++)
            StoredDefinitions.templateField(id,i+1,fId+i,a+"."+fields[i][0],fields[i][0],fields[i][1],"2",fields[i][2],
                "IsMustInput",Integer.parseInt(fields[i][3]),"Operator","=");
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        // zp keeps file bytes, with zp_ext for the file's type and name, while fj keeps only a
        // stored path.
        exec("create table "+tabA+"(Id int primary key, mc varchar(50), je float(10,2), zp longblob, zp_ext varchar(255), fj varchar(255))");
        exec("create table "+tabB+"(Id int primary key, bz varchar(50))");
        // Table A's Id is marked addone: the add tests post no Id and read the one assigned to the
        // record from querystring.
        StoredDefinitions.table(n,tabA,"主表"+n,a,fId,new String[]{"Id","编号","INT(10)","1","addone"},new String[]{"mc","名称","VARCHAR(50)","0",""},
            new String[]{"je","金额","FLOAT(10,2)","0",""},new String[]{"zp","照片","LONGBLOB","0",""},new String[]{"fj","附件","VARCHAR(255)","0",""});
        // Table B's Id is not marked, so the mixed test posts both ids itself.
        StoredDefinitions.table(n+1,tabB,"从表"+n,b,fBId,new String[]{"Id","编号","INT(10)","1",""},new String[]{"bz","备注","VARCHAR(50)","0",""});
        // edit form of table A
        editForm(editId);
        StoredDefinitions.compile(editId,null);
        // the same form, open to role dewriter only, and field je writable by that role only
        editForm(guardedId);
        // RoleId limits the guarded template to the roles dewriter and dereader, joined by ||.
        exec("update TemplateDefine_sys set RoleId=? where Temp_Id=?","[G:dewriter]||[G:dereader]",guardedId);
        // This permission line makes je writable only by dewriter; dropsAFieldTheUserMayNotWrite
        // relies on it.
        insert("TemplateCompile_sys","Temp_Id",guardedId,"Permission","je 2{[G:dewriter]}");
        StoredDefinitions.compile(guardedId,null);
        // mixed form saving A and B, each table added (AccessCondition "table,action" lines)
        StoredDefinitions.template(mixedId,"数据模板"+mixedId,"m",html("<input type=\"text\" name=\"Id\" datafld=\"Id\">\r\n名称<input type=\"text\" name=\"mc\" datafld=\"mc\">\r\n"
            +"<input type=\"text\" name=\"bid\" datafld=\"bid\">\r\n备注<input type=\"text\" name=\"bz\" datafld=\"bz\">"),"AccessCondition",tabA+",0\r\n"+tabB+",0");
        String[][] mixed={{a+".Id","Id","编号"},{a+".mc","mc","名称"},{b+".Id","bid","编号"},{b+".bz","bz","备注"}};
        int[] mixedFields={fId,fMc,fBId,fBz};
        for(int i=0;i<mixed.length;i++)
            StoredDefinitions.templateField(mixedId,i+1,mixedFields[i],mixed[i][0],mixed[i][1],"text","2",mixed[i][2],"Operator","=");
        // The join condition ties B's Id to A's, so one posted record spans both tables.
        StoredDefinitions.compile(mixedId,a+".Id="+b+".Id");
        // query form on A.mc with a list of Id (count), mc, je (sum)
        StoredDefinitions.template(queryId,"数据模板"+queryId,"q",html("名称<input type=\"text\" name=\"mc\" datafld=\"mc\">"));
        StoredDefinitions.templateField(queryId,1,fMc,a+".mc","mc","text","2","名称","Operator","=");
        StoredDefinitions.queryList(listId,"数据列表"+n,10,a+".Id","Style",1);
        insert("ListTemplate_sys","ListId",listId,"Temp_Id",queryId);
        // The three items use StatMethod 1, 0 and 2; the statistics test reads the je total as
        // $count_2.
        StoredDefinitions.listItem(listId,1,fId,a+".Id","编号",1,"StatMethod",1);
        StoredDefinitions.listItem(listId,2,fMc,a+".mc","名称",2,"StatMethod",0);
        StoredDefinitions.listItem(listId,3,fJe,a+".je","金额",3,"StatMethod",2);
        StoredDefinitions.compile(queryId,null);
        // the same list, its rows picked by the name the form value nm gives
        StoredDefinitions.template(nameQueryId,"数据模板"+nameQueryId,"q",html("名称<input type=\"text\" name=\"mc\" datafld=\"mc\">"));
        StoredDefinitions.templateField(nameQueryId,1,fMc,a+".mc","mc","text","2","名称","Operator","=");
        insert("ListTemplate_sys","ListId",listId,"Temp_Id",nameQueryId);
        // Here the list condition takes mc from the form value nm, not from the mc field.
        StoredDefinitions.compile(nameQueryId,a+".mc=form.nm$#");
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        exec("drop table if exists "+tabA);
        exec("drop table if exists "+tabB);
        StoredDefinitions.removeTable(n);
        StoredDefinitions.removeTable(n+1);
        for(int id:new int[]{editId,mixedId,queryId,guardedId,nameQueryId})
            StoredDefinitions.removeTemplate(id);
        StoredDefinitions.removeQueryList(listId);
        for(int id:new int[]{editId,guardedId})
            FileSystemUtils.deleteRecursively(new File(context.getRealPath("/WEB-INF/attachment/t"+id)));
    }

    MockHttpServletRequest request(String page,String... params)
    {
        // Requests are posted to /engine/<page> with no session, that is, anonymously.
        return MockRequests.request(context,"POST","/engine/"+page,null,params);
    }

    /** postdata.jsp: returns the request after the post; the page forwards to message.jsp */
    MockHttpServletRequest post(MockHttpServletRequest req)
    {
        MockHttpServletResponse resp=new MockHttpServletResponse();
        // postData forwards to message.jsp both when it saves and when it refuses, so this
        // assertion holds for every post.
        DataEngine.getInstance().postData(context,req,resp);
        assertEquals("message.jsp",resp.getForwardedUrl());
        return req;
    }

    /** A multipart post: fields are name/value pairs, files {name, fileName, contentType, content}. */
    MockHttpServletRequest multipart(String[] fields,Object[]... files) throws Exception
    {
        // Each file is {name, fileName, contentType, content}, where content may be bytes or a
        // string.
        return MockRequests.multipart(context,"/engine/postdata.jsp",null,fields,files);
    }

    @Test
    void savesAddsUpdatesAndDeletesARecord() throws Exception
    {
        // action_Type 0 adds, 1 updates and 2 deletes; after an add, querystring holds
        // alias.Id=<new id>.
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","0","mc","张三","je","12.5"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        String qs=(String)req.getAttribute("querystring");
        assertTrue(qs.startsWith(a+".Id="),qs);
        String id=qs.substring(qs.indexOf('=')+1);
        // je is float(10,2), so the posted 12.5 reads back as 12.50.
        assertEquals("张三|12.50",text("select concat(mc,'|',je) from "+tabA+" where Id="+id));

        req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","1","Id",id,"mc","王五","je","8"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals("王五|8.00",text("select concat(mc,'|',je) from "+tabA+" where Id="+id));

        req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","2","Id",id));
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(text("select Id from "+tabA+" where Id="+id));
    }

    @Test
    void savesAMixedFormIntoTwoTables() throws Exception
    {
        // Each test takes its own thousand-id block (5000, 6000, 7000 and up) in the shared table
        // A.
        int id=n%1000+5000;
        // A mixed form sends one action_<table>_user value per table, and querystring joins the
        // two keys with @@.
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+mixedId,"action_"+tabA+"_user","0","action_"+tabB+"_user","0",
            "Id",""+id,"mc","李四","bid",""+id,"bz","备注"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals(a+".Id="+id+"@@"+b+".Id="+id,req.getAttribute("querystring"));
        assertEquals("李四",text("select mc from "+tabA+" where Id="+id));
        assertEquals("备注",text("select bz from "+tabB+" where Id="+id));
    }

    @Test
    void storesPostedFilesAsTheTemplateSays() throws Exception
    {
        byte[] png={(byte)0x89,'P','N','G',0,1,2,3};
        MockHttpServletRequest req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","0","mc","文件"},
            new Object[]{"zp","pic.png","image/png",png},new Object[]{"fj","doc.txt","text/plain","附件内容"}));
        assertEquals("数据保存成功",req.getAttribute("message"));
        String qs=(String)req.getAttribute("querystring");
        String id=qs.substring(qs.indexOf('=')+1);
        // BLOB field: the bytes plus <field>_ext = contentType CRLF fileName
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            ResultSet rs=c.createStatement().executeQuery("select zp,zp_ext,fj,mc from "+tabA+" where Id="+id);
            assertTrue(rs.next());
            assertArrayEquals(png,rs.getBytes(1));
            assertEquals("image/png\r\npic.png",rs.getString(2));
            // character field: the stored path, the file saved there after the commit
            assertEquals("/WEB-INF/attachment/t"+editId+"/doc.txt",rs.getString(3));
            assertEquals("文件",rs.getString(4));
        }finally{
            ConnectionManager.close(c);
        }
        // The fj file is written to the template's attachment folder under its uploaded name.
        File saved=new File(context.getRealPath("/WEB-INF/attachment/t"+editId+"/doc.txt"));
        assertEquals("附件内容",new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8));

        // the record in update mode (gettemplate.jsp): one link and delete box for each file, the stored path in <alias_field>_code
        MockHttpServletResponse resp=new MockHttpServletResponse();
        TemplateEngine.getInstance().showTemplate(context,MockRequests.request(context,"GET","/engine/gettemplate.jsp",null,
            "temp_Id",""+editId,"edittype","1","querystring",qs),resp);
        String html=resp.getContentAsString();
        // Splitting with limit -1 gives one more part than there are matches, so 2 means each
        // marker appears exactly once.
        for(String once:new String[]{">doc.txt</a>",">pic.png</a>","name=\"fj_status\"","name=\"zp_status\"","name=\""+a+"_fj_code\""})
            assertEquals(2,html.split(once,-1).length,once+" in "+html);
        assertTrue(html.contains("<input type=\"hidden\" name=\""+a+"_fj_code\" value=\"/WEB-INF/attachment/t"+editId+"/doc.txt\">"),html);

        // update with a new file: the old one (named by <alias_field>_code) is removed, the new one saved
        req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","1","Id",id,"mc","文件2",a+"_fj_code","/WEB-INF/attachment/t"+editId+"/doc.txt"},
            new Object[]{"fj","new.txt","text/plain","new"}));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals("/WEB-INF/attachment/t"+editId+"/new.txt",text("select fj from "+tabA+" where Id="+id));
        assertFalse(saved.exists());
        File saved2=new File(saved.getParentFile(),"new.txt");
        assertTrue(saved2.exists());

        // deleting the record removes its stored file too
        req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","2","Id",id,a+"_fj_code","/WEB-INF/attachment/t"+editId+"/new.txt"}));
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(text("select Id from "+tabA+" where Id="+id));
        assertFalse(saved2.exists());
    }

    @Test
    void refusesAnEmptyRequiredFieldAndAUserWithoutRight() throws Exception
    {
        // The row count is taken first, so the last assertion shows that neither refused post
        // wrote anything.
        String before=text("select count(*) from "+tabA);
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","0","mc","","je","1"));
        // The message uses the field's label, 名称, from the template definition.
        assertEquals("[名称]不能为空",req.getAttribute("message"));

        req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","无权","je","1");
        // Role "other" is not in the template's RoleId, so the post is refused with
        // ErrorMessage[0][3].
        req.setSession(MockRequests.session(context,"deuser1","deuser1",0,"other"));
        post(req);
        assertEquals(LanguageInfo.ErrorMessage[0][3],req.getAttribute("message"));
        assertEquals(before,text("select count(*) from "+tabA));
    }

    @Test
    void dropsAFieldTheUserMayNotWrite() throws Exception
    {
        MockHttpServletRequest req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","读者","je","9");
        // The reader may post the record, but je is dropped, so it stays null and reads back as
        // empty.
        req.setSession(MockRequests.session(context,"deuser2","deuser2",0,"dereader"));
        post(req);
        assertEquals("数据保存成功",req.getAttribute("message"));
        String qs=(String)req.getAttribute("querystring");
        assertEquals("读者|",text("select concat(mc,'|',ifnull(je,'')) from "+tabA+" where Id="+qs.substring(qs.indexOf('=')+1)));

        req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","作者","je","9");
        req.setSession(MockRequests.session(context,"deuser3","deuser3",0,"dewriter"));
        post(req);
        qs=(String)req.getAttribute("querystring");
        assertEquals("作者|9.00",text("select concat(mc,'|',ifnull(je,'')) from "+tabA+" where Id="+qs.substring(qs.indexOf('=')+1)));
    }

    @Test
    void givesTheRecordAsXml() throws Exception
    {
        // The angle brackets in the name check that getResult escapes values in the XML.
        exec("insert into "+tabA+"(Id,mc,je) values(?,?,?)",n%1000+6000,"赵<六>",3.5);
        String qs=a+".Id="+(n%1000+6000);
        // getResult names each element alias_field, for example da<n>_mc.
        String xml=DataEngine.getInstance().getResult(context,request("getresult.jsp","temp_Id",""+editId,"querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<root><record>"),xml);
        assertTrue(xml.contains("<"+a+"_mc>赵&lt;六&gt;</"+a+"_mc>"),xml);
        assertTrue(xml.contains("<"+a+"_je>3.5"),xml);
        xml=DataEngine.getInstance().getResultForAdd(context,request("getresultforadd.jsp","temp_Id",""+editId,"querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<"+a+"_mc>赵&lt;六&gt;</"+a+"_mc>"),xml);
        xml=DataEngine.getInstance().getResultForAdd(context,request("getresultforadd.jsp","temp_Id",""+editId),new MockHttpServletResponse());
        assertTrue(xml.endsWith("<root><record></record></root>"),"an add page without a record condition binds no record: "+xml);
        // An unknown template id gives an Error element holding ErrorMessage[0][1].
        xml=DataEngine.getInstance().getResult(context,request("getresult.jsp","temp_Id","-5","querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<Error>"+LanguageInfo.ErrorMessage[0][1]+"</Error>"),xml);
    }

    @Test
    void deletesLinesByIdAndByCondition() throws Exception
    {
        int k=n%1000+7000;
        exec("insert into "+tabA+"(Id,mc) values(?,'x'),(?,'y'),(?,'z')",k,k+1,k+2);
        // deleteLineData removes the comma-separated ids in the fieldalias column and returns 0 on
        // success.
        MockHttpServletRequest req=request("deletelinedata.jsp","temp_Id",""+editId,"fieldalias",a+".Id","ids",k+","+(k+1));
        assertEquals(0,DataEngine.getInstance().deleteLineData(context,req,new MockHttpServletResponse()));
        assertEquals("数据删除成功",req.getAttribute("message"));
        // Of k, k+1 and k+2, only k+2 is left.
        assertEquals(""+(k+2),text("select group_concat(Id) from "+tabA+" where Id between "+k+" and "+(k+2)));

        // deleteByQuery removes the rows that querystring matches, then forwards to message.jsp.
        req=request("deletebyquery.jsp","temp_Id",""+editId,"querystring",a+".Id="+(k+2));
        MockHttpServletResponse resp=new MockHttpServletResponse();
        assertEquals(0,DataEngine.getInstance().deleteByQuery(context,req,resp));
        assertEquals("message.jsp",resp.getForwardedUrl());
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(text("select Id from "+tabA+" where Id="+(k+2)));
    }

    @Test
    void removesAnUploadedTempFile() throws Exception
    {
        String url="/WEB-INF/attachment/t"+editId+"/up";
        File dir=new File(context.getRealPath(url));
        dir.mkdirs();
        // The file on disk carries TEMP_PREFIX, while the request names it without the prefix.
        File temp=new File(dir,UpLoadResult.TEMP_PREFIX+"abc.txt");
        Files.write(temp.toPath(),new byte[]{1});
        // fileName is the full URL path; the result echoes componentName back for the page.
        MockHttpServletRequest req=request("removeuploadfile.jsp","upFileURLdefine",url,"fileName",url+"/abc.txt","componentName","fjlist","clallwin","parent");
        UpLoadResult ur=DataEngine.getInstance().removeUploadFile(context,req,new MockHttpServletResponse());
        assertEquals(0,ur.getCode());
        assertEquals("文件删除成功",ur.getMessage());
        assertEquals("fjlist",ur.getComponentName());
        assertFalse(temp.exists());
        // a name leading out of the upload directory deletes nothing
        File outside=new File(dir.getParentFile(),UpLoadResult.TEMP_PREFIX+"keep.txt");
        Files.write(outside.toPath(),new byte[]{1});
        // A name that climbs out of the upload folder must leave the prefixed file beside it in
        // place.
        req=request("removeuploadfile.jsp","upFileURLdefine",url,"fileName","../keep.txt");
        DataEngine.getInstance().removeUploadFile(context,req,new MockHttpServletResponse());
        assertTrue(outside.exists());
    }

    @Test
    void writesTheImageFieldScript() throws Exception
    {
        int k=n%1000+8000;
        // Row k has image bytes and row k+1 a null zp, for the two script outcomes.
        exec("insert into "+tabA+"(Id,mc,zp) values(?,'图',?),(?,'无',null)",k,new byte[]{1,2},k+1);
        String js=DataEngine.getInstance().getImageJs(context,request("getimagejs.jsp","querystring",a+".Id="+k,"fieldalias",a+".zp","imageid","zp"),new MockHttpServletResponse());
        // The querystring in the src is URL-encoded, so '=' becomes %3D.
        assertTrue(js.contains(".src=\"showbinarycontent.jsp?fieldalias="+a+".zp&querystring="+a+".Id%3D"+k+"\""),js);
        js=DataEngine.getInstance().getImageJs(context,request("getimagejs.jsp","querystring",a+".Id="+(k+1),"fieldalias",a+".zp","imageid","zp"),new MockHttpServletResponse());
        // A null image still writes the element lookup but sets an empty src.
        assertTrue(js.contains("document.getElementById(\"zp\")")&&js.contains(".src=\"\""),js);
    }

    @Test
    void runsTheSystemQueryAndStatistics() throws Exception
    {
        int k=n%1000+9000;
        exec("insert into "+tabA+"(Id,mc,je) values(?,'查询',1.25),(?,'查询',2.5),(?,'别的',7)",k,k+1,k+2);
        MockHttpServletRequest req=request("systemquery.jsp","temp_Id",""+queryId,"mc","查询");
        // doQuery returns the ListResult and also stores it as list_result; only rows k and k+1
        // match the name.
        ListResult lr=DataEngine.getInstance().doQuery(context,req,new MockHttpServletResponse());
        assertSame(lr,req.getAttribute("list_result"));
        assertEquals(2,lr.length());
        // get(row).get(column) uses the list item order: column 0 is Id and column 1 is mc.
        assertEquals(""+k,lr.get(0).get(0).getListFieldValue());
        assertEquals("查询",lr.get(1).get(1).getListFieldValue());

        req=request("systemstatis.jsp","temp_Id",""+queryId,"mc","查询");
        DataEngine.getInstance().doStatis(context,req,new MockHttpServletResponse());
        QueryListContext qc=(QueryListContext)req.getAttribute("list_context");
        // The je total is 1.25 + 2.5 = 3.75; compareTo ignores scale, so 3.750 would also pass.
        assertEquals(0,new java.math.BigDecimal("3.75").compareTo(new java.math.BigDecimal(qc.get("$count_2").toString())));

        // a name with an apostrophe, quoted into the list SQL
        exec("insert into "+tabA+"(Id,mc) values(?,?)",k+3,"O'Brien");
        // The nm value holds an apostrophe and must match exactly the one row k+3.
        lr=DataEngine.getInstance().doQuery(context,request("systemquery.jsp","temp_Id",""+nameQueryId,"nm","O'Brien"),new MockHttpServletResponse());
        assertEquals(1,lr.length());
        assertEquals(""+(k+3),lr.get(0).get(0).getListFieldValue());
    }
}
