/*
 * Renders its child statements in order through renderChildren; anything it outputs comes from
 * those statements.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.ListFieldParser;
import net.gartania.engine.node.context.QueryListContext;

/**
 * 语句块节点：脚本的根节点以及if/else if/else的{}内容，依次执行其中的语句
 */
public class ASTBlock extends SimpleNode {

    public ASTBlock(ListFieldParser parser, int id) {
        super(id);
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        renderChildren(context, writer, encoding);
    }
}
