/*
 * Keeps business table definitions (UserTableDefine_sys) and their field definitions
 * (UserTableField_sys) in step with real MySQL/MariaDB tables, and lists the tables of a data
 * source. New definition rows take their Id from a SequenceManager value or from max(Id)+1 in the
 * insert itself. buildTable creates a table from scratch, and addFieldToTable alters one by
 * reading its current columns through getExistTableFields. Both map stored field types with
 * getColumnType and then mark the table's fields State=1 in the same transaction. When a web
 * request is active, its session "appId" narrows the listing and is written into new definitions.
 */
package net.zalrovia.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.DataSourceConfiguration;
import net.sylaria.util.StringTools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * MySQL/MariaDB variant of the business table manager: table definitions, physical tables built
 * with MySQL DDL, and the table lists read with "show tables".
 */
@SuppressWarnings("unchecked")
public class TableManager extends net.zalrovia.manager.TableManager {

    /**
     * With oid other than 0 the row gets that id; otherwise the "table" sequence or max(Id)+1 (1
     * while only pseudo tables with ids <= 0 exist). The session "appId" fills the appId column.
     */
    @Override
    protected String getAddDefineTableSql(int oid) {
        // The seven placeholders are bound by the caller in column order after Id; appId, when
        // present, goes in as a literal, so the parameter count stays the same either way.
        String columns = "Id ,DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType";
        String params = "?,?,?,?,?,?,?";
        String appId = getSessionAppId();
        if (appId != null) {
            columns += ",appId";
            params += ",'" + escapeLiteral(appId) + "'";
        }
        // A fixed id is put in the values list directly, e.g. oid -3 gives "values(-3,?,?,...)".
        if (oid != 0) {
            return " insert into UserTableDefine_sys (" + columns + ") values(" + oid + "," + params + ")";
        }
        // 获取 table 的 Sequence 的值
        return " insert into UserTableDefine_sys (" + columns + ") select " + getNextIdSql("table") + "," + params
                + " from UserTableDefine_sys";
    }

    // 增加字段定义时使用
    @Override
    protected String getAddDefineFeildSql() {
        // 获取field的Sequence
        return " insert into UserTableField_sys "
                + "(Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,AddRule,FieldLength,IsMayNull,CodeItem,DisplayOrder) "
                + "select " + getNextIdSql("field") + ",?,?,?,?,?,?,?,?,?,?,? from UserTableField_sys";
    }

    /**
     * Id of the new row: the next value of the named sequence when it has one, otherwise max(Id)+1
     * (1 while only ids <= 0 exist).
     */
    private String getNextIdSql(String sequenceName) {
        // A fresh SequenceManager is made per call, so each generated statement reads the sequence
        // once.
        int seq = new SequenceManager(sequenceName, this.conn).getNextSequence();
        if (seq > 0) {
            // max() of a constant over the table yields the sequence value for any row count, and
            // IFNULL covers the empty table, so the insert…select still produces exactly one row.
            return "IFNULL(max(" + seq + ")," + seq + ")";
        }
        // Aggregating over the whole table yields one row even when it is empty: no rows gives
        // 0+1=1, a largest Id of -2 gives 1, and a largest Id of 7 gives 8.
        return "IF(IFNULL(max(Id),0)<0,1,IFNULL(max(Id),0)+1)";
    }

    @Override
    protected String getFieldType(String type, int length) {
        // Maps a type and length to a column type: "varchar2" with 50 gives VARCHAR(50), "char"
        // with 4000 gives TEXT, NUMBER with 10 gives INT(10), DOUBLE with 8 gives FLOAT(8,2), and
        // DATE passes through unchanged.
        String upper = type.toUpperCase();
        if (upper.indexOf("CHAR") != -1) {
            if (length >= 4000) {
                return "TEXT";
            }
            return "VARCHAR(" + length + ")";
        } else if (upper.equals("LONG") || upper.equals("INT") || upper.equals("NUMBER")) {
            return "INT(" + length + ")";
        } else if (upper.equals("DOUBLE") || upper.equals("FLOAT")) {
            return "FLOAT(" + length + ",2)";
        } else {
            return type;
        }
    }

    @Override
    public PageObjectBean getTableDefine(int curPageNum, int curPageSize, String[] param) {
        TableDefine[] tables = null;
        PageObjectBean pob = new PageObjectBean();
        String appId = getSessionAppId();
        // Id>0 keeps pseudo tables with ids of 0 or less out of both the count and the page.
        StringBuffer condition = new StringBuffer(" where Id>0");
        ArrayList values = new ArrayList();
        int startPos = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();

        // Example: page 3 with size 12 starts at row 24; a page number of 0 or less, or a size of
        // 0 or less (which becomes 12), still yields a valid window.
        if (curPageSize <= 0) {
            curPageSize = 12;
        }
        if (curPageNum >= 1) {
            startPos = (curPageNum - 1) * curPageSize;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        pob.setCurrentPage(curPageNum);
        pob.setPageSize(curPageSize);

        // Values are collected in the same order as their conditions, so one loop binds them for
        // both the count query and the page query.
        if (appId != null) {
            condition.append(" and appId=?");
            values.add(appId);
        }
        if (param != null) {
            if (param.length > 0 && !StringTools.isBlankStr(param[0])) {
                // Alias must match exactly, ignoring case, whereas business and table names match
                // as substrings, e.g. "ord" finds "T_ORDER".
                condition.append(" and lower(Alias)=?");
                values.add(param[0].trim().toLowerCase());
            }
            if (param.length > 1 && !StringTools.isBlankStr(param[1])) {
                condition.append(" and lower(BusinessName) like ?");
                values.add("%" + param[1].trim().toLowerCase() + "%");
            }
            if (param.length > 2 && !StringTools.isBlankStr(param[2])) {
                condition.append(" and lower(DbTableName) like ?");
                values.add("%" + param[2].trim().toLowerCase() + "%");
            }
        }

        try {
            ps = this.conn.prepareStatement("select count(*) from UserTableDefine_sys" + condition);
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, (String) values.get(i));
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);

            // The page query reuses the same condition, so the total and the rows agree; the two
            // limit parameters follow the condition values.
            ps = this.conn.prepareStatement("select b.* from UserTableDefine_sys b" + condition
                    + " order by Id desc limit ?,?");
            int i = 0;
            for (; i < values.size(); i++) {
                ps.setString(i + 1, (String) values.get(i));
            }
            // i already equals values.size(), so ++i places the offset and page size at the next
            // two positions.
            ps.setInt(++i, startPos);
            ps.setInt(++i, curPageSize);
            rs = ps.executeQuery();
            while (rs.next()) {
                list.add(super.getTableDefineFromResultSet(rs));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unlike the other readers here, a query failure reaches the caller instead of
            // returning an empty page.
            throw new RuntimeException(ex);
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }

        // When no rows match, the list object stays null rather than becoming an empty array.
        if (list.size() > 0) {
            tables = new TableDefine[list.size()];
            tables = (TableDefine[]) list.toArray(tables);
        }
        pob.setListObject(tables);
        return pob;
    }

    /**
     * Lower-cased column names of the physical table of the definition; empty when the table does
     * not exist.
     */
    @Override
    public HashMap getExistTableFields(int tableId) {
        HashMap fieldNames = new HashMap();
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ps = this.conn.prepareStatement("select DbTableName from UserTableDefine_sys where Id=?");
            ps.setInt(1, tableId);
            rs = ps.executeQuery();
            String tableName = null;
            if (rs.next()) {
                tableName = rs.getString("DbTableName");
            }
            ConnectionManager.close(rs);
            // A definition whose physical table has not been built, or was dropped, yields an
            // empty map, so every field counts as new.
            if (StringTools.isBlankStr(tableName) || !isExistTableInDb(tableName)) {
                return fieldNames;
            }
            stmt = this.conn.createStatement();
            // The always-false condition returns no rows but still yields the column metadata.
            rs = stmt.executeQuery("select * from " + quoteName(tableName) + " where 1=2");
            ResultSetMetaData dt = rs.getMetaData();
            for (int i = 0; i < dt.getColumnCount(); i++) {
                String fieldName = dt.getColumnName(i + 1).toLowerCase();
                // Key and value are both the lower-cased column name, so lookups must lower-case
                // too, as addFieldToTable does.
                fieldNames.put(fieldName, fieldName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(stmt);
        }
        return fieldNames;
    }

    @Override
    public HashMap getDataSourceTableNames() {
        HashMap tableNames = new HashMap();
        Statement stmt = null;
        ResultSet rs = null;
        DataSourceConfiguration dsf = new DataSourceConfiguration();
        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery("show tables");
            while (rs.next()) {
                String tableName = rs.getString(1);
                // 判断是否是系统的表
                if (dsf.isSystemTable(tableName)) {
                    continue;
                }
                tableNames.put(tableName.toLowerCase(), tableName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return tableNames;
    }

    /**
     * flag "0" lists base tables, "1" views, anything else both; regExp (when given) must match
     * the name. The connection is closed afterwards.
     */
    @Override
    protected ArrayList getDataSourceTables(Connection conn, String flag, String regExp) {
        ArrayList al = new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "show full tables";
        Pattern pattern = null;
        DataSourceConfiguration dsf = new DataSourceConfiguration();

        // The pattern is loosened unless anchored: "ord" becomes ".*ord.*", and "^t_" becomes
        // "^t_.*"; matches() then tests the whole name.
        if (!StringTools.isBlankStr(regExp)) {
            String newRegExp = regExp;
            if (!newRegExp.startsWith("^")) {
                newRegExp = ".*" + newRegExp;
            }
            if (!newRegExp.endsWith("$")) {
                newRegExp += ".*";
            }
            pattern = Pattern.compile(newRegExp);
        }

        // flag: 0 TABLE 1: VIEW
        try {
            if ("0".equals(flag)) {
                sql += " where Table_type='BASE TABLE'";
            } else if ("1".equals(flag)) {
                sql += " where Table_type='VIEW'";
            }
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String tableName = rs.getString(1);
                // 判断是否是系统的表
                if (dsf.isSystemTable(tableName)) {
                    continue;
                }
                if (pattern != null) {
                    Matcher match = pattern.matcher(tableName);
                    if (!match.matches()) {
                        continue;
                    }
                }
                // The second column of "show full tables" is Table_type; VIEW becomes 1, and
                // anything else, including BASE TABLE, becomes 0.
                al.add(new ImportTable(tableName, "VIEW".equalsIgnoreCase(rs.getString(2)) ? 1 : 0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            ConnectionManager.close(conn);
        }
        return al;
    }

    /**
     * Creates the physical table from its field definitions (dropping the table last built first).
     * Returns null on success, otherwise the error and the failed statement.
     */
    @Override
    public String buildTable(int tableId) throws SQLException {
        StringBuffer createSql = new StringBuffer();
        StringBuffer primaryKeyfields = new StringBuffer();
        StringBuffer blobExt = new StringBuffer();
        Statement stmt = null;
        PreparedStatement ps = null;
        boolean autoCommit = this.conn.getAutoCommit();

        try {
            TableDefine td = getTableDefineById(tableId);
            // A missing definition or a definition with no fields returns null, the same value as
            // success, without creating anything.
            if (td == null) {
                return null;
            }
            FieldDefine[] fds = searchFieldsByTableId(tableId);
            if (fds == null) {
                return null;
            }
            for (int i = 0; i < fds.length; i++) {
                // Every blob field gets a companion "<name>_ext varchar(200)" column, collected
                // separately and appended after all regular columns.
                if (isBlobExtField(fds, fds[i])) {
                    continue;
                }
                if (fds[i].getFieldType().equalsIgnoreCase("blob")) {
                    if (blobExt.length() > 0) {
                        blobExt.append(",");
                    }
                    blobExt.append(fds[i].getEglFieldName()).append("_ext varchar(200)");
                }
                if (createSql.length() > 0) {
                    createSql.append(",");
                }
                createSql.append(fds[i].getEglFieldName()).append(" ").append(getColumnType(fds[i].getFieldType()));
                // Fields whose IsSysField is "1" form the primary key, in field order; for
                // example, id as a sys field number(10) and pic as a blob give "create table T(id
                // DECIMAL(10) not null,pic LONGBLOB,pic_ext varchar(200), primary key(id))".
                if ("1".equals(fds[i].getIsSysField())) {
                    if (primaryKeyfields.length() > 0) {
                        primaryKeyfields.append(",");
                    }
                    primaryKeyfields.append(fds[i].getEglFieldName());
                }
                if (fds[i].getIsMayNull() == 0) {
                    createSql.append(" not null");
                }
            }
            if (blobExt.length() > 0) {
                createSql.append(",").append(blobExt);
            }
            //处理主键部分
            if (primaryKeyfields.length() > 0) {
                createSql.append(", primary key(").append(primaryKeyfields).append(")");
            }
            // The table is named by the definition's English name, while drops and existence
            // checks go through quoteName.
            createSql.insert(0, "create table " + td.getEglName() + "(").append(")");

            this.conn.setAutoCommit(false);
            stmt = this.conn.createStatement();
            // 先判断OldTableName，如果有则进行drop
            if (!StringTools.isBlankStr(td.getOldTableName())) {
                // The table made by the previous build is dropped before the new one is created,
                // so a renamed definition does not leave its old table behind.
                stmt.execute("drop table if exists " + quoteName(td.getOldTableName()));
            }
            stmt.execute(createSql.toString());

            ps = this.conn.prepareStatement("update UserTableDefine_sys set OldTableName=? where Id=?");
            // Recording the new name as OldTableName lets the next build, or delDefineTable, drop
            // exactly this table.
            ps.setString(1, td.getEglName());
            ps.setInt(2, tableId);
            ps.execute();
            ConnectionManager.close(ps);

            // 更改字段所属表的的状态为1
            ps = this.conn.prepareStatement("update UserTableField_sys set State=1 where TableId=? and State<>1");
            ps.setInt(1, tableId);
            ps.execute();

            this.conn.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            ConnectionManager.rollback(this.conn);
            // The returned text holds the complete create statement even when the drop or an
            // update was the step that failed.
            return ex.getMessage() + "<br> 失败操作语句：" + createSql.toString();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
            ConnectionManager.setAutoCommit(this.conn, autoCommit);
        }
        return null;
    }

    /**
     * Adds the fields not yet in the physical table; a new key field rebuilds the primary key.
     * Returns null on success, otherwise the error and the failed statement.
     */
    @Override
    protected String addFieldToTable(FieldDefine[] fds, int tableId) throws Exception {
        StringBuffer modifySql = new StringBuffer();
        StringBuffer blobExt = new StringBuffer();
        boolean isAddNewPk = false;
        Statement stmt = null;
        PreparedStatement ps = null;
        TableDefine td = null;
        try {
            td = getTableDefineById(tableId);
        } catch (Exception ex) {
            return ex.getMessage();
        }
        // A null field array or a missing definition returns null, the same as success.
        if (fds == null || td == null) {
            return null;
        }

        // Current columns decide what is new; if the table is not in the database this map is
        // empty, and every non-ext field goes into the alter. The same map is also stored in the
        // inherited tempFields.
        HashMap existFields = getExistTableFields(tableId);
        // 防止被同步过的表里还存在blob_ext字段
        tempFields = existFields;
        for (int i = 0; i < fds.length; i++) {
            if (isBlobExtField(fds, fds[i])) {
                continue;
            }
            // 如果字段已经存在，则不再进行添加操作
            if (existFields.containsKey(fds[i].getEglFieldName().toLowerCase())) {
                continue;
            }
            // A companion ext column is added only when it is not already there, e.g. a table
            // synchronised earlier that already has pic_ext.
            if (fds[i].getFieldType().equalsIgnoreCase("blob")
                    && !existFields.containsKey((fds[i].getEglFieldName() + "_ext").toLowerCase())) {
                if (blobExt.length() > 0) {
                    blobExt.append(",");
                }
                blobExt.append(fds[i].getEglFieldName()).append("_ext varchar(200)");
            }
            if (modifySql.length() > 0) {
                modifySql.append(",");
            }
            modifySql.append(fds[i].getEglFieldName()).append(" ").append(getColumnType(fds[i].getFieldType()));
            if ("1".equals(fds[i].getIsSysField())) {
                isAddNewPk = true;
            }
            if (fds[i].getIsMayNull() == 0) {
                modifySql.append(" not null");
            }
        }
        String tableName = td.getEglName();
        if (modifySql.length() > 0) {
            if (blobExt.length() > 0) {
                modifySql.append(",").append(blobExt);
            }
            // All new columns go into one statement, e.g. "alter table T add (memo
            // VARCHAR(100),pic LONGBLOB,pic_ext varchar(200))".
            modifySql.insert(0, "alter table " + tableName + " add (").append(")");
        }

        boolean autoCommit = this.conn.getAutoCommit();
        try {
            this.conn.setAutoCommit(false);
            stmt = this.conn.createStatement();
            if (modifySql.length() > 0) {
                stmt.execute(modifySql.toString());
            }
            // 判断下是否有添加新的主键字段
            if (isAddNewPk) {
                String pkFields = getAllPrimaryKeyFields(tableId);
                if (pkFields.length() > 0) {
                    if (isExistPrimaryKey(tableName)) {
                        // 删掉原来的主键
                        stmt.execute("alter table " + tableName + " drop primary key");
                    }
                    // 生成新的主键
                    stmt.execute("alter table " + tableName + " add primary key(" + pkFields + ")");
                }
            }
            // Unlike buildTable, this marks every field of the table, including those already
            // built.
            ps = this.conn.prepareStatement("update UserTableField_sys set State=1 where TableId=?");
            ps.setInt(1, tableId);
            ps.execute();
            this.conn.commit();
        } catch (Exception ex) {
            ConnectionManager.rollback(this.conn);
            ex.printStackTrace();
            return ex.getMessage() + "<br>失败操作语句：" + modifySql.toString();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
            ConnectionManager.setAutoCommit(this.conn, autoCommit);
        }
        return null;
    }

    /**
     * Drops the physical table (when a name is given) and deletes the field and table definitions.
     */
    @Override
    public void delDefineTable(String tableId, String oldTableName) throws Exception {
        Statement stmt = null;
        PreparedStatement pstmt = null;
        // Order: the physical table, then its field rows, then the definition row; no transaction
        // is opened here, so the steps stand on their own.
        try {
            if (!StringTools.isBlankStr(oldTableName)) {
                stmt = this.conn.createStatement();
                stmt.execute("drop table if exists " + quoteName(oldTableName));
            }
            pstmt = this.conn.prepareStatement("delete from UserTableField_sys where TableId=?");
            pstmt.setString(1, tableId);
            pstmt.execute();
            ConnectionManager.close(pstmt);
            pstmt = this.conn.prepareStatement("delete from UserTableDefine_sys where Id=?");
            pstmt.setString(1, tableId);
            pstmt.execute();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(pstmt);
        }
    }

    @Override
    protected int getFieldLength(ResultSetMetaData rsmd, int index) throws Exception {
        // For MySQL the column precision serves as the field length.
        return rsmd.getPrecision(index);
    }

    /**
     * Column type for a stored field type: LONGDATE DATETIME, BLOB LONGBLOB, CLOB LONGTEXT,
     * NUMBER(p[,s]) DECIMAL(p[,s]), VARCHAR2 VARCHAR, VARCHAR of 4000 or more LONGTEXT; any other
     * type is used as stored.
     */
    private String getColumnType(String type) {
        String t = StringTools.ifNull(type).trim();
        String lower = t.toLowerCase();
        // Examples: "number(10,2)" becomes DECIMAL(10,2), a bare "number" becomes DECIMAL,
        // "varchar2(100)" becomes VARCHAR(100), and "varchar(4000)" becomes LONGTEXT.
        if (lower.equals("longdate")) {
            return "DATETIME";
        } else if (lower.equals("date")) {
            return "DATE";
        } else if (lower.equals("blob")) {
            return "LONGBLOB";
        } else if (lower.equals("clob")) {
            return "LONGTEXT";
        } else if (lower.startsWith("number")) {
            return "DECIMAL" + t.substring(6);
        } else if (lower.startsWith("varchar")) {
            int pos1 = t.indexOf("(");
            int pos2 = t.indexOf(")");
            // A varchar type without a well-formed "(n)" is returned as stored.
            if (pos2 > pos1 && pos1 > 0) {
                String len = t.substring(pos1 + 1, pos2).trim();
                if (StringTools.isInteger(len) && Integer.parseInt(len) >= 4000) {
                    return "LONGTEXT";
                }
                return "VARCHAR(" + len + ")";
            }
            return t;
        }
        return t;
    }

    private boolean isExistTableInDb(String tableName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The check is limited to the connection's current schema and ignores case, matching
            // the lower-cased names used elsewhere in this class.
            ps = this.conn.prepareStatement("select count(*) from information_schema.tables"
                    + " where table_schema=database() and lower(table_name)=?");
            ps.setString(1, tableName.toLowerCase());
            rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    private boolean isExistPrimaryKey(String tableName) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only a PRIMARY KEY constraint counts; unique keys do not.
            ps = this.conn.prepareStatement("select count(*) from information_schema.table_constraints"
                    + " where table_schema=database() and lower(table_name)=? and constraint_type='PRIMARY KEY'");
            ps.setString(1, tableName.toLowerCase());
            rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    /**
     * The session "appId" of the current web request; null when there is no request or the value
     * is blank or "null".
     */
    private static String getSessionAppId() {
        // Outside a request-bound thread there are no servlet attributes, so the method returns
        // null and neither listing nor insert is limited by app.
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        if (!(attrs instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attrs).getRequest();
        // getSession() with no argument creates a session when none exists.
        String appId = (String) request.getSession().getAttribute("appId");
        if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
            return appId;
        }
        return null;
    }

    private static String quoteName(String name) {
        // Wraps the name in backticks and doubles any backtick inside, e.g. a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String escapeLiteral(String value) {
        // Doubles backslashes and single quotes so the value sits inside '...', e.g. O'Neil
        // becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
