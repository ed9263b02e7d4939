/*
 * Uses the base TableObject unchanged, adding only its own serialVersionUID; all statement
 * building is inherited.
 */
package net.gartania.engine.mysql;

/**
 * MySQL/MariaDB的数据表映像：所有字段(含BLOB)都以参数绑定，语句由基类按标准SQL生成
 */
public class TableObject extends net.gartania.engine.TableObject implements Cloneable {
    private static final long serialVersionUID = -1L;

    public TableObject() {
        super();
    }
}
