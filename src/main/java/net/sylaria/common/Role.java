/*
 * Role record whose id, name and system mark are fixed by the constructor; only the id and name
 * have getters here.
 */
package net.sylaria.common;

/**
 * 登录用户所扮演的角色（roleDefine 的一行：角色ID、名称、系统标记），由 UserManager.sysLogin 装入 Operator。
 */
public class Role extends A_Role
{
    private String roleId = null;
    private String roleName = null;
    private String systemMark = null;

    public Role(String roleId, String roleName, String systemMark)
    {
        this.roleId = roleId;
        this.roleName = roleName;
        this.systemMark = systemMark;
    }

    public String getRoleId()
    {
        return roleId;
    }

    public String getRoleName()
    {
        return roleName;
    }
}
