/*
 * Joins the toText form of every child value from left to right; with no children the result is
 * the empty string.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 拼接节点：print中用+连接的各项的文本依次相连
 */
public class ASTContact extends SimpleNode {

    public ASTContact(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            sb.append(toText(childValue(context, i)));
        }
        return sb.toString();
    }
}
