/*
 * Drives TemplateEngine's public calls with Spring mock requests, responses and a servlet context
 * rooted at src/main/webapp, against a real data table and definitions built once for the whole
 * class. setUp creates table te_n with one record (Id 1), a code dictionary, a query list and six
 * compiled templates with ids n to n+5, and tearDown removes them all. Each test renders,
 * downloads or uploads through the engine, then checks the HTML, the forward target, the message
 * attribute or the bytes written. The shared session is anonymous until a test swaps in a
 * logged-in one, and show() keeps its last request and response in fields so tests can assert on
 * them afterwards.
 */
package net.gartania.engine;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.UpLoadResult;
import net.risesoft.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.core.MockRequests;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The engine pages' jobs (gettemplate.jsp, showbinarycontent.jsp, uploadfile.jsp, …) through the public
 * TemplateEngine calls their JSPs make, on templates compiled with the designer's CompileTemplate.
 */
class TemplateEngineTest
{
    /**
     * iText form for a font inside a TrueType collection: the ",0" after the path picks the first
     * font of the .ttc file.
     */
    static final String FONT="/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0";
    static MockServletContext context=new MockServletContext("src/main/webapp",new FileSystemResourceLoader());
    static TemplateEngine engine=TemplateEngine.getInstance();
    /**
     * Math.floorMod keeps the offset non-negative even when nanoTime is negative, so n lies in
     * 700000..789999 and the field ids n*10+k still fit in an int.
     */
    static int n=700000+(int)Math.floorMod(System.nanoTime(),90000L);
    /**
     * record is the condition handed to the engine as querystring, picking the single stored row
     * Id 1.
     */
    static String table="te_"+n, alias="e"+n, record=alias+".Id=1";
    // edit, view, query, login needed, role expression, field permission
    static int editId=n, viewId=n+1, queryId=n+2, loginId=n+3, roleId=n+4, permitId=n+5;
    static File webTemp=new File("src/main/webapp/temp"), attachDir=new File("src/main/webapp/WEB-INF/attachment");
    /**
     * Set only when setUp itself created the directory, so tearDown removes only the directories
     * it made.
     */
    static boolean madeTemp, madeAttach;
    /**
     * JUnit creates a fresh instance per test by default, so each test starts with an anonymous
     * session and a new response.
     */
    MockHttpSession session=new MockHttpSession(context);
    MockHttpServletRequest request;
    MockHttpServletResponse response=new MockHttpServletResponse();

    /**
     * A template row with its markup and fields ("fieldId,ctrlName,ctrlType,useMethod[,code alias]" lines), compiled as the
     * designer does; more: further column/value pairs of the row.
     */
    static void template(int id,String method,String html,String fields,Object... more) throws Exception
    {
        StoredDefinitions.template(id,"测试模板"+id,method,html,more);
        // k numbers the template's fields from 1, and it also serves as their DisplayOrder;
        // uniquecheck's fid below refers to these numbers.
        int k=1;
        for(String line:fields.split("\n")){
            String[] p=line.split(",");
            // A fifth item on the line names a code dictionary: it is stored as AssisAlias, and
            // IsCodeItem becomes 1.
            StoredDefinitions.templateField(id,k++,Integer.parseInt(p[0]),alias+"."+p[1],p[1],p[2],p[3],p[1],"Operator","=",
                "AssisAlias",p.length>4?p[4]:"","IsCodeItem",p.length>4?1:0);
        }
        // Compiled without a join string, since each template here binds only the one table.
        StoredDefinitions.compile(id,null);
    }

    static String page(String body)
    {
        // Lines are joined with CRLF, which the permission test relies on when it expects the form
        // to close right after the hidden value.
        return "<html><head><title>t</title><style>body{font-family:'WenQuanYi Micro Hei'}</style></head><body>\r\n"
            +"<form name=\"f\">\r\n"+body+"\r\n</form>\r\n</body></html>";
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        madeTemp=webTemp.mkdirs();
        madeAttach=attachDir.mkdirs();
        // Table fields are numbered from f+1 in the order Id, mc, je, zp, xb, nr, so mc=f+2,
        // je=f+3 and xb=f+5, matching the field lines below.
        int f=n*10;
        String edit=page("名称<input type=\"text\" name=\"mc\" datafld=\"mc\">\r\n金额<input type=\"text\" name=\"je\" datafld=\"je\">"
            +"\r\n性别<select name=\"xb\" datafld=\"xb\"></select>\r\n<div id=\"img1\"></div>\r\n内容<textarea name=\"nr\" datafld=\"nr\"></textarea>");
        String view=page("名称<span name=\"mc\" datafld=\"mc\"></span>金额<span name=\"je\" datafld=\"je\"></span>");
        // xb is tied to dictionary code.c<n>, the alias stored for the codes further down, so the
        // select is filled with its items.
        String fields=(f+2)+",mc,text,2\n"+(f+3)+",je,text,2\n"+(f+5)+",xb,select,2,code.c"+n+"\n"+(f+6)+",nr,textarea,2";
        String viewFields=(f+2)+",mc,text,1\n"+(f+3)+",je,text,1";
        // zp_ext sits beside the blob zp; the row below stores a content type and a file name
        // there, separated by CRLF, and the download test expects that type back.
        exec("create table "+table+"(Id int primary key, mc varchar(50), je float(10,2), zp longblob, zp_ext varchar(255), xb varchar(10), nr longtext)");
        StoredDefinitions.table(n,table,"测试表"+n,alias,f+1,new String[]{"Id","编号","INT(10)","1","addone"},new String[]{"mc","名称","VARCHAR(50)","0",""},
            new String[]{"je","金额","FLOAT(10,2)","0",""},new String[]{"zp","照片","LONGBLOB","0",""},new String[]{"xb","性别","VARCHAR(10)","0",""},new String[]{"nr","内容","CLOB","0",""});
        // je is stored as 12.5 and is expected as 12.50 in every rendering of this FLOAT(10,2)
        // column.
        exec("insert into "+table+"(Id,mc,je,zp,zp_ext,xb,nr) values(1,'张三',12.5,?,?,'02','很长的内容')","PNG-1".getBytes(),"image/png\r\n照片.png");
        StoredDefinitions.codes(n,"性别","c"+n,new String[]{"01","男"},new String[]{"02","女"});
        // The edit template includes the component named [图片] into div img1 with includeUrl
        // pic.gif; the tests expect it rendered as an img tag.
        template(editId,"e",edit,fields,"ComponentDefine","[图片]\r\ninclude\r\nimg1\r\n{includeUrl:\"pic.gif\"}\r\n");
        // The pdfFonts variable carries FONT for the PDF form test.
        template(viewId,"v",view,viewFields,"VariableDefine","pdfFonts="+FONT);
        StoredDefinitions.queryList(n,"测试列表"+n,10,null,"Style",1);
        StoredDefinitions.listItem(n,1,f+2,alias+".mc","名称",1);
        StoredDefinitions.listItem(n,2,f+3,alias+".je","金额",2);
        // Linking the list to queryId makes that template render as a query form.
        insert("ListTemplate_sys","ListId",n,"Temp_Id",queryId);
        template(queryId,"q",page("名称<input type=\"text\" name=\"mc\" datafld=\"mc\">"),(f+2)+",mc,text,2");
        template(loginId,"v",view,viewFields,"IsNeedLogin",1);
        // The role names a user no session ever logs in as, so every request is refused.
        template(roleId,"v",view,viewFields,"RoleId","[U:nobody"+n+"]");
        // The permission row is stored before the template is created and compiled; it names user
        // u<n> for field je.
        insert("TemplateCompile_sys","Temp_Id",permitId,"Permission","je 1{[U:u"+n+"]}2{[U:u"+n+"]}");
        template(permitId,"v",view,viewFields);
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        exec("drop table if exists "+table);
        StoredDefinitions.removeTable(n);
        for(int id:new int[]{editId,viewId,queryId,loginId,roleId,permitId})
            StoredDefinitions.removeTemplate(id);
        StoredDefinitions.removeQueryList(n);
        StoredDefinitions.removeCodes(n);
        // Drops the engine's cached business tables so that none outlives the deleted definitions.
        ObjectCache.removeUserTable();
        if(madeTemp)
            webTemp.delete();
        if(madeAttach)
            attachDir.delete();
    }

    /** A request for an engine page, its parameters also in the URL's query string as a browser sends them. */
    MockHttpServletRequest get(String page,String... params) throws Exception
    {
        return MockRequests.request(context,"GET","/engine/"+page,session,params);
    }

    String show(String... params) throws Exception
    {
        // A new response on each call keeps output from earlier calls out of the content checked
        // next.
        response=new MockHttpServletResponse();
        engine.showTemplate(context,request=get("gettemplate.jsp",params),response);
        return response.getContentAsString();
    }

    @Test
    void showsAnAddFormAndTheRecordInUpdateMode() throws Exception
    {
        // Without edittype or querystring, the edit template renders as an add form: empty values
        // and action_Type 0.
        String add=show("temp_Id",""+editId);
        assertTrue(add.contains("<input type=\"text\" name=\"mc\" value=\"\">"),add);
        assertTrue(add.contains("name=\"action_Type\" value=\"0\""));
        // edittype 1 with a querystring loads the record and switches to update mode with
        // action_Type 1 and a delete confirmation.
        String update=show("temp_Id",""+editId,"edittype","1","querystring",record);
        assertTrue(update.contains("<input type=\"text\" name=\"mc\" value=\"张三\">"),update);
        assertTrue(update.contains("<input type=\"text\" name=\"je\" value=\"12.50\">"));
        assertTrue(update.contains("name=\"action_Type\" value=\"1\"")&&update.contains("confirmDelete"));
        assertTrue(update.contains("<option value=\"02\" selected>女</option>"),"the code list selects the record's code");
        assertTrue(update.contains("<img src=\"pic.gif\" border=\"0\">"),"the component is rendered in place");
        assertTrue(update.contains(">很长的内容</textarea>"),"a CLOB field shows its text");
    }

    @Test
    void showsAViewAndAQueryForm() throws Exception
    {
        String view=show("temp_Id",""+viewId,"querystring",record);
        assertTrue(view.contains("名称张三金额12.50"),view);
        // The query template comes out as a form posting to systemquery.jsp.
        String query=show("temp_Id",""+queryId);
        assertTrue(query.contains("action=\"systemquery.jsp\""),query);
        assertTrue(query.contains("name=\"mc\""));
    }

    @Test
    void aFieldIsShownOnlyToTheUsersItsPermissionNames() throws Exception
    {
        // Anonymous: the je span stays empty, so the markup runs straight from the label into the
        // CRLF that closes the form.
        assertTrue(show("temp_Id",""+permitId,"querystring",record).contains("名称张三金额\r\n</form>"),response.getContentAsString());
        // A session for u<n>, the user named in je's permission, makes the value appear.
        session=MockRequests.session(context,"u"+n,null,0,null);
        assertTrue(show("temp_Id",""+permitId,"querystring",record).contains("名称张三金额12.50"),response.getContentAsString());
    }

    @Test
    void refusedTemplatesShowTheMessagePage() throws Exception
    {
        // An id with no stored template.
        show("temp_Id","99999999");
        assertEquals("message.jsp",response.getForwardedUrl());
        assertEquals("指定的模板不存在",request.getAttribute("message"));
        show("temp_Id",""+loginId,"querystring",record);
        assertEquals("message.jsp",response.getForwardedUrl());
        assertEquals("请先登录系统后再访问",request.getAttribute("message"));
        session=MockRequests.session(context,"u"+n,null,0,null);
        assertTrue(show("temp_Id",""+loginId,"querystring",record).contains("张三"));
        // The session is still logged in as u<n>, but the role names a different user, so access
        // is refused.
        show("temp_Id",""+roleId);
        assertEquals("message.jsp",response.getForwardedUrl());
        assertEquals("您没有访问该模板的权限",request.getAttribute("message"));
    }

    @Test
    void outputsAComponentAndTheStaticView() throws Exception
    {
        Template t=TemplateEngine.getTemplate(editId);
        assertEquals("<img src=\"pic.gif\" border=\"0\">",engine.outputComponent(t,get("p.jsp"),"图片"));
        // An unknown component name returns a message naming it instead of markup.
        assertEquals("部件名称[无]对应的部件不存在",engine.outputComponent(t,get("p.jsp"),"无"));
        StringWriter w=new StringWriter();
        TemplateEngine.output(viewId,w,record,new HashMap());
        assertTrue(w.toString().contains("名称张三金额12.50"),w.toString());
        // The querystring is URL-encoded because the record condition contains '=' and would
        // otherwise break the parameter parsing of the URL.
        String[] parts=TemplateEngine.outputTemplate(get("p.jsp"),"p.jsp?temp_Id="+viewId+"&querystring="+URLEncoder.encode(record,"UTF-8"));
        assertTrue(String.join("",parts).contains("名称张三金额12.50"));
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            // The caller owns this connection and closes it in finally.
            assertTrue(TemplateEngine.outputTemplate(get("p.jsp","querystring",record),viewId,c).contains("名称张三金额12.50"),
                "the caller's connection reads the record");
        }finally{
            ConnectionManager.close(c);
        }
    }

    @Test
    void downloadsABlobFieldAndAFileByPath() throws Exception
    {
        // The response content type comes from the first line stored in zp_ext.
        engine.showBinaryContent(context,get("showbinarycontent.jsp","fieldalias",alias+".zp","querystring",record),response);
        assertEquals("image/png",response.getContentType());
        assertEquals("PNG-1",response.getContentAsString());
        File file=new File(attachDir,"te_"+n+".txt");
        Files.write(file.toPath(),"file body".getBytes());
        response=new MockHttpServletResponse();
        // The name is Base64-encoded, with the '+' of the encoding sent as '|'.
        engine.showBinaryContent(context,get("showfile.jsp","t","0","f",Y9Base64.encode("te_"+n+".txt").replace('+','|')),response);
        // Deleted before the assertion so that the file goes even if the check fails.
        file.delete();
        assertEquals("file body",response.getContentAsString());
        response=new MockHttpServletResponse();
        // A name that climbs out of the attachment directory must yield an empty body.
        engine.showBinaryContent(context,get("showfile.jsp","t","0","f",Y9Base64.encode("../../../../../pom.xml")),response);
        assertEquals(0,response.getContentAsByteArray().length,"nothing outside the web root");
    }

    @Test
    void downloadsABlobFieldWhenTheQueryStartsWithAnotherTablesCondition() throws Exception
    {
        // A condition on another alias is joined in front with "@@"; the download must still use
        // the condition on its own table.
        engine.showBinaryContent(context,get("showbinarycontent.jsp","fieldalias",alias+".zp","querystring","o"+n+".Id=1@@"+record),response);
        assertEquals("image/png",response.getContentType());
        assertEquals("PNG-1",response.getContentAsString());
    }

    @Test
    void uploadsFiles() throws Exception
    {
        // Form fields give the upload directory, the calling window and the component name; the
        // file part is named 说明.txt and holds "hello".
        MockHttpServletRequest r=MockRequests.multipart(context,"/engine/uploadfile.jsp",session,
            new String[]{"upFileURLdefine","/temp","clallwin","win1","componentName","att1"},new Object[]{"file1","说明.txt","text/plain","hello"});
        UpLoadResult ur=engine.uploadFile(context,r,response);
        assertEquals("文件上传成功",ur.getMessage());
        assertEquals("win1",ur.getCallWindow());
        assertEquals("att1",ur.getComponentName());
        String list=ur.getFileList();
        // Each entry gives the original name, a literal backslash-r backslash-n, the saved path
        // under /temp/, the size (5 bytes of "hello"), the content type and Anonymous for a
        // session without login.
        assertTrue(list.startsWith("说明.txt\\r\\n/temp/")&&list.endsWith(".txt,5,text/plain,Anonymous"),list);
        // The saved name is cut from "/temp/" up to the first comma, which works because the
        // original name contains no comma.
        String name=list.substring(list.indexOf("/temp/")+6,list.indexOf(","));
        // The file on disk carries UpLoadResult.TEMP_PREFIX in front of the name reported in the
        // list.
        File saved=new File(webTemp,UpLoadResult.TEMP_PREFIX+name);
        String content=new String(Files.readAllBytes(saved.toPath()));
        saved.delete();
        assertEquals("hello",content);
    }

    @Test
    void fillsAPdfFormWithTheRecord() throws Exception
    {
        File dir=new File("src/main/webapp/engine/template");
        boolean madeDir=dir.mkdirs();
        // The form PDF is named after the view template's id, and its text fields mc and je match
        // the template's field names.
        File pdf=new File(dir,viewId+".pdf");
        Document doc=new Document();
        PdfWriter writer=PdfWriter.getInstance(doc,new FileOutputStream(pdf));
        doc.open();
        // The paragraph gives the document a page; iText refuses to close a document that has
        // none.
        doc.add(new com.lowagie.text.Paragraph(" "));
        writer.addAnnotation(new TextField(writer,new Rectangle(50,700,300,720),"mc").getTextField());
        writer.addAnnotation(new TextField(writer,new Rectangle(50,650,300,670),"je").getTextField());
        doc.close();
        try{
            engine.showPdfFile(context,get("showpdffile.jsp","temp_Id",""+viewId,"querystring",record),response);
            // If the engine forwards instead of streaming, the message shows the forward target.
            assertEquals("application/pdf",response.getContentType(),""+response.getForwardedUrl());
            PdfReader reader=new PdfReader(response.getContentAsByteArray());
            assertTrue(reader.getAcroFields().getFields().isEmpty(),"the filled form is flattened");
            assertTrue(new String(response.getContentAsByteArray(),StandardCharsets.ISO_8859_1).contains("WenQuanYiMicroHei"),
                "the values are set in the font of the template variable pdfFonts");
        }finally{
            pdf.delete();
            if(madeDir)
                dir.delete();
        }
    }

    @Test
    void exportsAViewTemplateAsPdf() throws Exception
    {
        engine.createPdfByTemplate(get("createpdf.jsp","temp_Id",""+viewId,"querystring",record),response);
        assertEquals("application/pdf",response.getContentType(),""+response.getForwardedUrl());
        PdfReader reader=new PdfReader(response.getContentAsByteArray());
        assertEquals(1,reader.getNumberOfPages());
        String text=new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("名称张三金额12.50"),text);
        // The edit template is refused, so only view templates are exported.
        engine.createPdfByTemplate(get("createpdf.jsp","temp_Id",""+editId),response=new MockHttpServletResponse());
        assertEquals("message.jsp",response.getForwardedUrl(),"only view templates are exported");
    }

    @Test
    void listsCommonCodesAndChecksUniqueValues() throws Exception
    {
        // Every item of the dictionary is listed as code,name, with CRLF between items; the code
        // parameter narrows the list to one item.
        assertEquals("01,男\r\n02,女",TemplateEngine.getCommonCode(get("getcommoncode.jsp","id",""+n)));
        assertEquals("02,女",TemplateEngine.getCommonCode(get("getcommoncode.jsp","id",""+n,"code","02")));
        // fid picks the template field by its number: 1 is mc and 2 is je, so a stored value is
        // reported and a new one gives null.
        assertEquals("存在相同的数据记录",engine.isUniqueRecord(get("uniquecheck.jsp","tid",""+editId,"fid","1","v","张三")));
        assertNull(engine.isUniqueRecord(get("uniquecheck.jsp","tid",""+editId,"fid","1","v","李四")));
        assertEquals("存在相同的数据记录",engine.isUniqueRecord(get("uniquecheck.jsp","tid",""+editId,"fid","2","v","12.5")));
        assertNull(engine.isUniqueRecord(get("uniquecheck.jsp","tid",""+editId,"fid","2","v","3")));
    }
}
