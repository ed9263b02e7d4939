/*
 * Returns what the shared compare helper gives for OP_GT over its operand children.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 大于比较节点
 */
public class ASTGTNode extends SimpleNode {

    public ASTGTNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_GT);
    }
}
