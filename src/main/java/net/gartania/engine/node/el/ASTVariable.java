/*
 * Holds a variable name set by the parser and, on evaluation, asks the QueryListContext for that
 * name's value; the name stays null until setVariableName is called.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 变量节点：value:、field:、code:等列引用或上下文变量，由QueryListContext按当前行取值
 */
public class ASTVariable extends SimpleNode {

    private String variableName = null;

    public ASTVariable(int id) {
        super(id);
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public Object value(QueryListContext context) throws Exception {
        return context.getVariableValue(variableName);
    }
}
