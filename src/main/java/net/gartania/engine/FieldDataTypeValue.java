/*
 * Wraps one result-set value together with a numeric type code and turns it into text for
 * templates. A caller sets the type and value through the setters and then reads getValue, which
 * picks a date pattern from both the runtime class of the value and the type code.
 */
package net.gartania.engine;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * 结果集中带数据类型的字段值（类型码：1整数 2字符 8日期 128长日期 256浮点），getValue给出文本形式
 */
public class FieldDataTypeValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 2, so a value set without a type code counts as character data; only 8 and 128
     * change how dates are printed.
     */
    private int dataType = 2;
    private Object value = null;

    public FieldDataTypeValue() {
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 原始取值(String、Integer、java.sql.Date、Timestamp、BigDecimal或null)
     */
    public Object getObjectValue() {
        return value;
    }

    /**
     * 文本形式：null为""，日期为yyyy-MM-dd，长日期为yyyy-MM-dd HH:mm:ss，浮点数不用科学计数法
     */
    public String getValue() {
        if (value == null) {
            return "";
        }
        // Timestamp is tested before its supertype java.util.Date: a Timestamp prints with the
        // time unless the code is 8, while any other Date prints date-only unless the code is 128.
        if (value instanceof java.sql.Timestamp) {
            if (dataType == 8) {
                return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        }
        if (value instanceof java.util.Date) {
            if (dataType == 128) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
            }
            return new SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public String toString() {
        return getValue();
    }
}
