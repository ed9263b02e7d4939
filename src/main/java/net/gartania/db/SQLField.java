package net.gartania.db;

/**
 * One column of a table being transferred: name, type code (2 char, 1 int, 8 date, 64 blob,
 * 128 datetime, 256 float, -1 other), nullability, key flag and the value of the current row.
 */
public class SQLField {
    private String fieldName = null;
    private int fieldType = -1;
    private boolean isNull = true;
    private boolean systemField = false;
    private Object fieldValue = null;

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

    public void setIsNull(boolean isNull) {
        this.isNull = isNull;
    }

    /** True for a primary-key column. */
    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
