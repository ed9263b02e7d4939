/*
 * Stores the value of its single expression child under variableName and writes nothing to the
 * output.
 */
package net.gartania.engine.node.el;

import java.io.Writer;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 赋值语句节点：把表达式的值存入上下文变量；L_序号形式的变量同时改写当前行该列的值
 */
public class ASTAssignment extends SimpleNode {

    private String variableName = null;

    public ASTAssignment(int id) {
        super(id);
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public void render(QueryListContext context, Writer writer, String encoding) throws Exception {
        Object value = childValue(context, 0);
        context.put(variableName, value);
        // Only L_ followed by digits writes a column, e.g. "L_3" writes column 3 of the current
        // row as text; "L_x" or plain "L_" is only a context variable.
        if (variableName.startsWith("L_") && variableName.substring(2).matches("\\d+")) {
            context.setColumnValue(Integer.parseInt(variableName.substring(2)), toText(value));
        }
    }
}
