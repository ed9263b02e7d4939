/*
 * Yields TRUE when its first two children differ. They are compared as numbers when both parse as
 * numbers, and as text otherwise.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 不等于比较节点
 */
public class ASTNENode extends SimpleNode {

    public ASTNENode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return compare(context, OP_NE);
    }
}
