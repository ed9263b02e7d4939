/*
 * Represents one query condition field whose SQL text comes from a database-specific subclass
 * loaded by class name. Setters store the name, type, operator and default. initFieldValue settles
 * the value to compare against, and Pagination.getQuerySql calls getSqlConditioin on each field.
 */
package net.gartania.engine;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 简单查询字段（部件queryField属性中的一项），方言子类生成该字段的SQL条件
 */
public abstract class SimpleListField implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected String fieldName = null;
    protected String fieldCnName = null;
    protected String operator = "=";
    protected String fieldValue = null;
    /** 2/16 字符，4 数值，8 日期，32/64 大字段 */
    protected int fieldType = 2;
    protected String defaultValue = null;

    protected SimpleListField() {
    }

    public static SimpleListField getInstance() {
        return getInstance(null);
    }

    public static SimpleListField getInstance(String db_Type) {
        String pkName = db_Type;
        if (pkName == null) {
            pkName = Configuration.getInstance().getDb_Type();
        }
        try {
            // The subclass sits in a subpackage named by the database type; for example, type "x"
            // loads net.gartania.engine.x.SimpleListField. A null type uses the configured one,
            // and any load failure becomes an IllegalStateException.
            return (SimpleListField) Class.forName("net.gartania.engine." + pkName + ".SimpleListField").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("No usable SimpleListField dialect for database type: " + pkName, ex);
        }
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName == null ? null : fieldName.trim();
    }

    public void setFieldCnName(String fieldCnName) {
        this.fieldCnName = fieldCnName;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * 运算符，只接受比较运算符和like
     */
    public void setOperator(String operator) {
        // Case is folded, so "LIKE" is stored as "like". Null, blank or other text such as "in"
        // becomes "=".
        String op = operator == null ? "" : operator.trim().toLowerCase();
        if (op.equals("=") || op.equals("<>") || op.equals("!=") || op.equals(">") || op.equals("<")
                || op.equals(">=") || op.equals("<=") || op.equals("like")) {
            this.operator = op;
        } else {
            this.operator = "=";
        }
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * 确定字段取值：已有提交值时使用提交值，否则使用默认值，默认值为form.x时取请求参数x，为session.x时取会话用户的值
     */
    protected void initFieldValue(I_ValuesObject request) {
        // A non-blank fieldValue is kept, so a value resolved by an earlier call on the same
        // instance wins over later requests.
        if (!StringTools.isBlankStr(fieldValue)) {
            return;
        }
        if (request != null && fieldName != null) {
            String v = request.getParameter(fieldName);
            if (!StringTools.isBlankStr(v)) {
                fieldValue = v;
                return;
            }
        }
        if (StringTools.isBlankStr(defaultValue)) {
            return;
        }
        String lower = defaultValue.trim().toLowerCase();
        // The prefix test ignores case, but the trimmed original is passed on. Session defaults
        // are read only for request type 1, and any other default is used as is.
        if (lower.startsWith("form.")) {
            fieldValue = request == null ? null : StringTools.getFormValue(request, defaultValue.trim());
        } else if (lower.startsWith("session.")) {
            if (request != null && request.getType() == 1) {
                fieldValue = StringTools.getSessionValue((HttpServletRequest) request.getValueObject(), defaultValue.trim());
            }
        } else {
            fieldValue = defaultValue;
        }
    }

    /**
     * 生成该字段的SQL条件，没有取值时返回null
     */
    public abstract String getSqlConditioin(I_ValuesObject request) throws Exception;
}
