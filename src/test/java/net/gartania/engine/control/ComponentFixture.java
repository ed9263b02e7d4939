package net.gartania.engine.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.engine.DataEngine;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.eo.CompileTemplate;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.util.FileSystemUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * Definitions for component tests, made the way the designer makes them: a business table with its
 * UserTableDefine_sys/UserTableField_sys rows, templates (fields and ComponentDefine) compiled through
 * CompileTemplate, query lists, HTML units and a code dictionary. Pages are shown through
 * TemplateEngine.showTemplate (gettemplate.jsp) and posted through DataEngine.postData (postdata.jsp)
 * on a web root in a temporary directory. Ids are random; drop() removes every row and table made here.
 */
class ComponentFixture
{
    static final File WEB;
    static final MockServletContext CONTEXT;
    static {
        try {
            WEB = Files.createTempDirectory("i10web").toFile();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        CONTEXT = new MockServletContext("file:" + WEB.getAbsolutePath(), new FileSystemResourceLoader());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(WEB)));
    }

    final int n = 60000000 + (int) (System.nanoTime() % 9000000);
    final int tableId = n;
    final String table = "cmp" + n, alias = "c" + n;
    private int nextId = 0;
    private final ArrayList<String> cleanup = new ArrayList<>();

    /** Business table: columns is the CREATE TABLE body; fields {name, cnName, type text, isSystem, checkString}. */
    ComponentFixture table(String columns, String[]... fields) throws Exception
    {
        exec("create table " + table + "(" + columns + ")");
        cleanup.add("drop table if exists " + table);
        exec("insert into UserTableDefine_sys(Id,DbTableName,BusinessName,Alias) values(?,?,?,?)", tableId, table, "部件表" + n, alias);
        cleanup.add("delete from UserTableDefine_sys where Id=" + tableId);
        for (int i = 0; i < fields.length; i++)
            exec("insert into UserTableField_sys(Id,FieldName,CnFieldName,TableId,FieldType,IsSystemField,CheckString,State,DisplayOrder) values(?,?,?,?,?,?,?,1,?)",
                fieldId(fields[i][0]), fields[i][0], fields[i][1], tableId, fields[i][2], Integer.parseInt(fields[i][3]), fields[i][4], i);
        cleanup.add("delete from UserTableField_sys where TableId=" + tableId);
        ObjectCache.removeUserTable();
        return this;
    }

    int fieldId(String fieldName) throws Exception
    {
        String[] row = row("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, fieldName);
        if (row != null)
            return Integer.parseInt(row[0]);
        return n * 10 + (++nextId);
    }

    int newId()
    {
        return n * 10 + 100 + (++nextId);
    }

    /**
     * A template compiled as the designer does. fields: {fieldName (of the business table or ""), formCtrlName,
     * formCtrlType, useMethod}; components: ComponentDefine blocks ("[cnName]", type id, htmlElement, attr, tagData).
     */
    int template(char method, String body, String[][] fields, String[]... components) throws Exception
    {
        int id = newId();
        StringBuilder define = new StringBuilder();
        for (String[] c : components) {
            if (define.length() > 0)
                define.append("\r\n\r\n");
            define.append("[").append(c[0]).append("]\r\n").append(c[1]).append("\r\n").append(c[2]).append("\r\n").append(c[3]);
            if (c.length > 4 && c[4] != null)
                define.append("\r\n").append(c[4]);
        }
        String html = "<html><head><title>t</title></head><body>\r\n" + body + "\r\n</body></html>";
        exec("insert into TemplateDefine_sys(Temp_Id,TemplateName,AccessMethod,HtmlContent,ComponentDefine,Status) values(?,?,?,?,?,0)",
            id, "部件模板" + id, String.valueOf(method), html.getBytes(StandardCharsets.UTF_8), define.toString());
        cleanup.add("delete from TemplateDefine_sys where Temp_Id=" + id);
        cleanup.add("delete from TemplateFieldDefine_sys where Temp_Id=" + id);
        cleanup.add("delete from TemplateCompile_sys where Temp_Id=" + id);
        cleanup.add("delete from TemplateActionDefine_sys where Temp_Id=" + id);
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i];
            int fid = f[0].length() == 0 ? 0 : fieldId(f[0]);
            String fa = f[0].length() == 0 ? "" : alias + "." + f[0];
            exec("insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,Add_Field_Id,FormCtrlName,FormCtrlType,FieldAlias,Add_FieldAlias,UseMethod,DisChinaName,DisplayOrder) values(?,?,?,?,?,?,?,?,?,?,?)",
                id, i + 1, fid, fid, f[1], f[2], fa, fa, f[3], f[1], i + 1);
        }
        return id;
    }

    /** Links a query list to a (query) template (ListTemplate_sys). */
    void linkList(int listId, int tempId) throws Exception
    {
        exec("insert into ListTemplate_sys(ListId,Temp_Id) values(?,?)", listId, tempId);
        cleanup.add("delete from ListTemplate_sys where Temp_Id=" + tempId);
    }

    /** Template action (1 before save, 2 after save, 3 before show). */
    void action(int tempId, int type, String className) throws Exception
    {
        exec("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)", tempId, type, type, className);
    }

    /** Compiles through the designer's compiler; returns the compiler's alert text. */
    String compile(int tempId) throws Exception
    {
        Connection c = ConnectionManager.getInstance().getConnection();
        try {
            CompileTemplate ct = new CompileTemplate(c, tempId);
            ct.generateSystem();
            ObjectCache.getInstance().removeTemplate(tempId);
            return ct.getCompileAlertMessage();
        } finally {
            ConnectionManager.close(c);
        }
    }

    /** Query list of the business table; columns {fieldName, itemName}. Returns the list id. */
    int queryList(int pageSize, String sort, String[]... columns) throws Exception
    {
        int id = newId();
        exec("insert into QueryListDefine_sys(Id,ListName,PageSize,SortFields,Style,PaginationId) values(?,?,?,?,1,0)", id, "部件列表" + id, pageSize, sort);
        cleanup.add("delete from QueryListDefine_sys where Id=" + id);
        cleanup.add("delete from ListItemDefine_sys where List_Id=" + id);
        cleanup.add("delete from ListItemExpression_sys where List_Id=" + id);
        for (int i = 0; i < columns.length; i++)
            exec("insert into ListItemDefine_sys(List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) values(?,?,?,?,?,?)",
                id, i + 1, fieldId(columns[i][0]), alias + "." + columns[i][0], columns[i][1], i + 1);
        return id;
    }

    /** Column script of a list column (ListItemExpression_sys). */
    void script(int listId, int listFieldId, String expression) throws Exception
    {
        exec("insert into ListItemExpression_sys(List_Id,ListFieldId,Expression) values(?,?,?)", listId, listFieldId, expression);
    }

    /** The SQL the designer stores as a list component's tagData (CompileComponentSQL.pfm, one table). */
    String listSql(int listId) throws Exception
    {
        Connection c = ConnectionManager.getInstance().getConnection();
        try {
            ResourceBuilder rb = new ResourceBuilder();
            ListObject list = rb.createListObject1(c, listId, true);
            return list.makeQuerySql("", list.getAllTableAlias(null), c, 0, true, false);
        } finally {
            ConnectionManager.close(c);
        }
    }

    /** A compiled HTML unit: type 1 data list (or 3), 2 pagination. */
    int htmlUnit(int type, String content) throws Exception
    {
        int id = newId();
        String index;
        if (type == 2) {
            HtmlPaginationScan scan = new HtmlPaginationScan();
            scan.setContent(content);
            index = scan.getTargetContent();
        } else {
            HtmlDataListUnitScan scan = new HtmlDataListUnitScan();
            scan.setType(type);
            scan.setContent(content);
            index = scan.getTargetContent();
        }
        exec("insert into HtmlUnit_sys(Id,UnitName,Type,Content,IndexArea,State) values(?,?,?,?,?,1)", id, "单元" + id, type, content, index);
        cleanup.add("delete from HtmlUnit_sys where Id=" + id);
        return id;
    }

    /** Code dictionary code.<name> with items {code, name}. */
    String codes(String[]... items) throws Exception
    {
        int id = newId();
        String name = "k" + n;
        exec("insert into CommonCodeDefine_sys(Id,CnName,Alias,MainAlias) values(?,?,?,'code')", id, "部件代码" + id, name);
        cleanup.add("delete from CommonCodeDefine_sys where Id=" + id);
        cleanup.add("delete from CommonCodeItem_sys where Id=" + id);
        for (String[] item : items)
            exec("insert into CommonCodeItem_sys(Id,Code,ItemName) values(?,?,?)", id, item[0], item[1]);
        return "code." + name;
    }

    void later(String sql)
    {
        cleanup.add(sql);
    }

    void drop() throws Exception
    {
        for (int i = cleanup.size() - 1; i >= 0; i--)
            exec(cleanup.get(i));
    }

    // ---------------------------------------------------------------- pages

    static MockHttpSession session(String loginId)
    {
        MockHttpSession s = new MockHttpSession(CONTEXT);
        if (loginId != null) {
            Operator op = new Operator();
            op.setUserId(loginId);
            op.setUserName(loginId + "名");
            s.setAttribute("user_Info", op);
        }
        return s;
    }

    static MockHttpServletRequest request(String method, String page, MockHttpSession s, String... params)
    {
        MockHttpServletRequest r = new MockHttpServletRequest(CONTEXT, method, "/engine/" + page);
        r.setServletPath("/engine/" + page);
        r.setSession(s == null ? new MockHttpSession(CONTEXT) : s);
        StringBuilder q = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            r.addParameter(params[i], params[i + 1]);
            if (method.equals("GET"))
                q.append(q.length() > 0 ? "&" : "").append(params[i]).append("=").append(params[i + 1]);
        }
        if (q.length() > 0)
            r.setQueryString(q.toString());
        return r;
    }

    /** gettemplate.jsp: the page HTML, or "forward:<url> <message>" when the engine forwards. */
    static String show(MockHttpServletRequest r) throws Exception
    {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        TemplateEngine.getInstance().showTemplate(CONTEXT, r, resp);
        if (resp.getForwardedUrl() != null)
            return "forward:" + resp.getForwardedUrl() + " " + r.getAttribute("message");
        return resp.getContentAsString();
    }

    static String show(int tempId, MockHttpSession s, String... params) throws Exception
    {
        String[] p = new String[params.length + 2];
        p[0] = "temp_Id";
        p[1] = String.valueOf(tempId);
        System.arraycopy(params, 0, p, 2, params.length);
        return show(request("GET", "gettemplate.jsp", s, p));
    }

    /** postdata.jsp: the message the engine shows. */
    static String post(MockHttpServletRequest r) throws Exception
    {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        DataEngine.getInstance().postData(CONTEXT, r, resp);
        return String.valueOf(r.getAttribute("message"));
    }

    /** A multipart POST; files are {fieldName, fileName, content}. */
    static MockHttpServletRequest multipart(String page, MockHttpSession s, String[] fields, String[]... files) throws Exception
    {
        String b = "----i10" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        for (String[] f : files) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[1]
                + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(f[2].getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        MockMultipartHttpServletRequest r = new MockMultipartHttpServletRequest(CONTEXT);
        r.setMethod("POST");
        r.setRequestURI("/engine/" + page);
        r.setServletPath("/engine/" + page);
        r.setContentType("multipart/form-data; boundary=" + b);
        r.setContent(body.toByteArray());
        r.setSession(s == null ? new MockHttpSession(CONTEXT) : s);
        return r;
    }

    // ---------------------------------------------------------------- SQL

    static void exec(String sql, Object... args) throws Exception
    {
        Connection c = ConnectionManager.getInstance().getConnection();
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
            ps.close();
        } finally {
            ConnectionManager.close(c);
        }
    }

    static ArrayList<String[]> rows(String sql, Object... args) throws Exception
    {
        Connection c = ConnectionManager.getInstance().getConnection();
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            ResultSet rs = ps.executeQuery();
            ArrayList<String[]> list = new ArrayList<>();
            while (rs.next()) {
                String[] row = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = rs.getString(i + 1);
                list.add(row);
            }
            ps.close();
            return list;
        } finally {
            ConnectionManager.close(c);
        }
    }

    static String[] row(String sql, Object... args) throws Exception
    {
        ArrayList<String[]> list = rows(sql, args);
        return list.isEmpty() ? null : list.get(0);
    }
}
