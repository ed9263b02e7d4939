/*
 * Holds a loaded template: its settings, its fields split into ordinary and file fields,
 * components parsed from a text definition, name=value variables, per-type action classes and the
 * compiled page content. The compiled bytes are parsed lazily, on the first call that needs them,
 * into a map from edit type to page text. setBinaryContent discards that result and any cached
 * execute nodes, so the next read parses again. Component marks found in each page, and the table
 * relations read from the data retrieval rules, are cached in the same on-demand way. The shared
 * caches are guarded by locking on the template, while tags use their own map as the lock.
 */
package net.gartania.engine;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import net.gartania.engine.common.ComponentParser;

/**
 * 运行时模板：模板定义、字段、部件、变量、动作类和编译内容，由ObjectCache装载并缓存。
 * <p>
 * 编译内容(CompileContent)的格式(与OutputParser一致)：可选的头行
 * {@code <!--SMARTFORM-COMPILED version=3.0 querystate=1 encoding=UTF-8-->}，其后按编辑类型分段，
 * 每段以一行 {@code <!--EDITTYPE:n-->} 开始(n为编辑类型，0新增，1显示/修改)，没有分段时全部内容用于所有编辑类型。
 * 也接受编译器CompileTemplate的分页格式("#SMARTFORM 版本"、"#PAGE 编辑类型 长度"…"#END")。
 * 页面中部件的位置写为 {@code <%C_部件页面元素名%>} 或 {@code <%=C_部件页面元素名%>}。没有头部时按版本3.0、查询状态1处理。
 * 查询状态为128时，页面内容为转向的URL。编译器可用 {@link #encodeCompileContent} 生成该格式。
 */
public class Template implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public static final String COMPILE_HEADER_PREFIX = "<!--SMARTFORM-COMPILED";
    public static final String COMPILE_PAGE_PREFIX = "<!--EDITTYPE:";
    public static final String COMPILE_MARK_SUFFIX = "-->";
    /** 编译器(CompileTemplate)分页格式的标记 */
    public static final String PAGED_HEADER = "#SMARTFORM";
    public static final String PAGED_PAGE = "#PAGE";
    public static final String PAGED_END = "#END";
    /** 部件位置标记的前缀，完整形式为 <%C_名称%>，也接受 <%=C_名称%> */
    public static final String COMPONENT_MARK_PREFIX = "<%C_";
    public static final String COMPONENT_MARK_PREFIX1 = "<%=C_";
    public static final String COMPONENT_MARK_SUFFIX = "%>";

    private int temp_Id = 0;
    private String templateName = null;
    private char accessMethod = ' ';
    private byte[] binaryContent = null;
    private String dataRetrRule = "";
    private String addDataRetrRule = "";
    private String inputParameter = "";
    private int cacheTime = 0;
    private String submitTarget = null;
    private String appName = null;
    private String roleId = null;
    private int isNeedLogin = 0;
    private int position = 0;
    private String enterAction = null;
    private String[] actionClass = null;
    private String tempConfig = null;
    private boolean newLoaded = false;

    private ArrayList fields = new ArrayList();
    private ArrayList fileFields = new ArrayList();
    /**
     * A LinkedHashMap keeps components in definition order, keyed by their trimmed page element
     * name.
     */
    private LinkedHashMap components = new LinkedHashMap();
    private HashMap variables = new HashMap();
    /**
     * Arbitrary objects attached by callers, read and written only while holding this map's own
     * lock.
     */
    private HashMap tags = new HashMap();

    /** 编译内容解析结果 */
    private transient boolean contentParsed = false;
    /**
     * These parse results are transient, so a deserialized template starts unparsed and rebuilds
     * pages, marks and relations on first use.
     */
    private transient double version = 0;
    private transient int queryState = 0;
    private transient int firstPageType = -1;
    private transient HashMap pages = null;
    private transient HashMap marks = null;
    private transient HashMap executeNodes = null;
    private transient String[][] tableRelation = null;

    public Template() {
    }

    public int getTemp_Id() {
        return temp_Id;
    }

    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /** 'e' 编辑，'v' 显示，'q' 查询，'m' 混合 */
    public char getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(char accessMethod) {
        this.accessMethod = accessMethod;
    }

    public synchronized void setBinaryContent(byte[] binaryContent) {
        // Clearing the flag makes the next read reparse. parseContent then also creates a fresh
        // marks map, so component marks found in the old content are dropped as well.
        this.binaryContent = binaryContent;
        this.contentParsed = false;
        this.executeNodes = null;
    }

    /**
     * 编译内容；查询状态为128时为转向的URL
     */
    public byte[] getBinaryContent() {
        // For a redirect template (query state 128), the trimmed URL page is returned as UTF-8
        // bytes instead of the stored content with its header. If no page exists, the raw content
        // is returned.
        if (binaryContent != null && getQueryState() == 128) {
            String url = getPageContent(0);
            if (url != null) {
                return url.trim().getBytes(StandardCharsets.UTF_8);
            }
        }
        return binaryContent;
    }

    public boolean isEmptyContent() {
        return binaryContent == null || binaryContent.length == 0;
    }

    public String getDataRetrRule() {
        return dataRetrRule;
    }

    public void setDataRetrRule(String dataRetrRule) {
        this.dataRetrRule = dataRetrRule == null ? "" : dataRetrRule;
        // Any rule change drops the cached relations so getTableRelation recomputes them.
        this.tableRelation = null;
    }

    /** 修改(显示)状态的数据提取规则 */
    public String getDataRetrRule1() {
        return dataRetrRule;
    }

    public String getAddDataRetrRule() {
        return addDataRetrRule;
    }

    public void setAddDataRetrRule(String addDataRetrRule) {
        this.addDataRetrRule = addDataRetrRule == null ? "" : addDataRetrRule;
        this.tableRelation = null;
    }

    /**
     * 解析部件定义：各块以空行分隔，块内各行依次为 [显示名]、部件类型id、页面元素名、属性(换行写为--n--e--w--l--i--n--e--)、编译SQL
     */
    public void setComponentDefine(String componentDefine) {
        components.clear();
        if (componentDefine == null || componentDefine.trim().equals("")) {
            return;
        }
        // Blocks are split only on a CRLF blank line. Text separated by bare "\n\n" stays one
        // block.
        String[] arrComponent = componentDefine.split("\r\n\r\n");
        try {
            for (int i = 0; i < arrComponent.length; i++) {
                BufferedReader br = new BufferedReader(new StringReader(arrComponent[i]));
                String name = br.readLine();
                // The outer characters of the first line are dropped when it is longer than two,
                // so "[Grid]" gives "Grid", while "[]" is kept as it is.
                if (name != null && name.length() > 2) {
                    name = name.substring(1, name.length() - 1);
                }
                String id = br.readLine();
                if (id == null) {
                    id = "";
                }
                String htmlElement = br.readLine();
                String attr = br.readLine();
                if (attr != null) {
                    // The attribute line encodes its line breaks as ComponentParser.CRLF_MARK;
                    // they are turned back into CRLF here.
                    attr = attr.replace(ComponentParser.CRLF_MARK, "\r\n");
                }
                StringBuffer tagData = null;
                String line = null;
                // All remaining lines form the compile SQL and are joined again with CRLF.
                while ((line = br.readLine()) != null) {
                    if (tagData == null) {
                        tagData = new StringBuffer(line);
                    } else {
                        tagData.append("\r\n").append(line);
                    }
                }
                // A block without a page element name is dropped, because that name is the map
                // key.
                if (htmlElement == null || htmlElement.trim().equals("")) {
                    continue;
                }
                ComponentData cd = new ComponentData(name, id.trim(), htmlElement.trim(), attr,
                        tagData == null ? null : tagData.toString());
                // A repeated element name replaces the earlier component but keeps the earlier
                // position in the map.
                components.put(cd.getHtmlElement(), cd);
            }
        } catch (Exception ex) {
            // A failure stops parsing, and components read before it stay in the map.
            ex.printStackTrace();
        }
    }

    public String getInputParameter() {
        return inputParameter;
    }

    public void setInputParameter(String inputParameter) {
        this.inputParameter = inputParameter == null ? "" : inputParameter;
    }

    /** 页面缓存时间(毫秒)，-1为不缓存 */
    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * 模板变量定义，每行一个 "名称=值"
     */
    public void setVariables(String variableDefine) {
        variables.clear();
        // Any line-break style is accepted, and only the first '=' separates name from value: "a =
        // b=c" gives name "a" and value "b=c". Lines with no '=' or starting with one are ignored,
        // and a later duplicate name overwrites the earlier one.
        String[] lines = (variableDefine == null ? "" : variableDefine).split("\r\n|\n|\r");
        for (int i = 0; i < lines.length; i++) {
            int pos = lines[i].indexOf("=");
            if (pos > 0) {
                String name = lines[i].substring(0, pos).trim();
                String value = lines[i].substring(pos + 1).trim();
                if (!name.equals("")) {
                    variables.put(name, value);
                }
            }
        }
    }

    /**
     * 模板变量的值，未定义或为空时返回null
     */
    public String getVariable(String name) {
        String value = (String) variables.get(name);
        // An empty value is reported the same way as an undefined name.
        if (value == null || value.equals("")) {
            return null;
        }
        return value;
    }

    public void setSubmitTarget(String submitTarget) {
        this.submitTarget = submitTarget;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /** 是否按权限表达式(RoleId)控制访问 */
    public boolean isAccessByExpression() {
        return roleId != null && !roleId.trim().equals("");
    }

    public void setIsNeedLogin(int isNeedLogin) {
        this.isNeedLogin = isNeedLogin;
    }

    public boolean isNeedLogin() {
        // Only exactly 1 means login is required.
        return isNeedLogin == 1;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getEnterAction() {
        return enterAction;
    }

    public void setEnterAction(String enterAction) {
        this.enterAction = enterAction;
    }

    /**
     * 各类型动作的类名(下标为类型减1)，见TemplateManager.getTemplateActionClass
     */
    public void setActionClass(String[] actionClass) {
        this.actionClass = actionClass;
    }

    /**
     * 指定类型的动作类：1 保存前，2 保存后，3 显示前，4 显示后；没有时为null
     */
    public String getActionClass(int type) {
        // The type is 1-based, so type 2 reads actionClass[1]. Types outside 1 to
        // actionClass.length give null.
        if (actionClass == null || type < 1 || type > actionClass.length) {
            return null;
        }
        String cls = actionClass[type - 1];
        if (cls == null || cls.trim().equals("")) {
            return null;
        }
        return cls.trim();
    }

    /** 装载模板时使用的配置文件 */
    public String getTempConfig() {
        return tempConfig;
    }

    public void setTempConfig(String tempConfig) {
        this.tempConfig = tempConfig;
    }

    public boolean isNewLoaded() {
        return newLoaded;
    }

    public void setNewLoaded(boolean newLoaded) {
        this.newLoaded = newLoaded;
    }

    public Object getTag(String name) {
        synchronized (tags) {
            return tags.get(name);
        }
    }

    public void setTag(String name, Object value) {
        synchronized (tags) {
            tags.put(name, value);
        }
    }

    // ---------------------------------------------------------------- 字段

    /**
     * 加入字段，文件控件放入文件字段
     */
    public void add(TemplateField field) {
        field.setTemplate(this);
        // File controls go only into fileFields, so length and get cover ordinary fields only,
        // while getFieldByName searches both lists.
        if (field.isFileField()) {
            fileFields.add(field);
        } else {
            fields.add(field);
        }
    }

    public int length() {
        return fields.size();
    }

    public TemplateField get(int index) {
        return (TemplateField) fields.get(index);
    }

    public int fileLength() {
        return fileFields.size();
    }

    public TemplateField getFileField(int index) {
        return (TemplateField) fileFields.get(index);
    }

    /**
     * 按表单控件名查找字段(包括文件字段)，没有时返回null
     */
    public TemplateField getFieldByName(String formCtrlName) {
        if (formCtrlName == null) {
            return null;
        }
        for (int i = 0; i < fields.size(); i++) {
            // Control names are compared exactly, ordinary fields first.
            if (formCtrlName.equals(get(i).getFormCtrlName())) {
                return get(i);
            }
        }
        for (int i = 0; i < fileFields.size(); i++) {
            if (formCtrlName.equals(getFileField(i).getFormCtrlName())) {
                return getFileField(i);
            }
        }
        return null;
    }

    /**
     * 按表单控件名查找字段；matchAlias为真时找不到再按字段别名(a.f 或 a_f，不区分大小写)查找
     */
    public TemplateField getFieldByName(String name, boolean matchAlias) {
        TemplateField field = getFieldByName(name);
        // An exact control-name match wins. Alias matching runs only when requested and only for a
        // non-null name.
        if (field != null || !matchAlias || name == null) {
            return field;
        }
        ArrayList all = new ArrayList(fields);
        all.addAll(fileFields);
        for (int i = 0; i < all.size(); i++) {
            TemplateField f = (TemplateField) all.get(i);
            String alias = f.getFieldAlias();
            // Example: field alias "Emp.Name" matches "emp.name" or "EMP_NAME". The control name
            // is compared again here, this time ignoring case. The first match in
            // ordinary-then-file order wins.
            if (alias.equalsIgnoreCase(name) || alias.replace('.', '_').equalsIgnoreCase(name)
                    || f.getFormCtrlName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * 设置字段权限：TemplateCompile_sys.Permission的各行 "控件名 权限表达式"
     */
    public void setFieldPermission(String permission) {
        if (permission == null) {
            return;
        }
        String[] lines = permission.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            // Each line is split at its first space: "salary r1 or r2" gives control "salary" and
            // expression "r1 or r2". Lines with no space, or with a space first, are skipped, and
            // so are unknown control names.
            int pos = lines[i].indexOf(" ");
            if (pos <= 0) {
                continue;
            }
            TemplateField field = getFieldByName(lines[i].substring(0, pos));
            if (field != null) {
                field.setPermission(lines[i].substring(pos + 1).trim());
            }
        }
    }

    // ---------------------------------------------------------------- 部件

    /** 按页面元素名取部件 */
    public ComponentData getComponent(String htmlElement) {
        if (htmlElement == null) {
            return null;
        }
        return (ComponentData) components.get(htmlElement);
    }

    /** 按显示名称取部件 */
    public ComponentData getComponentByCnName(String cnName) {
        Iterator it = components.values().iterator();
        while (it.hasNext()) {
            ComponentData cd = (ComponentData) it.next();
            // The first component with an equal display name wins, in definition order. A null
            // cnName matches nothing.
            if (cd.getName() != null && cd.getName().equals(cnName)) {
                return cd;
            }
        }
        return null;
    }

    /** 全部部件的页面元素名 */
    public Enumeration getComponentIds() {
        // Returns a snapshot, so later changes to the components do not affect an enumeration
        // already in progress.
        return Collections.enumeration(new ArrayList(components.keySet()));
    }

    // ---------------------------------------------------------------- 编译内容

    private synchronized void parseContent() {
        // Parsing happens once, until setBinaryContent resets the flag.
        if (contentParsed) {
            return;
        }
        // New maps also discard any marks cached for the previous content.
        pages = new HashMap();
        marks = new HashMap();
        version = 0;
        queryState = 0;
        firstPageType = -1;
        // With no content, version and query state stay 0 and pages stay empty, so getPageContent
        // returns null.
        if (binaryContent != null && binaryContent.length > 0) {
            String enc = "UTF-8";
            String text = null;
            // These defaults apply when the header is missing or lacks a key.
            version = 3.0;
            queryState = 1;
            // The paged format is recognized by its ASCII prefix on the raw bytes and is always
            // decoded as UTF-8.
            if (startsWith(binaryContent, PAGED_HEADER)) {
                parsePagedContent(new String(binaryContent, StandardCharsets.UTF_8));
                contentParsed = true;
                return;
            }
            // At most 300 bytes are decoded as ISO-8859-1, which maps each byte to one char, so
            // the ASCII header can be read before the real encoding is known.
            String head = new String(binaryContent, 0, Math.min(binaryContent.length, 300), StandardCharsets.ISO_8859_1);
            if (head.startsWith(COMPILE_HEADER_PREFIX)) {
                int end = head.indexOf(COMPILE_MARK_SUFFIX);
                // Example: "version=2.5 querystate=128" gives version 2.5 and query state 128.
                // Keys ignore case, and items without '=' or with unknown keys are skipped. A
                // header with no "-->" within those bytes yields no settings.
                String[] items = (end == -1 ? "" : head.substring(COMPILE_HEADER_PREFIX.length(), end)).trim().split("\\s+");
                for (int i = 0; i < items.length; i++) {
                    int pos = items[i].indexOf("=");
                    if (pos == -1) {
                        continue;
                    }
                    String key = items[i].substring(0, pos).trim().toLowerCase();
                    String value = items[i].substring(pos + 1).trim();
                    try {
                        if (key.equals("version")) {
                            version = Double.parseDouble(value);
                        } else if (key.equals("querystate")) {
                            queryState = Integer.parseInt(value);
                        } else if (key.equals("encoding")) {
                            enc = value;
                        }
                    } catch (NumberFormatException ex) {
                        System.out.println("模板[ID:" + temp_Id + "]编译内容头部错误：" + items[i]);
                    }
                }
            }
            try {
                // An unknown encoding name falls back to UTF-8.
                text = new String(binaryContent, enc);
            } catch (java.io.UnsupportedEncodingException ex) {
                text = new String(binaryContent, StandardCharsets.UTF_8);
            }
            if (text.startsWith(COMPILE_HEADER_PREFIX)) {
                int end = text.indexOf(COMPILE_MARK_SUFFIX);
                // The header and one line break after it are removed. A header with no closing
                // mark leaves empty text.
                text = end == -1 ? "" : text.substring(end + COMPILE_MARK_SUFFIX.length());
                text = skipLineBreak(text, 0);
            }
            int pos = text.indexOf(COMPILE_PAGE_PREFIX);
            // Without any edit-type mark, the whole text becomes page 0.
            if (pos == -1) {
                pages.put(Integer.valueOf(0), text);
                firstPageType = 0;
            }
            // Each page runs from just after its mark's line break up to the next mark. Example:
            // "<!--EDITTYPE:0-->\r\nA<!--EDITTYPE:1-->\r\nB" gives page 0 "A" and page 1 "B", with
            // first page type 0. Text before the first mark is dropped.
            while (pos != -1) {
                int markEnd = text.indexOf(COMPILE_MARK_SUFFIX, pos);
                if (markEnd == -1) {
                    // An unclosed mark ends parsing, and the pages found so far are kept.
                    break;
                }
                String no = text.substring(pos + COMPILE_PAGE_PREFIX.length(), markEnd).trim();
                String rest = skipLineBreak(text, markEnd + COMPILE_MARK_SUFFIX.length());
                int next = rest.indexOf(COMPILE_PAGE_PREFIX);
                String page = next == -1 ? rest : rest.substring(0, next);
                try {
                    Integer type = Integer.valueOf(no);
                    // A repeated type overwrites the earlier page, while the first page type stays
                    // the first one seen.
                    pages.put(type, page);
                    if (firstPageType == -1) {
                        firstPageType = type.intValue();
                    }
                } catch (NumberFormatException ex) {
                    // A non-numeric mark is logged and its page is skipped.
                    System.out.println("模板[ID:" + temp_Id + "]编译内容页面标记错误：" + no);
                }
                text = rest;
                pos = next;
            }
        }
        contentParsed = true;
    }

    private static boolean startsWith(byte[] content, String prefix) {
        if (content.length < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            // Each byte is compared with the char's code, which matches correctly for ASCII
            // prefixes such as the paged header.
            if (content[i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 解析编译器(CompileTemplate)的分页格式：
     * "#SMARTFORM 版本"、若干 "名称=值" 行(queryState等)、各页 "#PAGE 编辑类型 长度" 加恰好该长度的页面内容，最后 "#END"
     */
    private void parsePagedContent(String text) {
        int lineEnd = text.indexOf("\n");
        String first = (lineEnd == -1 ? text : text.substring(0, lineEnd)).trim();
        try {
            // A bad version is logged, and the default 3.0 set by parseContent stays.
            version = Double.parseDouble(first.substring(PAGED_HEADER.length()).trim());
        } catch (NumberFormatException ex) {
            System.out.println("模板[ID:" + temp_Id + "]编译内容版本错误：" + first);
        }
        int pos = lineEnd == -1 ? text.length() : lineEnd + 1;
        while (pos < text.length()) {
            lineEnd = text.indexOf("\n", pos);
            String line = (lineEnd == -1 ? text.substring(pos) : text.substring(pos, lineEnd)).trim();
            int next = lineEnd == -1 ? text.length() : lineEnd + 1;
            // Lines are compared trimmed, so "#END\r" also ends parsing; anything after it is
            // ignored.
            if (line.equals(PAGED_END)) {
                break;
            }
            // Example: "#SMARTFORM 2.0\nqueryState=2\n#PAGE 0 5\nhello\n#END" gives version 2.0,
            // query state 2 and page 0 "hello".
            if (line.startsWith(PAGED_PAGE + " ")) {
                String[] items = line.substring(PAGED_PAGE.length()).trim().split("\\s+");
                try {
                    int type = Integer.parseInt(items[0]);
                    int length = Integer.parseInt(items[1]);
                    // The length counts chars of the decoded text, not bytes, starting right after
                    // the #PAGE line. A length past the end is cut at the end of the text.
                    int end = Math.min(next + length, text.length());
                    pages.put(Integer.valueOf(type), text.substring(next, end));
                    if (firstPageType == -1) {
                        firstPageType = type;
                    }
                    next = end;
                    // One line break after the page body is skipped, so the next line read is the
                    // following mark.
                    if (text.startsWith("\r\n", next)) {
                        next += 2;
                    } else if (text.startsWith("\n", next)) {
                        next += 1;
                    }
                } catch (Exception ex) {
                    // A mark missing its type or length, or with non-numeric parts, is logged and
                    // ends parsing. Pages read so far are kept.
                    System.out.println("模板[ID:" + temp_Id + "]编译内容页面标记错误：" + line);
                    break;
                }
            } else {
                int eq = line.indexOf("=");
                // Apart from marks, only a queryState line (in any case) is used; other name=value
                // lines are ignored.
                if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase("queryState")) {
                    try {
                        queryState = Integer.parseInt(line.substring(eq + 1).trim());
                    } catch (NumberFormatException ex) {
                        System.out.println("模板[ID:" + temp_Id + "]编译内容查询状态错误：" + line);
                    }
                }
            }
            pos = next;
        }
    }

    /**
     * Removes at most one CRLF or LF at the start; a lone "\r" is kept.
     */
    private static String skipLineBreak(String text, int start) {
        if (text.startsWith("\r\n", start)) {
            return text.substring(start + 2);
        } else if (text.startsWith("\n", start)) {
            return text.substring(start + 1);
        }
        return text.substring(start);
    }

    /**
     * 把各编辑类型的页面编为编译内容(pages[n]为编辑类型n的页面，可为null)
     */
    public static byte[] encodeCompileContent(double version, int queryState, String[] pages) {
        StringBuffer sb = new StringBuffer();
        // Example: version 3.0, query state 1 and pages {"A", null, "C"} give the header, then
        // "<!--EDITTYPE:0-->\r\nA<!--EDITTYPE:2-->\r\nC". parseContent reads this back as pages 0
        // and 2 because it skips the line break after each mark. Page text that itself contains
        // "<!--EDITTYPE:" would be split at that point when read back.
        sb.append(COMPILE_HEADER_PREFIX).append(" version=").append(version).append(" querystate=").append(queryState)
                .append(" encoding=UTF-8").append(COMPILE_MARK_SUFFIX).append("\r\n");
        for (int i = 0; pages != null && i < pages.length; i++) {
            // Null entries are skipped but still use up their index, so each edit type equals its
            // array index.
            if (pages[i] == null) {
                continue;
            }
            sb.append(COMPILE_PAGE_PREFIX).append(i).append(COMPILE_MARK_SUFFIX).append("\r\n").append(pages[i]);
        }
        // Always UTF-8, which matches the encoding declared in the header.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 编译版本，没有编译内容时为0 */
    public double getVersion() {
        parseContent();
        return version;
    }

    /** 查询模板的状态：1 自身输出，2/4 系统查询，128 转向URL */
    public int getQueryState() {
        parseContent();
        return queryState;
    }

    /**
     * 编辑类型对应的编译页面：从该编辑类型向下找第一个存在的页面，都没有时取第一个页面，没有编译内容时为null
     */
    public String getPageContent(int editType) {
        parseContent();
        // Searches downward: with pages 1 and 3, edit type 2 gives page 1 and edit type 5 gives
        // page 3. Edit type 0 finds nothing and falls back to the first page in content order,
        // here page 1. A negative edit type goes straight to that fallback.
        for (int t = editType; t >= 0; t--) {
            String page = (String) pages.get(Integer.valueOf(t));
            if (page != null) {
                return page;
            }
        }
        if (firstPageType != -1) {
            return (String) pages.get(Integer.valueOf(firstPageType));
        }
        return null;
    }

    /**
     * 取得编辑类型对应的执行页面(并解析其中的部件标记)；解析器存入的执行节点优先返回
     */
    public Object getExecuteNode(int editType) {
        synchronized (this) {
            // Only the cache lookup holds the lock; building marks and fetching the page happen
            // after it is released.
            if (executeNodes != null) {
                Object node = executeNodes.get(Integer.valueOf(editType));
                if (node != null) {
                    return node;
                }
            }
        }
        // Called for its side effect of filling the mark cache for this edit type before the page
        // text is returned.
        getCustomMark(editType);
        return getPageContent(editType);
    }

    /**
     * 解析器把编译好的执行节点缓存在模板中
     */
    public synchronized void setExecuteNode(int editType, Object node) {
        if (executeNodes == null) {
            executeNodes = new HashMap();
        }
        executeNodes.put(Integer.valueOf(editType), node);
    }

    /**
     * 编辑类型对应页面中的自定义标记(CustomMark)，按出现顺序
     */
    public Vector getCustomMark(int editType) {
        parseContent();
        Integer key = Integer.valueOf(editType);
        synchronized (this) {
            Vector v = (Vector) marks.get(key);
            if (v == null) {
                v = new Vector();
                String page = getPageContent(editType);
                if (page != null) {
                    String[] prefixes = {COMPONENT_MARK_PREFIX, COMPONENT_MARK_PREFIX1};
                    int from = 0;
                    while (true) {
                        int pos = -1;
                        int k = -1;
                        // Both prefixes are searched and the earliest hit wins, so
                        // "x<%=C_grid%>y<%C_tree %>" yields "grid" and then "tree", with names
                        // trimmed.
                        for (int j = 0; j < prefixes.length; j++) {
                            int p = page.indexOf(prefixes[j], from);
                            if (p != -1 && (pos == -1 || p < pos)) {
                                pos = p;
                                k = j;
                            }
                        }
                        if (pos == -1) {
                            break;
                        }
                        int end = page.indexOf(COMPONENT_MARK_SUFFIX, pos);
                        // A prefix with no closing "%>" ends the scan.
                        if (end == -1) {
                            break;
                        }
                        String name = page.substring(pos + prefixes[k].length(), end).trim();
                        // Blank names such as "<%C_ %>" are skipped.
                        if (!name.equals("")) {
                            v.add(new CustomMark(CustomMark.TYPE_COMPONENT, name));
                        }
                        // The next search starts at the closing mark just found.
                        from = end;
                    }
                }
                // The vector is cached per edit type, and the same instance is returned on later
                // calls, so all callers share it.
                marks.put(key, v);
            }
            return v;
        }
    }

    public boolean isHaveCustomMark(int editType) {
        Vector v = getCustomMark(editType);
        return v != null && v.size() > 0;
    }

    // ---------------------------------------------------------------- 表关系

    /**
     * 数据提取规则中表之间的关联关系，每项为 {左侧"a.f", 右侧"b.g"}；新增规则优先，没有关系时为null
     */
    public synchronized String[][] getTableRelation() {
        // The add rule is read first, and the display rule only when the add rule yields no
        // relations. An empty array records "parsed, none found", so null here means not parsed
        // yet, while callers still receive null for none.
        if (tableRelation == null) {
            String[][] r = parseRelation(addDataRetrRule);
            if (r == null) {
                r = parseRelation(dataRetrRule);
            }
            tableRelation = r == null ? new String[0][] : r;
        }
        return tableRelation.length == 0 ? null : tableRelation;
    }

    private static String[][] parseRelation(String rule) {
        if (rule == null || rule.trim().equals("")) {
            return null;
        }
        String[] items = null;
        try {
            // The rule is split into items by CommonSqlParser.
            items = CommonSqlParser.getInstance().splitRelation(rule);
        } catch (Exception ex) {
            // A splitting failure is printed, and that rule contributes no relations.
            ex.printStackTrace();
        }
        if (items == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            int pos = item.indexOf("=");
            // Only plain equalities are kept: "a.id = b.aid" gives {"a.id", "b.aid"}. Items such
            // as "a.n>=1", "a.x!=b.y" or "a.x<>b.y" are skipped, as are items with nothing before
            // '='.
            if (pos <= 0 || item.indexOf("<") != -1 || item.indexOf(">") != -1 || item.indexOf("!") != -1) {
                continue;
            }
            String left = item.substring(0, pos).trim();
            String right = item.substring(pos + 1).trim();
            // Both sides must be table.field references, so "a.id=form.x" and "a.id=1" are
            // dropped.
            if (isFieldRef(left) && isFieldRef(right)) {
                list.add(new String[]{left, right});
            }
        }
        if (list.size() == 0) {
            return null;
        }
        return (String[][]) list.toArray(new String[list.size()][]);
    }

    private static boolean isFieldRef(String s) {
        String lower = s.toLowerCase();
        // Requires exactly one dot between two identifiers that start with a letter or underscore.
        // The form. and session. prefixes, in any case, mark values rather than columns.
        return s.matches("[A-Za-z_][A-Za-z0-9_]*\\.[A-Za-z_][A-Za-z0-9_]*") && !lower.startsWith("form.") && !lower.startsWith("session.");
    }
}
