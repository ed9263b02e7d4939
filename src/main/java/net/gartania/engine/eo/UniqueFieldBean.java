/*
 * Holds the three values a uniqueness check needs for one field: the table it lives in, the field
 * name and an integer field type. They start as null, null and 0 and are set only through the
 * setters.
 */
package net.gartania.engine.eo;

/**
 * 唯一性校验字段：字段所在的数据表、字段名和字段类型（见TemplateManager.getUniqueFieldBean）
 */
public class UniqueFieldBean {
    private String tableName = null;
    private String fieldName = null;
    private int fieldType = 0;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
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
}
