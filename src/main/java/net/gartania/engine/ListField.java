/*
 * Holds one column of a query list together with the link parameters attached to it, and derives
 * the result-set column name its value is read from. A ListObject adopts each field through its
 * add method, which sets the back reference here. Links are appended with add and read back by
 * position. Role access, code lookup and expression caching are exposed as small flags and holders
 * that the rendering code reads.
 */
package net.gartania.engine;

import java.util.ArrayList;

import net.gartania.engine.common.I_ListItem;

/**
 * 查询列表的一列（ListItemDefine_sys的一行）及其链接参数，结果集中的列名为 别名_字段
 */
public class ListField implements I_ListItem, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private int field_Id = 0;
    private String linkTarget = null;
    /**
     * Never null, because the setter maps null to the empty string; getUsingField relies on this
     * when it calls trim.
     */
    private String fieldAlias = "";
    private String columnWidth = "";
    /**
     * Numeric type code, default 2; the raw database type text is kept separately in fieldTypeName
     * by the String overload of setFieldType.
     */
    private int fieldType = 2;
    private String fieldTypeName = "";
    private String listItemName = null;
    private int formControl = 0;
    private int noWrap = 0;
    private int showZeroValue = 0;
    private String url = null;
    private int list_Id = 0;
    private int listFieldId = 0;
    private String roleId = null;
    private String linkRoleId = null;
    private int statMethod = 0;
    private String codeAlias = "";
    private boolean systemField = false;
    private String expression = null;
    private Object expressionNode = null;
    /**
     * Link parameters in definition order; add accepts only ListLinkObject, so the cast in get
     * always holds.
     */
    private ArrayList links = new ArrayList();
    private ListObject listObject = null;

    public int getField_Id() {
        return field_Id;
    }

    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    /** 字段别名；Field_Id小于等于0时为常量或表达式文本 */
    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias == null ? "" : fieldAlias;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * 数据库字段类型的原文(如varchar(50))
     */
    public void setFieldType(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName == null ? "" : fieldTypeName;
    }

    public String getListItemName() {
        return listItemName;
    }

    public void setListItemName(String listItemName) {
        this.listItemName = listItemName;
    }

    public void setFormControl(int formControl) {
        this.formControl = formControl;
    }

    public void setNoWrap(int noWrap) {
        this.noWrap = noWrap;
    }

    /**
     * Capitalised setter paired with showZeroValue(); only the value 1 makes that method return
     * true, and any other number makes it return false.
     */
    public void SetShowZeroValue(int showZeroValue) {
        this.showZeroValue = showZeroValue;
    }

    public boolean showZeroValue() {
        return showZeroValue == 1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setList_Id(int list_Id) {
        this.list_Id = list_Id;
    }

    public int getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getLinkRoleId() {
        return linkRoleId;
    }

    public void setLinkRoleId(String linkRoleId) {
        this.linkRoleId = linkRoleId;
    }

    /** 是否按权限表达式控制列的显示 */
    public boolean isViewAccessByRole() {
        // A role string made only of blanks counts as absent, so whitespace alone does not switch
        // on role checks; the same rule applies to the link role below.
        return roleId != null && !roleId.trim().equals("");
    }

    /** 是否按权限表达式控制列的链接 */
    public boolean isLinkAccessByRole() {
        return linkRoleId != null && !linkRoleId.trim().equals("");
    }

    /** 统计方式：1 计数，2 求和 */
    public int getStatMethod() {
        return statMethod;
    }

    public void setStatMethod(int statMethod) {
        this.statMethod = statMethod;
    }

    public String getCodeAlias() {
        return codeAlias;
    }

    public void setCodeAlias(String codeAlias) {
        // Trimmed here so isCodeItem can compare against the empty string without trimming again;
        // null becomes empty and so is not a code item.
        this.codeAlias = codeAlias == null ? "" : codeAlias.trim();
    }

    public boolean isCodeItem() {
        return codeAlias != null && !codeAlias.equals("");
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    /** 列表达式(ListItemExpression_sys)，没有时为null */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** 解析后的列表达式节点，由表达式解析器缓存 */
    public Object getExpressionNode() {
        return expressionNode;
    }

    public void setExpressionNode(Object expressionNode) {
        this.expressionNode = expressionNode;
    }

    public ListObject getListObject() {
        return listObject;
    }

    /**
     * Package-private, so only code in this package, such as ListObject.add, sets the owning list.
     */
    void setListObject(ListObject listObject) {
        this.listObject = listObject;
    }

    public void add(ListLinkObject link) {
        links.add(link);
    }

    public int length() {
        return links.size();
    }

    public ListLinkObject get(int index) {
        return (ListLinkObject) links.get(index);
    }

    public String getUsingField() {
        // Turns the alias into the result-set column name by trimming it and replacing every dot
        // with an underscore: " t1.name " becomes t1_name. ListFieldPara appends _code to this to
        // name the code column.
        return fieldAlias.trim().replace('.', '_');
    }
}
