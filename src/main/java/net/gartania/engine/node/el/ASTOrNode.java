/*
 * Evaluates children left to right and returns TRUE at the first truthy one, so later children are
 * never evaluated. A node with no children yields FALSE.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 逻辑或节点：全部操作数为子节点，遇到真值即停止求值
 */
public class ASTOrNode extends SimpleNode {

    public ASTOrNode(int id) {
        super(id);
    }

    public Object value(QueryListContext context) throws Exception {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            if (isTrue(childValue(context, i))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
