/*
 * Hands addition to the shared calculate helper with OP_ADD; the number-or-text rule is applied
 * there.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 加法节点：两侧都是数字时相加，否则拼接文本
 */
public class ASTAddNode extends SimpleNode {

    public ASTAddNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return calculate(context, OP_ADD);
    }
}
