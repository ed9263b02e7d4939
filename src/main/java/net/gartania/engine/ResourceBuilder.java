/*
 * Reads template and query-list definitions through TemplateManager and builds them into
 * TableObject arrays and ListObject trees. The public table builders differ only in the table-type
 * and field-type codes they pass to makeTables. createTables turns any failure into a printed
 * message and null. createQueryTableByString builds condition tables from a query-form template id
 * or a parsed text list, using its own connection and always closing it. The list builders load a
 * list and, when asked, its columns, column links and expressions, then parse each expression.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.ListFieldParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 资源构造器：按模板和查询列表的定义生成表映像(TableObject)和查询列表(ListObject)
 */
public class ResourceBuilder {
    public ResourceBuilder() {
    }

    /**
     * Every method here goes through this, which sets the caller's connection on the manager from
     * getInstance before each use.
     */
    private TemplateManager getManager(Connection conn) {
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        return tm;
    }

    /**
     * 按表类型和字段类型生成模板的表映像，系统字段和普通字段分别加入；没有表时返回null
     */
    private TableObject[] createTables(Connection conn, int tempId, int tableType, int fieldType) {
        // Any exception while loading tables or fields is printed, and the caller gets null, the
        // same result as a template with no tables.
        try {
            return makeTables(conn, tempId, tableType, fieldType);
        } catch (Exception ex) {
            System.out.println("模板[ID:" + tempId + "]表定义读取错误：" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    private TableObject[] makeTables(Connection conn, int tempId, int tableType, int fieldType) throws Exception {
        TemplateManager tm = getManager(conn);
        TableObject[] tables = tm.makeTableObject(tempId, tableType);
        if (tables == null) {
            return null;
        }
        for (int i = 0; i < tables.length; i++) {
            TableField[] fields = tm.makeTableField(tempId, tables[i], fieldType);
            for (int j = 0; fields != null && j < fields.length; j++) {
                // System fields and ordinary fields go to separate lists. Every field, of either
                // kind, is also passed to add2 in load order.
                if (fields[j].isSystemField()) {
                    tables[i].addSysField(fields[j]);
                } else {
                    tables[i].add(fields[j]);
                }
                tables[i].add2(fields[j]);
            }
        }
        return tables;
    }

    /**
     * 新增表单的表映像(不含文件字段)
     */
    public TableObject[] createAddTableObject(Connection conn, int tempId) {
        return createTables(conn, tempId, 0, 0);
    }

    /**
     * 新增表单的表映像，includeFile为真时包含文件字段
     */
    public TableObject[] createAddTableObject(Connection conn, int tempId, boolean includeFile) {
        // With files both codes are 11, without files both are 0, so passing false gives the same
        // result as the two-argument overload.
        return includeFile ? createTables(conn, tempId, 11, 11) : createTables(conn, tempId, 0, 0);
    }

    /**
     * 修改表单的表映像(可编辑字段)，includeFile为真时包含文件字段，否则带常量默认值
     */
    public TableObject[] createTableObject(Connection conn, int tempId, boolean includeFile) {
        return createTables(conn, tempId, 2, includeFile ? 2 : 3);
    }

    /**
     * 显示用的表映像(模板中关联数据字段的全部非文件字段)
     */
    public TableObject[] createViewTableObject(Connection conn, int tempId) {
        return createTables(conn, tempId, 1, 1);
    }

    /**
     * 查询表单的条件表映像(字段带查询运算符)
     */
    public TableObject[] createQueryTableObject(Connection conn, int tempId) {
        return createTables(conn, tempId, 1, 10);
    }

    /**
     * 按表别名生成表映像(不含字段)，没有对应表时返回null
     */
    public TableObject[] createTableObjectByAlias(String[] aliases, Connection conn) {
        if (aliases == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aliases.length; i++) {
            // Aliases are trimmed and kept only if they contain just letters, digits and
            // underscores. Example: {" news ", "a-b", null, "cat"} becomes "'news','cat'". If none
            // are left, the manager is not called.
            if (aliases[i] == null || !aliases[i].trim().matches("[A-Za-z0-9_]+")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(aliases[i].trim()).append("'");
        }
        if (sb.length() == 0) {
            return null;
        }
        return getManager(conn).makeTableObjectbyAlias(sb.toString());
    }

    /**
     * 由部件的queryField属性生成查询条件表映像：属性为整数时是查询表单模板的Id；
     * 否则为以';'分隔的 "别名.字段[,运算符[,默认值]]" 列表。不能解析时返回null
     */
    public TableObject[] createQueryTableByString(Template template, String queryFieldDefine) throws Exception {
        if (StringTools.isBlankStr(queryFieldDefine)) {
            return null;
        }
        Connection conn = null;
        try {
            // A "dbconfig" template variable picks a named connection; otherwise the default one
            // is used. The finally block closes it on every path, including the template-id
            // branch.
            if (template != null && template.getVariable("dbconfig") != null) {
                conn = ConnectionManager.getInstance().getConnection(template.getVariable("dbconfig"));
            } else {
                conn = ConnectionManager.getInstance().getConnection();
            }
            String define = queryFieldDefine.trim();
            if (StringTools.isInteger(define)) {
                return createQueryTableObject(conn, Integer.parseInt(define));
            }
            TemplateManager tm = getManager(conn);
            LinkedHashMap tables = new LinkedHashMap();
            String[] items = define.split(";");
            for (int i = 0; i < items.length; i++) {
                if (items[i].trim().equals("")) {
                    continue;
                }
                // The limit of 3 keeps any commas inside the default value. Example:
                // "news.title,like" gives alias "news", field "title" and operator "like", and
                // "news.date,>=,form.start" also sets the default "form.start".
                String[] parts = items[i].split(",", 3);
                String fieldAlias = parts[0].trim();
                int pos = fieldAlias.indexOf(".");
                // One malformed item makes the whole definition return null rather than skipping
                // that item.
                if (pos <= 0 || !fieldAlias.matches("[A-Za-z0-9_]+\\.[A-Za-z0-9_]+")) {
                    return null;
                }
                String alias = fieldAlias.substring(0, pos);
                String fieldName = fieldAlias.substring(pos + 1);
                TableObject[] one = tm.makeSimpleTableObject(fieldAlias);
                if (one == null || one[0] == null) {
                    return null;
                }
                // The first item for an alias supplies that alias's table, and later items with
                // the same alias reuse it. LinkedHashMap keeps aliases in the order they first
                // appear.
                TableObject table = (TableObject) tables.get(alias);
                if (table == null) {
                    table = one[0];
                    // 仅列出的字段作为条件
                    for (int k = 0; k < table.sysLength(); k++) {
                        table.getSysField(k).setStatus(0);
                    }
                    for (int k = 0; k < table.length(); k++) {
                        table.get(k).setStatus(0);
                    }
                    tables.put(alias, table);
                }
                // If the stored table lacks the field, the field is taken from this item's newly
                // loaded table and added to both field lists.
                TableField field = table.getFieldByName(fieldName);
                if (field == null) {
                    TableField f = one[0].getFieldByName(fieldName);
                    if (f == null) {
                        return null;
                    }
                    table.add(f);
                    table.add2(f);
                    field = f;
                }
                // Status 1 marks the field as a condition; every other field was set to 0. The
                // control name joins alias and field, for example "news_title", and a blank
                // operator becomes "=".
                field.setStatus(1);
                field.setFormCtrlName(alias + "_" + field.getFieldName());
                field.setOperator(parts.length > 1 && !parts[1].trim().equals("") ? parts[1].trim() : "=");
                if (parts.length > 2 && !parts[2].trim().equals("")) {
                    field.setDefaultValue(parts[2].trim());
                }
            }
            if (tables.size() == 0) {
                return null;
            }
            return (TableObject[]) tables.values().toArray(new TableObject[tables.size()]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            ConnectionManager.close(conn);
        }
    }

    /**
     * 模板关联的查询列表(ListTemplate_sys)
     */
    public ListObject createListObject(Connection conn, int tempId, boolean withFields) {
        try {
            ListObject list = getManager(conn).makeListObject(tempId);
            if (list != null && withFields) {
                addListFields(conn, list);
            }
            return list;
        } catch (Exception ex) {
            System.out.println("模板[ID:" + tempId + "]查询列表读取错误：" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 按查询列表Id生成查询列表
     */
    public ListObject createListObject1(Connection conn, int listId, boolean withFields) {
        try {
            ListObject list = getManager(conn).makeListObject1(listId);
            if (list != null && withFields) {
                addListFields(conn, list);
            }
            return list;
        } catch (Exception ex) {
            System.out.println("查询列表[ID:" + listId + "]读取错误：" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 加入列表的列、各列的链接参数和列表达式(表达式解析后缓存在列中)
     */
    private void addListFields(Connection conn, ListObject list) throws Exception {
        TemplateManager tm = getManager(conn);
        ListField[] fields = tm.makeListField(list.getId());
        // Expressions are looked up by the list field id boxed as an Integer, and blank ones are
        // not set.
        Map expressions = tm.getListFieldExpression(list.getId());
        for (int i = 0; fields != null && i < fields.length; i++) {
            ListLinkObject[] links = tm.makeListLinkObject(list.getId(), fields[i].getListFieldId());
            for (int j = 0; links != null && j < links.length; j++) {
                fields[i].add(links[j]);
            }
            String exp = (String) expressions.get(Integer.valueOf(fields[i].getListFieldId()));
            if (!StringTools.isBlankStr(exp)) {
                fields[i].setExpression(exp);
            }
            list.add(fields[i]);
        }
        // Parsing runs in a second pass, after every column is in the list, because the parser is
        // given the whole list. A parse error is only printed, and the column keeps its text
        // without a parsed node.
        for (int i = 0; i < list.length(); i++) {
            ListField field = list.get(i);
            if (field.getExpression() != null) {
                try {
                    field.setExpressionNode(new ListFieldParser().parse(field.getExpression(), list,
                            String.valueOf(field.getListFieldId())));
                } catch (Exception ex) {
                    System.out.println("查询列表[ID:" + list.getId() + "]列[" + field.getListItemName() + "]表达式解析错误："
                            + ex.getMessage());
                }
            }
        }
    }
}
