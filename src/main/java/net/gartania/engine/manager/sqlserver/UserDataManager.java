/*
 * SQL Server specific data access for user-entered business records, layered over the generic
 * manager it extends and using its inherited connection, template and helpers. It builds and runs
 * the SQL for inserting and updating form records, and for saving multi-row "unfixed" grids, where
 * rows with a sequence value are updated and blank-sequence rows are inserted. It also runs list
 * queries with counting, per-column sums and page skipping, and rewrites ORDER BY for UNION
 * queries. Other jobs are resolving coded values into XML fragments, deleting by alias-qualified
 * key and storing electronic stamp files. Paging is done by reading forward through a full result
 * set rather than by SQL row limits.
 */
package net.gartania.engine.manager.sqlserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public class UserDataManager
extends net.gartania.engine.manager.UserDataManager {
    /**
     * Appended only to the alias literal of the first UNION branch in getCodeXMLValuesSql;
     * getCodeXMLValues trims each alias before using it as a tag name, so the spaces never reach
     * the XML.
     */
    private static final String PADDING = "                      ";

    public UserDataManager() {
    }

    /**
     * Borrows its own pooled connection, hands it to the shared generic instance and delegates the
     * lookup to it; the finally block returns that connection whether the delegate succeeds or
     * throws.
     */
    public void getDataType(Connection conn, String[] names, Hashtable tb) throws Exception {
        net.gartania.engine.manager.UserDataManager um = net.gartania.engine.manager.UserDataManager
                .getInstance();
        Connection ownConn = null;
        try {
            ownConn = ConnectionManager
                    .getInstance()
                    .getConnection();
            um.setConnection(ownConn);
            um.getDataType(ownConn, names, tb);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(ownConn);
        }
    }

    /**
     * Builds one UNION query that turns coded field values into display names. Each tb element is
     * a String[] of {output alias, tableAlias.fieldAlias, code}. Entries with a blank code are
     * skipped, and an empty tb gives an empty string. The result is an error element only when
     * ASSISINPUTREGISTER_SYS has no rows.
     */
    protected String getCodeXMLValuesSql(Connection conn, Hashtable tb, String deptCode)
    throws Exception {
        if (tb.size() == 0) {
            return "";
        }

        // Column layout per entry: 0 main table, 1 item table, 2 output alias, 3 qualified field
        // alias, 4 code, 5 registered alias, 6 department flag. Only 2 to 4 come from tb; the rest
        // are filled from the registry below.
        String strSqlParams[][] = new String[tb.size()][7];
        String arrTemp[] = null;
        StringBuffer finalSql = new StringBuffer("");
        String deptRelative = "";
        Hashtable allTables = new Hashtable();
        int i = 0;
        int num = 0;
        Enumeration enums = tb.elements();
        while (enums.hasMoreElements()) {
            arrTemp = (String[]) enums.nextElement();
            strSqlParams[i][2] = arrTemp[0];
            strSqlParams[i][3] = arrTemp[1];
            strSqlParams[i][4] = arrTemp[2];
            i++;
        }

        // Loads every registered lookup into allTables, keyed by alias. Each value is a
        // comma-joined string, for example "T_A,T_AI ,emp,1", which is split back into columns 0,
        // 1, 5 and 6 later.
        String sql = "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
        Statement statement = conn
                .createStatement(ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = statement.executeQuery(sql);
        while (rs.next()) {
            allTables.put(rs.getString("alias"),
                    (rs.getString("tablename") + "," + rs.getString("itemtablename") + " ," +
                    rs.getString("alias") + "," + rs.getInt("ISDEPTRELATIVE")));
        }
        ConnectionManager.close(rs);
        ConnectionManager.close(statement);
        if (allTables.size() == 0)
            return "<Error>辅助输入中没有登记的数据库表</Error>";

        for (int x = 0; x < strSqlParams.length; x++) {
            if (!StringTools.isBlankStr(strSqlParams[x][4])) {
                // The part of the qualified alias before the first dot selects the registry row,
                // so each non-blank entry must look like alias.field and its alias must be
                // registered.
                String twoTables = (String) allTables.get(strSqlParams[x][3].substring(0,
                        strSqlParams[x][3].indexOf(".")));
                // A limit of 4 keeps exactly four pieces. For example, "T_A,T_AI ,emp,1" gives
                // T_A, "T_AI " (the stray space is harmless in SQL), emp and 1.
                String strArrTemp[] = twoTables.split(",", 4);
                strSqlParams[x][0] = strArrTemp[0];
                strSqlParams[x][1] = strArrTemp[1];
                strSqlParams[x][5] = strArrTemp[2];
                strSqlParams[x][6] = strArrTemp[3];
                // quotes are doubled so the values stay inside their SQL literals
                if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals(""))
                    deptRelative = " and b.deptcode = '" + deptCode.replace("'", "''") + "' ";
                else
                    deptRelative = "";

                if (finalSql.length() > 0)
                    finalSql.append(" union ");
                if (num == 0) {
                    strSqlParams[x][2] = strSqlParams[x][2] + PADDING;
                }
                // Example branch: select 'dept' as fieldAlias ,b.itemname from T_A a ,T_AI  b
                // where a.id=b.id and concat('emp' , '.', a.alias) = 'emp.dept' and b.code ='01'.
                // The department filter is added only when the registry flag is 1 and deptCode is
                // non-blank.
                finalSql.append("select '"
                        + strSqlParams[x][2]
                        + "' as fieldAlias ,b.itemname from " + strSqlParams[x][0]
                        + " a ," + strSqlParams[x][1] + " b"
                        + " where a.id=b.id and concat('" + strSqlParams[x][5]
                        + "' , '.', a.alias) = '" + strSqlParams[x][3]
                        + "' and b.code ='" + strSqlParams[x][4].replace("'", "''")
                        + "'" + deptRelative);
                num++;
            }
        }
        return finalSql.toString();
    }

    /**
     * Runs the query from getCodeXMLValuesSql and emits one element per row, such as
     * <dept>Sales</dept>, with the item name passed through formatXMLString. When no SQL was
     * built, it returns an empty string.
     */
    protected String getCodeXMLValues(Connection conn, Hashtable tb, String deptCode)
    throws Exception {
        String sql = getCodeXMLValuesSql(conn, tb, deptCode);
        StringBuffer xmlResult = new StringBuffer();
        if (sql.length() > 0) {
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next())
                xmlResult.append("<" + rs.getString("fieldAlias").trim() + ">"
                        + formatXMLString(rs.getString("itemname")) + "</"
                        + rs.getString("fieldAlias").trim() + ">");
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }
        return xmlResult.toString();
    }

    /**
     * Binds the current values of theTable into its prepared operation SQL and executes it once.
     * Each field is bound at its own getUsingIndex position, and fields whose index is 0 are not
     * bound. The statement is closed in finally even when binding throws.
     */
    protected void updateUserData(Connection conn, TableObject theTable, Vector sysFields)
    throws Exception {

        PreparedStatement ps = conn.prepareStatement(theTable
                .getOperationSQL());
        Hashtable doneFieldNames = new Hashtable();
        TableField theField = null;
        try {
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);
            if ((!doneFieldNames.contains(theField.getFieldName())) &&
                    (theField.getUsingIndex() != 0)) {
                doneFieldNames.put(theField.getFieldName(), " ");
                // Type codes used throughout: 1 is bound as int, 256 as double, 64 as bytes, and
                // everything else as a string. An empty value becomes a typed NULL.
                switch (theField.getFieldType()) {
                case 1:
                    if (theField.isEmptyValue())
                        ps.setNull(theField.getUsingIndex(), Types.INTEGER);
                    else
                        ps.setInt(theField.getUsingIndex(), theField.toNumber());
                    break;
                case 256:
                    if (theField.isEmptyValue())
                        ps.setNull(theField.getUsingIndex(), Types.FLOAT);
                    else
                        ps.setDouble(theField.getUsingIndex(), theField
                                .toFloat());
                    break;
                case 64:
                    // Binary fields are bound only when getStatus() is 1; otherwise no parameter
                    // is set for them here.
                    if (theField.getStatus() == 1)
                        if (theField.isEmptyValue())
                            ps.setNull(theField.getUsingIndex(), Types.BLOB);
                        else
                            ps.setBytes(theField.getUsingIndex(), theField
                                    .getByteValue());
                    break;
                default:
                    // Date values are rewritten through formatTheDatetoString before the empty
                    // check, and are then sent as strings rather than as JDBC dates.
                    if (theField.isDate())
                        theField.setFieldValue(formatTheDatetoString(theField
                                .getFieldValue()));
                    if (theField.isEmptyValue()) {
                        if (theField.isDate()) {
                            ps.setNull(theField.getUsingIndex(), Types.DATE);
                        } else {
                            ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
                        }
                        break;
                    }
                    ps.setString(theField.getUsingIndex(), theField
                            .getFieldValue());
                }
            }
        }
        // System fields must all be bound. An empty one is accepted only when checkNull allows it;
        // otherwise the update fails with the table's business name and alias in the message.
        // Every system field that passes is appended to sysFields for the caller.
        for (int k = 0; k < theTable.sysLength(); k++) {
            theField = theTable.getSysField(k);
            if (!theField.isEmptyValue()) {
                if ((theField.getFieldType() != 1) &&
                        (theField.getFieldType() != 256)) {
                    ps.setString(theField.getUsingIndex(), theField
                            .getFieldValue());
                } else if (theField.getFieldType() == 1) {
                    ps.setInt(theField.getUsingIndex(), theField.toNumber());
                } else if (theField.getFieldType() == 256) {
                    ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                }
            } else
                 if (!checkNull(theField)) {
                    throw new Exception("表[" + theTable.getBusinessName() +
                            ",别名" + theTable.getAlias() + "]的系统字段[" +
                            theField.getCnFieldName() + "]未能赋值！");
                }

            if (sysFields != null)
                sysFields.add(theField);
        }

        ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Insert counterpart of updateUserData. Before binding, any empty field that has a non-blank
     * check string gets a value from generateValueByRule. That happens even for fields that are
     * not bound, so the generated value stays on the TableField for later use.
     */
    protected void addUserData(Connection conn, TableObject theTable, Vector sysFields)
    throws Exception {

        TableField theField = null;
        Hashtable doneFieldNames = new Hashtable();
        PreparedStatement ps = conn.prepareStatement(theTable
                .getOperationSQL());
        try {
        for (int k = 0; k < theTable.length(); k++) {
            theField = theTable.get(k);

            // Generation runs before the index check, so rule-based values such as generated keys
            // are produced in field order. Any rule that reads earlier fields sees their values as
            // already filled.
            if (theField.isEmptyValue())
                if (!theField.getCheckString().trim().equals(""))
                    theField.setFieldValue(generateValueByRule(conn, theTable,
                            theField));

            if ((doneFieldNames.contains(theField.getFieldName())) ||
                    (theField.getUsingIndex() == 0))
                continue;
            if (theField.getUsingIndex() == 0)
                continue;
            doneFieldNames.put(theField.getFieldName(), " ");
            switch (theField.getFieldType()) {
            case 1:
                if (!theField.isEmptyValue())
                    ps.setInt(theField.getUsingIndex(), theField.toNumber());
                else
                    ps.setNull(theField.getUsingIndex(), Types.INTEGER);
                break;
            case 256:
                if (!theField.isEmptyValue())
                    ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                else
                    ps.setNull(theField.getUsingIndex(), Types.FLOAT);
                break;
            case 64:
                if (theField.getStatus() == 1)
                    if (theField.isEmptyValue())
                        ps.setNull(theField.getUsingIndex(), Types.BLOB);
                    else
                        ps.setBytes(theField.getUsingIndex(), theField
                                .getByteValue());
                break;
            default:
                if (theField.isDate())
                    theField.setFieldValue(formatTheDatetoString(theField
                            .getFieldValue()));

                if (theField.isEmptyValue()) {
                    if (theField.isDate())
                        ps.setNull(theField.getUsingIndex(), Types.DATE);
                    else
                        ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
                } else
                    ps.setString(theField.getUsingIndex(), theField
                            .getFieldValue());
            }

        }

        // System fields get the same rule-based generation before the mandatory-value check, so a
        // rule can satisfy a required system field.
        for (int k = 0; k < theTable.sysLength(); k++) {
            theField = theTable.getSysField(k);
            if (theField.isEmptyValue())
                if (!theField.getCheckString().trim().equals(""))
                    theField.setFieldValue(generateValueByRule(conn, theTable,
                            theField));

            if (!theField.isEmptyValue()) {
                if ((theField.getFieldType() != 1) &&
                        (theField.getFieldType() != 256)) {
                    ps.setString(theField.getUsingIndex(), theField
                            .getFieldValue());
                } else if (theField.getFieldType() == 1) {
                    ps.setInt(theField.getUsingIndex(), theField.toNumber());
                } else if (theField.getFieldType() == 256) {
                    ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                }
            } else if (!checkNull(theField))
                throw new Exception("表[" + theTable.getBusinessName() +
                        "]的系统字段[" + theField.getCnFieldName() + "]未能赋值！");

            if (sysFields != null)
                sysFields.add(theField);
        }
        ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Derives a COUNT query. A query with neither UNION nor DISTINCT has its select list replaced.
     * For example, "select a.id,a.name from T a where a.x=1" becomes "select count(*) from T a
     * where a.x=1". Otherwise the whole query is wrapped as "select count(*) from (...) x".
     */
    protected String parseToCountSql(String sql) {
        StringBuffer sqlBuf = new StringBuffer();
        int pos = -1;
        boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
        boolean isDistinct = (pos = sql.toLowerCase().indexOf(" distinct ")) != -1;
        if (isNotIncUnion) {
            if (isDistinct) {
                sqlBuf.append("select count(*) from (").append(sql).append(") x");
            } else {
                sqlBuf.append(sql);
                // The query must contain a lowercase " from " with surrounding spaces. The text
                // before its first occurrence is dropped, so a subquery in the select list would
                // cut too early.
                sqlBuf.delete(0, sqlBuf.indexOf(" from "));
                sqlBuf.insert(0, "select count(*)");
            }
        } else {
            sqlBuf.append("select count(*) from (").append(sql).append(") x");
        }
        return sqlBuf.toString();
    }

    /**
     * Runs a list query for one template component and fills a ListResult. It optionally computes
     * column statistics and a total count, applies ordering and skips to the requested page. All
     * of this uses one Statement on the inherited conn. Timings and SQL are printed only when
     * isPrintSql() is set.
     */
    public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
        long startTime = System.currentTimeMillis();
        ListResult listResult = new ListResult();
        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String finalSql = null;
        StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
        Statement smt = conn.createStatement();
        ResultSet rs = null;
        ListObject listObject = paraObject.getListObject();
        listResult.setTemp_Id(listObject.getTemp_Id());
        listResult.setCurrentPage(paraObject.getCurrentPage());
        listResult.setPageSize(listObject.getPageSize());
        try {
            // statMethod is a bit mask: bit 2 requests per-column statistics and bit 1 requests a
            // record count. The paged list style (1) also forces the count.
            if ((listObject.getStatMethod() & 2) == 2) {
                doFieldStatistic(paraObject, sqlBuf.toString());
                if (paraObject.isPrintSql()) {
                    System.out.println("查询统计耗时:" + (System.currentTimeMillis() - startTime) +
                            "毫秒.");
                }
            }

            if ((paraObject.getListStyle() == 1) ||
                    ((listObject.getStatMethod() & 1) == 1)) {
                long countStart = System.currentTimeMillis();
                String cSql = null;

                // A count SQL supplied by the caller takes precedence; otherwise it is derived
                // from the query text.
                if (paraObject.getCountSql() == null)
                    cSql = parseToCountSql(paraObject.getQuerySql());
                else
                    cSql = paraObject.getCountSql();

                if (paraObject.isPrintSql()) {
                    System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                            "]部件[" + paraObject.getComponentName() +
                            "]计数统计执行的SQL为:" + cSql);
                }

                rs = smt.executeQuery(cSql);

                // All rows of the count result are summed, so a count query that returns one row
                // per group still gives a total. Rows whose first column cannot be read as int are
                // skipped.
                while (rs.next()) {
                    try {
                        totalRecords += rs.getInt(1);
                    } catch (Exception e) {}
                }

                if ((listObject.getStatMethod() & 1) == 1) {
                    doFieldCount(paraObject, totalRecords);
                }

                listResult.setTotalRecord(totalRecords);

                if (paraObject.getListStyle() == 1) {
                    if (paraObject.getPageSize() == 0) {
                        paraObject.setPageSize(12);
                    }
                    // Ceiling division: for example, 25 records at 12 per page gives 2 remainder
                    // 1, so 3 pages. Zero records still reports 1 page. A page size of 0 is
                    // replaced by 12 first, which avoids dividing by zero.
                    if (totalRecords % paraObject.getPageSize() == 0)
                        totalPages = totalRecords / paraObject.getPageSize();
                    else
                        totalPages = totalRecords / paraObject.getPageSize() +
                                1;
                    if (totalPages == 0) {
                        totalPages = 1;
                    }
                    listResult.setTotalPage(totalPages);
                }

                if (paraObject.isPrintSql()) {
                    System.out.println("计数统计耗时:" + (System.currentTimeMillis() - countStart) +
                            "毫秒.");
                }
            }

            String orderStr = null;

            // The alternative sort field overrides the template's order fields. The chosen string
            // is also passed to parseUnionAndOrder, because UNION queries need their ORDER BY
            // rewritten.
            if (!paraObject.getOtherSortField().equals("")) {
                orderStr = paraObject.getOtherSortField();
                sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
            } else if (!paraObject.getOrderFields().equals("")) {
                orderStr = paraObject.getOrderFields();
                sqlBuf.append(" order by ").append(paraObject.getOrderFields());
            }

            long queryStart = System.currentTimeMillis();
            finalSql = parseUnionAndOrder(sqlBuf.toString(), orderStr);
            if (paraObject.isPrintSql()) {
                System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                        "]部件[" + paraObject.getComponentName() +
                        "]查询执行的SQL为:" +
                        (finalSql == null ? sqlBuf.toString() : finalSql));
            }

            rs = smt.executeQuery(finalSql);

            if (paraObject.getPageSize() > 0) {
                // Paging is done by reading past earlier rows. For example, page 3 with size 12
                // calls next() up to 24 times. Running out of rows simply stops the loop, and
                // errors during skipping are printed and ignored.
                int skipRows = (paraObject.getCurrentPage() - 1) *
                        paraObject.getPageSize();
                try {
                    for (int i = 0; (i < skipRows) && (rs.next()); i++)
                        ;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // 设置分页值
            if (paraObject.getPageSize() == 0)
                paraObject.setPageSize(5000);
            // A page size of 0 means no paging was requested. It is raised to 5000 before the rows
            // are copied, so that value becomes the row limit handed to setQueryObjectValues.
            setQueryObjectValues(rs, listResult, paraObject);
            if (paraObject.isPrintSql()) {
                System.out.println("查询耗时:" + (System.currentTimeMillis() - queryStart) +
                        "毫秒.");
            }
        } catch (Exception ex) {
            // Any failure is logged with the SQL that was running and rethrown as a generic
            // exception, so the caller gets only the message and the detail is on standard output.
            ex.printStackTrace();
            System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                    "]部件[" + paraObject.getComponentName() +
                    "]查询出错,查询SQL为:" +
                    (finalSql == null ? sqlBuf.toString() : finalSql));
            throw new Exception("查询出错");
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        if (paraObject.isPrintSql()) {
            System.out.println("总计耗时:" + (System.currentTimeMillis() - startTime) +
                    "毫秒.");
            System.out.println();
        }
        return listResult;
    }

    /**
     * For every list column whose statMethod is exactly 2, sums that column over the base query
     * and stores the total in the query context under "$count_" plus the column position. Integer
     * columns (type 1) are stored as a Long, and float columns (256) as a BigDecimal with NULL
     * sums skipped.
     */
    protected void doUnionFieldStatistic(ListObjectPara paraObject, String baseSql)
    throws Exception {
        ListObject listObject = paraObject.getListObject();
        Statement smt = null;
        ResultSet rs = null;
        int poss = -1;
        for (int i = 0; i < listObject.length(); i++) {
            if (listObject.get(i).getStatMethod() == 2) {
                int type = -1;
                long lgValue = 0;
                BigDecimal bigValue = new BigDecimal(0);
                StringBuffer sqlBuf = new StringBuffer();
                String fnName = findStaticFieldName(listObject.get(i)
                        .getFieldAlias(), baseSql);
                // The column's own type code is selected as a literal "tp" so the loop knows how
                // to read the sum. The outer query refers to the column with dots turned into
                // underscores: for example, a.amt becomes sum(a_amt), so the inner select must
                // expose it under that name.
                sqlBuf.append("select ").append(listObject.get(i).getFieldType()).append(" as tp, sum(").append(fnName.replace('.', '_')).append(") as value from (").append(baseSql).append(") x");
                if (sqlBuf.length() != 0) {
                    smt = conn.createStatement();
                    rs = smt.executeQuery(sqlBuf.toString());
                    QueryListContext context = paraObject.getContext();
                    while (rs.next()) {
                        if (type == -1) {
                            type = rs.getInt("tp");
                        }
                        if (type == 1) {
                            lgValue = lgValue + rs.getLong("value");
                        } else if ((type == 256) &&
                                (rs.getBigDecimal("value") != null)) {
                            bigValue = bigValue.add(rs.getBigDecimal("value"));
                        }
                    }
                    if (type == 1) {
                        context.put("$count_" + i, new Long(lgValue));
                    } else if (type == 256) {
                        context.put("$count_" + i, bigValue);
                    }
                    ConnectionManager.close(rs);
                    ConnectionManager.close(smt);
                }
            }
        }
    }

    /**
     * Makes ORDER BY work on UNION queries, which can only sort by output columns. Queries without
     * UNION, or calls without an order string, are returned unchanged. Order fields missing from
     * the select lists are added to every select as a_1_x aliases, and each field in the ORDER BY
     * tail is then replaced by its alias.
     */
    private String parseUnionAndOrder(String sql, String orderStr) {
        if ((orderStr == null) || (sql.toLowerCase().indexOf(" union ") == -1)) {
            return sql;
        }
        int pos = sql.indexOf(" order by ");
        int pos1 = -1;
        // Strips sort directions and all whitespace, so "a.name desc, b.id" becomes "a.name,b.id"
        // before splitting into field names.
        String bareOrder = orderStr.replaceAll("(?i)\\s+(desc|asc)\\b|\\s", "");
        String orderFields[] = bareOrder.split(",");
        String orderAliases[] = new String[orderFields.length];
        StringBuffer selectPart = new StringBuffer(sql);
        if (pos != -1) {
            selectPart.delete(pos, selectPart.length());
        }
        // Removes the existing ORDER BY and then each WHERE clause up to the next UNION. What
        // remains is the select lists and FROM parts, which are searched for the order fields so
        // that a field named only in a condition does not count as selected.
        while ((pos = selectPart.indexOf(" where ")) != -1) {
            pos1 = selectPart.indexOf(" union ", pos);
            if (pos1 != -1) {
                selectPart.delete(pos, pos1);
            } else {
                selectPart.delete(pos, selectPart.length());
            }
        }
        for (int i = 0; i < orderFields.length; i++) {
            if (selectPart.indexOf(orderFields[i]) == -1) {
                orderStr = getOrderStr(orderFields[i]);
                orderAliases[i] = orderFields[i].replaceAll("\\.", "_1_");
                // The replacement is case-insensitive and applies to every "select " in the text,
                // so each UNION branch, including subselects, gains the same extra column. For
                // example, "select a.id" becomes "select a.name as a_1_name,a.id".
                sql = sql.replaceAll("(?i)select ", "select " + orderStr + ",");
            } else {
                // A field already in a select list is assumed to be exposed under its
                // dot-to-underscore alias: a.id becomes a_id.
                orderAliases[i] = orderFields[i].replace('.', '_');
            }
        }
        pos1 = -1;
        pos = sql.indexOf(" order by ");
        if (pos != -1) {
            StringBuffer newOrder = new StringBuffer(sql.substring(pos));
            for (int i = 0; i < orderFields.length; i++) {
                // Only the first occurrence of each field in the ORDER BY tail is replaced. For
                // example, " order by a.id desc" becomes " order by a_id desc".
                pos1 = newOrder.indexOf(orderFields[i]);
                newOrder.replace(pos1, pos1 + orderFields[i].length(), orderAliases[i]);
            }
            return sql.substring(0, pos) + newOrder;
        }
        return sql;
    }

    /**
     * Turns a qualified name into a select item with a _1_ alias. For example, "a.name" becomes
     * "a.name as a_1_name", and a comma-separated list is converted item by item.
     */
    private String getOrderStr(String orderStr) {
        if (orderStr.indexOf(",") == -1) {
            return orderStr + " as " + orderStr.replaceAll("\\.", "_1_");
        }
        String temp[] = orderStr.split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < temp.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(temp[i]).append(" as ").append(temp[i].replaceAll("\\.",
                    "_1_"));
        }
        return sb.toString();
    }

    /**
     * Always false here, so no column is treated as a CLOB for this database.
     */
    protected boolean isClob(String fieldType) {
        return false;
    }

    /**
     * Reads the column as a plain string and returns an empty string on any read error.
     */
    protected String getClobValue(ResultSet rs, int index) {

        try {
            return rs.getString(index);
        } catch (Exception e) {
            return "";
        }
    }

    protected String getClobValue(ResultSet rs, String fieldName) {

        try {
            return rs.getString(fieldName);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Returns an open ResultSet positioned just before the first row of the requested page, and
     * fills the pagination's total record and page counts. On success the caller owns both the
     * result set and its Statement and must close them; on failure both are closed before the
     * exception is rethrown.
     */
    public ResultSet makeQuery(Pagination pagination) throws Exception {

        int totalRecords = 0;
        int totalPages = 0;
        int startPos = 0;
        String sql = pagination.getQuerySql();
        Statement smt = conn.createStatement();
        ResultSet rs = null;
        // The count query keeps everything from the first " from " onward. For example, "select
        // a,b from T where x=1" becomes "select count(*)  from T where x=1".
        sql = sql.substring(sql.indexOf(" from "), sql.length());
        sql = "select count(*) " + sql;
        try {
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                try {
                    totalRecords = rs.getInt(1);
                    pagination.setTotalRecord(totalRecords);
                } catch (Exception e) {
                }
            }
            // Page size must not be 0 here, because it is used as a divisor. Example: 30 records
            // at 10 per page gives exactly 3 pages.
            if (totalRecords % pagination.getPageSize() == 0)
                totalPages = totalRecords / pagination.getPageSize();
            else
                totalPages = totalRecords / pagination.getPageSize() + 1;
            if (totalPages <= 0)
                totalPages = 1;
            pagination.setTotalPage(totalPages);
            sql = pagination.getQuerySql();
            if (!pagination.getOrderFields().equals("")) {
                sql += " order by " + pagination.getOrderFields();
            }

            rs = smt.executeQuery(sql);

            // A page size of -1 means all rows are wanted, so nothing is skipped.
            if (pagination.getPageSize() != -1) {
                int skipRows = (pagination.getCurrentPage() - 1) *
                        pagination.getPageSize();

                try {
                    for (int i = 0; (i < skipRows) && (rs.next()); i++) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return rs;
        } catch (Exception ex) {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            throw new Exception(ex);
        }

    }

    /**
     *  通过字段表别名表中的ID删除数据逻辑
     *
     * @param   fieldAlias 字段别名: A.ID
     * @param   ids  要删除的ID列来,如果字段类型非数字，则ID也应加'（单引号）
     * @return  state  =0 删除成功 =-1 删除失败.
     */
    public int delDataByFieldAlias(String fieldAlias, String ids) {
        // Returns 0 without touching the database when ids is blank. It returns -1 when the alias
        // has no dot, when the key part is not a plain identifier, or when the alias maps to no
        // table.
        int state = 0;
        String tableName = null;
        String pkField = null;
        String alias = null;
        String sql = null;
        PreparedStatement ps = null;
        int pos = fieldAlias.indexOf(".");
        String arrDelIds[] = null;
        if (StringTools.isBlankStr(ids))
            return 0;
        if (pos == -1) {
            return -1;
        }
        alias = fieldAlias.substring(0, pos);
        pkField = fieldAlias.substring(pos + 1);
        // Only the column name is written into the SQL text; the table name comes from
        // ObjectCache. Each id value is bound as a parameter.
        if (!isColumnName(pkField))
            return -1;
        String tempConfig = (template != null ? template.getTempConfig() : null);
        tableName = ObjectCache.getInstance(tempConfig, null).getTableNameByAlias(alias);
        if (tableName == null)
            return -1;

        sql = "delete from " + tableName + " where " + pkField + "=?";
        arrDelIds = ids.split(",");
        try {
            // Every id is deleted inside one transaction. Any failure, such as a non-numeric
            // unquoted id like " 2" with a leading space, rolls back all deletions and makes the
            // method return -1. Auto-commit is restored in finally in both cases.
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < arrDelIds.length; i++) {
                // A value wrapped in single quotes is bound as a string without the quotes, and
                // anything else is parsed as an int. For example, "'A1','B2'" deletes keys A1 and
                // B2, while "1,2" deletes 1 and 2.
                if (arrDelIds[i].startsWith("'") && arrDelIds[i].endsWith("'"))
                    ps.setString(1,
                            arrDelIds[i].substring(1, arrDelIds[i].length() - 1));
                else
                    ps.setInt(1, Integer.parseInt(arrDelIds[i]));
                ps.execute();
            }

            conn.commit();
            ConnectionManager.setAutoCommit(conn, true);

        } catch (Exception ex) {
            state = -1;
            ex.printStackTrace();
            ConnectionManager.rollback(conn);

        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.setAutoCommit(conn, true);
        }
        return state;
    }

    /**
     * Accepts only non-empty names made entirely of Java identifier characters. For example, "ID"
     * and "user_id" pass, while "ID;x" and "a.b" fail.
     */
    private static boolean isColumnName(String name) {
        if (name == null || name.length() == 0)
            return false;
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     *
     * 保存不定项的开发数据
     *
     * @param systemFields  系统默认字段，可以为空
     * @param sequence: 序号字段，可以为数字也可以为字符型
     * @param fields: 不定项的字段和所输入的数据组合。如 name,sex,n1,n2 (n1,n2为不定项字段，name,sex 为固定项可以用)
     * @throws Exception
     */
    public void postUnfixedTableData(UnfixedField systemFields[],
            UnfixedField sequence, UnfixedField fields[]) throws Exception {
        // Each line index is one grid row, and the number of rows is taken from the sequence
        // field. A row whose sequence value is non-blank is updated in place. A row with a blank
        // sequence gets a new key and is inserted, unless every field on that row is empty.
        boolean isHaveUpload = isIncludeUnfixUpload(fields);
        PreparedStatement psAdd = null;
        PreparedStatement updatePs = null;
        PreparedStatement uploadPs = null;
        String tempConfig = (template != null ? template.getTempConfig() : null);
        ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
        String addSql = null;
        String updateSql = null;
        int pos = sequence.getFieldAlias().indexOf(".");
        String alias = null;
        String tableName = null;
        int lines = sequence.valuesLength();
        if (lines==0)
            return;
        IntegerSequence ints = null;
        if (pos == -1)
            throw new Exception("非法的字段别名["+sequence.getFieldAlias()+"]");
        alias = sequence.getFieldAlias().substring(0, pos);
        tableName = cache.getTableNameByAlias(alias);
        if (tableName==null)
            throw new Exception("未定义表别名["+alias+"]对应的数据库表");
        // Integer sequences draw new keys from the cached IntegerSequence for the table and
        // column. Other types get no sequence object, and addUnfixData uses a GUID for type 2.
        if (sequence.getFieldType() == 1)
            ints = cache.getIntegerSequence(tableName, sequence.getFieldName());
        try {
        for (int i=0;i<lines;i++) {
            if (!StringTools.isBlankStr(sequence.getValue(i))) {
                // The plain-field UPDATE is the same for every row, so it is built and prepared
                // once, on the first row that needs it. An empty SQL means no updatable fields,
                // and then the plain update is skipped.
                if (updateSql==null){
                    updateSql = getUnfixedTableUpdateSql(systemFields, sequence, fields,tableName);
                    if (!StringTools.isBlankStr(updateSql))
                        updatePs = conn.prepareStatement(updateSql);
                }
                if (updatePs!=null)
                    updateUnfixData(updatePs,systemFields, sequence, fields, i,2);
                if (isHaveUpload) {
                    // The file-upload UPDATE is rebuilt for each row, because its SET list holds
                    // only the file fields that have a value on that row. The previous statement
                    // is closed before the new one is prepared.
                    String sqlUpload = getUnfixedTableUploadUpdateSql(systemFields, sequence,fields,tableName,i);
                    if (!StringTools.isBlankStr(sqlUpload)) {
                        ConnectionManager.close(uploadPs);
                        uploadPs = conn.prepareStatement(sqlUpload);
                        if (uploadPs!=null)
                            updateUnfixData(uploadPs, systemFields, sequence, fields, i,3);
                    }
                }

            } else {
                if (!isUnfixLineAllEmpty(fields,i)) {
                    if (addSql==null) {
                        addSql = getUnfixedTableAddSql(systemFields, sequence, fields,tableName);
                        psAdd = conn.prepareStatement(addSql);
                    }
                    addUnfixData(psAdd,systemFields, sequence, fields,ints, i);
                }
            }
        }
        } finally {
            ConnectionManager.close(updatePs);
            ConnectionManager.close(uploadPs);
            ConnectionManager.close(psAdd);
        }
    }

    /**
     * Binds one grid row into an UPDATE. Mode 2 binds non-file, non-extended fields; mode 3 binds
     * non-empty file fields, each followed by its related field. The order matches the SET list
     * built by the matching SQL builder. When no field qualifies, nothing is executed.
     */
    private void updateUnfixData(PreparedStatement ps,UnfixedField systemFields[],UnfixedField sequence,
                                 UnfixedField fields[],int index,int type) throws Exception {
        int fIndex = 0;
        int x = 0;
        for (int i=0;i<fields.length;i++) {
            if (type==2) {
                if (!((fields[i].getFormControlType() == ControlStyle.TYPE_FILE)||
                    fields[i].isExtendField())) {
                    setStatementValue(ps,fields[i],++fIndex,index);
                    x++;
                }
            } else if (type==3){
                if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
                    if (!fields[i].isEmptyValue(index)) {
                        setStatementValue(ps,fields[i],++fIndex,index);
                        if (fields[i].getRelatedField()!=null)
                            setStatementValue(ps,fields[i].getRelatedField(),++fIndex,index);
                        x++;
                    }
                }
            }
        }
        if (x==0)
           return;
        // After the SET values come the system fields, always taken from value index 0 so that
        // every row shares them, and finally the row's sequence value. This is the order of the
        // WHERE clause built by the SQL helpers.
        if (systemFields!=null) {
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps,systemFields[i], ++fIndex,0);
            }
        }
        ++fIndex;
        setStatementValue(ps,sequence,fIndex,index);
        ps.execute();

    }

    /**
     * Binds one grid row in the column order of getUnfixedTableAddSql: system fields from value
     * index 0, then a newly generated key, then every field, including file and extended ones,
     * from the row. Only integer (1) and string (2) sequences are allowed.
     */
    private void addUnfixData(PreparedStatement ps , UnfixedField systemFields[],UnfixedField sequence,
                                 UnfixedField fields[], IntegerSequence ints,int index) throws Exception{
        int fIndex = 0;
        if (systemFields!=null) {
            for (int i = 0; i < systemFields.length; i++) {
                setStatementValue(ps,systemFields[i], ++fIndex,0);
            }
        }
        if (sequence.getFieldType()==1) {
            ps.setInt(++fIndex, ints.getNextId(this));
        } else if (sequence.getFieldType()==2) {
            ps.setString(++fIndex, new GUID().toString());
        } else
            throw new Exception("序号字段只能是整数或字符型");
        for (int i=0;i<fields.length;i++) {
            setStatementValue(ps,fields[i], ++fIndex, index);
        }
        ps.execute();
    }

    /**
     * Binds one row's value for a field by type code. Codes 1 and 256 strip thousands separators
     * first, so "1,234" becomes 1234. Dates (8) and timestamps (128) are sent as formatted
     * strings, and binary (64) as bytes. Any other code binds nothing.
     */
    private void setStatementValue(PreparedStatement ps,UnfixedField field , int fIndex , int lineIndex) throws Exception{
        switch(field.getFieldType()) {
            case 1:
                if (field.isEmptyValue(lineIndex))
                    ps.setNull(fIndex, Types.INTEGER);
                else
                    ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex).replaceAll(",", "")));
                break;
            case 2:
                if (field.isEmptyValue(lineIndex)) {
                    ps.setNull(fIndex,Types.CHAR);
                }else
                    ps.setString(fIndex,field.getValue(lineIndex));
                break;
            case 8:
                if (field.isEmptyValue(lineIndex)) {
                    ps.setNull(fIndex,Types.DATE);
                } else
                    ps.setString(fIndex,formatTheDatetoString(field.getValue(lineIndex)));
                break;
            case 64:
                if (field.isEmptyValue(lineIndex))
                    ps.setNull(fIndex,Types.BLOB);
                else   {
                    ps.setBytes(fIndex,field.getBytesValue(lineIndex));
                }
                break;
            case 128:
                if (field.isEmptyValue(lineIndex))
                    ps.setNull(fIndex,Types.TIMESTAMP);
                else
                    ps.setString(fIndex,formatTheDatetoString(field.getValue(lineIndex)));
                break;
            case 256:
                if (field.isEmptyValue(lineIndex))
                    ps.setNull(fIndex, Types.CHAR);
                else
                    ps.setDouble(fIndex, Double.valueOf(field.getValue(lineIndex).replaceAll(",","")));
                break;
        }
    }

    /**
     * Example: fields name and sex, system field deptcode and sequence seq give "Update T set
     * name=?,sex=? where deptcode=? and seq=?". File and extended fields are left out, and the
     * result is an empty string when no field remains.
     */
    private String getUnfixedTableUpdateSql(UnfixedField system[], UnfixedField sequence, UnfixedField fields[],String tableName)
    throws Exception {
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getFormControlType() != ControlStyle.TYPE_FILE)&&
                !fields[i].isExtendField()){
                if (sql.length() > 0)
                    sql.append(",");
                sql.append(fields[i].getFieldName()).append("=?");
            }
        }
        if (sql.length()>0){
            if (system!=null) {
                sql.append(" where ");
                for (int i = 0; i<system.length;i++) {
                    if (i>0)
                        sql.append(" and ");
                    sql.append(system[i].getFieldName()).append("=?");
                }
            }
            if (sql.indexOf(" where ")!=-1)
                sql.append(" and ");
            else
               sql.append(" where ");
            sql.append(sequence.getFieldName()).append("=?");
        }
        if (sql.length()>0)
            sql.insert(0,"Update "+tableName+" set ");
        return sql.toString();
    }

    /**
     * Same shape as the plain update, but the SET list holds only file fields that are non-empty
     * on the given line, each followed by its related field when one exists. For example: "Update
     * T set doc=?,docname=? where seq=?".
     */
    private String getUnfixedTableUploadUpdateSql(UnfixedField system[], UnfixedField sequence, UnfixedField fields[],
                                            String tableName,int line)
    throws Exception {
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getFormControlType() == ControlStyle.TYPE_FILE)&&
                !(fields[i].isEmptyValue(line))){
                if (sql.length() > 0)
                    sql.append(",");
                sql.append(fields[i].getFieldName()).append("=?");
                if (fields[i].getRelatedField()!=null) {
                    sql.append(",");
                    sql.append(fields[i].getRelatedField().getFieldName()).append("=?");
                }
            }
        }
        if (sql.length()>0){
            if (system!=null) {
                sql.append(" where ");
                for (int i = 0; i<system.length;i++) {
                    if (i>0)
                        sql.append(" and ");
                    sql.append(system[i].getFieldName()).append("=?");
                }
            }
            if (sql.indexOf(" where ")!=-1)
                sql.append(" and ");
            else
                sql.append(" where ");
            sql.append(sequence.getFieldName()).append("=?");
        }
        if (sql.length()>0)
            sql.insert(0,"Update "+tableName+" set ");
        return sql.toString();
    }

    /**
     * Example: system fields a and b, sequence s and field x give "Insert into T(a,b,s,x)
     * values(?,?,?,?)". fieldCount counts every listed column, so there is one placeholder per
     * column.
     */
    private String getUnfixedTableAddSql(UnfixedField system[], UnfixedField sequence, UnfixedField fields[],String tableName)
    throws Exception {
        StringBuffer sql = new StringBuffer();
        int fieldCount=0;
        sql.append("Insert into ").append(tableName).append("(");
        if (system!=null) {
            for (int i = 0; i<system.length;i++) {
                if (i>0)
                    sql.append(",");
                sql.append(system[i].getFieldName());
                fieldCount++;
            }
            sql.append(",").append(sequence.getFieldName());
            fieldCount++;
        } else {
            sql.append(sequence.getFieldName());
            fieldCount++;
        }
        for (int i=0;i<fields.length;i++) {
            sql.append(",").append(fields[i].getFieldName());
            fieldCount++;
        }
        // Java evaluates the receiver chain before the argument, so sql.length() already includes
        // the repeated "?," text and deleteCharAt drops its trailing comma.
        sql.append(") values(").append(StringTools.repeatString("?,",fieldCount)).deleteCharAt(sql.length()-1);
        sql.append(")");
        return sql.toString();
    }


    /**
     * Prepends the max-plus-one select to the caller's buffer, changing that buffer. For example,
     * " from T where k=1" becomes "select isNull(max(ID),0)+1 as ID from T where k=1", and isNull
     * makes an empty table start at 1.
     */
    public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
        return subfixSql.insert(0, "select isNull(max(" +
                                fieldName +
                                "),0)+1 as " +
                                fieldName).toString();
    }

    protected String getUniqueRecordSql(UniqueFieldBean bean) {
        // For string fields (type 2) the stored value is compared after trim, so padded column
        // values still match the bound value.
        if (bean.getFieldType()==2)
            return "Select count(*) from "+bean.getTableName()+" where trim("+bean.getFieldName()+")=?";
        return  "Select count(*) from "+bean.getTableName()+" where "+bean.getFieldName()+"=?";
    }

    /**
     * Inserts or updates the stamp file for a guid. When a row exists, the new description is
     * appended to the stored memo unless the memo already contains it. For example, memo "sign"
     * and description "seal" give "sign,seal".
     */
    public void saveElecStampData(String guid,byte fileContent[],String description) throws Exception {
        String sql = "Select guid,Memo from ElecStampData_sys where guid=?";
        PreparedStatement query = conn.prepareStatement(sql);
        query.setString(1,guid);
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            String memo = rs.getString("Memo");
            if (memo!=null && !memo.equals("")) {
                if (memo.indexOf(description)==-1)
                    description = memo+","+description;
            }
            sql = "Update ElecStampData_sys set FileContent=?,Memo=? where guid=?";
        } else {
            // The UPDATE and INSERT list their parameters in the same order (content, memo, guid),
            // so one set of bindings below serves both statements.
            sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(?,?,?)";
        }
        ConnectionManager.close(rs);
        ConnectionManager.close(query);
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setBytes(1,fileContent);
        ps.setString(2,description);
        ps.setString(3,guid);
        ps.execute();
        ConnectionManager.close(ps);
    }
}
