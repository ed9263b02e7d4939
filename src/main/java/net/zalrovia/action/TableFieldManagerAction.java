/*
 * Manages the admin screens that define a business table's fields and turn those definitions into
 * a real database table. perform accepts only a session operator, stored under user_Info, who is a
 * super admin. It picks a branch by the action name, ignoring case, opens one connection for that
 * branch and closes it in finally. Each helper passes that connection to the object returned by
 * TableManager.getInstance() through setConnection, then stores results, or a message and
 * back_url, on the request and returns the view to forward to. Most helpers turn failures into
 * messages; getListTableFields and copyTableField let exceptions reach perform's catch.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 业务表字段管理Action
 * 新增：addNewTableField()
 * 修改：modifyTableField()
 * 删除：delTableField()
 * 查询：getListTableFields()
 */
public class TableFieldManagerAction extends Action {

	public TableFieldManagerAction() {
		super();
	}

	public String perform(ServletContext application,
            HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        // Holds the view name returned to the framework; an action name that matches no branch
        // leaves it null, and null is returned.
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;
        try{
            // A null operator means no login is present and is reported as a timeout; a logged-in
            // operator who is not a super admin gets a permission message instead.
            if(opt != null && opt.isSuperAdminUser()){
	            if(actionName.equalsIgnoreCase("ListTableField.pfm")){
	            	// Listing requires a non-empty tableId; getListTableFields also puts state and
	            	// tableName on the request alongside the fields set here.
	            	c_conn = ConnectionManager.getInstance().getConnection();
                    String tableId = request.getParameter("tableId");
                    if ((tableId != null)&&(!"".equals(tableId))) {
                    	FieldDefine[] fields = getListTableFields(c_conn,request,tableId);
                    	next = "ListTableField.view";
                    	request.setAttribute("fields",fields);
                        request.setAttribute("tableId",tableId);
                    }else {
                    	request.setAttribute("message", "业务表Id获取失败！");
                        next = "Message.view";
                    }
	            }else if(actionName.equalsIgnoreCase("ShowAddTableField.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = ShowAddTableField(c_conn,request);
                }else if(actionName.equalsIgnoreCase("AddNewTableField.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addNewTableField(c_conn,request);
	            }else if(actionName.equalsIgnoreCase("GetModTableField.pfm")){
	            	c_conn = ConnectionManager.getInstance().getConnection();
	            	next = showModifyTableField(c_conn,request);
	            }else if(actionName.equalsIgnoreCase("ModifyTableField.pfm")){
	            	c_conn = ConnectionManager.getInstance().getConnection();
	            	next = modifyTableField(c_conn,request);
	            }else if(actionName.equalsIgnoreCase("DeleteTableField.pfm")){
	            	c_conn = ConnectionManager.getInstance().getConnection();
                    next = delTableField(c_conn,request);
	            }else if(actionName.equalsIgnoreCase("GetOrderTableField.pfm")){
                    // Same lookup as the list branch, but it forwards to the ordering view so the
                    // fields can be reordered.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String tableId = request.getParameter("tableId");
                    if ((tableId != null)&&(!"".equals(tableId))) {
                        FieldDefine[] fields = getListTableFields(c_conn,request,tableId);
                        next = "OrderTableField.view";
                        request.setAttribute("fields",fields);
                        request.setAttribute("tableId",tableId);
                    }else {
                        request.setAttribute("message", "业务表Id获取失败！");
                        next = "Message.view";
                    }
                }else if(actionName.equalsIgnoreCase("OrderTableField.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = orderField(c_conn,request);
                }else if(actionName.equalsIgnoreCase("BuildTable.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = buildTable(c_conn,request);
                }else if(actionName.equalsIgnoreCase("AddFieldToTable.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addFieldToTable(c_conn,request);
                }else if(actionName.equalsIgnoreCase("CopyFieldToTable.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = copyTableField(c_conn,request);
                }else if(actionName.equalsIgnoreCase("SynFieldReference.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = synFieldReference(c_conn,request);
                }
            }else{
            	if(opt == null){
            		request.setAttribute("message", "操作超时，请重新登录！");
            	}else{
            		request.setAttribute("message", "当前用户没有此操作权限！");
            	}
            	next = "Message.view";
            }
        }catch(Exception ex){
            // If a branch had already chosen a view before throwing, that view is kept and no
            // failure message is added; otherwise the exception text is shown, for example when
            // getListTableFields rethrows.
            if (next == null) { 
            	next = "Message.view";
                request.setAttribute("message", "操作失败<br>" + ex.getMessage());
            }
            ex.printStackTrace();
        }finally{
            // Runs for every outcome so the branch's connection is released; c_conn is still null
            // when no branch opened one.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

	/**
     * 复制字段到一个表
     * @param conn
     * @param request
     * @return
     */
    private String copyTableField(Connection conn, HttpServletRequest request) {
        // The list view is returned even when the copy fails; in that case only the message is
        // added and the fields are not reloaded.
        String next = "ListTableField.view";
        String tableId = request.getParameter("tableId");
        String fieldIds = request.getParameter("fieldIds");
        TableManager tm = TableManager.getInstance();
        tm.setConnection(conn);
        if ((tableId != null)&&(!"".equals(tableId))) {
            // fieldIds is passed through unparsed; a tableId that is not a base-10 integer throws
            // NumberFormatException up to perform. A result of -1 signals failure.
            int res = tm.copyTableField(fieldIds, Integer.parseInt(tableId,10));
            if(res == -1){
                request.setAttribute("message", "复制业务表字段失败！");
            }else{
            	// Reloads the fields so the list includes the copied ones; this also resets the
            	// state and tableName attributes.
            	FieldDefine[] fields = getListTableFields(conn,request,tableId);
            	request.setAttribute("fields",fields);
                request.setAttribute("tableId",tableId);
            }
        }else {
            request.setAttribute("message", "业务表Id获取失败！");
            next = "Message.view";
        }
        return next;
    }

    /**
     * 业务表字段排序
     * @param conn 
     * @param request
     * @return
     */
    private String orderField(Connection conn,HttpServletRequest request) {
        // Success and failure both go to the message view; on success only a javascript attribute
        // with the code 's' is set instead of a message.
        String next = "Message.view";
        String tableId = "";
        try {
            tableId = request.getParameter("tableId");
            String id = request.getParameter("id");
            String order = request.getParameter("order");
            // id and order are parallel comma-separated lists, e.g. id "12,15,9" with order
            // "1,2,3"; a missing parameter makes split throw NullPointerException, which is
            // handled below as a sort failure.
            String[] idStr = id.split(",");
            String[] orderStr = order.split(",");
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // A return of 0 means success, and any other value is treated as failure.
            int rtn = tm.orderTableField(idStr,orderStr);
            if(rtn == 0)
            {
                request.setAttribute("javascript", "parent.doRefresh('s')");
            }else{
            	request.setAttribute("message", "字段排序失败");
            	// The back link returns to the ordering screen for the same table.
            	request.setAttribute("back_url", "GetOrderTableField.pfm?tableId="+tableId);
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
            request.setAttribute("message", "字段排序失败");
            request.setAttribute("back_url", "GetOrderTableField.pfm?tableId="+tableId);
        }
        return next;
    }

    /**
     * 生成数据库表结构
     * @param conn 
     * @param request
     * @return
     */
    private String buildTable(Connection conn,HttpServletRequest request) {
        String next = "Message.view";
        String tableId = "";
        String message = null;
        try {
            tableId = request.getParameter("tableId");
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // A null result means the table was generated; a non-null string is the reason it
            // failed and is shown after a line break. A missing or non-numeric tableId throws here
            // and reaches the catch.
            message = tm.buildTable(Integer.parseInt(tableId));
            if(message == null){
                request.setAttribute("message", "业务表生成成功");
            }else{
                request.setAttribute("message", "业务表生成失败<br>"+message);
            }
            
            // Both outcomes link back to the field list of the same table.
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        }catch(Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "业务表生成失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        }
        return next;
    }
    /**
     * 向表中添加字段
     * @param conn
     * @param request
     * @return
     */
    private String addFieldToTable(Connection conn,HttpServletRequest request) {
        String next = "Message.view";
        String tableId = "";
        String messge = null;
        try {
            tableId = request.getParameter("tableId");
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // Same contract as buildTable: null means the structure change succeeded, and any
            // other value is the failure text.
            messge = tm.addFieldToTable(Integer.parseInt(tableId));
            if(messge == null){
                request.setAttribute("message", "修改表结构成功");
            }else{
                request.setAttribute("message", "修改表结构失败<br>"+messge);
            }
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        }catch(Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "修改表结构失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        }
        return next;
    }

    /**
     * 删除业务表字段
     * @param conn 
     * @param request
     * @return
     */
    private String delTableField(Connection conn,HttpServletRequest request) {
        String next = "Message.view";
        String tableId = "";
        try {
        	tableId = request.getParameter("tableId");
            String id = request.getParameter("id");
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // A missing or non-numeric id throws and is caught below, which links back to the list
            // rather than to the edit screen used when the delete returns false.
            boolean rtn = tm.delDefineField(Integer.parseInt(id));
            if(rtn)
            {
            	// The code 'd' marks a delete for the refresh call, as 'a', 'm' and 's' do for
            	// add, modify and sort.
            	request.setAttribute("javascript", "parent.doRefresh('d')");
            }else{
            	request.setAttribute("message", "删除业务表字段失败");
            	request.setAttribute("back_url", "GetModTableField.pfm?id="+id+"&tableId="+tableId);
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
            request.setAttribute("message", "删除业务表字段失败");
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        }
        return next;
    }

	/**
	 * 修改业务表字段
	 * @param conn 
	 * @param request
	 * @return
	 */
	private String modifyTableField(Connection conn,HttpServletRequest request) {
		String next = "Message.view";
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try {
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			String isSysField = request.getParameter("isSysField");
			String fieldLength = request.getParameter("fieldLength");
			String precision = request.getParameter("precision");
			String isMayNull = request.getParameter("isMayNull");
			String defaultValue = request.getParameter("defaultValue");
			// An empty default value is left unset rather than stored as an empty rule.
			if (defaultValue != null && !defaultValue.equals("")) {
				field.setAddRule(defaultValue);
			}
			String fieldType = "";
			field.setId(Integer.parseInt(id));
			// Builds the column type string. A blank or "0" length gives the bare type, and a
			// length alone gives TYPE(len). A precision that is not blank or "0" is added too,
			// e.g. NUMBER with 10 and 2 gives "NUMBER(10,2)". Precision is ignored when the length
			// is blank.
			if (fieldLength == null || "".equals(fieldLength) || "0".equals(fieldLength)) {
				fieldType = request.getParameter("fieldType");
			}else{
				if (precision == null || "".equals(precision) || "0".equals(precision)) {
					fieldType = request.getParameter("fieldType")+"("+fieldLength+")";						
				}else{
					fieldType = request.getParameter("fieldType")+"("+fieldLength+","+precision+")";
				}							
			}
			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			// A length left empty, like "0", stores a length of 0.
			field.setFieldLength(StringTools.isBlankStr(fieldLength) ? 0 : Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));
			field.setIsSysField(isSysField);
			// isMayNull must be an integer string; a missing value throws and ends in the generic
			// failure message.
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // The duplicate check receives the field's own id as well as the name and table,
            // unlike the two-argument check used when adding.
            if (tm.isExistField(field.getEglFieldName(), field.getTableId(), field.getId())){
                request.setAttribute("message", "错误操作，存在重复的字段["+field.getEglFieldName()+"]");
                request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
                // Returns before the update so a name reported as a duplicate is never written.
                return next;
            }
            
			boolean rtn = tm.updateDefineField(field);
			if(rtn)
			{
				request.setAttribute("javascript", "parent.doRefresh('m')");
			}else{
				request.setAttribute("message", "修改业务表字段失败");
				request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改业务表字段失败");
			request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
		}
		return next;
	}
	
	/**
	 * 显示业务表字段修改
	 * @param conn 
	 * @param request
	 * @return
	 */
	private String showModifyTableField(Connection conn,HttpServletRequest request) {
		// On success the edit view gets the field and tableId; a missing id, an unknown field or
		// an exception each show the message view with a link back to the list.
		String next = "ModifyTableField.view";
		FieldDefine field = null;
		String tableId = "";
		try {
			String id = request.getParameter("id");
			tableId = request.getParameter("tableId");
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
			if(id != null && !"".equals(id)){
				// A null result means no field has this id and is handled as an initialization
				// failure.
				field = tm.getFieldsById(Integer.parseInt(id));
				if(field != null){
					request.setAttribute("field",field);
					request.setAttribute("tableId",tableId);
				}else{
					request.setAttribute("message","修改业务表字段数据初始化失败");
					next = "Message.view";
		            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
				}
			}else{
				request.setAttribute("message","修改业务表字段数据初始化失败");
				next = "Message.view";
	            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message","修改业务表字段数据初始化失败");
			next = "Message.view";
            request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}		
		return next;
	}
	
    /**
     * 显示增加业务表字段
     * @param conn 
     * @param request
     * @return
     */
    private String ShowAddTableField(Connection conn,HttpServletRequest request) {
        // Only forwards tableId to the add form; the connection passed in is not used here.
        String next = "AddTableField.view";
        String tableId = request.getParameter("tableId");
        request.setAttribute("tableId", tableId);
        return next;
    }
	
	/**
	 * 增加新业务表字段
	 * @param conn 
	 * @param request
	 * @return
	 */
	private String addNewTableField(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try {
			tableId = request.getParameter("tableId");
			String isSysField = request.getParameter("isSysField");
			String fieldLength = request.getParameter("fieldLength");
			String precision = request.getParameter("precision");
			String isMayNull = request.getParameter("isMayNull");
			String defaultValue = request.getParameter("defaultValue");
			// As in modifyTableField, an empty default value leaves the add rule unset.
			if (defaultValue != null && !defaultValue.equals("")) {
				field.setAddRule(defaultValue);
			}
			String fieldType = "";
			// Same type-string rule as modifyTableField. For example, VARCHAR with length 50 and no
			// precision gives "VARCHAR(50)".
			if (fieldLength == null || "".equals(fieldLength) || "0".equals(fieldLength)) {
				fieldType = request.getParameter("fieldType");
			}else{
				if(precision == null || "".equals(precision) || "0".equals(precision)) {
					fieldType = request.getParameter("fieldType")+"("+fieldLength+")";						
				}else{
					fieldType = request.getParameter("fieldType")+"("+fieldLength+","+precision+")";
				}							
			}
			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			field.setFieldLength(StringTools.isBlankStr(fieldLength) ? 0 : Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));
			field.setIsSysField(isSysField);
			// A missing or non-numeric isMayNull throws here, so the field is not added and the
			// generic failure message is shown.
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			// Every new field starts with display order 999, whatever order the table already has.
			field.setDisplayOrder(999);
			
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
			// An existing field with the same English name in this table blocks the insert; this
			// check takes no field id.
			if (!tm.isExistField(field.getEglFieldName(), Integer.parseInt(tableId))){
				boolean rtn = tm.addDefineFeild(field);
				if(rtn)
				{
					// The code 'a' tells the refresh call that a field was added.
					request.setAttribute("javascript", "parent.doRefresh('a')");
				}else{
					request.setAttribute("message", "新增业务表字段失败");
					request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
				}
			}else{				
				request.setAttribute("message", "该字段名已经存在，新增业务表字段失败");
				request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增业务表字段失败");
			request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
		}		
		return next;
	}
	
	/**
	 * 获取业务表字段列表
	 * @param conn
	 * @param request
	 * @param tableId
	 * @return
	 */
	private FieldDefine[] getListTableFields(Connection conn,HttpServletRequest request,String tableId){
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		FieldDefine[] fields = null;
		Integer state = null;
		try{		
			// The defined fields come from searchFieldsByTableId. The physical table's columns
			// come from getExistTableFields, looked up below by the lower-cased English field
			// name.
			fields = tm.searchFieldsByTableId(Integer.parseInt(tableId));
			HashMap existingColumns = tm.getExistTableFields(Integer.parseInt(tableId));
			// state 1: some defined fields are missing from the physical table
			if(existingColumns.size() > 0 ){
	            for(int i=0;fields!=null&&i<fields.length;i++){
	                // Example: defined names "Name" and "Age" against a column map holding only
	                // "name" mark Age as not in the table and set state to 1. The state is set
	                // only on the first field found absent.
	                if(existingColumns.get(fields[i].getEglFieldName().toLowerCase()) == null ){
	                	fields[i].setInTable(false);
	                	if(state == null){
	                		state = new Integer(1);
	                	}
	                }
	            }
			}
			// Only when no field was found absent does the manager's own table state decide the
			// value.
			if(state == null){
				state = new Integer(tm.getTableFieldState(Integer.parseInt(tableId)));
			}
			request.setAttribute("state",state);
            TableDefine table = tm.getTableDefineById(Integer.parseInt(tableId,10));
            request.setAttribute("tableName", table.getEglName());
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any failure, including a field with a null English name during the comparison, is
			// rethrown as a RuntimeException; perform turns it into a failure message.
			throw new RuntimeException(ex.getMessage(), ex);
		}
		return fields;
	}
    
    /**
     * 同步字段引用
     * @param conn
     * @param request
     * @return
     */
    private String synFieldReference(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String tableId = request.getParameter("tableId");
        // isInteger guards the parse, so a bad tableId gives a message instead of an exception.
        if(StringTools.isInteger(tableId)) {
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // A result of -1 means the synchronization failed; any other value is reported as
            // success.
            int state = tm.updateFieldIdReference(Integer.parseInt(tableId));
            if(state == -1){
            	request.setAttribute("message", "字段引用同步失败！");
            }else{
            	request.setAttribute("message", "成功进行字段引用同步！");
            }
        } else {
            request.setAttribute("message", "业务表Id获取失败！");
        }
        // The back link is set even when tableId was rejected, and it carries that value
        // unchanged.
        request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
        return next;
    }
}
