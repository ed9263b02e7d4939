/*
 * Copies table rows on MySQL: it lists tables with "show tables" and describes each one with
 * "desc" into an SQLTable, where primary-key columns become system fields and all other columns
 * become regular fields. getInsertStatement builds a parameterised insert that names the system
 * columns first and then the regular ones. addTableLineData binds values in that same order, so
 * the two must stay in step. setResult fills the fields back from a ResultSet by column name.
 * getTransferPageSQL appends a MySQL limit clause so rows can be read page by page.
 */
package net.gartania.db.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.db.SQLField;
import net.gartania.db.SQLTable;
import net.sylaria.util.Tools;

public class DataBaseTransfer extends net.gartania.db.DataBaseTransfer {

    /**
     * Returns null rather than an empty array when there are no tables or the query fails, so
     * callers must check for null; errors are printed and swallowed.
     */
    @Override
    public String[] getDatabaseTableNames() {
    	ArrayList list = new ArrayList();
        String[] tableNames = null;
        Statement smt = null;
        try {
            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery("show tables");
            while (rs.next()) {
            	list.add(rs.getString(1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the statement also closes its ResultSet under JDBC rules.
            if (smt != null) try { smt.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (list.size()>0) {
        	tableNames = new String[list.size()];
        	tableNames = (String[])list.toArray(tableNames);
        }
        return tableNames;
    }    

    /**
     * A plain @@ variable in MySQL is session scoped, so foreign-key checks are off only for this
     * connection, and rows can then be inserted in any table order.
     */
    @Override
    public void ignoreForeignKey() throws Exception {
        String sql = "set @@FOREIGN_KEY_CHECKS=0;";
    	Statement smt = conn.createStatement();
    	try { smt.execute(sql); } finally { smt.close(); }
    }
    
    /**
     * Binds all system fields, then all regular fields, with one running 1-based index; with one
     * system field and three regular fields the parameters are 1 to 4, matching the column order
     * getInsertStatement writes.
     */
    @Override
    public void addTableLineData(PreparedStatement ps, SQLTable theTable) throws Exception {
        SQLField theField = null;
        int index = 1;
        for (int i = 0; i < theTable.sysLength(); i++) {
            theField = theTable.getSysField(i);
            ps.setObject(index++, theField.getFieldValue());
        }
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            ps.setObject(index++, theField.getFieldValue());
        }
        // Runs one insert per call, so the statement is reused for each row with fresh bindings.
        ps.execute();
    }
    
    /**
     * Returns null when desc yields no rows or fails; the SQLTable is created only on the first
     * column row, and each field goes into either the system or the regular list and is also
     * passed to add2.
     */
    @Override
    public SQLTable createTableObjectByName(String tableName) {
        SQLTable table = null;
        ArrayList list = new ArrayList();
        String[] tableNames = null;
        Statement smt = null;
        try {
            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery(new StringBuilder("desc `").append(tableName).append("`").toString());
            while (rs.next()) {
            	if (table == null) {
                    table = new SQLTable();
                    table.setTableName(tableName);
            	}
                SQLField field = new SQLField();
                String fieldName = rs.getString("Field");
                field.setFieldName(fieldName);
                // The type is lowercased because getFieldType matches with case-sensitive indexOf
                // and equals.
                field.setFieldType(getFieldType(rs.getString("Type").toLowerCase()));
                boolean isNull = "yes".equalsIgnoreCase(rs.getString("Null"));
                field.setIsNull(isNull);
                // Every column whose Key is PRI becomes a system field, so a composite key gives
                // several system fields.
                boolean isPrimaryKey = "PRI".equalsIgnoreCase(rs.getString("Key"));
                field.setSystemField(isPrimaryKey);
                if (field.isSystemField()) {
                	table.addSysField(field);
                } else {
                	table.add(field);
                }
                table.add2(field);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (smt != null) try { smt.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (list.size()>0) {
        	tableNames = new String[list.size()];
        	tableNames = (String[])list.toArray(tableNames);
        }
        return table;
    }
    
    /**
     * Checks run in order and the first match wins, with -1 when none match; for example
     * "varchar(32)" gives 2, "tinyint(4)" gives 1, "longblob" gives 64 and "datetime" gives 128.
     * datetime and date must match exactly, while the others match as substrings.
     */
    protected int getFieldType(String fieldType) {
    	int type = -1;
    	if (fieldType.indexOf("char")!=-1 || fieldType.indexOf("text")!=-1) {
            type = 2;
    	} else if (fieldType.indexOf("int")!=-1) {//int,tdinyint,bigint,mediumint
        	type = 1;
    	} else if (fieldType.indexOf("blob")!=-1) {//longblob,mediumblob,tdinyblob，blob
        	type = 64;
        } else if (fieldType.equals("datetime")) {
        	type = 128;
        } else if (fieldType.equals("date")) {
        	type = 8;
        } else if (Tools.isFloat(fieldType)) {
        	type = 256;
        }    	
    	return type;
    }
    
    /**
     * System-field reads are not guarded, so a missing key column throws; a regular field that
     * fails to read is set to null only for the codes getFieldType gives datetime (128) and date
     * (8), and any other failure is rethrown.
     */
    protected void setResult(SQLTable table, ResultSet rs) throws Exception {
        for (int i = 0; i < table.sysLength(); i++) {
            SQLField theField = table.getSysField(i);
            theField.setFieldValue(rs.getObject(theField.getFieldName()));
        }
        for (int k = 0; k < table.length(); k++) {
            SQLField theField = table.get(k);
            try {
                theField.setFieldValue(rs.getObject(theField.getFieldName()));
            } catch (Exception ex) {
            	if (theField.getFieldType()==128 || theField.getFieldType()==8) {
            		theField.setFieldValue(null);
            	} else {
            		throw ex;
            	}
            }
        }
    }

    /**
     * For table t with system field id and regular fields a and b this builds "Insert into `t`
     * (`id`,`a`,`b`) values(?,?,?)"; the caller owns the returned statement and has to close it.
     */
    public PreparedStatement getInsertStatement(SQLTable table) throws Exception {
    	StringBuffer sql = new StringBuffer();
        sql.append("Insert into `").append(table.getTableName()).append("` (");
        int columnCount = table.sysLength() + table.length();
        for (int i=0; i<table.sysLength(); i++) {
        	SQLField theField = table.getSysField(i);
        	if (i>0) sql.append(",");
            sql.append("`").append(theField.getFieldName()).append("`");
        }
        for (int k=0; k<table.length(); k++) {
        	SQLField theField = table.get(k);
        	// The comma goes before the first regular column only when system columns were already
        	// written, so a table with no key does not begin its column list with a comma.
        	if (table.sysLength()>0 || k>0) sql.append(",");
            sql.append("`").append(theField.getFieldName()).append("`");
        }
    	if (sql.length()>0) {sql.append(") values(");}
        for (int i=0; i<columnCount; i++) {
        	if (i>0) sql.append(",");
            sql.append("?");
        }
    	if (sql.length()>0) {sql.append(")");}
        return conn.prepareStatement(sql.toString());
    }
    
    /**
     * index is a zero-based row offset: "select * from t", 200 and 100 give "select * from t limit
     * 200,100", which is rows 201 to 300.
     */
    protected String getTransferPageSQL(String sql, int index, int pageSize) {
    	return new StringBuilder(String.valueOf(sql)).append(" limit ").append(index).append(",").append(pageSize).toString();
    }
}
