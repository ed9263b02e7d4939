/*
 * Builds serial numbers for a character field of a template's table, each prefixed with part of a
 * date taken from the template's data. The constructor that takes a context formats the field
 * named by the template variable "usedate" as yyyyMMdd into inpDate and resolves the target field
 * by alias. The serial methods need that state. dateSerial, monthSerial and yearSerial use the
 * first 8, 6 or 4 characters of inpDate as a prefix, add one to the largest stored suffix and
 * left-pad the result to len digits.
 */
package net.sylaria.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableField;
import net.gartania.engine.node.context.TemplateContext;
import net.sylaria.util.StringTools;

public class SeqTools
    implements I_SeqTools
{

  private TemplateContext context = null;
  /**
   * Selects the prefix text that getPrefixMsg builds; it stays -1 unless setType is called.
   */
  private int type = -1;

  public SeqTools()
  {

  }

  public void setType(int type)
  {
    this.type = type;
  }

  private String inpDate = null;
  private TableField tableField = null;

  /**
   * When context is null, or its template parameter has no context, the constructor sets nothing
   * and does not throw.
   */
  public SeqTools(TemplateContext context, String fieldAlias) throws Exception
  {
    String date = null;
    this.context = context;

    HttpServletRequest request = null;
    if (context != null && context.getTemplatePara().getContext() != null)
    {
      request = context.getTemplatePara().getContext().getRequest();

      String usedate = context.getTemplatePara().getTemplate().getVariable("usedate");
      TableField usedateField = ( (net.gartania.engine.common.TemplateContext) context).getTableFieldByAlias(
          usedate);

      if (usedateField != null)
      {
        date = usedateField.getFieldValue();
      }

      // A missing date field or a blank date value is logged with the template id and rejected.
      if (date == null || date.trim().equals(""))
      {
        System.out.println("模板[ID," +
                           context.getTemplatePara().getTemplate().getTemp_Id() +
                           "]表别名[" + usedate + "]对应的时间字段不存在");
        throw new Exception("指定日期字段的为空");
      }

      // Only yyyyMMdd is kept, which is why the serial methods can take 8, 6 or 4 leading
      // characters.
      this.inpDate = StringTools.getDateByFormat(StringTools.stringToTimestamp(date), "yyyyMMdd");
      this.tableField = ( (net.gartania.engine.common.TemplateContext) context).getTableFieldByAlias(
          fieldAlias);
      // The target field must exist and have field type 2, which the error text calls character
      // type; otherwise construction fails.
      if (tableField == null)
      {
        throw new Exception("模板[ID," +
                            context.getTemplatePara().getTemplate().getTemp_Id() +
                            "]表别名[" + fieldAlias + "]对应的表单字段不存在");
      }
      else if (tableField.getFieldType() != 2)
      {
        throw new Exception("模板[ID," +
                            context.getTemplatePara().getTemplate().getTemp_Id() +
                            "]表别名[" + fieldAlias + "]对应的表单字段不是字符类型");
      }
    }
  }

  /**
   * The lock is static, so every instance and all three serial methods share it, and no two
   * serials are computed at the same time within this class loader.
   */
  private static String dateSerialLock = "1";

  /**
   * Passes a null connection, so the three-argument form borrows a connection from
   * ConnectionManager and closes it afterwards.
   */
  public String dateSerial(int number, int len)
  {
    return dateSerial(null, number, len);
  }

  /**
   * Produces select max(field) as num from table where field like 'prefix%'. max compares text, so
   * it ranks serials by number only while they share one length.
   */
  private String getSQL(String value)
  {
    StringBuffer sql = new StringBuffer();
    sql.append("select max(").append(tableField.getFieldName()).append(")" +
                                     " as num from ").append(tableField.getTableObject().getTableName());
    sql.append(" where ")
        .append(tableField.getFieldName()).append(" like '").append(value).append("%'");
    return sql.toString();
  }

  /**
   * Example with an eight-character date prefix D and len 4: if the largest stored value is D0007,
   * its suffix parses to 7, becomes 8 and is padded to D0008. If nothing matches, the aggregate
   * row carries no value and the blank branch builds D0001.
   */
  public String dateSerial(Connection conn, int number, int len)
  {
    synchronized (dateSerialLock)
    {
      Connection _conn = conn;
      String strData = this.inpDate.substring(0, 8); //取得输入日期的yyyyMMdd部分作为前缀
      String serialNumber = null;
      int currentNumber = 0;

      try
      {
        // Only a connection opened here is closed in finally, and a caller's connection stays open
        // for the caller to manage.
        if (conn == null)
        {
          _conn = ConnectionManager.getInstance().getConnection();
        }

        Statement smt = _conn.createStatement();
        ResultSet rs = smt.executeQuery(getSQL(strData));
        if (rs.next())
        {
          String maxSerial = rs.getString("num");
          String tid = context != null ?this.context.getTemplatePara().getTemplate().getTemp_Id() +
              "" : null;
          if (!StringTools.isBlankStr(maxSerial))
          {
            serialNumber = maxSerial;
            currentNumber = Integer.parseInt(serialNumber.substring(8)) + 1;

            // The number of zeros is len minus the digit count of the new number, so 12 with len 4
            // gets two zeros.
            serialNumber = strData + StringTools.repeatString("0",
                len - (currentNumber + "").length()) +
                currentNumber;
          }
          else
          {
            serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
          }
        }
        else
        {
          serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (conn == null)
        {
          ConnectionManager.close(_conn);
        }
      }
      // The result is null if the connection or the query failed before a value was built.
      return serialNumber;
    }
  }

  /**
   * Adds tid to a comma-separated list unless it is already there: "3,7" with "5" gives "3,7,5",
   * and with "7" it stays "3,7". Wrapping both in commas keeps "7" from matching inside "17".
   */
  private static String setDescription(String desc, String tid)
  {
    if (tid == null)
    {
      return desc == null ? "" : desc;
    }

    if (desc == null || desc.equals(""))
    {
      return tid;
    }

    if ( ("," + desc + ",").indexOf("," + tid + ",") == -1)
    {
      return desc + "," + tid;
    }

    return desc;
  }

  /**
   * Returns a prefix that names the template id at display time for type 1 and at data submission
   * for type 2, and "" for other types or without a context.
   */
  private String getPrefixMsg()
  {
    if (context == null)
    {
      return "";
    }

    if (type == 1)
    {
      return "模板[ID:" + this.context.getTemplatePara().getTemplate().getTemp_Id() + "]显示时";
    }
    else if (type == 2)
    {
      return "模板[ID:" + this.context.getTemplatePara().getTemplate().getTemp_Id() + "]数据提交时";
    }
    else
    {
      return "";
    }
  }

  public String monthSerial(int number, int len)
  {
    return monthSerial(null, number, len);
  }

  /**
   * Same steps as dateSerial with a 6-character prefix, so the numeric suffix is read from
   * position 6.
   */
  public String monthSerial(Connection conn, int number, int len)
  {
    synchronized (dateSerialLock)
    {
      Connection _conn = conn;
      String strData = this.inpDate.substring(0, 6); //取得输入日期的yyyyMM部分作为前缀
      String serialNumber = null;
      int currentNumber = 0;

      try
      {
        if (conn == null)
        {
          _conn = ConnectionManager.getInstance().getConnection();
        }

        Statement smt = _conn.createStatement();
        ResultSet rs = smt.executeQuery(getSQL(strData));
        if (rs.next())
        {
          String maxSerial = rs.getString("num");
          String tid = context != null ?this.context.getTemplatePara().getTemplate().getTemp_Id() +
              "" : null;
          if (!StringTools.isBlankStr(maxSerial))
          {
            serialNumber = maxSerial;
            currentNumber = Integer.parseInt(serialNumber.substring(6)) + 1;

            serialNumber = strData + StringTools.repeatString("0",
                len - (currentNumber + "").length()) +
                currentNumber;
          }
          else
          {
            serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
          }
        }
        else
        {
          serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (conn == null)
        {
          ConnectionManager.close(_conn);
        }
      }
      return serialNumber;
    }
  }

  public String yearSerial(int number, int len)
  {
    return yearSerial(null, number, len);
  }

  /**
   * Same steps with a 4-character prefix, so the suffix is read from position 4.
   */
  public String yearSerial(Connection conn, int number, int len)
  {
    synchronized (dateSerialLock)
    {
      Connection _conn = conn;
      String strData = this.inpDate.substring(0, 4); //取得输入日期的yyyy部分作为前缀
      String serialNumber = null;
      int currentNumber = 0;

      try
      {
        if (conn == null)
        {
          _conn = ConnectionManager.getInstance().getConnection();
        }

        Statement smt = _conn.createStatement();
        ResultSet rs = smt.executeQuery(getSQL(strData));
        if (rs.next())
        {
          String maxSerial = rs.getString("num");
          String tid = context != null ?this.context.getTemplatePara().getTemplate().getTemp_Id() +
              "" : null;
          if (!StringTools.isBlankStr(maxSerial))
          {
            serialNumber = maxSerial;
            currentNumber = Integer.parseInt(serialNumber.substring(4)) + 1;

            serialNumber = strData + StringTools.repeatString("0",
                len - (currentNumber + "").length()) +
                currentNumber;
          }
          else
          {
            serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
          }
        }
        else
        {
          serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (conn == null)
        {
          ConnectionManager.close(_conn);
        }
      }
      return serialNumber;
    }
  }

  /**
   * 尚未实现，始终返回 null
   * @return String
   */
  public String getIncreaseSerial(Connection conn, int number, int len)
  {
    return null;
  }
}
