/*
 * Holds the settings for one paged list query and turns them into SQL, a result set, a page bar
 * and a paging script. Callers set the request, component name, query fields, page settings and
 * base SQL. getQuerySql adds each field's condition to the base SQL, and getResultSet passes this
 * object to UserDataManager to run the query. totalRecord and totalPage are only set from outside,
 * so they must be filled before getPageListHtml runs. The bar links and getScript use one function
 * name built from componentName.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.sql.ResultSet;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * 简单分页查询：基础SQL加查询字段条件，按页取结果集，并生成分页条和翻页脚本（图文列表部件使用）
 */
public class Pagination {
    private I_ValuesObject request = null;
    private String componentName = "";
    private String pageListPara = null;
    private SimpleListField[] queryFields = null;
    private int listStyle = 1;
    private int currentPage = 1;
    private int pageSize = -1;
    private String baseSql = null;
    private String orderFields = "";
    private int totalRecord = 0;
    private int totalPage = 0;

    private Pagination(I_ValuesObject request) {
        this.request = request;
    }

    public static Pagination getInstance(I_ValuesObject request) {
        return new Pagination(request);
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName == null ? "" : componentName;
    }

    public void setPageListPara(String pageListPara) {
        this.pageListPara = pageListPara;
    }

    public void setQueryField(SimpleListField[] queryFields) {
        this.queryFields = queryFields;
    }

    /**
     * @param listStyle 列表样式
     * @param currentPage 当前页，小于1时为1
     * @param pageSize 每页行数，-1为不分页
     */
    public void setPageParameter(int listStyle, int currentPage, int pageSize) {
        this.listStyle = listStyle;
        // Example: page 0 or -3 becomes 1, and a pageSize of 0 or any negative value is stored as
        // -1, the unpaged marker.
        this.currentPage = currentPage < 1 ? 1 : currentPage;
        this.pageSize = pageSize <= 0 ? -1 : pageSize;
    }

    public void setBaseSql(String baseSql) {
        this.baseSql = baseSql;
    }

    public void setOrderFields(String orderFields) {
        this.orderFields = orderFields == null ? "" : orderFields;
    }

    /** 排序字段，没有时为"" */
    public String getOrderFields() {
        return orderFields.trim();
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    /**
     * 基础SQL加上各查询字段的条件(以and连接)
     */
    public String getQuerySql() throws Exception {
        // Null fields and blank conditions add nothing. Example: conditions "a=1" and "b>2" on
        // base "select * from t" give "select * from t where a=1 and b>2".
        StringBuffer condition = new StringBuffer();
        for (int i = 0; queryFields != null && i < queryFields.length; i++) {
            if (queryFields[i] == null) {
                continue;
            }
            String c = queryFields[i].getSqlConditioin(request);
            if (!StringTools.isBlankStr(c)) {
                if (condition.length() > 0) {
                    condition.append(" and ");
                }
                condition.append(c);
            }
        }
        if (condition.length() == 0) {
            return baseSql;
        }
        // Only the lowercase text " where ", with a space on each side, is looked for. When it is
        // found, the conditions are joined with " and " rather than starting a second where
        // clause.
        if (baseSql.toLowerCase().indexOf(" where ") != -1) {
            return baseSql + " and " + condition;
        }
        return baseSql + " where " + condition;
    }

    /**
     * 取当前页的结果集
     */
    public ResultSet getResultSet(Connection conn) throws Exception {
        UserDataManager udm = UserDataManager.getInstance();
        // The connection must be set before makeQuery, which receives this whole object and so has
        // its SQL, order and page settings.
        udm.setConnection(conn);
        return udm.makeQuery(this);
    }

    private String getFunctionName() {
        // Each character that is not a letter, digit or underscore becomes '_', so "news-list 1"
        // gives "__gotoPage_news_list_1", a valid script identifier.
        return "__gotoPage_" + componentName.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * 分页条HTML：记录数、页数及首页/上一页/下一页/尾页链接
     */
    public String getPageListHtml(I_ValuesObject request, String style) {
        StringBuffer sb = new StringBuffer();
        String fn = getFunctionName();
        int pages = totalPage < 1 ? 1 : totalPage;
        // 分页参数为分页样式单元的Id时按单元输出
        if (StringTools.isInteger(pageListPara)) {
            I_HtmlUnit unit = ObjectCache.getInstance().getHtmlUnit(Integer.parseInt(pageListPara));
            // Only a pagination unit in state 1 replaces the default bar. The unit gets
            // "javascript:fn(" and ")" to wrap each page number.
            if (unit instanceof PaginationHtmlUnit && ((PaginationHtmlUnit) unit).getState() == 1) {
                return ((PaginationHtmlUnit) unit).getPageHtml(currentPage, pages, totalRecord, pageSize, "javascript:" + fn + "(", ")");
            }
        }
        // Double quotes are removed from style so it cannot end the style attribute early.
        sb.append("<div class=\"pageList\"").append(StringTools.isBlankStr(style) ? "" : " style=\"" + style.replaceAll("\"", "") + "\"").append(">");
        sb.append("共").append(totalRecord).append("条记录 第").append(currentPage).append("/").append(pages).append("页 ");
        // A total of 0 counts as 1 page. Example: on page 1 of 3, "首页 上一页" is plain text and the
        // links go to fn(2) and fn(3); on page 3 of 3 the last two are plain text.
        if (currentPage > 1) {
            sb.append("<a href=\"javascript:").append(fn).append("(1)\">首页</a> ");
            sb.append("<a href=\"javascript:").append(fn).append("(").append(currentPage - 1).append(")\">上一页</a> ");
        } else {
            sb.append("首页 上一页 ");
        }
        if (currentPage < pages) {
            sb.append("<a href=\"javascript:").append(fn).append("(").append(currentPage + 1).append(")\">下一页</a> ");
            sb.append("<a href=\"javascript:").append(fn).append("(").append(pages).append(")\">尾页</a>");
        } else {
            sb.append("下一页 尾页");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * 翻页脚本：以参数currentPage重新请求当前页面，其它参数保持不变
     */
    public String getScript() {
        String fn = getFunctionName();
        StringBuffer sb = new StringBuffer();
        sb.append("function ").append(fn).append("(page)\r\n{\r\n");
        sb.append("    var url = window.location.href;\r\n");
        sb.append("    var hash = url.indexOf('#');\r\n");
        sb.append("    if(hash != -1) url = url.substring(0, hash);\r\n");
        // Trace: "/p?a=1&currentPage=2&b=3#x" loses its fragment, the regex turns
        // "&currentPage=2&" into "&" giving "/p?a=1&b=3", and then "&currentPage=5" is appended
        // for page 5.
        sb.append("    url = url.replace(/([?&])currentPage=[^&]*&?/, '$1');\r\n");
        // "/p?currentPage=2" is left as "/p?" after the replace, so a trailing '?' or '&' is
        // trimmed before the new parameter is added.
        sb.append("    if(url.charAt(url.length - 1) == '&' || url.charAt(url.length - 1) == '?') url = url.substring(0, url.length - 1);\r\n");
        sb.append("    window.location.href = url + (url.indexOf('?') == -1 ? '?' : '&') + 'currentPage=' + page;\r\n");
        sb.append("}\r\n");
        return sb.toString();
    }
}
