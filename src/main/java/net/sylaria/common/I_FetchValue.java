/*
 * Interface for components that look up a string value by variable name.
 */
package net.sylaria.common;

/**
 * 可按变量名取值的部件接口。
 */
public interface I_FetchValue
{
    public String getVariableValue(String name);
}
