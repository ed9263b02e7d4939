/*
 * Renders a pagination bar from compiled nodes. setContent parses IndexArea into header, per-page
 * loop and trailer lists. getPageHtml builds a variable map, then fills the header once, the loop
 * once per page and the trailer once. Only TEXT and VARIABLE nodes produce output, and the raw
 * content is not kept.
 */
package net.gartania.engine.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 分页样式单元（类型2）：编译结果只保存在IndexArea中，头部、逐页码循环部分和尾部的节点序列
 */
public class PaginationHtmlUnit implements I_HtmlUnit {

    private int id = 0;

    private int type = 2;

    private String unitName = null;

    private int state = 0;

    private ArrayList firstToken = null;

    private ArrayList loopToken = null;

    private ArrayList lastToken = null;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setContent(String content, String indexArea, int state) throws Exception {
        this.state = state;
        // Uncompiled units leave the lists null, so getPageHtml then returns an empty string.
        if (state != 1 || indexArea == null) {
            return;
        }
        ArrayList[] sections = NodeUnit.parseIndexArea(indexArea);
        firstToken = sections[0];
        loopToken = sections[1];
        lastToken = sections[2];
    }

    public int getState() {
        return state;
    }

    public ArrayList getFirstToken() {
        return firstToken;
    }

    public ArrayList getLoopToken() {
        return loopToken;
    }

    public ArrayList getLastToken() {
        return lastToken;
    }

    /**
     * 按本单元输出分页条：FIRST、PREV、NEXT、LAST为首页、上一页、下一页、末页的地址(urlPrefix+页码+urlSuffix)，
     * CURRENT、PAGES、RECORDS、SIZE为当前页、总页数、记录数、每页记录数；循环部分逐页输出，PAGE为页码、URL为该页地址
     */
    public String getPageHtml(int page, int pages, int records, int size, String urlPrefix, String urlSuffix) {
        HashMap values = new HashMap();
        values.put("first", urlPrefix + 1 + urlSuffix);
        // prev and next are clamped: with prefix "list?p=", an empty suffix and page 3 of 5, prev
        // is list?p=2 and next list?p=4; on page 5, next stays list?p=5.
        values.put("prev", urlPrefix + (page > 1 ? page - 1 : 1) + urlSuffix);
        values.put("next", urlPrefix + (page < pages ? page + 1 : pages) + urlSuffix);
        values.put("last", urlPrefix + pages + urlSuffix);
        values.put("current", String.valueOf(page));
        values.put("pages", String.valueOf(pages));
        values.put("records", String.valueOf(records));
        values.put("size", String.valueOf(size));
        StringBuffer sb = new StringBuffer(fill(firstToken, values));
        // Every page from 1 to pages is emitted, with no window; zero pages or a null loop list
        // emits none. The page and url entries stay in the map afterwards, so the trailer sees the
        // last page's values.
        for (int p = 1; loopToken != null && p <= pages; p++) {
            values.put("page", String.valueOf(p));
            values.put("url", urlPrefix + p + urlSuffix);
            sb.append(fill(loopToken, values));
        }
        sb.append(fill(lastToken, values));
        return sb.toString();
    }

    /**
     * 用变量值填充一段节点：文本原样输出，变量按名称（不区分大小写）取values中的值，没有时为空
     */
    public String fill(ArrayList tokens, Map values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; tokens != null && i < tokens.size(); i++) {
            NodeUnit nu = (NodeUnit) tokens.get(i);
            if (nu.getType() == NodeUnit.TEXT) {
                sb.append(nu.getValue());
            } else if (nu.getType() == NodeUnit.VARIABLE && values != null) {
                // The exact name is tried first, then its lower-case form; since every key here is
                // lower case, a variable named PAGE finds page. FIELD and NEXT_ROW nodes produce
                // no output.
                Object v = values.get(nu.getValue());
                if (v == null) {
                    v = values.get(nu.getValue().toLowerCase());
                }
                sb.append(v == null ? "" : v.toString());
            }
        }
        return sb.toString();
    }
}
