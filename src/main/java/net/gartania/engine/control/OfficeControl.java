/*
 * Renders and maintains the list of Office documents attached to one form record, keyed by the
 * parent GUID held in the form field named by mguid. doInitAttribute reads the unit settings.
 * doView works out the access level and builds the create-Word, create-Excel and upload links;
 * when the field is empty it seeds a new parent GUID into the template context, then queries
 * OfficeControl_sys and lays the rows out through a compiled DataListHtmlUnit. getFormatValue
 * turns each cell into HTML. doPost marks the current user's files under the parent GUID with
 * FileStatus '1' when a workflow action is submitted, and the compile hooks check the linked field
 * and add the client script once per template.
 */
package net.gartania.engine.control;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * Office控件文档服务控件
 * <p>Title: e-business manager</p>
 *
 */
public class OfficeControl extends BaseComponent implements I_Compile {
  /**
   * Name of the form field whose value is the parent GUID linking documents to this record; its
   * value is also looked up in the context as "F_" plus this name.
   */
  private String mguid = null;
  /**
   * Id of the DataListHtmlUnit in the template's object cache that lays out the list; stays -1
   * when the attribute is not an integer.
   */
  private int unitId = -1;
  private String method = null;  // 控件运行工况 0 初始工单 1 查询工单 2 申请工单 3审批工单 4 归档
  /**
   * 1 means show only and 2 means edit; any other value (0) hides the create, upload and delete
   * links. Set on each doView and also emitted by getOtherScriptCode.
   */
  private int accessRight = 0;
  /**
   * Semicolon-separated OFFICE_FIELD numbers choosing the listed columns, e.g.
   * "1;2;4,yyyy-MM-dd;5"; the date column may carry its format after a comma.
   */
  private String listView = null;
  /**
   * Format taken from the date entry of listView in getResult and applied by getFormatValue to
   * every Timestamp cell.
   */
  private String dateFormat = null;
  /**
   * Number of listView columns; row cells at or past this index are the trailing bookkeeping
   * columns and print as blanks.
   */
  private int fieldCount = 0;
  public OfficeControl() {
    super();
  }
  /**
   * Each row holds a number, a caption, the selected SQL expression and a type; the number becomes
   * the column alias f<number>, which getFormatValue switches on. Row 5 selects a constant, so
   * that column exists only to carry the delete link.
   */
  public static final String[][] OFFICE_FIELD = {
      {"1","文档名称","DocumentTitle","Varchar(255)"},
      {"2","文件大小","DocumentFileSize","Varchar(255)"},
      {"3","上传人","UserId","Varchar(30)"},
      {"4","上传时间","SubmitTime","LongDate"},
      {"5","操作","'1'","Varchar(50)"}
            };

  /**
   * listView must be set, since getResult splits it; a blank method defaults to "0", the initial
   * stage.
   */
  protected void doInitAttribute(String attrs) throws Exception {
    mguid = getAttribute("mguid");
    method = getAttribute("method");
    listView = getAttribute("listView");
    String _unitId = getAttribute("unitId");
    if (StringTools.isInteger(_unitId))
      unitId = Integer.parseInt(_unitId);
    if(StringTools.isBlankStr(method))
      method = "0";
    // When the form was posted with a file upload, parameters are read through the upload request
    // instead; see getRequestValue.
    if(this.fileUpload != null)
      this.upRequest = fileUpload.getRequest();
  }

  private String operateName = null;
  private String userName = null;
  public String doView(ServletContext application,
                       HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
    String guid = null;
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    userName = op == null ? "" : op.getUserName();

    // Without a permission setting, the initial stage (method "0") gets show rights and every
    // other stage gets edit rights; with one, the level comes from getPermitAccess and falls back
    // to 0 when no request is given.
    if(permission == null || permission.equals( ""))
    {
      if ("0".equals(method))
  accessRight = 1;
      else
  accessRight = 2;
    }else{
      if(request != null && getPermitAccess(request) != 0)
      {
  accessRight = getPermitAccess(request);
      }else{
  accessRight = 0;
      }
    }

    if(accessRight == 1)
      operateName = "显示";
    else if(accessRight == 2)
      operateName = "编辑";


    // The linked field must exist in the template; otherwise rendering stops with an exception.
    TemplateField tField = templatePara.getTemplate().getFieldByName(mguid);

    if(tField == null)
    {
      System.out.println("模板[ID:" + templatePara.getTemplate().getTemp_Id() +
       "]Office文档部件[" + cnName + "]关联的表单元素[" + mguid + "]不存在");
      throw new Exception("系统定义错误,关联的表单元素不存在");
    }

    // The current parent GUID; a FieldDataTypeValue is unwrapped to its raw value, and anything
    // else is turned into a string.
    Object o = templatePara.getContext().get("F_" + mguid);
    if (o != null) {
      if (o instanceof FieldDataTypeValue) {
        guid = String.valueOf( ( (FieldDataTypeValue) o).getValue());
      }
      else
        guid = String.valueOf(o);
    }
    //生成操作超链接
    if (accessRight == 2) {
      String _guid = null;

      // An existing parent GUID is reused so new files attach to this record; otherwise a fresh
      // GUID is minted so that uploads made before the form is saved still share one parent.
      if (guid != null && !guid.equals( ""))
        _guid = guid;
      else
        _guid = new GUID().toString();

      String tempId = "&tid=" + templatePara.getTemplate().getTemp_Id();
      addWordStr =
          "<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))"
          + "showFileEditPage('office/editoffice.jsp?fileType=word&pguid=" +
          _guid + tempId + "',900,900);\">创建新word文档</a>";
      addExcelStr =
          "<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))"
          + "showFileEditPage('office/editoffice.jsp?fileType=excel&pguid=" +
          _guid + tempId + "',900,900);\">创建新excel文档</a>";
      importFile =
          "<a style=\"cursor:pointer;color:#0000F0\" onclick=\"javascript:if(validInput(1))iframeEdit('office/showupload.jsp?pguid="
          + _guid + tempId + "', 400, 200, false);\">上载文件</a>";
      // Also published in the context, so template text can pick the links up by these keys
      // besides the V_add* variables.
      templatePara.getContext().put("_word_", addWordStr);
      templatePara.getContext().put("_excel_", addExcelStr);
      templatePara.getContext().put("_file_", importFile);

      // The fresh GUID is stored in the context as a data-type 2 value. When the template's access
      // method is 'm' or the edit type is 0, it goes under the insert alias and the field's init
      // method is cleared; otherwise it goes under the regular alias. In both keys dots become
      // underscores.
      if(guid == null || guid.equals("")) {
        FieldDataTypeValue dtValue = new FieldDataTypeValue();
        dtValue.setDataType(2);
        dtValue.setValue(_guid);

        boolean isDataFromInit = (templatePara.getTemplate().
                                  getAccessMethod() == 'm') ||
           templatePara.getEditType() == 0;
        if(isDataFromInit) {
          tField.clearInitMethod();
          templatePara.getContext().
            put(tField.getAddFieldAlias().replace('.', '_'), dtValue);
        }
        else {
          templatePara.getContext().
            put(tField.getFieldAlias().replace('.', '_'), dtValue);
        }
      }
    }
    else {
      addWordStr = "";
      addExcelStr = "";
      importFile = "";
    }

    // With no parent GUID there are no documents yet, so nothing is rendered and null is returned.
    if (guid != null && !guid.equals( "")) {
      ArrayList result = this.getResult();
      return showResultByUnit(result).toString();
    }
    else
      return null;

  }

  /**
   * 获取查询结果
   * @return ArrayList
   * @throws Exception
   */
  private ArrayList getResult() throws Exception {
    String guid = null;
    Object o = templatePara.getContext().get("F_" + mguid);
    if (o != null) {
      if (o instanceof FieldDataTypeValue)
        guid = String.valueOf( ( (FieldDataTypeValue) o).getValue());
      else
        guid = String.valueOf(o);
    }

    // Builds a select of the chosen columns followed by five fixed columns g, p, UID, dType and
    // status, which getFormatValue reads by counting back from the row end. For listView
    // "1;4,yyyy-MM-dd;5" the list becomes DocumentTitle as f1,SubmitTime as f4,'1' as f5 plus the
    // five fixed columns, and fieldCount is 3.
    StringBuffer sql = new StringBuffer("select ");
    String[] temp = listView.split(";");
    fieldCount = temp.length;
    int pos = -1;

    for (int i = 0; i < temp.length; i++) {
      if(i>0)
        sql.append( ",");

      // The date entry keeps its number before the first comma and its format after the last
      // comma, so "4,yyyy-MM-dd" gives number 4 and format yyyy-MM-dd.
      if(temp[i].startsWith(OFFICE_FIELD[3][0] + ","))
      {
        pos = temp[i].lastIndexOf( ",");
        this.dateFormat = temp[i].substring(pos+1);
        pos = temp[i].indexOf(",");
        temp[i] = temp[i].substring(0, pos);
      }

      // An unknown number throws from findIndex, so one bad listView entry fails the whole query.
      int index = findIndex(temp[i]);
      sql.append( OFFICE_FIELD[index][2] + " as f" +
                OFFICE_FIELD[index][0]);
    }

    // 转义单引号,防止SQL注入
    String safeGuid = guid == null ? null : guid.replace("'", "''");
    sql.append(",guid as g,pguid as p,UserId as UID,DocumentType as dType,FileStatus as status from OfficeControl_sys where PGuid='"+ safeGuid + "' order by SubmitTime");

    // Rows arrive ordered by upload time, one DataLineObject each.
    PageObjectBean pob = CommonDataProcess.getQueryResultBySql(sql.toString(), -1, 1);
    return (ArrayList)pob.getListObject();
  }

/**
   *找到index所对应的定义
   * @param index String
   * @throws Exception
   * @return int
   */
private int findIndex(String index) throws Exception
{
  // Linear match on the number column; the value returned is the row position, not the number
  // itself.
  for(int i=0;i<OFFICE_FIELD.length;i++)
  {
    if(OFFICE_FIELD[i][0].equals(index))
      return i;
  }

  throw new Exception ("错误的序号");
}

  /**
     *主要对初始化的BTList的Unit进行装配
     */
    private StringBuffer showResultByUnit(ArrayList listResult) throws Exception {
        String tempConfig = null;
  if(this.templatePara != null && templatePara.getTemplate() != null)
  {
    tempConfig = templatePara.getTemplate().getTempConfig();
  }

        // The layout unit comes from the object cache for the template's configuration. A missing
        // or uncompiled unit yields a red error message instead of the list, and the reason is
        // also written to standard output.
        ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
        DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(this.unitId);
        ArrayList _list = null;
        NodeUnit nu = null;
        StringBuffer content = new StringBuffer();
        int index = 0;

        if (dh == null) {
            content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
            System.out.println("表单运行错误：模板[ID:" + templatePara.getTemplate().getTemp_Id() +
                               "]Office文档部件[" + this.cnName + "]对应的数据列表单元不存在");
            return content;
        }

        if (dh.getState() == 0) {
            content.append("<font color=\"red\">ERROR: 数据列表单元[<b>" +
                      dh.getUnitName() + "</b>]未编译</font>");
            System.out.println("表单运行错误：模板[ID:" + templatePara.getTemplate().getTemp_Id() +
                               "]Office文档部件[" + this.cnName + "]对应的数据列表单元未编译");
            return content;
        }

        // Header tokens are written once: text as is, variables through getVariableValue.
        if (dh.getFirstToken() != null) {
            _list = dh.getFirstToken();
            for (int x = 0; x < _list.size(); x++) {
                nu = (NodeUnit) _list.get(x);
                switch (nu.getType()) {
                    case NodeUnit.TEXT:
                        content.append(nu.getValue());
                        break;

                    case NodeUnit.VARIABLE:
                        content.append(this.getVariableValue(nu.getValue(), listResult, x));
                        break;
                    default:
                }
            }
        }

        // y counts FIELD tokens within the current row, so each one can ask its NodeUnit for the
        // matching column index. r tracks the position inside a group of getNextCount rows that
        // one pass of the loop tokens may consume.
        nu = null;
        DataLineObject lob = null;
        int y = 0;
        int r = 1;
        rows:
        for (int i = 0; listResult != null && i < listResult.size(); i++) {

            if (dh.getLoopToken() != null) {
                y = 0;
                lob = (DataLineObject) listResult.
                      get(i);
                _list = dh.getLoopToken();

                for (int x = 0; x < _list.size(); x++) {
                    nu = (NodeUnit) _list.get(x);
                    switch (nu.getType()) {
                        case NodeUnit.TEXT:
                            content.append(nu.getValue());
                            break;

                        case NodeUnit.VARIABLE:
                            // v_no prints the 1-based number of the row being written.
                            if(nu.getValue().equalsIgnoreCase("v_no"))
                              content.append(String.valueOf(i+1));
                            else
                              content.append(this.getVariableValue(nu.getValue(), listResult, i));
                            break;

                        case NodeUnit.FIELD: //字段索引
                            // Indexes past the row length, or at or past fieldCount, print a
                            // blank, so the five trailing columns never show directly.
                            index = nu.getIndex(y);
                            if(index >= lob.length()) {
                                content.append("&nbsp;");
                                break;
                            }

                            if(index < this.fieldCount)
                            {
                              content.append(getFormatValue( (FieldDataObject) lob.
                                  get(index)));

                            }
                            else{
                              content.append("&nbsp;");
                            }
                            y++;
                            break;

                        // A NEXT_ROW marker moves to the following result row within the same
                        // pass, and the outer loop's increment then steps past it. When rows run
                        // out, the whole loop ends and the rest of the pass is not written. r goes
                        // back to 1 once a group of getNextCount rows is complete.
                        case NodeUnit.NEXT_ROW: //下一行获取数据,直接跳到下一行
                        i++;
                        if(i >= listResult.size())
                        {
                          r++;
                          break rows;
                        }

                        y = 0;
                        lob = (DataLineObject) listResult.
                              get(i);

                        r++;
                        if(r == dh.getNextCount())
                            r = 1;
                        break;

                        case 100: //子组件
                            content.append(nu.getValue());
                            break;

                    }
                }
            }
        }

        // Pads a partly filled group. With getNextCount 3, four rows and two NEXT_ROW markers per
        // pass, the first pass consumes rows 0 to 2 and resets r to 1. The second pass starts at
        // row 3, its first marker runs out of rows and leaves r at 2, so getPureNextUnit(1) and
        // getPureNextUnit(2) are appended here.
        if(dh.getNextCount() > 1 && r > 1) {
          while(r <= dh.getNextCount()) {
            content.append(dh.getPureNextUnit(r-1));
            r++;
          }
        }

        // Footer tokens are written once, after all rows.
        if (dh.getLastToken() != null) {
            _list = dh.getLastToken();
            for (int x = 0; x < _list.size(); x++) {
                nu = (NodeUnit) _list.get(x);
                switch (nu.getType()) {
                    case NodeUnit.TEXT:
                        content.append(nu.getValue());
                        break;

                    case NodeUnit.VARIABLE:
                        content.append(this.getVariableValue(nu.getValue(), listResult, 1));
                        break;

                    default:
                }
            }


        }
        return content;
    }

    /**
     * Converts one cell to HTML by value type and column alias. Parent-row columns are read from
     * the row end: length-5 is the document guid, length-3 the uploader, length-2 the document
     * type and length-1 the file status.
     */
    private String getFormatValue(FieldDataObject fieldObject) throws Exception
    {
      Object o = fieldObject.getFieldValue();
      String fieldName = fieldObject.getFieldName();

      // Every Timestamp cell uses the single dateFormat from listView, whichever column it sits
      // in.
      if(o instanceof Timestamp)
      {
        return StringTools.getDateByFormat((Timestamp)o, this.dateFormat);
      }

      if(fieldName.equals("f1"))
      {
        DataLineObject parent = fieldObject.getParent();
        String guid = parent.get(parent.length() - 5).getString();
        String dtype = parent.get(parent.length() - 2).getString();

        // Files that are not Word or Excel documents always open in the viewer. Office files open
        // in the editor, except in stages 3 and 4, where they also open in the viewer.
        if(!"Excel.Sheet".equals(dtype)  && !"Word.Document".equals(dtype)) {
          return "<a target=\"_blank\" href=\"office/showfile.jsp?guid=" +
              guid + "\">" + StringTools.toHtmlString(String.valueOf(o)) + "</a>";
        }

        if(!this.method.equals("4") && !this.method.equals("3") ) {
          return "<a href=\"javascript:showFileEditPage('office/editoffice.jsp?guid=" +
              guid + "',900,800);\">" + StringTools.toHtmlString(String.valueOf(o)) + "</a>";
        }
        else {
          return "<a target=\"_blank\" href=\"office/showfile.jsp?guid=" +
              guid + "\">" + StringTools.toHtmlString(String.valueOf(o)) + "</a>";
        }
      }
      else  if(fieldName.equals("f5"))
      {
        DataLineObject parent = fieldObject.getParent();
        String guid = parent.get(parent.length() -5).getString();
        String userId = parent.get(parent.length() -3).getString();
        String fileStatus = parent.get(parent.length() -1).getString();
        String delStr = null;
        // A delete link appears only with edit rights. It is then shown for any row in stage 1,
        // and in stages 2 and 4 only for rows whose uploader equals the signed-in user's name; &&
        // binds tighter than || here.
        if(this.accessRight == 2
           && (
           (this.method.equals("1")
            ||
            (this.method.equals("2") || this.method.equals("4"))  &&
            this.userName.equals(userId)))) {
          delStr = "<a href=\"javascript:\" onclick=\"if(confirm('确认删除吗？'))" +
              "window.open('office/rfile.jsp?guid=" + guid +
              "','_blank','left='+ window.event.x + ',top='+ window.event.y + ',width=10px,height=10px')\">删除</a>";
        }

        if(delStr == null)
          delStr = "&nbsp;";

        return delStr;
      }
      else  if(fieldName.equals("f2"))
      {
        // The size column is read as a number and formatted by AttachmentComponent.convetSize.
        return AttachmentComponent.convetSize(fieldObject.getLong());
      }

      // All other values are written as HTML-escaped text.
      return StringTools.toHtmlString(String.valueOf(o));
    }

    private String addWordStr = null;
    private String addExcelStr = null;
    private String importFile = null;

    /**
     * 返回变量的值
     * @param value String
     * @param listResult ArrayList
     * @return Object
     */
    private Object getVariableValue(String value,ArrayList listResult,int line) throws Exception
    {
      // The three link variables match case-insensitively and return the links built in doView,
      // which are empty strings without edit rights; any other name is looked up in the template
      // context as given.
      if(value.equalsIgnoreCase("V_addword"))
  return addWordStr;
      else if(value.equalsIgnoreCase("V_addexcel"))
  return addExcelStr;
      else if(value.equalsIgnoreCase("V_addfile"))
  return importFile;
      else return this.getTemplatePara().getContext().get(value);
    }

  /**
   * Set in doInitAttribute when a file upload is present; getRequestValue prefers it over the
   * servlet request.
   */
  private UpRequest upRequest = null;

  public void doPost(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
    // With edit type 2 nothing is written. Otherwise, once a workflow action other than $END is
    // submitted, every file under the posted parent GUID uploaded by the current user gets
    // FileStatus '1'; the statement is closed even if the update fails.
    if(this.templatePara.getEditType() == 2) {
      TemplateField tf = this.templatePara.getTemplate().getFieldByName(mguid);
    }
    else {
      String actionName = (String)
                          this.templatePara.getContext().get("__ACTION_NAME__");
      if (actionName != null && !"$END".equals(actionName)) {
        String guid = this.getRequestValue(request, mguid);
        if (!StringTools.isBlankStr(guid)) {
          Operator op = (Operator) request.getSession().getAttribute("user_Info");
          String sql = "Update OfficeControl_sys set FileStatus='1' where PGuid=? and UserId=?";
          PreparedStatement ps = conn.prepareStatement(sql);
          try {
          ps.setString(1, guid);
          // OfficeControl_sys.UserId保存的是上载人的名称(见OfficeManager)
          ps.setString(2, op.getUserName());
          ps.execute();
          } finally {
            ps.close();
          }
        }
      }
    }
  }

  /**
   * Reads from the upload request when one was captured at init, and from the servlet request
   * otherwise.
   */
  public String getRequestValue(HttpServletRequest request, String fieldName) {
    if (this.upRequest != null)
      return this.upRequest.getParameter(fieldName);
    else
      return request.getParameter(fieldName);
  }

  /**
   * Emits two client functions: one returns the access level from the last doView, the other the
   * linked field's alias. The alias is an empty string when a task instance id is in the context,
   * and prints as null when the lookup fails or the field is missing.
   */
  public String getOtherScriptCode() {
    String mainAlias = null;
    try {
      mainAlias = (String) this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
      if (mainAlias != null) mainAlias = ""; else mainAlias = getMainFieldAlias();
    }catch (Exception e) {}

    return "function _getOfficePermit(){return " + accessRight +
        "}; function _getMainAlias(){return \"" + mainAlias + "\"}";
  }

  /**
   * 获取主要的关联表单唯一码元素的xxx别名
   * @return String
   */
  private String getMainFieldAlias() {
    Template t = this.templatePara.getTemplate();
    if (t.getFieldByName(mguid) == null)
      return null;
    else
      return t.getFieldByName(mguid).getFieldAlias();
  }

  public String getValidJavaScript(HashMap components) throws Exception {
    return "";
  }

  public String getCompileTopHtml(HashMap components) throws Exception {
    // Compilation fails if the linked field is absent; after that, the field's initial value is
    // rewritten through CompileMediator. The components map serves as a per-template marker set,
    // so the script include is emitted only for the first Office control.
    if (!CompileMediator.isExitTemplateField(this.mguid, components)) {
      throw new Exception("Office文档部件[" + this.cnName + "]关联的表单元素[" +
                    this.mguid + "]不存在");
    }

    CompileMediator.changeTempFieldInitValue(this.mguid, components, "form.xxxxxx");
    if (!components.containsKey("office_js")) {
      components.put("office_js", "office_js");
      return "<script language=\"JavaScript\" src=\"sinc/officecontrol.js\"></script>";
    } else {
      return "";
    }
  }

  public String getCompileTailHtml(HashMap components) throws Exception {
    return "";
  }

  public String getFormElements(HashMap components) throws Exception {
    return "";
  }

  public int getFormEncodingType() {
    return 0;
  }

  public String getCompileAlertMessage() {
    return null;
  }
}
