/*
 * Subtracts the second child from the first via SimpleNode.calculate; non-numeric text on either
 * side throws an exception.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 减法节点
 */
public class ASTSubtractNode extends SimpleNode {

    public ASTSubtractNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return calculate(context, OP_SUB);
    }
}
