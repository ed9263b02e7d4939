/*
 * Renders its children unconditionally; ASTIfStatement reaches it only after the if condition and
 * every earlier else-if were false.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.context.QueryListContext;

/**
 * else分支节点：唯一的子节点为语句块
 */
public class ASTElseStatement extends SimpleNode {

    public ASTElseStatement(int id) {
        super(id);
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        renderChildren(context, writer, encoding);
    }
}
