package net.sylaria.common;

import java.sql.Connection;

/**
 * 外部数据库连接获取类的接口（Connection-Type 含 4 时由 DataBase-Driver 指定实现类，需要公共无参构造函数）。
 */
public interface I_DataBaseConnector
{
    public Connection getConnection() throws Exception;
}
