/*
 * Reads template, table, field, list and validation metadata from the *_sys catalogue tables over
 * the inherited connection conn and turns each row into an engine bean. getInstance loads a
 * database-specific subclass by reflection, and that subclass supplies the dialect-dependent parts
 * through the abstract hooks: type-code mapping, list SQL, assist-input SQL and CLOB reading. A
 * caller usually reads a template's fields with makeTempFields, finds the tables they touch with
 * makeTableObject, and then loads each table's columns with makeTableField, using the same type
 * code to pick the join column. Several methods print and swallow SQL errors and return null or a
 * partial result, while others pass the exception on, so callers must handle both outcomes.
 */
package net.gartania.engine.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Abstract base for the per-database managers; the concrete subclass must live in a subpackage
 * named after the database type and must itself be named TemplateManager for getInstance to find
 * it.
 */
public abstract class TemplateManager extends A_DbManager {
    protected TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return getInstance(null);
    }

    /**
     * Builds the class name from the type, so "abc" resolves to
     * net.gartania.engine.manager.abc.TemplateManager, and a null type falls back to the inherited
     * DEFAULT_DATABASE. Each call creates a new instance. If loading or instantiating fails, the
     * stack trace is printed and null is returned, so callers must check for null.
     */
    public static TemplateManager getInstance(String db_Type) {
        TemplateManager tm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            tm = (TemplateManager) Class.forName("net.gartania.engine.manager." + pkName + ".TemplateManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tm;
    }

    public abstract Template makeTemplate(int tempId);

    /**
     * Returns the template's field definitions ordered by DisplayOrder and then id. It returns
     * null, not an empty array, when the template has no rows. Any exception also gives null, even
     * if earlier rows were already read, because the array is only built after the loop ends.
     */
    public TemplateField[] makeTempFields(int temp_Id) {
        TemplateField[] fields = null;
        TemplateField aField = null;
        String sql = null;
        ArrayList list = new ArrayList();
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = this.conn.createStatement();
            sql = "select * from TemplateFieldDefine_sys where Temp_Id = " + temp_Id + " order by DisplayOrder,id";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                aField = new TemplateField();
                aField.setTemp_Id(rs.getInt("Temp_Id"));
                aField.setField_Id(rs.getInt("Field_Id"));
                aField.setFieldAlias(rs.getString("FieldAlias"));
                // Only the first character of UseMethod is kept; a null or empty value throws, so
                // the whole call returns null.
                aField.setUseMethod(rs.getString("UseMethod").charAt(0));
                aField.setDisChinaName(rs.getString("DisChinaName"));
                aField.setFormCtrlType(rs.getString("FormCtrltype"));
                aField.setFormCtrlName(rs.getString("FormCtrlName"));
                aField.setDisplayStyle(rs.getString("DisplayStyle"));
                aField.setAssisAlias(rs.getString("AssisAlias"));
                aField.setIsMustInput(rs.getInt("IsMustInput"));
                aField.setExample(rs.getString("Example"));
                aField.setRoleId(rs.getString("RoleId"));
                aField.setAddField_Id(rs.getInt("Add_Field_Id"));
                aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
                aField.setIsCodeItem(rs.getInt("IsCodeItem"));
                // IsParameter equal to 1 is what marks a template field as a system field; any
                // other value clears the flag.
                aField.setSystemField(rs.getInt("IsParameter") == 1);
                list.add(aField);
            }
            if (list.size() > 0) {
                fields = new TemplateField[list.size()];
                fields = (TemplateField[]) list.toArray(fields);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return fields;
    }

    public abstract String getTemplateFieldPermission(int tempId) throws Exception;

    /**
     * Fills action classes by Action_Type and changes the template as a side effect. Type -1
     * becomes the template's enter action, and 0 and other negative types are ignored. Positive
     * types go into 1-based slots, so rows of types 3 and 1 give an array of length 3 with slot 1
     * left null. If no positive type exists, the result is null. SQL errors propagate to the
     * caller.
     */
    public String[] getTemplateActionClass(Template template) throws Exception {
        String sql = "Select Action_Type, Class From TemplateActionDefine_sys where Temp_Id=" + template.getTemp_Id() + " Order by Action_Type Desc";
        Statement smt = null;
        ResultSet rs = null;
        String[] javaClass = null;
        smt = this.conn.createStatement();
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            int type = rs.getInt("Action_Type");
            if (type <= 0) {
                if (type == -1) {
                    template.setEnterAction(rs.getString("Class"));
                }
            } else {
                // rows are ordered by descending type, so the first one gives the array size
                if (javaClass == null) {
                    javaClass = new String[type];
                }
                // Type n is stored at index n-1; for example type 2 lands in javaClass[1].
                javaClass[type - 1] = rs.getString("Class");
            }
        }
        return javaClass;
    }

    /**
     * Looks up the catalogue column that the template field points to through its Field_Id. The
     * form control name comes from the template field, not from the catalogue. It returns null
     * when no row matches or when a query error is printed.
     */
    public TableField getTableFieldByTemplateField(TemplateField field) {
        TableField tField = null;
        Statement smt = null;
        try {
            smt = this.conn.createStatement();
            ResultSet rs = smt.executeQuery("Select * from UserTableField_sys where ID=" + field.getField_Id());
            if (rs.next()) {
                tField = new TableField();
                tField.setFieldName(rs.getString("fieldName"));
                tField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
                tField.setFormCtrlName(field.getFormCtrlName());
                tField.setIsSystemField(rs.getInt("IsSystemField"));
                tField.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
                tField.setFieldLength(rs.getInt("FIELDLENGTH"));
                tField.setCheckString(StringTools.ifNull(rs.getString("CHECKSTRING")));
                tField.setTable_Id(rs.getInt("tableId"));
                tField.setCnFieldName(StringTools.ifNull(rs.getString("CNFIELDNAME")));
                tField.setCodeAlias(StringTools.ifNull(rs.getString("CodeItem")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
        return tField;
    }

    /**
     * Expects "tableAlias.fieldName" and splits it at the first dot, so "emp.name" gives table
     * alias "emp" and field "name". An alias without a dot makes substring throw before any query
     * runs. The result always has exactly one table, holding all of its system fields plus the one
     * named field.
     */
    public TableObject[] makeSimpleTableObject(String fieldAlias) throws Exception {
        TableObject[] tables = new TableObject[1];
        int tableId = -1;
        String sqlTab = "SELECT a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a where a.alias=?";
        String tableAlias = fieldAlias.substring(0, fieldAlias.indexOf("."));
        String fieldName = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        String sqlFields = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            statement = this.conn.prepareStatement(sqlTab);
            statement.setString(1, tableAlias);
            rs = statement.executeQuery();
            // An unknown table alias ends the call with an exception instead of returning an empty
            // array.
            if (!rs.next()) {
                throw new Exception("指定的数据库表不存在");
            }
            tableId = rs.getInt("id");
            tables[0] = TableObject.getInstance();
            tables[0] = TableObject.getInstance();
            tables[0].setAlias(StringTools.ifNull(rs.getString("ALIAS")));
            tables[0].setBusinessName(StringTools.ifNull(rs.getString("BUSINESSNAME")));
            tables[0].setTable_Id(rs.getInt("ID"));
            tables[0].setTableName(StringTools.ifNull(rs.getString("DBTABLENAME")));
            sqlFields = "select * from usertablefield_sys where tableId=" + tableId + " and (IsSystemField=1 or FieldName=?)";
            // The first statement is closed before the variable is reused for the field query.
            statement.close();
            statement = this.conn.prepareStatement(sqlFields);
            statement.setString(1, fieldName);
            rs = statement.executeQuery();
            while (rs.next()) {
                TableField field = new TableField();
                field.setFieldName(rs.getString("fieldName"));
                field.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
                field.setIsSystemField(rs.getInt("IsSystemField"));
                field.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
                field.setFieldLength(rs.getInt("FIELDLENGTH"));
                field.setCheckString(StringTools.ifNull(rs.getString("CHECKSTRING")));
                field.setTable_Id(rs.getInt("tableId"));
                field.setCnFieldName(StringTools.ifNull(rs.getString("CNFIELDNAME")));
                field.setCodeAlias(StringTools.ifNull(rs.getString("CODEITEM")));
                // Each field goes to either the system or the ordinary collection by its
                // IsSystemField flag, and every field is also passed to add2 whichever branch it
                // took.
                if (field.isSystemField()) {
                    tables[0].addSysField(field);
                } else {
                    tables[0].add(field);
                }
                tables[0].add2(field);
            }
            return tables;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The type code chooses how template rows link to catalogue columns. Types 0 and 11 go through
     * Add_Field_Id. Type 4 goes through Field_Id and skips rows whose UseMethod is '1'. Every
     * other type goes through Field_Id. distinct keeps each table once however many of its fields
     * the template uses. It returns null when no table matches.
     */
    public TableObject[] makeTableObject(int temp_Id, int type) throws Exception {
        TableObject[] itemTableObjects = null;
        TableObject itemTableObject = null;
        String sql = null;
        Vector vt = new Vector();
        Statement smt = null;
        ResultSet rs = null;
        smt = this.conn.createStatement();
        if (type == 0 || type == 11) {
            sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Add_Field_Id AND c.Temp_Id = " + temp_Id + " AND c.Add_Field_Id > 0 AND c.Id > 0";
        } else if (type == 4) {
            sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = " + temp_Id + " AND c.Field_Id > 0 AND c.Id>0 and c.UseMethod<>'1'";
        } else {
            sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = " + temp_Id + " AND c.Field_Id > 0 AND c.Id>0";
        }
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            itemTableObject = TableObject.getInstance();
            itemTableObject.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
            itemTableObject.setBusinessName(StringTools.ifNull(rs.getString("BUSINESSNAME")));
            itemTableObject.setTable_Id(rs.getInt("ID"));
            itemTableObject.setTableName(StringTools.ifNull(rs.getString("DBTABLENAME")));
            vt.add(itemTableObject);
        }
        if (vt.size() > 0) {
            itemTableObjects = new TableObject[vt.size()];
            itemTableObjects = (TableObject[]) vt.toArray(itemTableObjects);
        }
        return itemTableObjects;
    }

    /**
     * Defaults to type 2, which keeps only template rows whose UseMethod is '2' or '3'.
     */
    public TableField[] makeTableField(int temp_Id, TableObject table) throws Exception {
        return makeTableField(temp_Id, table, 2);
    }

    /**
     * Maps a catalogue type string to the numeric type code stored on TableField, ListField and
     * ListLinkObject beans.
     */
    protected abstract int getFieldType(String fieldType);

    /**
     * Loads the given table's columns that the template references; the table id comes from
     * table.getId(). Type codes: 0 joins Add_Field_Id without file controls; 11 joins Add_Field_Id
     * with all controls; 1 joins Field_Id without file controls; 10 joins Field_Id with all
     * controls. Type 3 joins Field_Id, keeps UseMethod '2' or '3' without file controls, and also
     * reads the add_* columns. Types 2 and 4 join Field_Id and keep UseMethod '2' or '3'. It
     * returns null when no rows match.
     */
    public TableField[] makeTableField(int temp_Id, TableObject table, int type) throws Exception {
        int table_Id = table.getId();
        TableField[] itemTableFields = null;
        TableField itemTableField = null;
        String sql = null;
        Vector vt = new Vector();
        if (type == 0) {
            sql = "select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and a.id= b.Add_Field_Id and (b.formctrltype<>'file' or b.formctrltype is null) and a.tableId=" + table_Id + " and a.id>0";
        } else if (type == 11) {
            sql = "select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and a.id= b.Add_Field_Id and a.tableId=" + table_Id + " and a.id>0";
        } else if (type == 1) {
            sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and (b.formctrltype<>'file' or b.formctrltype is null) and a.id= b.field_id and a.tableId=" + table_Id + " and a.id>0";
        } else if (type == 10) {
            sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and a.id= b.field_id and a.tableId=" + table_Id + " and a.id>0";
        } else if (type == 3) {
            sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias,b.add_fieldalias,b.add_field_id  from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and a.id= b.field_id and a.tableId=" + table_Id + " and (b.usemethod='2' or b.usemethod='3') and (b.formctrltype<>'file' or b.formctrltype is null) and a.id>0";
        } else if (type == 2 || type == 4) {
            sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = " + temp_Id + " and a.id= b.field_id and a.tableId=" + table_Id + " and (b.usemethod='2' or b.usemethod='3') and a.id>0";
        }
        String tempValue = "";
        Statement statement = this.conn.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        StringBuffer alertMessage = new StringBuffer();
        while (rs.next()) {
            itemTableField = new TableField();
            itemTableField.setFieldName(rs.getString("fieldName"));
            itemTableField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
            itemTableField.setFormCtrlName(StringTools.ifNull(rs.getString("FORMCTRLNAME")));
            itemTableField.setIsSystemField(rs.getInt("IsSystemField"));
            itemTableField.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
            itemTableField.setFieldLength(rs.getInt("FIELDLENGTH"));
            itemTableField.setCheckString(StringTools.ifNull(rs.getString("CHECKSTRING")));
            itemTableField.setTable_Id(rs.getInt("tableId"));
            // Passes both the catalogue's Chinese name and the template's display name, leaving
            // TableField to decide which one applies.
            itemTableField.setCnFieldName(StringTools.ifNull(rs.getString("CNFIELDNAME")), rs.getString("disChinaName"));
            itemTableField.setOperator(StringTools.ifNull(rs.getString("OPERATOR")));
            itemTableField.setCodeAlias(StringTools.ifNull(rs.getString("CodeItem")));
            // a constant add_fieldalias without a linked field becomes the default value
            if (type == 3 && (rs.getInt("add_field_id") == 0 || rs.wasNull())) {
                tempValue = StringTools.ifNull(rs.getString("add_fieldalias"));
                // Values that mention session or form are left out, so "session.userId" is skipped
                // while a literal like "0" becomes the default value.
                if (!tempValue.equals("") && tempValue.indexOf("session") == -1 && tempValue.indexOf("form") == -1) {
                    itemTableField.setDefaultValue(tempValue);
                }
            }
            // A mandatory template field is flagged only if it is a system field or its control is
            // not hidden. A hidden, non-system mandatory field is never set here, so it keeps
            // whatever default TableField gives it.
            if (rs.getInt("IsMustInput") == 1) {
                if (itemTableField.isSystemField() || !"hidden".equals(rs.getString("FormCtrltype"))) {
                    itemTableField.setIsMustInput(true);
                }
            } else {
                itemTableField.setIsMustInput(false);
            }
            vt.add(itemTableField);
            String fieldAlias = rs.getString("FieldAlias");
            String trueFieldAlias = table.getAlias() + "." + itemTableField.getFieldName();
            // Types 0 and 11 join through Add_Field_Id, so their FieldAlias is not expected to
            // name this column and they are left out of the check. For the other types, table
            // alias "emp" and column "NAME" match the FieldAlias "emp.name", because the
            // comparison ignores case. Each mismatch adds one warning fragment, with commas
            // between them.
            if (type != 0 && type != 11 && !trueFieldAlias.equalsIgnoreCase(fieldAlias)) {
                if (alertMessage.length() > 0) {
                    alertMessage.append(",");
                }
                alertMessage.append("\u8868\u5355\u5b57\u6bb5[").append(rs.getString("disChinaName"))
                        .append("]\u5b9e\u9645\u5173\u8054\u7684\u6570\u636e\u5e93\u5b57\u6bb5\u9519\u8bef");
            }
        }
        if (vt.size() > 0) {
            itemTableFields = new TableField[vt.size()];
            itemTableFields = (TableField[]) vt.toArray(itemTableFields);
        }
        // Mismatches are only printed to standard output with the template id in front. They never
        // stop the method, and the fields are still returned.
        if (alertMessage.length() > 0) {
            alertMessage.insert(0, "\u8868\u5355\u8fd0\u884c\u9519\u8bef\u8b66\u544a\uff1a\u6a21\u677f[ID:" + temp_Id + "]");
            System.out.println(alertMessage.toString());
        }
        return itemTableFields;
    }

    /**
     * aliases is placed directly inside IN(...), so it must already be a comma-separated list of
     * quoted literals, such as "'emp','dept'". Null or empty input returns null without touching
     * the database.
     */
    public TableObject[] makeTableObjectbyAlias(String aliases) {
        TableObject[] tables = null;
        TableObject theTable = null;
        ArrayList list = new ArrayList();
        Statement smt = null;
        ResultSet rs = null;
        if (aliases == null || aliases.equals("")) {
            return tables;
        }
        try {
            smt = this.conn.createStatement();
            String sql = "select id,dbTableName,businessName,alias from userTableDefine_sys where alias in(" + aliases + ") and id>0";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                theTable = TableObject.getInstance();
                theTable.setAlias(StringTools.ifNull(rs.getString("alias")));
                theTable.setBusinessName(StringTools.ifNull(rs.getString("businessName")));
                theTable.setTable_Id(rs.getInt("id"));
                theTable.setTableName(StringTools.ifNull(rs.getString("dbTableName")));
                list.add(theTable);
                // The array is rebuilt after every row, so if an exception is printed partway
                // through, the tables read before it are still returned.
                if (list.size() > 0) {
                    tables = new TableObject[list.size()];
                    tables = (TableObject[]) list.toArray(tables);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return tables;
    }

    public abstract ListObject makeListObject(int listId) throws Exception;

    public abstract ListObject makeListObject1(int listId) throws Exception;

    /**
     * The query comes from the subclass, which must select every column read below, including
     * IsSystemField and CodeItem. The system flag is set only when IsSystemField is 1 and is
     * otherwise left at the bean's default. It returns null when the list has no fields, and SQL
     * errors propagate.
     */
    public ListField[] makeListField(int listId) throws Exception {
        ListField[] listFields = null;
        ListField listField = null;
        ArrayList list = new ArrayList();
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        sql = getListFieldSql(listId);
        smt = this.conn.createStatement();
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            listField = new ListField();
            listField.setField_Id(rs.getInt("Field_Id"));
            listField.setLinkTarget(rs.getString("LinkTarget"));
            listField.setFieldAlias(rs.getString("FieldAlias"));
            listField.setColumnWidth(StringTools.ifNull(rs.getString("ColumnWidth")));
            listField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("FieldType"))));
            listField.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
            listField.setListItemName(rs.getString("ListItemName"));
            listField.setFormControl(rs.getInt("FormControl"));
            listField.setNoWrap(rs.getInt("NoWrap"));
            listField.SetShowZeroValue(rs.getInt("ShowZeroValue"));
            listField.setUrl(rs.getString("Url"));
            listField.setList_Id(rs.getInt("List_Id"));
            listField.setListFieldId(rs.getInt("ListFieldId"));
            listField.setRoleId(rs.getString("RoleId"));
            listField.setLinkRoleId(rs.getString("LinkRoleId"));
            listField.setStatMethod(rs.getInt("StatMethod"));
            listField.setCodeAlias(rs.getString("CodeItem"));
            if (rs.getInt("IsSystemField") == 1) {
                listField.setSystemField(true);
            }
            list.add(listField);
        }
        if (list.size() > 0) {
            listFields = new ListField[list.size()];
            listFields = (ListField[]) list.toArray(listFields);
        }
        return listFields;
    }

    protected abstract String getListFieldSql(int listId);

    /**
     * The subclass supplies the SQL for the link parameters of one list column. Each row becomes a
     * ListLinkObject whose field type is mapped through getFieldType. It returns null when there
     * are no links.
     */
    public ListLinkObject[] makeListLinkObject(int listId, int listFieldId) throws Exception {
        ListLinkObject[] listLinkObjects = null;
        ListLinkObject listLinkObject = null;
        Vector vt = new Vector();
        Statement smt = null;
        ResultSet rs = null;
        String sql = getListFieldLinkSql(listId, listFieldId);
        smt = this.conn.createStatement();
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            listLinkObject = new ListLinkObject();
            listLinkObject.setField_Id(rs.getInt("Field_Id"));
            listLinkObject.setList_Id(rs.getInt("List_Id"));
            listLinkObject.setListFieldId(rs.getInt("ListFieldId"));
            listLinkObject.setLinkId(rs.getInt("LinkId"));
            listLinkObject.setFieldAlias(rs.getString("FieldAlias"));
            listLinkObject.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
            listLinkObject.setListParamName(rs.getString("ListParamName"));
            listLinkObject.setParaType(rs.getInt("ParaType"));
            vt.add(listLinkObject);
        }
        if (vt.size() > 0) {
            listLinkObjects = new ListLinkObject[vt.size()];
            listLinkObjects = (ListLinkObject[]) vt.toArray(listLinkObjects);
        }
        return listLinkObjects;
    }

    protected abstract String getListFieldLinkSql(int listId, int listFieldId);

    /**
     * First loads every assist-input registration into a map keyed by alias. Each value has the
     * form "tablename,itemtablename ,alias,dept-flag", so after the split the second element ends
     * with a space. Each requested entry such as "x.col" is looked up by the text before its first
     * dot. The split registration and the full entry go to getSqlOfArr, and the non-null pieces
     * are joined with union.
     */
    public Hashtable getInfoByAssisAlias(String[] assisAlias) {
        Hashtable allTables = new Hashtable();
        Hashtable assisAliasInfo = new Hashtable();
        String sql = "select Tablename, ItemTableName, Alias,ISDEPTRELATIVE from AssisInputRegister_sys";
        StringBuffer sqlBuf = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        String aliasSql = "";
        try {
            stmt = this.conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                allTables.put(rs.getString("alias"), rs.getString("tablename") + "," + rs.getString("itemtablename") + " ," + rs.getString("alias") + "," + rs.getInt("ISDEPTRELATIVE"));
            }
            for (int i = 0; i < assisAlias.length; i++) {
                String tempParam = (String) allTables.get(assisAlias[i].substring(0, assisAlias[i].indexOf(".")));
                String[] tempArr = tempParam.split(",");
                aliasSql = getSqlOfArr(tempArr, assisAlias[i]);
                if (aliasSql != null) {
                    if (sqlBuf.length() > 0) {
                        sqlBuf.append(" union ");
                    }
                    sqlBuf.append(aliasSql);
                }
            }
            // If no requested alias produced SQL, including when the input array is empty, an
            // empty table is returned without a second query.
            if (sqlBuf.length() == 0) {
                return assisAliasInfo;
            }
            // Running the second query on the same statement replaces the first result set, which
            // has already been fully read.
            rs = stmt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                String[] tempStrArr = new String[3];
                tempStrArr[0] = rs.getString(2);
                tempStrArr[1] = rs.getString(3);
                tempStrArr[2] = rs.getString(4);
                // The first column is the key and columns 2 to 4 form the value array, so two rows
                // with the same key leave only the later one.
                assisAliasInfo.put(rs.getString(1), tempStrArr);
            }
            return assisAliasInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            return assisAliasInfo;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
    }

    protected abstract String getSqlOfArr(String[] tableInfo, String assisAlias);

    /**
     * Maps each hidden template field's FieldAlias to its Add_FieldAlias, using only rows where
     * both are set and field_id is positive. A repeated FieldAlias keeps the last row read. Errors
     * are printed and whatever was collected so far is returned.
     */
    public Hashtable makeAddFieldReflect(int temp_Id) throws Exception {
        Hashtable fdReflect = new Hashtable();
        ResultSet rs = null;
        Statement smt = null;
        try {
            smt = this.conn.createStatement();
            String sql = "select Add_FieldAlias,FieldAlias from TemplateFieldDefine_sys t where Temp_Id=" + temp_Id + " and FormCtrlType='hidden' and Add_FieldAlias is not null and field_id>0 and FieldAlias is not null";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                fdReflect.put(rs.getString("FieldAlias"), rs.getString("Add_FieldAlias"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fdReflect;
    }

    /**
     * Returns the raw catalogue type string, not the numeric code from getFieldType. It returns
     * null when the id is unknown or when a query error is printed.
     */
    public String getFieldTypeById(int fieldId) throws Exception {
        ResultSet rs = null;
        Statement smt = null;
        try {
            smt = this.conn.createStatement();
            String sql = "select FieldType from UserTableField_sys where Id=" + fieldId;
            rs = smt.executeQuery(sql);
            if (!rs.next()) {
                return null;
            }
            return rs.getString("FieldType");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the values of the owning table's system fields for the record that matches
     * queryString. It returns "" when the template's DataRetrRule1 is blank, and that check runs
     * before the one that returns null for a blank queryString. The alias is the text before the
     * first dot of the field's FieldAlias, and the system fields are every field in the same
     * catalogue table with IsSystemField set to 1.
     */
    public String getNewQueryString(TemplateField field, String queryString) throws Exception {
        StringBuffer sqlBuf = new StringBuffer();
        StringBuffer newQueryString = new StringBuffer();
        String sql = field.getTemplate().getDataRetrRule1();
        String sysFieldSql = null;
        Statement smt = null;
        ResultSet rs = null;
        if (StringTools.isBlankStr(sql)) {
            return "";
        }
        String alias = field.getFieldAlias().substring(0, field.getFieldAlias().indexOf("."));
        String qualifiedField = null;
        int i = 0;
        if (StringTools.isBlankStr(queryString)) {
            return null;
        }
        sysFieldSql = "select b.FieldName as FieldName from UserTableField_sys a, UserTableField_sys b where a.Id=" + field.getField_Id() + " and a.TableId=b.TableId and b.IsSystemField=1";
        smt = this.conn.createStatement();
        rs = smt.executeQuery(sysFieldSql);
        // each system field is selected as a pair: its alias name and its value
        while (rs.next()) {
            qualifiedField = alias + "." + rs.getString("FieldName");
            if (i > 0) {
                sqlBuf.append(",");
            }
            // With alias "e" and system fields ID and VER, this builds "'e.ID' as f_0,
            // e.ID,'e.VER' as f_1, e.VER". Each name literal is followed by its value, and i ends
            // up as the number of system fields.
            sqlBuf.append("'" + qualifiedField + "' as f_" + i++ + ", " + qualifiedField);
        }
        if (sqlBuf.length() > 0) {
            // The rule must contain a lowercase " from ", and " where " is also matched only in
            // lowercase. Everything from " from " onward is reused, with queryString's "@@"
            // separators turned into " and ". For example, rule "select * from emp e where e.x=1"
            // and queryString "a=1@@b=2" give "select ... from emp e where e.x=1 and a=1 and b=2".
            // Without a where clause, " where " is appended instead.
            int j = sql.indexOf(" where ");
            if (j != -1) {
                j = sql.indexOf(" from ");
                sqlBuf.insert(0, "select ").append(sql.substring(j)).append(" and ")
                        .append(queryString.replaceAll("@@", " and "));
            } else {
                j = sql.indexOf(" from ");
                sqlBuf.insert(0, "select ").append(sql.substring(j)).append(" where ")
                        .append(queryString.replaceAll("@@", " and "));
            }
        }
        if (sqlBuf.length() > 0) {
            rs = smt.executeQuery(sqlBuf.toString());
            // Only the first matching row is used; when nothing matches, or there are no system
            // fields, the result is "".
            if (rs.next()) {
                ResultSetMetaData rsd = rs.getMetaData();
                for (int y = 1; y <= i; y++) {
                    if (y > 1) {
                        newQueryString.append("@@");
                    }
                    // Column 2y-1 holds the name and 2y holds the value, so the output reads
                    // "e.ID=5@@e.VER=2".
                    newQueryString.append(rs.getString(y * 2 - 1) + "=" + getValue(rsd, rs, y * 2));
                }
            }
        }
        return newQueryString.toString();
    }

    // renders a column value as an SQL literal according to its JDBC type
    private String getValue(ResultSetMetaData rsd, ResultSet rs, int index) throws Exception {
        int type = rsd.getColumnType(index);
        // CHAR and VARCHAR are wrapped in single quotes as they are. INTEGER and NUMERIC are read
        // as long, so a NUMERIC 2.5 becomes "2". DOUBLE is read as double. DATE, TIME and
        // TIMESTAMP leave the switch and are formatted by StringTools.dateToString from the
        // value's date. Any other JDBC type gives "".
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
                return "'" + rs.getString(index) + "'";
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.DOUBLE:
                if (type != Types.INTEGER && type != Types.NUMERIC) {
                    if (type != Types.DOUBLE && type != Types.FLOAT) {
                        break;
                    }
                    return new StringBuilder().append(rs.getDouble(index)).toString();
                }
                return new StringBuilder().append(rs.getLong(index)).toString();
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                break;
            default:
                return "";
        }
        return StringTools.dateToString(rs.getDate(index), false);
    }

    /**
     * Keys are boxed ListFieldId values and values are the raw expressions. A repeated ListFieldId
     * keeps the last row, and a list with no expressions gives an empty map.
     */
    public Map getListFieldExpression(int list_Id) throws Exception {
        Map m = new HashMap();
        ResultSet rs = null;
        Statement smt = null;
        smt = this.conn.createStatement();
        String sql = "select ListFieldId, Expression from ListItemExpression_sys where list_Id =" + list_Id;
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            m.put(new Integer(rs.getInt("ListFieldId")), rs.getString("Expression"));
        }
        return m;
    }

    public abstract I_HtmlUnit getHtmlUnit(int id);

    protected abstract String getStringFromClobField(ResultSet rs, String fieldName) throws Exception;

    /**
     * Loads every validation rule with no filter. Expression is read through the subclass's CLOB
     * hook, because its storage depends on the database. The result is an empty list when no rules
     * exist.
     */
    public ArrayList getFieldVerifyDefine() throws Exception {
        ArrayList verifyRules = new ArrayList();
        String sql = "Select * from FieldVerifyDefine_sys";
        Statement smt = null;
        ResultSet rs = null;
        smt = this.conn.createStatement();
        rs = smt.executeQuery(sql);
        while (rs.next()) {
            FieldVerify fvb = new FieldVerify();
            fvb.setId(rs.getInt("Id"));
            fvb.setRuleType(rs.getInt("RuleType"));
            fvb.setSystemRule(rs.getInt("IsSystemRule") == 1);
            fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
            fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
            fvb.setExpression(StringTools.ifNull(getStringFromClobField(rs, "Expression")));
            fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
            verifyRules.add(fvb);
        }
        return verifyRules;
    }

    /**
     * fieldId is matched against the template row's own Id, not against a catalogue column id.
     * That row is then followed through Field_Id to the column and through TableId to the physical
     * table name. It returns null when nothing matches. The result set and statement are closed
     * even when a query fails.
     */
    public UniqueFieldBean getUniqueFieldBean(int tempId, int fieldId) throws Exception {
        UniqueFieldBean uField = null;
        String sql = "Select c.DbTableName,b.FieldName,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b,usertabledefine_sys c where a.Temp_Id=" + tempId + " and a.Id=" + fieldId + " and a.Field_Id=b.Id and b.TableId=c.Id";
        Statement smt = this.conn.createStatement();
        ResultSet rs = null;
        try {
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                uField = new UniqueFieldBean();
                uField.setTableName(rs.getString("DbTableName"));
                uField.setFieldName(rs.getString("FieldName"));
                uField.setFieldType(Tools.getFieldType(rs.getString("FieldType")));
                // A type code of 16 returned by Tools.getFieldType is stored as 2, and all other
                // codes are kept as they are.
                if (uField.getFieldType() == 16) {
                    uField.setFieldType(2);
                }
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return uField;
    }

    public static void main(String[] args) throws Exception {
    }
}
