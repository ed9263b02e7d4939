/*
 * Reads and writes right mapping rows through the inherited conn field. Every method closes its
 * own statement and result set but leaves the connection open. SQL errors are passed on to the
 * caller rather than caught.
 */
package net.gartania.call.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.call.eo.RightMappingBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;

/**
 * 按记录绑定的权限映射（RightMappingDefine_sys）的读写。
 * 写操作使用调用者给定的连接，事务由调用者提交。
 */
public class PermissionWriterManager extends A_DbManager
{
  /**
   * Returns a new instance on each call, not a shared one.
   */
  public static PermissionWriterManager getInstance()
  {
    return new PermissionWriterManager();
  }

  /**
   * Mappings of one key pair, e.g. (listId, listFieldId).
   * @param mappingType the mapping type, -1 for any
   * @return RightMappingBean list, null when there is none
   */
  public ArrayList getRightMappingBykey(String mappingKey, String mappingKey1, int mappingType) throws Exception
  {
    // Stays null until the first row arrives, so a lookup with no matches returns null rather than
    // an empty list.
    ArrayList list = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = "select Guid,ItemId,RightBit,MappingType,MappingKey,MappingKey1 from RightMappingDefine_sys"
        + " where MappingKey=? and MappingKey1=?";
    // The extra condition and the third parameter bound below are both guarded by the same test.
    // That keeps the placeholder count and the bound values in step.
    if (mappingType != -1)
    {
      sql += " and MappingType=?";
    }
    try
    {
      ps = conn.prepareStatement(sql);
      ps.setString(1, mappingKey);
      ps.setString(2, mappingKey1);
      if (mappingType != -1)
      {
        ps.setInt(3, mappingType);
      }
      rs = ps.executeQuery();
      while (rs.next())
      {
        RightMappingBean bean = new RightMappingBean();
        bean.setGuid(rs.getString("Guid"));
        bean.setItemId(rs.getString("ItemId"));
        bean.setRightBit(rs.getInt("RightBit"));
        bean.setMappingType(rs.getInt("MappingType"));
        bean.setMappingKey(rs.getString("MappingKey"));
        bean.setMappingKey1(rs.getString("MappingKey1"));
        if (list == null)
        {
          list = new ArrayList();
        }
        list.add(bean);
      }
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return list;
  }

  public void addResourceRightMapping(RightMappingBean bean) throws Exception
  {
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement("insert into RightMappingDefine_sys(Guid,ItemId,RightBit,MappingType,MappingKey,MappingKey1)"
          + " values(?,?,?,?,?,?)");
      // The bind order follows the column list of the insert: Guid, ItemId, RightBit, MappingType,
      // MappingKey, MappingKey1.
      ps.setString(1, bean.getGuid());
      ps.setString(2, bean.getItemId());
      ps.setInt(3, bean.getRightBit());
      ps.setInt(4, bean.getMappingType());
      ps.setString(5, bean.getMappingKey());
      ps.setString(6, bean.getMappingKey1());
      ps.executeUpdate();
    }
    finally
    {
      ConnectionManager.close(ps);
    }
  }

  /**
   * Updates the mapping with the bean's Guid.
   */
  public void updateResourceRightMapping(RightMappingBean bean) throws Exception
  {
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement("update RightMappingDefine_sys set ItemId=?,RightBit=?,MappingType=?,MappingKey=?,MappingKey1=?"
          + " where Guid=?");
      ps.setString(1, bean.getItemId());
      ps.setInt(2, bean.getRightBit());
      ps.setInt(3, bean.getMappingType());
      ps.setString(4, bean.getMappingKey());
      ps.setString(5, bean.getMappingKey1());
      // The Guid is bound last because it fills the where placeholder. If no row has that Guid,
      // nothing changes, and the update count is ignored.
      ps.setString(6, bean.getGuid());
      ps.executeUpdate();
    }
    finally
    {
      ConnectionManager.close(ps);
    }
  }

  public void deleteResourceRightMapping(String guid) throws Exception
  {
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement("delete from RightMappingDefine_sys where Guid=?");
      ps.setString(1, guid);
      // Deleting a Guid that does not exist affects no rows and raises no error.
      ps.executeUpdate();
    }
    finally
    {
      ConnectionManager.close(ps);
    }
  }
}
