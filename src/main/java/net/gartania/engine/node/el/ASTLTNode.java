/*
 * Returns what the shared compare helper gives for OP_LT over its operand children.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 小于比较节点
 */
public class ASTLTNode extends SimpleNode {

    public ASTLTNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_LT);
    }
}
