/*
 * Scans script text left to right into Tokens on demand. getNextToken skips blanks and comments,
 * then reads a string, number, identifier or keyword, or operator, tracking line and column for
 * error messages. It remembers the last two tokens and an inAccessor flag so that the parentheses
 * after an accessor name such as value become bracket tokens, letting value(x) parse like [x].
 * "else if" is merged into one ELSEIF token. The state belongs to one input, so calls must be made
 * in order.
 */
package net.gartania.engine.node;

/**
 * 查询列表字段语法的词法分析器：把脚本文本切分为ListFieldParser使用的词法单元
 */
public class ParserTokenManager implements I_ParserConstant {

    /** 取列值的函数名，其后的"("、")"作为参数括号（种类1、2） */
    private static final String[] ACCESSORS = {"value", "tvalue", "field", "code", "url", "cname", "opsn", "opsc", "user"};

    private String input = null;

    /**
     * Index of the next unread character.
     */
    private int pos = 0;

    /**
     * line and column are 1-based and describe the character at pos.
     */
    private int line = 1;

    private int column = 1;

    /** 上一个返回的词法单元 */
    private Token last = null;

    /** 上一个单元之前的单元，用于判断访问函数是否跟在"."之后 */
    private Token beforeLast = null;

    /** 访问函数的"("已经转换为种类1，等待对应的")" */
    private boolean inAccessor = false;

    public ParserTokenManager(String content) {
        // null input is treated as empty, so the first token is EOF.
        this.input = content == null ? "" : content;
    }

    public Token getNextToken() throws Exception {
        skipBlankAndComment();
        Token t = new Token();
        // Once the input is used up, every further call returns EOF with an empty image.
        if (pos >= input.length()) {
            t.kind = EOF;
            t.image = "";
            return remember(t);
        }
        char c = input.charAt(pos);
        // Either quote opens a string; the image is the unescaped content without the quotes.
        if (c == '"' || c == '\'') {
            t.kind = STRING_LITERAL;
            t.image = readString(c);
        } else if (Character.isDigit(c)) {
            t.kind = NUMBER_LITERAL;
            // Numbers start with a digit, so "-5" arrives as MINUS followed by NUMBER_LITERAL.
            t.image = readNumber();
        } else if (isIdentifierStart(c)) {
            String word = readIdentifier();
            t.image = word;
            // Keywords are case-sensitive: "If" is an IDENTIFIER.
            if (word.equals("if")) {
                t.kind = IF;
            } else if (word.equals("elseif")) {
                t.kind = ELSEIF;
            } else if (word.equals("else")) {
                t.kind = ELSE;
                // "else if" 合并为一个elseif单元
                int save = pos, saveLine = line, saveColumn = column;
                skipBlankAndComment();
                if (input.startsWith("if", pos) && (pos + 2 >= input.length() || !isIdentifierPart(input.charAt(pos + 2)))) {
                    advance(2);
                    t.kind = ELSEIF;
                    t.image = "else if";
                } else {
                    pos = save;
                    line = saveLine;
                    column = saveColumn;
                }
            } else if (word.equals("print")) {
                t.kind = PRINT;
            } else if (word.equals("true") || word.equals("false")) {
                t.kind = BOOLEAN_LITERAL;
            } else {
                t.kind = IDENTIFIER;
            }
        } else {
            readOperator(t, c);
        }
        return remember(t);
    }

    /**
     * Shifts the two-token history that isAccessorCall reads.
     */
    private Token remember(Token t) {
        beforeLast = last;
        last = t;
        return t;
    }

    private void readOperator(Token t, char c) throws Exception {
        // One-character lookahead for two-character operators, '\0' at the end of input.
        char n = pos + 1 < input.length() ? input.charAt(pos + 1) : '\0';
        switch (c) {
            case '[': t.kind = LBRACKET; break;
            case ']': t.kind = RBRACKET; break;
            case ',': t.kind = COMMA; break;
            case '(':
                // value(列名)等访问函数的括号等同于方括号
                if (isAccessorCall()) {
                    t.kind = LBRACKET;
                    inAccessor = true;
                } else {
                    t.kind = LPAREN;
                }
                break;
            case ')':
                // This is a single flag, not a depth count: in value(f(x)) the first ')' becomes
                // RBRACKET and the second RPAREN.
                if (inAccessor) {
                    t.kind = RBRACKET;
                    inAccessor = false;
                } else {
                    t.kind = RPAREN;
                }
                break;
            case '+': t.kind = PLUS; break;
            case '-': t.kind = MINUS; break;
            case '*': t.kind = MUL; break;
            case '/': t.kind = DIV; break;
            case '%': t.kind = MOD; break;
            case '.': t.kind = DOT; break;
            case '{': t.kind = LBRACE; break;
            case '}': t.kind = RBRACE; break;
            case '&':
                // A single '&' or '|' is an error rather than a bitwise operator.
                if (n != '&') {
                    throw new Exception(errorAt("无法识别的字符 '&'，逻辑与应写作 &&"));
                }
                t.kind = AND;
                break;
            case '|':
                if (n != '|') {
                    throw new Exception(errorAt("无法识别的字符 '|'，逻辑或应写作 ||"));
                }
                t.kind = OR;
                break;
            case '<': t.kind = n == '=' ? LE : LT; break;
            case '>': t.kind = n == '=' ? GE : GT; break;
            case '=': t.kind = n == '=' ? EQ : ASSIGN; break;
            case '!': t.kind = n == '=' ? NE : NOT; break;
            default:
                throw new Exception(errorAt("无法识别的字符 '" + c + "'"));
        }
        // Two-character operators consume both characters; the image is the exact source text.
        int len = (t.kind == AND || t.kind == OR || t.kind == LE || t.kind == GE || t.kind == EQ || t.kind == NE) ? 2 : 1;
        t.image = input.substring(pos, pos + len);
        advance(len);
    }

    /**
     * "("紧跟在访问函数名之后，且该函数名不是"."之后的方法名
     */
    private boolean isAccessorCall() {
        // A '(' met while an accessor is already open is never converted again.
        if (inAccessor || last == null || last.kind != IDENTIFIER) {
            return false;
        }
        if (beforeLast != null && beforeLast.kind == DOT) {
            return false;
        }
        for (int i = 0; i < ACCESSORS.length; i++) {
            if (ACCESSORS[i].equals(last.image)) {
                return true;
            }
        }
        return false;
    }

    private String readString(char quote) throws Exception {
        StringBuffer sb = new StringBuffer();
        int startLine = line, startColumn = column;
        advance(1);
        while (pos < input.length()) {
            char c = input.charAt(pos);
            if (c == quote) {
                advance(1);
                return sb.toString();
            }
            // \n, \r and \t become control characters and any other escaped character is taken
            // literally, so \" puts a quote in the string; a backslash as the last character is
            // appended as is.
            if (c == '\\' && pos + 1 < input.length()) {
                char e = input.charAt(pos + 1);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    default: sb.append(e);
                }
                advance(2);
                continue;
            }
            sb.append(c);
            advance(1);
        }
        // The error reports where the string started, not where the input ended.
        throw new Exception("第" + startLine + "行第" + startColumn + "列的字符串缺少结束引号");
    }

    private String readNumber() {
        int start = pos;
        while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
            advance(1);
        }
        // The decimal part is read only when a digit follows the dot: "3.5" is one token, while
        // "3.x" gives NUMBER_LITERAL 3 and then DOT; exponents are not read.
        if (pos + 1 < input.length() && input.charAt(pos) == '.' && Character.isDigit(input.charAt(pos + 1))) {
            advance(1);
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                advance(1);
            }
        }
        return input.substring(start, pos);
    }

    private String readIdentifier() {
        int start = pos;
        while (pos < input.length() && isIdentifierPart(input.charAt(pos))) {
            advance(1);
        }
        return input.substring(start, pos);
    }

    private boolean isIdentifierStart(char c) {
        // Character.isLetter accepts non-Latin letters, so identifiers may be written in Chinese.
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * 跳过空白、行注释//与块注释/* *\/
     */
    private void skipBlankAndComment() {
        while (pos < input.length()) {
            char c = input.charAt(pos);
            // The ideographic space U+3000 also counts as blank.
            if (Character.isWhitespace(c) || c == '\u3000') {
                advance(1);
            } else if (c == '/' && input.startsWith("//", pos)) {
                // A line comment stops before the newline, which the next pass then skips as
                // whitespace.
                while (pos < input.length() && input.charAt(pos) != '\n') {
                    advance(1);
                }
            } else if (c == '/' && input.startsWith("/*", pos)) {
                // An unterminated block comment runs to the end of the input without an error.
                int end = input.indexOf("*/", pos + 2);
                advance((end == -1 ? input.length() : end + 2) - pos);
            } else {
                break;
            }
        }
    }

    private void advance(int n) {
        // Stops at the end of the input; a newline increments line and resets column to 1.
        for (int i = 0; i < n && pos < input.length(); i++) {
            if (input.charAt(pos) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
            pos++;
        }
    }

    private String errorAt(String message) {
        // Reports the current scan position, which is the offending character for operator errors.
        return "第" + line + "行第" + column + "列：" + message;
    }
}
