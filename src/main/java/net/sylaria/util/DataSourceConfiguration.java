/*
 * Decides whether a table name belongs to the database itself or to this system's own tables. It
 * applies three checks in order: a '$' anywhere, a _sys suffix in any case, then a
 * case-insensitive match against a fixed list.
 */
package net.sylaria.util;

/**
 * 数据源中表的分类：判断表是否为系统表（数据库自身的对象及本系统的管理表），这些表不出现在"导入表"的列表中。
 */
public class DataSourceConfiguration
{
    /**
     * 本系统的管理表（不以 _sys 结尾的）
     */
    private static final String[] SYSTEM_TABLES = { "Organization", "SystemUser", "RoleClassDefine",
        "RoleDefine", "Role_RoleClassDefine", "UserRoleDefine", "SysItemDefine", "UserMailParameter_user",
        "ResourceDefine", "ResourceDefine_ext", "ResRightTypeDefine", "ResourceRightDefine",
        "RoleMaintRightDefine", "WebSiteDefine", "PublishToolkitDefine" };

    public DataSourceConfiguration()
    {
    }

    /**
     * 是否是系统表：名称含 '$' 的数据库对象（如 Oracle 回收站中的 BIN$...）、以 _sys 结尾的表及本系统的管理表
     */
    public boolean isSystemTable(String tableName)
    {
        // A null name is treated as a system table.
        if (tableName == null)
        {
            return true;
        }
        // Users_SYS lower-cases to users_sys and matches.
        if (tableName.indexOf('$') != -1 || tableName.toLowerCase().endsWith("_sys"))
        {
            return true;
        }
        for (int i = 0; i < SYSTEM_TABLES.length; i++)
        {
            if (SYSTEM_TABLES[i].equalsIgnoreCase(tableName))
            {
                return true;
            }
        }
        return false;
    }
}
