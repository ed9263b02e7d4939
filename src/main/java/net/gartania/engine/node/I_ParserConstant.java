/*
 * Defines the token kind numbers shared by ParserTokenManager and the parser, plus tokenImage,
 * whose entry at each kind's index is the text naming that kind in error messages. Kinds with no
 * constant here, such as whitespace, newline, comment and the unused slots, still keep their
 * places so the indexes stay aligned.
 */
package net.gartania.engine.node;

/**
 * 查询列表字段语法的词法单元常量：种类编号与各编号的显示文本（用于错误信息）
 */
public interface I_ParserConstant {

    int EOF = 0;
    int LBRACKET = 1;
    int RBRACKET = 2;
    int COMMA = 3;
    int LPAREN = 4;
    int RPAREN = 5;
    int STRING_LITERAL = 9;
    int PLUS = 13;
    int MINUS = 14;
    int MUL = 15;
    int DIV = 16;
    int MOD = 17;
    int AND = 18;
    int OR = 19;
    int LT = 20;
    int LE = 21;
    int GT = 22;
    int GE = 23;
    int EQ = 24;
    int NE = 25;
    int NOT = 26;
    int ASSIGN = 27;
    int IF = 28;
    int ELSEIF = 29;
    int ELSE = 30;
    int PRINT = 33;
    int IDENTIFIER = 34;
    int DOT = 35;
    int LBRACE = 36;
    int RBRACE = 37;
    int NUMBER_LITERAL = 39;
    int BOOLEAN_LITERAL = 40;

    /**
     * Indexed by kind: tokenImage[IF] is "if" because IF is 28, so a new kind needs an entry at
     * exactly its number.
     */
    String[] tokenImage = {
        "<EOF>",
        "\"[\"",
        "\"]\"",
        "\",\"",
        "\"(\"",
        "\")\"",
        "<WHITESPACE>",
        "<NEWLINE>",
        "<COMMENT>",
        "<STRING_LITERAL>",
        "<UNUSED_10>",
        "<UNUSED_11>",
        "<UNUSED_12>",
        "\"+\"",
        "\"-\"",
        "\"*\"",
        "\"/\"",
        "\"%\"",
        "\"&&\"",
        "\"||\"",
        "\"<\"",
        "\"<=\"",
        "\">\"",
        "\">=\"",
        "\"==\"",
        "\"!=\"",
        "\"!\"",
        "\"=\"",
        "\"if\"",
        "\"elseif\"",
        "\"else\"",
        "<UNUSED_31>",
        "<UNUSED_32>",
        "\"print\"",
        "<IDENTIFIER>",
        "\".\"",
        "\"{\"",
        "\"}\"",
        "<UNUSED_38>",
        "<NUMBER_LITERAL>",
        "<BOOLEAN_LITERAL>"
    };
}
