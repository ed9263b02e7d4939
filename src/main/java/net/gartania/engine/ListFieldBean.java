/*
 * Carries one cell of a query result row: the display text, an optional code value and the link
 * parameter values, with a reference to its column definition. Instances come from getInstance,
 * and getOriginalValue prefers the code over the display text.
 */
package net.gartania.engine;

/**
 * 查询结果中的一个单元格：显示值、代码值和链接参数值
 */
public class ListFieldBean implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private ListField listField = null;
    private String listFieldValue = "";
    private String codeValue = null;
    private String[] linkValue = null;

    public ListFieldBean() {
    }

    public static ListFieldBean getInstance(ListField listField, ListObjectPara para) {
        ListFieldBean bean = new ListFieldBean();
        bean.listField = listField;
        return bean;
    }

    public void setListFieldValue(String value) {
        this.listFieldValue = value == null ? "" : value;
        // Clears any earlier code value, so getOriginalValue falls back to this display text.
        this.codeValue = null;
    }

    /**
     * @param value 显示值
     * @param codeValue 代码值
     */
    public void setListFieldValue(String value, String codeValue) {
        this.listFieldValue = value == null ? "" : value;
        this.codeValue = codeValue;
    }

    /** 显示值 */
    public String getListFieldValue() {
        return listFieldValue;
    }

    /** 原始值：有代码值时为代码值，否则为显示值 */
    public String getOriginalValue() {
        return codeValue != null ? codeValue : listFieldValue;
    }

    public void setLinkValue(String[] linkValue) {
        this.linkValue = linkValue;
    }

    public String[] getLinkValue() {
        return linkValue;
    }

    public String getLinkValue(int index) {
        // A missing array or an out-of-range index returns null instead of throwing; for example,
        // index 2 on a two-element array gives null.
        if (linkValue == null || index < 0 || index >= linkValue.length) {
            return null;
        }
        return linkValue[index];
    }
}
