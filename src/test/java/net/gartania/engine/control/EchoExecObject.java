package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import net.gartania.engine.common.BaseExecObject;
import net.gartania.engine.common.I_Compile;

/**
 * A user class for the exec component: shows its parameters and the row count of the table named by
 * the first parameter (through the component's connection), and on a post inserts a row there.
 */
public class EchoExecObject extends BaseExecObject implements I_Compile
{
    public String doView() throws Exception
    {
        // In ExecComponentTest, p[0] is the table name, p[1] is 二 and p[3] is 四; p[2] is not read.
        String[] p = (String[]) request.getAttribute("parameter_values");
        Connection conn = (Connection) request.getAttribute("connection_save");
        // The table name is joined straight into the SQL; it comes from the paraValue setting.
        PreparedStatement ps = conn.prepareStatement("select count(*) from " + p[0]);
        ResultSet rs = ps.executeQuery();
        // count(*) always yields one row, so next() is called without a check.
        rs.next();
        String count = rs.getString(1);
        ps.close();
        // getName gives the element id, which in the test is ex and not the display name.
        return "<i>" + execComponent.getName() + ":" + p[0] + "," + p[1] + "," + p[3] + " rows=" + count + "</i>";
    }

    public void doPost() throws Exception
    {
        String[] p = (String[]) request.getAttribute("parameter_values");
        Connection conn = (Connection) request.getAttribute("connection_save");
        // A fixed Id of 900 is used, so a second post against the same table would hit the primary
        // key.
        PreparedStatement ps = conn.prepareStatement("insert into " + p[0] + "(Id,mc) values(?,?)");
        ps.setInt(1, 900);
        // The posted mc value is stored with an "exec:" prefix, which the test queries for.
        ps.setString(2, "exec:" + request.getParameter("mc"));
        ps.executeUpdate();
        ps.close();
    }

    /**
     * The validation script, top HTML and form elements are the three values that the test finds
     * in the compiled content.
     */
    public String getValidJavaScript(HashMap components) { return "if(!checkEcho()) return false;"; }
    public String getCompileTopHtml(HashMap components) { return "<script src=\"sinc/echo.js\"></script>"; }
    public String getCompileTailHtml(HashMap components) { return ""; }
    public String getFormElements(HashMap components) { return "<input type=\"hidden\" name=\"echo_mark\" value=\"1\">"; }
    public int getFormEncodingType() { return 0; }
    public String getCompileAlertMessage() { return null; }
}
