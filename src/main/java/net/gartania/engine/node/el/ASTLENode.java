/*
 * Returns what the shared compare helper gives for OP_LE over its operand children.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 小于等于比较节点
 */
public class ASTLENode extends SimpleNode {

    public ASTLENode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_LE);
    }
}
