package net.gartania.db;

import java.util.ArrayList;

/**
 * Layout of a table being transferred: its key columns (sys fields), its other columns, and all
 * columns in the database's own order.
 */
public class SQLTable {
    private String tableName = null;
    private ArrayList sysFields = new ArrayList();
    private ArrayList fields = new ArrayList();
    private ArrayList allFields = new ArrayList();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Adds a key column. */
    public void addSysField(SQLField field) {
        sysFields.add(field);
    }

    public int sysLength() {
        return sysFields.size();
    }

    public SQLField getSysField(int index) {
        return (SQLField) sysFields.get(index);
    }

    /** Adds a non-key column. */
    public void add(SQLField field) {
        fields.add(field);
    }

    public int length() {
        return fields.size();
    }

    public SQLField get(int index) {
        return (SQLField) fields.get(index);
    }

    /** Adds a column to the list of all columns, kept in the database's column order. */
    public void add2(SQLField field) {
        allFields.add(field);
    }

}
