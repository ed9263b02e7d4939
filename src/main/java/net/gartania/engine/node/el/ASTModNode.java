/*
 * Hands the remainder operation to the shared calculate helper with OP_MOD, which also handles a
 * zero divisor.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 模除节点，除数为0时结果为空
 */
public class ASTModNode extends SimpleNode {

    public ASTModNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return calculate(context, OP_MOD);
    }
}
