/*
 * Returns what the shared compare helper gives for OP_EQ over its operand children.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 等于比较节点
 */
public class ASTEQNode extends SimpleNode {

    public ASTEQNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_EQ);
    }
}
