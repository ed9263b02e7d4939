package net.gartania.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;

/**
 * Copies tables row by row from the database of this transfer to the database of another one;
 * subclasses supply the per-database table listing, layout reading, paging and insert SQL.
 */
public abstract class DataBaseTransfer extends A_DbManager {

    public static DataBaseTransfer getInstance() {
        return getInstance(null);
    }

    /**
     * Loads net.gartania.db.<db_Type>.DataBaseTransfer; null when it cannot be loaded.
     */
    public static DataBaseTransfer getInstance(String db_Type) {
        DataBaseTransfer dt = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            dt = (DataBaseTransfer) Class.forName(
                    "net.gartania.db." + pkName + ".DataBaseTransfer").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dt;
    }

    /** Names of all tables of the database; null when there is none. */
    public abstract String[] getDatabaseTableNames();

    /** Switches off foreign key checks for the connection, so tables can be filled in any order. */
    public abstract void ignoreForeignKey() throws Exception;

    /** Binds the current row of the table (key fields first) to the insert statement and runs it. */
    public abstract void addTableLineData(PreparedStatement ps, SQLTable table) throws Exception;

    /** The layout of the table; null when it does not exist. */
    public abstract SQLTable createTableObjectByName(String tableName);

    /** Type code of a database column type. */
    protected abstract int getFieldType(String fieldType);

    /** Reads the current row of rs into the field values of the table. */
    protected abstract void setResult(SQLTable table, ResultSet rs) throws Exception;

    /** Insert statement for the table, key fields first, one placeholder per field. */
    public abstract PreparedStatement getInsertStatement(SQLTable table) throws Exception;

    /** sql limited to pageSize rows starting at the zero-based row index. */
    protected abstract String getTransferPageSQL(String sql, int index, int pageSize);

    /**
     * Copies the rows of the given tables (all tables of this database when tableNames is null)
     * into the same tables of the target, reading pageSize rows at a time. Foreign key checks of
     * the target are switched off first. Returns the number of rows copied; the first failure is
     * thrown, and committing is left to the owner of the target connection.
     */
    public int transfer(DataBaseTransfer target, String[] tableNames, int pageSize) throws Exception {
        int count = 0;
        if (tableNames == null) {
            tableNames = getDatabaseTableNames();
        }
        if (tableNames == null) {
            return 0;
        }
        if (pageSize <= 0) {
            pageSize = 500;
        }
        target.ignoreForeignKey();
        for (int t = 0; t < tableNames.length; t++) {
            count += transferTable(target, tableNames[t], pageSize);
        }
        return count;
    }

    private int transferTable(DataBaseTransfer target, String tableName, int pageSize) throws Exception {
        int count = 0;
        SQLTable table = createTableObjectByName(tableName);
        if (table == null) {
            throw new Exception("数据表[" + tableName + "]不存在");
        }
        // Paging needs a stable row order, which the key columns give.
        StringBuffer sql = new StringBuffer("select * from ").append(table.getTableName());
        for (int i = 0; i < table.sysLength(); i++) {
            sql.append(i == 0 ? " order by " : ",").append(table.getSysField(i).getFieldName());
        }
        PreparedStatement insert = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            insert = target.getInsertStatement(table);
            int index = 0;
            int rows = 0;
            do {
                rows = 0;
                smt = conn.createStatement();
                rs = smt.executeQuery(getTransferPageSQL(sql.toString(), index, pageSize));
                while (rs.next()) {
                    setResult(table, rs);
                    target.addTableLineData(insert, table);
                    rows++;
                }
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
                rs = null;
                smt = null;
                count += rows;
                index += pageSize;
            } while (rows == pageSize);
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            ConnectionManager.close(insert);
        }
        return count;
    }
}
