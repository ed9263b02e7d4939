/*
 * Runs the per-column scripts of a query list and answers the variables those scripts read.
 * evaluateScripts runs once a result and a connection are both present, whether setListResult or
 * setConnection comes first. It renders each scripted cell through evaluate and stores the outputs
 * as display values. evaluate saves and restores currentRow and currentColumn, so field:i can
 * render another cell of the same row, and the evaluating set rejects re-entry into a cell.
 * getVariableValue turns prefixed names into cell values, links, URLs, code-table conversions or
 * session user attributes, and falls back to the inherited named-value map.
 */
package net.gartania.engine.node.context;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.Operator;

/**
 * 查询列表字段脚本的运行上下文：查询结果、当前行与列、脚本变量及统计值($count_序号)，按列引用取当前行的值
 */
public class QueryListContext extends TemplateContext {

    /**
     * Column definitions: get(c) gives the ListField with column c's script, URL, link parameters
     * and link target.
     */
    private ListObject listObject = null;

    private I_ValuesObject request = null;

    private ListResult listResult = null;

    /**
     * Must be set before scripts run; it is also handed to UserDataManager for code-table lookups.
     */
    private Connection conn = null;

    private String encoding = "UTF-8";

    /**
     * Row that getCell reads. It starts at 0 and evaluate changes it only while a script runs.
     */
    private int currentRow = 0;

    private int currentColumn = -1;

    /** 正在执行脚本的单元格（行:列），防止脚本间循环引用 */
    private HashSet<String> evaluating = new HashSet<String>();

    /** 查询结果的列脚本已经执行 */
    private boolean evaluated = false;

    /** 已读取的数据字典：别名 -> 代码项列表 */
    private HashMap<String, ArrayList> codeItems = new HashMap<String, ArrayList>();

    public QueryListContext(ListObject listObject, I_ValuesObject request, I_TemplatePara templatePara) {
        super(templatePara);
        this.listObject = listObject;
        this.request = request;
    }

    public ListObject getListObject() {
        return listObject;
    }

    public I_ValuesObject getRequestObject() {
        return request;
    }

    /**
     * 设置查询结果；已有数据库连接时随即执行各列脚本（见evaluateScripts），否则在setConnection时执行
     */
    public void setListResult(ListResult listResult) {
        this.listResult = listResult;
        // A new result has to be processed again, so a later setConnection still runs its scripts
        // when no connection is set yet.
        this.evaluated = false;
        if (conn != null) {
            evaluateScripts();
        }
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
        // The evaluated check stops a second setConnection from re-running scripts over display
        // values they already replaced.
        if (conn != null && listResult != null && !evaluated) {
            evaluateScripts();
        }
    }

    /**
     * 逐行执行定义了脚本的列（ListField.getExpressionNode()），脚本输出作为该单元格的显示值，
     * 原始值（getOriginalValue）保持不变。同一行中脚本读取的value等为执行前的显示值
     */
    public void evaluateScripts() {
        // Marked first, so an early return for a missing list or result also counts as done until
        // setListResult resets the flag.
        evaluated = true;
        if (listObject == null || listResult == null) {
            return;
        }
        for (int r = 0; r < listResult.length(); r++) {
            ListObjectBean row = listResult.get(r);
            // Outputs are buffered and written only after every column of the row ran, which is
            // why scripts in that row still read the earlier display values.
            String[] outputs = new String[listObject.length()];
            // Bounded by both the column definitions and the row's cell count, so a short row
            // skips the columns it lacks.
            for (int c = 0; c < outputs.length && c < row.length(); c++) {
                SimpleNode node = getScript(c);
                if (node == null) {
                    continue;
                }
                try {
                    outputs[c] = evaluate(node, r, c);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    outputs[c] = "<font color=\"red\">ERROR: " + ex.getMessage() + "</font>";
                }
            }
            for (int c = 0; c < outputs.length && c < row.length(); c++) {
                // Unscripted columns produce no output and keep their value, including one set by
                // an L_ assignment.
                if (outputs[c] != null) {
                    ListFieldBean cell = row.get(c);
                    cell.setListFieldValue(outputs[c], cell.getOriginalValue());
                }
            }
        }
    }

    private SimpleNode getScript(int column) {
        Object node = listObject.get(column).getExpressionNode();
        return node instanceof SimpleNode ? (SimpleNode) node : null;
    }

    /**
     * 对第row行第column列执行该列的脚本，返回脚本输出的内容
     */
    public String evaluate(SimpleNode node, int row, int column) throws Exception {
        // One key per cell, e.g. row 3 column 1 gives "3:1".
        String key = row + ":" + column;
        // If column 1's script reads field:2 and column 2's script reads field:1, the second visit
        // to column 1 fails here, and the message reports column+1 = 2.
        if (!evaluating.add(key)) {
            throw new Exception("查询列表[ID:" + listObject.getId() + "]第" + (column + 1) + "列的脚本存在循环引用");
        }
        // Saved so that a nested evaluate started by field:i gives the outer script its own row
        // and column back.
        int saveRow = currentRow;
        int saveColumn = currentColumn;
        currentRow = row;
        currentColumn = column;
        try {
            StringWriter writer = new StringWriter();
            node.render(this, writer, encoding);
            return writer.toString();
        } finally {
            currentRow = saveRow;
            currentColumn = saveColumn;
            evaluating.remove(key);
        }
    }

    /**
     * 取脚本变量的值，变量名格式见ListFieldParser：value:i、tvalue:i、field:i、link:i、code:i、url:i、
     * cname:x.y/i、opsn:x.y/i、opsc:x.y/i、user:属性名，其余为上下文变量
     */
    public Object getVariableValue(String name) throws Exception {
        int pos = name.indexOf(':');
        if (pos == -1) {
            return get(name);
        }
        // Split at the first colon, e.g. "cname:x.y/2" gives prefix "cname" and argument "x.y/2".
        String prefix = name.substring(0, pos);
        String arg = name.substring(pos + 1);
        if (prefix.equals("user")) {
            return getUserValue(arg);
        }
        if (prefix.equals("cname") || prefix.equals("opsn") || prefix.equals("opsc")) {
            // The alias is the text before the last slash and the column index is the text after
            // it. cname maps one code to a name, opsn maps comma-separated codes to names, and
            // opsc maps names to codes.
            int p = arg.lastIndexOf('/');
            String code = getCell(Integer.parseInt(arg.substring(p + 1))).getOriginalValue();
            return getCodeValue(arg.substring(0, p), code, !prefix.equals("opsc"), !prefix.equals("cname"));
        }
        // Every remaining prefix needs a numeric index and an existing current row. This holds
        // even for an unknown prefix that ends up at get(name).
        int index = Integer.parseInt(arg);
        ListFieldBean cell = getCell(index);
        if (prefix.equals("value")) {
            return cell.getListFieldValue();
        } else if (prefix.equals("tvalue")) {
            return stripHtml(cell.getListFieldValue());
        } else if (prefix.equals("field")) {
            SimpleNode node = getScript(index);
            // Runs the column's script again for this row instead of reading its stored value. A
            // column without a script gives the default link HTML.
            return node != null ? evaluate(node, currentRow, index) : getLinkHtml(index, cell);
        } else if (prefix.equals("link")) {
            return getLinkHtml(index, cell);
        } else if (prefix.equals("code")) {
            return cell.getOriginalValue();
        } else if (prefix.equals("url")) {
            return getUrl(index, cell);
        }
        return get(name);
    }

    /**
     * 赋值L_序号：改写当前行该列的值
     */
    public void setColumnValue(int column, String value) throws Exception {
        // Changes the display value at once. evaluateScripts later overwrites it if that column
        // has a script, because every scripted cell gets an output.
        getCell(column).setListFieldValue(value);
    }

    private ListFieldBean getCell(int column) throws Exception {
        if (listResult == null || currentRow < 0 || currentRow >= listResult.length()) {
            throw new Exception("查询列表字段脚本的当前行不存在");
        }
        return listResult.get(currentRow).get(column);
    }

    /**
     * 列的链接地址：列定义的Url加上链接参数（参数名=当前行的参数值）
     */
    private String getUrl(int column, ListFieldBean cell) throws Exception {
        ListField field = listObject.get(column);
        String url = field.getUrl();
        if (url == null || url.trim().length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(url.trim());
        String[] values = cell.getLinkValue();
        // The i-th parameter definition pairs with the i-th link value, up to the shorter list.
        // E.g. URL "view.jsp", parameters id and type, values "7" and "a b" give
        // "view.jsp?id=7&type=a+b".
        for (int i = 0; i < field.length() && values != null && i < values.length; i++) {
            sb.append(sb.indexOf("?") == -1 ? "?" : "&");
            sb.append(field.get(i).getListParamName()).append("=");
            sb.append(values[i] == null ? "" : URLEncoder.encode(values[i], encoding));
        }
        return sb.toString();
    }

    /**
     * 当前列默认的单元格内容：有链接时为链接，否则为显示值
     */
    private String getLinkHtml(int column, ListFieldBean cell) throws Exception {
        String url = getUrl(column, cell);
        String value = cell.getListFieldValue();
        if (url.length() == 0) {
            return value;
        }
        String target = listObject.get(column).getLinkTarget();
        // The display value goes between the tags as it is; the target attribute appears only when
        // it is not blank.
        return "<a href=\"" + url + "\"" + (target == null || target.trim().length() == 0 ? "" : " target=\"" + target.trim() + "\"")
            + ">" + value + "</a>";
    }

    /**
     * 数据字典转换：toName为真时代码转为名称，否则名称转为代码；multi为真时按逗号分隔的多个值转换
     */
    private String getCodeValue(String alias, String value, boolean toName, boolean multi) {
        if (value == null || value.length() == 0) {
            return "";
        }
        // Items are cached per alias for the life of this context. A null lookup is cached as an
        // empty list so it is not repeated.
        ArrayList items = codeItems.get(alias);
        if (items == null) {
            UserDataManager udm = UserDataManager.getInsByTemplate(templatePara != null ? templatePara.getTemplate() : null);
            udm.setConnection(conn);
            items = udm.getCodeItems(alias);
            if (items == null) {
                items = new ArrayList();
            }
            codeItems.put(alias, items);
        }
        String[] values = multi ? value.split(",") : new String[]{value};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            String v = values[i].trim();
            // In multi mode an unmatched value keeps its trimmed text; in single mode it becomes
            // empty. E.g. opsn of "01, 99" with only 01 mapped to A gives "A,99".
            String found = multi ? v : "";
            for (int j = 0; j < items.size(); j++) {
                String[] item = (String[]) items.get(j);
                // Each item is a String array with the code at [0] and the name at [1]; the first
                // match wins.
                if (v.equals(toName ? item[0] : item[1])) {
                    found = toName ? item[1] : item[0];
                    break;
                }
            }
            if (i > 0) {
                sb.append(",");
            }
            sb.append(found);
        }
        return sb.toString();
    }

    /**
     * 当前登录用户(user_Info)的属性：先找同名的get方法，否则取用户的扩展属性
     */
    private Object getUserValue(String attr) throws Exception {
        HttpServletRequest req = null;
        if (request != null && request.getValueObject() instanceof HttpServletRequest) {
            req = (HttpServletRequest) request.getValueObject();
        } else if (request instanceof MapObject) {
            req = ((MapObject) request).getServletRequest();
        }
        // getSession(false) does not create a session, so a request without one yields null.
        HttpSession session = req == null ? null : req.getSession(false);
        Object o = session == null ? null : session.getAttribute("user_Info");
        if (!(o instanceof Operator)) {
            return null;
        }
        Method[] methods = o.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches a zero-argument getter ignoring case, e.g. user:name finds getName; the
            // first such method in getMethods order wins.
            if (methods[i].getParameterTypes().length == 0 && methods[i].getName().equalsIgnoreCase("get" + attr)) {
                return methods[i].invoke(o);
            }
        }
        return ((Operator) o).getAttribute(attr);
    }

    private static String stripHtml(String s) {
        if (s == null) {
            return "";
        }
        // Removes every tag and turns &nbsp; into a space, e.g. "<b>5</b>&nbsp;kg" gives "5 kg".
        return s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ");
    }
}
