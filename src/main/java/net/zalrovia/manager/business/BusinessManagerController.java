/*
 * Turns the tables that TableManager reports for the constructor's connection into a JavaScript
 * snippet, and returns that snippet together with the table map. The snippet declares a tables
 * array keyed by table name, and each entry lists that table's column names. The map's keys are
 * Integer table ids and its values are table names.
 */
package net.zalrovia.manager.business;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.manager.TableManager;

/**
 * <p>Title: 系统采集模块</p>
 *
 * <p>Description: 系统采集控制类</p>
 *
 * @remark 与数据库交互采用Connection独立操作方式
 */
public class BusinessManagerController implements Serializable
{

    private Connection conn = null;    //保存数据库连接

    public BusinessManagerController(Connection conn)
    {
        this.conn = conn;
    }


    /**
     * 获取现正在开发客户端表字段数组
     *
     * @return Vector
     * @throws Exception
     */
    public Vector getTableFields() throws Exception
    {
        TreeMap tableMap = null;
        ArrayList fields = null;
        Iterator tableIt = null;
        Iterator tableCnNameIt = null;
        Vector vec = new Vector();
        String tableArray = "";
        String tempTable = "";
        try
        {
            /** 创建对象实例 */
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            tableMap = tm.getAllTables();
            tableIt = tableMap.keySet().iterator();
            // The array length comes from the map size, but entries are then set by name. For
            // example, two tables produce "var tables = new Array(2);".
            tableArray += "\tvar tables = new Array(" + tableMap.size() + ");\n";
            while (tableIt.hasNext())
            {
                Integer tabId = (Integer) tableIt.next();
                tempTable = tabId.toString();
                // Columns are looked up by the numeric table id as a string. tempTable is then
                // reused to hold the table name for the output.
                fields = tm.getColumns(tempTable); //获取字段名称
                tempTable = (String) tableMap.get(tabId);
                tableArray += "\ttables[\"" + tempTable + "\"] = [";
                for (int i = 0; i < fields.size(); i++)
                {
                    // A comma goes only between items, so fields a and b give ["a","b"], and a
                    // table with no columns gives [].
                    if ((i + 1) == fields.size())
                    {
                        tableArray += "\"" + (String) fields.get(i) + "\"";
                    }
                    else
                    {
                        tableArray += "\"" + (String) fields.get(i) + "\"" + ",";
                    }
                }
                tableArray += "];\n";
            }
            // Element 0 of the result is the script text and element 1 is the table map.
            vec.add(tableArray);
            vec.add(tableMap);
            return vec;
        }
        catch(Exception ex)
        {
            // The error is logged and then rethrown unchanged.
            ex.printStackTrace();
            throw ex;
        }
    }



}
