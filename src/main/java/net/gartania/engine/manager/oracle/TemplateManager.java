/*
 * Loads template, list and HTML unit definitions from Oracle system tables, reads several text
 * columns as BLOB or CLOB through Tools helpers, and supplies Oracle-syntax SQL for the base
 * TemplateManager. Each loader runs one Statement on the inherited conn, uses only the first row,
 * and closes the result set and statement in finally. makeTemplate, _makeListObject and
 * getHtmlUnit print failures and return null; getTemplateFieldPermission throws them instead.
 */
package net.gartania.engine.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateManager extends net.gartania.engine.manager.TemplateManager {

    /**
     * A missing row, or any exception while reading, such as a null AccessMethod, yields null.
     */
    public Template makeTemplate(int temp_Id) {
        Template template = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        char accessmethod = ' ';
        try {
            smt = conn.createStatement();
            sql = "select Temp_Id,TemplateName,AccessMethod,CompileContent," +
                  "DataRetrRule,ComponentDefine,VariableDefine,CacheTime," +
                  "InputParameter,AccessCondition,AddDataRetrRule," +
                  "isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin, ItemTypePosition, status " +
                  "from TemplateDefine_sys where Temp_Id=" + temp_Id;
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                template = new Template();
                accessmethod = rs.getString("accessmethod").charAt(0);
                template.setAccessMethod(accessmethod);
                // Compiled content is read only when status is nonzero; status 0 leaves the binary
                // content unset.
                if (rs.getInt("status") != 0) {
                    template.setBinaryContent(Tools.readBytesFromBlob(rs.
                            getBlob("CompileContent")));
                }
                template.setTemplateName(rs.getString("TemplateName"));
                template.setTemp_Id(rs.getInt("Temp_Id"));
                // DataRetrRule, AddDataRetrRule and ComponentDefine are stored as BLOBs here and
                // converted with Tools.readFromBlob, whereas InputParameter and VariableDefine are
                // read as plain strings.
                template.setDataRetrRule(Tools.readFromBlob(rs.getBlob(
                        "DataRetrRule")));
                template.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob(
                        "AddDataRetrRule")));
                template.setComponentDefine(Tools.readFromBlob(rs.getBlob(
                        "ComponentDefine")));
                template.setInputParameter(StringTools.
                                           ifNull(rs.getString("InputParameter")));
                template.setCacheTime(rs.getInt("CacheTime"));
                template.setVariables(StringTools.ifNull(rs.getString(
                        "VariableDefine")));
                template.setSubmitTarget(rs.getString("SubmitTarget"));
                template.setAppName(rs.getString("appName"));
                template.setRoleId(rs.getString("RoleId"));
                template.setIsNeedLogin(rs.getInt("isNeedLogin"));
                template.setPosition(rs.getInt("ItemTypePosition"));
            }
        } catch (Exception ex) {
            template = null;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return template;
    }

    /**
     * 获得拼接出ITEM的SQL语句
     * @param arr String[] 一行代码物理描述，信息顺序依次为 所在表，所在表名称，表别称，字段物理名称
     * @param alias String
     * @return String
     */
    protected String getSqlOfArr(String[] arr, String alias) {
        // Uses the same four-entry layout as the MySQL form but joins strings with ||. For arr {T,
        // N, p, F} and alias p.x, the query on T compares 'p.' || Alias to 'p.x' in its where
        // clause. A null or short arr returns null.
        if (arr != null && arr.length > 3) {
            return "select  '" + arr[2] + ".'|| Alias as AssisAlias ,ID,'" +
                   arr[1] + "' as itemtable,"
                   + arr[3] + " from " + arr[0] + " where '" + arr[2] +
                    ".' || Alias='" + quoteLiteral(alias) + "'";
        }
        return null;
    }

    /**
     * Only single quotes are doubled, since Oracle string literals do not treat backslash as an
     * escape; O'Brien becomes O''Brien, and null stays null.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    protected String getListFieldSql(int listId) {
        // b.id(+) is Oracle's outer-join marker, so list items without a field definition still
        // appear, with null b columns.
        return
                "select a.*,b.codeitem,b.FieldType,b.IsSystemField from ListItemDefine_sys a,userTableField_sys b " +
                "where a.field_id=b.id(+) and a.List_Id=" + listId +
                " order by a.displayorder,a.ListFieldId";
    }

    protected String getListFieldLinkSql(int listId, int listFieldId) {
        return "select a.*, b.FieldType from ListLinkItem_sys a, userTableField_sys b " +
                "where a.field_id=b.id(+) and a.List_Id=" + listId +
                " and a.ListFieldId=" + listFieldId;
    }

    /**
     * Selects a list by its Id. The query adds a constant Temp_Id of -1 because no template is
     * joined, and _makeListObject reads Temp_ID either way.
     */
    public ListObject makeListObject1(int listId) throws Exception {
        String sql =
                "select a.*,-1 as Temp_Id from QueryListDefine_sys a where a.Id=" +
                listId;
        return _makeListObject(sql);
    }

    /**
     * Finds the list bound to a template through ListTemplate_sys; only the first joined row is
     * used.
     */
    public ListObject makeListObject(int temp_Id) throws Exception {
        String sql = "select a.*,b.Temp_Id from QueryListDefine_sys a,ListTemplate_sys b " +
                     "where a.ID=b.ListID and b.Temp_Id=" + temp_Id;
        return _makeListObject(sql);
    }

    private ListObject _makeListObject(String sql) throws Exception {
        ListObject listObject = null;
        Statement statement = null;
        ResultSet rs = null;
        int pageSize = 0;
        int isShowTitleName = 0;

        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(sql);
            if (rs.next()) {
                listObject = ListObject.getInstance();
                listObject.setId(rs.getInt("Id"));
                listObject.setTemp_Id(rs.getInt("Temp_ID"));
                listObject.setListName(rs.getString("ListName"));
                listObject.setListStyle(rs.getInt("Style"),
                                        rs.getInt("PaginationId"));
                // AttachHtml and StyleSheet are BLOB columns here and go through
                // Tools.readFromBlob; SortFields and Memo are plain strings.
                listObject.setAttachHtml(Tools.readFromBlob(rs.
                        getBlob("AttachHtml")));
                listObject.setStyleSheet(Tools.readFromBlob(rs.
                        getBlob("StyleSheet")));
                listObject.setOrderFields(StringTools.
                                          ifNull(rs.getString("SortFields")));
                listObject.setMemo(StringTools.
                                          ifNull(rs.getString("Memo")));
                // Each wasNull check refers to the getInt just before it, so these pairs must stay
                // adjacent. Only values above zero are set; otherwise the ListObject's value is
                // left unchanged.
                pageSize = rs.getInt("PageSize");

                if (!rs.wasNull()) {
                    if (pageSize > 0) {
                        listObject.setPageSize(pageSize);
                    }
                }
                isShowTitleName = rs.getInt("IsShowTitleName");
                if (!rs.wasNull()) {
                    if (isShowTitleName > 0) {
                        listObject.setIsShowTitleName(isShowTitleName);
                    }
                }
                listObject.setShowSequence(rs.getInt("IsShowSequence"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }
        return listObject;
    }

    /**
     * Tests Tools predicates in order and returns the first code that matches, or -1 if none does.
     * CLOB is checked before character types, so a CLOB type name gets 32 rather than 2 even if
     * isCharacter would also accept it.
     */
    protected int getFieldType(String fieldType) {
        int _fieldType = -1;
        if (Tools.isClob(fieldType)) {
            _fieldType = 32;
        } else if (Tools.isCharacter(fieldType)) {
            _fieldType = 2;
        } else if (Tools.isNumber(fieldType)) {
            _fieldType = 1;
        } else if (Tools.isBlob(fieldType)) {
            _fieldType = 64;
        } else if (Tools.isLongDate(fieldType)) {
            _fieldType = 128;
        } else if (Tools.isDate(fieldType)) {
            _fieldType = 8;
        } else if (Tools.isFloat(fieldType)) {
            _fieldType = 256;
        }
        return _fieldType;
    }

    public I_HtmlUnit getHtmlUnit(int id) {
        I_HtmlUnit hu = null;
        Statement smt = null;
        ResultSet rs = null;
        String sql =
                "Select Type,UnitName, Content,IndexArea,State from HtmlUnit_sys where Id=" +
                id;
        int type = -1;
        int state = 0;
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                type = rs.getInt("type");
                state = rs.getInt("State");
                // Type picks the unit class: 1 or 3 a data list (Content and IndexArea), 2
                // pagination (IndexArea only), 4 or 5 an item (Content only); other values return
                // null. Both columns are BLOBs here and are read only when State is 1.
                switch (type) {
                case 1:
                case 3:
                    hu = new DataListHtmlUnit();
                    hu.setId(id);
                    hu.setType(type);
                    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
                    if (state == 1) {
                        hu.setContent(Tools.readFromBlob(rs.
                                getBlob("Content")), Tools.
                                      readFromBlob(rs.
                                                   getBlob("IndexArea")), state);
                    } else {
                        hu.setContent(null, null, state);
                    }
                    break;
                case 2: //分页盘条
                    hu = new PaginationHtmlUnit();
                    hu.setId(id);
                    hu.setType(type);
                    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
                    if (state == 1) {
                        hu.setContent(null,
                                      Tools.readFromBlob(rs.
                                getBlob("IndexArea")), state);
                    } else {
                        hu.setContent(null, null, state);
                    }
                    break;
                case 4:
                case 5:
                    hu = new ItemHtmlUnit();
                    hu.setId(id);
                    hu.setType(type);
                    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
                    if (state == 1) {
                        hu.setContent(Tools.readFromBlob(rs.
                                getBlob("Content")), null, state);
                    } else {
                        hu.setContent(null, null, state);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return hu;
    }

    /**
     * Such columns are fetched as CLOB, so the text is read through Tools.readFromClob rather than
     * getString.
     */
    protected String getStringFromClobField(ResultSet rs, String fieldName) throws Exception {
        return Tools.readFromClob(rs.getClob(fieldName));
    }

    /**
     * Permission is read as a CLOB. No row gives null, and SQL errors propagate instead of being
     * printed.
     */
    public String getTemplateFieldPermission(int temp_Id) throws Exception {
        Statement smt = null;
        ResultSet rs = null;
        String permission = null;
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(
                    "Select Permission from TemplateCompile_sys where Temp_Id=" +
                    temp_Id);
            if (rs.next()) {
                permission = Tools.readFromClob(rs.getClob("Permission"));
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return permission;
    }


}
