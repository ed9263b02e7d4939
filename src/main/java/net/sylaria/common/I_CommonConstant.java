package net.sylaria.common;

/**
 * 权限实体共用的常量接口（目前没有常量）。
 */
public interface I_CommonConstant
{
}
