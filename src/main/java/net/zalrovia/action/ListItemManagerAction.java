/*
 * Handles super-admin requests that manage the items of a query list: adding, editing, deleting,
 * sorting, setting column widths, and attaching or removing per-item output scripts. perform first
 * checks the operator stored in the session. It then opens one pooled connection for the chosen
 * action, passes it to a private handler, and closes it in finally. Each handler reads request
 * parameters and calls the QueryListManager singleton after giving it that connection. It then
 * stores request attributes such as "message", "back_url", "javascript" and "lis" for the view
 * whose name it returns. modifyListItem also writes permission mappings through
 * PermissionWriterManager in the same transaction as the item update.
 */
package net.zalrovia.action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.node.ListFieldParser;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Description: 列表子项管理功能Action</p>
 */

public class ListItemManagerAction extends Action {

  /**
   * Empty constructor; the action name that perform dispatches on comes from getName(), inherited
   * from Action.
   */
  public ListItemManagerAction() {
  }

  /**
   * Picks a handler by comparing the action name case-insensitively and returns the view name to
   * render. Each branch fetches its own connection just before use, so c_conn stays null when no
   * branch opens one, for example when the session has no operator or the operator is not a super
   * admin.
   */
  public String perform(ServletContext application,HttpServletRequest request,
                        HttpServletResponse response) throws Exception {

    // next stays null for an action name not handled here. A handler that throws reports the
    // message view instead.
    String next = null;
    String actionName = getName();
    HttpSession session = request.getSession();
    // The "user_Info" session attribute holds the logged-in Operator; null is treated as an
    // expired or absent login.
    Operator opt=(Operator)session.getAttribute("user_Info");

    Connection c_conn = null;

    try {
      if(opt==null){
        // These two actions run inside a popup dialog, so their messages go to DialogMessage.view
        // instead of the full-page Message.view; the catch block below makes the same split.
        if(actionName.equalsIgnoreCase("SaveListFieldExpression.pfm") ||
           actionName.equalsIgnoreCase("ModifyListItem.pfm")) {//弹出对话框特殊处理
             next="DialogMessage.view";
        }else {
             next="Message.view";
        }
        request.setAttribute("message","\u7cfb\u7edf\u53ef\u80fd\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u8bbf\u95ee");
      }
      else if(opt != null && opt.isSuperAdminUser()){
        if(actionName.equalsIgnoreCase("GetAddListItem.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=showAddListItem(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("AddListItem.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=addListItem(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("GetModifyListItem.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=showModifyListItem(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("ModifyListItem.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=modifyListItem(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("DelListItem.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=delListItem(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("ListListItem.pfm")) {
          // The list view is chosen first and replaced by Message.view only when listId or classId
          // is missing or empty.
          next="ListListItem.view";
          c_conn = ConnectionManager.getInstance().getConnection();
          String listId=request.getParameter("listId");
          String classId=request.getParameter("classId");
          if(listId == null || "".equals(listId)
             || classId == null || "".equals(classId)) {
            request.setAttribute("message","\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u4e0d\u6b63\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u64cd\u4f5c\uff01");
                next="Message.view";
          }else {
            // getListRight returns null when loading fails; this branch stores that result as is
            // and leaves a null "lis" for the view to handle.
            ListItem[] lis=getListRight(c_conn,request,listId);
            request.setAttribute("lis",lis);
            request.setAttribute("listId",listId);
            request.setAttribute("classId",classId);
          }
        }
        else if(actionName.equalsIgnoreCase("GetSortListItem.pfm")){
          next = "SortListItem.view";
          c_conn = ConnectionManager.getInstance().getConnection();
          String listId = request.getParameter("listId");
          String classId=request.getParameter("classId");
          if(listId != null && !"".equals(listId)){
            // A null result here means the lookup failed, so the user gets a message and a link
            // back to the item list instead of the sort page.
            ListItem[] lis = getListRight(c_conn,request,listId);
            if(lis == null){
              request.setAttribute("message","\u6392\u5e8f\u5217\u8868\u83b7\u53d6\u4e0d\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c");
              request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId="+classId);
              next = "Message.view";
            }else{
              request.setAttribute("lis",lis);
              request.setAttribute("listId",listId);
              request.setAttribute("classId",classId);
            }

          }else {
            request.setAttribute("message","\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u4e0d\u6b63\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u64cd\u4f5c\uff01");
            next = "Message.view";
          }

        } else if(actionName.equalsIgnoreCase("SelectQueryListField.pfm")) {
           next = "SelectQueryListField.view";
          c_conn = ConnectionManager.getInstance().getConnection();
          // This branch reads the list id from the "list_Id" parameter, with an underscore, while
          // every other branch reads "listId".
          String listId = request.getParameter("list_Id");
          String classId=request.getParameter("classId");
          if(listId != null && !"".equals(listId)){
            ListItem[] lis = getListRight(c_conn,request,listId);
            if(lis == null){
              request.setAttribute("message","\u6392\u5e8f\u5217\u8868\u83b7\u53d6\u4e0d\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u64cd\u4f5c");
              request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId="+classId);
              next = "Message.view";
            }else{
              request.setAttribute("lis",lis);
              request.setAttribute("listId",listId);
              request.setAttribute("classId",classId);
            }

          }else {
            request.setAttribute("message","\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u4e0d\u6b63\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u64cd\u4f5c\uff01");
            next = "Message.view";
          }

        }else if(actionName.equalsIgnoreCase("SortListItem.pfm")){
          c_conn = ConnectionManager.getInstance().getConnection();
          next = sortListItem(c_conn,request);

        }
        else if(actionName.equalsIgnoreCase("CreateListItemByField.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=createListItemByField(c_conn,request);
        }
        else if(actionName.equalsIgnoreCase("ShowSetListFieldColumnWidth.pfm")) {
          next="ShowSetListFieldColumnWidth.view";
          c_conn = ConnectionManager.getInstance().getConnection();
          String listId=request.getParameter("listId");
          // The column-width page needs only listId; classId is neither checked nor forwarded.
          if(listId == null || "".equals(listId)) {
            request.setAttribute("message","\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u4e0d\u6b63\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u64cd\u4f5c\uff01");
                next="Message.view";
          }
          else {
            ListItem[] lis=getListRight(c_conn,request,listId);
            request.setAttribute("lis",lis);
            request.setAttribute("listId",listId);
          }
        }
        else if(actionName.equalsIgnoreCase("SaveListFieldColumnWidth.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=saveListFieldColumnWidth(c_conn,request);
        }
        //保存列表子项表达式定义
        else if(actionName.equalsIgnoreCase("SaveListFieldExpression.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=compileFieldExprression(c_conn,request);
        }
        //移除列表子项表达式
        else if(actionName.equalsIgnoreCase("RemoveListFieldEspression.pfm")) {
          c_conn = ConnectionManager.getInstance().getConnection();
          next=removeListFieldEspression(c_conn,request);
        }
      }// end if opt isSuperAdminUser
      else {
        request.setAttribute("message","\u5f53\u524d\u7528\u6237\u6ca1\u6709\u6b64\u64cd\u4f5c\u6743\u9650\uff01");
        next = "Message.view";
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      if(actionName.equalsIgnoreCase("SaveListFieldExpression.pfm") ||
         actionName.equalsIgnoreCase("ModifyListItem.pfm")) {
        next="DialogMessage.view";
      }else {
        next="Message.view";
      }
      // String.valueOf on the exception gives its class name followed by its message, which
      // becomes the text shown in the message view.
      request.setAttribute("message",String.valueOf(ex));
    }
    finally {
      // Runs on every path, including when a handler throws, so each connection opened above is
      // returned here.
      ConnectionManager.close(c_conn);
    }
    return next;

  }

 /**
  * 删除列表项内容
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String delListItem(Connection conn, HttpServletRequest request){

    // Every outcome renders Message.view. Success is signalled by a redirect script, and failure
    // by a message plus a back link.
    String next = "Message.view";
    QueryListManager qlm = null;
    String listId = "";
    String classId = "";

    String listFieldId = "";

    try {
      listId = request.getParameter("listId");
      classId = request.getParameter("classId");
      listFieldId = request.getParameter("listFieldId");
      qlm = QueryListManager.getInstance();
      qlm.setConnection(conn);
      // When either id is missing or empty, nothing is deleted and no message or script is set.
      if(listId != null && !"".equals(listId) && listFieldId != null && !"".equals(listFieldId)){
        int result = qlm.deleteListItem(listId,listFieldId);
        // deleteListItem reports success with 0 in this check; any other return value is shown as
        // a failure.
        if(result == 0){
          request.setAttribute("message","\u5220\u9664\u6210\u529f");
          // Both ids are URL-encoded before being put into the quoted location string, so
          // characters such as & or " stay inside their parameter values.
          request.setAttribute("javascript","location=\"ListListItem.pfm?listId="+encodeParam(listId)+"&classId=" +encodeParam(classId)+"\"");
        }else {
          request.setAttribute("message","\u5220\u9664\u5931\u8d25");
          request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId=" +classId);
        }
      }
    }
    catch (Exception ex) {
      request.setAttribute("message","\u5220\u9664\u5931\u8d25");
      ex.printStackTrace();
      request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId=" +classId);
    }
    return next;
  }

 /**
  * 对URL参数值进行编码
  * @param value String
  * @return String
  */
  private static String encodeParam(String value) throws UnsupportedEncodingException {
    // A null value becomes the literal text "null", which is the same thing string concatenation
    // writes elsewhere. For example, "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java
    // platform must support.
    return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
  }

 /**
  * 获取列新查询列表内容
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String showModifyListItem(Connection conn, HttpServletRequest request) {

    // Builds the edit page for one list item. It loads the item and every item of the list, makes
    // the list's aliases distinct for display, builds the HTML link snippet for the expression
    // editor, and adds the field type and any record-binding mappings. It returns early with
    // Message.view when the list's items cannot be loaded.
    String next = "ModifyListItem.view";
    String listId = request.getParameter("listId");
    String classId = request.getParameter("classId");
    String listFieldId=request.getParameter("listFieldId");
    if(listId==null || listFieldId==null || "".equals(listId) || "".equals(listFieldId)) {
      request.setAttribute("message","\u83b7\u53d6\u67e5\u8be2\u5217\u8868ID\u53c2\u6570\u4e0d\u6210\u529f");
      next="Message.view";
    }
    else {
        QueryListManager qlm = QueryListManager.getInstance();
        qlm.setConnection(conn);
        ListItem listItem=qlm.getListItemByKey(listId,listFieldId);

        ListItem[] lis=getListRight(conn,request,listId);
        if(lis == null) {
          request.setAttribute("message","\u83b7\u53d6\u67e5\u8be2\u5217\u8868\u4e0d\u6210\u529f");
          request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId="+classId);
          return "Message.view";
        }
        StringBuffer items=new StringBuffer();

        // 设置定义的表达式
        request.setAttribute("expression", qlm.getListFieldExpression(listId, listFieldId));

      	//排除重复的别名
        HashMap addFieldAliaskey = new HashMap();
        // The map is keyed by the original alias and always holds the latest item that had it.
        // When a later item repeats an alias and has a non-blank name, that item and the one
        // stored before it both take their display names as aliases. For example, items aliased
        // "t.name" and named "Name" and "Title" become aliases "Name" and "Title". When the later
        // name is blank after stripping &nbsp;, both keep the shared alias.
        for(int i = 0; i < lis.length;i++){
        	String fieldAlias = lis[i].getFieldAlias();
        	if(addFieldAliaskey.containsKey(fieldAlias)){
        		// Removing &nbsp; makes a name that is only padding count as empty.
        		String itemName = lis[i].getListItemName().replaceAll("&nbsp;","");
        		if(!itemName.equals("")){
        		  lis[i].setFieldAlias(lis[i].getListItemName());
        		  ListItem previous = (ListItem)addFieldAliaskey.get(fieldAlias);
        		  previous.setFieldAlias(previous.getListItemName());
        		}
        	}
        	addFieldAliaskey.put(fieldAlias,lis[i]);
        }

        // 设置字段类型
        if(listItem != null && listItem.getFieldId() != 0){
          try{
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            FieldDefine fd = tm.getFieldsById(listItem.getFieldId());
            if(fd != null){
              request.setAttribute("fieldType",new Integer(Tools.getFieldType(fd.getFieldType())));
            }
          }catch(Exception ex){
            ex.printStackTrace();
          }
        }

        // Each item gets a value link and a reference link, plus a URL link when the item has a
        // URL and a plain-text link for CLOB fields. Dots in aliases become underscores for the
        // JavaScript arguments, so "t.name" becomes "t_name". The onclick quotes are written as \"
        // so the markup can sit inside a double-quoted string on the page.
        for(int i=0;i < lis.length;i++) {
        	String itemName = lis[i].getListItemName().replaceAll("&nbsp;","");
          String fieldAlias = lis[i].getFieldAlias().replace('.','_');
        	if(itemName.equals("")){
        		// A blank display name is replaced by the bracketed alias, for example "[t_name]".
        		itemName = "["+lis[i].getFieldAlias().replace('.','_')+"]";
        	}
          items.append("<a title=\u53d6\u503c style=cursor:pointer onclick=\\\"doValue('").
          append(fieldAlias).append("')\\\">").append(itemName).append("</a>&nbsp;&nbsp;");
          items.append("<a style=cursor:pointer onclick=\\\"doField('").
          append(fieldAlias).append("')\\\">\u5f15\u7528>></a>");
          if (!StringTools.isBlankStr(lis[i].getUrl())) {
            items.append("&nbsp;&nbsp;");
            items.append("<a style=cursor:pointer onclick=\\\"doUrl('").
            append(fieldAlias).append("')\\\">\u94fe\u63a5</a>");
          }
          if(Tools.isClob(lis[i].getFieldType())){
            items.append("&nbsp;&nbsp;");
            items.append("<a title=\u8f6c\u5316html\u6210\u6587\u672c style=cursor:pointer onclick=\\\"doTextValue('").
            append(fieldAlias).append("')\\\">\u7eaf\u6587\u672c</a>");
          }
          items.append("<br>");
        }

        request.setAttribute("lis",items.toString());

        // 是否启用了按记录绑定
        if(Tools.isEnableItemRightBind()){
          try{
            PermissionWriterManager pwm = PermissionWriterManager.getInstance();
            pwm.setConnection(conn);
            // When several mappings share a type, the last one in the list wins, because each
            // match overwrites the same request attribute.
            ArrayList list = pwm.getRightMappingBykey(listId,listFieldId,-1);
            for(int i = 0; list != null && i < list.size(); i++){
              RightMappingBean temp = (RightMappingBean)list.get(i);
              if(temp.getMappingType() == RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW){
                request.setAttribute("viewBean",temp);
              }else if(temp.getMappingType() == RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK){
                request.setAttribute("linkBean",temp);
              }
            }
          }catch(Exception ex){
            ex.printStackTrace();
          }
        }

        // The other attributes above are set even when the item is missing; in that case only the
        // message view is returned.
        if(listItem != null) {
          request.setAttribute("listId",listId);
          request.setAttribute("listItem",listItem);
          request.setAttribute("classId",classId);
        }
        else {
          request.setAttribute("message","\u83b7\u53d6\u67e5\u8be2\u5217\u8868\u4e0d\u6210\u529f");
          request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId="+classId);
          next="Message.view";
        }
    }
    return next;
  }

 /**
  * 验证权限表达式
  * @param rightExp String
  */
  private static boolean validRightExp(String rightExp){
    final String tableFieldPattern = "[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]+";
    int pos = -1;
    String value = "";
    pos = rightExp.indexOf("=");
    if(pos == -1)
      return false;
    value = rightExp.substring(pos + 1);
    if(value.charAt(0) == '$')
      return true;
    // Once a dot appears, only a full table.column match is accepted, so a decimal such as "1.5"
    // is rejected.
    if(value.indexOf(".") != -1){
      return Pattern.matches(tableFieldPattern,value);
    }
    if(StringTools.isInteger(value))
      return true;
    return false;
  }
 /**
  * 验证URL的操作控制
  * @param url String
  * @return boolean
  */
  private static boolean validUrlOperation(String url){
    final String pattern = "[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]*\\=.+";
    final String[] strValue = url.split("%>");
    for(int i = 0; i < strValue.length; i++){
      strValue[i] = strValue[i].trim();
      // The length test runs first so substring(0,7) is never called on a piece shorter than the
      // seven-character prefix.
      if(strValue[i].length() < 7 || !strValue[i].substring(0,7).equals("<%$del:"))
        return false;
      strValue[i] = strValue[i].substring(7);
      // In the ";" form every part must match the rule pattern, so a lone "$" is rejected there. A
      // trailing ";" adds no empty part, because split drops it.
      if(strValue[i].indexOf(";") != -1){
        final String[] arrTemp = strValue[i].split(";");
        for(int x = 0; x < arrTemp.length; x++){
          if(!Pattern.matches(pattern,arrTemp[x]) || !validRightExp(arrTemp[x]))
            return false;
        }
      }else{
        if(!Pattern.matches(pattern,strValue[i])){
          if(!strValue[i].equals("$"))
            return false;
        }else if(!validRightExp(strValue[i]))
          return false;
      }
    }
    return true;
  }

 /**
  * 修改列表子项
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String modifyListItem(Connection conn, HttpServletRequest request) {
    // Every path returns DialogMessage.view, because this action runs in a popup. The item update
    // and the permission-mapping writes share one transaction: they are committed together on
    // success and rolled back when the update returns -1 or anything throws.
    String next = "DialogMessage.view";
    ListItem listItem=new ListItem();

    QueryListManager qlm = null;
    String listId="";
    String classId="";
    String listFieldId="";
    try {
      listFieldId=request.getParameter("listFieldId");
      listId=request.getParameter("listId");
      classId=request.getParameter("classId");
      // Auto-commit is turned off so that mappingFieldRight's inserts, updates and deletes commit
      // or roll back together with updateListItem.
      ConnectionManager.setAutoCommit(conn,false);
      // The numeric parameters are parsed with Integer.parseInt. A missing or non-numeric value
      // throws NumberFormatException, which the catch below reports as a failed modification after
      // rolling back.
      if(listFieldId != null) {
        //保存URL定制
        listItem.setListId(Integer.parseInt(request.getParameter("listId"),10));
        listItem.setListFieldId(Integer.parseInt(listFieldId,10));
        listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
        listItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
        listItem.setListItemName(StringTools.ifNull(request.getParameter("listItemName")));
        listItem.setFormControl(Integer.parseInt(request.getParameter("formControl"),10));
        // noWrap and showZeroValue are set only when supplied; otherwise the ListItem keeps
        // whatever its constructor gave it.
        if(!StringTools.isBlankStr(request.getParameter("noWrap")))
          listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),10));
        if(!StringTools.isBlankStr(request.getParameter("showZeroValue")))
          listItem.setShowZeroValue(Integer.parseInt(request.getParameter("showZeroValue"),10));
        listItem.setUrl(StringTools.ifNull(request.getParameter("url")));
        // Only URLs containing both "<%" and "%>" are treated as operation-control definitions and
        // checked by validUrlOperation.
        if(listItem.getUrl().indexOf("<%") !=-1 && listItem.getUrl().indexOf("%>") !=-1){
          if(!validUrlOperation(listItem.getUrl())){
            request.setAttribute("message","\u64cd\u4f5c\u5b9a\u5236\u683c\u5f0f\u975e\u6cd5");
            request.setAttribute("back_url","GetModifyListItem.pfm?listId="+listId+"&classId=" +classId+
                                 "&listFieldId="+listFieldId);
            return next;
          }
        }
        listItem.setLinkTarget(StringTools.ifNull(request.getParameter("linkTarget")));
        listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
        listItem.setLinkRoleId(StringTools.ifNull(request.getParameter("linkRoleId")));
        listItem.setStatMethod(Integer.parseInt(request.getParameter("statMethod")));
        listItem.setDisplayOrder(Integer.parseInt(request.getParameter("displayOrder"),10));
        qlm=QueryListManager.getInstance();
        qlm.setConnection(conn);
        if(qlm.updateListItem(listItem)==-1) {
          ConnectionManager.rollback(conn);
          request.setAttribute("message","\u4fee\u6539\u5217\u8868\u9879\u5931\u8d25");
          request.setAttribute("back_url","GetModifyListItem.pfm?listId="+listId+"&classId=" +classId+
                               "&listFieldId="+listFieldId);
        }
        else {
          // Runs before commit, so an exception here skips the commit and reaches the rollback in
          // the catch block.
          mappingFieldRight(request,conn,listId,listFieldId);
          ConnectionManager.commit(conn);
          request.setAttribute("message","\u6210\u529f\u4fee\u6539\u5217\u8868\u9879");
          request.setAttribute("autoclosedialog", "1000");
        }
      }
      else {
        request.setAttribute("message","\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
      }
    }
    catch (Exception ex) {
      ConnectionManager.rollback(conn);
      request.setAttribute("message","\u4fee\u6539\u5217\u8868\u9879\u5931\u8d25<br>"+ex.getMessage());
      ex.printStackTrace();
      request.setAttribute("back_url","GetModifyListItem.pfm?listId="+listId+"&classId=" +classId+
                           "&listFieldId="+listFieldId);
    }
    return next;
  }

 /**
  * 列表子项按记录绑定
  * @param request HttpServletRequest
  * @param conn Connection
  * @param listId String
  * @param listFieldId String
  * @throws Exception
  */
  private void mappingFieldRight(HttpServletRequest request,Connection conn,String listId,String listFieldId)throws Exception{
    final String guidView = request.getParameter("guidView");
    final String guidLink = request.getParameter("guidLink");
    // 查看绑定
    if(guidView != null) {
      String viewKey = request.getParameter("viewKey");
      String oriViewKey = request.getParameter("oriViewKey");
      int posInt = -1;
      PermissionWriterManager pwm = null;
      // The key is written only when it is non-blank and either no mapping exists yet or it
      // changed from the value the form started with.
      if(!StringTools.isBlankStr(viewKey) && (guidView.equals("") || !oriViewKey.equals(viewKey))){
        pwm = PermissionWriterManager.getInstance();
        pwm.setConnection(conn);
        posInt = viewKey.indexOf(",");
        RightMappingBean bean = new RightMappingBean();
        bean.setItemId(viewKey.substring(0,posInt));
        bean.setRightBit(Integer.parseInt(viewKey.substring(posInt + 1)));
        bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW);
        bean.setMappingKey(listId);
        bean.setMappingKey1(listFieldId);
        if(guidView.equals("")){
          bean.setGuid(new GUID().toString());
          pwm.addResourceRightMapping(bean);
        }else if(!oriViewKey.equals(viewKey)){
          bean.setGuid(guidView);
          pwm.updateResourceRightMapping(bean);
        }
      }
      // Deletes the existing mapping when the user cleared a key that was previously set.
      if(!guidView.equals("") && viewKey.equals("") && !oriViewKey.equals("")){
        pwm = PermissionWriterManager.getInstance();
        pwm.setConnection(conn);
        pwm.deleteResourceRightMapping(guidView);
      }
    }
    // 链接绑定
    if(guidLink != null) {
      String linkKey = request.getParameter("linkKey");
      String oriLinkKey = request.getParameter("oriLinkKey");
      int posInt = -1;
      PermissionWriterManager pwm = null;
      if(!StringTools.isBlankStr(linkKey) && (guidLink.equals("") || !oriLinkKey.equals(linkKey))){
        pwm = PermissionWriterManager.getInstance();
        pwm.setConnection(conn);
        posInt = linkKey.indexOf(",");
        RightMappingBean bean = new RightMappingBean();
        bean.setItemId(linkKey.substring(0,posInt));
        bean.setRightBit(Integer.parseInt(linkKey.substring(posInt + 1)));
        bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK);
        bean.setMappingKey(listId);
        bean.setMappingKey1(listFieldId);
        if(guidLink.equals("")){
          bean.setGuid(new GUID().toString());
          pwm.addResourceRightMapping(bean);
        }else if(!oriLinkKey.equals(linkKey)){
          bean.setGuid(guidLink);
          pwm.updateResourceRightMapping(bean);
        }
      }
      if(!guidLink.equals("") && linkKey.equals("") && !oriLinkKey.equals("")){
        pwm = PermissionWriterManager.getInstance();
        pwm.setConnection(conn);
        pwm.deleteResourceRightMapping(guidLink);
      }
    }
  }

 /**
  * 直接获取可选字段
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String showAddListItem(Connection conn, HttpServletRequest request) {
    // Checks that listId is present and passes listId and classId through to the add form; it
    // reads nothing from the database.
    String next = "AddListItem.view";
    String listId = request.getParameter("listId");
    String classId = request.getParameter("classId");
    if(listId == null || "".equals(listId)) {
      request.setAttribute("message","\u83b7\u53d6\u67e5\u8be2\u5217\u8868ID\u53c2\u6570\u4e0d\u6210\u529f");
      next="Message.view";
    }
    else {
        QueryListManager qlm = QueryListManager.getInstance();
        qlm.setConnection(conn);

        request.setAttribute("listId",listId);
        request.setAttribute("classId",classId);
    }
    return next;
  }

 /**
  * 增加列表子项
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String addListItem(Connection conn, HttpServletRequest request){

    // Builds a ListItem from the form and inserts it. On success, a script refreshes the parent
    // frame; on failure, the user gets a message with a link back to the add form.
    String next = "Message.view";
    ListItem listItem=new ListItem();

    QueryListManager qlm = null;
    String listId="";
    String classId = "";
    try {
		listId=request.getParameter("listId");
		classId = request.getParameter("classId");

		// Only null is rejected here. An empty listId reaches Integer.parseInt, throws, and is
		// reported by the catch as a failed insert.
		if(listId != null) {
        listItem.setListId(Integer.parseInt(request.getParameter("listId"),10));
        listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
        listItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
        listItem.setListItemName(StringTools.ifNull(request.getParameter("listItemName")));
        listItem.setFormControl(Integer.parseInt(request.getParameter("formControl"),10));
        if(!StringTools.isBlankStr(request.getParameter("noWrap")))
          listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),10));
        if(!StringTools.isBlankStr(request.getParameter("showZeroValue")))
          listItem.setShowZeroValue(Integer.parseInt(request.getParameter("showZeroValue"),10));
        listItem.setUrl(StringTools.ifNull(request.getParameter("url")));
        listItem.setLinkTarget(StringTools.ifNull(request.getParameter("linkTarget")));
        listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
        listItem.setLinkRoleId(StringTools.ifNull(request.getParameter("linkRoleId")));
        listItem.setStatMethod(Integer.parseInt(request.getParameter("statMethod")));
        
        // Every new item gets display order 999; positions can be rearranged afterwards through
        // SortListItem.pfm.
        listItem.setDisplayOrder(999);
        qlm=QueryListManager.getInstance();
        qlm.setConnection(conn);
        if(qlm.addListItem(listItem)==-1) {
          request.setAttribute("message","\u65b0\u589e\u5931\u8d25");
          request.setAttribute("back_url","GetAddListItem.pfm?listId="+listId+"&classId=" +classId);
        }
        else {
          request.setAttribute("javascript","parent.doRefresh('s')");
        }
		}else {
			request.setAttribute("message", "\u67e5\u8be2\u5217\u8868ID\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
		}
	}
    catch (Exception ex) {
      request.setAttribute("message","\u65b0\u589e\u5931\u8d25");
      ex.printStackTrace();
      request.setAttribute("back_url","GetAddListItem.pfm?listId="+listId+"&classId=" +classId);
    }
    return next;
  }

  //为表头排序
  private String sortListItem(Connection conn, HttpServletRequest request) {
    // listFieldId lists the item ids in their new order, separated by commas. For example, "5,3,9"
    // becomes {"5","3","9"}, and that array order is what sortListItem receives. back_url is set
    // on every path, including success.
    String next = "Message.view";

    QueryListManager qlm = null;
    String listId="";
    String classId = "";
    try {
      qlm = QueryListManager.getInstance();
      qlm.setConnection(conn);
      listId = request.getParameter("listId");
      classId = request.getParameter("classId");
      String listFieldId = request.getParameter("listFieldId");//使用逗号分隔的string

      if(listId != null && !listId.equals("") &&
         listFieldId != null && !listFieldId.equals("")){
        String[] listFieldIds = listFieldId.split(",");
        if(qlm.sortListItem(listId,listFieldIds) == -1){
           request.setAttribute("message","\u67e5\u8be2\u9879\u6392\u5e8f\u5931\u8d25");
        }else{
           request.setAttribute("javascript","parent.doRefresh('s')");
        }

      }else{
        request.setAttribute("message","\u6ca1\u6709\u6392\u5e8f\u53c2\u6570");
      }
      request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId=" +classId);

    }
    catch(Exception ex){
       request.setAttribute("message","\u7ec4\u7ec7\u6392\u5e8f\u5931\u8d25");
       ex.printStackTrace();
       request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId=" +classId);
    }
    return next;

  }

  // 根据选择的字段增加列表项
  private String createListItemByField(Connection conn, HttpServletRequest request) {
    // The comma-separated fieldIds string is handed to addListItemByField unparsed. On success the
    // AddListItemByField view gets listId and classId, and any exception switches to the message
    // view with a link back to the item list.
    String next = "AddListItemByField.view";
    String ids = request.getParameter("fieldIds");
    String listId = request.getParameter("listId");
    String classId=request.getParameter("classId");
    try {
      QueryListManager qlm = QueryListManager.getInstance();
      qlm.setConnection(conn);
      qlm.addListItemByField(ids, listId);
      request.setAttribute("listId",listId);
      request.setAttribute("classId",classId);
    }
    catch (Exception ex) {
      next="Message.view";
      request.setAttribute("message","\u6dfb\u52a0\u67e5\u8be2\u5217\u8868\u5b57\u6bb5\u5931\u8d25");
      ex.printStackTrace();
      request.setAttribute("back_url","ListListItem.pfm?listId="+listId+"&classId=" +classId);
    }
    return next;
  }

  /**
   * 根据ＩＤ直接获取列表
   * @param conn
   * @param request
   * @param listId 列表ＩＤ
   * @return
   */
  private ListItem[] getListRight(Connection conn,HttpServletRequest request,String listId) {

    // Loads every item of the list and marks items whose titles repeat. It also stores the list's
    // field expressions under "maps". Any exception is logged and the array loaded so far is
    // returned, so the result is null only when loading itself failed or returned null.
    ListItem[] lis = null;
    try {
      QueryListManager qlm = QueryListManager.getInstance();
      qlm.setConnection(conn);
      lis = qlm.searchOneQueryListFields(listId);

      //标题名称重复的列表项设置错误提示
      HashMap validMap = new HashMap();
      if(lis != null){
        // Both the earlier item and the current one are marked, so each copy of a repeated title
        // gets the error. For example, with titles "Name", "Code" and "Name", items 0 and 2 are
        // marked.
        for(int i = 0; i <lis.length; i++){
            String titleName = lis[i].getListItemName();
            if(validMap.containsKey(titleName)){
                ListItem previous = (ListItem)validMap.get(titleName);
                previous.setErrMessage("\u6807\u9898\u540d\u79f0\u91cd\u590d");
                lis[i].setErrMessage("\u6807\u9898\u540d\u79f0\u91cd\u590d");
            }
            validMap.put(titleName,lis[i]);
        }
      }

      // When listId is not numeric, parseInt throws after lis has been assigned. The items are
      // then still returned, but "maps" is left unset.
      request.setAttribute("maps", qlm.getListFieldExpression(Integer.parseInt(listId)));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return lis;
  }

 /**
  * 移除列表子项的输出条件表达式
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String removeListFieldEspression(Connection conn, HttpServletRequest request) {
      // A return of -1 from the manager is the only failure case. Exceptions are not caught here
      // and reach perform's catch block.
      String next = "Message.view";
      String message = null;
      String listId = request.getParameter("listId");
      String listFieldId = request.getParameter("listFieldId");
      String classId=request.getParameter("classId");
      final QueryListManager qlm = QueryListManager.getInstance();
      qlm.setConnection(conn);
      if(qlm.removeListFieldEspression(listId, listFieldId) == -1)
          message = "\u79fb\u9664\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49\u9519\u8bef";
      if(message == null)
          message = "\u6210\u529f\u79fb\u9664\u4fdd\u5b58\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49";
      request.setAttribute("message",message);
      request.setAttribute("back_url","GetModifyListItem.pfm?listId="+listId+"&listFieldId="+listFieldId+"&classId="+classId);

      return next;

  }

 /**
  * 保存列表子项条件输出配置
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String compileFieldExprression(Connection conn, HttpServletRequest request) {
      // Rejects an empty script. It then builds the list's ListObject and parses the script
      // against it for the given item, and saves the script only if parsing succeeded. message
      // stays null until a step fails, so a null at the end means success and the dialog is set to
      // close automatically.
      String next = "DialogMessage.view";
      String message = null;
      final String scriptContent = request.getParameter("scriptContent");
      final String listId = request.getParameter("listId");
      final String listFieldId= request.getParameter("listFieldId");
      if(scriptContent.equals(""))
          message = "\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49\u4e0d\u80fd\u4e3a\u7a7a";
      else{
          // Exceptions from building the list object or parsing listId are not caught here;
          // perform reports them in DialogMessage.view because this action name is one of the
          // dialog actions.
          ListObject list = new ResourceBuilder().createListObject1(conn,Integer.parseInt(listId),true);
          try{
              new ListFieldParser().parse(scriptContent,list,listFieldId);
          }catch(Exception ex){
              ex.printStackTrace();
              message = "\u7f16\u8bd1\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49\u9519\u8bef!<br>"+ex.getMessage();
          }
          if(message == null){
              QueryListManager qlm = QueryListManager.getInstance();
              qlm.setConnection(conn);
              if(qlm.saveListFieldEspression(listId,listFieldId,scriptContent) == -1)
                  message = "\u4fdd\u5b58\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49\u9519\u8bef";
          }
      }
      if(message == null){
          message = "\u6210\u529f\u7f16\u8bd1\u4fdd\u5b58\u6761\u4ef6\u8f93\u51fa\u811a\u672c\u5b9a\u4e49";
          request.setAttribute("autoclosedialog", "1000");
      }
      request.setAttribute("message",message);
      return next;

  }
 /**
  * 保存列表子项的显示长度
  * @param conn Connection
  * @param request HttpServletRequest
  * @return String
  */
  private String saveListFieldColumnWidth(Connection conn, HttpServletRequest request) {

    // Saves one width per item. The comma-separated widths are paired by position with the
    // comma-separated item ids, and the result is always reported through an alert script that
    // calls parent.doActionByCode with 0 for success or -1 for failure.
    String next = "Message.view";

    QueryListManager qlm = null;
    String strColumnWidth = request.getParameter("columnWidth");
    String strListFieldId = request.getParameter("listFieldId");
    String strListId = request.getParameter("listId");
    String[] arrListFieldId = null;
    String[] arrColumnWidth = null;
    int stateCode = 0;
    try {
      if(StringTools.isBlankStr(strListFieldId) ||StringTools.isBlankStr(strListId)) {
        request.setAttribute("javascript","alert(\"\u6570\u636e\u63d0\u4ea4\u683c\u5f0f\u9519\u8bef\"); parent.doActionByCode(-1)");
        return next;
      }
      // split drops trailing empty strings, so an id string such as ",," gives an empty array and
      // arrColumnWidth stays null.
      arrListFieldId = strListFieldId.split(",");
      if(arrListFieldId.length > 0)
        arrColumnWidth = strColumnWidth.split(",",arrListFieldId.length);
      qlm=QueryListManager.getInstance();
      qlm.setConnection(conn);
      // A non-numeric listId, or any exception from the manager, sets stateCode to -1 in the
      // catch; the manager's own return value decides the result otherwise.
      stateCode = qlm.saveListFieldColumnWidth(arrListFieldId,arrColumnWidth,Integer.parseInt(strListId,10));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }

    if(stateCode == 0) {
      request.setAttribute("javascript","alert(\"\u6210\u529f\u8bbe\u7f6e\"); parent.doActionByCode(0)");
    }
    else {
       request.setAttribute("javascript","alert(\"\u6570\u636e\u4fdd\u5b58\u5931\u8d25\"); parent.doActionByCode(-1)");
    }
    return next;
  }
}
