/*
 * Abstract definition of a query list: its display settings, its ordered columns, and the SQL
 * hooks that each database dialect implements. getInstance loads the dialect class by name from
 * the given or configured database type. Columns are added in order, and each one gets a back
 * reference to this object. getListObjectPara then copies the settings into a per-query parameter
 * object and decides, for each column, whether its code value can be read from the compiled SQL.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.ArrayList;

import net.sylaria.util.Configuration;

/**
 * 查询列表定义（QueryListDefine_sys）及其列，方言子类(net.gartania.engine.<数据库类型>.ListObject)生成查询SQL和表单条件
 */
public abstract class ListObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /** 默认每页行数 */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Protected, so dialect subclasses can read them; both setters map null to the empty string.
     */
    protected String orderFields = "";
    protected String deptCode = "";

    private int id = 0;
    /**
     * Stays at -1 until a template Id is set, and is copied into each ListObjectPara.
     */
    private int temp_Id = -1;
    private String listName = null;
    private int listStyle = 0;
    private int paginationId = 0;
    private String attachHtml = "";
    private String styleSheet = "";
    private String memo = "";
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int isShowTitleName = 1;
    private int showSequence = 0;
    private ArrayList fields = new ArrayList();

    public static ListObject getInstance() {
        return getInstance(null);
    }

    public static ListObject getInstance(String db_Type) {
        // A null db_Type falls back to the configured type, and the class loaded is
        // net.gartania.engine.<type>.ListObject; for example, type x loads
        // net.gartania.engine.x.ListObject. Any failure to load or instantiate it is printed and
        // rethrown as an IllegalStateException.
        String pkName = db_Type;
        if (pkName == null) {
            pkName = Configuration.getInstance().getDb_Type();
        }
        try {
            return (ListObject) Class.forName("net.gartania.engine." + pkName + ".ListObject").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("No usable ListObject dialect for database type: " + pkName, ex);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTemp_Id() {
        return temp_Id;
    }

    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    /**
     * @param style 列表样式
     * @param paginationId 分页单元Id
     */
    public void setListStyle(int style, int paginationId) {
        this.listStyle = style;
        this.paginationId = paginationId;
    }

    public int getListStyle() {
        return listStyle;
    }

    public void setAttachHtml(String attachHtml) {
        this.attachHtml = attachHtml == null ? "" : attachHtml;
    }

    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet == null ? "" : styleSheet;
    }

    public String getOrderFields() {
        return orderFields;
    }

    public void setOrderFields(String orderFields) {
        this.orderFields = orderFields == null ? "" : orderFields;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setIsShowTitleName(int isShowTitleName) {
        this.isShowTitleName = isShowTitleName;
    }

    public void setShowSequence(int showSequence) {
        this.showSequence = showSequence;
    }

    /**
     * 代码表按部门区分时使用的部门代码
     */
    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode == null ? "" : deptCode;
    }

    public void add(ListField field) {
        // The owner is set before the field is stored, so every field in the list can reach this
        // object.
        field.setListObject(this);
        fields.add(field);
    }

    public int length() {
        return fields.size();
    }

    public ListField get(int index) {
        return (ListField) fields.get(index);
    }

    /**
     * 统计方式：位1 有计数列，位2 有求和列
     */
    public int getStatMethod() {
        // ORs together each column's method: columns of method 1 and 2 give 3, meaning both
        // counting and summing are needed, while 0 means neither.
        int method = 0;
        for (int i = 0; i < length(); i++) {
            method |= get(i).getStatMethod();
        }
        return method;
    }

    /**
     * 列、链接参数和给定表中用到的全部表别名
     */
    public String[] getAllTableAlias(TableObject[] tables) {
        ArrayList list = new ArrayList();
        // Only database fields (Field_Id above 0) contribute; a non-positive Id marks constant or
        // expression text, whose dots are not table prefixes.
        for (int i = 0; i < length(); i++) {
            ListField field = get(i);
            if (field.getField_Id() > 0) {
                addAlias(list, field.getFieldAlias());
            }
            for (int j = 0; j < field.length(); j++) {
                if (field.get(j).getField_Id() > 0) {
                    addAlias(list, field.get(j).getFieldAlias());
                }
            }
        }
        // Table aliases follow the column aliases, skipping nulls and duplicates, so the array
        // keeps first-seen order.
        for (int i = 0; tables != null && i < tables.length; i++) {
            if (tables[i] != null && tables[i].getAlias() != null && !list.contains(tables[i].getAlias())) {
                list.add(tables[i].getAlias());
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    private static void addAlias(ArrayList list, String fieldAlias) {
        if (fieldAlias == null) {
            return;
        }
        // Takes the trimmed text before the first dot: " t1 .name" yields t1, while an alias with
        // no dot or a leading dot adds nothing.
        int pos = fieldAlias.indexOf(".");
        if (pos > 0) {
            String alias = fieldAlias.substring(0, pos).trim();
            if (!alias.equals("") && !list.contains(alias)) {
                list.add(alias);
            }
        }
    }

    /**
     * 生成一次查询的参数对象
     *
     * @param tables 查询条件表
     * @param baseSql 编译好的查询SQL
     */
    public ListObjectPara getListObjectPara(TableObject[] tables, String baseSql) {
        ListObjectPara para = new ListObjectPara();
        para.setListObject(this);
        para.setTablesObjects(tables);
        ListFieldPara[] fPara = new ListFieldPara[length()];
        for (int i = 0; i < fPara.length; i++) {
            // One ListFieldPara per column in the same order, so index i matches get(i). The code
            // test is a case-insensitive substring search: for alias t1.dept, SQL containing
            // T1_DEPT_CODE anywhere turns includeCodeValue on, and a null baseSql leaves it off.
            fPara[i] = new ListFieldPara(get(i));
            // 只有查询SQL中选出了代码列(别名_字段_code)时才取代码值
            fPara[i].setIncludeCodeValue(get(i).isCodeItem() && baseSql != null
                    && baseSql.toLowerCase().indexOf(fPara[i].getDbFieldCodeName().toLowerCase()) != -1);
        }
        para.setFieldsPara(fPara);
        para.setOrderFields(orderFields);
        para.setBaseSql(baseSql);
        para.setPageSize(pageSize);
        para.setListStyle(listStyle);
        para.setPaginationId(paginationId);
        para.setTemp_Id(temp_Id);
        return para;
    }

    /**
     * 生成查询SQL
     *
     * @param joinMethod 1 使用外连接
     */
    public abstract String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod,
            boolean ignoreLobFields, boolean isIncludeCode) throws Exception;

    /**
     * 由查询条件表的取值生成SQL条件
     */
    protected abstract String getFormCondition(TableObject[] tables) throws Exception;

    protected abstract String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch);
}
