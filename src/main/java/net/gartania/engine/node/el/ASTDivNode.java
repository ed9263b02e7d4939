/*
 * Hands division to the shared calculate helper with OP_DIV, which also handles a zero divisor.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 除法节点，除数为0时结果为空
 */
public class ASTDivNode extends SimpleNode {

    public ASTDivNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return calculate(context, OP_DIV);
    }
}
