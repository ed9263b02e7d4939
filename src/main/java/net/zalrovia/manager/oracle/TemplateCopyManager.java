/*
 * Copies a template into TemplateDefine_sys on Oracle in two steps. copyNewTemplate inserts the
 * scalar columns with EMPTY_BLOB() placeholders for the large columns, then copyNewTemplate1
 * reselects the new row FOR UPDATE and writes the blob contents through an updatable result set.
 * Each step returns 0 on success or -1 on failure and prints the stack trace.
 * getTemplateFromResultSet maps a row back into a Template, and getMaxTemplateIdSql builds the
 * query that yields the new Temp_Id. All database work goes through the inherited conn.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateCopyManager extends net.zalrovia.manager.TemplateCopyManager {

    /**
     * Read once when the class loads and passed to every Tools.saveOracleBlob call.
     */
    private static int oraConnState = Configuration.getInstance().getDataBaseConnType();

    @Override
    protected int copyNewTemplate(Template template, String sql, int origtemp_id) {
        int errcode = 0;
        PreparedStatement insert = null;

        // The five large columns get EMPTY_BLOB() so the row exists with empty blobs that
        // copyNewTemplate1 can fill. The 18 remaining placeholders are bound below in column
        // order.
        String insertsql =
                "Insert Into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent," +
                        "DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,Status," +
                        "AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent," +
                        "RoleId,RowRight,AppName,IsNeedLogin,BindingMode,ImportSource) " +
                        "values(?,?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?," +
                        "EMPTY_BLOB(),?,?,?,?,?,?)";
        try {
            insert = conn.prepareStatement(insertsql);

            insert.setInt(1, template.getTemp_Id());
            insert.setInt(2, template.getClass_Id());
            insert.setString(3, template.getTemplateName());
            insert.setString(4, template.getAccessMethod());
            insert.setString(5, template.getVariableDefine());
            insert.setString(6, template.getInputParameter());
            insert.setString(7, template.getAccessCondition());
            // Status is always stored as 0, and CompileContent is cleared in copyNewTemplate1 to
            // match.
            insert.setInt(8, 0);
            // IsEntrance holds the mobile flag as 1 or 0; getTemplateFromResultSet reads it back
            // the same way.
            insert.setInt(9, template.isMobileTemplate() ? 1 : 0);
            insert.setString(10, template.getSubmitTarget());
            insert.setString(11, template.getFormular());
            insert.setInt(12, template.getItemTypePosition());
            insert.setString(13, template.getRoleId());
            insert.setString(14, template.getRowRight());
            insert.setString(15, template.getAppName());
            insert.setInt(16, template.getIsNeedLogin());
            insert.setInt(17, template.isDataBinding() ? 1 : 0);
            insert.setString(18, getImportSource(origtemp_id));

            insert.execute();
        } catch (Exception ex) {
            errcode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(insert);
        }
        // The blob step runs only after a successful insert, so a failed insert never reaches the
        // FOR UPDATE select.
        if (errcode != -1) {
            errcode = copyNewTemplate1(template, origtemp_id);
        }
        return errcode;
    }

    protected int copyNewTemplate1(Template template, int origtemp_id) {
        int errcode = 0;
        Statement stmt = null;
        ResultSet rs = null;
        // Temp_Id is an int, so concatenating it into the SQL keeps the statement well formed. FOR
        // UPDATE locks the row until commit or rollback.
        String sql_oracle = new StringBuilder("select HtmlContent,DataRetrRule,ComponentDefine,AddDataRetrRule,CompileContent from TemplateDefine_sys where Temp_Id=")
                .append(template.getTemp_Id()).append(" for update").toString();
        try {
            // Auto-commit is switched off so the row lock holds across every blob write and
            // updateRow. The finally block switches it back on.
            conn.setAutoCommit(false);
            // An updatable result set is needed for the updateNull and updateRow calls below to
            // change the selected row.
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

            rs = stmt.executeQuery(sql_oracle);
            if (rs.next()) {
                // HtmlContent is passed through replaceContent with both the source id and the new
                // id before it is stored.
                Tools.saveOracleBlob(rs, "HtmlContent",
                        replaceContent(template.getHtmlContent(), origtemp_id, template.getTemp_Id()), oraConnState);
                // A null rule is stored as SQL NULL instead of a written blob. ComponentDefine
                // below has no such check.
                if (template.getDataRetrRule() != null) {
                    Tools.saveOracleBlob(rs, "DataRetrRule", template.getDataRetrRule(), oraConnState);
                } else
                    rs.updateNull("DataRetrRule");
                Tools.saveOracleBlob(rs, "ComponentDefine", template.getComponentDefine(), oraConnState);
                if (template.getAddDataRetrRule() != null) {
                    Tools.saveOracleBlob(rs, "AddDataRetrRule", template.getAddDataRetrRule(), oraConnState);
                } else
                    rs.updateNull("AddDataRetrRule");
                rs.updateNull("CompileContent");
                rs.updateRow();
                conn.commit();
            } else {
                // If the freshly inserted row cannot be found, the method reports -1 and commits
                // nothing.
                errcode = -1;
            }
        }
        catch (Exception ex) {
            errcode = -1;
            ex.printStackTrace();
            try {
                // Rollback failures are swallowed so the caller still receives -1 for the original
                // error.
                conn.rollback();
            } catch (Exception ex1) {
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            try {
                // Restoring auto-commit leaves conn in its default mode for later callers.
                conn.setAutoCommit(true);
            } catch (Exception ex1) {
            }
        }

        return errcode;
    }

    @Override
    protected Template getTemplateFromResultSet(ResultSet rs) throws Exception {
        Template temp = new Template();
        temp.setTemp_Id(rs.getInt("Temp_Id"));
        temp.setClass_Id(rs.getInt("Class_Id"));
        temp.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
        String accessmethod = StringTools.ifNull(rs.getString("accessmethod"));
        temp.setAccessMethod(accessmethod);
        // HtmlContent and CompileContent are read as bytes; the other blob columns are read
        // through readFromBlob.
        temp.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
        temp.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
        temp.setComponentDefine(Tools.readFromBlob(rs.getBlob("ComponentDefine")));
        temp.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
        temp.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
        // Unlike the neighbouring strings, AccessCondition is not passed through ifNull, so it can
        // stay null.
        temp.setAccessCondition(rs.getString("AccessCondition"));
        temp.setStatus(rs.getInt("Status"));
        temp.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));
        temp.setMobileTemplate(rs.getInt("IsEntrance"));
        temp.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
        temp.setFormular(StringTools.ifNull(rs.getString("Formular")));
        temp.setItemTypePosition(rs.getInt("ItemTypePosition"));
        // CompileContent is loaded only for a nonzero status, so rows written by copyNewTemplate
        // (status 0) skip it.
        if (rs.getInt("status") != 0) {
            temp.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
        }
        temp.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
        temp.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
        temp.setAppName(StringTools.ifNull(rs.getString("appName")));
        temp.setIsNeedLogin(rs.getInt("isNeedLogin"));
        // Only BindingMode 1 turns on data binding, which mirrors how parameter 17 is stored on
        // insert.
        temp.setDataBinding(rs.getInt("BindingMode") == 1);
        return temp;
    }

    @Override
    protected String getMaxTemplateIdSql() {
        int id_seq = new SequenceManager("template", conn).getNextSequence();
        String id = null;

        // With a positive sequence value such as 57, the query becomes "select NVL(max(57),57) as
        // Id from TemplateDefine_sys" and yields 57 even on an empty table. Otherwise it falls
        // back to the highest Temp_Id plus 1, so 12 gives 13 and an empty table gives 1.
        if (id_seq > 0)
            id = new StringBuilder("NVL(max(").append(id_seq).append("),").append(id_seq).append(")").toString();
        else
            id = "NVL(max(Temp_Id),0)+1";

        return new StringBuilder("select ").append(id).append(" as Id from TemplateDefine_sys").toString();
    }

}
