/*
 * Renders a compiled template page to HTML by running a small script language embedded in <% %>
 * fragments. A caller constructs it with a template and edit type, sets the connection and
 * parameters, and calls init, which builds the TemplateContext, runs the enter and before-show
 * actions and loads the record; then it calls generateHTML or showHTML. The page is tokenized and
 * parsed into a Node tree that is cached on the template per edit type, then executed against this
 * parser. While it runs, the parser resolves F_, R_, A_ and C_ names into field values, code
 * options and component output.
 */
package net.gartania.engine;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.MapObject;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 模板运行解析器(3.0及以上版本)：读取设计器编译保存的页面(CompileContent)，执行其中的脚本片段
 * (字段输出、表达式、代码选项、if/else、print、权限判断、部件)，生成最终的HTML。
 */
public class OutputParser implements I_Parser {

    /**
     * Placeholders in page text that replaceMarks swaps at output time: the icon URL prefix, the
     * query form's hidden element, and an inner-script marker that is simply removed.
     */
    private static final String ICON_URL_MARK = "----REPLACE_ICON_IMAGE_URL----";
    private static final String ADDITION_MARK = "----ADDITION_FORM_ELEMENT----";
    private static final String INNER_SCRIPT_MARK = "--INNERSCRIPT--";

    protected Template template = null;
    protected int editType = 0;
    protected Connection conn = null;
    protected I_TemplatePara templatePara = null;
    protected TemplateContext context = null;
    /**
     * Record values keyed by result-set column name, usually FieldDataTypeValue; init replaces
     * this with the data manager's result and makes sure it is not null.
     */
    protected HashMap result = new HashMap();
    /**
     * Maps each form control name to its file state text; init fills it only when the template has
     * file fields and a record was read.
     */
    protected HashMap fileValues = new HashMap();
    protected HashMap parameters = null;
    protected ServletContext application = null;
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected I_ValuesObject values = null;
    protected String encoding = null;
    protected String contextPath = "";
    /** 部件的尾部HTML，输出在页面底部 */
    private StringBuffer tailHtml = new StringBuffer();

    public OutputParser(Template template, int editType) {
        this.template = template;
        this.editType = editType;
        this.templatePara = Tools.getTemplatePara(template, false);
        this.templatePara.setEditType(editType);
    }

    public void setQueryString(String queryString) {
        templatePara.setQueryString(queryString);
    }

    /**
     * 设置输出时使用的参数，放入模板上下文中
     * @param parameters HashMap
     */
    public void setParameter(HashMap parameters) {
        // Read by init, so it must be set before init; the map also serves as the form values when
        // there is no request.
        this.parameters = parameters;
    }

    /**
     * 模板有数据提取规则、文件字段、部件或代码选项时需要数据库连接
     */
    public boolean isNeedConnection() {
        // Each check returns early: a data retrieval rule, any file field, any component, or an A_
        // option reference in the compiled page needs a connection. The last check is a plain
        // substring search for "<%=A_".
        if (!StringTools.isBlankStr(templatePara.getDataRetrRule())) {
            return true;
        }
        if (template.fileLength() > 0) {
            return true;
        }
        Enumeration ids = template.getComponentIds();
        if (ids != null && ids.hasMoreElements()) {
            return true;
        }
        return getPageContent().indexOf("<%=A_") != -1;
    }

    public void setConnection(Connection conn) {
        // Must be called before init, which passes this connection on to the context, the
        // permission object and the data manager.
        this.conn = conn;
    }

    public I_TemplatePara getTemplatePara() {
        return templatePara;
    }

    public int getOutputType() {
        return 0;
    }

    /**
     * 初始化模板运行环境：上下文、权限对象、进入动作、记录数据、虚拟字段值、显示前动作
     */
    public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response, int type)
            throws Exception {
        this.application = application;
        this.request = request;
        this.response = response;
        // Without an explicit application, the servlet context is taken from the request's
        // session, and getSession creates a session if none exists.
        if (this.application == null && request != null) {
            this.application = request.getSession().getServletContext();
        }
        // The encoding comes from the template variable first, then from the configuration. It is
        // later used to decode component byte streams and as the fallback in showHTML.
        encoding = template.getVariable("encoding");
        if (encoding == null) {
            encoding = Configuration.getInstance().getContentEncoding();
        }
        context = new TemplateContext(request, response, this.application, templatePara);
        context.setTemplate(template);
        context.setEncoding(encoding);
        context.setConn(conn);
        templatePara.setTemplateContext(context);
        // The request takes priority over the parameter map as the source of form values; with
        // neither, values stays null and form-based lookups are skipped.
        if (request != null) {
            values = new RequestObject(request);
        } else if (parameters != null) {
            values = new MapObject(parameters);
        }
        if (values != null) {
            context.put("request", values);
        }
        // Every parameter is also put into the context under the string form of its key, so
        // scripts can read it as a plain variable.
        if (parameters != null) {
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                context.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        String limitCondition = Tools.getLimitCondition(template, values, false, template.getTemp_Id());
        if (limitCondition != null) {
            templatePara.setLimitCondition(limitCondition);
        }
        // Exposed to scripts as per_smartform_permit; CallNode treats a missing one as false.
        PermissionValid permit = new PermissionValid(request, response);
        permit.setConection(conn);
        permit.setTemplatePara(templatePara);
        context.put("per_smartform_permit", permit);

        // 进入动作
        if (template.getEnterAction() != null) {
            // The enter action class is loaded by name on each init; a -1 result stops rendering
            // only when it also carries an error message.
            I_TemplateAction enterAction = (I_TemplateAction) Class.forName(template.getEnterAction().trim())
                    .newInstance();
            if (enterAction.execute(context) == -1 && enterAction.getErrorMessage() != null) {
                throw new TemplateMessageException(enterAction.getErrorMessage());
            }
        }
        // 读取记录数据
        if (!StringTools.isBlankStr(templatePara.getDataRetrRule()) && !(editType == 0
                && StringTools.isBlankStr(templatePara.getQueryString())
                && StringTools.isBlankStr(templatePara.getLimitCondition()))) {
            // A record is read only when a retrieval rule exists, and not in edit type 0 when both
            // the query string and the limit condition are blank.
            UserDataManager udm = UserDataManager.getInsByTemplate(template);
            udm.setConnection(conn);
            result = udm.getResult(templatePara);
            if (template.fileLength() > 0) {
                String[][] fileState = udm.getBinaryContentState(conn, template, templatePara);
                if (fileState != null) {
                    for (int i = 0; i < fileState.length; i++) {
                        // Rows without a name are skipped; the second column is the state text
                        // that getFileFieldHtml reads later.
                        if (fileState[i] != null && fileState[i][0] != null) {
                            fileValues.put(fileState[i][0], fileState[i][1]);
                        }
                    }
                }
            }
        }
        // A null result from the data manager becomes an empty map, so later lookups need no null
        // checks.
        if (result == null) {
            result = new HashMap();
        }
        if (values != null) {
            TemplateEngine.getXmlNotFromField(template, values, result, editType);
        }
        // 显示前动作
        String actionClass = template.getActionClass(3);
        if (actionClass != null) {
            // The before-show action (type 3) runs on a second context whose map is set to result;
            // unlike the enter action, a -1 return throws even when the message is null.
            I_TemplateAction beforeShowAction = Tools.getTemplateAction(request, actionClass, 3);
            TemplateContext _context = new TemplateContext(request, response, this.application, templatePara);
            _context.setConn(conn);
            _context.setTemplate(template);
            _context.setContextMap(result);
            if (beforeShowAction.execute(_context) == -1) {
                throw new TemplateMessageException(beforeShowAction.getErrorMessage());
            }
        }
        if (result.size() > 0) {
            context.putMap(result);
        }
        if (request != null) {
            request.setAttribute("__I_TemplatePara__", templatePara);
        }
    }

    public String generateHTML(String contextPath) throws Exception {
        StringWriter writer = new StringWriter();
        render(writer, contextPath);
        return writer.toString();
    }

    /**
     * Renders into a string first and encodes it in one step. The encoding used is the argument,
     * then the one chosen in init, then the configured default.
     */
    public void showHTML(OutputStream stream, String encoding, String contextPath) throws Exception {
        String enc = encoding != null ? encoding : this.encoding;
        if (enc == null) {
            enc = Configuration.getInstance().getContentEncoding();
        }
        stream.write(generateHTML(contextPath).getBytes(enc));
        stream.flush();
    }

    /**
     * The encoding argument is not used here, since the writer takes characters directly.
     */
    public void showHTML(Writer writer, String encoding, String contextPath) throws Exception {
        render(writer, contextPath);
        writer.flush();
    }

    /**
     * 执行编译后的页面并输出
     */
    protected void render(Writer writer, String contextPath) throws Exception {
        // init must run first, because it is what creates the context.
        if (context == null) {
            throw new Exception("模板[ID:" + template.getTemp_Id() + "]没有初始化");
        }
        this.contextPath = contextPath == null ? "" : contextPath;
        // A single trailing slash is dropped, so /app/ becomes /app and joined paths starting with
        // / are not doubled.
        if (this.contextPath.endsWith("/")) {
            this.contextPath = this.contextPath.substring(0, this.contextPath.length() - 1);
        }
        ArrayList nodes = null;
        // The parsed node tree is cached on the template per edit type, so a page is tokenized and
        // parsed once; a cached object that is not a ParsedPage is reparsed and replaced.
        Object cached = template.getExecuteNode(editType);
        if (cached instanceof ParsedPage) {
            nodes = ((ParsedPage) cached).nodes;
        } else {
            nodes = new PageParser(tokenizePage(getPageContent())).parseBlock(false);
            template.setExecuteNode(editType, new ParsedPage(nodes));
        }
        tailHtml.setLength(0);
        // Output is buffered because the tail HTML can be placed only once the whole page is
        // known.
        StringWriter page = new StringWriter();
        for (int i = 0; i < nodes.size(); i++) {
            ((Node) nodes.get(i)).exec(this, page);
        }
        // 部件的尾部HTML(初始化脚本)放在</body>前，此时各表单及其元素都已存在
        int pos = page.toString().toLowerCase().lastIndexOf("</body>");
        // The insertion point is the last </body>, matched case-insensitively; without one, the
        // tail goes at the end.
        page.getBuffer().insert(pos == -1 ? page.getBuffer().length() : pos, tailHtml);
        writer.write(page.toString());
    }

    // ---------------------------------------------------------------- compiled content

    /**
     * 取得当前编辑类型的编译页面（由Template解码CompileContent）
     */
    protected String getPageContent() {
        String page = template.getPageContent(editType);
        return page == null ? "" : page;
    }

    // ---------------------------------------------------------------- values

    /**
     * 字段的原始值（代码项为代码），用于条件比较
     */
    protected Object getFieldRawValue(String ctrlName) {
        // A control that is not a template field falls back to a plain context variable.
        TemplateField field = template.getFieldByName(ctrlName);
        if (field == null) {
            return context.get(ctrlName);
        }
        FieldDataTypeValue v = lookupValue(field, true);
        if (v != null) {
            Object o = v.getValue();
            return o == null ? "" : o;
        }
        // A missing value falls back to the add-mode constant default and then to the empty
        // string, so a template field never yields null here.
        String def = getConstantDefault(field);
        return def == null ? "" : def;
    }

    /**
     * 字段的显示文本（已格式化，未转义）
     */
    protected String getFieldDisplayValue(TemplateField field) {
        FieldDataTypeValue v = lookupValue(field, false);
        if (v != null) {
            Object o = field.getFieldValueByString(v);
            return o == null ? "" : o.toString();
        }
        String def = getConstantDefault(field);
        return def == null ? "" : def;
    }

    /**
     * Builds an ordered list of keys and returns the first one found in result or, failing that,
     * in the context. The key is the alias with dots turned into underscores, or the control name
     * when the alias is blank. In edit type 0, the keys of a linked add field come first. Raw
     * lookups of code items try the _code column before the plain one, and display lookups reverse
     * that. For alias t1.dept with raw set on a code item, the order is t1_dept_code, then
     * t1_dept.
     */
    private FieldDataTypeValue lookupValue(TemplateField field, boolean raw) {
        String alias = field.getFieldAlias();
        String key = StringTools.isBlankStr(alias) ? field.getFormCtrlName() : alias.trim().replace('.', '_');
        ArrayList keys = new ArrayList();
        if (editType == 0 && field.getAddField_Id() > 0 && !StringTools.isBlankStr(field.getAddFieldAlias())) {
            String addKey = field.getAddFieldAlias().trim().replace('.', '_');
            if (raw && field.isCodeItem()) {
                keys.add(addKey + "_code");
            }
            keys.add(addKey);
        }
        if (raw && field.isCodeItem()) {
            keys.add(key + "_code");
            keys.add(key);
        } else {
            keys.add(key);
            keys.add(key + "_code");
        }
        for (int i = 0; i < keys.size(); i++) {
            Object o = result.get(keys.get(i));
            if (o == null) {
                o = context.get((String) keys.get(i));
            }
            if (o instanceof FieldDataTypeValue) {
                return (FieldDataTypeValue) o;
            } else if (o != null) {
                // Any other non-null object is wrapped as type 2 text of its toString, so callers
                // always get a FieldDataTypeValue.
                FieldDataTypeValue fdt = new FieldDataTypeValue();
                fdt.setDataType(2);
                fdt.setValue(o.toString());
                return fdt;
            }
        }
        return null;
    }

    /**
     * 添加状态下的常量默认值
     */
    private String getConstantDefault(TemplateField field) {
        // A default applies only in edit type 0 and only when the add alias is a literal. A
        // positive add field Id, or a form. or session. prefix, returns null. For example, the add
        // alias " 0 " yields "0".
        if (editType != 0) {
            return null;
        }
        String addAlias = field.getAddFieldAlias();
        if (StringTools.isBlankStr(addAlias) || field.getAddField_Id() > 0) {
            return null;
        }
        String lower = addAlias.trim().toLowerCase();
        if (lower.startsWith("form.") || lower.startsWith("session.")) {
            return null;
        }
        return addAlias.trim();
    }

    /**
     * 修改状态下重新计算的默认值(R_)，没有默认值定义时为当前值
     */
    protected String getFieldResetValue(String ctrlName) {
        TemplateField field = template.getFieldByName(ctrlName);
        if (field == null) {
            Object o = context.get(ctrlName);
            return o == null ? "" : o.toString();
        }
        // The add alias picks the source: form. reads a form value, session. reads a session
        // value, a positive add field Id reads the formatted result column, and anything else is
        // the literal text. A blank outcome, including a missing request or values object, falls
        // back to the field's current display value.
        String addAlias = field.getAddFieldAlias();
        String value = null;
        if (!StringTools.isBlankStr(addAlias)) {
            addAlias = addAlias.trim();
            String lower = addAlias.toLowerCase();
            if (lower.startsWith("form.")) {
                if (values != null) {
                    value = StringTools.getFormValue(values, addAlias);
                }
            } else if (lower.startsWith("session.")) {
                if (request != null) {
                    value = StringTools.getSessionValue(request, addAlias);
                }
            } else if (field.getAddField_Id() > 0) {
                Object o = result.get(addAlias.replace('.', '_'));
                if (o instanceof FieldDataTypeValue) {
                    Object text = field.getFieldValueByString((FieldDataTypeValue) o);
                    value = text == null ? null : text.toString();
                }
            } else {
                value = addAlias;
            }
        }
        if (StringTools.isBlankStr(value)) {
            value = getFieldDisplayValue(field);
        }
        return value;
    }

    /**
     * 文件字段的显示：链接及修改时的删除选项(原文件路径在编译页面的<别名>_code隐藏域中)
     */
    protected String getFileFieldHtml(TemplateField field) throws Exception {
        String value = (String) fileValues.get(field.getFormCtrlName());
        if (StringTools.isBlankStr(value)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String alias = field.getFieldAlias().trim();
        // A stored path such as $/upload/a.doc links to the encoded path /upload/a.doc and is
        // shown as a.doc.
        if (value.startsWith("$")) {// 字段中保存的文件路径
            String path = value.substring(1);
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            sb.append("<a href=\"").append(escape(new EngineTools(context).urlEncoding(path)))
                    .append("\" target=\"_blank\">").append(escape(fileName)).append("</a>");
        } else {// 二进制字段，类型及文件名保存在"_ext"字段中
            // Otherwise the file name is whatever follows the first CRLF, or the whole value if
            // there is none; a blank name becomes temp1. The link carries the alias and the query
            // string, both URL-encoded as UTF-8.
            String fileName = value;
            int pos = value.indexOf("\r\n");
            if (pos != -1) {
                fileName = value.substring(pos + 2);
            }
            if (StringTools.isBlankStr(fileName)) {
                fileName = "temp1";
            }
            String qs = templatePara.getQueryString();
            sb.append("<a href=\"showbinarycontent.jsp?fieldalias=").append(URLEncoder.encode(alias, "UTF-8"))
                    .append("&querystring=").append(URLEncoder.encode(qs == null ? "" : qs, "UTF-8"))
                    .append("\" target=\"_blank\">").append(escape(fileName)).append("</a>");
        }
        // The delete checkbox is named after the control plus _status and appears only when
        // isEditable allows it.
        if (isEditable(field)) {
            sb.append("<input type=\"checkbox\" name=\"").append(field.getFormCtrlName())
                    .append("_status\" value=\"1\">删除");
        }
        return sb.toString();
    }

    private boolean isEditable(TemplateField field) {
        // Requires edit type 1 or above, a template access method of e or m, and a field use
        // method other than '1'.
        char method = template.getAccessMethod();
        return editType >= 1 && (method == 'e' || method == 'm') && field.getUseMethod() != '1';
    }

    /**
     * 代码选项：A_<0|1><别名>$F_<控件名>[_apd]
     */
    protected String getOptionsHtml(String name) {
        // For name A_1t1_dept$F_dept, the 1 selects code values, aliasPart is t1_dept, ctrl is
        // dept and the code table alias becomes t1.dept. A name with 0 in that position uses the
        // text as the option value. Without $F_, no options are produced.
        String body = name.substring(2);
        boolean isCode = body.startsWith("1");
        body = body.substring(1);
        int pos = body.indexOf("$F_");
        if (pos == -1) {
            return "";
        }
        String aliasPart = body.substring(0, pos);
        String ctrl = body.substring(pos + 3);
        boolean append = false;
        // _apd is stripped only when the full name is not itself a field; it marks appended
        // options, so no blank first option is written.
        if (template.getFieldByName(ctrl) == null && ctrl.endsWith("_apd")) {
            ctrl = ctrl.substring(0, ctrl.length() - 4);
            append = true;
        }
        int p = aliasPart.indexOf('_');
        // Only the first underscore becomes a dot, so t1_dept_no becomes t1.dept_no.
        String alias = p == -1 ? aliasPart : aliasPart.substring(0, p) + "." + aliasPart.substring(p + 1);
        Object current = getFieldRawValue(ctrl);
        String currentValue = current == null ? "" : current.toString();
        TemplateField field = template.getFieldByName(ctrl);
        // When the options carry text and the field stores no code, the comparison uses the
        // formatted display value instead of the raw one.
        if (field != null && !isCode && !field.isCodeItem()) {
            currentValue = getFieldDisplayValue(field);
        }
        StringBuffer sb = new StringBuffer();
        if (!append) {
            sb.append("<option value=\"\">&nbsp;&nbsp;</option>");
        }
        UserDataManager udm = UserDataManager.getInsByTemplate(template);
        udm.setConnection(conn);
        ArrayList items = udm.getCodeItems(alias);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                String[] item = (String[]) items.get(i);
                // Each item is read as [code, text]: the option value is the code when isCode is
                // set, and the text otherwise.
                String optValue = isCode ? item[0] : item[1];
                sb.append("\r\n<option value=\"").append(escape(optValue)).append("\"");
                // An option is selected when its value equals the current value. For code options
                // on a non-code field, it is also selected when its text equals a non-empty
                // current value, so a field that stores text still selects the matching code.
                if (optValue != null && (optValue.equals(currentValue)
                        || (isCode && item[1] != null && !currentValue.equals("") && item[1].equals(currentValue)
                                && field != null && !field.isCodeItem()))) {
                    sb.append(" selected");
                }
                sb.append(">").append(escape(item[1])).append("</option>");
            }
        }
        return sb.toString();
    }

    /**
     * 查询表单附加的隐藏元素
     */
    protected String getAdditionalFormElement() {
        // Nothing is added without a query string; otherwise the query string is escaped into a
        // hidden input named querystring.
        String qs = templatePara.getQueryString();
        if (StringTools.isBlankStr(qs)) {
            return "";
        }
        return "<input type=\"hidden\" name=\"querystring\" value=\"" + escape(qs) + "\">";
    }

    /**
     * 部件输出：<%C_部件元素名%>
     */
    protected String getComponentHtml(String name) {
        ComponentData cd = template.getComponent(name);
        if (cd == null || cd.getClassName() == null) {
            return "";
        }
        String content = null;
        try {
            putComponentFieldValues();
            I_Component component = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
            component.setTemplatePara(templatePara, null);
            component.setName(name);
            component.setCnName(cd.getName());
            component.setConnection(conn);
            if (cd.getAttr() != null) {
                // The second argument is true when the configuration is not in debug mode.
                component.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
            }
            // Stream components return bytes, which are decoded with the encoding chosen in init;
            // other components return their HTML from doView.
            if (component instanceof I_OutputStream) {
                byte[] out = ((I_OutputStream) component).getStream(application, request, response);
                content = out == null ? "" : new String(out, encoding);
            } else {
                content = component.doView(application, request, response);
            }
            content = getComponentPageCode(component, content);
        } catch (Exception ex) {
            int index = LanguageInfo.getIndex();
            content = "<font color=\"red\">" + LanguageInfo.TEMPLATE_ENGINE[index][0] + "[<b>" + cd.getName()
                    + "</b>]" + LanguageInfo.TEMPLATE_ENGINE[index][1] + ex.getMessage() + "</font>";
            ex.printStackTrace();
        }
        return content == null ? "" : content;
    }

    /**
     * 部件按F_<控件名>从上下文取表单字段的值（代码项为代码）
     */
    private void putComponentFieldValues() {
        for (int i = 0; i < template.length(); i++) {
            String ctrl = template.get(i).getFormCtrlName();
            // Entries already in the context are left alone, so repeated calls only fill gaps.
            if (ctrl != null && context.get("F_" + ctrl) == null) {
                context.put("F_" + ctrl, getFieldRawValue(ctrl));
            }
        }
    }

    /**
     * 部件在页面中的代码：头部HTML、部件内容、其它脚本，提交前的校验脚本接在other_Valid上；尾部HTML留到页面底部
     */
    private String getComponentPageCode(I_Component component, String content) {
        StringBuffer sb = new StringBuffer(StringTools.ifNull(component.getTopHtml()));
        sb.append(content == null ? "" : content);
        String script = component.getOtherScriptCode();
        if (!StringTools.isBlankStr(script)) {
            sb.append("<script language=\"javascript\">\r\n").append(script).append("\r\n</script>\r\n");
        }
        // The tail HTML is held back for render to insert before </body>.
        tailHtml.append(StringTools.ifNull(component.getTailHtml()));
        script = component.getValidScriptCode();
        if (!StringTools.isBlankStr(script)) {
            // The validation script is chained onto window.other_Valid: the new function calls the
            // previous one first and returns false if it fails, then runs this component's checks.
            // As a result, the checks of every component on the page run in page order.
            sb.append("<script language=\"javascript\">\r\n(function(){var f = window.other_Valid;\r\n")
                    .append("window.other_Valid = function(){if(typeof(f) == \"function\" && !f()) return false;\r\n")
                    .append(script).append("\r\nreturn true;};})();\r\n</script>\r\n");
        }
        return sb.toString();
    }

    /**
     * 取得变量的值
     */
    protected Object getVariable(String name) throws Exception {
        // Names resolve in this order: the literals true, false and null; then the F_, R_,
        // A_...$F_, ADDITIONAL_FORM_ELEMENT and C_ forms; and finally the context, the result
        // column text and the request parameter. Generated HTML is wrapped in RawHtml, so output
        // writes it unescaped.
        if (name.equals("true")) {
            return Boolean.TRUE;
        } else if (name.equals("false")) {
            return Boolean.FALSE;
        } else if (name.equals("null")) {
            return null;
        } else if (name.startsWith("F_")) {
            return getFieldRawValue(name.substring(2));
        } else if (name.startsWith("R_")) {
            return getFieldResetValue(name.substring(2));
        } else if (name.startsWith("A_") && name.indexOf("$F_") != -1) {
            return new RawHtml(getOptionsHtml(name));
        } else if (name.equals("ADDITIONAL_FORM_ELEMENT")) {
            return new RawHtml(getAdditionalFormElement());
        } else if (name.startsWith("C_") && template.getComponent(name.substring(2)) != null) {
            return new RawHtml(getComponentHtml(name.substring(2)));
        }
        Object o = context.get(name);
        if (o == null && result.get(name) instanceof FieldDataTypeValue) {
            o = ((FieldDataTypeValue) result.get(name)).getValue();
        }
        if (o == null && values != null) {
            o = values.getParameter(name);
        }
        return o;
    }

    /**
     * <%F_x%> 形式的输出
     */
    protected String getDisplay(String name) throws Exception {
        // F_ names go straight to field output: a file control gets link HTML, and other fields
        // get their formatted text without escaping.
        if (name.startsWith("F_")) {
            TemplateField field = template.getFieldByName(name.substring(2));
            if (field == null) {
                // 代码项的代码控件(<名称>_code)输出字段的原始值(代码)
                String base = name.endsWith("_code") ? name.substring(2, name.length() - 5) : null;
                // For F_x_code where x is a field, the raw value (the code) is written escaped;
                // for example, F_dept_code on field dept.
                if (base != null && template.getFieldByName(base) != null) {
                    return escape(String.valueOf(getFieldRawValue(base)));
                }
                // Any other unknown F_ name prints the context value as is, unescaped.
                Object o = context.get(name.substring(2));
                return o == null ? "" : o.toString();
            }
            if ("file".equalsIgnoreCase(field.getFormCtrlType())) {
                return getFileFieldHtml(field);
            }
            // 按字段格式输出，需要转为HTML文本的字段由格式(#html)处理，表单提交的值已在取值时转换
            return getFieldDisplayValue(field);
        }
        Object value = getVariable(name);
        // Only strings that come neither from the context nor from a result column, such as
        // request parameters, are escaped; R_ values are written unescaped.
        if (value instanceof String && !name.startsWith("R_") && context.get(name) == null
                && !(result.get(name) instanceof FieldDataTypeValue)) {
            return escape((String) value);
        }
        // A dotted name with no direct value is read as an object property through VarNode's
        // getter lookup.
        if (value == null && name.indexOf('.') != -1) {// 对象属性
            value = new VarNode(name).eval(this, null);
        }
        return toOutput(value);
    }

    /**
     * RawHtml passes through unchanged and field values use their text form; everything else is
     * written with toString and is not escaped.
     */
    protected String toOutput(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof RawHtml) {
            return ((RawHtml) value).html;
        }
        if (value instanceof FieldDataTypeValue) {
            return ((FieldDataTypeValue) value).getValue();
        }
        return value.toString();
    }

    protected String replaceMarks(String text) {
        // Text that contains neither ---- nor the inner-script mark is returned untouched.
        if (text.indexOf("----") == -1 && text.indexOf(INNER_SCRIPT_MARK) == -1) {
            return text;
        }
        String s = text;
        if (s.indexOf(ICON_URL_MARK) != -1) {
            // With context path /app, the icon mark becomes
            // /app/sysadmin/templatedefine/images/icon.
            s = s.replace(ICON_URL_MARK, contextPath + "/sysadmin/templatedefine/images/icon");
        }
        if (s.indexOf(ADDITION_MARK) != -1) {
            s = s.replace(ADDITION_MARK, getAdditionalFormElement());
        }
        if (s.indexOf(INNER_SCRIPT_MARK) != -1) {
            s = s.replace(INNER_SCRIPT_MARK, "");
        }
        return s;
    }

    /**
     * Escapes &, <, > and the double quote, so values fit inside double-quoted attributes; the
     * single quote is left as is, and null becomes empty.
     */
    protected static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- evaluation helpers

    static boolean isTrue(Object o) {
        // Null is false, a Boolean is its value and a number is true when nonzero. A field value
        // is judged by its text, and any other object is true unless its text is empty or exactly
        // "false". So the string "0" is true, but the number 0 is false.
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof FieldDataTypeValue) {
            return isTrue(((FieldDataTypeValue) o).getValue());
        }
        String s = o.toString();
        return s.length() > 0 && !s.equals("false");
    }

    /**
     * Returns null for null, blank or non-numeric text instead of throwing, which makes compare
     * fall back to text and arithmetic yield null. Numbers and field values are parsed through
     * their string form, so Double 1.5 becomes 1.5.
     */
    static BigDecimal toNumber(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static String toText(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof FieldDataTypeValue) {
            Object v = ((FieldDataTypeValue) o).getValue();
            return v == null ? "" : v.toString();
        }
        if (o instanceof RawHtml) {
            return ((RawHtml) o).html;
        }
        return o.toString();
    }

    /**
     * Compares as numbers only when both sides parse, and as text otherwise. "10" against "9"
     * compares 10 with 9, while "10" against "a" compares strings, and null equals "".
     */
    static int compare(Object a, Object b) {
        BigDecimal n1 = toNumber(a);
        BigDecimal n2 = toNumber(b);
        if (n1 != null && n2 != null) {
            return n1.compareTo(n2);
        }
        return toText(a).compareTo(toText(b));
    }

    /**
     * Calls the first public method with the given name and argument count whose parameters accept
     * the converted arguments. Field values are unwrapped to text, numbers are parsed for int,
     * long, float and double, booleans come from isTrue, and null is rejected for primitives.
     * getMethods has no fixed order, so among several fitting overloads the one chosen is not
     * defined.
     */
    static Object invoke(Object target, String methodName, Object[] args) throws Exception {
        if (target == null) {
            return null;
        }
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != args.length) {
                continue;
            }
            Class[] types = m.getParameterTypes();
            Object[] callArgs = new Object[args.length];
            boolean ok = true;
            for (int j = 0; j < args.length && ok; j++) {
                Object a = args[j] instanceof FieldDataTypeValue ? ((FieldDataTypeValue) args[j]).getValue() : args[j];
                Class t = types[j];
                if (a == null) {
                    ok = !t.isPrimitive();
                    callArgs[j] = null;
                } else if (t == String.class) {
                    callArgs[j] = toText(a);
                } else if (t == int.class || t == Integer.class) {
                    BigDecimal n = toNumber(a);
                    ok = n != null;
                    // intValue truncates, so 2.9 passed to an int parameter becomes 2.
                    callArgs[j] = ok ? new Integer(n.intValue()) : null;
                } else if (t == long.class || t == Long.class) {
                    BigDecimal n = toNumber(a);
                    ok = n != null;
                    callArgs[j] = ok ? new Long(n.longValue()) : null;
                } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
                    BigDecimal n = toNumber(a);
                    ok = n != null;
                    if (ok) {
                        callArgs[j] = (t == float.class || t == Float.class) ? (Object) new Float(n.floatValue())
                                : (Object) new Double(n.doubleValue());
                    }
                } else if (t == boolean.class || t == Boolean.class) {
                    callArgs[j] = Boolean.valueOf(isTrue(a));
                } else if (t.isInstance(a)) {
                    callArgs[j] = a;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                return m.invoke(target, callArgs);
            }
        }
        // When no name or conversion matches, this throws, and VarNode turns that into a null
        // property.
        throw new Exception("对象[" + target.getClass().getName() + "]没有方法" + methodName);
    }

    // ---------------------------------------------------------------- page tokens

    static final int T_TEXT = 1;
    /**
     * T_TEXT is literal page text, T_OUT a <%= %> expression and T_DISPLAY a bare <%name%>; the
     * remaining kinds are script tokens, with T_EOF closing each list.
     */
    static final int T_OUT = 2;
    static final int T_DISPLAY = 3;
    static final int T_IDENT = 4;
    static final int T_STRING = 5;
    static final int T_NUMBER = 6;
    static final int T_OP = 7;
    static final int T_EOF = 8;

    static class Token {
        int type;
        String text;
        /**
         * Set only on T_OUT tokens and holds the expression parsed during tokenizing.
         */
        Node expr;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * 把页面分为文本和脚本记号
     */
    static ArrayList tokenizePage(String page) throws Exception {
        // Splits the page at <% and %>. Text between fragments becomes T_TEXT, <%= %> is parsed
        // into an expression at once, <%-- --%> is dropped, a lone identifier other than else
        // becomes T_DISPLAY, and any other code is tokenized as script. An unclosed <% keeps the
        // rest of the page as text. For example, "a<%=F_x%>b" yields TEXT a, OUT F_x, TEXT b and
        // EOF.
        ArrayList tokens = new ArrayList();
        int pos = 0;
        while (pos < page.length()) {
            int start = page.indexOf("<%", pos);
            if (start == -1) {
                tokens.add(new Token(T_TEXT, page.substring(pos)));
                break;
            }
            int end = page.indexOf("%>", start + 2);
            if (end == -1) {
                tokens.add(new Token(T_TEXT, page.substring(pos)));
                break;
            }
            if (start > pos) {
                tokens.add(new Token(T_TEXT, page.substring(pos, start)));
            }
            String code = page.substring(start + 2, end);
            pos = end + 2;
            // Each output expression gets its own EOF, so its parser stops at the end of the
            // fragment.
            if (code.startsWith("=")) {
                Token t = new Token(T_OUT, code.substring(1).trim());
                ArrayList exprTokens = tokenizeCode(t.text);
                exprTokens.add(new Token(T_EOF, ""));
                t.expr = new PageParser(exprTokens).parseExpression();
                tokens.add(t);
            } else if (code.startsWith("--") && code.endsWith("--")) {
                // 注释
            } else {
                String trimmed = code.trim();
                // else is excluded so that <%else%> reaches the statement parser and can continue
                // an if from an earlier fragment.
                if (isSingleIdent(trimmed) && !trimmed.equals("else")) {
                    tokens.add(new Token(T_DISPLAY, trimmed));
                } else {
                    tokens.addAll(tokenizeCode(code));
                }
            }
        }
        tokens.add(new Token(T_EOF, ""));
        return tokens;
    }

    static boolean isSingleIdent(String s) {
        if (s.length() == 0 || !isIdentStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!isIdentPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 脚本片段的词法分析
     */
    static ArrayList tokenizeCode(String code) throws Exception {
        // An identifier may contain a dot only when a letter, _ or $ follows it, so a.b.c is one
        // token, while in "a." the dot stops the identifier and is then rejected as an illegal
        // character. A number takes digits and dots. Strings use either quote with \n, \r and \t
        // escapes, and any other escaped character stands for itself.
        ArrayList tokens = new ArrayList();
        int i = 0;
        int len = code.length();
        while (i < len) {
            char c = code.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isIdentStart(c)) {
                int s = i;
                while (i < len && (isIdentPart(code.charAt(i)) || (code.charAt(i) == '.' && i + 1 < len
                        && isIdentStart(code.charAt(i + 1))))) {
                    i++;
                }
                tokens.add(new Token(T_IDENT, code.substring(s, i)));
            } else if (Character.isDigit(c)) {
                int s = i;
                while (i < len && (Character.isDigit(code.charAt(i)) || code.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(T_NUMBER, code.substring(s, i)));
            } else if (c == '"' || c == '\'') {
                StringBuffer sb = new StringBuffer();
                i++;
                while (i < len && code.charAt(i) != c) {
                    char ch = code.charAt(i);
                    if (ch == '\\' && i + 1 < len) {
                        i++;
                        ch = code.charAt(i);
                        if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 'r') {
                            ch = '\r';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    sb.append(ch);
                    i++;
                }
                if (i >= len) {
                    throw new Exception("模板脚本中的字符串没有结束:" + code);
                }
                i++;
                tokens.add(new Token(T_STRING, sb.toString()));
            } else {
                // Two-character operators are tried first, so <= is never read as < followed by =.
                String two = i + 1 < len ? code.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                        || two.equals("&&") || two.equals("||")) {
                    tokens.add(new Token(T_OP, two));
                    i += 2;
                } else if ("(){}!<>,;+-*/=".indexOf(c) != -1) {
                    tokens.add(new Token(T_OP, String.valueOf(c)));
                    i++;
                } else {
                    throw new Exception("模板脚本中存在非法字符[" + c + "]:" + code);
                }
            }
        }
        return tokens;
    }

    // ---------------------------------------------------------------- page parser

    static class PageParser {
        /**
         * Recursive-descent parser. Precedence from low to high is ||, &&, unary !, a single
         * comparison, + and -, * and /, then primaries.
         */
        private ArrayList tokens;
        private int index = 0;

        PageParser(ArrayList tokens) {
            this.tokens = tokens;
        }

        private Token peek() {
            return (Token) tokens.get(index);
        }

        private Token next() {
            Token t = (Token) tokens.get(index);
            // next never moves past EOF, so repeated reads at the end keep seeing EOF instead of
            // running off the list.
            if (t.type != T_EOF) {
                index++;
            }
            return t;
        }

        private boolean isOp(String op) {
            Token t = peek();
            return t.type == T_OP && t.text.equals(op);
        }

        private boolean isIdent(String name) {
            Token t = peek();
            return t.type == T_IDENT && t.text.equals(name);
        }

        private void expect(String op) throws Exception {
            Token t = next();
            if (!(t.type == T_OP && t.text.equals(op))) {
                throw new Exception("模板脚本语法错误：缺少\"" + op + "\"，遇到\"" + t.text + "\"");
            }
        }

        /**
         * A nested block stops at } and leaves it for the caller's expect. At top level, an
         * unmatched } is skipped and EOF ends the page, but EOF inside a block is an error.
         */
        ArrayList parseBlock(boolean untilBrace) throws Exception {
            ArrayList nodes = new ArrayList();
            while (true) {
                Token t = peek();
                if (t.type == T_EOF) {
                    if (untilBrace) {
                        throw new Exception("模板脚本语法错误：缺少\"}\"");
                    }
                    return nodes;
                }
                if (t.type == T_OP && t.text.equals("}")) {
                    if (untilBrace) {
                        return nodes;
                    }
                    next();
                    continue;
                }
                Node n = parseStatement();
                if (n != null) {
                    nodes.add(n);
                }
            }
        }

        private Node parseStatement() throws Exception {
            Token t = peek();
            switch (t.type) {
            case T_TEXT:
                next();
                return new TextNode(t.text);
            case T_OUT:
                next();
                return new OutNode(t.expr);
            case T_DISPLAY:
                next();
                return new DisplayNode(t.text);
            case T_OP:
                // A lone ; is an empty statement and adds no node.
                if (t.text.equals(";")) {
                    next();
                    return null;
                }
                if (t.text.equals("{")) {
                    next();
                    ArrayList body = parseBlock(true);
                    expect("}");
                    return new BlockNode(body);
                }
                break;
            case T_IDENT:
                if (t.text.equals("if")) {
                    return parseIf();
                }
                if (t.text.equals("print")) {
                    next();
                    expect("(");
                    Node e = parseExpression();
                    expect(")");
                    return new PrintNode(e);
                }
                if (t.text.equals("else")) {
                    throw new Exception("模板脚本语法错误：else没有对应的if");
                }
                // An identifier followed by a single = is an assignment into the context, for
                // example x = F_a + 1.
                if (index + 1 < tokens.size()) {
                    Token t2 = (Token) tokens.get(index + 1);
                    if (t2.type == T_OP && t2.text.equals("=")) {
                        next();
                        next();
                        return new AssignNode(t.text, parseExpression());
                    }
                }
                // Any other identifier starts an expression that runs for its side effects, such
                // as a method call.
                return new ExprNode(parseExpression());
            default:
                break;
            }
            // Strings, numbers and other operators also start an expression statement, whose value
            // is discarded.
            return new ExprNode(parseExpression());
        }

        /**
         * A body may span several fragments: in <% if (c) { %>yes<% } else { %>no<% } %>, the text
         * tokens sit inside the braces and become statements of the blocks. else if recurses, so
         * each else binds to the nearest if.
         */
        private Node parseIf() throws Exception {
            next(); // if
            expect("(");
            Node cond = parseExpression();
            expect(")");
            Node thenPart = parseBody();
            Node elsePart = null;
            if (isIdent("else")) {
                next();
                if (isIdent("if")) {
                    elsePart = parseIf();
                } else {
                    elsePart = parseBody();
                }
            }
            return new IfNode(cond, thenPart, elsePart);
        }

        private Node parseBody() throws Exception {
            if (isOp("{")) {
                next();
                ArrayList body = parseBlock(true);
                expect("}");
                return new BlockNode(body);
            }
            Node n = parseStatement();
            // An empty statement used as a body becomes an empty block, so IfNode never holds a
            // null then-branch.
            return n == null ? new BlockNode(new ArrayList()) : n;
        }

        Node parseExpression() throws Exception {
            Node left = parseAnd();
            while (isOp("||")) {
                next();
                left = new BinaryNode("||", left, parseAnd());
            }
            return left;
        }

        private Node parseAnd() throws Exception {
            Node left = parseUnary();
            while (isOp("&&")) {
                next();
                left = new BinaryNode("&&", left, parseUnary());
            }
            return left;
        }

        private Node parseUnary() throws Exception {
            if (isOp("!")) {
                next();
                return new NotNode(parseUnary());
            }
            return parseCompare();
        }

        /**
         * Comparisons do not chain; at most one operator is consumed here.
         */
        private Node parseCompare() throws Exception {
            Node left = parseAdd();
            Token t = peek();
            if (t.type == T_OP && (t.text.equals("==") || t.text.equals("!=") || t.text.equals("<")
                    || t.text.equals(">") || t.text.equals("<=") || t.text.equals(">="))) {
                next();
                left = new BinaryNode(t.text, left, parseAdd());
            }
            return left;
        }

        private Node parseAdd() throws Exception {
            Node left = parseMul();
            while (isOp("+") || isOp("-")) {
                String op = next().text;
                left = new BinaryNode(op, left, parseMul());
            }
            return left;
        }

        private Node parseMul() throws Exception {
            Node left = parsePrimary();
            while (isOp("*") || isOp("/")) {
                String op = next().text;
                left = new BinaryNode(op, left, parsePrimary());
            }
            return left;
        }

        private Node parsePrimary() throws Exception {
            Token t = next();
            if (t.type == T_STRING) {
                return new ConstNode(t.text);
            }
            if (t.type == T_NUMBER) {
                return new ConstNode(new BigDecimal(t.text));
            }
            if (t.type == T_OP && t.text.equals("(")) {
                Node e = parseExpression();
                expect(")");
                return e;
            }
            // Unary minus is built as 0 minus the operand, so -5 evaluates as 0 - 5.
            if (t.type == T_OP && t.text.equals("-")) {
                return new BinaryNode("-", new ConstNode(new BigDecimal(0)), parsePrimary());
            }
            if (t.type == T_IDENT) {
                // An identifier followed by ( is a call; a dotted name is kept whole and split
                // when the call is evaluated.
                if (isOp("(")) {
                    next();
                    ArrayList args = new ArrayList();
                    if (!isOp(")")) {
                        args.add(parseExpression());
                        while (isOp(",")) {
                            next();
                            args.add(parseExpression());
                        }
                    }
                    expect(")");
                    return new CallNode(t.text, args);
                }
                return new VarNode(t.text);
            }
            throw new Exception("模板脚本语法错误：不能识别\"" + t.text + "\"");
        }
    }

    // ---------------------------------------------------------------- nodes

    /**
     * 解析后的页面节点，缓存在模板的执行节点中
     */
    static class ParsedPage {
        /**
         * Wraps the node list so render can recognise its own cache entry with instanceof.
         */
        ArrayList nodes;

        ParsedPage(ArrayList nodes) {
            this.nodes = nodes;
        }
    }

    static class RawHtml {
        /**
         * Marks text that is already HTML; toOutput and toText return it unescaped, and null
         * becomes empty.
         */
        String html;

        RawHtml(String html) {
            this.html = html == null ? "" : html;
        }

        public String toString() {
            return html;
        }
    }

    abstract static class Node {
        /**
         * exec and eval each default to the other, so every subclass here overrides one of them; a
         * subclass that overrode neither would recurse without end.
         */
        void exec(OutputParser p, Writer w) throws Exception {
            eval(p, w);
        }

        Object eval(OutputParser p, Writer w) throws Exception {
            exec(p, w);
            return null;
        }
    }

    static class TextNode extends Node {
        String text;

        TextNode(String text) {
            this.text = text;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            // Literal text still passes through replaceMarks for the placeholders.
            w.write(p.replaceMarks(text));
        }
    }

    static class OutNode extends Node {
        Node expr;

        OutNode(Node expr) {
            this.expr = expr;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            // A bare variable goes through getDisplay, with its field formatting and escaping
            // rules; any other expression is written through toOutput, unescaped.
            if (expr instanceof VarNode) {
                w.write(p.getDisplay(((VarNode) expr).name));
            } else {
                w.write(p.toOutput(expr.eval(p, w)));
            }
        }
    }

    static class DisplayNode extends Node {
        String name;

        DisplayNode(String name) {
            this.name = name;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            w.write(p.getDisplay(name));
        }
    }

    static class PrintNode extends Node {
        Node expr;

        PrintNode(Node expr) {
            this.expr = expr;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            // Writes the text form without escaping, so RawHtml and field values print like plain
            // strings.
            w.write(toText(expr.eval(p, w)));
        }
    }

    static class ExprNode extends Node {
        Node expr;

        ExprNode(Node expr) {
            this.expr = expr;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            expr.eval(p, w);
        }
    }

    static class AssignNode extends Node {
        String name;
        Node expr;

        AssignNode(String name, Node expr) {
            this.name = name;
            this.expr = expr;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            // Writes into the shared TemplateContext, so later fragments, and F_ lookups of names
            // that are not fields, see the new value.
            p.context.put(name, expr.eval(p, w));
        }
    }

    static class BlockNode extends Node {
        ArrayList nodes;

        BlockNode(ArrayList nodes) {
            this.nodes = nodes;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            for (int i = 0; i < nodes.size(); i++) {
                ((Node) nodes.get(i)).exec(p, w);
            }
        }
    }

    static class IfNode extends Node {
        Node cond;
        Node thenPart;
        Node elsePart;

        IfNode(Node cond, Node thenPart, Node elsePart) {
            this.cond = cond;
            this.thenPart = thenPart;
            this.elsePart = elsePart;
        }

        void exec(OutputParser p, Writer w) throws Exception {
            if (isTrue(cond.eval(p, w))) {
                thenPart.exec(p, w);
            } else if (elsePart != null) {
                elsePart.exec(p, w);
            }
        }
    }

    static class ConstNode extends Node {
        Object value;

        ConstNode(Object value) {
            this.value = value;
        }

        Object eval(OutputParser p, Writer w) {
            return value;
        }
    }

    static class VarNode extends Node {
        String name;

        VarNode(String name) {
            this.name = name;
        }

        Object eval(OutputParser p, Writer w) throws Exception {
            Object o = p.getVariable(name);
            // When the whole dotted name has no value, the part before the last dot is evaluated
            // recursively and its getter is called. For a.b.name, a.b is evaluated and then
            // getName() is called on it; any failure yields null.
            if (o == null && name.indexOf('.') != -1) {// 对象属性
                int pos = name.lastIndexOf('.');
                Object target = new VarNode(name.substring(0, pos)).eval(p, w);
                String prop = name.substring(pos + 1);
                if (target != null && prop.length() > 0) {
                    String getter = "get" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
                    try {
                        o = invoke(target, getter, new Object[0]);
                    } catch (Exception ex) {
                        o = null;
                    }
                }
            }
            return o;
        }
    }

    static class CallNode extends Node {
        String name;
        ArrayList args;

        CallNode(String name, ArrayList args) {
            this.name = name;
            this.args = args;
        }

        Object eval(OutputParser p, Writer w) throws Exception {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ((Node) args.get(i)).eval(p, w);
            }
            int pos = name.lastIndexOf('.');
            // An undotted call is allowed only for print, which writes each argument in turn; all
            // arguments are evaluated before the name is checked.
            if (pos == -1) {
                if (name.equals("print")) {
                    for (int i = 0; i < values.length; i++) {
                        w.write(toText(values[i]));
                    }
                    return null;
                }
                throw new Exception("模板脚本中不能识别的函数:" + name);
            }
            Object target = new VarNode(name.substring(0, pos)).eval(p, w);
            if (target == null) {
                // A missing permission object makes permission calls return false instead of
                // failing the page.
                if (name.substring(0, pos).equals("per_smartform_permit")) {
                    return Boolean.FALSE;
                }
                throw new Exception("模板脚本中的对象[" + name.substring(0, pos) + "]不存在");
            }
            return invoke(target, name.substring(pos + 1), values);
        }
    }

    static class NotNode extends Node {
        Node expr;

        NotNode(Node expr) {
            this.expr = expr;
        }

        Object eval(OutputParser p, Writer w) throws Exception {
            return Boolean.valueOf(!isTrue(expr.eval(p, w)));
        }
    }

    static class BinaryNode extends Node {
        String op;
        Node left;
        Node right;

        BinaryNode(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(OutputParser p, Writer w) throws Exception {
            // || and && short-circuit, so the right side runs only when needed.
            if (op.equals("||")) {
                return Boolean.valueOf(isTrue(left.eval(p, w)) || isTrue(right.eval(p, w)));
            }
            if (op.equals("&&")) {
                return Boolean.valueOf(isTrue(left.eval(p, w)) && isTrue(right.eval(p, w)));
            }
            Object a = left.eval(p, w);
            Object b = right.eval(p, w);
            if (op.equals("==")) {
                return Boolean.valueOf(compare(a, b) == 0);
            } else if (op.equals("!=")) {
                return Boolean.valueOf(compare(a, b) != 0);
            } else if (op.equals("<")) {
                return Boolean.valueOf(compare(a, b) < 0);
            } else if (op.equals(">")) {
                return Boolean.valueOf(compare(a, b) > 0);
            } else if (op.equals("<=")) {
                return Boolean.valueOf(compare(a, b) <= 0);
            } else if (op.equals(">=")) {
                return Boolean.valueOf(compare(a, b) >= 0);
            }
            // + adds when both sides are numbers and otherwise joins text, so 1 + 2 is 3 but "a" +
            // 1 is a1. -, * and / return null when either side is not numeric.
            BigDecimal n1 = toNumber(a);
            BigDecimal n2 = toNumber(b);
            if (op.equals("+")) {
                if (n1 != null && n2 != null) {
                    return n1.add(n2);
                }
                return toText(a) + toText(b);
            }
            if (n1 == null || n2 == null) {
                return null;
            }
            if (op.equals("-")) {
                return n1.subtract(n2);
            } else if (op.equals("*")) {
                return n1.multiply(n2);
            } else if (op.equals("/")) {
                if (n2.signum() == 0) {
                    return null;
                }
                // Division rounds half up to 10 places and strips trailing zeros. A negative scale
                // is reset to 0, so 100 / 1 prints 100 rather than 1E+2, and division by zero
                // gives null.
                BigDecimal q = n1.divide(n2, 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                return q.scale() < 0 ? q.setScale(0) : q;
            }
            return null;
        }
    }
}
