/*
 * Pluggable strategy that PermissionValid consults to decide whether the current user matches
 * identifiers or whole permission expressions.
 */
package net.sylaria.common;

/**
 * 权限判断机制的接口，缺省实现为 DefaultPermissionAccess。
 */
public interface I_PermissionAccess
{
    /**
     * 判断当前用户是否属于指定对象：'U' 用户，'G' 角色，'O' 机构
     */
    public boolean isBelongToObjects(PermissionContext context, char identiferType, String identifer);

    /**
     * PermissionValid passes the expression's or-separated parts, with brackets and separators
     * removed, and grants access if this returns true.
     */
    public boolean isUserInPermission(String[] expression, PermissionContext context);

    /**
     * 解析权限码中的自定义类型
     */
    public Object parseSystemCode(String alias);

    /**
     * 是否启用了按记录（列表项）绑定权限
     */
    public boolean isEnableItemRightBind();
}
