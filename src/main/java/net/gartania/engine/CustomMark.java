/*
 * Holds one position mark from a compiled page as a serializable type and name pair set only by
 * the constructor; type 5 (TYPE_COMPONENT) marks a component.
 */
package net.gartania.engine;

/**
 * 编译页面中的自定义位置标记，类型5为部件(名称为部件的页面元素名)
 */
public class CustomMark implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /** 部件标记类型 */
    public static final int TYPE_COMPONENT = 5;
    private int type = 0;
    private String name = null;

    public CustomMark(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
