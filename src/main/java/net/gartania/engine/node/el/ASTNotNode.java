/*
 * Negates the truth of its first child using SimpleNode.isTrue, so null, zero, empty text and
 * "false" all become TRUE.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 逻辑非节点：对其后整个表达式取反
 */
public class ASTNotNode extends SimpleNode {

    public ASTNotNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        return Boolean.valueOf(!isTrue(childValue(context, 0)));
    }
}
