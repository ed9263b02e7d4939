/*
 * Builds the script fragments an input page needs for one template, all inside the constructor. It
 * borrows a connection and has the shared TemplateDefineManager produce assist-input data and a
 * pair of validation scripts. It then appends the parser's extra validation JavaScript and
 * collects include tags and user functions from cached field-verification rules. The getters only
 * return the stored results. On any exception the assist-input data is reset to empty, while other
 * fields keep whatever was set before the failure.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;

/**
 * description: 根据模板生成录入控制脚本
 * 除此之外还对可选字段做类型验证控制
 */

public class DynamicHeader
{
  private String theAssisInputData = "";
  private String theInputValid = "";
  private TemplateDefineManager tdm = null;
  private StringBuffer includeScript = new StringBuffer();
  private StringBuffer userDefineFunction = new StringBuffer();
  private String theBottomScript = "";

  public DynamicHeader(int temp_Id,String contextPath,A_TemplateParser parser)
  {
    Connection conn = null;
    HashSet   verifyId = null;
    try
    {
      conn = ConnectionManager.getInstance().getConnection();
      tdm = TemplateDefineManager.getInstance();
      // The manager is a singleton, so the connection is set on the shared instance and closed in
      // finally once the work is done.
      tdm.setConnection(conn);

      //辅助录入脚本
      theAssisInputData = tdm.makeAssisInputXml(temp_Id,contextPath,parser.getCompileVaraibales());

      //录入判断脚本
      String[] validScripts = tdm.makeValidInputScript(parser);
      // Element 0 is the input-validation script and element 1 is the script placed at the page
      // bottom.
      theInputValid = validScripts[0];
      theBottomScript = validScripts[1];
      if(parser!= null && parser.cm!= null)
      {
        String script = parser.cm.getValidJavaScript();
        if(script!=null && !script.equals(""))
        {
          // A CRLF is prefixed only when earlier validation text exists, so the scripts don't run
          // onto one line; a trailing CRLF is always ensured.
          if(theInputValid!=null && !theInputValid.equals("") && !script.startsWith("\r\n"))
          {
            script = "\r\n"+script;
          }
          if(!script.endsWith("\r\n"))
          {
            script = script + "\r\n";
          }
          theInputValid += script;;
        }
      }


      verifyId = tdm.getUserVerify();
      // The ids come back in a HashSet, so each rule contributes at most once.
      if (verifyId.size() > 0)
      {
        Iterator its = verifyId.iterator();
        while (its.hasNext())
        {

          int id = ( (Integer) its.next()).intValue();
          FieldVerify fv = ObjectCache.getInstance().getFieldVerify(id);
          // Rule id 2 only adds the shared verifyscript.js include; other rules add their function
          // text only if they are not system rules and have rule type 1.
          if (fv.getId() == 2)
          {
            includeScript.append("<script language=\"javascript\" src=\"sinc/verifyscript.js\"></script>\r\n");
          }
          else if(!fv.isSystemRule() && fv.getRuleType()==1)
          {
            userDefineFunction.append(fv.getFunctionScrpt()).append("\r\n");
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      theAssisInputData = "";
    }
    finally
    {
      ConnectionManager.close(conn);
    }
  }
  String getUserIncludeScript()
  {
    return this.includeScript.toString();
  }
  String getUserDefineFunction()
  {
    return this.userDefineFunction.toString();
  }
  String getInputValidScript()
  {
    return theInputValid;
  }
  String getBottomScript()
  {
    return theBottomScript;
  }
  String getAssisInputData()
  {
    return theAssisInputData;
  }
}
