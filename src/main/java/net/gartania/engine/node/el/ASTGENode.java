/*
 * Returns what the shared compare helper gives for OP_GE over its operand children.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 大于等于比较节点
 */
public class ASTGENode extends SimpleNode {

    public ASTGENode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_GE);
    }
}
