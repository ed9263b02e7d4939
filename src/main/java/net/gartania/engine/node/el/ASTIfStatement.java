/*
 * Renders the block of the first branch whose condition holds, trying the if condition first and
 * then each else-if in child order, with else as the last resort.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.context.QueryListContext;

/**
 * if语句节点：子节点为条件、语句块，其后是任意个else if分支和最多一个else分支
 */
public class ASTIfStatement extends SimpleNode {

    public ASTIfStatement(int id) {
        super(id);
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        if (isTrue(childValue(context, 0))) {
            if (jjtGetChild(1) != null) {
                jjtGetChild(1).render(context, writer, encoding);
            }
            return;
        }
        // Any child from index 2 that is not an else-if counts as the else and ends the chain.
        // E.g. with [cond, block, elseif, else], a false cond and a false elseif render else.
        for (int i = 2; i < jjtGetNumChildren(); i++) {
            SimpleNode branch = jjtGetChild(i);
            if (branch instanceof ASTElseIfStatement) {
                if (((ASTElseIfStatement) branch).renderIfTrue(context, writer, encoding)) {
                    return;
                }
            } else {
                if (branch != null) {
                    branch.render(context, writer, encoding);
                }
                return;
            }
        }
    }
}
