package net.gartania.engine.mysql;

/**
 * MySQL/MariaDB的通用SQL解析：sqlserver 方言的写法（ANSI外连接、LEFT/LENGTH函数）在MySQL中同样适用，直接沿用。
 */
public class CommonSqlParser extends net.gartania.engine.sqlserver.CommonSqlParser {
}
