/*
 * Handles the template compile and publish requests, restricted to super-admin operators. perform
 * checks the session operator, opens one pooled connection for the recognised action name, and
 * hands it to a private handler that fills request attributes and returns a view name.
 * doGenerateSystemMain reads the template's access method and either compiles at once or forwards
 * to a relation-definition page when several tables are involved. That page posts back to one of
 * the compile* handlers, which set the join strings on CompileTemplate before generateSystem.
 * Successful compiles clear the matching ObjectCache entries, and the isAutoCloseWindow field
 * decides whether the result dialog closes itself.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.CompileTemplate;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.ParserBuilder;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 编译/发布 维护
 */
public class CompileTemplateAction extends Action {

    /**
     * Prefix of every success message; compile warnings and "<br>" separators are appended after
     * it.
     */
    private static final String COMPILE_SUCCESS = "模板系统生成成功";
    /**
     * Cleared by any compile that returns warnings so the result window stays open. Nothing in
     * this class sets it back to true, so the cleared value carries over to later calls on the
     * same instance.
     */
    private boolean isAutoCloseWindow = true;
    /**
     * 主接口入口
     */
    public String perform(ServletContext application,
                          HttpServletRequest request,
                          HttpServletResponse response) throws Exception {
        // Stays null when the action name matches no branch, and perform then returns null.
        // Handlers return "Message.view" for errors and for results sent back as script, or a
        // specific ".view" page.
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        // A missing "user_Info" attribute is treated as an expired session, so the operator is
        // asked to log in again before any connection is opened.
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;
        try {            
            if (opt == null) {
                next = "Message.view";
                request.setAttribute("message", "系统可能超时，请重新登录访问");
                return next;
            }
            // Only super-admin operators may reach the handlers; others get a permission message
            // and no connection is taken.
            if (opt != null && !opt.isSuperAdminUser()) {
                next = "Message.view";
                request.setAttribute("message", "当前用户没有操作权限");
                return next;
            }
            // Action names are compared case-insensitively. Each branch takes exactly one
            // connection from ConnectionManager and passes it to a handler that neither opens nor
            // closes connections of its own.
            if (actionName.equalsIgnoreCase("GenerateSystem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = doGenerateSystemMain(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("ShowForEditInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getEditCompileInterface(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("ShowForAddInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getAddCompileInterface(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("ShowForQueryInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getQueryCompileInterface(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("CompileViewTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileViewTemplate(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("CompileEditTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileEditTemplate(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("CompileQueryTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileQueryTemplate(c_conn, request);
            }
            // The frame definition page posts its frames and buttons as the table actions of the
            // mixed compile: both are saved as AccessCondition.
            else if (actionName.equalsIgnoreCase("CompileEdit_MixedTemplate.pfm") || actionName.equalsIgnoreCase("CompileFrameTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileEdit_MixedTemplate(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("CompileComponentSQL.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = generateSqlForComponent(c_conn, request);
            }
            else if (actionName.equalsIgnoreCase("GetComponentRelationSQL.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getRealtionSqlForComponent(c_conn, request);
            }            
            // In debug mode the content cache is cleared after every request that gets this far,
            // whether or not a handler ran or succeeded. Early returns for the login and
            // permission checks skip it.
            if (Configuration.getInstance().isDebug()) {
                ContentCache.removeCache(application);  
            }
        }
        catch (Exception ex) {
            // The exception is rethrown unchanged, so the finally block below still returns the
            // connection before it reaches the caller.
            throw(ex);
        }
        finally {
            // Runs on normal return, on the early returns above and on exceptions, so the
            // connection taken by any branch is always handed to close. c_conn is still null when
            // no branch matched.
            ConnectionManager.close(c_conn);
        }
        return next;
    }
    
    /**
     * First step of building a component's SQL. If the list's aliases resolve to exactly one
     * table, or to none, the SQL is generated at once and sent back through parent.setSql.
     * Otherwise the relation page ListComponentSQLMain.view is prepared so joins can be defined,
     * and getRealtionSqlForComponent finishes the work.
     */
    private String generateSqlForComponent(Connection conn,
                                           HttpServletRequest request) {
        String next = "Message.view";
        ResourceBuilder rb = new ResourceBuilder();
        TemplateDefineManager tdm = null;
        String tableArr = "";
        String tableName = "";
        String relationHtml = null;
        String[] tableAliases = null;
        String strListId = request.getParameter("listId");
        String fieldDefine = request.getParameter("queryField");
        String oldSql = request.getParameter("oldSql");
        // new Boolean(String) is true only for "true" in any letter case; a missing parameter or
        // any other value gives false.
        boolean isIncludeCode = new Boolean(request.getParameter("isIncludeCode")).booleanValue();
        ListObject theList = null;
        String sql = null;
        // A non-integer listId is reported back to the parent frame and no list is loaded.
        if (!StringTools.isInteger(strListId)) {
            // 参数值写入脚本字符串前转义
            String safeListId = String.valueOf(strListId).replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
            request.setAttribute("javascript", "parent.setError(\"非法的查询列表ID[" + safeListId + "]！\")");  
            return next;  
        }
        // Loads the list by its own list id (createListObject1), unlike doGenerateSystemMain,
        // which loads it by template id.
        theList = rb.createListObject1(conn, Integer.parseInt(strListId), true);
        if (theList.length() == 0) {
            request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表没有定义任何列表字段！\")");
            return next;
        }
        
        TableObject[] updateTable;
        try {
            // Parses the posted field definition into tables. A blank or missing definition may
            // give null, which is allowed; null from a non-blank definition is treated as a parse
            // failure.
            updateTable = rb.createQueryTableByString(null, fieldDefine);
            if ((fieldDefine != null && !fieldDefine.trim().equals("")) && updateTable == null) {
                request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表条件解析错误！\")");
                return next;
            }   
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句失败！\\\r\\\n" + ex.getMessage() + "\")");
            return next;
        }
        // Collects the table aliases the list uses together with the parsed condition tables;
        // these decide how many tables the SQL must join.
        tableAliases = theList.getAllTableAlias(updateTable); 
        TableObject[] viewTable = rb.createTableObjectByAlias(tableAliases, conn);
        // Chooses the relation page when the alias lookup gives a non-null array whose length is
        // not 1. For example, 3 tables lead to the relation page, while 1 table or a null result
        // falls to the else branch and builds the SQL directly. An empty array also leads to the
        // relation page.
        if (viewTable != null && viewTable.length != 1) {
            tableAliases = theList.getAllTableAlias(updateTable); 
            viewTable = rb.createTableObjectByAlias(tableAliases, conn);
            tableName = CompileTemplate.getTableScriptValue(viewTable);
            try {
                tableArr = CompileTemplate.getFieldScriptValue(conn, viewTable, "tableArr");      
            }
            catch (Exception ex) {
                request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句生成失败\\\r\\\n" + ex.getMessage() + "\")");
                ex.printStackTrace();
                return next;
            }             
            // When earlier SQL is posted, its join rules are turned back into the relation-page
            // HTML. A leading "*" marks an outer join: "*<rows>" sets isOuterJoin to true and
            // passes "<rows>" on without the star.
            if (oldSql != null && !oldSql.trim().equals("")) {
                tdm = TemplateDefineManager.getInstance();
                tdm.setConnection(conn);            
                relationHtml = tdm.getDataRetrRuleHtml(oldSql); 
                if (relationHtml != null) {
                    if (relationHtml.startsWith("*")) {
                        request.setAttribute("isOuterJoin", new Boolean(true));
                        relationHtml = relationHtml.substring(1);
                    }
                    else {
                        request.setAttribute("isOuterJoin", new Boolean(false));
                    }
                }
            } 
            //功能字段
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);
            // True only for more than one table; an empty array gives false even though it reached
            // this page.
            request.setAttribute("viewTable", new Boolean(viewTable!=null && viewTable.length > 1));
            request.setAttribute("listId", strListId);
            next = "ListComponentSQLMain.view";
            return next;
        }
        else {
            try {
                // Single-table case: no join string, join method 0, and true for the flag that
                // getRealtionSqlForComponent passes as false.
                sql = theList.makeQuerySql("", tableAliases, conn, 0, true, isIncludeCode);
                // Backslashes, quotes, CR and LF are escaped so the SQL fits inside the double-quoted
                // argument of parent.setSql. For example, a='x"y' is sent as a=\'x\"y\'.
                request.setAttribute("javascript", "parent.setSql(\"" + StringTools.toJavaScript(sql) + "\")");
            }
            catch (Exception ex) {
                request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句生成失败\\\r\\\n" + ex.getMessage() + "\")");
                ex.printStackTrace();
                return next;
            }
            // Both the success and the failure path return "Message.view"; the outcome travels in
            // the "javascript" attribute.
            return next;
        }
        
    }
    
    /**
     * Second step of component SQL: builds the query from the join string posted by the relation
     * page. Every result, error or SQL, goes back as a "javascript" call on the parent frame while
     * the view stays "Message.view".
     */
    private String getRealtionSqlForComponent(Connection conn, 
                                              HttpServletRequest request) {
        String next = "Message.view";
        int listId = -1;
        String joinString = request.getParameter("theRelations");
        String fieldDefine = request.getParameter("queryField");
        TableObject[] updateTable = null;
        String sql = null;
        boolean isIncludeCode = new Boolean(request.getParameter("isIncludeCode")).booleanValue();
        // Boolean.valueOf is true only for "true" in any case; outer join maps to join method 1
        // and everything else to 0.
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        int joinMethod = isOuterJoin ? 1 : 0;
        
        try {
            // A missing or non-numeric id leaves listId at -1. A posted "-1" is rejected too,
            // since it cannot be told apart from a parse failure.
            listId = Integer.parseInt(request.getParameter("listId"), 10);
        }
        catch (Exception ex){}  
        if (listId == -1) {
            request.setAttribute("javascript", "parent.setError(\"非法的查询列表ID！\")");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();
        try {
            updateTable = rb.createQueryTableByString(null, fieldDefine);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("javascript", "parent.setError(\"生成SQL语句失败！\\\r\\\n" + ex.getMessage() + "\")");
            return next;
        }
        ListObject theList = rb.createListObject1(conn, listId, true);
        String[] tableAliases = theList.getAllTableAlias(updateTable);
        try {
            // Unlike the single-table case, the posted join string and the chosen join method are
            // passed, with false for the fourth argument.
            sql = theList.makeQuerySql(joinString, tableAliases, conn, joinMethod, false, isIncludeCode);
            request.setAttribute("javascript", "parent.setSql(\"" + StringTools.toJavaScript(sql) + "\")");
            return next;
        }
        catch (Exception ex) {
            request.setAttribute("javascript", "parent.setError(\"SQL生成失败\\\r\\\n" + ex.getMessage() + "\")");
            ex.printStackTrace();
            return next;
        }
        
    }

    /**
     * Entry point of a compile. Builds the template parser, rejects data-binding templates that
     * carry field permissions, and branches on the access method. Each branch either compiles
     * directly, returning a success or warning message, or prepares a page where table relations,
     * mixed actions or frames are defined.
     */
    private String doGenerateSystemMain(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int temp_Id = -1;    
        String errorMessage = null;
        CompileTemplate ctl = null;
        
        try {
            // Any parse failure leaves temp_Id at -1, which is rejected below; a posted "-1" is
            // rejected the same way.
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "编译错误：非法的模板ID号");
            return next;
        }
        
        ParserBuilder pb = new ParserBuilder();    
        ResourceBuilder rb = new ResourceBuilder(); 
        // The parser for this template id carries the access method, data-binding mode, field
        // permissions and access condition read below.
        A_TemplateParser parser = pb.getTemplateParser(conn, temp_Id);
        if (parser == null) {
            request.setAttribute("message", "编译错误：创建编译分析实例失败");
            return next;
        }
        //判断数据绑定模式的模板
        if (parser.isDataBinding()  && parser.getFieldPermission() != null && parser.getFieldPermission().size() > 0) {
            request.setAttribute("message", "编译错误：数据绑定模式模板不支持表单权限，请修改表单属性");
            return next;
        }
        // Stored before branching so that every forwarded view, including the relation pages, can
        // post the id back.
        request.setAttribute("temp_Id", new Integer(temp_Id));
        // Dispatches on the parser's access method. Each branch loads its own table sets and
        // clears its own cache bits: 'q' and 's' (a query over the linked list) use 7, 'e' and
        // 'r' (an edit form posting to procedure.jsp) use 3, 'v' uses 1. 'm' only prepares the
        // mixed-template page, 'f' the frame definition page.
        if (parser.getAccessMethod() == 'q' || parser.getAccessMethod() == 's') {
            String[] tableAliases = null;
            // Loads the query list by template id. A missing list and a list with no fields are
            // separate errors.
            ListObject theList = rb.createListObject(conn, temp_Id, true);
            if (theList == null) {
                request.setAttribute("message", "编译错误：该查询模板没有对应查询列表！");
                return next;
            }
            if (theList.length() == 0) {
                request.setAttribute("message", "编译错误：该模板对应查询列表没有定义任何列表字段！");
                return next;
            }
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id);
            TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);
            tableAliases = theList.getAllTableAlias(updateTable); 
            TableObject[] viewTable = rb.createTableObjectByAlias(tableAliases, conn);
            // More than one add table or more than one view table sends the user to
            // CompileQueryTemplate.view. For example, 2 add tables and 1 view table set
            // addTable=true and viewTable=false. A null array or a single table compiles at once.
            // An empty array also redirects, with both flags false.
            if ((addTable != null && addTable.length != 1) || (viewTable != null && viewTable.length != 1)) {
                request.setAttribute("addTable", new Boolean(addTable!=null && addTable.length > 1));
                request.setAttribute("viewTable", new Boolean(viewTable!=null && viewTable.length > 1));
                next = "CompileQueryTemplate.view";
            }
            else {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    // The constructor reports problems through getErrorMessage instead of
                    // throwing; an empty string means the template can be compiled.
                    if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", errorMessage);
                        return next;
                    }
                    // Query templates compile against the loaded list and its aliases, unlike the
                    // edit and view branches, which call generateSystem() with no arguments.
                    ctl.generateSystem(theList, tableAliases);
                    String alertMessage = ctl.getCompileAlertMessage();
                    // Any warning adds a "<br>" line to the message and stops the dialog from
                    // closing itself.
                    if (!alertMessage.equals("")) {
                        alertMessage = "<br>编译警告:" + alertMessage;
                        this.isAutoCloseWindow = false;
                    }
                    request.setAttribute("message", COMPILE_SUCCESS + alertMessage);
                    clearCache(new Integer(temp_Id), 7);
                }
                catch (Exception ex) {
                    request.setAttribute("message", "模板系统生成失败<br>" + ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
            }
        }
        else if (parser.getAccessMethod() == 'e' || parser.getAccessMethod() == 'r') {
            // The add tables are built with false as the third argument. A separate table set with
            // true as its last argument is used only for the system-field check.
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id, false);
            TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
            TableObject[] validTable = rb.createTableObject(conn, temp_Id, true);
            // validSysField writes its own message, so returning here shows which table lacks
            // system fields.
            if (!validSysField(validTable, request)) {
                return next;
            }
            if ((addTable != null && addTable.length != 1) || (viewTable != null && viewTable.length != 1)) {
                request.setAttribute("addTable", new Boolean(addTable!=null && addTable.length > 1));
                request.setAttribute("viewTable", new Boolean(viewTable!=null && viewTable.length > 1));
                next = "CompileEditTemplate.view";
            }
            else {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", errorMessage);
                        return next;
                    }
                    ctl.generateSystem();
                }
                catch (Exception ex) {
                    request.setAttribute("message", ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
                // Read after the try block, so a warning is only built once generateSystem has
                // completed without throwing.
                String alertMessage = ctl.getCompileAlertMessage();
                if (!alertMessage.equals("")) {
                    alertMessage = "<br>编译警告:" + alertMessage;
                    this.isAutoCloseWindow = false;
                }
                // "<br>" is added even when there are no warnings; with warnings the alert text
                // already starts with its own "<br>".
                request.setAttribute("message", COMPILE_SUCCESS + "<br>" + alertMessage);
                clearCache(new Integer(temp_Id), 3);
            }
        }
        else if (parser.getAccessMethod() == 'v') {
            TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
            if (viewTable != null && viewTable.length != 1) {
                String tableArr = "";
                String tableName = "";
                String relationHtml = null;
                // Built without a template id because it is used only for script and join-HTML
                // helpers, not for compiling.
                ctl = new CompileTemplate(conn);
                tableName = CompileTemplate.getTableScriptValue(viewTable);
                // A leading "*" in the join HTML marks an outer join and is stripped before the
                // HTML reaches the page.
                relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
                if (relationHtml.startsWith("*")) {
                    request.setAttribute("isOuterJoin", new Boolean(true));
                    relationHtml = relationHtml.substring(1);
                }
                else {
                    request.setAttribute("isOuterJoin", new Boolean(false));
                }
                try {
                    // Uses the instance form of getFieldScriptValue; generateSqlForComponent calls
                    // the static form, which takes the connection as an argument.
                    tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
                    return next;
                }
                request.setAttribute("tableName", tableName);
                request.setAttribute("tableArr", tableArr);
                request.setAttribute("relationHtml", relationHtml);
                next = "CompileViewTemplate.view";
            }
            else {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", errorMessage);
                        return next;
                    }
                    ctl.generateSystem();
                    String alertMessage = ctl.getCompileAlertMessage();
                    if (!alertMessage.equals("")) {
                        alertMessage = "<br>编译警告:" + alertMessage;
                        this.isAutoCloseWindow = false;
                    }
                    request.setAttribute("message", COMPILE_SUCCESS + "<br>" + alertMessage);
                    clearCache(new Integer(temp_Id), 1);
                }
                catch (Exception ex) {
                    request.setAttribute("message", ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
            }
        }
        else if (parser.getAccessMethod() == 'm') {
            // Mixed edit/view templates are never compiled here; only the table list and existing
            // actions for CompileEdit_MixedTemplate.view are prepared.
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id);
            TableObject[] updateTable = rb.createTableObject(conn, temp_Id, true);
            StringBuffer strTableInfo = new StringBuffer("");
            if (updateTable == null) {
                request.setAttribute("message", "没有定义模板字段！");
                return next;
            }
            if (!validSysField(updateTable, request)) {
                return next;
            }
            // Builds one entry per table as [business name, table name, flag], with flag "0" for a
            // table with no ordinary and no system fields and "1" otherwise. For example, two
            // tables give [["A","t_a","1"],["B","t_b","0"]]. Names are inserted as they stand.
            for (int i = 0; i < updateTable.length; i++) {
                if (strTableInfo.length() > 0) {
                    strTableInfo.append(",");
                }
                if (updateTable[i].length() <= 0 && updateTable[i].sysLength() <= 0) {
                    strTableInfo.append("[\"" + updateTable[i].getBusinessName() + "\",\"" + updateTable[i].getTableName() + "\",\"" + "0" + "\"]");
                }
                else {
                    if (updateTable[i].sysLength() == 0) {
                        request.setAttribute("message", "“" + updateTable[i].getBusinessName() + "”表未定义系统字段！");
                        return next;
                    }
                    strTableInfo.append("[\"" + updateTable[i].getBusinessName() + "\",\"" + updateTable[i].getTableName() + "\",\"" + "1" + "\"]");
                }
            }
            // The outer brackets are added only when at least one table was listed. An empty table
            // array leaves strTableInfo empty.
            if (strTableInfo.length() > 0) {
                strTableInfo.insert(0, "[");
                strTableInfo.append("]");
            }
            // Turns the saved access condition into page script that restores each table's action
            // field.
            request.setAttribute("actionScript", getTableActionScript(parser.getAccessConditon()));
            request.setAttribute("strTableInfo", strTableInfo);
            request.setAttribute("addTable", new Boolean(addTable!=null && addTable.length > 1));
            next = "CompileEdit_MixedTemplate.view";
        }
        else if (parser.getAccessMethod() == 'f') {
            // Relies on the parser for access method 'f' being a FrameTemplateParser; its init
            // script and new-definition flag drive the frame page.
            request.setAttribute("defineScript", ((FrameTemplateParser) parser).getDefineInitScript());
            request.setAttribute("isNewDefine", Boolean.valueOf(((FrameTemplateParser) parser).isNewDefine()));
            next = "CompileFrameTemplate.view";
        }
        // Reached on the direct-compile paths and on the forward-to-page paths alike. Early error
        // returns skip it, and a warning in any compile leaves the flag false.
        if (this.isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }
    
    /**
     * Returns false at the first table that has ordinary fields but no system fields, after
     * writing that table's business name into the message. A null array, an empty array, or tables
     * with no fields at all pass.
     */
    private boolean validSysField(TableObject[] tables, HttpServletRequest request) {
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                if (tables[i].sysLength() == 0 && tables[i].length() > 0) {
                    request.setAttribute("message", "系统定义错误，表[" + tables[i].getBusinessName() + "]未定义系统字段");
                    return false;
                }
            }
            return true;
        }
        return true;
    }
                                     
    /**
     * Splits the action definition on "\r\n" and emits one line of script per entry. The text
     * before the last comma names the element "t_"+prefix, and the whole entry becomes its value.
     * For example, "orders,edit" sets t_orders to "orders,edit" if that element exists. Entries
     * without a comma are skipped.
     */
    private String getTableActionScript(String actionDefine) {
        StringBuffer actions = new StringBuffer();
        String[] arrActions = null;
        int pos = -1;
        if (actionDefine != null && actionDefine.trim().length() > 0) {
            
            arrActions = actionDefine.split("\r\n"); 
            for (int i = 0; i < arrActions.length; i++) {
                pos = arrActions[i].lastIndexOf(",");
                if (pos != -1) {
                    actions.append("    if(obj.document.getElementById(\"t_" + arrActions[i].substring(0, pos) + "\") != null)" +
                                   " obj.document.getElementById(\"t_" + arrActions[i].substring(0, pos) + "\").value = \"" + 
                                   arrActions[i] + "\";\r\n");
                }
            }
        }
        return actions.toString();
    }
    
    /*** 编译接口 ***/
    private String getEditCompileInterface(Connection conn, HttpServletRequest request) { 
        // Prepares ShowForEditInterface.view with the template's view tables, their field script
        // and the saved DataRetrRule join HTML. Any exception inside the try, including one from a
        // null join HTML, becomes a field-error message.
        String next = "Message.view";
        int temp_Id = -1;      
        String tableArr = "";
        String tableName = "";
        String relationHtml = "";
        CompileTemplate ctl = null;
        TableObject[] viewTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();  
        try {
            viewTable = rb.createViewTableObject(conn, temp_Id);
            ctl = new CompileTemplate(conn);
            tableName = CompileTemplate.getTableScriptValue(viewTable);
            tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
            relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
            // The outer-join flag is always set, either true or false, before the page is shown.
            if (relationHtml.startsWith("*")) {
                request.setAttribute("isOuterJoin", new Boolean(true));
                relationHtml = relationHtml.substring(1);
            }
            else {
                request.setAttribute("isOuterJoin", new Boolean(false));
            }
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);        
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForEditInterface.view";
        return next;
    }
    
    /**
     * Like the edit interface, but the tables come from the query list's aliases combined with the
     * query tables, so a missing list is reported before any script is built.
     */
    private String getQueryCompileInterface(Connection conn, HttpServletRequest request) { 
        String next = "Message.view";
        int temp_Id = -1;      
        String tableArr = "";
        String tableName = "";
        String relationHtml = null;
        String[] tableAliases = null;
        CompileTemplate ctl = null;
        TableObject[] updateTable = null;
        TableObject[] viewTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();  
        try {
            ctl = new CompileTemplate(conn);
            updateTable = rb.createQueryTableObject(conn, temp_Id);
            ListObject theList = rb.createListObject(conn, temp_Id, true);
            if (theList == null) {
                request.setAttribute("message", "对应的查询列表定义不存在");
                return next;
            }
            tableAliases = theList.getAllTableAlias(updateTable); 
            viewTable = rb.createTableObjectByAlias(tableAliases, conn);
            tableName = CompileTemplate.getTableScriptValue(viewTable);
            tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
            relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
            if (relationHtml.startsWith("*")) {
                request.setAttribute("isOuterJoin", new Boolean(true));
                relationHtml = relationHtml.substring(1);
            }
            else {
                request.setAttribute("isOuterJoin", new Boolean(false));
            }
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);        
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForQueryInterface.view";
        return next;
    }
    
    /**
     * Prepares ShowForAddInterface.view from the template's add tables. The join HTML comes from a
     * different source depending on whether the request is for a mixed template.
     */
    private String getAddCompileInterface(Connection conn, HttpServletRequest request) { 
        String next = "Message.view";
        int temp_Id = -1;      
        String tableArr = "";
        String tableName = "";
        String relationHtml = "";
        CompileTemplate ctl = null;
        TableObject[] addTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();  
        try {
            addTable = rb.createAddTableObject(conn, temp_Id);
            ctl = new CompileTemplate(conn);
            // Only the presence of "isMixed" is tested, not its value. With no add tables,
            // relationHtml stays "" and no isOuterJoin attribute is set.
            if (request.getParameter("isMixed") != null) {
                if (addTable.length > 0) {
                    relationHtml = ctl.getSqlJoinHtml(temp_Id);
                    if (relationHtml.startsWith("*")) {
                        request.setAttribute("isOuterJoin", new Boolean(true));
                        relationHtml = relationHtml.substring(1);
                    }
                    else {
                        request.setAttribute("isOuterJoin", new Boolean(false));
                    }
                }
                
            }
            else {
                // Non-mixed requests get the add-table rule HTML without any outer-join handling.
                relationHtml = ctl.getAddDataRetrRuleHtml(temp_Id);
            }
            tableName = CompileTemplate.getTableScriptValue(addTable);
            tableArr = ctl.getFieldScriptValue(addTable, "tableArr");
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);        
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForAddInterface.view";
        return next;
    }
    
    /**
     * 生成编辑模块接口
     */
    private String compileEditTemplate(Connection conn, HttpServletRequest request) {
        // Finishes an edit compile posted from the relation page. The view and add join strings
        // and the outer-join flag are applied before the error check and generateSystem; a
        // parameter that was not posted leaves its setter uncalled.
        String next = "Message.view";
        String errorMessage = "";
        int temp_Id = -1;   
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");
        // Boolean.valueOf returns a Boolean that is unboxed here; anything other than "true" in
        // any case gives false.
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin"));
        CompileTemplate ctl = null;
        
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }
            ctl.setOuterJion(isOuterJoin);
            if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", errorMessage);
                return next;
            }            
            ctl.generateSystem();
        }
        catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String alertMessage = ctl.getCompileAlertMessage();
        if (!alertMessage.equals("")) {
            alertMessage = "<br>编译警告:" + alertMessage;
            this.isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + alertMessage);
        if (this.isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        // Clears the template and data-object caches (bits 1 and 2) but not the list cache.
        clearCache(new Integer(temp_Id), 3);
        return next;
    }
    
    /**
     * 编译查询接口
     */
    private String compileQueryTemplate(Connection conn, HttpServletRequest request) {
        // Finishes a query compile posted from CompileQueryTemplate.view. The list and aliases are
        // built the same way as in doGenerateSystemMain, and the join settings are applied before
        // generateSystem runs with the list.
        String next = "Message.view";
        String errorMessage = "";
        int temp_Id = -1;
        // Passed literally to theList.setDeptCode before generation.
        String deptCode = "----SQL_REPLACE_DEPTCODE----";
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin"));
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");
        CompileTemplate ctl = null;        
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();  
        TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);
        ListObject theList = rb.createListObject(conn, temp_Id, true);
        String[] tableAliases = theList.getAllTableAlias(updateTable); 
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }     
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }            
            ctl.setOuterJion(isOuterJoin);
            if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", errorMessage);
                return next;
            }            
            theList.setDeptCode(deptCode);
            ctl.generateSystem(theList, tableAliases);
        }
        catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }        
        
        // Here the alert text is appended with no warning prefix and does not clear
        // isAutoCloseWindow.
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + ctl.getCompileAlertMessage());
        clearCache(new Integer(temp_Id), 7);
        if (this.isAutoCloseWindow) {
            // Instead of autoclosedialog, injects script that, once the page loads, closes the
            // window when its body loses focus; clearing window.opener comes first.
            request.setAttribute("javascript", "window.onload = " +
                "function (){ document.body.onblur = function(){window.opener=null;window.open('','_self');" +
                "window.close();}}");
        }
        return next;
    }
    
    /**
     * 生成查看模块接口
     */
    private String compileViewTemplate(Connection conn, HttpServletRequest request) {
        // Finishes a view compile. The outer-join flag is set before the error check and the join
        // string after it, so an error reported by the constructor returns before the join string
        // is applied.
        String next = "Message.view";
        String errorMessage = "";
        int temp_Id = -1;
        String joinString = request.getParameter("theRelations");
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin"));
        CompileTemplate ctl = null;
        
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            ctl.setOuterJion(isOuterJoin);
            if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", errorMessage);
                return next;
            }
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            ctl.generateSystem();
        }
        catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String alertMessage = ctl.getCompileAlertMessage();
        if (!alertMessage.equals("")) {
            alertMessage = "<br>编译警告:" + alertMessage;
            this.isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + alertMessage);
        // Only the template cache (bit 1) is cleared for view templates.
        clearCache(new Integer(temp_Id), 1);
        if (this.isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }
    
    /**
     * 生成编辑/查看混合模块接口
     */
    private String compileEdit_MixedTemplate(Connection conn, HttpServletRequest request) {
        // Finishes a mixed or frame compile. The outer-join flag goes to setAddOuterJion rather
        // than setOuterJion, and the posted table actions are passed on when present.
        String next = "Message.view";
        String errorMessage = "";
        int temp_Id = -1;   
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");
        String tableActions = request.getParameter("tableActionValue");
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin"));
        CompileTemplate ctl = null;
        
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        }
        catch (Exception ex){}  
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            ctl.setAddOuterJion(isOuterJoin);
            if (!(errorMessage = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", errorMessage);
                return next;
            }                      
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }
            // The "tableActionValue" parameter carries the table actions, in the same lines that
            // getTableActionScript splits when the page is rebuilt.
            if (tableActions != null) {
                ctl.setTableActions(tableActions);
            }
            ctl.generateSystem();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String alertMessage = ctl.getCompileAlertMessage();
        if (!alertMessage.equals("")) {
            alertMessage = "<br>编译警告:" + alertMessage;
            this.isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + alertMessage);
        clearCache(new Integer(temp_Id), 3);
        if (this.isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }
    
    /**
     * 按位清除缓存：1 模板，2 数据对象，4 查询列表
     */
    private void clearCache(Object tempId, int cacheBits) {
        // Each bit is tested on its own, so 7 (1|2|4) removes all three entries, 3 (1|2) removes
        // the template and data object, and 1 removes only the template. Bits above 4 are ignored.
        ObjectCache objCache = ObjectCache.getInstance();
        if ((cacheBits & 1) == 1) {
            objCache.removeTemplate(tempId);
        }
        if ((cacheBits & 2) == 2) {
            objCache.removeDataObject(tempId);
        }
        if ((cacheBits & 4) == 4) {
            objCache.removeListObject(tempId);
        }
    }
}
