/*
 * Holds one template field definition: which form control maps to which data field, where a new
 * record's value comes from, how the value is shown, and the field's permissions. Setters turn
 * null strings into "" and trim most of them, so the getters never return null for those fields.
 * The single `example` string drives three things: date-pattern detection, float precision and
 * text encoding, which getFieldValueByString applies in that order. setPermission derives the
 * write-permission part, and getModifyValueType combines the permission with the new-value source.
 * clearInitMethod switches off the session and form source checks for good.
 */
package net.gartania.engine;

import java.math.BigDecimal;

import net.sylaria.util.StringTools;

/**
 * 模板字段（TemplateFieldDefine_sys的一行）：表单控件与数据字段的对应、取值来源、显示格式和字段权限
 */
public class TemplateField implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int temp_Id = 0;
    private int field_Id = 0;
    private int addField_Id = 0;
    private String fieldAlias = "";
    private String addFieldAlias = "";
    /**
     * Defaults to '2', which the getter's comment lists as an editable mode.
     */
    private char useMethod = '2';
    private String disChinaName = "";
    private String formCtrlType = "";
    private String formCtrlName = "";
    private String displayStyle = "";
    private String assisAlias = "";
    private int isMustInput = 0;
    private String example = "";
    private String roleId = null;
    private int isCodeItem = 0;
    private boolean systemField = false;
    /**
     * Derived from `permission` by setPermission and reset on every call there, so the two fields
     * stay consistent only when they are changed through that method.
     */
    private String writePermission = null;
    private String permission = null;
    /**
     * Once true, isGetValueFromSession and isGetValueFromForm both return false; nothing shown
     * sets it back to false.
     */
    private boolean initMethodCleared = false;
    /**
     * Transient, so after deserialization this is null until setTemplate is called again.
     */
    private transient Template template = null;

    public TemplateField() {
    }

    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    /** 关联的数据字段Id，小于等于0表示虚拟字段 */
    public int getField_Id() {
        return field_Id;
    }

    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }

    public int getAddField_Id() {
        return addField_Id;
    }

    public void setAddField_Id(int addField_Id) {
        this.addField_Id = addField_Id;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        // Null becomes "" and whitespace is trimmed, so prefix and equality checks elsewhere can
        // use the value directly.
        this.fieldAlias = fieldAlias == null ? "" : fieldAlias.trim();
    }

    /** 新增时的取值来源：form.x、session.x、常量或新增表的字段别名 */
    public String getAddFieldAlias() {
        return addFieldAlias;
    }

    public void setAddFieldAlias(String addFieldAlias) {
        this.addFieldAlias = addFieldAlias == null ? "" : addFieldAlias.trim();
    }

    /** '1' 只显示，'2'/'3' 可编辑 */
    public char getUseMethod() {
        return useMethod;
    }

    public void setUseMethod(char useMethod) {
        this.useMethod = useMethod;
    }

    public String getDisChinaName() {
        return disChinaName;
    }

    public void setDisChinaName(String disChinaName) {
        // Unlike most setters here, the display name is not trimmed.
        this.disChinaName = disChinaName == null ? "" : disChinaName;
    }

    public String getFormCtrlType() {
        return formCtrlType;
    }

    public void setFormCtrlType(String formCtrlType) {
        this.formCtrlType = formCtrlType == null ? "" : formCtrlType.trim();
    }

    public String getFormCtrlName() {
        return formCtrlName;
    }

    public void setFormCtrlName(String formCtrlName) {
        this.formCtrlName = formCtrlName == null ? "" : formCtrlName.trim();
    }

    public void setDisplayStyle(String displayStyle) {
        // Kept untrimmed, unlike the neighbouring setters.
        this.displayStyle = displayStyle == null ? "" : displayStyle;
    }

    public void setAssisAlias(String assisAlias) {
        this.assisAlias = assisAlias == null ? "" : assisAlias.trim();
    }

    public void setIsMustInput(int isMustInput) {
        this.isMustInput = isMustInput;
    }

    /** 显示格式：日期格式、浮点位数(1-9)或文本格式(#html、#gb2312、#base64) */
    public void setExample(String example) {
        this.example = example == null ? "" : example.trim();
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public boolean isCodeItem() {
        // Only exactly 1 counts; any other stored number, including 2, yields false.
        return isCodeItem == 1;
    }

    public void setIsCodeItem(int isCodeItem) {
        this.isCodeItem = isCodeItem;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public boolean isFileField() {
        // The comparison ignores case, so "FILE" also counts; formCtrlType is never null because
        // its setter normalizes it.
        return "file".equalsIgnoreCase(formCtrlType);
    }

    /**
     * 日期字段的输出格式，格式不是日期格式时为null(使用默认格式)
     */
    public String geDataFormat() {
        // Empty text, '#'-prefixed text formats and integer precisions such as "2" are ruled out
        // first, so they are never taken as date patterns.
        if (example.equals("") || example.startsWith("#") || StringTools.isInteger(example)) {
            return null;
        }
        // A date pattern needs at least one of y, M, d, H, h or m; for example "yyyy-MM-dd" is
        // returned as-is, while "abc" gives null.
        if (example.indexOf("y") == -1 && example.indexOf("M") == -1 && example.indexOf("d") == -1
                && example.indexOf("H") == -1 && example.indexOf("h") == -1 && example.indexOf("m") == -1) {
            return null;
        }
        return example;
    }

    /**
     * 浮点数的小数位数，没有定义时为0
     */
    public int getFolatPrecision() {
        // Only one- or two-character integers are read as a precision, so "3" gives 3 and "123"
        // gives 0; zero or negative values also give 0.
        if (example.length() > 0 && example.length() <= 2 && StringTools.isInteger(example)) {
            int p = Integer.parseInt(example);
            return p > 0 ? p : 0;
        }
        return 0;
    }

    public boolean isGetValueFromSession() {
        // The prefix check ignores case, so "Session.userId" matches.
        return !initMethodCleared && addFieldAlias.toLowerCase().startsWith("session.");
    }

    public boolean isGetValueFromForm() {
        return !initMethodCleared && addFieldAlias.toLowerCase().startsWith("form.");
    }

    /**
     * 由部件接管字段取值时，取消字段自身的初始取值方式
     */
    public void clearInitMethod() {
        this.initMethodCleared = true;
    }

    /**
     * 设置字段权限表达式 "1{[读权限]}2{[写权限]}"(TemplateCompile_sys.Permission中的一项)
     */
    public void setPermission(String permitExpression) {
        this.permission = permitExpression;
        // Cleared first so that a null expression does not leave the write part from an earlier
        // call.
        this.writePermission = null;
        if (permitExpression == null) {
            return;
        }
        this.writePermission = getPermitPart(permitExpression, "2{");
    }

    private static String getPermitPart(String expr, String start) {
        // Returns the text after the start marker up to and including the ']' of the first "]}"
        // that follows. For example, "1{[a]}2{[b]}" has "2{" at 6 and "]}" at 10, so substring(8,
        // 11) gives "[b]".
        int pos = expr.indexOf(start);
        if (pos == -1) {
            return null;
        }
        int end = expr.indexOf("]}", pos);
        if (end == -1) {
            return null;
        }
        return expr.substring(pos + 2, end + 1);
    }

    /**
     * 写权限表达式，没有定义时为null
     */
    public String getWritePermission() {
        return writePermission;
    }

    /**
     * 修改数据时按默认值重新取值的方式：字段定义了权限且新增取值来源为session(1)、form(2)或常量(10)时大于0
     */
    public int getModifyValueType() {
        // Returns 0 when no permission is set, when there is no source, or when the value comes
        // from another field (addField_Id > 0). Unlike isGetValueFromSession and
        // isGetValueFromForm, it does not look at initMethodCleared. Example: with a permission
        // set, "Form.name" gives 2 and "abc" gives 10.
        if (permission == null || addFieldAlias.equals("") || addField_Id > 0) {
            return 0;
        }
        String v = addFieldAlias.toLowerCase();
        if (v.startsWith("session.")) {
            return 1;
        }
        if (v.startsWith("form.")) {
            return 2;
        }
        return 10;
    }

    /**
     * 修改时重新取值的来源(新增取值来源)
     */
    public String getDefaultValue() {
        return addFieldAlias;
    }

    public Template getTemplate() {
        return template;
    }

    /**
     * Package-private, so only code in this package attaches the owning template.
     */
    void setTemplate(Template template) {
        this.template = template;
    }

    /**
     * 按字段的显示格式把取值转为文本
     */
    public String getFieldValueByString(FieldDataTypeValue value) {
        // Missing values give "" instead of null, so callers can concatenate the result directly.
        if (value == null || value.getObjectValue() == null) {
            return "";
        }
        Object o = value.getObjectValue();
        String format = geDataFormat();
        // Dates are formatted only when `example` is a date pattern; otherwise they fall through
        // to the plain text value. A new SimpleDateFormat is created on each call.
        if (o instanceof java.util.Date && format != null) {
            return new java.text.SimpleDateFormat(format).format((java.util.Date) o);
        }
        // Values of data type 256 are rounded half-up to the precision; for example, "3.14159"
        // with example "2" gives "3.14".
        if (value.getDataType() == 256 && getFolatPrecision() > 0) {
            try {
                return new BigDecimal(value.getValue().trim()).setScale(getFolatPrecision(), BigDecimal.ROUND_HALF_UP).toPlainString();
            } catch (NumberFormatException ex) {
                // Text that BigDecimal cannot parse is returned unchanged.
                return value.getValue();
            }
        }
        String text = value.getValue();
        // The text formats are compared ignoring case, so "#HTML" also applies. "#base64" encodes
        // the UTF-8 bytes of the text.
        if (example.equalsIgnoreCase("#html")) {
            return StringTools.toHtmlString(text);
        }
        if (example.equalsIgnoreCase("#base64")) {
            try {
                return java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                return text;
            }
        }
        return text;
    }
}
