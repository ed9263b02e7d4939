/*
 * Serves the data requests behind template pages: it saves, adds and deletes form records, deletes
 * rows by key list or by condition, returns a record as XML, removes temporary uploads, builds an
 * image script and runs list queries. Most entry points read request parameters, load the template
 * named by temp_Id and validate it with the template engine. They then open a data connection from
 * the template and, where definitions are needed, a separate definition connection. postData and
 * deleteByQuery run their writes in one transaction that is rolled back on any exception, and the
 * page content cache is cleared after successful changes. Results go back as request attributes, a
 * forward to message.jsp, or a returned string or object.
 */
package net.gartania.engine;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.MultiObjectCache;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 数据引擎：处理模板表单提交的数据(增加、修改、删除)，以及记录XML、按条件删除、上传文件清理、
 * 图片字段脚本和系统查询等页面的数据请求。
 */
public class DataEngine {

    /**
     * Default instance, used when no configuration file is named; its tempConfig and dataConfig
     * stay null, so it works on the default connections.
     */
    private static DataEngine dataEngine = new DataEngine();

    /**
     * Read once at construction; refresh() must be called to pick up a changed configuration,
     * because postData, query and the XML header all use this value.
     */
    private String contentEncoding = Configuration.getInstance().getContentEncoding();
    /**
     * Configuration for template definitions; null or the default config file name makes
     * getDefineConnection return the default connection.
     */
    private String tempConfig = null;
    /**
     * Data source configuration used by getImageJs and the object cache; kept null when it equals
     * the default config file, so the default connection is used.
     */
    private String dataConfig = null;

    private DataEngine() {}

    /**
     * Dropping a dataConfig equal to the default file name keeps a single rule for the other
     * methods: null means default.
     */
    private DataEngine(String tempConfig, String dataConfig) {
        this.tempConfig = tempConfig;
        if (dataConfig != null && !Configuration.CONFIG_FILE.equals(dataConfig)) {
            this.dataConfig = dataConfig;
        }
    }

    public static DataEngine getInstance() {
        return dataEngine;
    }

    /**
     * Returns the engine cached under configFile and creates it on first use; a null configFile is
     * keyed as the default config file. The second lookup inside the lock on the shared cache
     * stops two threads from both creating and storing an engine for the same key.
     * dataSourceConfFile only counts when the engine is first created; later calls get the cached
     * engine whatever data source they pass.
     */
    public static DataEngine getInstance(String configFile, String dataSourceConfFile) {
        MultiObjectCache mCache = MultiObjectCache.getInstance();
        if (configFile == null) {
            configFile = Configuration.CONFIG_FILE;
        }
        DataEngine dEngine = mCache.getDataEngine(configFile);
        if (dEngine == null) {
            synchronized (mCache) {
                dEngine = mCache.getDataEngine(configFile);
                if (dEngine == null) {
                    dEngine = new DataEngine(configFile, dataSourceConfFile);
                    mCache.putDataEngine(configFile, dEngine);
                }
            }
        }
        return dEngine;
    }

    /**
     * 配置文件切换后重新读取配置
     */
    public void refresh() {
        this.contentEncoding = Configuration.getInstance().getContentEncoding();
    }

    /**
     * 取得请求中temp_Id对应的模板
     */
    private Template getTemplate(I_ValuesObject values) {
        // A missing or non-numeric temp_Id leaves -1, and the cache is asked for that id; every
        // caller in this class passes the result to validTemplate.
        int temp_Id = -1;
        try {
            temp_Id = Integer.parseInt(values.getParameter("temp_Id").trim(), 10);
        } catch (Exception e) {
        }
        return ObjectCache.getInstance(this.tempConfig, this.dataConfig).getTemplate(new Integer(temp_Id));
    }

    /**
     * 取得模板定义所在数据库的连接
     */
    private Connection getDefineConnection() throws Exception {
        // A named, non-default template configuration gets its own connection; otherwise the
        // default connection is returned. Callers close it themselves.
        if (this.tempConfig != null && !Configuration.CONFIG_FILE.equals(this.tempConfig)) {
            return ConnectionManager.getInstance().getConnection(this.tempConfig);
        }
        return ConnectionManager.getInstance().getConnection();
    }

    /**
     * 读取记录用的模板运行参数：编辑状态、请求中的查询条件(querystring)及模板的行权限条件
     */
    private I_TemplatePara getQueryPara(Template template, I_ValuesObject values, HttpServletRequest request,
            int editType) throws Exception {
        // The false flag is used for reading; postData passes true. querystring is applied only
        // when not blank, so an empty value leaves the para's query string untouched.
        I_TemplatePara para = Tools.getTemplatePara(template, false);
        para.setEditType(editType);
        String queryString = request.getParameter("querystring");
        if (!StringTools.isBlankStr(queryString)) {
            para.setQueryString(queryString);
        }
        // A null limit condition leaves the para without a row limit.
        String limitCondition = Tools.getLimitCondition(template, values, false, template.getTemp_Id());
        if (limitCondition != null) {
            para.setLimitCondition(limitCondition);
        }
        return para;
    }

    /**
     * 模板运行上下文：模板、连接、编码、请求参数(request)及权限对象(per_smartform_permit)，并设置到运行参数中
     */
    private TemplateContext createContext(ServletContext application, HttpServletRequest request,
            HttpServletResponse response, I_TemplatePara para, Template template, Connection conn,
            I_ValuesObject values) {
        // The permission object shares the data connection and para, and the para is pointed back
        // at this context so later steps can reach both.
        TemplateContext context = new TemplateContext(request, response, application, para);
        context.setTemplate(template);
        context.setConn(conn);
        context.setEncoding(contentEncoding);
        context.put("request", values);
        PermissionValid permit = new PermissionValid(request, response);
        permit.setConection(conn);
        permit.setTemplatePara(para);
        context.put("per_smartform_permit", permit);
        para.setTemplateContext(context);
        return context;
    }

    /**
     * 保存出错时回滚事务，模板提示信息(TemplateMessageException)以外的异常打印堆栈
     */
    private static void rollback(Connection conn, Exception ex) {
        // TemplateMessageException carries a message meant for the user, so only other exceptions
        // print a stack trace.
        if (!(ex instanceof TemplateMessageException)) {
            ex.printStackTrace();
        }
        // conn is null when the failure came before a connection was opened; a failing rollback is
        // ignored so the caller can still report the original error.
        if (conn != null) {
            try {
                conn.rollback();
            } catch (Exception ex1) {
            }
        }
    }

    /**
     * Dispatcher exceptions are printed and swallowed, so callers still return their own result
     * code after a failed forward.
     */
    private void forward(HttpServletRequest request, HttpServletResponse response, String url) {
        try {
            RequestDispatcher rd = request.getRequestDispatcher(url);
            rd.forward(request, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The attribute is set before forwarding so message.jsp can read it.
     */
    private void forwardMessage(HttpServletRequest request, HttpServletResponse response, String message) {
        request.setAttribute("message", message);
        forward(request, response, "message.jsp");
    }

    /**
     * 保存模板表单提交的数据(postdata.jsp)。action_Type为0增加、1修改、2删除，混合模板按各表的action_<表名>_user处理。
     * 结果通过message.jsp显示，请求属性message为提示信息，querystring为保存记录的条件。
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return int 0成功，-1失败
     */
    public int postData(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        FileUpLoad ful = null;
        UpRequest upRequest = null;
        Connection conn = null;
        Connection defConn = null;
        Template template = null;
        I_DataOperator operator = null;
        int actionType = 0;
        try {
            // Encoding must be set before any parameter is read, or the container decodes
            // parameters with its default; a failure here is ignored and the default stays.
            request.setCharacterEncoding(contentEncoding);
        } catch (Exception ex) {
        }
        try {
            String contentType = request.getContentType();
            // Multipart bodies are parsed by FileUpLoad, and its request wrapper then supplies
            // every parameter; ful stays null for ordinary posts.
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                ful = new FileUpLoad(request);
                upRequest = ful.getRequest();
            }
            I_ValuesObject values = upRequest != null ? upRequest : new RequestObject(request);
            template = getTemplate(values);
            int stateCode = TemplateEngine.getInstance().validTemplate(request, template);
            // A non-zero state code is turned into its message and shown before any connection is
            // opened.
            if (stateCode != 0) {
                forwardMessage(request, response, TemplateEngine.getInstance().getErrorMessage(stateCode));
                return -1;
            }
            if (upRequest == null) {
                // Parameter checking runs only on plain requests; multipart values come from the
                // upload wrapper instead.
                Tools.checkParameter(request);
            }
            // Mixed templates (access method 'm') read no action_Type and keep actionType 0; for
            // the others a missing or non-numeric value is reported as a parameter error.
            if (template.getAccessMethod() != 'm') {
                try {
                    actionType = Integer.parseInt(values.getParameter("action_Type").trim(), 10);
                } catch (Exception ex) {
                    throw new TemplateMessageException("模板提交类型参数错误！");
                }
            }
            conn = TemplateEngine.getConnection(template);
            // Definitions come from a separate connection when the template names a dbconfig
            // variable or this engine uses a non-default configuration; otherwise the data
            // connection doubles as definition connection, which finally relies on to avoid
            // closing it twice.
            if (template.getVariable("dbconfig") != null
                    || (this.tempConfig != null && !Configuration.CONFIG_FILE.equals(this.tempConfig))) {
                defConn = getDefineConnection();
            } else {
                defConn = conn;
            }
            // 每次提交生成新的表对象
            ResourceBuilder rb = new ResourceBuilder();
            TableObject[] tables = null;
            // Mixed templates and update or delete (actionType 1 or 2) load the full table
            // objects; only a plain add (actionType 0) uses the add definition.
            if (template.getAccessMethod() == 'm' || actionType != 0) {
                tables = rb.createTableObject(defConn, template.getTemp_Id(), true);
            } else {
                tables = rb.createAddTableObject(defConn, template.getTemp_Id(), true);
            }
            if (tables == null) {
                throw new TemplateMessageException("模板[ID:" + template.getTemp_Id() + "]没有定义需要保存的字段");
            }
            if (template.getAccessMethod() == 'm') {
                operator = new MixedEditDataObject(tables, template);
            } else {
                operator = new NormalEditDataObject(tables, template);
            }
            // Autocommit is turned off before any action or write, so the before action, the
            // operator, the components and the after action commit or roll back together.
            conn.setAutoCommit(false);

            // The true flag marks a submit; edit type folds delete into 1, so actions and
            // components see 0 only for add.
            I_TemplatePara para = Tools.getTemplatePara(template, true);
            para.setEditType(actionType == 0 ? 0 : 1);
            TemplateContext context = createContext(application, request, response, para, template, conn, values);
            context.setTables(tables);
            // Published under this name so code reached through the request during the save can
            // find the running parameters.
            request.setAttribute("__I_TemplatePara__", para);

            // 保存前动作
            doAction(request, template, context, 1);
            ((I_EditOperator) operator).setUploadObject(ful);
            // The upload object (null for plain posts) and the connection are handed over before
            // init, so init and doPost run inside the transaction.
            operator.setConnection(conn);
            operator.init(application, request, response);
            // Required fields are checked after init and before doPost, so a missing value ends in
            // rollback before doPost runs.
            checkMustInput(tables);
            operator.doPost(application, request, response);
            // 部件在数据保存后处理
            postComponents(application, request, response, template, para, ful, conn, para.getEditType());
            // 保存后动作
            doAction(request, template, context, 2);
            // Commit follows the after-save action; doAfterCommit runs after it and so lies
            // outside the rolled-back unit.
            conn.commit();
            ((I_EditOperator) operator).doAfterCommit();
            if (application != null) {
                // Clears cached page content after a change; skipped when no ServletContext is
                // given.
                ContentCache.removeCache(application);
            }
            // page_data, if set while saving, is a Vector of TableField system fields turned into
            // the querystring attribute; without it the querystring is empty.
            Vector sysFields = (Vector) request.getAttribute("page_data");
            String queryString = getRecordQueryString(sysFields);
            request.setAttribute("querystring", queryString);
            request.setAttribute("temp_Id", new Integer(template.getTemp_Id()));
            forwardMessage(request, response, actionType == 2 ? "数据删除成功" : "数据保存成功");
            return 0;
        } catch (Exception ex) {
            // Any failure, a template message included, rolls back. A null message becomes the
            // exception class name, and only non-template messages get the failure prefix.
            rollback(conn, ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ex.getClass().getName();
            }
            forwardMessage(request, response, (ex instanceof TemplateMessageException) ? msg : "数据保存失败：" + msg);
            return -1;
        } finally {
            // Autocommit is restored before the connection is closed, so the connection is handed
            // back in its usual mode.
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (Exception ex) {
                }
            }
            // defConn is closed here only when it is a separate connection; when it is conn, the
            // next close covers it.
            if (defConn != conn) {
                ConnectionManager.close(defConn);
            }
            ConnectionManager.close(conn);
        }
    }

    /**
     * 检查必须录入的字段：需要保存的表中，提交了值的必填字段不能为空
     */
    private void checkMustInput(TableObject[] tables) throws Exception {
        for (int i = 0; i < tables.length; i++) {
            // Tables being deleted (action type 2) and tables with state 0 or 9 are not checked.
            if (tables[i].getActionType() == 2 || tables[i].getState() == 0 || tables[i].getState() == 9) {
                continue;
            }
            for (int j = 0; j < tables[i].length(); j++) {
                TableField field = tables[i].get(j);
                // A field fails only when it is required, its status is not 0 and its value is
                // empty; the first such field stops the save with its display name.
                if (field.isMustInput() && field.getStatus() != 0 && field.isEmptyValue()) {
                    throw new TemplateMessageException("[" + field.getCnFieldName() + "]不能为空");
                }
            }
        }
    }

    /**
     * 执行模板定义的动作，type 1保存前，2保存后
     */
    private void doAction(HttpServletRequest request, Template template, TemplateContext context, int type)
            throws Exception {
        // Templates without an action class for this type skip the step. A return of -1 throws,
        // which in postData rolls back the whole save; the action's own message is used when it
        // has one.
        String actionClass = template.getActionClass(type);
        if (actionClass == null) {
            return;
        }
        I_TemplateAction action = Tools.getTemplateAction(request, actionClass, type);
        if (action.execute(context) == -1) {
            String msg = action.getErrorMessage();
            throw new TemplateMessageException(msg == null ? "模板动作执行失败" : msg);
        }
    }

    /**
     * 调用页面中部件的提交处理。编译页面中有部件标记(<%C_名称%>或<%=C_名称%>)时只处理标记的部件，否则处理全部部件。
     */
    private void postComponents(ServletContext application, HttpServletRequest request,
            HttpServletResponse response, Template template, I_TemplatePara para, FileUpLoad ful, Connection conn,
            int editType) throws Exception {
        Enumeration ids = template.getComponentIds();
        if (ids == null) {
            return;
        }
        // A null page is treated as empty, which holds no mark, so every component is posted.
        String page = template.getPageContent(editType);
        if (page == null) {
            page = "";
        }
        // Once either mark form appears anywhere, only components whose full mark (prefix, name,
        // suffix) is present are posted; with a page that marks only component a, component b is
        // skipped. With no mark at all every component is posted.
        boolean isMarked = page.indexOf(Template.COMPONENT_MARK_PREFIX) != -1 || page.indexOf(Template.COMPONENT_MARK_PREFIX1) != -1;
        while (ids.hasMoreElements()) {
            String name = (String) ids.nextElement();
            if (isMarked && page.indexOf(Template.COMPONENT_MARK_PREFIX + name + Template.COMPONENT_MARK_SUFFIX) == -1 && page.indexOf(Template.COMPONENT_MARK_PREFIX1 + name + Template.COMPONENT_MARK_SUFFIX) == -1) {
                continue;
            }
            ComponentData cd = template.getComponent(name);
            // Entries without a definition or class name are skipped rather than failing the save.
            if (cd == null || cd.getClassName() == null) {
                continue;
            }
            // A new instance is created by reflection on each submit; a class that cannot be
            // loaded throws and rolls back the save.
            I_Component component = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
            component.setTemplatePara(para, ful);
            component.setName(name);
            component.setCnName(cd.getName());
            component.setConnection(conn);
            if (cd.getAttr() != null) {
                // The second argument is true when debug mode is off.
                component.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
            }
            component.doPost(application, request, response);
        }
    }

    /**
     * 由保存后的系统字段生成记录的查询条件：alias.field=value，多个条件以@@连接
     */
    private String getRecordQueryString(Vector sysFields) {
        if (sysFields == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // done holds the alias.field names already written, so a field repeated in the vector
        // appears once.
        ArrayList done = new ArrayList();
        for (int i = 0; i < sysFields.size(); i++) {
            TableField field = (TableField) sysFields.get(i);
            if (field.getTableObject() == null) {
                continue;
            }
            String name = field.getTableObject().getAlias() + "." + field.getFieldName();
            if (done.contains(name)) {
                continue;
            }
            done.add(name);
            if (sb.length() > 0) {
                sb.append("@@");
            }
            sb.append(name).append("=");
            // Types 1 and 256 are written bare, others quoted with inner quotes doubled; fields
            // t.id (type 1, value 5) and t.name (another type, value O'Neil) give
            // t.id=5@@t.name='O''Neil'. getConditionValue reverses this quoting.
            if (field.getFieldType() == 1 || field.getFieldType() == 256) {
                sb.append(field.getFieldValue());
            } else {
                sb.append("'").append(field.getFieldValue().replaceAll("'", "''")).append("'");
            }
        }
        return sb.toString();
    }

    /**
     * 修改状态下记录的XML数据(getresult.jsp)
     */
    public String getResult(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        return getXmlResult(application, request, response, 1);
    }

    /**
     * 添加状态下记录的XML数据(getresultforadd.jsp)，使用模板的添加数据提取规则
     */
    public String getResultForAdd(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) {
        return getXmlResult(application, request, response, 0);
    }

    private String getXmlResult(ServletContext application, HttpServletRequest request,
            HttpServletResponse response, int editType) {
        // The declaration names the configured encoding, and the root element is always closed, so
        // callers get a whole document even on error.
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + contentEncoding + "\"?>\r\n<root>");
        Connection conn = null;
        Template template = getTemplate(new RequestObject(request));
        // Validation happens before the try, so an invalid template yields an Error element
        // without opening a connection.
        int stateCode = TemplateEngine.getInstance().validTemplate(request, template);
        try {
            if (stateCode != 0) {
                xml.append("<Error>").append(xmlText(TemplateEngine.getInstance().getErrorMessage(stateCode)))
                        .append("</Error>");
            } else {
                Tools.checkParameter(request);
                RequestObject values = new RequestObject(request);
                // editType is 1 for modify and 0 for add; the querystring and row limit added here
                // select the record.
                I_TemplatePara para = getQueryPara(template, values, request, editType);
                conn = TemplateEngine.getConnection(template);
                // Built directly rather than through createContext, so no permission object is
                // placed in this context.
                TemplateContext context = new TemplateContext(request, response, application, para);
                context.setTemplate(template);
                context.setConn(conn);
                context.put("request", values);
                para.setTemplateContext(context);
                UserDataManager udm = UserDataManager.getInsByTemplate(template);
                udm.setConnection(conn);
                // 添加状态下没有记录条件时不读取记录，同OutputParser
                String content = editType == 0 && StringTools.isBlankStr(para.getQueryString())
                        && StringTools.isBlankStr(para.getLimitCondition()) ? "" : udm.makeXmlResult(getDeptCode(request), para);
                // Content that already starts with an Error element is passed through; anything
                // else is wrapped in a record element.
                if (content.startsWith("<Error>")) {
                    xml.append(content);
                } else {
                    xml.append("<record>").append(content).append("</record>");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception text is escaped; a null message gives an empty Error element.
            xml.append("<Error>").append(xmlText(ex.getMessage())).append("</Error>");
        } finally {
            ConnectionManager.close(conn);
        }
        xml.append("</root>");
        return xml.toString();
    }

    private String getDeptCode(HttpServletRequest request) {
        // getSession(false) creates no session, so requests without a session or user get an empty
        // department code.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Operator opt = (Operator) session.getAttribute("user_Info");
            if (opt != null && opt.getUserOrgId() != null) {
                return opt.getUserOrgId();
            }
        }
        return "";
    }

    private static String xmlText(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first so the entities added for < and > are not escaped again; a<b&c
        // becomes a&lt;b&amp;c.
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * 按字段别名删除多行数据(deletelinedata.jsp)，参数temp_Id、fieldalias(alias.主键)、ids(如 1,2 或 'a','b')
     * @return int 0成功，-1失败
     */
    public int deleteLineData(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        Connection conn = null;
        Template template = getTemplate(new RequestObject(request));
        int stateCode = TemplateEngine.getInstance().validTemplate(request, template);
        // Unlike postData this method forwards nowhere; it only sets the message attribute and
        // leaves the response to the calling page.
        if (stateCode != 0) {
            request.setAttribute("message", TemplateEngine.getInstance().getErrorMessage(stateCode));
            return -1;
        }
        String fieldAlias = request.getParameter("fieldalias");
        String ids = request.getParameter("ids");
        try {
            // The alias must hold a dot (alias.field) and pass the keyword check before it reaches
            // the data manager.
            if (StringTools.isBlankStr(fieldAlias) || fieldAlias.indexOf(".") == -1) {
                throw new Exception("字段别名错误");
            }
            Tools.checkKeyword(fieldAlias);
            conn = TemplateEngine.getConnection(template);
            UserDataManager udm = UserDataManager.getInsByTemplate(template);
            udm.setConnection(conn);
            // A null ids parameter is passed as an empty string; the manager's state becomes the
            // return value, and only 0 clears the cache and reports success.
            int state = udm.delDataByFieldAlias(fieldAlias.trim(), ids == null ? "" : ids.trim());
            if (state == 0) {
                if (application != null) {
                    ContentCache.removeCache(application);
                }
                request.setAttribute("message", "数据删除成功");
            } else {
                request.setAttribute("message", "数据删除失败");
            }
            return state;
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "数据删除失败：" + ex.getMessage());
            return -1;
        } finally {
            ConnectionManager.close(conn);
        }
    }

    /**
     * 按条件删除数据(deletebyquery.jsp)。参数temp_Id，fieldalias(可选，alias.field，按该字段所在表删除)，
     * querystring(alias.field=value，以@@连接，须给出表的全部系统字段)。结果通过message.jsp显示。
     * @return int 0成功，-1失败
     */
    public int deleteByQuery(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        Connection conn = null;
        Connection defConn = null;
        Template template = getTemplate(new RequestObject(request));
        int stateCode = TemplateEngine.getInstance().validTemplate(request, template);
        if (stateCode != 0) {
            forwardMessage(request, response, TemplateEngine.getInstance().getErrorMessage(stateCode));
            return -1;
        }
        String fieldAlias = request.getParameter("fieldalias");
        String queryString = request.getParameter("querystring");
        try {
            // A blank querystring is refused, so no delete runs without a condition.
            if (StringTools.isBlankStr(queryString)) {
                throw new TemplateMessageException("没有指定删除条件");
            }
            String[] conditions = queryString.split("@@");
            for (int i = 0; i < conditions.length; i++) {
                // Each condition is checked in lower case, so the keyword check sees the same text
                // whatever case was sent.
                Tools.checkKeyword(conditions[i].toLowerCase());
            }
            conn = TemplateEngine.getConnection(template);
            defConn = getDefineConnection();
            TableObject[] tables = null;
            // With fieldalias only the table of that field is built; otherwise every table of the
            // template is built and each is then tested on its own.
            if (!StringTools.isBlankStr(fieldAlias)) {
                Tools.checkKeyword(fieldAlias);
                TemplateManager tm = TemplateManager.getInstance();
                tm.setConnection(defConn);
                tables = tm.makeSimpleTableObject(fieldAlias.trim());
            } else {
                tables = new ResourceBuilder().createTableObject(defConn, template.getTemp_Id(), true);
            }
            ArrayList usingTables = new ArrayList();
            for (int i = 0; tables != null && i < tables.length; i++) {
                if (tables[i] == null || tables[i].sysLength() == 0) {
                    continue;
                }
                boolean isAllSet = true;
                // A table qualifies only when every system field has a value in the conditions; a
                // table t with system fields id and ver and querystring t.id=3 is skipped. Values
                // found are set on the fields as they are matched.
                for (int k = 0; k < tables[i].sysLength(); k++) {
                    TableField field = tables[i].getSysField(k);
                    String value = getConditionValue(conditions, tables[i].getAlias() + "." + field.getFieldName());
                    if (value == null) {
                        isAllSet = false;
                        break;
                    }
                    field.setFieldValue(value);
                }
                if (isAllSet) {
                    // Marks the table for deletion (action type 2, state 1) before it goes to the
                    // data manager.
                    tables[i].setActionType(2);
                    tables[i].setState(1);
                    usingTables.add(tables[i]);
                }
            }
            // Reached when no table had all its system fields named, including when no table was
            // built.
            if (usingTables.size() == 0) {
                throw new TemplateMessageException("删除条件中没有完整的系统字段值");
            }
            // Autocommit is turned off only once the conditions are known to be complete, so all
            // deletes commit or roll back together.
            conn.setAutoCommit(false);
            UserDataManager udm = UserDataManager.getInsByTemplate(template);
            udm.setConnection(conn);
            Vector sysFields = new Vector();
            udm.deleteUserData((TableObject[]) usingTables.toArray(new TableObject[usingTables.size()]), sysFields);
            conn.commit();
            // System fields reported by the delete are exposed as page_data for the message page.
            if (sysFields.size() > 0) {
                request.setAttribute("page_data", sysFields);
            }
            if (application != null) {
                ContentCache.removeCache(application);
            }
            forwardMessage(request, response, "数据删除成功");
            return 0;
        } catch (Exception ex) {
            rollback(conn, ex);
            forwardMessage(request, response, (ex instanceof TemplateMessageException) ? ex.getMessage()
                    : "数据删除失败：" + ex.getMessage());
            return -1;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                } catch (Exception ex) {
                }
            }
            // Here the definition connection is always fetched on its own, so both connections are
            // closed.
            ConnectionManager.close(defConn);
            ConnectionManager.close(conn);
        }
    }

    /**
     * 在条件列表中查找 name=value 的值，去掉字符串值两端的单引号
     */
    private String getConditionValue(String[] conditions, String name) {
        for (int i = 0; i < conditions.length; i++) {
            int pos = conditions[i].indexOf("=");
            if (pos == -1) {
                continue;
            }
            // Names match ignoring case and surrounding spaces, and the first matching condition
            // wins; a condition without = is skipped.
            if (conditions[i].substring(0, pos).trim().equalsIgnoreCase(name)) {
                String value = conditions[i].substring(pos + 1).trim();
                // Only a value quoted at both ends loses its quotes and has doubled quotes
                // reduced: 'O''Neil' becomes O'Neil, 5 stays 5, and a lone ' is kept as it is.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replaceAll("''", "'");
                }
                return value;
            }
        }
        // null, not an empty string, marks a missing name, which deleteByQuery uses to tell an
        // absent field from an empty value.
        return null;
    }

    /**
     * 删除上传后尚未保存的临时文件(removeuploadfile.jsp)。参数upFileURLdefine(上传目录)、
     * fileName(文件链接，多个以逗号分隔)、componentName、clallwin。
     * @return UpLoadResult
     */
    public UpLoadResult removeUploadFile(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) {
        UpLoadResult ur = new UpLoadResult();
        // Component name, caller window and file list are copied into the result before any check,
        // so they are present in failure results too.
        ur.setComponentName(request.getParameter("componentName"));
        ur.setCallWindow(request.getParameter("clallwin"));
        String saveUrl = request.getParameter("upFileURLdefine");
        String fileNames = request.getParameter("fileName");
        ur.setFileList(fileNames == null ? "" : fileNames);
        if (StringTools.isBlankStr(saveUrl) || StringTools.isBlankStr(fileNames)) {
            ur.setCode(-1);
            ur.setMessage("没有指定需要删除的文件");
            return ur;
        }
        // getRealPath returns null when the container cannot map the path to a directory, which is
        // reported like a missing folder.
        String dir = application.getRealPath(saveUrl);
        if (dir == null || !(new File(dir)).exists()) {
            ur.setCode(-1);
            ur.setMessage("上载目录不存在");
            return ur;
        }
        int count = 0;
        // Names may be separated by commas or line breaks; empty pieces are skipped.
        String[] names = fileNames.split("[,\r\n]");
        try {
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                // Only the part after the last slash is kept, so a link such as /upload/a.jpg
                // names a.jpg in the upload directory.
                int pos = name.lastIndexOf("/");
                if (pos != -1) {
                    name = name.substring(pos + 1);
                }
                if (name.length() == 0) {
                    continue;
                }
                // The temporary prefix is added, so only the temporary copy of a file is targeted.
                File file = new File(dir, UpLoadResult.TEMP_PREFIX + name);
                // A file counts only when it resolves inside the upload directory, exists and is
                // deleted.
                if (isWithinFolder(new File(dir), file) && file.exists() && file.delete()) {
                    count++;
                }
            }
            // Code 0 is returned even when nothing was deleted; only the message tells the two
            // cases apart.
            ur.setCode(0);
            ur.setMessage(count > 0 ? "文件删除成功" : "文件不存在");
        } catch (Exception ex) {
            ex.printStackTrace();
            ur.setCode(-1);
            ur.setMessage(ex.getMessage());
        }
        return ur;
    }

    private static boolean isWithinFolder(File base, File target) {
        try {
            // Canonical paths resolve . and .. segments; the added separator keeps a sibling such
            // as /data/up2 from passing a base of /data/up. Any I/O error counts as outside.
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
     * 图片字段的脚本(getimagejs.jsp)：把图片元素imageid的src设为showbinarycontent.jsp的地址，字段没有内容时为空。
     * 参数querystring、fieldalias、imageid。
     */
    public String getImageJs(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
        String queryString = request.getParameter("querystring");
        String fieldAlias = request.getParameter("fieldalias");
        String imageId = request.getParameter("imageid");
        // imageId is written straight into the script as a variable name and element id, so only
        // identifier-like values are accepted; otherwise, or without a dotted fieldalias, the
        // result is empty.
        if (imageId == null || !imageId.matches("[A-Za-z_][A-Za-z_0-9\\-]*") || StringTools.isBlankStr(fieldAlias)
                || fieldAlias.indexOf(".") == -1) {
            return "";
        }
        String src = "";
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Tools.checkKeyword(fieldAlias);
            fieldAlias = fieldAlias.trim();
            String alias = fieldAlias.substring(0, fieldAlias.indexOf("."));
            // The alias before the dot is mapped to its table through the object cache; an unknown
            // alias or a blank querystring leaves src empty.
            String tableName = ObjectCache.getInstance(this.tempConfig, this.dataConfig).getTableNameByAlias(alias);
            if (tableName != null && !StringTools.isBlankStr(queryString)) {
                // Counts matching rows where the field is not null, so src is set only when the
                // record has content.
                StringBuffer sql = new StringBuffer("select count(*) from ").append(tableName).append(" ")
                        .append(alias).append(" where ").append(fieldAlias).append(" is not null");
                String[] conditions = queryString.split("@@");
                ArrayList values = new ArrayList();
                for (int i = 0; i < conditions.length; i++) {
                    // Only conditions on this alias are added; conditions on other tables are
                    // ignored.
                    if (!conditions[i].startsWith(alias + ".")) {
                        continue;
                    }
                    // A condition ending in ? or = carries no value, and the method returns an
                    // empty script at once; finally still closes resources.
                    if (conditions[i].endsWith("?") || conditions[i].endsWith("=")) {
                        return "";
                    }
                    Tools.checkKeyword(conditions[i].toLowerCase());
                    // A false result from appendCondition also ends with an empty script; the
                    // values it collects are bound below.
                    if (!Tools.appendCondition(sql.append(" and "), conditions[i], values)) {
                        return "";
                    }
                }
                // Data comes from the configured data source, or the default one when dataConfig
                // is null.
                if (this.dataConfig != null) {
                    conn = ConnectionManager.getInstance().getConnection(this.dataConfig);
                } else {
                    conn = ConnectionManager.getInstance().getConnection();
                }
                ps = conn.prepareStatement(sql.toString());
                for (int i = 0; i < values.size(); i++) {
                    ps.setString(i + 1, (String) values.get(i));
                }
                rs = ps.executeQuery();
                if (rs.next() && rs.getInt(1) > 0) {
                    // Both parameters are URL-encoded as UTF-8, whatever contentEncoding is.
                    src = "showbinarycontent.jsp?fieldalias=" + URLEncoder.encode(fieldAlias, "UTF-8")
                            + "&querystring=" + URLEncoder.encode(queryString, "UTF-8");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure leaves src empty, so the script still runs and clears the image source.
            src = "";
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(conn);
        }
        StringBuffer js = new StringBuffer();
        // The script looks the element up by id, falls back to document.all, and assigns src only
        // when an element was found.
        js.append("var __img_").append(imageId).append("=document.getElementById(\"").append(imageId)
                .append("\");\r\n");
        js.append("if(__img_").append(imageId).append("==null && document.all)__img_").append(imageId)
                .append("=document.all[\"").append(imageId).append("\"];\r\n");
        js.append("if(__img_").append(imageId).append("!=null)__img_").append(imageId).append(".src=\"")
                .append(src).append("\";\r\n");
        return js.toString();
    }

    /**
     * 系统查询结果(systemquery.jsp)
     */
    public ListResult doQuery(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // doQuery, doStatis and doPublishList all run the same query method and return the same
        // result.
        return query(application, request, response);
    }

    /**
     * 统计查询结果(systemstatis.jsp)，统计值在查询上下文的$count_<列序号>中
     */
    public ListResult doStatis(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return query(application, request, response);
    }

    /**
     * 发布列表(publishlist.jsp)
     */
    public ListResult doPublishList(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return query(application, request, response);
    }

    /**
     * 按查询模板关联的查询列表执行查询。查询条件来自查询表单，查询语句为模板的数据提取规则。
     * 请求属性：list_result(ListResult)、list_para(ListObjectPara)、list_context(QueryListContext)、template(Template)。
     */
    private ListResult query(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Connection conn = null;
        Connection defConn = null;
        try {
            // Encoding is set before RequestObject reads any parameter.
            request.setCharacterEncoding(contentEncoding);
        } catch (Exception ex) {
        }
        RequestObject values = new RequestObject(request);
        Template template = getTemplate(values);
        int stateCode = TemplateEngine.getInstance().validTemplate(request, template);
        // Unlike postData, validation errors and any later failure are thrown to the caller; only
        // the connections are cleaned up here.
        if (stateCode != 0) {
            throw new TemplateMessageException(TemplateEngine.getInstance().getErrorMessage(stateCode));
        }
        Tools.checkParameter(request);
        try {
            I_TemplatePara para = getQueryPara(template, values, request, 1);
            conn = TemplateEngine.getConnection(template);
            defConn = getDefineConnection();
            TemplateContext context = createContext(application, request, response, para, template, conn, values);

            ResourceBuilder rb = new ResourceBuilder();
            // The list definition and the query tables both come from the definition connection.
            ListObject listObject = rb.createListObject(defConn, template.getTemp_Id(), true);
            if (listObject == null) {
                throw new TemplateMessageException("查询模板[ID:" + template.getTemp_Id() + "]没有关联查询列表");
            }
            TableObject[] tables = rb.createQueryTableObject(defConn, template.getTemp_Id());
            if (tables != null) {
                // Submitted values are applied to the query tables when the template defines any;
                // the base SQL is read from para only after this step.
                Tools.setQueryTableValues(values, para, tables, null);
            }
            String baseSql = para.getDataRetrRule();
            if (StringTools.isBlankStr(baseSql)) {
                throw new TemplateMessageException("查询模板[ID:" + template.getTemp_Id() + "]没有生成查询语句");
            }
            ListObjectPara listPara = listObject.getListObjectPara(tables, baseSql);
            listPara.setTemp_Id(template.getTemp_Id());
            listPara.setTemplateContext(context);
            // Only a non-blank template row limit is passed to the list as its row right.
            if (!StringTools.isBlankStr(para.getLimitCondition())) {
                listPara.setRowRight(para.getLimitCondition());
            }
            if (para.isPrintSql()) {
                listPara.setPrintSql(true);
            }
            String currentPage = request.getParameter("currentPage");
            // A missing or non-integer currentPage leaves the list's default page.
            if (StringTools.isInteger(currentPage)) {
                listPara.setCurrentPage(Integer.parseInt(currentPage.trim(), 10));
            }
            context.setTables(tables);
            context.setListObjectPara(listPara);
            // The list context shares the data connection and is linked to the list para now and
            // to the result once the query has run.
            QueryListContext listContext = new QueryListContext(listObject, values, para);
            listContext.setConnection(conn);
            listPara.setContext(listContext);
            UserDataManager udm = UserDataManager.getInsByTemplate(template);
            udm.setConnection(conn);
            ListResult listResult = udm.makeQuery(listPara);
            listContext.setListResult(listResult);
            // 连接关闭前计算各单元格的显示值
            for (int r = 0; r < listResult.length(); r++) {
                for (int c = 0; c < listResult.get(r).length(); c++) {
                    listResult.get(r).get(c).getListFieldValue();
                }
            }
            // Results are left as request attributes for the rendering page; the connections close
            // in finally, which is why display values were computed above.
            request.setAttribute("template", template);
            request.setAttribute("list_para", listPara);
            request.setAttribute("list_context", listContext);
            request.setAttribute("list_result", listResult);
            request.setAttribute("__I_TemplatePara__", para);
            return listResult;
        } finally {
            ConnectionManager.close(defConn);
            ConnectionManager.close(conn);
        }
    }
}
