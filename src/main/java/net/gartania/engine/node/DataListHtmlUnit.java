/*
 * Holds a compiled list unit. setContent stores the raw HTML and, when the unit is compiled,
 * splits IndexArea into header, loop and trailer node lists and precomputes filler HTML for each
 * row slot of one loop cycle. Renderers read the three lists, nextCount and getPureNextUnit to pad
 * a cycle when the records run out.
 */
package net.gartania.engine.node;

import java.util.ArrayList;

/**
 * 数据列表单元（类型1）与不定长数据编辑单元（类型3）：编译后分为头部、逐行循环部分和尾部的节点序列
 */
public class DataListHtmlUnit implements I_HtmlUnit {

    private int id = 0;

    private int type = 1;

    private String unitName = null;

    private String content = null;

    private int state = 0;

    private ArrayList firstToken = null;

    private ArrayList loopToken = null;

    private ArrayList lastToken = null;

    /** 每个循环周期显示的记录数（循环部分中"下一行"节点数加1） */
    private int nextCount = 1;

    /** 循环部分第k个"下一行"节点之后的内容，数据不足时用于补齐，其中的字段显示为&nbsp; */
    private String[] pureNextUnits = new String[1];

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
        this.content = content;
        this.state = state;
        // For an uncompiled unit or a missing IndexArea, the token lists, nextCount and fillers
        // keep their current values and nothing is parsed.
        if (state != 1 || indexArea == null) {
            return;
        }
        ArrayList[] sections = NodeUnit.parseIndexArea(indexArea);
        firstToken = sections[0];
        loopToken = sections[1];
        lastToken = sections[2];
        ArrayList<String> units = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        // Each NEXT_ROW closes a slot; text is copied, fields become &nbsp; and other node types
        // are dropped. For example, loop nodes TEXT "<td>", FIELD, TEXT "</td>", NEXT_ROW, TEXT
        // "<td>", FIELD give the slots "<td>&nbsp;</td>" and "<td>&nbsp;", so nextCount is 2.
        for (int i = 0; loopToken != null && i < loopToken.size(); i++) {
            NodeUnit nu = (NodeUnit) loopToken.get(i);
            if (nu.getType() == NodeUnit.NEXT_ROW) {
                units.add(sb.toString());
                sb.setLength(0);
            } else if (nu.getType() == NodeUnit.TEXT) {
                sb.append(nu.getValue());
            } else if (nu.getType() == NodeUnit.FIELD) {
                sb.append("&nbsp;");
            }
        }
        // The last slot is added even after a final NEXT_ROW, so a null loop list still yields one
        // empty slot and nextCount 1.
        units.add(sb.toString());
        nextCount = units.size();
        pureNextUnits = units.toArray(new String[units.size()]);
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

    public int getNextCount() {
        return nextCount;
    }

    /**
     * 一个循环周期中第r（1..getNextCount()-1）条记录位置的补齐内容
     */
    public String getPureNextUnit(int r) {
        // An index outside the slots returns an empty string instead of throwing.
        if (r < 0 || r >= pureNextUnits.length) {
            return "";
        }
        return pureNextUnits[r];
    }
}
