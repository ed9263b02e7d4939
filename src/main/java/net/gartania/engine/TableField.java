/*
 * Holds one table column's definition (name, type code, form control, rules, default value)
 * together with the value submitted for it, and a status that says whether the column takes part
 * in generated SQL. TableObject links itself in through setTableObject when the field is added.
 * While building a statement it writes the field's parameter position into usingIndex, and callers
 * then bind the text or byte value at that position. The table link is transient, so a
 * deserialized field has no table until it is added again.
 */
package net.gartania.engine;

/**
 * 数据表中的一个字段及其提交的取值（类型码：1整数 2字符 8日期 16长字符 32CLOB 64BLOB 128长日期 256浮点）
 */
public class TableField implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName = null;
    private int fieldType = 2;
    private String formCtrlName = "";
    private boolean systemField = false;
    private String addRule = "";
    private String checkString = "";
    private int fieldLength = 0;
    private int table_Id = 0;
    private String cnFieldName = "";
    private String operator = "";
    private String codeAlias = "";
    private boolean mustInput = false;
    private String defaultValue = null;

    /**
     * Text and byte values are kept separately. A type-64 field may carry either one, and
     * setNullValue clears both.
     */
    private String fieldValue = null;
    private byte[] byteValue = null;
    /**
     * Defaults to 1, so a new field takes part in statements until its status is set to 0.
     */
    private int status = 1;
    private int usingIndex = 0;
    private transient TableObject tableObject = null;
    private int maxIdValue = 0;

    public TableField() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getFormCtrlName() {
        return formCtrlName;
    }

    public void setFormCtrlName(String formCtrlName) {
        this.formCtrlName = formCtrlName == null ? "" : formCtrlName;
    }

    public void setIsSystemField(int isSystemField) {
        // Only exactly 1 marks a system field; any other number, such as 2 or -1, clears the flag.
        this.systemField = isSystemField == 1;
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setAddRule(String addRule) {
        this.addRule = addRule == null ? "" : addRule;
    }

    /**
     * 取值规则：addone、guid或空串，不为null
     */
    public String getCheckString() {
        return checkString;
    }

    public void setCheckString(String checkString) {
        this.checkString = checkString == null ? "" : checkString;
    }

    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    public int getTable_Id() {
        return table_Id;
    }

    public void setTable_Id(int table_Id) {
        this.table_Id = table_Id;
    }

    public String getCnFieldName() {
        return cnFieldName;
    }

    public void setCnFieldName(String cnFieldName) {
        this.cnFieldName = cnFieldName == null ? "" : cnFieldName;
    }

    /**
     * 模板中定义的显示名称不为空时优先使用
     */
    public void setCnFieldName(String cnFieldName, String disChinaName) {
        // The display name is stored untrimmed. A null, empty or all-space display name falls back
        // to cnFieldName, and a null cnFieldName is turned into "".
        if (disChinaName != null && !disChinaName.trim().equals("")) {
            this.cnFieldName = disChinaName;
        } else {
            setCnFieldName(cnFieldName);
        }
    }

    /**
     * 查询运算符(=、<>、like、in、<=等)
     */
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        // Stored trimmed, and null becomes "", so getOperator never returns null.
        this.operator = operator == null ? "" : operator.trim();
    }

    public void setCodeAlias(String codeAlias) {
        this.codeAlias = codeAlias == null ? "" : codeAlias.trim();
    }

    public boolean isCodeItem() {
        // codeAlias starts as "" and the setter trims it, so a null or all-space alias does not
        // make a code item.
        return codeAlias != null && !codeAlias.equals("");
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setIsMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 默认值的来源：1 session值(session.x)，2 表单值(form.x)，9 保持原值([keep])，10 常量，0 没有默认值
     */
    public int getDefaultValueType() {
        if (defaultValue == null || defaultValue.trim().equals("")) {
            return 0;
        }
        // Case is ignored after trimming: " Session.userId" gives 1, "[KEEP]" gives 9, "abc" gives
        // 10.
        String v = defaultValue.trim().toLowerCase();
        if (v.startsWith("session.")) {
            return 1;
        }
        if (v.startsWith("form.")) {
            return 2;
        }
        if (v.equals("[keep]")) {
            return 9;
        }
        return 10;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setFieldValue(byte[] byteValue) {
        this.byteValue = byteValue;
    }

    /**
     * 文本取值，没有值时为""
     */
    public String getFieldValue() {
        return fieldValue == null ? "" : fieldValue;
    }

    public byte[] getByteValue() {
        return byteValue;
    }

    public boolean isEmptyValue() {
        // For BLOB fields, the field is empty only when both the byte array and the text are
        // empty. A BLOB that was given only as text still counts as having a value.
        if (fieldType == 64) {
            return (byteValue == null || byteValue.length == 0) && (fieldValue == null || fieldValue.equals(""));
        }
        return fieldValue == null || fieldValue.equals("");
    }

    public void setNullValue() {
        this.fieldValue = null;
        this.byteValue = null;
    }

    public int toNumber() {
        // The integer form is tried first. "12.7" fails there, is parsed as a double and then
        // cast, which truncates toward zero: 12.7 gives 12 and -3.9 gives -3. An empty or
        // non-numeric value throws NumberFormatException from the second parse.
        String v = getFieldValue().trim();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            return (int) Double.parseDouble(v);
        }
    }

    public double toFloat() {
        return Double.parseDouble(getFieldValue().trim());
    }

    public boolean isDate() {
        // Both date codes, 8 and 128, count as dates.
        return fieldType == 8 || fieldType == 128;
    }

    public boolean isLongChar() {
        return fieldType == 16;
    }

    public boolean isLobField() {
        return fieldType == 32 || fieldType == 64;
    }

    /**
     * 0 不参与数据库操作，其它值参与
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 在生成的SQL语句中的参数序号，0表示不在语句中
     */
    public int getUsingIndex() {
        return usingIndex;
    }

    public void setUsingIndex(int usingIndex) {
        this.usingIndex = usingIndex;
    }

    public TableObject getTableObject() {
        return tableObject;
    }

    void setTableObject(TableObject tableObject) {
        this.tableObject = tableObject;
    }

    /**
     * 记录addone已分配最大值(getMaxIdValue)的字段，即本字段
     */
    public TableField getReferField() {
        return this;
    }

    public int getMaxIdValue() {
        return maxIdValue;
    }

    public void setMaxIdValue(int maxIdValue) {
        this.maxIdValue = maxIdValue;
    }

    /**
     * 表别名_字段名
     */
    public String getFullNameBy_() {
        // With table alias "a" and field "f" the result is "a_f". With no table attached it is
        // "_f", and a null alias gives "null_f" through string concatenation.
        String alias = tableObject == null ? "" : tableObject.getAlias();
        return alias + "_" + fieldName;
    }
}
