/*
 * A serializable bean for one field verification rule, with plain setters and getters and no
 * logic. Next to the int kinds of the rule and of the field it applies to, it keeps the rule text
 * in three strings and marks built-in rules with a boolean.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 字段校验规则（FieldVerifyDefine_sys 的一行）。
 */
public class FieldVerifyBean implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * Plain int codes with no range check; both stay 0 when never set.
   */
  private int ruleType;
  private int applyFieldType;
  private String ruleName;
  /**
   * Text meant to be shown when a value fails the rule.
   */
  private String errorAlertMsg;
  private String expression;
  /**
   * Held as one string; any splitting into single names is left to callers.
   */
  private String parameterNames;
  private String grammar;
  /**
   * Read through isSystemRule, so bean tools see the property as systemRule; false unless set.
   */
  private boolean systemRule;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setRuleType(int ruleType)
  {
    this.ruleType = ruleType;
  }

  public int getRuleType()
  {
    return ruleType;
  }

  public void setApplyFieldType(int applyFieldType)
  {
    this.applyFieldType = applyFieldType;
  }

  public int getApplyFieldType()
  {
    return applyFieldType;
  }

  public void setRuleName(String ruleName)
  {
    this.ruleName = ruleName;
  }

  public String getRuleName()
  {
    return ruleName;
  }

  public void setErrorAlertMsg(String errorAlertMsg)
  {
    this.errorAlertMsg = errorAlertMsg;
  }

  public String getErrorAlertMsg()
  {
    return errorAlertMsg;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setParameterNames(String parameterNames)
  {
    this.parameterNames = parameterNames;
  }

  public String getParameterNames()
  {
    return parameterNames;
  }

  public void setGrammar(String grammar)
  {
    this.grammar = grammar;
  }

  public String getGrammar()
  {
    return grammar;
  }

  public void setSystemRule(boolean systemRule)
  {
    this.systemRule = systemRule;
  }

  public boolean isSystemRule()
  {
    return systemRule;
  }
}
