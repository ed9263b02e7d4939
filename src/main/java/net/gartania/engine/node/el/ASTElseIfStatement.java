/*
 * Renders its block child only when its condition child is true. renderIfTrue reports whether it
 * did, so ASTIfStatement can stop at the first branch that matches.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.context.QueryListContext;

/**
 * else if分支节点：子节点为条件和语句块
 */
public class ASTElseIfStatement extends SimpleNode {

    public ASTElseIfStatement(int id) {
        super(id);
    }

    /**
     * 条件成立时执行语句块并返回true
     */
    public boolean renderIfTrue(QueryListContext context, Writer writer, String encoding) throws Exception {
        if (!isTrue(childValue(context, 0))) {
            return false;
        }
        jjtGetChild(1).render(context, writer, encoding);
        return true;
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        // When rendered on its own, whether the branch ran is dropped.
        renderIfTrue(context, writer, encoding);
    }
}
