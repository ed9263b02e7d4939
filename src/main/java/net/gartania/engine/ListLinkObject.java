/*
 * Describes one link parameter of a list column and implements the same I_ListItem methods as
 * ListField, so it offers the same alias, type and column-name accessors. Its result-set column
 * name gets a _para suffix, which keeps it apart from the column's own value.
 */
package net.gartania.engine;

import net.gartania.engine.common.I_ListItem;

/**
 * 查询列表列的链接参数（ListLinkItem_sys的一行），结果集中的列名为 别名_字段_para
 */
public class ListLinkObject implements I_ListItem, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private int field_Id = 0;
    private int list_Id = 0;
    private int listFieldId = 0;
    private int linkId = 0;
    private String fieldAlias = "";
    private int fieldType = 2;
    private String listParamName = null;
    private int paraType = 0;

    public int getField_Id() {
        return field_Id;
    }

    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }

    public void setList_Id(int list_Id) {
        this.list_Id = list_Id;
    }

    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        // Trimmed on set, so getUsingField needs no trim of its own; null becomes empty.
        this.fieldAlias = fieldAlias == null ? "" : fieldAlias.trim();
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getListParamName() {
        return listParamName;
    }

    public void setListParamName(String listParamName) {
        this.listParamName = listParamName;
    }

    public void setParaType(int paraType) {
        this.paraType = paraType;
    }

    public boolean isCodeItem() {
        // Fixed answers for the shared interface: a link parameter never has a code column, and
        // its zero values are always shown.
        return false;
    }

    public String getUsingField() {
        // t2.id becomes t2_id_para.
        return fieldAlias.replace('.', '_') + "_para";
    }

    public boolean showZeroValue() {
        return true;
    }
}
