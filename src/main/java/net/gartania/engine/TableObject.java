/*
 * Models one database table for a form submission. Fields are registered with add (normal fields),
 * addSysField (key fields) and add2 (the ordered list used in statements). The action type decides
 * whether initTableSQL builds an INSERT, UPDATE or DELETE with "?" placeholders. Each builder
 * stores its SQL in operateSQL and numbers the fields it binds through setUsingIndex, so a caller
 * binds each field's value at that field's usingIndex. getInstance picks a per-database subclass
 * by reflection, and that subclass may override the protected builders. generateSql separately
 * builds a literal SELECT limited by the key fields that already have values.
 */
package net.gartania.engine;

import java.util.Hashtable;
import java.util.Vector;

import net.sylaria.util.Configuration;

/**
 * 数据表映像：表名、别名、普通字段和系统(主键)字段，按提交类型生成insert/update/delete语句；
 * MySQL使用本类，其它数据库可由net.gartania.engine.<数据库类型>.TableObject覆盖
 */
public class TableObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String tableName = null;
    private String alias = null;
    private String businessName = null;
    private int table_Id = 0;

    /**
     * Statements take their columns from allFields and their key conditions from sysFields. A
     * field registered only through add never becomes a column.
     */
    private Vector fields = new Vector();
    private Vector sysFields = new Vector();
    /** 全部字段，按语句中的顺序 */
    protected Vector allFields = new Vector();
    /** 0 新增，1 修改，2 删除 */
    protected int actionType = 0;
    /** -1 未录入，0 不需要操作，9 全部表未录入，其它值需要操作 */
    protected int state = 1;
    protected String operateSQL = "";
    protected boolean isIncludeCLobField = false;
    private String sqlStatement = null;

    public TableObject() {
    }

    /**
     * 按系统数据库类型取得表映像，没有对应的方言类时使用本类
     */
    public static TableObject getInstance() {
        return getInstance(null);
    }

    public static TableObject getInstance(String db_Type) {
        // A null type reads the configured database type. For example, type "abc" loads
        // net.gartania.engine.abc.TableObject through its no-argument constructor.
        String pkName = db_Type;
        if (pkName == null) {
            pkName = Configuration.getInstance().getDb_Type();
        }
        try {
            return (TableObject) Class.forName("net.gartania.engine." + pkName + ".TableObject").newInstance();
        } catch (ClassNotFoundException ex) {
            // Having no dialect class for the type is handled quietly by falling back to this
            // class.
            return new TableObject();
        } catch (Exception ex) {
            // Any other failure, including a class that is not a TableObject, prints the trace and
            // also falls back.
            ex.printStackTrace();
            return new TableObject();
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public int getId() {
        return table_Id;
    }

    public void setTable_Id(int table_Id) {
        this.table_Id = table_Id;
    }

    /**
     * 加入普通字段
     */
    public void add(TableField tableField) {
        // Sets the back reference so the field's getFullNameBy_ can use this table's alias.
        tableField.setTableObject(this);
        fields.add(tableField);
    }

    /**
     * 加入系统字段
     */
    public void addSysField(TableField tableField) {
        tableField.setTableObject(this);
        sysFields.add(tableField);
    }

    /**
     * 向表映像中加入一个域（语句中的字段顺序）
     */
    public void add2(TableField tableField) {
        tableField.setTableObject(this);
        // The CLOB flag is set as soon as a type-32 field arrives through add2, whatever that
        // field's status, and nothing here clears it.
        if (tableField.getFieldType() == 32) {
            isIncludeCLobField = true;
        }
        allFields.add(tableField);
    }

    public TableField get(int index) {
        return (TableField) fields.get(index);
    }

    public int length() {
        return fields.size();
    }

    public TableField getSysField(int index) {
        return (TableField) sysFields.get(index);
    }

    public int sysLength() {
        return sysFields.size();
    }

    /**
     * 按字段名(不区分大小写)查找普通字段和系统字段，找不到时返回null
     */
    public TableField getFieldByName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        for (int i = 0; i < fields.size(); i++) {
            // Matching ignores case. Normal fields are searched before system fields, so a name
            // present in both returns the normal one. allFields is not searched.
            if (fieldName.equalsIgnoreCase(get(i).getFieldName())) {
                return get(i);
            }
        }
        for (int i = 0; i < sysFields.size(); i++) {
            if (fieldName.equalsIgnoreCase(getSysField(i).getFieldName())) {
                return getSysField(i);
            }
        }
        return null;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 是否有参与操作的BLOB字段
     */
    public boolean isHaveBlobField() {
        for (int i = 0; i < allFields.size(); i++) {
            TableField f = (TableField) allFields.get(i);
            // Only BLOB fields that take part (status other than 0) count, unlike the CLOB flag.
            if (f.getFieldType() == 64 && f.getStatus() != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isHaveClobField() {
        return isIncludeCLobField;
    }

    public String getOperationSQL() {
        return operateSQL == null ? "" : operateSQL;
    }

    /**
     * 0 生成insert，1 update，2 delete
     */
    public void initTableSQL() throws Exception {
        // Indices are reset first so a field left out of the new statement does not keep a
        // position from an earlier build.
        for (int i = 0; i < allFields.size(); i++) {
            ((TableField) allFields.get(i)).setUsingIndex(0);
        }
        for (int i = 0; i < sysFields.size(); i++) {
            getSysField(i).setUsingIndex(0);
        }
        // Any action type other than 0, 1 or 2 builds nothing and leaves operateSQL as it was.
        if (actionType == 0) {
            this.getInsertSQLStatement();
        } else if (actionType == 1) {
            this.getUpdateSQLStatement();
        } else if (actionType == 2) {
            this.getDelStatement();
        }
    }

    /**
     * 检查参与操作的系统字段：重复定义时出错；修改/删除状态下系统字段必须有值，新增状态下转为新增
     */
    private void checkSysFields() throws Exception {
        // Names are compared exactly, so "ID" and "id" are not treated as duplicates.
        Hashtable names = new Hashtable();
        for (int i = 0; i < sysLength(); i++) {
            TableField theField = getSysField(i);
            // Fields with status 0 are skipped entirely, for both the duplicate check and the
            // value check.
            if (theField.getStatus() != 0) {
                if (names.containsKey(theField.getFieldName())) {
                    throw new Exception("系统定义错误，表[" + getBusinessName() + "]的系统字段" + theField.getFieldName() + "重复");
                }
                names.put(theField.getFieldName(), " ");
                // In add mode, the first empty key stops the loop, so duplicates after it are not
                // checked. In update or delete mode, any empty key aborts with an exception.
                if (theField.isEmptyValue()) {
                    if (actionType == 1 || actionType == 2) {
                        throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
                    } else {
                        this.setActionType(0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 生成UPDATE语句：状态不为0的普通字段放入set，有值的系统字段放入where，结果存入operateSQL
     */
    protected void getUpdateSQLStatement() throws Exception {
        StringBuffer sqlStr = new StringBuffer();
        TableField theField = null;
        int index = 0;
        boolean isHaveField = false;
        // With no fields at all there is no statement, and operateSQL keeps its previous value.
        if (sysLength() == 0 && length() == 0) {
            return;
        }
        // Runs before anything is appended, so a missing key value in update mode throws before a
        // partial statement exists.
        checkSysFields();
        sqlStr.append("update ").append(getTableName()).append(" set ");
        for (int i = 0; i < allFields.size(); i++) {
            theField = (TableField) allFields.get(i);
            // System fields go only into the where clause, never into the set list.
            if (theField.getStatus() == 0 || theField.isSystemField()) {
                continue;
            }
            if (isHaveField) {
                sqlStr.append(",");
            }
            sqlStr.append(theField.getFieldName()).append("=?");
            // Example: allFields name and age with key id give "update T set name=?,age=? where
            // id=?" with indices 1, 2 and 3. The where parameters continue the numbering of the
            // set parameters.
            theField.setUsingIndex(++index);
            isHaveField = true;
        }
        if (index == 0) {
            if (Configuration.getInstance().isDebug()) {
                System.out.println("Log: 表[" + this.getBusinessName() + "]没有任何修改字段");
            }
            // A state of 0 tells callers this table needs no operation.
            this.state = 0;
        }
        int x = 0;
        for (int i = 0; i < sysLength(); i++) {
            theField = getSysField(i);
            // Empty keys are left out of the where clause. In update mode, checkSysFields has
            // already thrown for empty keys that take part.
            if (theField.isEmptyValue()) {
                continue;
            }
            sqlStr.append(x == 0 ? " where " : " and ").append(theField.getFieldName()).append("=?");
            theField.setUsingIndex(++index);
            x++;
        }
        this.operateSQL = sqlStr.toString();
    }

    /**
     * 生成INSERT语句：状态不为0的全部字段(含系统字段)，结果存入operateSQL
     */
    protected void getInsertSQLStatement() throws Exception {
        StringBuffer sqlStr = new StringBuffer();
        StringBuffer insertParameter = new StringBuffer();
        TableField theField = null;
        int index = 0;
        if (sysLength() == 0 && length() == 0) {
            return;
        }
        checkSysFields();
        sqlStr.append("insert into ").append(getTableName()).append(" (");
        for (int i = 0; i < allFields.size(); i++) {
            theField = (TableField) allFields.get(i);
            // Unlike update, system fields present in allFields are included as columns.
            if (theField.getStatus() == 0) {
                continue;
            }
            if (index > 0) {
                sqlStr.append(",");
                insertParameter.append(",");
            }
            sqlStr.append(theField.getFieldName());
            insertParameter.append("?");
            // Example: id and name give "insert into T (id,name) values(?,?)" with indices 1 and
            // 2.
            theField.setUsingIndex(++index);
        }
        if (index > 0) {
            sqlStr.append(") values(").append(insertParameter).append(")");
            this.operateSQL = sqlStr.toString();
        } else {
            this.operateSQL = "";
        }
    }

    /**
     * 生成DELETE语句：按有值的系统字段删除；没有系统字段取值时operateSQL为空串
     */
    protected void getDelStatement() throws Exception {
        // checkSysFields is not called here, so empty keys are simply omitted. Example: keys a and
        // b with only b set give "delete from T where b=?" with b at index 1.
        StringBuffer sqlStr = new StringBuffer();
        int index = 0;
        for (int i = 0; i < sysLength(); i++) {
            TableField theField = getSysField(i);
            if (theField.isEmptyValue()) {
                continue;
            }
            sqlStr.append(index == 0 ? " where " : " and ").append(theField.getFieldName()).append("=?");
            theField.setUsingIndex(++index);
        }
        // With no key value at all, operateSQL becomes "" and no unrestricted delete is produced.
        if (index == 0) {
            this.operateSQL = "";
        } else {
            this.operateSQL = "delete from " + getTableName() + sqlStr.toString();
        }
    }

    /**
     * 生成求addone字段取值用的语句 "select 字段 from 表 [where 其它系统字段=值]"，
     * 其中其它系统字段为已有取值、且不按规则生成的系统字段
     */
    public void generateSql() throws Exception {
        StringBuffer sql = new StringBuffer("select * from ").append(getTableName());
        int x = 0;
        for (int i = 0; i < sysLength(); i++) {
            TableField theField = getSysField(i);
            // Keys with a non-empty checkString (values generated by rule) are left out, as are
            // keys without a value. Example: dept "A" plus a rule-generated id give "select * from
            // T where dept='A'". Values are written in as literals here, not as placeholders.
            if (theField.isEmptyValue() || !theField.getCheckString().trim().equals("")) {
                continue;
            }
            sql.append(x == 0 ? " where " : " and ").append(theField.getFieldName()).append("=").append(getValue(theField));
            x++;
        }
        this.sqlStatement = sql.toString();
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    /**
     * 主键字段的SQL常量：字符和日期加引号(引号和反斜杠转义)，数值检查后原样使用
     */
    private String getValue(TableField tableField) throws Exception {
        String v = tableField.getFieldValue();
        // Numeric types 1 and 256 are checked with BigDecimal and inserted trimmed, so " 12 "
        // gives 12 and "1e3" also passes. An empty value fails the check and throws.
        if (tableField.getFieldType() == 1 || tableField.getFieldType() == 256) {
            try {
                new java.math.BigDecimal(v.trim());
            } catch (NumberFormatException ex) {
                throw new Exception(tableField.getFieldName() + "的取值不是合法的数值");
            }
            return v.trim();
        } else if (tableField.getFieldType() == 2 || tableField.getFieldType() == 16 || tableField.isDate()) {
            // Backslashes are doubled first and single quotes second, so the quotes added here are
            // not touched. For example, O'Brien gives 'O''Brien' and a\b gives 'a\\b'.
            return "'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
        }
        // Every other type code, such as 32 or 64, is rejected as a key condition.
        throw new Exception(tableField.getFieldName() + "的数据类型不能作为主键字段");
    }
}
