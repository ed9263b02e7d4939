package net.gartania.engine.control;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.insert;
import static net.sylaria.common.TestDatabase.intOf;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;

import net.gartania.engine.DataEngine;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.StoredDefinitions;
import net.gartania.engine.TemplateEngine;
import net.sylaria.common.ConnectionManager;
import net.sylaria.core.MockRequests;
import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.util.FileSystemUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Definitions for component tests, made the way the designer makes them: a business table with its
 * UserTableDefine_sys/UserTableField_sys rows, templates (fields and ComponentDefine) compiled through
 * CompileTemplate, query lists, HTML units and a code dictionary. Pages are shown through
 * TemplateEngine.showTemplate (gettemplate.jsp) and posted through DataEngine.postData (postdata.jsp)
 * on a web root in a temporary directory. Ids are random; registered as an extension of the test class, it removes
 * every row and table made here after the class's tests.
 */
class ComponentFixture implements AfterAllCallback
{
    static final File WEB;
    static final MockServletContext CONTEXT;
    static {
        try {
            WEB = Files.createTempDirectory("componentweb").toFile();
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
    private final ArrayList<Cleanup> cleanup = new ArrayList<>();

    interface Cleanup
    {
        void run() throws Exception;
    }

    /** Business table: columns is the CREATE TABLE body; fields {name, cnName, type text, isSystem, checkString}. */
    ComponentFixture table(String columns, String[]... fields) throws Exception
    {
        exec("create table " + table + "(" + columns + ")");
        later("drop table if exists " + table);
        StoredDefinitions.table(tableId, table, "部件表" + n, alias, n * 10 + nextId + 1, fields);
        nextId += fields.length;
        cleanup.add(() -> StoredDefinitions.removeTable(tableId));
        return this;
    }

    int fieldId(String fieldName) throws Exception
    {
        int id = intOf("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, fieldName);
        return id > 0 ? id : n * 10 + (++nextId);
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
        StoredDefinitions.template(id, "部件模板" + id, String.valueOf(method), "<html><head><title>t</title></head><body>\r\n" + body + "\r\n</body></html>",
            "ComponentDefine", define.toString());
        cleanup.add(() -> StoredDefinitions.removeTemplate(id));
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i];
            StoredDefinitions.templateField(id, i + 1, f[0].length() == 0 ? 0 : fieldId(f[0]), f[0].length() == 0 ? "" : alias + "." + f[0], f[1], f[2], f[3], f[1]);
        }
        return id;
    }

    /** Links a query list to a (query) template (ListTemplate_sys). */
    void linkList(int listId, int tempId) throws Exception
    {
        insert("ListTemplate_sys", "ListId", listId, "Temp_Id", tempId);
    }

    /** Template action (1 before save, 2 after save, 3 before show). */
    void action(int tempId, int type, String className) throws Exception
    {
        insert("TemplateActionDefine_sys", "Temp_Id", tempId, "Id", type, "Action_Type", type, "Class", className);
    }

    /** Compiles through the designer's compiler; returns the compiler's alert text. */
    String compile(int tempId) throws Exception
    {
        return StoredDefinitions.compile(tempId, null);
    }

    /** Query list of the business table; columns {fieldName, itemName}. Returns the list id. */
    int queryList(int pageSize, String sort, String[]... columns) throws Exception
    {
        int id = newId();
        StoredDefinitions.queryList(id, "部件列表" + id, pageSize, sort, "Style", 1);
        cleanup.add(() -> StoredDefinitions.removeQueryList(id));
        for (int i = 0; i < columns.length; i++)
            StoredDefinitions.listItem(id, i + 1, fieldId(columns[i][0]), alias + "." + columns[i][0], columns[i][1], i + 1);
        return id;
    }

    /** Column script of a list column (ListItemExpression_sys). */
    void script(int listId, int listFieldId, String expression) throws Exception
    {
        insert("ListItemExpression_sys", "List_Id", listId, "ListFieldId", listFieldId, "Expression", expression);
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
        insert("HtmlUnit_sys", "Id", id, "UnitName", "单元" + id, "Type", type, "Content", content, "IndexArea", index, "State", 1);
        later("delete from HtmlUnit_sys where Id=" + id);
        return id;
    }

    /** Code dictionary code.<name> with items {code, name}. */
    String codes(String[]... items) throws Exception
    {
        int id = newId();
        String name = "k" + n;
        StoredDefinitions.codes(id, "部件代码" + id, name, items);
        cleanup.add(() -> StoredDefinitions.removeCodes(id));
        return "code." + name;
    }

    void later(String sql)
    {
        cleanup.add(() -> exec(sql));
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception
    {
        for (int i = cleanup.size() - 1; i >= 0; i--)
            cleanup.get(i).run();
    }

    // ---------------------------------------------------------------- pages

    static MockHttpSession session(String loginId)
    {
        return loginId == null ? new MockHttpSession(CONTEXT) : MockRequests.session(CONTEXT, loginId, loginId + "名", 0, null);
    }

    static MockHttpServletRequest request(String method, String page, MockHttpSession s, String... params)
    {
        return MockRequests.request(CONTEXT, method, "/engine/" + page, s, params);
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
        Object[][] parts = new Object[files.length][];
        for (int i = 0; i < files.length; i++)
            parts[i] = new Object[]{files[i][0], files[i][1], "text/plain", files[i][2]};
        return MockRequests.multipart(CONTEXT, "/engine/" + page, s, fields, parts);
    }
}
