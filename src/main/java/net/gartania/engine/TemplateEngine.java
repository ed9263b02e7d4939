/*
 * Renders stored templates for servlet requests and for callers outside a request. A Template is
 * fetched from ObjectCache by id, validTemplate turns login and role rules into a state code, and
 * getParser picks a parser class by template version. The parser then writes HTML to a writer,
 * stream, response, memory cache or PDF. Connections come from ConnectionManager, chosen by the
 * template's "dbconfig" variable or by the engine's data config, and each method closes only the
 * connections it opened itself. initTemplate stores the template parameters under the request
 * attribute "__I_TemplatePara__", which outputComponent and executeComponent later reuse, so it
 * has to run first on a request for them to share its context.
 */
package net.gartania.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ContentObject;
import net.gartania.engine.cache.MultiObjectCache;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.ComponentParser;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.CodeEditListComponent;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.AppDataManager;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.risesoft.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.MapObject;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * There is one shared default engine from getInstance() and one engine per template config file
 * from getInstance(configFile, dataConfig). The instances differ only in tempConfig and
 * dataConfig, which pick the ObjectCache and the data source used by the instance methods. Static
 * members work against the default ObjectCache and against default or template-chosen connections.
 */
public class TemplateEngine {

    /**
     * 默认方式，图片直接显示，其它类型作为附件下载
     */
    public static final int BINARY_DEFAULT = 0;
    /**
     * Read once at class load. It is the fallback output encoding when a template has no
     * "encoding" variable and the request decoding in showTemplate. It is also the encoding passed
     * to every showHTML call except the stream branches of showTemplate, which use the caller's
     * encoding.
     */
    private static String contnetEncoding = Configuration.getInstance().getContentEncoding();
    /**
     * Built from the same configuration value at class load and set on each showTemplate response
     * before any output. showBinaryContent declares a local variable with the same name, which
     * hides this field inside that branch.
     */
    private static String contentType = "text/html; charset=" + Configuration.getInstance().getContentEncoding();
    /**
     * 以二进制方式显示模块内容
     */
    public static final int BINARY_SHOWFILE = 1;
    /**
     * 以二进制方式附件下载模块内容
     */
    public static final int BINARY_DOWNLOAD = 2;

    /**
     * 最小使用缓存时间，为30秒
     */
    private long minimumTime = 30000;
    /**
     * Created during class initialization, before the static block below fills ErrorMessage and
     * messageIndex; this works because the private no-argument constructor reads neither.
     */
    private static TemplateEngine templateEngine = new TemplateEngine();
    /**
     * Row of localized messages chosen in the static block, indexed by the state codes of
     * validTemplate, so entry 1 is used for a missing template and entry 4 for empty content.
     */
    private static String[] ErrorMessage = null;
    private static int messageIndex = 0;

    private TemplateEngine() {}

    static {
        // The same language index also selects the row of LanguageInfo.TEMPLATE_ENGINE used for
        // component and page error texts.
        messageIndex = LanguageInfo.getIndex();
        ErrorMessage = LanguageInfo.ErrorMessage[messageIndex];
    }

    /**
     * Returns the shared engine, whose tempConfig and dataConfig are both null, so ObjectCache and
     * connections fall back to their defaults.
     */
    public static TemplateEngine getInstance() {
        return templateEngine;
    }

    /**
     * A null configFile is replaced by Configuration.CONFIG_FILE, so getInstance(null, x) and
     * getInstance(CONFIG_FILE, x) return the same engine. The second lookup inside the lock on the
     * MultiObjectCache makes concurrent first calls for one key build and register a single
     * engine. dataSurceCongFile only counts on that first creation; later calls with the same
     * configFile get the existing engine whatever data file they pass.
     */
    public static TemplateEngine getInstance(String configFile, String dataSurceCongFile) {
        MultiObjectCache mCahce = MultiObjectCache.getInstance();
        if (configFile == null) {
            configFile = Configuration.CONFIG_FILE;
        }
        TemplateEngine tEngine = mCahce.getTemplateEngine(configFile);
        if (tEngine == null) {
            synchronized (mCahce) {
                tEngine = mCahce.getTemplateEngine(configFile);
                if (tEngine == null) {
                    tEngine = new TemplateEngine(configFile, dataSurceCongFile);
                    mCahce.putTemplateEngine(configFile, tEngine);
                }
            }
        }
        return tEngine;
    }

    /**
     * A template whose "dbconfig" variable is set gets a connection from that named data source; a
     * null template or an unset variable gets the default one. The caller owns the connection and
     * releases it through closeConnection.
     */
    public static Connection getConnection(Template template) throws Exception {
        Connection conn = null;
        String confFile = null;
        if (template != null) {
            confFile = template.getVariable("dbconfig");
        }
        if (confFile != null) {
            conn = ConnectionManager.getInstance().getConnection(confFile);
        } else {
            conn = ConnectionManager.getInstance().getConnection();
        }
        return conn;
    }

    public static void closeConnection(Connection conn) {
        ConnectionManager.close(conn);
    }

    /**
     * Chooses the parser by version range: 1.x gives TemplateParser1, 2.x gives TemplateParser2,
     * and 3.0 or more gives OutputParser, so 2.5 maps to TemplateParser2 and 3.0 to OutputParser.
     * Versions below 1.0 match no branch and fall back to TemplateParser2. The static output
     * methods skip this choice: they reject versions below 3.0 and build OutputParser directly.
     */
    public static I_Parser getParser(Template aTemplate, int editType) throws Exception {
        I_Parser parser = null;
        double version = aTemplate.getVersion();
        if (version >= 1.0 && version < 2.0) {
            parser = new TemplateParser1(aTemplate, editType);
        } else if (version >= 2.0 && version < 3.0) {
            parser = new TemplateParser2(aTemplate, editType);
        } else if (version >= 3.0) {
            parser = new OutputParser(aTemplate, editType);
        }
        if (parser == null) {
            parser = new TemplateParser2(aTemplate, editType);
        }
        return parser;
    }

    /**
     * Only codes from 1 to length minus one map to a message. 0 (success), -1 (custom failure) and
     * any out-of-range code return an empty string, so a caller passing -1 receives "".
     */
    public String getErrorMessage(int stateCode) {
        if (stateCode < ErrorMessage.length && stateCode > 0) {
            return ErrorMessage[stateCode];
        } else {
            return "";
        }
    }

    /**
     * 取得访问访问状态码  0成功 1模板不存在，2需要登录 3权限不足 4模板内容不合法 -1自定非法定义，可以根据Action中返回字符串得到消息
     * @param request
     * @param aTemplate
     * @return int
     */
    public int validTemplate(HttpServletRequest request, Template aTemplate) {
        // Checks run in order and stop at the first failure. A null template gives 1 and empty
        // content gives 4. A login requirement without the "user_Info" session attribute gives 2.
        // A role expression needs both a user (else 2) and a PermissionValid pass for the
        // template's role id (else 3). A template needing neither login nor a role check passes
        // with 0 even for anonymous users.
        int stateCode = 0;
        Operator opt = null;
        if (aTemplate == null) {
            stateCode = 1;
        } else if (aTemplate.isEmptyContent()) {
            stateCode = 4;
        } else {
            if (aTemplate.isNeedLogin()) {
                opt = (Operator) request.getSession().getAttribute("user_Info");
                if (opt == null) {
                    stateCode = 2;
                    return stateCode;
                }
            }
            // An expression-protected template also requires a logged-in user even when
            // isNeedLogin is false; without one the result is 2 rather than 3. The user read by
            // the login check is reused, so the session is only read again when that check was
            // skipped.
            if (aTemplate.isAccessByExpression()) {// 对于公开访问的，不需要验证权限
                if (opt == null) {
                    opt = (Operator) request.getSession().getAttribute("user_Info");
                }
                if (opt == null) {
                    stateCode = 2;
                    return stateCode;
                }
                PermissionValid valid = new PermissionValid(request, null);
                if (!valid.isValidAccess(aTemplate.getRoleId())) {
                    stateCode = 3;
                }
            }
        }
        return stateCode;
    }

    /**
     * 取得访问的模块
     * @param temp_Id int
     * @return Template
     */
    public static Template getTemplate(int temp_Id) {
        // Reads from the default ObjectCache, not from the cache chosen by an engine's config
        // files. The instance methods that call it (executeTemplate, getComponentCode,
        // isUniqueRecord) therefore see the default template set.
        return ObjectCache.getInstance().getTemplate(new Integer(temp_Id));
    }

    /**
     * Template config file of a per-config engine; null for the shared engine, in which case
     * ObjectCache and isUniqueRecord use their defaults.
     */
    private String tempConfig = null;
    /**
     * Set only for a data config different from Configuration.CONFIG_FILE. showBinaryContent and
     * showBlobContent open their connections from it and fall back to the default data source
     * while it is null.
     */
    private String dataConfig = null;

    private TemplateEngine(String tempConfig, String dataConfig) {
        this.tempConfig = tempConfig;
        // Passing the default config file therefore behaves like passing null:
        // getInstance("a.xml", Configuration.CONFIG_FILE) stores dataConfig as null.
        if (dataConfig != null && !Configuration.CONFIG_FILE.equals(dataConfig)) {
            this.dataConfig = dataConfig;
        }
    }

    public void refresh() {}

    /**
     * A missing or non-numeric "temp_Id" parameter leaves -1, which is still looked up; when the
     * cache returns null, validTemplate reports state 1. The lookup uses this engine's tempConfig
     * and dataConfig.
     */
    public Template getTemplate(HttpServletRequest request) {
        int temp_Id = -1;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }
        return ObjectCache.getInstance(this.tempConfig, this.dataConfig).getTemplate(new Integer(temp_Id));
    }

    // 自定义输出报表到输出流
    public static void output(int temp_Id, OutputStream stream, String queryString, HashMap parametes)
            throws Exception {
        // Renders a version 3 display template (access method 'v') to a byte stream with no
        // servlet objects: init gets null context, request and response, so the template can only
        // rely on the passed parameter map and query string. A connection is opened only when the
        // parser asks for one and is closed in finally.
        Connection conn = null;
        OutputParser parser = null;
        Template template = getTemplate(temp_Id);
        if (template == null) {
            throw new Exception(ErrorMessage[1]);
        }
        if (template.isEmptyContent()) {
            throw new Exception(ErrorMessage[4]);
        }
        if (template.getAccessMethod() != 'v') {
            throw new Exception("静态内容输出只能是显示模板");
        }
        if (template.getVersion() < 3.0) {
            throw new Exception("不支持的输出格式，重新当前编译");
        }
        parser = new OutputParser(template, 1);
        parser.setParameter(parametes);
        // A null or whitespace-only query string is not passed to the parser.
        if (queryString != null && !queryString.trim().equals("")) {
            parser.setQueryString(queryString);
        }
        try {
            if (parser.isNeedConnection()) {
                conn = getConnection(template);
                parser.setConnection(conn);
            }
            parser.init(null, null, null, 0);
            parser.showHTML(stream, contnetEncoding, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param request HttpServletRequest
     * @param url String
     * @return String[]
     * @throws Exception
     */
    public static String[] outputTemplate(HttpServletRequest request, String url) throws Exception {
        // Delegates with a null connection, so the rendering opens and closes its own connection
        // when needed.
        return outputTemplate(request, url, null);
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param request HttpServletRequest
     * @param url String
     * @param conn Connection
     * @return String[]
     * @throws Exception
     */
    public static String[] outputTemplate(HttpServletRequest request, String url, Connection conn) throws Exception {
        // The url is split into name/value pairs. "querystring" becomes the parser query string
        // and "temp_Id" the template id (ignored unless it is an integer, leaving -1); every other
        // pair becomes a parser parameter. For "temp_Id=12&year=5", template 12 is rendered with a
        // parameter map holding year=5 plus the servlet context and request. The rendered HTML is
        // split by StringTools.splitHtmlContent into the returned array.
        int temp_Id = -1;
        String queryString = null;
        HashMap parameters = new HashMap();
        String[][] urlParameters = StringTools.splitUrlParameter(url);
        StringWriter writer = new StringWriter();
        for (int i = 0; i < urlParameters.length; i++) {
            if (urlParameters[i][0] != null) {
                if (urlParameters[i][0].equals("querystring")) {
                    queryString = urlParameters[i][1];
                } else if (urlParameters[i][0].equals("temp_Id")) {
                    if (StringTools.isInteger(urlParameters[i][1])) {
                        temp_Id = Integer.parseInt(urlParameters[i][1]);
                    }
                } else {
                    parameters.put(urlParameters[i][0], urlParameters[i][1]);
                }
            }
        }
        // The servlet objects travel inside the parameter map because the Writer overload of
        // output calls init with nulls, so this map is the only way the template can reach them.
        parameters.put(MapObject.SERVLETCONTEXT, request.getSession().getServletContext());
        parameters.put(MapObject.SERVLETREQUEST, request);
        // The caller's connection is handed on; when it is null, output opens and closes one
        // itself.
        output(temp_Id, writer, queryString, parameters, conn);
        return StringTools.splitHtmlContent(writer.toString());
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param request HttpServletRequest
     * @param temp_Id int
     * @return String[]
     * @throws Exception
     */
    public static String[] outputTemplate(HttpServletRequest request, int temp_Id) throws Exception {
        // Renders with a fresh connection when the parser needs one, then splits the resulting
        // HTML.
        return StringTools.splitHtmlContent(outputTemplate(request, temp_Id, null));
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param request HttpServletRequest
     * @param temp_Id int
     * @param conn Connection
     * @return String
     * @throws Exception
     */
    public static String outputTemplate(HttpServletRequest request, int temp_Id, Connection conn) throws Exception {
        // Unlike the url overload, this reads "querystring" from the live request, passes no
        // parameter map, and gives init the real servlet context and request. Template problems
        // throw with a message; login and roles are not checked here.
        Writer writer = new StringWriter();
        String queryString = request.getParameter("querystring");

        boolean isCreateConn = false;
        Connection _conn = conn;
        OutputParser parser = null;
        Template template = getTemplate(temp_Id);
        if (template == null) {
            throw new Exception(ErrorMessage[1]);
        }
        if (template.isEmptyContent()) {
            throw new Exception(ErrorMessage[4]);
        }
        if (template.getAccessMethod() != 'v') {
            throw new Exception("当前模板内容输出只能是显示模板");
        }
        if (template.getVersion() < 3.0) {
            throw new Exception("不支持的输出格式，重新编译当前模板");
        }
        parser = new OutputParser(template, 1);
        if (queryString != null && !queryString.trim().equals("")) {
            parser.setQueryString(queryString);
        }
        try {
            // A caller-supplied connection is used as is and never closed here. Only a connection
            // opened in this method, flagged by isCreateConn, is closed in finally.
            if (conn == null) {
                if (parser.isNeedConnection()) {
                    _conn = getConnection(template);
                    isCreateConn = true;
                }
            }
            // setConnection runs even with a null connection when the parser needs none.
            parser.setConnection(_conn);
            parser.init(request.getSession().getServletContext(), request, null, 0);
            parser.showHTML(writer, contnetEncoding, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (isCreateConn) {
                closeConnection(_conn);
            }
        }
        return writer.toString();
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param temp_Id int
     * @param writer Writer
     * @param queryString String
     * @param parametes HashMap
     */
    public static void output(int temp_Id, Writer writer, String queryString, HashMap parametes) throws Exception {
        // Same as the five-argument form with no caller connection.
        output(temp_Id, writer, queryString, parametes, null);
    }

    /**
     * 自定义输出报表，值固定，但可定制输入报表内容
     * @param temp_Id int
     * @param writer Writer
     * @param queryString String
     * @param parametes HashMap
     * @param conn Connection
     */
    public static void output(int temp_Id, Writer writer, String queryString, HashMap parametes, Connection conn)
            throws Exception {
        // Same template checks as the stream overload. Connection ownership follows
        // outputTemplate: a caller's connection is reused and left open; otherwise one is opened
        // only if the parser needs it and is closed in finally.
        Connection _conn = conn;
        OutputParser parser = null;
        boolean isCreateConn = false;
        Template template = getTemplate(temp_Id);
        if (template == null) {
            throw new Exception(ErrorMessage[1]);
        }
        if (template.isEmptyContent()) {
            throw new Exception(ErrorMessage[4]);
        }
        if (template.getAccessMethod() != 'v') {
            throw new Exception("静态内容输出只能是显示模板");
        }
        if (template.getVersion() < 3.0) {
            throw new Exception("不支持的输出格式，重新编译当前模板");
        }
        parser = new OutputParser(template, 1);
        parser.setParameter(parametes);
        if (queryString != null && !queryString.trim().equals("")) {
            parser.setQueryString(queryString);
        }
        try {
            if (_conn == null) {
                if (parser.isNeedConnection()) {
                    _conn = getConnection(template);
                    isCreateConn = true;
                }
            }
            parser.setConnection(_conn);
            parser.init(null, null, null, 0);
            parser.showHTML(writer, contnetEncoding, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (isCreateConn) {
                closeConnection(_conn);
            }
        }
    }

    /**
     * Passes no connection, so outputComponent opens one from the template's data source for this
     * call.
     */
    public String outputComponent(Template template, HttpServletRequest request, String name) {
        return outputComponent(template, request, name, null);
    }

    /**
     * 初始化模版
     *
     * @param request HttpServletRequest
     * @param template Template
     * @param conn Connection
     * @throws Exception
     */
    public static void initTemplate(HttpServletRequest request, Template template, Connection conn) throws Exception {
        // Prepares the per-request context that outputComponent and executeComponent read back.
        // The parameter object is stored under "__I_TemplatePara__" with edit type 1 before
        // anything else, so later component calls on this request reuse it. The remaining steps
        // run in a fixed order because each feeds the next: limit condition from request values,
        // enter action, data query, form and session values, the before-show action (action class
        // 3), and finally the merge of the result map into the context.
        I_TemplatePara tempPara = Tools.getTemplatePara(template, false);
        tempPara.setEditType(1);
        request.setAttribute("__I_TemplatePara__", tempPara);
        String limitCondition = null;
        TemplateContext context = new TemplateContext(request, null, null, tempPara);
        context.setTemplate(template);
        // A template "encoding" variable overrides the configured encoding for this context.
        String encoding = template.getVariable("encoding");
        if (encoding == null) {
            encoding = contnetEncoding;
        }
        context.setEncoding(encoding);
        tempPara.setTemplateContext(context);
        try {
            I_ValuesObject values = null;
            if (request != null) {
                values = new RequestObject(request);
                context.put("request", values);
            }
            // The limit condition is computed from request values before any action runs; a null
            // condition leaves the parameter object unchanged.
            limitCondition = Tools.getLimitCondition(template, values, false, template.getTemp_Id());
        } catch (Exception ex) {
            throw ex;
        }
        if (limitCondition != null) {
            tempPara.setLimitCondition(limitCondition);
        }
        context.setConn(conn);
        I_TemplateAction enterAction = null;
        if (template.getEnterAction() != null) {
            // The enter action is loaded by class name through its no-argument constructor. A
            // return of -1 aborts only when the action also supplies a message; -1 with a null
            // message lets initialization go on.
            enterAction = (I_TemplateAction) Class.forName(template.getEnterAction()).newInstance();
            int state = enterAction.execute(context);
            if (state == -1 && enterAction.getErrorMessage() != null) {
                throw new Exception(enterAction.getErrorMessage());
            }
        }
        HashMap result = new HashMap();
        // An empty data retrieval rule skips the database query, leaving an empty map that only
        // form and session values can fill.
        if (!tempPara.getDataRetrRule().equals("")) {
            UserDataManager um = UserDataManager.getInsByTemplate(template);
            um.setConnection(conn);
            result = um.getResult(tempPara);
        }
        if (request != null) {
            // Because the edit type was set to 1 above, values are read through each field's main
            // alias, not the add alias.
            getXmlNotFromField(template, new RequestObject(request), result, tempPara.getEditType());
        }
        // Action class 3 runs on a separate context that shares the result map, so it can change
        // values before they reach the main context. A return of -1 throws
        // TemplateMessageException carrying the action's message.
        String actionClass = template.getActionClass(3);
        if (actionClass != null) {
            I_TemplateAction beforeShowAction = Tools.getTemplateAction(request, actionClass, 3);
            TemplateContext _context = new TemplateContext(request, null, null, tempPara);
            _context.setConn(conn);
            _context.setTemplate(template);
            _context.setContextMap(result);
            if (beforeShowAction.execute(_context) == -1) {
                throw new TemplateMessageException(beforeShowAction.getErrorMessage());
            }
        }
        // Only a non-empty result is merged, so an empty query leaves the context without data
        // entries.
        if (result.size() > 0) {
            context.putMap(result);
        }
    }

    /**
     * Runs outputComponent only for its side effects and discards the rendered text; the returned
     * context is the one stored in "__I_TemplatePara__". That attribute can be missing, and null
     * is returned, when validation fails or the template has no custom marks and initTemplate did
     * not run first on this request.
     */
    public TemplateContext executeComponent(Template template, HttpServletRequest request, String name,
            Connection conn) {
        outputComponent(template, request, name, conn);
        I_TemplatePara tempPara = (I_TemplatePara) request.getAttribute("__I_TemplatePara__");
        if (tempPara != null) {
            return tempPara.getContext();
        } else {
            return null;
        }
    }

    /**
     * Same as above, with outputComponent opening its own connection.
     */
    public TemplateContext executeComponent(Template template, HttpServletRequest request, String name) {
        return executeComponent(template, request, name, null);
    }

    /**
     * 自定义组件输出
     * @param template Template
     * @param request HttpServletRequest
     * @param name String
     * @param conn Connection
     * @return String
     */
    public String outputComponent(Template template, HttpServletRequest request, String name, Connection conn) {
        // Finds the custom mark whose component's display name equals name and renders it.
        // Failures become the returned text rather than exceptions. Validation failure returns the
        // localized message for the state code, and a template without custom marks returns an
        // empty string.
        Vector marks = null;
        ComponentData cd = null;
        CustomMark cm = null;
        Connection _conn = conn;
        boolean isCreateConn = false;
        int stateCode = validTemplate(request, template);
        if (stateCode == 0) {
            // The parameter object left by initTemplate is reused so the component sees its
            // context and data. Otherwise a fresh one is built, and it is stored only once a
            // component is found or the search ends without a match.
            I_TemplatePara tempPara = (I_TemplatePara) request.getAttribute("__I_TemplatePara__");
            if (tempPara == null) {
                // 外部初始化，如果有必要，则根据action修改tempPara对象
                tempPara = Tools.getTemplatePara(template, false);
            }
            try {
                // 此调用是为了获取正确model的choices节点数据
                template.getExecuteNode(tempPara.getEditType());
            } catch (Exception ex1) {
                // 不做任何处理
            }
            // The edit type of the parameter object picks which set of custom marks is searched.
            if (!template.isHaveCustomMark(tempPara.getEditType())) {
                return "";
            }
            marks = template.getCustomMark(tempPara.getEditType());
            try {
                // A connection is opened when the caller gave none or the template names its own
                // data source; in the second case the caller's connection is not used for this
                // component. Only that opened connection is closed in finally, which also runs
                // after the early return below.
                if (_conn == null || template.getVariable("dbconfig") != null) { // 如果无有效的数据源或有独立数据源，重新初始化
                    _conn = getConnection(template);
                    isCreateConn = true;
                }
                if (marks != null) {
                    for (int i = 0; i < marks.size(); i++) {
                        cm = (CustomMark) marks.get(i);
                        // Marks of other types are skipped. A mark whose component data is missing
                        // stops the whole search. The error message carries the requested name,
                        // not the mark's name, and the catch below returns it.
                        if (cm != null && cm.getType() == CustomMark.TYPE_COMPONENT) {// 目前自定义只有组件
                            cd = template.getComponent(cm.getName());
                            if (cd == null) {
                                throw new Exception("部件名称[" + name + "]对应的部件不存在");
                            }
                            // The match is on the component's display name, while the lookup above
                            // uses the mark's name as key, so callers must pass the display name.
                            if (cd.getName().equals(name)) {
                                if (request.getAttribute("__I_TemplatePara__") == null) {
                                    request.setAttribute("__I_TemplatePara__", tempPara);
                                }
                                return doWithComponent(tempPara, cd, cm, request, _conn);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in the search or rendering is printed, and its message is returned
                // as the component's output.
                ex.printStackTrace();
                return ex.getMessage();
            } finally {
                if (isCreateConn) {
                    closeConnection(_conn);
                }
            }
            if (tempPara != null) {
                if (request.getAttribute("__I_TemplatePara__") == null) {
                    request.setAttribute("__I_TemplatePara__", tempPara);
                }
            }
            // Reached when no component matches. The parameter object is still stored above so
            // executeComponent can return its context.
            return "部件名称[" + name + "]对应的部件不存在";
        } else {
            return getErrorMessage(stateCode);
        }
    }

    /**
     * Builds the component from its class name and renders it with the request's servlet context.
     * Setting edit type 1 changes the shared parameter object that may sit in the request, so
     * later readers of "__I_TemplatePara__" see edit type 1. Component data without a class name
     * yields null.
     */
    private String doWithComponent(I_TemplatePara tempPara, ComponentData cd, CustomMark cm, HttpServletRequest request,
            Connection conn) throws Exception {
        I_Component currComponent = null;
        String content = null;
        String encoding = tempPara.getTemplate().getVariable("encoding");
        if (encoding == null) {
            encoding = contnetEncoding;
        }
        if (cd.getClassName() != null) {
            tempPara.setEditType(1);
            // The class name is trimmed before loading, so stored names with stray spaces still
            // resolve; the class needs a no-argument constructor.
            currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
            currComponent.setTemplatePara(tempPara, null); // editType
            currComponent.setName(cm.getName()); // 英文
            currComponent.setCnName(cd.getName()); // 中文
            currComponent.setConnection(conn);
            // The second argument is true outside debug mode and false in debug mode.
            if (cd.getAttr() != null) {
                currComponent.setAttribute(cd.getAttr(), Configuration.getInstance().isDebug() ? false : true);
            }
            try {
                // Components that produce bytes have them decoded with the template encoding;
                // others return their HTML directly from doView.
                if (currComponent instanceof I_OutputStream) {
                    byte outContent[] =
                            ((I_OutputStream) currComponent).getStream(request.getSession().getServletContext(),
                                    request, null);
                    content = new String(outContent, encoding);
                } else {
                    content =
                            currComponent.doView(request.getSession().getServletContext(), request, null);
                }
            } catch (Exception exp) {
                // A rendering error does not propagate. It becomes a red HTML fragment naming the
                // component's display name and the error, and the stack trace is printed.
                content =
                        "<font color=\"red\">" + LanguageInfo.TEMPLATE_ENGINE[messageIndex][0] +
                                "[<b>" + cd.getName() + "</b>]" +
                                LanguageInfo.TEMPLATE_ENGINE[messageIndex][1] + exp.getMessage() +
                                "</font>";
                exp.printStackTrace();
            }
        }
        return content;
    }

    /**
     * 根据模板传递的信息，动态生成效果
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showTemplate(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        // Uses the configured encoding for stream output.
        showTemplate(application, request, response, contnetEncoding);
    }

    /**
     * 根据模板传递的信息，动态生成效果
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showTemplate(ServletContext application, HttpServletRequest request, HttpServletResponse response,
            String outPutEncoding) {
        // The character encoding must be set before any parameter is read, which is why this comes
        // before "querystring" and "edittype" are fetched. Failures leave the container defaults.
        try {
            request.setCharacterEncoding(contnetEncoding);
            response.setContentType(contentType);
        } catch (Exception ex2) {
        }
        Connection conn = null;
        I_Parser parser = null;
        Template template = null;
        String strEditType = null;
        String queryString = request.getParameter("querystring");
        int editType = 0; // 0为模型，1为显示，2为编辑，3为填写
        int stateCode = 0; // 访问状态码，为0正常，-1 自定义错误，1模板不存在，2需要登录，3权限不足
        PrintWriter out = null;
        ServletOutputStream stream = null;
        boolean isCacheMode = false;
        strEditType = request.getParameter("edittype");
        // The template comes from this engine's cache. Validation happens outside the try, so only
        // the later steps reach the catch blocks.
        template = getTemplate(request);
        stateCode = validTemplate(request, template);
        try {
            Tools.checkUrlQueryString(request); // 检查URL中有无非法的参数
            if (stateCode != 0) {
                // A non-zero state forwards to message.jsp with the localized text and renders
                // nothing else.
                request.setAttribute("message", getErrorMessage(stateCode));
                RequestDispatcher rd = request.getRequestDispatcher("message.jsp");
                rd.forward(request, response);
            } else {
                // 控制服务端缓存
                if (template.getCacheTime() == -1) {
                    response.setHeader("Pragma", "no-cache");
                    response.setHeader("Expires", "0");
                    response.setHeader("CacheControl", "max-age=0");
                    response.setHeader("Cache-Control", "no-store");// 避免返回时缓存机制的处理
                }
                // Server-side memory caching needs debug mode off, a cache time of at least
                // minimumTime and a non-query template. A cache time of 60000 ms caches; 10000 ms
                // renders on every request; -1 also renders every time, with the no-cache headers
                // above.
                if (!Configuration.getInstance().isDebug() && template.getCacheTime() >= minimumTime &&
                        template.getAccessMethod() != 'q') { // 访问模式不是查询模式
                    isCacheMode = true;
                }
                // A missing "edittype" means 0 (model view); a non-numeric value also leaves 0
                // because the parse error is ignored.
                if (strEditType != null) {
                    try {
                        editType = Integer.parseInt(strEditType);
                    } catch (Exception ex3) {
                    }
                } else {
                    editType = 0;
                }
                // The parser is chosen before the cache check, even when a cached page is served
                // and the parser goes unused.
                parser = TemplateEngine.getParser(template, editType);
                if (queryString != null && !queryString.trim().equals("")) {
                    parser.setQueryString(queryString);
                }
                if (template.getAccessMethod() != 'q') { // 访问模式不是查询模式
                    if (isCacheMode) {
                        ContentCache cc = ContentCache.getInstance(ContentCache.CACHE_MEMORY);
                        // A cached page is served while its store time plus the template's cache
                        // time is still at or after now. For example, stored at t with a cache
                        // time of 60000 ms, it is served until t + 60000.
                        ContentObject content = cc.getContent(request, application, template.getCacheTime());
                        if (content != null && (content.getCacheTime() + template.getCacheTime()) >= System
                                .currentTimeMillis()) {
                            cc.showContent(request, response, content);
                        } else {
                            // Locking on the template and checking again means that when an entry
                            // expires, concurrent requests for this template wait and then serve
                            // the page the first one regenerated, instead of all rendering it.
                            synchronized (template) {
                                content = cc.getContent(request, application, template.getCacheTime());
                                if (content != null && (content.getCacheTime() + template.getCacheTime()) >= System
                                        .currentTimeMillis()) {
                                    cc.showContent(request, response, content);
                                } else {
                                    // Regeneration writes through the writer and does not consult
                                    // the parser's output type.
                                    if (parser.isNeedConnection()) {
                                        conn = getConnection(template);
                                        parser.setConnection(conn);
                                    }
                                    parser.init(application, request, response, 0);
                                    String tempContent = parser.generateHTML(request.getContextPath());
                                    // The text is stored before it is written, so the cache entry
                                    // is refreshed even if writing to the client fails.
                                    cc.setContent(request, application, tempContent);//不进行URL及Session检测
                                    out = response.getWriter();
                                    out.println(tempContent);
                                    if (template.isNewLoaded()) {
                                        template.setNewLoaded(false);
                                    }
                                    closeConnection(conn);
                                }
                            }
                        }
                    } else {
                        if (parser.isNeedConnection()) {
                            conn = getConnection(template);
                            parser.setConnection(conn);
                        }
                        parser.init(application, request, response, 0);
                        // Output type 0 writes generated HTML through the writer, type 1 streams
                        // through the output stream with the caller's encoding, and any other type
                        // writes nothing. Once the stream is taken the writer may not be used,
                        // which the catch below respects.
                        if (parser.getOutputType() == 0) {
                            out = response.getWriter();
                            out.println(parser.generateHTML(request.getContextPath()));
                        } else if (parser.getOutputType() == 1) {
                            stream = response.getOutputStream();
                            parser.showHTML(stream, outPutEncoding, request.getContextPath());
                        }
                    }
                } else if (template.getAccessMethod() == 'q') {
                    // 允许直接显示SmartCMS的查询模式及用户自己定义的查询模式，系统查询分SmartCMS内部查询及外部查询，通过单独的标识控制
                    if (template.getQueryState() == 1) {
                        if (parser.isNeedConnection()) {
                            conn = getConnection(template);
                            parser.setConnection(conn);
                        }
                        parser.init(application, request, response, 0);
                        if (parser.getOutputType() == 0) {
                            out = response.getWriter();
                            out.println(parser.generateHTML(request.getContextPath()));
                        } else if (parser.getOutputType() == 1) {
                            stream = response.getOutputStream();
                            parser.showHTML(stream, outPutEncoding, request.getContextPath());
                        }
                    } else if (template.getQueryState() == 2) { // 2为SmartCMS查询模板
                        String addQueryString = Tools.getQueryString(request);
                        if (!StringTools.isBlankStr(addQueryString)) {
                            addQueryString = "?" + addQueryString;
                        } else {
                            addQueryString = "";
                        }
                        request.setAttribute("query_type", new Integer(2));
                        RequestDispatcher rd = request.getRequestDispatcher("systemquery.jsp" + addQueryString);
                        rd.forward(request, response);
                    } else if (template.getQueryState() == 4) {
                        String addQueryString = Tools.getQueryString(request);
                        if (!StringTools.isBlankStr(addQueryString)) {
                            addQueryString = "?" + addQueryString;
                        } else {
                            addQueryString = "";
                        }
                        request.setAttribute("query_type", new Integer(4));
                        RequestDispatcher rd = request.getRequestDispatcher("systemquery.jsp" + addQueryString);
                        rd.forward(request, response);
                    } else if (template.getQueryState() == 128) {
                        // 参数保持为模板ID,Toolkit ID和queryString
                        String addQueryString = Tools.getQueryString(request);
                        // The URL is the template's binary content read with the platform charset.
                        // Extra parameters are appended with "&" and "tkId=" renamed, so content
                        // "q.jsp?temp_Id=5" with query "tkId=7&x=1" forwards to
                        // "q.jsp?temp_Id=5&toolkit_id=7&x=1".
                        String url = new String(template.getBinaryContent());
                        if (!StringTools.isBlankStr(addQueryString)) {
                            url = url + "&" + addQueryString.replaceAll("tkId=", "toolkit_id=");
                        }
                        request.setAttribute("query_type", new Integer(128));
                        RequestDispatcher rd = request.getRequestDispatcher(url);
                        rd.forward(request, response);
                    }
                }
                // The new-loaded flag is cleared after the first request that reaches this point,
                // whichever branch it took.
                if (template.isNewLoaded()) {
                    template.setNewLoaded(false);
                }
            }
        } catch (TemplateMessageException ex0) {
            // reset drops anything buffered so the message page starts clean; errors while
            // forwarding are ignored.
            response.reset();
            request.setAttribute("message", ex0.getMessage());
            try {
                RequestDispatcher rd = request.getRequestDispatcher("message.jsp");
                rd.forward(request, response);
            } catch (Exception ex1) {
            }
        } catch (TemplateInitException ex1) {
            ex1.printStackTrace();
            response.reset();
            request.setAttribute("message", ex1.getMessage());
            // 初始化时，按照异常显示页面处理
            try {
                RequestDispatcher rd = request.getRequestDispatcher("message.jsp");
                rd.forward(request, response);
            } catch (Exception ex) {
            }
        } catch (Exception exc) {
            // The container's client-abort exception is matched by class-name suffix, so no
            // container class is needed at compile time. Returning still runs the finally block.
            if (exc.getClass().getName().endsWith("ClientAbortException")) {
                // 客户端终止连接，不按异常抛出
                return;
            }
            exc.printStackTrace();
            // Once getOutputStream has been called the writer may not be used, so the error page
            // goes to the stream when one was taken and to the writer otherwise.
            if (stream != null) {
                try {
                    stream.print(exc.getMessage());
                    stream.println("<html><center>");
                    stream.println("<br>" + LanguageInfo.TEMPLATE_ENGINE[messageIndex][1] +
                                   "<br>");
                    stream.println(exc.getMessage());
                    stream.println("</center></html>");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // 使用流传递有异常时也允许正常显示
                try {
                    if (out == null) {
                        out = response.getWriter();
                    }
                    out.println("<html><center>");
                    out.println("<br>" + LanguageInfo.TEMPLATE_ENGINE[messageIndex][1] +
                                "<br>");
                    out.println(exc.getMessage());
                    out.println("</center></html>");
                } catch (Exception ex) {
                }
            }
        } finally {
            // Only the byte stream is flushed and closed here; the writer is left to the
            // container. The connection is closed on every path.
            try {
                if (stream != null) {
                    stream.flush();
                    stream.close();
                }
            } catch (Exception ex) {
            }
            closeConnection(conn);
        }
    }

    /**
     * 用于外部处理使用
     * @param temp_Id int
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param editType int
     * @throws Exception
     * @return TemplateContext
     */
    public TemplateContext executeTemplate(int temp_Id, ServletContext application, HttpServletRequest request,
            HttpServletResponse response, int editType) throws Exception {
        // Runs a template without writing a page so an outside caller gets its filled context;
        // query templates (access method 'q') return null without running. The after-show action
        // (action class 4) runs on a second context sharing the same map, and its return value is
        // ignored. A failed validation throws with the localized message. The connection opened
        // here is closed before the context is returned.
        Connection conn = null;
        I_Parser parser = null;
        Template template = null;
        int stateCode = 0; // 访问状态码，为0正常，-1 自定义错误，1模板不存在，2需要登录，3权限不足
        TemplateContext context = null;
        template = getTemplate(temp_Id);
        stateCode = validTemplate(request, template);
        try {
            Tools.checkUrlQueryString(request); // 检查URL中有无非法的参数
            if (stateCode == 0) {
                parser = TemplateEngine.getParser(template, editType);
                if (template.getAccessMethod() == 'q') {
                    return context;
                }
                if (parser.isNeedConnection()) {
                    conn = getConnection(template);
                    parser.setConnection(conn);
                }
                parser.init(application, request, response, 0);
                context = parser.getTemplatePara().getContext();
                // 允许外部执行SHOW Action
                String actionClass = template.getActionClass(4);
                if (actionClass != null) {
                    I_TemplateAction afterShowAction = Tools.getTemplateAction(request, actionClass, 4);
                    TemplateContext _context = new TemplateContext(request, response, application, parser.getTemplatePara());
                    _context.setConn(conn);
                    _context.setTemplate(template);
                    _context.setContextMap(context.getContextMap());
                    afterShowAction.execute(_context);
                }
            } else {
                throw new Exception(getErrorMessage(stateCode));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            closeConnection(conn);
        }
        return context;
    }

    /**
     * 二进制处理方式，按默认方式处理
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showBinaryContent(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) {
        // Reads the content type and file name from the "_ext" column and applies BINARY_DEFAULT.
        showBinaryContent(application, request, response, true, BINARY_DEFAULT);
    }

    /**
     * 二进制处理方式，可参数，添加isIncContentType参数控制是否从\"_ext\"字段中取内容类型
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param isIncContentType boolean
     * @param method int BINARY_SHOWFILE，BINARY_DOWNLOAD，BINARY_DEFAULT
     */
    public void showBinaryContent(ServletContext application, HttpServletRequest request, HttpServletResponse response,
            boolean isIncContentType, int method) {
        // A non-null result from getValidRequest ends the call with no output.
        if (Tools.getValidRequest(request) != null) { // 判断是否是非法登录
            return;
        }
        String savePathId = null;
        // With "t", the content is a saved file. "t" selects the save-folder URL, and "f" is the
        // Base64 file name in which '|' stands for '+', because '+' in a query string arrives as a
        // space.
        if ((savePathId = request.getParameter("t")) != null) { // 处理附件
            String url = EngineTools.getSaveUrl(savePathId);
            String fileName = request.getParameter("f");
            try {
                fileName = Y9Base64.decode(fileName.replace('|', '+'));// 适合Internet Explore
                byte bt[] = new byte[0x10000];
                int readLength = 0;
                response.setContentType(EngineTools.getContentTypeByFileName(fileName));
                response.addHeader("Content-Disposition", "filename=\"" + StringTools.u2a(fileName) + "\"");
                ServletOutputStream stream = response.getOutputStream();
                // 读取上传文件，仅从指定目录文件读取
                String root = GlobalParameter.getInstance().getParameter("formAttach");
                fileName = url + fileName;
                if (root != null) {
                    if (root.endsWith(File.separator)) {
                        root = root.substring(0, root.length() - 1);
                    }
                    if (File.separator.equals("\\")) {
                        fileName = root + fileName.replaceAll("/", "\\\\");
                    } else {
                        fileName = root + fileName;
                    }
                } else {
                    fileName = application.getRealPath(fileName);
                }
                // This is the folder the file must stay inside: the root itself, the file-system
                // root when the root is an empty string, or the web application's real root when
                // there is no root. A null real path ends the call.
                String baseDir = root != null ? (root.length() > 0 ? root : File.separator) : application.getRealPath("/");
                // The headers are already set when this check fails, so a rejected request gets
                // headers but an empty body.
                if (baseDir == null || !isWithinFolder(new File(baseDir), new File(fileName))) {
                    return;
                }
                InputStream in = new FileInputStream(fileName);
                try {
                    // Copies in 64 KB blocks until read returns -1; the input is closed even when
                    // a write fails.
                    while (readLength != -1) {
                        readLength = in.read(bt);
                        if (readLength != -1) {
                            stream.write(bt, 0, readLength);
                        }
                    }
                } finally {
                    in.close();
                }
                stream.flush();
                stream.close();
            } catch (java.net.SocketException ex) {
                // 按正常结束，用户可能主动将当前下载终止，不按异常处理
            } catch (IllegalStateException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        ObjectCache cache = ObjectCache.getInstance(this.tempConfig, this.dataConfig);
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement smt = null;
        String fieldAlias = request.getParameter("fieldalias");
        String queryString = request.getParameter("querystring");
        ArrayList values = new ArrayList();
        String tableName = null;
        try {
            // A field alias that fails the keyword check ends the call with no output.
            Tools.checkKeyword(fieldAlias);
        } catch (Exception ex) {
            // 不显示
            return;
        }
        // "fieldalias" has the form "alias.column". The part before the first dot is the table
        // alias and also names the table through ObjectCache.
        String alias = fieldAlias.substring(0, fieldAlias.indexOf("."));
        String[] arrCondition = null;
        StringBuffer sqlBuf = new StringBuffer();
        if (fieldAlias != null && queryString != null) {
            // Only aliases known to the cache are served; an unknown alias ends the call.
            tableName = cache.getTableNameByAlias(fieldAlias.substring(0, fieldAlias.indexOf(".")));
            if (tableName == null) {
                return;
            }
            // Conditions are separated by "@@", and only those starting with the alias and a dot
            // are used. For fieldalias "d.photo" and "d.id=5@@x.k=1@@d.seq=2", the query becomes
            // "select d.photo,d.photo_ext from <table> d where " followed by the two d conditions
            // joined by " and ". Values are bound as strings in order.
            arrCondition = queryString.split("@@");
            sqlBuf.append("select ").append(fieldAlias);
            if (isIncContentType) {
                sqlBuf.append(",").append(fieldAlias).append("_ext");
            }
            sqlBuf.append(" from ").append(tableName).append(" ").append(alias).
                    append(" where ");
            for (int x = 0; x < arrCondition.length; x++) {
                if (arrCondition[x].startsWith(alias + ".")) {
                    // Besides a condition ending in '?' or '=', any condition that appendCondition
                    // rejects also ends the call with no output.
                    if (arrCondition[x].endsWith("?") || arrCondition[x].endsWith("=")) {
                        // 为防止SQL注入，出现非法的查询条件时直接返回
                        return;
                    }
                    // " and " is added only when a condition already follows " where ".
                    if (!sqlBuf.toString().endsWith(" where ")) {
                        sqlBuf.append(" and ");
                    }
                    if (!Tools.appendCondition(sqlBuf, arrCondition[x], values)) {
                        return;
                    }
                }
            }
            try {
                // Connections come from this engine's data config, or from the default data source
                // when it is null.
                if (this.dataConfig != null) {
                    conn =
                            ConnectionManager.getInstance().
                            getConnection(this.dataConfig);
                } else {
                    conn = ConnectionManager.getInstance().getConnection();
                }
                smt = conn.prepareStatement(sqlBuf.toString());
                for (int i = 0; i < values.size(); i++) {
                    smt.setString(i + 1, (String) values.get(i));
                }
                // Only the first row is sent; later rows are ignored.
                byte bt[] = new byte[10000];
                int readLength = 0;
                rs = smt.executeQuery();
                if (rs.next()) {
                    if (isIncContentType) {
                        int pos = -1;
                        // The "_ext" column holds the content type, a CRLF, then the file name,
                        // e.g. "image/png\r\nlogo.png". A null or blank value, or one without a
                        // CRLF, sets neither the content type nor the disposition header. An empty
                        // name after the CRLF becomes "temp1".
                        String contentType = rs.getString(2);
                        String fileName = null;
                        // 处理文件名
                        if (!rs.wasNull() && !contentType.trim().equals("")) {
                            pos = contentType.indexOf("\r\n");
                            if (pos != -1) {
                                fileName = contentType.substring(pos + 2);
                                if (fileName == null || fileName.trim().length() == 0) {
                                    fileName = "temp1";
                                }
                                contentType = contentType.substring(0, pos);
                                fileName = StringTools.u2a(fileName);
                                // BINARY_DEFAULT shows images inline and sends all other types as
                                // attachments; BINARY_SHOWFILE is always inline; BINARY_DOWNLOAD
                                // is always an attachment. An unknown method adds no disposition
                                // header but still sets the content type.
                                switch (method) {
                                case BINARY_DEFAULT:
                                    if (!contentType.startsWith("image")) {
                                        response.addHeader("content-disposition",
                                                "attachment; filename=\"" + fileName + "\"");
                                    } else { // 图片不作为附件，直接显示
                                        response.addHeader("content-disposition",
                                                "filename=\"" + fileName + "\"");
                                    }
                                    break;
                                case BINARY_SHOWFILE:
                                    response.addHeader("content-disposition",
                                                       "filename=\"" + fileName + "\"");
                                    break;
                                case BINARY_DOWNLOAD:
                                    response.addHeader("content-disposition",
                                            "attachment; filename=\"" + fileName + "\"");
                                    break;
                                default:
                                    break;
                                }
                                response.setContentType(contentType);
                            }
                        }
                    } else {
                        // Without the "_ext" column, the bytes go out as a generic binary type.
                        response.setContentType("application/octet-stream");
                    }
                    ServletOutputStream stream = response.getOutputStream();
                    // A null BLOB sends an empty body; the stream is closed either way.
                    Blob blob = rs.getBlob(1);
                    if (blob != null) {
                        InputStream in = blob.getBinaryStream();
                        while (readLength != -1) {
                            readLength = in.read(bt);
                            if (readLength != -1) {
                                stream.write(bt, 0, readLength);
                            }
                        }
                        in.close();
                    }
                    stream.close();
                }
            } catch (Exception ex) {
                // A client abort ends quietly and other errors are printed. The result set,
                // statement and connection are closed in every case.
                if (ex.getClass().getName().endsWith("ClientAbortException")) {
                    // 客户端终止连接，不按异常抛出
                    return;
                }
                ex.printStackTrace();
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
                ConnectionManager.close(conn);
            }
        }
    }

    /**
     *按条件在数据表中取二进制数据，\"id\",\"seq\",\"tid\"为数字，\"tab\"为数据表的名称，经Base64编码过
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showBlobContent(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        // Sends one BLOB row chosen by "id", "tid" and "seq", which must all be integer strings.
        // "tab" optionally names the table in Base64; otherwise AppDataManager keeps its own
        // table. The row's "ContentType" and "FileName" set the headers, always as an attachment,
        // only when the content type is not blank. "Content" is copied in 10000-byte blocks.
        AppDataManager adm = null;
        Connection conn = null;
        ResultSet rs = null;
        String id = request.getParameter("id");
        String tId = request.getParameter("tid");
        String seqId = request.getParameter("seq");
        String tableName = request.getParameter("tab");
        //判断几个参数是否合法
        if (!(StringTools.isInteger(id) && StringTools.isInteger(tId) &&
              StringTools.isInteger(seqId))) {
            return;
        }
        try {
            if (tableName != null) {
                tableName = Y9Base64.decode(tableName);// 适合Internet Explore
            }
            adm = AppDataManager.getInstance();
            // Connections follow this engine's data config or the default data source.
            if (this.dataConfig != null) {
                conn = ConnectionManager.getInstance().getConnection(this.dataConfig);
            } else {
                conn = ConnectionManager.getInstance().getConnection();
            }
            adm.setConnection(conn);
            if (tableName != null) {
                adm.setTableName(tableName);
            }
            byte bt[] = new byte[10000];
            int readLength = 0;
            rs = adm.getBlobContent(id, tId, seqId);
            // Only the first row is used; no row means no output at all.
            if (rs.next()) {
                String contentType = rs.getString("ContentType");
                String fileName = rs.getString("FileName");
                if (!StringTools.isBlankStr(contentType)) {
                    if (fileName == null || fileName.trim().length() == 0) {
                        fileName = "temp1";
                    }
                    fileName = StringTools.u2a(fileName);
                    response.setContentType(contentType);
                    response.
                            addHeader("Content-Disposition",
                                      "attachment; filename=\"" + fileName + "\"");
                }
                ServletOutputStream stream = response.getOutputStream();
                Blob blob = rs.getBlob("Content");
                if (blob != null) {
                    InputStream in = blob.getBinaryStream();
                    while (readLength != -1) {
                        readLength = in.read(bt);
                        if (readLength != -1) {
                            stream.write(bt, 0, readLength);
                        }
                    }
                    in.close();
                }
                stream.close();
            }
        } catch (java.net.SocketException ex) {
            // 用户终止客户端情况，不异常
        } catch (IllegalStateException ex) {
            // 防止重新定向错误
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(conn);
        }
    }

    /**
     * 根据用户名读取个人印章
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public static void showPictureSign(HttpServletRequest request, HttpServletResponse response) {
        Connection conn = null;
        ResultSet rs = null;
        Statement smt = null;
        try {
            Tools.checkParameter(request); // 检查URL中有无非法的参数
            // 只支持个人
            String id = request.getParameter("id");
            id = Y9Base64.decode(id.replace('|', '+'));
            byte bt[] = new byte[10000];
            int readLength = 0;
            conn = ConnectionManager.getInstance().getConnection();
            smt = conn.createStatement();
            // Single quotes are removed from the owner before it is placed inside the quoted
            // literal, so "ab'c" is looked up as "abc".
            rs = smt.executeQuery("Select FileContent from PictureSign_sys where Owner='" +
                    id.replaceAll("'", "") + "'");
            if (rs.next()) {
                response.setContentType("image/*");
                ServletOutputStream stream = response.getOutputStream();
                Blob blob = rs.getBlob("FileContent");
                if (blob != null) {
                    InputStream in = blob.getBinaryStream();
                    while (readLength != -1) {
                        readLength = in.read(bt);
                        if (readLength != -1) {
                            stream.write(bt, 0, readLength);
                        }
                    }
                    in.close();
                }
                // The stream is closed even when the BLOB is null, giving an empty image response.
                stream.close();
            }
        } catch (java.net.SocketException ex) {
            // 用户终止客户端情况，不异常
        } catch (IllegalStateException ex) {
            // 防止重新定向错误
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            ConnectionManager.close(conn);
        }
    }

    /**
     * 二进制处理一次显示方式，系统上传临时文件保存在临时目录中，显示一次后即删除
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showFileContent(ServletContext application, HttpServletRequest request,
                                HttpServletResponse response) {
        // Serves a one-time temporary upload. "fn" names a file stored as "_" plus that name
        // inside the "temp" folder under the real path of the configured application URL. A blank
        // name, an unresolvable folder, a path outside that folder or a missing file ends the call
        // with no output; otherwise the file is streamed as an image and deleted afterwards.
        String dir = Configuration.getInstance().getAppUrl();
        String fileName = request.getParameter("fn");
        String contentType = "image/*";
        File tempFile = null;
        if (StringTools.isBlankStr(fileName)) {
            return;
        }
        dir = application.getRealPath(dir);
        if (dir == null) {
            return;
        }
        // The separator is added so the path is built inside the folder: "/web/app" becomes
        // "/web/app/", and fn "a.png" maps to "/web/app/temp/_a.png".
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        tempFile = new File(dir + "temp" + File.separator + "_" + fileName);
        // Canonical comparison rejects names that climb out of the temp folder: fn "/../../x"
        // gives "temp/_/../../x", which resolves outside it.
        if (!isWithinFolder(new File(dir + "temp"), tempFile)) {
            return;
        }
        if (!tempFile.exists()) {
            return;
        }
        try {
            Tools.checkParameter(request); // 检查URL中有无非法的参数
            // Copies in 0x60000-byte (384 KB) blocks.
            byte bt[] = new byte[0x60000];
            int readLength = 0;
            // 默认按image类型显示
            response.setContentType(contentType);
            ServletOutputStream stream = response.getOutputStream();
            InputStream in = new FileInputStream(dir + "temp" + File.separator + "_" + fileName);
            try {
                while (readLength != -1) {
                    readLength = in.read(bt);
                    if (readLength != -1) {
                        stream.write(bt, 0, readLength);
                    }
                }
            } finally {
                in.close();
            }
            stream.flush();
            stream.close();
        } catch (java.net.SocketException ex) { // 用户终止客户端情况，不异常
        } catch (IllegalStateException ex) {
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The file is deleted in finally, so it is gone after one request even when streaming
            // or the parameter check failed.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * 上传文件
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return UpLoadResult
     */
    public UpLoadResult uploadFile(ServletContext application, HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
        // Saves uploaded files into the web folder named by "upFileURLdefine", each under a new
        // GUID name with its original extension and the UpLoadResult.TEMP_PREFIX prefix, and
        // reports them in one file-list string. "remainCount" caps how many files are saved; a
        // missing or non-numeric value, or any value below -1, means -1, which is no limit. A
        // request without files returns null, and a missing folder returns code -1.
        FileUpLoad ful = new FileUpLoad(request);
        UpRequest upRequest = null;
        UpLoadResult ur = null;
        FileOutputStream file = null;
        String saveUrl = null; // 与当前Web应用程序的相对地址
        String dir = null; // 物理存储地址
        StringBuffer addFileList = new StringBuffer();
        String callWin = null; // 回调的父窗口名称
        Operator user = null;
        HttpSession session = request.getSession();
        int addedCount = 0;
        int remainCount = -1;
        upRequest = ful.getRequest();
        try {
            remainCount = Integer.parseInt(upRequest.getParameter("remainCount"), 10);
        } catch (Exception ex) {
        }
        if (session != null) {
            user = (Operator) session.getAttribute("user_Info");
        }
        // Returns null rather than a result object when the request carries no file.
        if (ful.fileCount() == 0) { //没有上传任务
            return null;
        }
        ur = new UpLoadResult();
        if (remainCount < -1) {
            remainCount = -1;
        }
        saveUrl = upRequest.getParameter("upFileURLdefine");
        callWin = upRequest.getParameter("clallwin");
        ur.setCallWindow(callWin);
        ur.setComponentName(upRequest.getParameter("componentName"));
        dir = application.getRealPath(saveUrl);
        // The folder must already exist; it is never created here.
        if (!(new File(dir)).exists()) {
            ur.setCode(-1);
            ur.setMessage("上载目录不存在");
            return ur;
        }
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        try {
            for (int i = 0; i < ful.fileCount(); i++) {
                UpFile uf = ful.getFiles().getUpFile(i);
                String fileName = null;
                // 有可能没有选择文件
                byte[] bts = uf.getBytes();
                // The limit is checked before the empty check, and empty parts are skipped without
                // being counted, so remainCount 2 with three non-empty files saves the first two.
                if (remainCount != -1 && addedCount >= remainCount) {
                    break;
                }
                if (bts == null || bts.length == 0) {
                    continue;
                }
                fileName = new GUID().toString();
                String ext = uf.getFileExtName().toLowerCase();
                // A lowercased extension matching Tools.SCRIPT_EXTENSIONS aborts the rest of the
                // batch. Files saved before it stay on disk, the list is not set, and the result
                // carries code -1 with the message.
                if (ext.matches(Tools.SCRIPT_EXTENSIONS)) {
                    throw new Exception("上载了非法类型的文件");
                }
                if (!StringTools.isBlankStr(uf.getFileExtName())) {
                    fileName = fileName + "." + uf.getFileExtName();
                }
                file = new FileOutputStream(dir + UpLoadResult.TEMP_PREFIX +
                                            fileName);
                file.write(bts);
                file.close();
                // Entries are separated by the text \r\n\r\n and fields by \r\n, written as escape
                // sequences rather than control characters, for use inside JavaScript. An entry
                // reads: original name, \r\n, link, size, content type, and the uploader's user id
                // or "Anonymous", e.g. "a.png\r\n/up/<guid>.png,1024,image/png,Anonymous".
                if (addFileList.length() > 0) {
                    addFileList.append("\\r\\n\\r\\n"); //JS中使用
                }
                // 按照 中文 \r\n 物理文件名\r\n链接 文件大小 类型 用户名
                addFileList.append(uf.getFileName() + "\\r\\n"); // 本地文件名,JS中使用
                // The link is saveUrl joined by one slash to the GUID name, without TEMP_PREFIX,
                // which only the file on disk carries.
                addFileList.append(saveUrl + (saveUrl.endsWith("/") ? "" : "/") + fileName);
                if (uf.getBytes() != null) {
                    addFileList.append("," + uf.getBytes().length); // 文件大小
                } else {
                    addFileList.append(",-1");
                }
                addFileList.append("," + StringTools.ifNull(uf.getContentType())); // 文件类型
                if (user != null) {
                    addFileList.append("," + user.getUserId()); // 上传人用户名
                } else {
                    addFileList.append(",Anonymous");
                }
                addedCount++;
            }
            ur.setFileList(addFileList.toString());
            if (addFileList.length() != 0) {
                ur.setMessage("文件上传成功");
            } else {
                ur.setMessage("上载文件为空");
            }
        } catch (Exception ex) {
            ur.setCode(-1);
            ur.setMessage(ex.getMessage());
            ex.printStackTrace();
        }
        return ur;
    }

    /**
     * 按照从SmartCMS取得的模板，回填PDF表单
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showPdfFile(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
            Exception {
        // Fills the AcroForm fields of a PDF prepared for the template and sends it as an
        // attachment named after the template. The PDF is "template/<temp_Id>.pdf" beside the
        // requested URI's folder: URI "/x/form/view" and template 12 give the real path of
        // "/x/form" plus "template/12.pdf". Data come from UserDataManager with edit type 1 and
        // the request query string, and form and session values are then merged in.
        Connection conn = null;
        HashMap result = null;
        I_TemplatePara para = null;
        Template template = null;
        String queryString = request.getParameter("querystring");
        int stateCode = 0;
        UserDataManager udm = null;
        String pdfFile = null;
        template = getTemplate(request);
        stateCode = validTemplate(request, template);
        try {
            Tools.checkParameter(request); // 检查URL中有无非法的参数
            if (stateCode != 0) {
                request.setAttribute("message", getErrorMessage(stateCode));
                request.getRequestDispatcher("message.jsp").forward(request, response);
            } else {
                String pdfFileUrl = request.getRequestURI();
                int pos = pdfFileUrl.lastIndexOf("/");
                pdfFile = application.getRealPath(pdfFileUrl.substring(0, pos));
                if (!pdfFile.endsWith(File.separator)) {
                    pdfFile = pdfFile + File.separator;
                }
                pdfFile = pdfFile + "template" + File.separator + template.getTemp_Id() + ".pdf";
                File pdf = new File(pdfFile);
                // A missing PDF shows a message page instead of failing.
                if (!pdf.exists()) {
                    request.setAttribute("message", "PDF模板文件[" + template.getTemp_Id() + ".pdf]不存在");
                    request.getRequestDispatcher("message.jsp").forward(request, response);
                    return;
                }
                para = Tools.getTemplatePara(template, false);
                para.setEditType(1);
                para.setQueryString(queryString);
                conn = TemplateEngine.getConnection(template);
                udm = UserDataManager.getInstance();
                udm.setConnection(conn);
                result = udm.getResult(para);
                getXmlNotFromField(template, new RequestObject(request), result, 1);
                response.setContentType("application/pdf");
                response.addHeader("Content-Disposition",
                                   "attachment; filename=\"" + StringTools.u2a(template.getTemplateName()) + ".pdf\"");
                ServletOutputStream out = response.getOutputStream();
                String pdfFonts = template.getVariable("pdfFonts"); // 字体文件，未设置时用亚洲字体包中的字体
                // The template's "pdfFonts" file is embedded with Identity-H encoding; without it,
                // the Asian font from the iText font package is used unembedded.
                BaseFont font = pdfFonts != null ? BaseFont.createFont(pdfFonts, BaseFont.IDENTITY_H, BaseFont.EMBEDDED)
                        : BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
                PdfReader reader = new PdfReader(pdfFile);
                PdfStamper stamper = new PdfStamper(reader, out);
                AcroFields acroFields = stamper.getAcroFields();
                Map map = acroFields.getFields();
                if (map != null) {
                    Iterator iter = map.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        // Each PDF field is matched to a template field by name, and its value is
                        // looked up under that field's alias with dots replaced by underscores,
                        // e.g. "t.name" becomes "t_name", the same key getXmlNotFromField writes.
                        // Fields without a match or without a value stay untouched.
                        TemplateField field = template.getFieldByName(key, true);
                        if (field == null) {
                            continue;
                        }
                        FieldDataTypeValue value = (FieldDataTypeValue) result.get(field.getFieldAlias().
                                replace('.', '_'));
                        if (value != null) {
                            // Setting the text font before the value lets Chinese text render in
                            // the field.
                            acroFields.setFieldProperty(key, "textfont", font, null); // 支持中文
                            acroFields.setField(key, field.getFieldValueByString(value));
                        }
                    }
                }
                // Flattening turns the filled fields into fixed page content so the PDF sent is
                // not editable. It must be set before close, which writes the document to the
                // response.
                stamper.setFormFlattening(true);
                stamper.close();
                out.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", ex.getMessage());
            request.getRequestDispatcher("message.jsp").forward(request, response);
        } finally {
            ConnectionManager.close(conn);
        }
    }

    /**
     * 取得通用节点内容
     * @param request HttpServletRequest
     * @return String
     */
    public static String getCommonCode(HttpServletRequest request) {
        // Returns "Code,ItemName" lines of common code items joined by CRLF, filtered by "id",
        // "code" or both; with neither it returns "". With both, the filter is "where id=? and
        // Code=?". A non-numeric id or a database error is printed, and the lines collected so far
        // are returned, which is empty when the query failed.
        StringBuffer sb = new StringBuffer();
        String id = request.getParameter("id");
        String code = request.getParameter("code");
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement smt = null;
        String sql = "select Code,ItemName from CommonCodeItem_sys";
        if (id == null && code == null) {
            return "";
        }
        if (id != null) {
            sql = sql + " where id=?";
        }
        if (code != null) {
            sql = sql + (sql.indexOf(" where ") != -1 ? " and " : " where ") +
                    "Code=?";
        }
        try {
            Tools.checkParameter(request);
            conn = ConnectionManager.getInstance().getConnection();
            smt = conn.prepareStatement(sql);
            // The bind index follows the order in which the clauses were added.
            int index = 1;
            if (id != null) {
                smt.setLong(index++, Long.parseLong(id.trim()));
            }
            if (code != null) {
                smt.setString(index++, code);
            }
            rs = smt.executeQuery();
            while (rs.next()) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(rs.getString("Code")).append(",").append(rs.getString("ItemName"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            ConnectionManager.close(conn);
        }
        return sb.toString();
    }

    /**
     * 代码编辑部件辅助录入方式(sinc/formcode.js)的代码项(getformcode.jsp)：tid为模板Id，cid为部件的页面元素名，
     * 返回"代码,名称"行；模板不能访问或不是代码编辑部件时为空
     */
    public String getComponentCode(HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        String cid = request.getParameter("cid");
        Connection conn = null;
        try {
            Tools.checkParameter(request);
            // A missing or non-numeric "tid" ends in the catch, so the result is "".
            Template template = getTemplate(Integer.parseInt(request.getParameter("tid").trim()));
            ComponentData cd = template == null ? null : template.getComponent(cid);
            // The component data must name CodeEditListComponent exactly after trimming, and the
            // template must pass validTemplate; otherwise the result is "".
            if (cd == null || !CodeEditListComponent.class.getName().equals(StringTools.ifNull(cd.getClassName()).trim())
                    || validTemplate(request, template) != 0) {
                return "";
            }
            // A fresh component gets its own parameter object, not the one in the request, and a
            // connection from the template's data source that is closed at the end.
            CodeEditListComponent component = new CodeEditListComponent();
            component.setTemplatePara(Tools.getTemplatePara(template, false), null);
            component.setName(cid);
            component.setCnName(cd.getName());
            conn = getConnection(template);
            component.setConnection(conn);
            // The component's attribute text is parsed here and passed in with the request; each
            // returned pair becomes one "code,name" line.
            String[][] values = component.getPureCode(new ComponentParser().parseAttribute(cd.getAttr()), request, cd);
            for (int i = 0; values != null && i < values.length; i++) {
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(values[i][0]).append(",").append(values[i][1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(conn);
        }
        return sb.toString();
    }

    /**
     * 根据提交的请求信息，生成可预览的XML数据,已废弃
     * @param template Template
     * @param result HashMap
     * @param values HashMap
     */
    public static void getFormValueFromMap(Template template, HashMap result, HashMap values) {
        // Collects submitted values for unbound fields whose alias starts with "form." in any
        // case: alias "form.title" reads values.get("title") and stores it as a string value under
        // "form_title". A repeated alias is handled once, a missing value adds nothing, and bound
        // fields (id above 0) or fields without a control name are skipped.
        String dataFromName = null;
        TemplateField theField = null;
        Hashtable virtualTable = new Hashtable();
        for (int i = 0; i < template.length(); i++) {
            theField = template.get(i);
            String fieldAlias = theField.getFieldAlias().trim(); // 别名
            if (!virtualTable.containsKey(fieldAlias)) {
                virtualTable.put(fieldAlias, "");
                if (theField.getField_Id() <= 0 && !theField.getFormCtrlName().equals("") && !fieldAlias.equals("")) {
                    String bindAlias = fieldAlias.replace('.', '_');
                    int pos = fieldAlias.indexOf(".");
                    if (pos >= 0) {
                        String dataFromType = fieldAlias.substring(0, pos).toLowerCase();
                        if (dataFromType.equals("form")) { // 用户提交的数据
                            dataFromName = fieldAlias.substring(pos + 1);
                            String theValue = (String) values.get(dataFromName);
                            if (theValue != null) {
                                FieldDataTypeValue fdt = new FieldDataTypeValue();
                                fdt.setDataType(2); // 统一转为字符串
                                fdt.setValue(theValue);
                                result.put(bindAlias, fdt);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据提交的请求信息，生成可预览的XML数据
     * @param template Template
     * @param request I_ValuesObject
     * @param result HashMap
     * @param editType int
     */
    public static void getXmlNotFromField(Template template, I_ValuesObject request, HashMap result, int editType) {
        // Adds values of unbound fields whose alias starts with "form." or "session." to result.
        // The key is the main alias with dots turned into underscores, plus "_code" for code
        // items. Model access ('m') or edit type 0 reads the add alias and add field id instead,
        // but the key still comes from the main alias.
        TemplateField theField = null;
        HttpSession session = null;
        Hashtable virtualTable = new Hashtable();
        int fieldId = -1;
        int source = 1; // 0是从别名（追加用），1是从主别名取值
        if (template.getAccessMethod() == 'm' || editType == 0) {
            source = 0;
        }
        if (request.getType() == 1) { // HttpServletRequest
            // Only an HTTP request provides a session, and getSession(false) does not create one,
            // so session fields are skipped for other value objects and for requests without a
            // session.
            session = (((HttpServletRequest) request.getValueObject()).getSession(false));
        }
        for (int i = 0; i < template.length(); i++) {
            theField = template.get(i);
            String fieldAlias = null;
            if (source == 0) {
                fieldAlias = theField.getAddFieldAlias().trim(); // 追加别名
                fieldId = theField.getAddField_Id();
            } else {
                fieldAlias = theField.getFieldAlias().trim(); // 别名
                fieldId = theField.getField_Id();
            }
            if (fieldId <= 0 && !theField.getFormCtrlName().equals("") && !fieldAlias.equals("")) {
                String bindAlias = theField.getFieldAlias().replace('.', '_');
                if (theField.isCodeItem()) {
                    bindAlias = bindAlias + "_code";
                }
                // The first field bound to a key wins. Later ones are skipped and, in debug mode
                // when main aliases are read, logged.
                if (virtualTable.containsKey(bindAlias)) {
                    if (Configuration.getInstance().isDebug() && source == 1) {
                        System.out.println("Log:模板[ID:" + template.getTemp_Id() + "]多个字段重复绑定" +
                                bindAlias.replace('_', '.') + ",可能会导致数据错误");
                    }
                } else {
                    virtualTable.put(bindAlias, "");
                    int pos = fieldAlias.indexOf(".");
                    if (pos >= 0) {
                        String dataFromType = fieldAlias.substring(0, pos).toLowerCase();
                        if (dataFromType.equals("form")) { // 用户提交的数据
                            // Values containing '<' or '>' are converted to HTML text before
                            // storing. A field with float precision above 0 gets type 256 instead
                            // of 2, so "form.amount" with precision 2 and input "3.5" stores
                            // "form_amount" as type 256 with value "3.5".
                            String theValue = StringTools.getFormValue(request, fieldAlias, theField.geDataFormat());
                            if (theValue != null && (theValue.indexOf("<") != -1 || theValue.indexOf(">") != -1)) {
                                theValue = StringTools.toHtmlString(theValue);
                            }
                            if (theValue != null) {
                                FieldDataTypeValue fdt = new FieldDataTypeValue();
                                if (theField.getFolatPrecision() > 0) {
                                    fdt.setDataType(256); // 统一转为字符串，但需要区分是否为浮点数
                                } else {
                                    fdt.setDataType(2); // 统一转为字符串
                                }
                                fdt.setValue(theValue);
                                result.put(bindAlias, fdt);
                            }
                        } else if (dataFromType.equals("session") && session != null) {
                            String theValue = null;
                            // Session values are read only while a "user_Info" operator is logged
                            // in.
                            Operator user = (Operator) session.getAttribute("user_Info");
                            if (user != null) {
                                theValue = StringTools.getSessionValue((HttpServletRequest) request.getValueObject(), fieldAlias); // 值
                                if (theValue != null) {
                                    FieldDataTypeValue fdt = new FieldDataTypeValue();
                                    fdt.setDataType(2); // 统一转为字符串
                                    fdt.setValue(theValue);
                                    result.put(bindAlias, fdt);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否存在关键信息
     *
     * @param request HttpServletRequest
     * @return String
     */
    public String isUniqueRecord(HttpServletRequest request) {
        // Checks whether value "v" of field "fid" in template "tid" already exists. "tid" and
        // "fid" are parsed before the try, so non-numeric ids throw NumberFormatException to the
        // caller; other failures return the exception message. The field rule is read through the
        // engine's template config. The data check uses the template's own data source when it
        // names one, otherwise the same connection.
        String tId = request.getParameter("tid");
        String fId = request.getParameter("fid");
        String value = request.getParameter("v");
        int tempId = Integer.parseInt(tId);
        int fieldId = Integer.parseInt(fId);
        Connection conn = null;
        Connection dataConn = null;
        boolean isCreateNewConn = false;
        try {
            Tools.checkParameter(request); // 检查URL中有无非法的参数
            if (tempConfig != null) {
                conn = ConnectionManager.getInstance().getConnection(tempConfig);
            } else {
                conn = ConnectionManager.getInstance().getConnection();
            }
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            UniqueFieldBean bean = tm.getUniqueFieldBean(tempId, fieldId);
            // A missing rule returns a message text rather than throwing.
            if (bean == null) {
                return "字段信息定义错误";
            }
            Template template = getTemplate(Integer.parseInt(tId));
            if (template.getVariable("dbconfig") != null) {
                dataConn = TemplateEngine.getConnection(template);
                isCreateNewConn = true;
            } else {
                dataConn = conn;
            }
            UserDataManager udm = UserDataManager.getInsByTemplate(template);
            udm.setConnection(dataConn);
            return udm.returnUniqueRecord(bean, value.trim());
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } finally {
            // The template-config connection is always closed. The data connection is closed only
            // when it was opened separately, since otherwise it is the same object.
            ConnectionManager.close(conn);
            if (isCreateNewConn) {
                ConnectionManager.close(dataConn);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and links, so "/data/att/../x" is outside
     * "/data/att". The separator added to the base makes "/data/attic/f" fail for base
     * "/data/att", and it also means the base folder itself does not count as inside. Any
     * IOException counts as outside.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Fixed sample text used only by testOutput.
     */
    private Object getSampleText() {
        return "测试的中文";
    }

    private Object getSampleBytes() {
        return new byte[] {
                0x30, 0x31, 0x32, 0x33, 0x34};
    }

    /**
     * Writes each sample through the JSP writer, using print for byte arrays and println for
     * strings; print(Object) writes String.valueOf of the array object.
     */
    public void testOutput(JspWriter out) throws Exception {
        Object[] value = new Object[2];
        value[0] = getSampleText();
        value[1] = getSampleBytes();
        for (int i = 0; i < value.length; i++) {
            if (value[i] instanceof byte[]) {
                out.print(value[i]);
            } else if (value[i] instanceof String) {
                out.println(value[i]);
            }
        }
    }

    /**
     * 根据模板导出PDF
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void createPdfByTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Renders a display template (access method 'v', version 3.0 or later) to HTML and
        // converts it with ITextRenderer into a PDF download. Access failures and template errors
        // both forward to message.jsp. A template without "<body" only logs, leaving the response
        // empty.
        Connection conn = null;
        // 需要导出为PDF的必须是表单模式，且模板版本必须为满足的版本
        Template template = getTemplate(request);
        int stateCode = validTemplate(request, template);
        String msg = null;
        try {
            Tools.checkParameter(request); // 检查URL中有无非法的参数
            if (stateCode == 0) {
                if (template == null) {
                    msg = ErrorMessage[1];
                } else if (template.isEmptyContent()) {
                    msg = ErrorMessage[4];
                } else if (template.getVersion() < 3.0) {
                    msg = "不支持的输出格式，重新编译当前模板";
                }
                if (template.getAccessMethod() != 'v') {
                    msg = "当前模板内容输出只能是显示模板";
                }
                if (template.getVersion() < 3.0) {
                    msg = "不支持的输出格式，重新编译当前模板";
                }
                // Any message from the template checks turns the state into -1, so the forward
                // below shows it.
                if (msg != null) {
                    stateCode = -1;
                }
            } else {
                msg = getErrorMessage(stateCode);
            }
            if (stateCode != 0) {
                request.setAttribute("message", msg);
                request.getRequestDispatcher("message.jsp").forward(request, response);
            } else {
                OutputParser parser = new OutputParser(template, 1);
                Writer writer = new StringWriter();
                String queryString = request.getParameter("querystring");
                if (queryString != null && !queryString.trim().equals("")) {
                    parser.setQueryString(queryString);
                }
                try {
                    conn = TemplateEngine.getConnection(template);
                    parser.setConnection(conn);
                    // "SHOW_PDF" is set before init so the parser and its components can tell they
                    // are rendering for PDF.
                    request.setAttribute("SHOW_PDF", "1");
                    parser.init(request.getSession().getServletContext(), request, null, 0);
                    parser.showHTML(writer, contnetEncoding, null);
                } catch (Exception ex) {
                    throw ex;
                } finally {
                    TemplateEngine.closeConnection(conn);
                }
                String html = writer.toString();
                String lowerHtml=html.toLowerCase();
                // Tag positions are searched in a lowercased copy so that "<BODY" and "<body" both
                // match.
                int bodyPos = lowerHtml.indexOf("<body");
                int styleStart = lowerHtml.indexOf("<style");
                int styleEnd = lowerHtml.indexOf("</style");
                if (bodyPos == -1) {
                    System.out.println("PDF导出，模板[ID" + template.getTemp_Id() + "]缺少<body>");
                } else {
                    // CSS内容及后面部分
                    String styleBlock = (styleStart > 0 && styleEnd > 0)?("<style"+html.substring(styleStart + 6, styleEnd) + "</style>"):"";
                    // Everything before the body, including the original head, is dropped and
                    // replaced by an empty head before tidying to XHTML. The head is then rebuilt
                    // with a default body font and the saved style.
                    html = "<html><head></head>" + html.substring(bodyPos);
                    String xhtml = net.sylaria.util.Tools.doTidy(html);
                    xhtml = "<html><head><style>body{font-family:'SimSun';font-size:11px}</style>" + styleBlock +
                            "</head>" + xhtml.substring(xhtml.indexOf("<body"));
                    // 处理内容
                    xhtml = xhtml.replaceAll("&nbsp;", "&#160;");
                    response.setContentType("application/pdf");
                    response.addHeader("Content-Disposition",
                                       "attachment; filename=\"" + StringTools.u2a(template.getTemplateName()) + ".pdf" +
                                       "\"");
                    ServletOutputStream out = response.getOutputStream();
                    ITextRenderer renderer = new ITextRenderer();
                    renderer.setDocumentFromString(xhtml);
                    ITextFontResolver fontResolver = renderer.getFontResolver();
                    String pdfFonts = template.getVariable("pdfFonts"); // 字体文件
                    if (pdfFonts == null) {
                        // Without a template "pdfFonts" variable, a fixed font file path is used.
                        // Either font is registered with Identity-H encoding and not embedded.
                        pdfFonts = "C:/Windows/Fonts/SIMSUN.TTC";
                    }
                    fontResolver.addFont(pdfFonts,
                                         BaseFont.IDENTITY_H, // ENCODING
                                         BaseFont.NOT_EMBEDDED);
                    renderer.layout();// 这里需要调用两次
                    String urlPrefix = request.getScheme() + "://" + request.getServerName() +
                            (request.getServerPort() == 80 ? "" : (":" + request.getServerPort())) +
                            request.getContextPath(); // 当前应用的独立URL
                    renderer.getSharedContext().setBaseURL(urlPrefix);
                    renderer.layout();// 这里需要调用两次
                    renderer.createPDF(out);
                    out.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", ex.getMessage());
            request.getRequestDispatcher("message.jsp").forward(request, response);
        } finally {
            ConnectionManager.close(conn);
        }
    }
}
