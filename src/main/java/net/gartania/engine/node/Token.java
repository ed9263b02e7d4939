/*
 * Holds one lexical token: its numeric kind and its text, which toString returns.
 */
package net.gartania.engine.node;

/**
 * 词法单元：种类编号（见I_ParserConstant）与其文本，字符串常量的文本不含引号
 */
public class Token {

    public int kind;

    public String image;

    public Token() {
    }

    public String toString() {
        return image;
    }
}
