/*
 * Holds one field validation rule and derives the name of its check function from the call
 * grammar, falling back to the expression. Both setters turn null into an empty string, so
 * getFunctionName reads them without null checks.
 */
package net.gartania.engine.eo;

/**
 * 字段校验规则（FieldVerifyDefine_sys的一行）：类型1为脚本函数，类型2为正则表达式
 */
public class FieldVerify implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private int id = 0;
    private int ruleType = 0;
    private boolean systemRule = false;
    private String errorAlertMsg = null;
    private int applyFieldType = 0;
    private String expression = "";
    private String grammar = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isSystemRule() {
        return systemRule;
    }

    public void setSystemRule(boolean systemRule) {
        this.systemRule = systemRule;
    }

    public String getErrorAlertMsg() {
        return errorAlertMsg;
    }

    public void setErrorAlertMsg(String errorAlertMsg) {
        this.errorAlertMsg = errorAlertMsg;
    }

    public void setApplyFieldType(int applyFieldType) {
        this.applyFieldType = applyFieldType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public void setGrammar(String grammar) {
        this.grammar = grammar == null ? "" : grammar;
    }

    /**
     * 校验函数名：取自调用语法(如 isEmail(o,n))括号前的部分；
     * 语法为空时取函数脚本"function 名称("中的名称，再不成立时取整个表达式
     */
    public String getFunctionName() {
        String name = null;
        // A grammar such as "isEmail(o,n)" yields "isEmail", and a grammar without parentheses is
        // used whole.
        int pos = grammar.indexOf("(");
        if (pos > 0) {
            name = grammar.substring(0, pos).trim();
        } else if (grammar.trim().length() > 0) {
            name = grammar.trim();
        }
        if (name == null || name.equals("")) {
            String exp = expression.trim();
            // With no usable grammar, "function isZip(v){...}" yields "isZip". An expression
            // without the function keyword yields its text before the first parenthesis, or all of
            // it if there is none.
            int fPos = exp.indexOf("function ");
            if (fPos != -1) {
                pos = exp.indexOf("(", fPos);
                if (pos != -1) {
                    // An anonymous "function (" gives an empty name, and that empty name is
                    // returned as is.
                    name = exp.substring(fPos + "function ".length(), pos).trim();
                }
            } else {
                pos = exp.indexOf("(");
                name = pos > 0 ? exp.substring(0, pos).trim() : exp;
            }
        }
        return name;
    }

    /**
     * 用户自定义规则的脚本代码(即Expression中的函数定义)
     */
    public String getFunctionScrpt() {
        // Returns the expression unchanged, which is empty rather than null when none was set.
        return expression;
    }
}
