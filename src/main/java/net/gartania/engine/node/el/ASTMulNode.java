/*
 * Evaluates the product of its first two children through SimpleNode.calculate, so null or blank
 * operands count as zero.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 乘法节点
 */
public class ASTMulNode extends SimpleNode {

    public ASTMulNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return calculate(context, OP_MUL);
    }
}
