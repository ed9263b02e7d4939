/*
 * Holds the per-query display settings of one list column and derives the result-set name of its
 * code column. ListObject builds one of these for each column and decides includeCodeValue. The
 * format text is turned into a Formation only when first needed.
 */
package net.gartania.engine;

import net.gartania.engine.common.Formation;

/**
 * 查询列表一列在一次查询中的显示参数：格式、精度、是否忽略大字段、是否包含代码值
 */
public class ListFieldPara implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private ListField listField = null;
    private String fieldFormat = null;
    private int precision = -1;
    private Formation formation = null;
    private boolean ignoreLobField = true;
    private boolean includeCodeValue = false;

    public ListFieldPara(ListField listField) {
        this.listField = listField;
    }

    public ListField getListField() {
        return listField;
    }

    /** 是否定义了显示格式 */
    public boolean isFormat() {
        return fieldFormat != null && !fieldFormat.trim().equals("");
    }

    public Formation getFormation() {
        if (formation == null) {
            // Built on first use and cached; setFieldFormat drops the cache, so a new format takes
            // effect on the next call.
            formation = new Formation(fieldFormat);
        }
        return formation;
    }

    public void setFieldFormat(String fieldFormat) {
        this.fieldFormat = fieldFormat;
        this.formation = null;
    }

    /** 浮点数的小数位数 */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** BLOB字段只显示有无("1"或"") */
    public boolean isIgnoreLobField() {
        return ignoreLobField;
    }

    public boolean isIncludeCodeValue() {
        return includeCodeValue;
    }

    public void setIncludeCodeValue(boolean includeCodeValue) {
        this.includeCodeValue = includeCodeValue;
    }

    /** 结果集中代码值的列名 */
    public String getDbFieldCodeName() {
        // Alias t1.dept gives t1_dept_code.
        return listField.getUsingField() + "_code";
    }
}
