package net.zalrovia.common;

import java.sql.Connection;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.eo.SystemFunction;
import net.zalrovia.manager.UserManager;

/**
 * 系统数据：系统功能项（SysItemDefine 表，管理权限位）的缓存。
 */
public class SystemData
{
  private static SystemFunction[] systemFunctions = null;

  /**
   * All system functions ordered by DisplayOrder, read once and then kept. Never null: an empty
   * array when the table has no rows or cannot be read (that result is not kept).
   */
  public static synchronized SystemFunction[] getSystemFunction()
  {
    if (systemFunctions != null)
    {
      return systemFunctions;
    }
    SystemFunction[] funs = null;
    Connection conn = null;
    try
    {
      conn = ConnectionManager.getInstance().getConnection();
      UserManager um = UserManager.getInstance();
      um.setConnection(conn);
      funs = um.getSystemFunction(-1);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(conn);
    }
    if (funs == null)
    {
      return new SystemFunction[0];
    }
    systemFunctions = funs;
    return systemFunctions;
  }
}
