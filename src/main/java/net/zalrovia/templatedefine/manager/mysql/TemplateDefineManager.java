/*
 * Stores and loads template definitions in MySQL through the inherited connection conn, which
 * these methods use but never close. Template rows live in TemplateDefine_sys, their field rows in
 * TemplateFieldDefine_sys, field permissions in TemplateCompile_sys and HTML units in
 * HtmlUnit_sys. makeTemplateParser builds a parser subclass from one template row. addAction,
 * updateAction and deleteAction each run one prepared statement per CRLF-separated line on the
 * connection passed to them. makeAssisInputXml builds a UNION query, and queryAssisInputXml runs
 * it to emit xml tags, recording each URL in the caller's variables map so that a repeated file is
 * emitted only once.
 */
package net.zalrovia.templatedefine.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.gartania.engine.CommonSqlParser;
import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.compile.I_HtmlUnitScan;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.ExecuteTemplateParser;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.MixedEditTemplateParser;
import net.zalrovia.templatedefine.eo.QueryTemplateParser;
import net.zalrovia.templatedefine.eo.StatisTemplateParser;
import net.zalrovia.templatedefine.eo.ViewTemplateParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateDefineManager extends net.zalrovia.templatedefine.manager.TemplateDefineManager {
    /**
     * Read once when the class is loaded, so a later change to the configured encoding does not
     * reach savePageTemplate. Bytes saved with it must be decoded with the same charset when they
     * are read back.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

    public TemplateDefineManager() {
    }

    /**
     * Writes htmlContent as bytes in saveEncoding into the HtmlContent column of the matching
     * template row. A null htmlContent fails with NullPointerException in getBytes, and an unknown
     * encoding fails with UnsupportedEncodingException. Either exception propagates, and only the
     * statement is closed.
     */
    public void savePageTemplate(int temp_Id, String htmlContent) throws Exception {
        PreparedStatement ps = null;

        String sql = new StringBuilder("update TemplateDefine_sys set HtmlContent=? where Temp_Id=").append(temp_Id).toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setBytes(1, htmlContent.getBytes(saveEncoding));
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Returns null when no row matches or when any step throws, because the exception is only
     * printed. An AccessMethod starting with a letter other than q, e, v, s, f, m or r leaves
     * parser null, so the first setter throws NullPointerException and null is returned. The same
     * happens for an empty AccessMethod, through StringIndexOutOfBoundsException from charAt(0).
     */
    public A_TemplateParser makeTemplateParser(int temp_Id) {
        A_TemplateParser parser = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        char accessmethod = ' ';

        try {
            smt = conn.createStatement();
            sql = new StringBuilder("select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin,BindingMode from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                // JDBC matches column labels without regard to case, so the lowercase label still
                // reads the AccessMethod column. Only the first character chooses the parser
                // class, while the full string is stored at the setAccessMethod call below.
                accessmethod = rs.getString("accessmethod").charAt(0);
                if ('q' == accessmethod) {
                    parser = new QueryTemplateParser();
                } else if ('e' == accessmethod) {
                    parser = new EditTemplateParser();
                } else if ('v' == accessmethod) {
                    parser = new ViewTemplateParser();
                } else if ('s' == accessmethod) {
                    parser = new StatisTemplateParser();
                } else if ('f' == accessmethod) {
                    parser = new FrameTemplateParser();
                } else if ('m' == accessmethod) {
                    parser = new MixedEditTemplateParser();
                } else if ('r' == accessmethod) {
                    parser = new ExecuteTemplateParser();
                }

                // HtmlContent is read as a Blob and turned into text by Tools.readFromBlob. The
                // columns wrapped in StringTools.ifNull go through it, while AccessCondition,
                // SubmitTarget, Formular, appName and RoleId are passed exactly as returned,
                // possibly null.
                parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
                parser.setTemplateName(rs.getString("TemplateName"));
                parser.setTemp_Id(rs.getInt("Temp_Id"));
                parser.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
                parser.setAddDataRetrRule(StringTools.ifNull(rs.getString("AddDataRetrRule")));
                parser.setAccessMethod(rs.getString("AccessMethod"));
                parser.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));
                parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
                parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
                parser.setAccessCondition(rs.getString("AccessCondition"));
                // The isEntrance column feeds the mobile-template flag. getInt returns 0 for SQL
                // NULL, and the same holds for isNeedLogin.
                parser.setMobileTemplate(rs.getInt("isEntrance"));
                parser.setSubmitTarget(rs.getString("SubmitTarget"));
                parser.setFormular(rs.getString("Formular"));
                parser.setAppName(rs.getString("appName"));
                parser.setRoleId(rs.getString("RoleId"));
                parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
                // Binding is on only when BindingMode is exactly 1. Any other value, including
                // NULL, which getInt reads as 0, turns it off.
                parser.setDataBinding((rs.getInt("BindingMode") == 1) ? true : false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        return parser;
    }

    /**
     * Inserts one field row per line of addString. Each line holds comma-separated values: index 0
     * is ignored, indexes 1 to 15 fill FieldAlias through IsCodeItem, and index 16 fills
     * PrintCell, with temp_Id bound as parameter 16. A line with fewer than 17 parts throws
     * ArrayIndexOutOfBoundsException. Rows inserted for earlier lines are not undone here.
     */
    protected void addAction(Connection conn, String addString, int temp_Id)
            throws Exception {
        String sql = null;
        PreparedStatement stmt = null;
        int j = 0;
        // The split is only on the exact "\r\n" pair, so records separated by a bare "\n" stay in
        // one line. An empty addString yields one empty line, whose parts[1] is out of bounds.
        String[] addArrValue = addString.split("\r\n");
        try {
            // Id is max(Id)+1 within the same Temp_Id, computed by the INSERT ... SELECT itself.
            // Because an aggregate without GROUP BY always returns one row, a template with no
            // fields still gets a row, with Id IfNull(NULL,0)+1 = 1. If the template's current
            // maximum is 7, the new row gets 8.
            sql = new StringBuilder("Insert into TemplateFieldDefine_sys (Id,FieldAlias,DisChinaName,Field_Id, FormCtrlName, FormCtrlType, Operator, DisplayStyle,").append("UseMethod, AssisAlias, IsMustInput, IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell").append(") select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from TemplateFieldDefine_sys where temp_Id=").append(temp_Id).toString();
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < addArrValue.length; i++) {
                // The limit of 17 keeps any commas after the sixteenth one inside PrintCell. For
                // example, "x,a,b,5,c,text,=,s,2,,,e,,,,,A1,B1" gives PrintCell "A1,B1".
                String[] parts = addArrValue[i].split(",", 17);
                j = 0;
                j++;
                stmt.setString(1, parts[j]);
                j++;
                stmt.setString(2, parts[j]);
                j++;
                stmt.setInt(3, Integer.parseInt(parts[j]));
                j++;
                stmt.setString(4, parts[j]);
                j++;
                stmt.setString(5, parts[j]);
                j++;
                stmt.setString(6, parts[j]);
                j++;
                stmt.setString(7, parts[j]);
                j++;
                stmt.setString(8, parts[j]);
                j++;
                stmt.setString(9, parts[j]);
                j++;
                // An empty IsMustInput binds 0. Any other non-numeric text throws
                // NumberFormatException, and the same rule holds for IsParameter, Add_Field_Id and
                // IsCodeItem below. Field_Id has no empty case and must always be numeric.
                if (parts[j].equalsIgnoreCase("")) {
                    stmt.setInt(10, 0);
                } else {
                    stmt.setInt(10, Integer.parseInt(parts[j]));
                }
                j++;
                if (parts[j].equalsIgnoreCase("")) {
                    stmt.setInt(11, 0);
                } else {
                    stmt.setInt(11, Integer.parseInt(parts[j]));
                }

                j++;
                stmt.setString(12, parts[j]);
                j++;
                stmt.setString(13, parts[j]);
                j++;
                if (parts[j].equalsIgnoreCase("")) {
                    stmt.setInt(14, 0);
                } else {
                    stmt.setInt(14, Integer.parseInt(parts[j]));
                }
                j++;
                if (parts[j].equalsIgnoreCase("")) { //增州列是否是代码项字段
                    stmt.setInt(15, 0);
                } else {
                    stmt.setInt(15, Integer.parseInt(parts[j]));
                }
                stmt.setInt(16, temp_Id);

                j++;
                stmt.setString(17, parts[j]);

                stmt.execute();
            }
        } catch (Exception ex) {
            // Only the message is kept, so callers lose the original exception type and stack
            // trace. A NullPointerException with no message becomes an Exception whose message is
            // null.
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);
        }
    }

    /**
     * Uses the same 17-part line layout as addAction, except that index 0 is the row Id placed in
     * the WHERE clause. PrintCell moves to parameter 16 and Id to parameter 17. A line whose Id
     * belongs to another template updates nothing and raises no error.
     */
    protected void updateAction(Connection conn, String updateString, int temp_Id)
            throws Exception {
        String sql = null;
        String[] updateArrValue = updateString.split("\r\n");
        PreparedStatement stmt = null;
        int j = 0;
        try {
            // The Temp_Id condition limits every update to rows of this template, even when the
            // incoming Id is wrong.
            sql = new StringBuilder("update TemplateFieldDefine_sys set FieldAlias=?,DisChinaName=?,Field_Id=?,").append("FormCtrlName=?,FormCtrlType=?,Operator=?,DisplayStyle=?,UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,").append("Example=?,Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? ").append("where Id=? and Temp_Id = ").append(temp_Id).toString();
            stmt = conn.prepareStatement(sql);

            for (int i = 0; i < updateArrValue.length; i++) {
                String[] parts = updateArrValue[i].split(",", 17);
                j = 0;
                j++;
                stmt.setString(1, parts[j]);
                j++;
                stmt.setString(2, parts[j]);
                j++;
                stmt.setInt(3, Integer.parseInt(parts[j]));
                j++;
                stmt.setString(4, parts[j]);
                j++;
                stmt.setString(5, parts[j]);
                j++;
                stmt.setString(6, parts[j]);
                j++;
                stmt.setString(7, parts[j]);
                j++;
                stmt.setString(8, parts[j]);
                j++;
                stmt.setString(9, parts[j]);
                j++;
                if ("".equalsIgnoreCase(parts[j])) {
                    stmt.setInt(10, 0);
                } else {
                    stmt.setInt(10, Integer.parseInt(parts[j]));
                }
                j++;
                if ("".equalsIgnoreCase(parts[j])) {
                    stmt.setInt(11, 0);
                } else {
                    stmt.setInt(11, Integer.parseInt(parts[j]));
                }
                j++;
                stmt.setString(12, parts[j]);
                j++;
                stmt.setString(13, parts[j]);
                j++;
                if (parts[j].equalsIgnoreCase("")) {
                    stmt.setInt(14, 0);
                } else {
                    stmt.setInt(14, Integer.parseInt(parts[j]));
                }

                j++;

                if (parts[j].equalsIgnoreCase("")) { //增州列是否是代码项字段
                    stmt.setInt(15, 0);
                } else {
                    stmt.setInt(15, Integer.parseInt(parts[j]));
                }

                j++;
                stmt.setString(16, parts[j]);

                // parts[0] is parsed only after all other values are bound. A non-numeric Id
                // therefore fails after fifteen columns were bound, but before execute, so that
                // line changes nothing.
                stmt.setInt(17, Integer.parseInt(parts[0]));
                stmt.execute();
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);
        }
    }

    /**
     * Each CRLF-separated line must be a bare integer Id. A blank or non-numeric line stops the
     * loop with NumberFormatException after the earlier deletes have already run. Ids from another
     * template match nothing because of the Temp_Id condition.
     */
    protected void deleteAction(Connection conn, String deleteString, int temp_Id)
            throws Exception {
        PreparedStatement stmt = null;
        String sql = null;
        int j = 0;
        String[] deleteArrValue = deleteString.split("\r\n");
        try {
            sql = new StringBuilder("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).append(" and Id=?").toString();
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < deleteArrValue.length; i++) {
                stmt.setInt(1, Integer.parseInt(deleteArrValue[i]));
                stmt.execute();
                j++;
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);

        }
    }

    /**
     * The inner join drops field rows without a matching usertablefield_sys entry or with b.id <=
     * 0. Only UseMethod 2 or 3 is kept, and file, hidden and NULL control types are excluded,
     * since MySQL isNull(x)=0 means not null. Rows come ordered by DisplayOrder, then Id.
     */
    protected String getMakeValidInputScriptSql(int temp_Id) {
        return new StringBuilder("select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem,a.PrintCell,b.FieldType from ").append("TemplateFieldDefine_sys a,").append("usertablefield_sys b where a.Field_Id = b.id and ").append("b.id>0 and (a.UseMethod='2' or a.UseMethod='3') ").append("and a.FormCtrltype<>'file' and a.FormCtrltype <>'hidden' ").append("and isNull(a.FormCtrltype)=0 ").append("and a.Temp_Id=").append(temp_Id).append(" order by a.DisplayOrder, a.Id").toString();
    }

    /**
     * The literal "NONE" clears ComponentDefine to an empty string, and any other value is stored
     * as given. A null componentValus fails at equals and is rethrown through the message-only
     * wrapper.
     */
    protected void saveComponentDefine(Connection conn, String componentValus,
                                       int temp_Id) throws Exception {
        PreparedStatement ps = null;
        String sql = new StringBuilder("update TemplateDefine_sys set ComponentDefine=? where Temp_Id=").append(temp_Id).toString();
        try {
            ps = conn.prepareStatement(sql);
            if (componentValus.equals("NONE")) {
                ps.setString(1, "");
            } else {
                ps.setString(1, componentValus);
            }

            ps.execute();
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Resets a template in two statements. The first deletes all its field rows, and the second
     * nulls HtmlContent and CompileContent, empties the rules and sets Status and ItemTypePosition
     * to 0. It returns 0 on success and -1 on any exception. If the update fails, the field rows
     * are already deleted.
     */
    public int removeTemplateDefine(int temp_Id) {
        String sql = null;
        PreparedStatement ps = null;
        int stateCode = 0;
        try {
            sql = new StringBuilder("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).toString();
            ps = conn.prepareStatement(sql);
            ps.execute();
            // The first statement is closed here because ps is reassigned next, and the finally
            // block closes only the last one.
            ConnectionManager.close(ps);
            sql = new StringBuilder("update TemplateDefine_sys set HtmlContent=?,CompileContent=?,DataRetrRule='',ComponentDefine='',AddDataRetrRule='',Status=0,ItemTypePosition=0 where Temp_Id = ").append(temp_Id).toString();
            ps = conn.prepareStatement(sql);
            ps.setNull(1, Types.BLOB);
            ps.setNull(2, Types.BLOB);
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    public String makeAssisInputXml(int temp_Id, String contextPath, HashMap variables) {
        String strTablealias = "";
        String strTableName = "";
        String sqlForUnion = "";
        String strContextPath = contextPath.endsWith("/") ? contextPath.trim().substring(0, contextPath.trim().length() - 1) : contextPath.trim();
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        ArrayList existElement = new ArrayList();

        try {
            smt = conn.createStatement();
            // Finds each assist-input registration whose alias equals the part of a field's
            // AssisAlias before the first dot. For AssisAlias "dept.code", instr returns 5 and
            // substring(…,1,4) gives "dept". Only non-hidden, non-file, non-NULL control types
            // count.
            sql = new StringBuilder("SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b where isNull(b.AssisAlias)=0 AND b.Temp_Id = ").append(temp_Id).append(" AND b.FormCtrltype <> 'hidden' AND ").append("b.FormCtrltype <> 'file' and isNull(b.FormCtrltype)=0 and  ").append("a.alias = substring(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)").toString();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                strTablealias = rs.getString(2);
                // Skips a NULL alias and any alias already seen. When one alias is registered with
                // two table names, only the first row returned is used.
                if (rs.wasNull() || existElement.contains(strTablealias)) {
                    continue;
                }
                existElement.add(strTablealias);

                strTableName = rs.getString(1);

                // Rows with a NULL or blank table name or a blank alias are recorded in
                // existElement but add nothing to the query.
                if (rs.wasNull() || strTableName.trim().equals("") || strTablealias.trim().equals("")) {
                    continue;
                }

                if (!sqlForUnion.equals("")) {
                    sqlForUnion = new StringBuilder(String.valueOf(sqlForUnion)).append(" union ").toString();
                }
                // Each registered table adds one SELECT matching its rows by "tableAlias.rowAlias"
                // = AssisAlias, for text and textarea fields only. With two tables the result
                // reads "select … union select …". The table name and alias are spliced into the
                // SQL text as stored.
                sqlForUnion = new StringBuilder(String.valueOf(sqlForUnion)).append("select distinct b.AssisAlias,a.xmlUrl from ").append(strTableName).append(" a,TemplateFieldDefine_sys b where concat('").append(strTablealias).append(".', a.alias) =b.AssisAlias and b.Temp_Id =").append(temp_Id).append(" and (b.FormCtrltype='text' or b.FormCtrltype='textarea')").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // When nothing matched, sqlForUnion is still empty and queryAssisInputXml returns ""
        // without running a query.
        return this.queryAssisInputXml(sqlForUnion, variables);
    }

    /**
     * Emits one xml tag per new data file. The map key is the URL text after its last '/':
     * "/code/dept.xml" gives "dept.xml", and a URL with no slash is used whole. A key already in
     * variables, whether from this call or an earlier one with the same map, suppresses the tag.
     */
    private String queryAssisInputXml(String sqlForUnion, HashMap variables) {
        StringBuffer strAliasXml = new StringBuffer("");
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            if (!sqlForUnion.trim().equals("")) {
                rs = smt.executeQuery(sqlForUnion);
                while (rs.next()) {
                    String alias = rs.getString(1);
                    if (rs.wasNull()) {
                        continue;
                    }
                    String strXmlUrl = rs.getString(2);
                    if (rs.wasNull() || alias.trim().equals("") || strXmlUrl.trim().equals("")) {
                        continue;
                    }
                    int pos = strXmlUrl.lastIndexOf("/");
                    String codeAlias = strXmlUrl;
                    if (pos != -1) {
                        codeAlias = strXmlUrl.substring(pos + 1);
                    } else {
                        codeAlias = strXmlUrl;
                    }
                    if (!variables.containsKey(codeAlias)) {
                        variables.put(codeAlias, strXmlUrl);
                        // The id is "Assias_" followed by the alias with dots replaced by
                        // underscores, so "dept.code" becomes Assias_dept_code.
                        strAliasXml.append(new StringBuilder().append("<xml id=\"Assias_").append(alias.replace('.', '_')).append("\"").append(" src=\"").append(strXmlUrl).append("\"></xml>\r\n").toString());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the method returns "" even if tags were built, but map entries added
            // before the failure stay in variables.
            strAliasXml = new StringBuffer();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return strAliasXml.toString();
    }

    /**
     * Saves the compiled output and the generated rules, and sets Status to 1, the counterpart of
     * removeTemplateDefine's 0. It returns 0 on success or -1 after printing the exception.
     * position and temp_Id are appended to the SQL as integers.
     */
    public int saveCompileContent(int temp_Id, String sqlForAdd, String sqlForEdit, String accessCondition, byte[] htmlContent, int position) {
        String sql = new StringBuilder("update TemplateDefine_sys set AddDataRetrRule=?,DataRetrRule=?,AccessCondition=?,ItemTypePosition=").append(position).append(",CompileContent=?,Status=1 where Temp_Id=").append(temp_Id).toString();
        PreparedStatement ps = null;
        int stateCode = 0;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, sqlForAdd);
            ps.setString(2, sqlForEdit);
            ps.setString(3, accessCondition);
            ps.setBytes(4, htmlContent);
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * The left outer join keeps field rows with no matching UserTableField_sys entry, and their
     * FieldType comes back NULL.
     */
    protected String getMakeTempFields(int temp_Id) {
        return new StringBuilder("select a.*,b.FieldType from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id where a.Temp_Id = ").append(temp_Id).append(" order by a.DisplayOrder,a.id").toString();
    }

    protected String getDataRuleFromResultSet(ResultSet rs, String fieldName)
            throws Exception {
        return rs.getString(fieldName);
    }

    /**
     * Returns false for every field type, so no type is handled as a CLOB by this class.
     */
    protected boolean isClob(String fieldType) {
        return false;
    }

    protected String getComponentDefine(ResultSet rs) throws Exception {
        return rs.getString("ComponentDefine");
    }

    protected Object[] getFieldJoin(String relation) {
        // join[0] receives the String[] of join conditions, and join[1] receives the Boolean flag
        // described below.
        Object[] join = new Object[2];
        String[] relations = null;
        String tempJoinSql = null;
        ArrayList lst = new ArrayList();
        if (relation != null) {
            // join[1] is TRUE when relation has no lowercase " where ". The relation is then split
            // by CommonSqlParser. Otherwise the text after the first " where " is split on the
            // case-sensitive " And ": "x where a.id=b.id And a.t=b.t" gives {"a.id=b.id",
            // "a.t=b.t"}. A null relation leaves both slots null.
            join[1] = new Boolean(relation.indexOf(" where ") == -1);
            if ((Boolean) join[1]) {
                relations = CommonSqlParser.getInstance().splitRelation(relation);
                join[0] = relations;
            } else if (relation.indexOf(" where ") != -1) {
                relation = relation.substring(relation.indexOf(" where ") + " where ".length());
                relations = relation.split(" And ");
                join[0] = relations;
            }
        }
        return join;
    }

    /**
     * 对HTML模块单元进行处理
     */
    public void compileHtmlUnit(int id) throws Exception {
        // Types 1 and 3 are scanned as data lists and type 2 as pagination. Any other type, or a
        // missing row, throws, and nothing is written. Type and content are set before
        // getTargetContent is called. The result is stored as IndexArea, together with the
        // scanner's token count, and State is set to 1.
        I_HtmlUnitScan hus = null;
        String sql = new StringBuilder("select Content, type from HtmlUnit_sys where Id=").append(id).toString();
        String sqlUpdate = new StringBuilder("Update HtmlUnit_sys set IndexArea=?,TokenNumber=?,State=1 where Id=").append(id).toString();
        PreparedStatement smt = null;
        ResultSet rs = null;
        String indexArea = null;
        int type = 0;
        try {
            smt = conn.prepareStatement(sql);
            rs = smt.executeQuery();
            if (rs.next()) {
                type = rs.getInt("Type");
                if (type == 1 || type == 3) {
                    hus = new HtmlDataListUnitScan();
                } else if (type == 2) {
                    hus = new HtmlPaginationScan();
                }

                if (hus != null) {
                    hus.setType(type);
                    hus.setContent(rs.getString("Content"));
                }

                if (hus == null) {
                    throw new Exception("不支持的HTML单元类型");
                }

                indexArea = hus.getTargetContent();
                // The select statement is closed before smt is reused for the update, so the
                // finally block closes only the update statement.
                ConnectionManager.close(smt);
                smt = conn.prepareStatement(sqlUpdate);
                smt.setString(1, indexArea);
                smt.setInt(2, hus.getToken().size());
                smt.execute();
            } else {
                throw new Exception("当前记录不存在");
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
    }

    protected String getFieldSettingSql(int temp_Id) {
        // IfNull gives F_Id -1000 for field rows with no linked table field, instead of NULL.
        return new StringBuilder("select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput,Example,IsParameter,FieldAlias,Add_FieldAlias,Add_Field_Id,IsCodeItem,b.FieldType,IfNull(b.Id, -1000) as F_Id from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id where Temp_id=").append(temp_Id).append(" order by a.DisplayOrder,a.id").toString();
    }

    /**
     * There are four cases. With no compile record and a blank permission, nothing happens. With
     * no record and a non-blank permission, a row is inserted. With a record and a non-blank
     * permission, the row is updated. With a record and a blank permission, the row is deleted.
     * Blankness is judged by StringTools.isBlankStr, and the existing-record check runs before any
     * write.
     */
    public void saveFieldPermission(int temp_Id, String permission) throws Exception {
        PreparedStatement smt = null;
        boolean hasCompileRecord = isExistCompileRecord(temp_Id);
        String writeSql = null;
        String deleteSql = null;
        if (!hasCompileRecord) {
            if (StringTools.isBlankStr(permission)) return;
            writeSql = new StringBuilder("Insert Into TemplateCompile_sys(Temp_Id,Permission) values(").append(temp_Id).append(",?)").toString();
        } else if (!StringTools.isBlankStr(permission)) {
            writeSql = new StringBuilder("update TemplateCompile_sys set Permission=? where Temp_Id=").append(temp_Id).toString();
        } else {
            deleteSql = new StringBuilder("Delete from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString();
        }
        try {
            if (deleteSql != null) {
                smt = conn.prepareStatement(deleteSql);
                smt.execute();
                return;
            }
            smt = conn.prepareStatement(writeSql);
            smt.setString(1, permission);
            smt.execute();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * Returns null when no row exists, when the column is NULL, or when the query throws, since
     * the exception is only printed. Callers cannot tell these three cases apart.
     */
    public String getTemplateFieldPermission(int temp_Id) {
        Statement smt = null;
        ResultSet rs = null;
        String permission = null;
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(new StringBuilder("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString());
            if (rs.next()) permission = rs.getString("Permission");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return permission;
    }
}
