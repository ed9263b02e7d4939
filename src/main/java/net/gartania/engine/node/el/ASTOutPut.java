/*
 * Overrides render so a print statement writes only the text of child 0. Null becomes an empty
 * string, and numbers print without exponent notation.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.context.QueryListContext;

/**
 * print语句节点：输出第一个子节点（拼接节点）的文本。解析器把各项也直接加为其后的子节点，输出时不再重复
 */
public class ASTOutPut extends SimpleNode {

    public ASTOutPut(int id) {
        super(id);
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        writer.write(toText(childValue(context, 0)));
    }
}
