package net.sylaria.common;

/**
 * 数据库管理类共用的常量接口（目前没有常量）。
 */
public interface I_DbConstant
{
}
