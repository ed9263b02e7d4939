package net.gartania.engine.node;

import java.util.ArrayList;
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

    public int getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setContent(String content, String indexArea, int state) throws Exception {
        this.state = state;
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
     * 用变量值填充一段节点：文本原样输出，变量按名称（不区分大小写）取values中的值，没有时为空
     */
    public String fill(ArrayList tokens, Map values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; tokens != null && i < tokens.size(); i++) {
            NodeUnit nu = (NodeUnit) tokens.get(i);
            if (nu.getType() == NodeUnit.TEXT) {
                sb.append(nu.getValue());
            } else if (nu.getType() == NodeUnit.VARIABLE && values != null) {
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
