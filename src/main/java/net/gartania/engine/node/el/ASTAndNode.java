/*
 * Evaluates children left to right and returns FALSE at the first value isTrue rejects, leaving
 * later children unevaluated; with no children it returns TRUE.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 逻辑与节点：全部操作数为子节点，遇到假值即停止求值
 */
public class ASTAndNode extends SimpleNode {

    public ASTAndNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            if (!isTrue(childValue(context, i))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
