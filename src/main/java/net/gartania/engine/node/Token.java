package net.gartania.engine.node;

/**
 * 词法单元：种类编号（见I_ParserConstant）与其文本，字符串常量的文本不含引号
 */
public class Token {

    public int kind;

    public String image;

    /** 单元在脚本中的起始行、列（从1开始） */
    public int beginLine;

    public int beginColumn;

    public Token() {
    }

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    public String toString() {
        return image;
    }
}
