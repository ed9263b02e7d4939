/*
 * Base of the expression tree: each node keeps an ordered child list, and subclasses evaluate by
 * pulling child values through childValue and passing them to the shared conversion helpers.
 * isTrue, toNumber and toText define how booleans, numbers and text convert into one another.
 * calculate and compare apply those conversions to children 0 and 1. Statement nodes produce
 * output through render or renderChildren, while expression nodes return values that the default
 * render writes as text.
 */
package net.gartania.engine.node.el;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

import net.gartania.engine.node.I_ParserConstant;
import net.gartania.engine.node.context.QueryListContext;

/**
 * 查询列表字段语法树节点的基类：保存子节点，并提供各节点共用的求值规则（真假、数字、比较、四则运算）
 */
public class SimpleNode {

    /**
     * Operator codes are the parser constant values, so the op argument of calculate and compare
     * must be one of these.
     */
    protected static final int OP_ADD = I_ParserConstant.PLUS;
    protected static final int OP_SUB = I_ParserConstant.MINUS;
    protected static final int OP_MUL = I_ParserConstant.MUL;
    protected static final int OP_DIV = I_ParserConstant.DIV;
    protected static final int OP_MOD = I_ParserConstant.MOD;
    protected static final int OP_LT = I_ParserConstant.LT;
    protected static final int OP_LE = I_ParserConstant.LE;
    protected static final int OP_GT = I_ParserConstant.GT;
    protected static final int OP_GE = I_ParserConstant.GE;
    protected static final int OP_EQ = I_ParserConstant.EQ;
    protected static final int OP_NE = I_ParserConstant.NE;

    protected int id;

    /**
     * May contain null entries; childValue turns a null child into a null value instead of
     * failing.
     */
    protected ArrayList<SimpleNode> children = new ArrayList<SimpleNode>();

    public SimpleNode(int id) {
        this.id = id;
    }

    /**
     * 追加子节点；允许为null（空语句），求值时跳过
     */
    public void jjtAddChild(SimpleNode n) {
        children.add(n);
    }

    public int jjtGetNumChildren() {
        return children.size();
    }

    public SimpleNode jjtGetChild(int i) {
        return children.get(i);
    }

    /**
     * 表达式的值；语句节点没有值
     */
    public Object value(QueryListContext context) throws Exception {
        return null;
    }

    /**
     * 执行节点并输出结果；表达式节点输出其值的文本
     */
    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        // Expression nodes inherit this, so a node whose value is null writes nothing.
        writer.write(toText(value(context)));
    }

    /**
     * 依次执行全部子语句
     */
    protected void renderChildren(QueryListContext context, Writer writer, String encoding) throws Exception {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) != null) {
                children.get(i).render(context, writer, encoding);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the node has fewer than i+1 children; a null child
     * yields null.
     */
    protected Object childValue(QueryListContext context, int i) throws Exception {
        SimpleNode n = children.get(i);
        return n == null ? null : n.value(context);
    }

    /**
     * 条件为真：Boolean真、非零数字、非空且不为"false"的文本；null为假
     */
    public static boolean isTrue(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        // Numbers are judged by sign via toNumber: Integer 0 is false, 0.5 is true, and a Double
        // NaN gives null and is false. The text "0" instead reaches the text rule below and is
        // true.
        if (o instanceof Number) {
            BigDecimal d = toNumber(o);
            return d != null && d.signum() != 0;
        }
        String s = o.toString();
        return s.length() > 0 && !s.equalsIgnoreCase("false");
    }

    /**
     * 输出文本，null为空串，数字不使用科学计数法
     */
    public static String toText(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        // Double and Float are re-read through BigDecimal to drop exponent form, e.g. 1.0E10
        // prints as 10000000000; NaN and infinities keep their Double text.
        if ((o instanceof Double || o instanceof Float)
                && !Double.isNaN(((Number) o).doubleValue()) && !Double.isInfinite(((Number) o).doubleValue())) {
            return new BigDecimal(o.toString()).toPlainString();
        }
        return o.toString();
    }

    /**
     * 转为数字；数字对象或数字文本（可带千分位逗号），否则返回null
     */
    public static BigDecimal toNumber(Object o) {
        if (o == null || o instanceof Boolean) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        // Integral boxed types convert exactly; Double, Float and all other objects fall through
        // to text parsing below.
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        String s = o.toString().trim();
        // Strips grouping commas only when every group has exactly three digits: "1,234.5" becomes
        // 1234.5, while "12,34" keeps its comma and then fails the next test.
        if (s.matches("[+-]?\\d{1,3}(,\\d{3})+(\\.\\d+)?")) {
            s = s.replace(",", "");
        }
        // Accepts an optional sign, digits with an optional fraction or a leading-dot fraction,
        // and an optional exponent, e.g. " 42 ", ".5", "5." and "1e3"; "NaN" or "abc" give null.
        if (!s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    /**
     * 加减乘除与模除。"+"在两侧都是数字时相加，否则拼接文本；其余运算的空值按0计算，
     * 非数字文本报错；除数为0时结果为空
     */
    protected Object calculate(QueryListContext context, int op) throws Exception {
        Object l = childValue(context, 0);
        Object r = childValue(context, 1);
        BigDecimal a = toNumber(l);
        BigDecimal b = toNumber(r);
        // Addition falls back to concatenation when either side is not numeric: "a" + 1 gives "a1"
        // and null + "x" gives "x", while "3" + "4" gives 7.
        if (op == OP_ADD && (a == null || b == null)) {
            return toText(l) + toText(r);
        }
        // For the other operators a null or blank operand becomes zero (null - 5 gives -5) and
        // non-numeric text throws. For "+" this is reached only when both sides already parsed.
        a = operand(a, l, op);
        b = operand(b, r, op);
        switch (op) {
            case OP_ADD:
                return a.add(b);
            case OP_SUB:
                return a.subtract(b);
            case OP_MUL:
                return a.multiply(b);
            case OP_DIV:
                if (b.signum() == 0) {
                    return null;
                }
                // The quotient is rounded to 16 significant digits (DECIMAL64), so 1/3 gives
                // 0.3333333333333333. stripTrailingZeros turns 10/4 into 2.5 and 100/1 into 1E+2,
                // which toText still prints as 100.
                return a.divide(b, MathContext.DECIMAL64).stripTrailingZeros();
            // Any op other than the four above is treated as modulo. BigDecimal.remainder keeps
            // the sign of the dividend, so -7 % 3 gives -1.
            default:
                if (b.signum() == 0) {
                    return null;
                }
                return a.remainder(b);
        }
    }

    /**
     * Returns the parsed number when present and zero for null or whitespace-only values.
     * Otherwise it throws, with the operator symbol and the offending text in the message.
     */
    private BigDecimal operand(BigDecimal d, Object o, int op) throws Exception {
        if (d != null) {
            return d;
        }
        if (o == null || toText(o).trim().length() == 0) {
            return BigDecimal.ZERO;
        }
        throw new Exception("运算符" + operatorName(op) + "的操作数[" + toText(o) + "]不是数字");
    }

    /**
     * 比较运算：两侧都是数字时按数值比较，否则按文本比较（null视为空串）
     */
    protected Boolean compare(QueryListContext context, int op) throws Exception {
        Object l = childValue(context, 0);
        Object r = childValue(context, 1);
        BigDecimal a = toNumber(l);
        BigDecimal b = toNumber(r);
        int c;
        // Compares numerically only when both sides parse, so "10" > "9" holds. "10" versus "9a"
        // falls back to string order, where "10" sorts first, and null compares as the empty
        // string.
        if (a != null && b != null) {
            c = a.compareTo(b);
        } else {
            c = toText(l).compareTo(toText(r));
        }
        switch (op) {
            case OP_LT:
                return Boolean.valueOf(c < 0);
            case OP_LE:
                return Boolean.valueOf(c <= 0);
            case OP_GT:
                return Boolean.valueOf(c > 0);
            case OP_GE:
                return Boolean.valueOf(c >= 0);
            case OP_EQ:
                return Boolean.valueOf(c == 0);
            // NE and any unrecognised op both yield the inequality result.
            default:
                return Boolean.valueOf(c != 0);
        }
    }

    /**
     * Called from operand to build error messages; any code outside the four arithmetic ones is
     * shown as "%".
     */
    private static String operatorName(int op) {
        switch (op) {
            case OP_ADD: return "+";
            case OP_SUB: return "-";
            case OP_MUL: return "*";
            case OP_DIV: return "/";
            default: return "%";
        }
    }
}
