package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.Operator;
import net.sylaria.util.FileTool;
import net.zalrovia.templatedefine.eo.CompileTemplate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The engine's data pages (postdata.jsp, getresult.jsp, ...) through the DataEngine calls they make, on templates
 * compiled as the designer does and business tables created for the run.
 */
class DataEngineTest
{
    static MockServletContext context=new MockServletContext("src/main/webapp",new FileSystemResourceLoader());
    static int n=800000+(int)(System.nanoTime()%90000);
    static String tabA="de8a_"+n, tabB="de8b_"+n, a="da"+n, b="db"+n;
    static int editId=n, mixedId=n+1, queryId=n+2, guardedId=n+3, listId=n;
    static int fId=n*10+1, fMc=n*10+2, fJe=n*10+3, fZp=n*10+4, fFj=n*10+5, fBId=n*10+6, fBz=n*10+7;
    static String editHtml=html("<input type=\"hidden\" name=\"Id\" datafld=\"Id\">\r\n名称<input type=\"text\" name=\"mc\" datafld=\"mc\">\r\n"
        +"金额<input type=\"text\" name=\"je\" datafld=\"je\">\r\n照片<input type=\"file\" name=\"zp\" datafld=\"zp\">\r\n附件<input type=\"file\" name=\"fj\" datafld=\"fj\">");
    static String editFields=fId+","+a+",Id,hidden,2,编号,0\n"+fMc+","+a+",mc,text,2,名称,1\n"+fJe+","+a+",je,text,2,金额,0\n"
        +fZp+","+a+",zp,file,2,照片,0\n"+fFj+","+a+",fj,file,2,附件,0";

    static void exec(Connection c,String sql,Object... args) throws Exception
    {
        PreparedStatement ps=c.prepareStatement(sql);
        for(int i=0;i<args.length;i++)
            ps.setObject(i+1,args[i]);
        ps.executeUpdate();
        ps.close();
    }

    static void sql(String sql,Object... args) throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            exec(c,sql,args);
        }finally{
            ConnectionManager.close(c);
        }
    }

    static String value(String sql) throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            ResultSet rs=c.createStatement().executeQuery(sql);
            return rs.next()?rs.getString(1):null;
        }finally{
            ConnectionManager.close(c);
        }
    }

    static void field(Connection c,int id,int tableId,String name,String cn,String type,int sys,String check) throws Exception
    {
        exec(c,"insert into UserTableField_sys(Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,State) values(?,?,?,?,?,?,?,1)",
            id,name,cn,tableId,type,check,sys);
    }

    /** fields: lines "fieldId,tableAlias,ctrlName,ctrlType,useMethod,cnName,mustInput"; the field alias is tableAlias.ctrlName */
    static void template(Connection c,int id,String method,String html,String fields) throws Exception
    {
        exec(c,"insert into TemplateDefine_sys(Temp_Id,TemplateName,AccessMethod,HtmlContent,Status) values(?,?,?,?,0)",
            id,"数据模板"+id,method,html.getBytes("UTF-8"));
        int k=1;
        for(String line:fields.split("\n")){
            String[] p=line.split(",");
            exec(c,"insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,Add_Field_Id,FormCtrlName,FormCtrlType,FieldAlias,Add_FieldAlias,UseMethod,DisChinaName,IsMustInput,Operator,DisplayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id,k,Integer.parseInt(p[0]),Integer.parseInt(p[0]),p[2],p[3],p[1]+"."+p[2],p[1]+"."+p[2],p[4],p[5],Integer.parseInt(p[6]),"=",k);
            k++;
        }
    }

    static void compile(Connection c,int id,String join) throws Exception
    {
        CompileTemplate ct=new CompileTemplate(c,id);
        if(join!=null){
            ct.setJoinString(join);
            ct.setAddJoinString(join);
        }
        ct.generateSystem();
        ObjectCache.getInstance().removeTemplate(id);
    }

    static String html(String body)
    {
        return "<html><head><title>t</title></head><body>\r\n<form name=\"f\" method=\"post\">\r\n"+body+"\r\n</form>\r\n</body></html>";
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            Statement s=c.createStatement();
            s.executeUpdate("create table "+tabA+"(Id int primary key, mc varchar(50), je float(10,2), zp longblob, zp_ext varchar(255), fj varchar(255))");
            s.executeUpdate("create table "+tabB+"(Id int primary key, bz varchar(50))");
            exec(c,"insert into UserTableDefine_sys(Id,DbTableName,BusinessName,Alias) values(?,?,?,?)",n,tabA,"主表"+n,a);
            exec(c,"insert into UserTableDefine_sys(Id,DbTableName,BusinessName,Alias) values(?,?,?,?)",n+1,tabB,"从表"+n,b);
            field(c,fId,n,"Id","编号","INT(10)",1,"addone");
            field(c,fMc,n,"mc","名称","VARCHAR(50)",0,"");
            field(c,fJe,n,"je","金额","FLOAT(10,2)",0,"");
            field(c,fZp,n,"zp","照片","LONGBLOB",0,"");
            field(c,fFj,n,"fj","附件","VARCHAR(255)",0,"");
            field(c,fBId,n+1,"Id","编号","INT(10)",1,"");
            field(c,fBz,n+1,"bz","备注","VARCHAR(50)",0,"");
            ObjectCache.removeUserTable();
            // edit form of table A
            template(c,editId,"e",editHtml,editFields);
            compile(c,editId,null);
            // the same form, open to role de8writer only, and field je writable by that role only
            template(c,guardedId,"e",editHtml,editFields);
            exec(c,"update TemplateDefine_sys set RoleId=? where Temp_Id=?","[G:de8writer]||[G:de8reader]",guardedId);
            exec(c,"insert into TemplateCompile_sys(Temp_Id,Permission) values(?,?)",guardedId,"je 2{[G:de8writer]}");
            compile(c,guardedId,null);
            // mixed form saving A and B, each table added (AccessCondition "table,action" lines)
            template(c,mixedId,"m",html("<input type=\"text\" name=\"Id\" datafld=\"Id\">\r\n名称<input type=\"text\" name=\"mc\" datafld=\"mc\">\r\n"
                    +"<input type=\"text\" name=\"bid\" datafld=\"bid\">\r\n备注<input type=\"text\" name=\"bz\" datafld=\"bz\">"),
                fId+","+a+",Id,text,2,编号,0\n"+fMc+","+a+",mc,text,2,名称,0\n"+fBId+","+b+",bid,text,2,编号,0\n"+fBz+","+b+",bz,text,2,备注,0");
            exec(c,"update TemplateFieldDefine_sys set FieldAlias=?,Add_FieldAlias=? where Temp_Id=? and FormCtrlName='bid'",b+".Id",b+".Id",mixedId);
            exec(c,"update TemplateDefine_sys set AccessCondition=? where Temp_Id=?",tabA+",0\r\n"+tabB+",0",mixedId);
            compile(c,mixedId,a+".Id="+b+".Id");
            // query form on A.mc with a list of Id (count), mc, je (sum)
            template(c,queryId,"q",html("名称<input type=\"text\" name=\"mc\" datafld=\"mc\">"),fMc+","+a+",mc,text,2,名称,0");
            exec(c,"insert into QueryListDefine_sys(Id,ListName,PageSize,SortFields,Style,PaginationId) values(?,?,?,?,1,0)",listId,"数据列表"+n,10,a+".Id");
            exec(c,"insert into ListTemplate_sys(ListId,Temp_Id) values(?,?)",listId,queryId);
            exec(c,"insert into ListItemDefine_sys(List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,StatMethod,DisplayOrder) values(?,1,?,?,'编号',1,1),(?,2,?,?,'名称',0,2),(?,3,?,?,'金额',2,3)",
                listId,fId,a+".Id",listId,fMc,a+".mc",listId,fJe,a+".je");
            compile(c,queryId,null);
        }finally{
            ConnectionManager.close(c);
        }
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            Statement s=c.createStatement();
            String ids=editId+","+mixedId+","+queryId+","+guardedId;
            s.executeUpdate("drop table if exists "+tabA);
            s.executeUpdate("drop table if exists "+tabB);
            s.executeUpdate("delete from UserTableDefine_sys where Id in("+n+","+(n+1)+")");
            s.executeUpdate("delete from UserTableField_sys where TableId in("+n+","+(n+1)+")");
            s.executeUpdate("delete from TemplateDefine_sys where Temp_Id in("+ids+")");
            s.executeUpdate("delete from TemplateFieldDefine_sys where Temp_Id in("+ids+")");
            s.executeUpdate("delete from TemplateCompile_sys where Temp_Id in("+ids+")");
            s.executeUpdate("delete from ListItemDefine_sys where List_Id="+listId);
            s.executeUpdate("delete from ListTemplate_sys where ListId="+listId);
            s.executeUpdate("delete from QueryListDefine_sys where Id="+listId);
        }finally{
            ConnectionManager.close(c);
        }
        for(int id:new int[]{editId,guardedId})
            deleteTree(new File(context.getRealPath("/WEB-INF/attachment/t"+id)));
    }

    static void deleteTree(File f)
    {
        File[] list=f.listFiles();
        if(list!=null)
            for(File x:list)
                deleteTree(x);
        f.delete();
    }

    MockHttpServletRequest request(String page,String... params)
    {
        MockHttpServletRequest r=new MockHttpServletRequest(context,"POST","/engine/"+page);
        r.setSession(new MockHttpSession(context));
        for(int i=0;i+1<params.length;i+=2)
            r.addParameter(params[i],params[i+1]);
        return r;
    }

    /** postdata.jsp: returns the request after the post; the page forwards to message.jsp */
    MockHttpServletRequest post(MockHttpServletRequest req)
    {
        MockHttpServletResponse resp=new MockHttpServletResponse();
        DataEngine.getInstance().postData(context,req,resp);
        assertEquals("message.jsp",resp.getForwardedUrl());
        return req;
    }

    /** A multipart post: fields are name/value pairs, files name/fileName/contentType/content. */
    MockHttpServletRequest multipart(String[] fields,Object[] files) throws Exception
    {
        String boundary="----de8boundary"+n;
        ByteArrayOutputStream body=new ByteArrayOutputStream();
        for(int i=0;i+1<fields.length;i+=2)
            body.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+fields[i]+"\"\r\n\r\n"+fields[i+1]+"\r\n").getBytes(StandardCharsets.UTF_8));
        for(int i=0;i+3<files.length;i+=4){
            body.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+files[i]+"\"; filename=\""+files[i+1]+"\"\r\nContent-Type: "+files[i+2]+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write((byte[])files[i+3]);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest r=request("postdata.jsp");
        r.setContentType("multipart/form-data; boundary="+boundary);
        r.setContent(body.toByteArray());
        return r;
    }

    static Operator user(String id,String role)
    {
        Operator op=new Operator();
        op.setUserId(id);
        op.setUserName(id);
        op.setUserType(0);
        op.setRoleID(role);
        return op;
    }

    @Test
    void savesAddsUpdatesAndDeletesARecord() throws Exception
    {
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","0","mc","张三","je","12.5"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        String qs=(String)req.getAttribute("querystring");
        assertTrue(qs.startsWith(a+".Id="),qs);
        String id=qs.substring(qs.indexOf('=')+1);
        assertEquals("张三|12.50",value("select concat(mc,'|',je) from "+tabA+" where Id="+id));

        req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","1","Id",id,"mc","王五","je","8"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals("王五|8.00",value("select concat(mc,'|',je) from "+tabA+" where Id="+id));

        req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","2","Id",id));
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(value("select Id from "+tabA+" where Id="+id));
    }

    @Test
    void savesAMixedFormIntoTwoTables() throws Exception
    {
        int id=n%1000+5000;
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+mixedId,"action_"+tabA+"_user","0","action_"+tabB+"_user","0",
            "Id",""+id,"mc","李四","bid",""+id,"bz","备注"));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals(a+".Id="+id+"@@"+b+".Id="+id,req.getAttribute("querystring"));
        assertEquals("李四",value("select mc from "+tabA+" where Id="+id));
        assertEquals("备注",value("select bz from "+tabB+" where Id="+id));
    }

    @Test
    void storesPostedFilesAsTheTemplateSays() throws Exception
    {
        byte[] png={(byte)0x89,'P','N','G',0,1,2,3};
        MockHttpServletRequest req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","0","mc","文件"},
            new Object[]{"zp","pic.png","image/png",png,"fj","doc.txt","text/plain","附件内容".getBytes(StandardCharsets.UTF_8)}));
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
        File saved=new File(context.getRealPath("/WEB-INF/attachment/t"+editId+"/doc.txt"));
        assertEquals("附件内容",new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8));

        // update with a new file: the old one (named by <alias_field>_code) is removed, the new one saved
        req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","1","Id",id,"mc","文件2",a+"_fj_code","/WEB-INF/attachment/t"+editId+"/doc.txt"},
            new Object[]{"fj","new.txt","text/plain","new".getBytes(StandardCharsets.UTF_8)}));
        assertEquals("数据保存成功",req.getAttribute("message"));
        assertEquals("/WEB-INF/attachment/t"+editId+"/new.txt",value("select fj from "+tabA+" where Id="+id));
        assertFalse(saved.exists());
        File saved2=new File(saved.getParentFile(),"new.txt");
        assertTrue(saved2.exists());

        // deleting the record removes its stored file too
        req=post(multipart(new String[]{"temp_Id",""+editId,"action_Type","2","Id",id,a+"_fj_code","/WEB-INF/attachment/t"+editId+"/new.txt"},new Object[0]));
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(value("select Id from "+tabA+" where Id="+id));
        assertFalse(saved2.exists());
    }

    @Test
    void refusesAnEmptyRequiredFieldAndAUserWithoutRight() throws Exception
    {
        String before=value("select count(*) from "+tabA);
        MockHttpServletRequest req=post(request("postdata.jsp","temp_Id",""+editId,"action_Type","0","mc","","je","1"));
        assertEquals("[名称]不能为空",req.getAttribute("message"));

        req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","无权","je","1");
        req.getSession().setAttribute("user_Info",user("de8u1","other"));
        post(req);
        assertEquals(LanguageInfo.ErrorMessage[0][3],req.getAttribute("message"));
        assertEquals(before,value("select count(*) from "+tabA));
    }

    @Test
    void dropsAFieldTheUserMayNotWrite() throws Exception
    {
        MockHttpServletRequest req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","读者","je","9");
        req.getSession().setAttribute("user_Info",user("de8u2","de8reader"));
        post(req);
        assertEquals("数据保存成功",req.getAttribute("message"));
        String qs=(String)req.getAttribute("querystring");
        assertEquals("读者|",value("select concat(mc,'|',ifnull(je,'')) from "+tabA+" where Id="+qs.substring(qs.indexOf('=')+1)));

        req=request("postdata.jsp","temp_Id",""+guardedId,"action_Type","0","mc","作者","je","9");
        req.getSession().setAttribute("user_Info",user("de8u3","de8writer"));
        post(req);
        qs=(String)req.getAttribute("querystring");
        assertEquals("作者|9.00",value("select concat(mc,'|',ifnull(je,'')) from "+tabA+" where Id="+qs.substring(qs.indexOf('=')+1)));
    }

    @Test
    void givesTheRecordAsXml() throws Exception
    {
        sql("insert into "+tabA+"(Id,mc,je) values(?,?,?)",n%1000+6000,"赵<六>",3.5);
        String qs=a+".Id="+(n%1000+6000);
        String xml=DataEngine.getInstance().getResult(context,request("getresult.jsp","temp_Id",""+editId,"querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<root><record>"),xml);
        assertTrue(xml.contains("<"+a+"_mc>赵&lt;六&gt;</"+a+"_mc>"),xml);
        assertTrue(xml.contains("<"+a+"_je>3.5"),xml);
        xml=DataEngine.getInstance().getResultForAdd(context,request("getresultforadd.jsp","temp_Id",""+editId,"querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<"+a+"_mc>赵&lt;六&gt;</"+a+"_mc>"),xml);
        xml=DataEngine.getInstance().getResult(context,request("getresult.jsp","temp_Id","-5","querystring",qs),new MockHttpServletResponse());
        assertTrue(xml.contains("<Error>"+LanguageInfo.ErrorMessage[0][1]+"</Error>"),xml);
    }

    @Test
    void deletesLinesByIdAndByCondition() throws Exception
    {
        int k=n%1000+7000;
        sql("insert into "+tabA+"(Id,mc) values(?,'x'),(?,'y'),(?,'z')",k,k+1,k+2);
        MockHttpServletRequest req=request("deletelinedata.jsp","temp_Id",""+editId,"fieldalias",a+".Id","ids",k+","+(k+1));
        assertEquals(0,DataEngine.getInstance().deleteLineData(context,req,new MockHttpServletResponse()));
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertEquals(""+(k+2),value("select group_concat(Id) from "+tabA+" where Id between "+k+" and "+(k+2)));

        req=request("deletebyquery.jsp","temp_Id",""+editId,"querystring",a+".Id="+(k+2));
        MockHttpServletResponse resp=new MockHttpServletResponse();
        assertEquals(0,DataEngine.getInstance().deleteByQuery(context,req,resp));
        assertEquals("message.jsp",resp.getForwardedUrl());
        assertEquals("数据删除成功",req.getAttribute("message"));
        assertNull(value("select Id from "+tabA+" where Id="+(k+2)));
    }

    @Test
    void removesAnUploadedTempFile() throws Exception
    {
        String url="/WEB-INF/attachment/t"+editId+"/up";
        File dir=new File(context.getRealPath(url));
        dir.mkdirs();
        File temp=new File(dir,"smartcms_abc.txt");
        Files.write(temp.toPath(),new byte[]{1});
        MockHttpServletRequest req=request("removeuploadfile.jsp","upFileURLdefine",url,"fileName",url+"/abc.txt","componentName","fjlist","clallwin","parent");
        UpLoadResult ur=DataEngine.getInstance().removeUploadFile(context,req,new MockHttpServletResponse());
        assertEquals(0,ur.getCode());
        assertEquals("fjlist",ur.getComponentName());
        assertFalse(temp.exists());
        // a name leading out of the upload directory deletes nothing
        File outside=new File(dir.getParentFile(),"smartcms_keep.txt");
        Files.write(outside.toPath(),new byte[]{1});
        req=request("removeuploadfile.jsp","upFileURLdefine",url,"fileName","../keep.txt");
        DataEngine.getInstance().removeUploadFile(context,req,new MockHttpServletResponse());
        assertTrue(outside.exists());
    }

    @Test
    void writesTheImageFieldScript() throws Exception
    {
        int k=n%1000+8000;
        sql("insert into "+tabA+"(Id,mc,zp) values(?,'图',?),(?,'无',null)",k,new byte[]{1,2},k+1);
        String js=DataEngine.getInstance().getImageJs(context,request("getimagejs.jsp","querystring",a+".Id="+k,"fieldalias",a+".zp","imageid","zp"),new MockHttpServletResponse());
        assertTrue(js.contains(".src=\"showbinarycontent.jsp?fieldalias="+a+".zp&querystring="+a+".Id%3D"+k+"\""),js);
        js=DataEngine.getInstance().getImageJs(context,request("getimagejs.jsp","querystring",a+".Id="+(k+1),"fieldalias",a+".zp","imageid","zp"),new MockHttpServletResponse());
        assertTrue(js.contains("document.getElementById(\"zp\")")&&js.contains(".src=\"\""),js);
    }

    @Test
    void runsTheSystemQueryAndStatistics() throws Exception
    {
        int k=n%1000+9000;
        sql("insert into "+tabA+"(Id,mc,je) values(?,'查询',1.25),(?,'查询',2.5),(?,'别的',7)",k,k+1,k+2);
        MockHttpServletRequest req=request("systemquery.jsp","temp_Id",""+queryId,"mc","查询");
        ListResult lr=DataEngine.getInstance().doQuery(context,req,new MockHttpServletResponse());
        assertSame(lr,req.getAttribute("list_result"));
        assertEquals(2,lr.length());
        assertEquals(""+k,lr.get(0).get(0).getListFieldValue());
        assertEquals("查询",lr.get(1).get(1).getListFieldValue());

        req=request("systemstatis.jsp","temp_Id",""+queryId,"mc","查询");
        DataEngine.getInstance().doStatis(context,req,new MockHttpServletResponse());
        QueryListContext qc=(QueryListContext)req.getAttribute("list_context");
        assertEquals(0,new java.math.BigDecimal("3.75").compareTo(new java.math.BigDecimal(qc.get("$count_2").toString())));
    }
}
