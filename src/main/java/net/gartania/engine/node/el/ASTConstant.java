/*
 * Holds a literal parsed once by setContent; value returns the same object on every call.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.context.QueryListContext;

/**
 * 常量节点：类型1数字、2字符串、3布尔值(true/false)
 */
public class ASTConstant extends SimpleNode {

    private Object content = null;

    public ASTConstant(int id) {
        super(id);
    }

    public void setContent(String image, int type) {
        if (type == 1) {
            // Integer text shorter than 19 characters always fits a Long, e.g. "42" becomes Long
            // 42; longer text or text with a dot, e.g. "1.5", becomes BigDecimal.
            if (image.indexOf('.') == -1 && image.length() < 19) {
                content = Long.valueOf(image);
            } else {
                content = new BigDecimal(image);
            }
        } else if (type == 3) {
            // Any text other than "true" in any letter case gives false.
            content = Boolean.valueOf(image);
        } else {
            content = image;
        }
    }

    public Object value(QueryListContext context) throws Exception {
        return content;
    }
}
