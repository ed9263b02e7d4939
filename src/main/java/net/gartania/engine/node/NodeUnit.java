/*
 * Represents one compiled node of an HTML unit and parses the stored IndexArea text into header,
 * loop and trailer lists of such nodes. DataListHtmlUnit and PaginationHtmlUnit both call
 * parseIndexArea and then read each node's type, value and index.
 */
package net.gartania.engine.node;

import java.util.ArrayList;

/**
 * HTML单元编译后的一个节点：0文本，4字段占位，6变量，99取下一行数据；
 * 并负责读取HtmlUnit_sys.IndexArea中保存的节点序列
 */
public class NodeUnit {

    public static final int TEXT = 0;
    public static final int FIELD = 4;
    public static final int VARIABLE = 6;
    public static final int NEXT_ROW = 99;

    private int type = TEXT;

    private String value = "";

    /**
     * -1 means no explicit column was given.
     */
    private int index = -1;

    public NodeUnit(int type, String value, int index) {
        this.type = type;
        this.value = value == null ? "" : value;
        this.index = index;
    }

    public int getType() {
        return type;
    }

    /**
     * 文本节点的HTML、变量名或子组件名
     */
    public String getValue() {
        return value;
    }

    /**
     * 字段占位对应的列序号：指定了序号时为该序号，否则为它在本行中的次序y
     */
    public int getIndex(int y) {
        // Index -1 with y 3 gives 3; index 1 gives 1 whatever y is.
        return index >= 0 ? index : y;
    }

    /**
     * 读取IndexArea：每行一个节点"区段|类型|列序号|值"，区段F为头部、L为循环部分、T为尾部；
     * 值中的\\、\n、\r为转义。返回三个区段的节点列表（没有节点的区段为null）
     */
    public static ArrayList[] parseIndexArea(String indexArea) throws Exception {
        ArrayList[] sections = new ArrayList[3];
        if (indexArea == null) {
            return sections;
        }
        // Lines are split on \n with any trailing \r removed, so LF and CRLF text read the same;
        // empty lines are skipped.
        String[] lines = indexArea.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0) {
                continue;
            }
            // The limit of 4 keeps any '|' inside the value: "F|0|-1|<b>x|y</b>" becomes a header
            // text node with value "<b>x|y</b>", and "L|4|2|" a loop field node for column 2 with
            // an empty value.
            String[] parts = line.split("\\|", 4);
            int section = "FLT".indexOf(parts[0]);
            // The section is checked for being exactly one of F, L or T; a type or column that is
            // not numeric then throws NumberFormatException from parseInt.
            if (parts.length < 3 || parts[0].length() != 1 || section == -1) {
                throw new Exception("HTML单元编译结果格式错误，请重新编译：" + line);
            }
            if (sections[section] == null) {
                sections[section] = new ArrayList();
            }
            sections[section].add(new NodeUnit(Integer.parseInt(parts[1]), parts.length > 3 ? unescape(parts[3]) : "", Integer.parseInt(parts[2])));
        }
        return sections;
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before n or r becomes that control character, and any other escaped
            // character is kept literally (\\ gives \); a lone trailing backslash is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
