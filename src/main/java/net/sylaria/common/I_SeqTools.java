/*
 * Contract for serial-number generators that return date-, month-, year-based and increasing
 * serials as strings, each built from a number and a length.
 */
package net.sylaria.common;

import java.sql.Connection;

/**
 * 序列号生成工具的接口（EngineTools、SeqTools 实现）。
 */
public interface I_SeqTools
{
    /**
     * 序列号类型：1 显示模板时的计算域，2 数据提交时的计算域
     */
    public void setType(int type);

    public String dateSerial(int number, int len);

    /**
     * Each serial kind also has an overload that takes a JDBC Connection supplied by the caller.
     */
    public String dateSerial(Connection conn, int number, int len);

    public String monthSerial(int number, int len);

    public String monthSerial(Connection conn, int number, int len);

    public String yearSerial(int number, int len);

    public String yearSerial(Connection conn, int number, int len);

    public String getIncreaseSerial(Connection conn, int number, int len);
}
