/*
 * Serves the super-admin pages that list, add, modify and delete table definitions, import
 * definitions from a second database described by a configuration file under WEB-INF, and build
 * JavaScript and HTML snippets of tables and their fields. perform checks the session operator and
 * picks a branch by action name. It opens a connection only for branches that use one, passes it
 * to a private helper that binds it to the instance from TableManager.getInstance(), and closes it
 * in finally. Helpers report results through request attributes such as message, javascript,
 * tableList and back_url, and return the next view or action name. Field snippets are cached in
 * the session under tableArray and tableMap until a refresh removes them.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 动作类 显示DEMO表或业务表用到此动作
 */
public class TableManagerAction extends Action{

    /**
     * ListTable.pfm　列出所有表
     * GetModTable.pfm　修改表
     * AddNewTable.pfm　增加表
     * DeleteTable.pfm　删除表
     * ModifyTable.pfm　修改表
     * ShowAddTable.pfm　显示增加表页面
     * GetTableFieldData.pfm　得到所有表结构
     * SelectTableFields.pfm　得到所有表结构
     */
    public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception {
    	 // next stays null until a branch chooses a target; the catch block uses that null to
    	 // decide whether to substitute the error view.
    	 String next 			= null;
         String actionName 		= this.getName();
         HttpSession session 	= request.getSession();
         // A missing user_Info attribute means the session has no logged-in operator, which
         // selects the timeout message further down.
         Operator opt 			= (Operator)session.getAttribute("user_Info");
         // Only the branches that query the current database assign this, so it stays null for the
         // import-list, show-import and refresh branches.
         Connection	c_conn		=	null;
         
         try{  
             // Every action in this class requires a super-admin operator; anyone else gets
             // Message.view with a timeout or no-permission message.
             if(null != opt && opt.isSuperAdminUser()){
         		if(actionName.equalsIgnoreCase("ListTable.pfm")){
         			// The view name is set before the connection is opened, so a failure in
         			// getConnection or getListTables still returns ListTable.view, with no message
         			// attribute.
         			next = "ListTable.view";
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			PageObjectBean pob = getListTables(c_conn,request);
         			request.setAttribute("tableList",pob);
         		}else if(actionName.equalsIgnoreCase("ListImpTable.pfm")){
         			// This branch opens and closes its own connection to the database named in the
         			// chosen configuration file, so c_conn is not used here.
         			next = getImportListTables(request,application);
         		}else if(actionName.equalsIgnoreCase("ImportTableDefine.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			// The import commits or rolls back on c_conn and restores auto-commit before
         			// the finally below closes it.
         			next = importTableDefines(c_conn,request,application);
         		}else if(actionName.equalsIgnoreCase("ShowImportObjects.pfm")){
         			// Forwards to the import list action, which rebuilds the list from the same
         			// fileName and pageNumber parameters.
         			next = "ListImpTable.pfm";
         		}else if(actionName.equalsIgnoreCase("ShowAddTable.pfm")){
         			//获得数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = ShowAddTable(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("AddNewTable.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = addNewTable(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("GetModTable.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = showModifyTable(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("ModifyTable.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = modifyTable(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("DeleteTable.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = delTable(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("GetTableFieldData.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = getAllTable_Field(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("SelectTableFields.pfm")){
         			//数据库连接
         			c_conn	=	ConnectionManager.getInstance().getConnection();
         			next = getTabFieldForMultiSelect(c_conn,request);
         		}else if(actionName.equalsIgnoreCase("RefreshDefineInSession.pfm")){
         			//清除会话中的表定义缓存后重新列出
         			String query = Tools.getQueryString(request);
         			if(query!=null&&!query.trim().equals("")){
         				query = "?"+query;
         			}else{
         				query="";
         			}
         			// Dropping tableArray forces SelectTableFields.pfm to rebuild the field
         			// snippets from the database on its next call.
         			session.removeAttribute("tableArray");
         			session.removeAttribute("tableList");
         			ObjectCache.removeUserTable();
         			// An action name that matches none of these branches leaves next null, and
         			// null is returned as is.
         			next = "ListTable.pfm"+query;
         		}
            }else{
            	if(null == opt)
                    request.setAttribute("message", "操作超时，请重新登录！");
                else
                    request.setAttribute("message", "当前用户没有此操作权限！");
                next = "Message.view";
            }
         }catch(Exception ex){
        	 // A helper that already chose a target keeps it; only failures before any assignment
        	 // fall back to the message view.
        	 if(null == next){
                 next = "Message.view";
                 request.setAttribute("message", "操作失败<br>" + ex.getMessage());
        	 }
        	 ex.printStackTrace();
         }finally{
        	 // Runs on every path, including the permission-denied one where c_conn was never
        	 // opened.
        	 ConnectionManager.close(c_conn);
         }
         
         return next;
    }

    /**
     * 删除动作 
     * 
     * @param conn		数据库链接
     * @param request	请求对象
     * @return			返回字符串
     */
    private String delTable(Connection conn,HttpServletRequest request){
    	// Always returns the message view; on success the javascript attribute refreshes the
    	// calling page and closes the dialog.
    	String next	=	"Message.view";
    	
    	try{
    		
    		String tableId	=	request.getParameter("tableId");
    		// oldTableName is passed with the id; the import path calls delDefineTable with null
    		// here when it deletes by id alone.
    		String oldTableName = request.getParameter("oldTableName");
    		
    		TableManager tm	=	TableManager.getInstance();
    		// The manager works on whatever connection was set last, so the connection must be set
    		// before any call on tm.
    		tm.setConnection(conn);
    		
    		
    		tm.delDefineTable(tableId,oldTableName);
    		
    		request.setAttribute("javascript","top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");

    	}catch(Exception ex){
    		ex.printStackTrace();
    		// The exception text is appended so the user sees why the delete failed.
    		request.setAttribute("message","删除业务表失败<br>"+ex.getMessage());
    	}
    	return next;
    }
    
    /**
     * 修改动作 
     * 
     * @param conn		数据库链接
     * @param request	请求对象
     * @return			返回字符串
     */
    private String modifyTable(Connection conn,HttpServletRequest request){
    	// Success and failure both end on the message view; they differ only in whether javascript
    	// or message is set.
    	String next	=	"Message.view";
    	TableDefine table	=	new TableDefine();
    	
    	try{
    		//----------------------数据初始化------------------------------
    		String tableId	=	request.getParameter("tableId");
    		
    		// A missing or non-numeric tableId or tabType throws NumberFormatException, which the
    		// catch turns into the failure message.
    		table.setId(Integer.parseInt(tableId));
    		// StringTools.ifNull is applied to each text field before it reaches TableDefine.
    		table.setEglName(StringTools.ifNull(request.getParameter("eglName")));
    		table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));
    		table.setDescrible(StringTools.ifNull(request.getParameter("describle")));
    		table.setAlias(StringTools.ifNull(request.getParameter("alias")));
    		table.setTabType(Integer.parseInt(request.getParameter("tabType"),10));
    		
    		TableManager tm	=	TableManager.getInstance();
    		tm.setConnection(conn);
    		
    		boolean	isSuccess	=	tm.updateDefineTable(table);
    		
    		if(isSuccess){
    			// After a successful update the opener list is refreshed in place and the dialog
    			// is closed.
    			request.setAttribute("javascript","top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
    		}else{
    			request.setAttribute("message","修改业务表失败");
    		}

    	}catch(Exception ex){
    		ex.printStackTrace();
    		request.setAttribute("message","修改业务表失败");
    	}
    	return next;
    }
    
    /**
     * 显示修改表页面
     * 
     * @param conn		数据库链接
     * @param request	请求对象
     * @return			返回字符串
     */
    private String showModifyTable(Connection conn,HttpServletRequest request){
    	// Stays ModifyTable.view only when the id is present, parses, and matches a stored
    	// definition; every other case switches to the message view.
    	String next	=	"ModifyTable.view";
    	TableDefine	table	=	null;
    	
    	try{
    		//----------------------数据初始化------------------------------
    		String tableId	=	request.getParameter("tableId");
    		
    		TableManager tm	=	TableManager.getInstance();
    		tm.setConnection(conn);
    		
    		if(null != tableId && !"".equals(tableId)){
    			// A non-numeric tableId throws here and is handled by the catch below with the
    			// same message as a missing id.
    			table = tm.getTableDefineById(Integer.parseInt(tableId,10));
    			if(null != table){
    				request.setAttribute("table",table);
    			}else{
    				request.setAttribute("message","修改业务表数据初始化失败");
    				next = "Message.view";
    			}
    		}else{
    			request.setAttribute("message","修改业务表数据初始化失败");
    			next = "Message.view";
    		}

    	}catch(Exception ex){
    		ex.printStackTrace();
    		request.setAttribute("message","修改业务表数据初始化失败");
			next = "Message.view";
    	}
    	return next;
    }

    /**
     * 显示增加表信息页面
     * 
     * @param conn		数据库链接
     * @param request	请求对象
     * @return			返回字符串
     */
    private String ShowAddTable(Connection conn,HttpServletRequest request){
    	// Needs no data, so perform's connection for this action goes unused and is simply closed.
    	return "AddTable.view";
    }
    
    /**
     * 添加动作
     * 
     * @param conn		数据库链接
     * @param request	请求对象
     * @return			返回字符串
     */
    private String addNewTable(Connection conn,HttpServletRequest request){
    	// Returns the message view whatever the outcome; the attributes set below decide what the
    	// page shows.
    	String next	=	"Message.view";
    	TableDefine table	=	new TableDefine();
    	
    	try{
    		//数据初始化
    		table.setEglName(StringTools.ifNull(request.getParameter("eglName")));
    		// A new table starts with its old name equal to its English name.
    		table.setOldTableName(StringTools.ifNull(request.getParameter("eglName")));
    		table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));
    		table.setDescrible(StringTools.ifNull(request.getParameter("describle")));
    		table.setAlias(StringTools.ifNull(request.getParameter("alias")));
    		table.setTabType(Integer.parseInt(request.getParameter("tabType"),10));
    		
    		TableManager	tm	=	TableManager.getInstance();
    		tm.setConnection(conn);

    		//判断表是否已经存在
    		boolean	isExist	=	tm.isExistTable(table.getEglName());
    		// The name check runs first, so a duplicate English name is reported as already
    		// existing and addDefineTable is never called.
    		if(!isExist){
    			boolean	isSuccess	=	tm.addDefineTable(table);
    			if(isSuccess){
    				// Unlike modify and delete, success sends the opener back to page 1 rather
    				// than refreshing the current page.
    				request.setAttribute("javascript","top.DIALOG_WIN._caller.goPage(1);top.DIALOG_WIN.close();");
    			}else{
    				request.setAttribute("message","新增业务表失败");
    			}
    		}else{
    			request.setAttribute("message","表名已经存在，新增业务表失败");
    		}

    	}catch(Exception ex){
    		ex.printStackTrace();
    		request.setAttribute("message","新增业务表失败");
    	}
    	return next;
    }

    /**
     * 分页列出表定义
     * 
     * @param conn				数据库链接
     * @param request	请求对象
     * @return					返回值
     *
     */
    private PageObjectBean getListTables(Connection conn,HttpServletRequest request){
        TableManager tm = TableManager.getInstance();
        tm.setConnection(conn);
        // Defaults to page 1 when pageNumber is absent, empty or unparseable; a parse error is
        // only logged.
        int currentPage = 1;
        String pageNumber = request.getParameter("pageNumber");
        // The filter array order is alias, Chinese name, English name, and getTableDefine receives
        // it in that order; absent parameters stay null.
        String[] param = new String[]{ request.getParameter("alias"),request.getParameter("cnName"),request.getParameter("enName")};
        try{
            if(null != pageNumber && !"".equals(pageNumber)){
                currentPage = Integer.parseInt(pageNumber,10);
            }
        }catch(Exception ex){
			ex.printStackTrace();
		}
        // Runs outside the try, so a query failure propagates to perform, which shows the error
        // message.
        return tm.getTableDefine(currentPage,param);
    }
    /**
     * 动作 得到要导入的表信息
     * 名称 getImportListTables
     * 方法参数
     * @param request	http请求对像
     * @return next  下一页面
     */
    private String getImportListTables(HttpServletRequest request,ServletContext application){
     	String next = "ListImpTable.view";
        String fileName = request.getParameter("fileName");
        Configuration conf = null;
        Connection _conn = null;
        // The configuration file is looked up relative to WEB-INF, with a trailing separator
        // appended so resolveInBase gets a directory path.
        String path = application.getRealPath("/WEB-INF");
        if(!path.endsWith(File.separator)){
        	path +=	File.separator;
        }
        int currentPage = 1;
        String pageNumber = request.getParameter("pageNumber");
        String[] param = new String[]{ request.getParameter("alias"),request.getParameter("cnName"),request.getParameter("enName")};
        try{
            if(null != pageNumber && !"".equals(pageNumber)){
                currentPage = Integer.parseInt(pageNumber,10);
            }
        	// Reading the configuration comes before connecting, so a bad fileName also leaves
        	// _conn null and is reported as a connection failure.
        	conf = Configuration.getConfigFromFile(resolveInBase(path,fileName));
        	//从文件读出用户名，密码，连接字符串等信息来连接数据库
        	_conn = ConnectionManager.getInstance().getConnection(conf);
        	// The source manager is chosen by the database type in the configuration file, not by
        	// the application's own database.
        	TableManager tm = TableManager.getInstance(conf.getDb_Type());
        	tm.setConnection(_conn);
            request.setAttribute("tableList",tm.getTableDefine(currentPage,param));
            // fileName is echoed back so the list page can pass it on to ImportTableDefine.pfm.
            request.setAttribute("fileName",fileName);
        }catch(Exception ex){
            next = "Message.view";
            // The message tells apart a failure before a connection exists from a failure while
            // reading the definitions.
            if(null == _conn)
                request.setAttribute("message","数据库连接失败");
            else
                request.setAttribute("message","获取数据库表定义信息失败<br>" + ex.getMessage());
            ex.printStackTrace();
        }finally{
        	// This connection is local to this method and is closed here; perform's finally does
        	// not see it.
        	ConnectionManager.close(_conn);
        }
        
        return next;
    }   

    
    /**
     * 动作 导入表定义信息
     * 名称 importTableDefines
     * 方法参数
     * @param conn		当前数据库连接
     * @param request		http请求对像
     * @return next  下一页面
     */
    private String importTableDefines(Connection conn,HttpServletRequest request,ServletContext application){
    	// Always the message view; the message attribute carries success or failure and back_url
    	// leads back to the import list.
    	String next = "Message.view";
        String fileName		= request.getParameter("fileName");		//要导入的文件名
        String ids			= request.getParameter("ids");			//要导入的表的数据库ID
        // A missing or non-integer importMethod leaves 0, meaning ids are not kept.
        int method	 =0;										//导入方式
        String path 		= application.getRealPath("/WEB-INF");
        if(!path.endsWith(File.separator)){
        	path +=	File.separator;
        }
        String message		= null;
        if(StringTools.isInteger(request.getParameter("importMethod"))){
        	method =Integer.parseInt(request.getParameter("importMethod"));
        }
        // Only bit 0 is read: importMethod=3 gives isKeepId true, importMethod=2 gives false.
        boolean isKeepId	= (method&0x1)==0x1;		//是否保持ID
        
        Configuration conf=null;
        Connection sourceConn = null;
        
        try {
        	//设置连接为不自动提交
        	ConnectionManager.setAutoCommit(conn,false);
        	conf = Configuration.getConfigFromFile(resolveInBase(path,fileName));
        	//从文件读出用户名，密码，连接字符串等信息来连接数据库
        	sourceConn = ConnectionManager.getInstance().getConnection(conf);
            TableManager sourceTm = TableManager.getInstance(conf.getDb_Type());
            sourceTm.setConnection(sourceConn);
            TableManager tm	=	TableManager.getInstance();
            tm.setConnection(conn);

//		--------------------------更新原有的项目--------------------------------    
            
            if(isKeepId){
            	// ids is a comma list such as 3,7; each listed definition is deleted from the
            	// target first so the import can insert it again under the same id. A null ids
            	// throws here and is rolled back.
            	String[] keptIds = ids.split(",");
            	for (int i = 0; i < keptIds.length; i++) {
//            		将要通过ID更新的表先删除再插入
            		tm.delDefineTable(keptIds[i],null);
				}
            	
            }
            //导入选中的数据库表定义
            message=tm.importTableFromOtherDefine(ids,sourceTm,isKeepId);
            
            //    	---------------------------提交导入、修改事务-------------------------    	

            	ConnectionManager.commit(conn);
            	// A null return from importTableFromOtherDefine is treated as full success; any
            	// returned text is shown as is.
            	if(message==null){
            		message 	= "成功导入数据库表定义";
            	}
            	request.setAttribute("message",message);
		} catch (Exception ex) {
			// Undoes the deletes as well as any partial import on the target connection.
			ConnectionManager.rollback(conn);
            // sourceConn is still null when the configuration read or the source connection
            // failed, which picks the connection-failure message.
            if(null == sourceConn)
                request.setAttribute("message","数据连接失败");
            else
                request.setAttribute("message","数据库表定义信息导入失败<br>" + ex.getMessage());
            ex.printStackTrace();
		}finally{
			// Auto-commit is restored before perform closes conn, so the connection is not handed
			// on in manual-commit mode.
			ConnectionManager.setAutoCommit(conn,true);//还原自动提交
        	ConnectionManager.close(sourceConn);
        }
        // Set on every outcome; fileName is null-guarded and URL-encoded so the return link keeps
        // the same configuration file selected.
        request.setAttribute("back_url","ShowImportObjects.pfm?type=2&fileName="+URLEncoder.encode(StringTools.ifNull(fileName),StandardCharsets.UTF_8));
        return next;
    }
  
    /**
     * 取得基础目录下的文件路径，文件必须位于该目录之内
     * @param base		基础目录
     * @param fileName	文件名
     * @return			文件完整路径
     */
    private static String resolveInBase(String base, String fileName) throws IOException {
        // Both paths are made canonical, so .. segments and symbolic links are resolved before the
        // containment check.
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(baseDir, fileName).getCanonicalFile();
        String basePath = baseDir.getPath();
        // The trailing separator makes the prefix test match whole directory names: base
        // /app/WEB-INF/ accepts /app/WEB-INF/db/src.xml, rejects /app/WEB-INF2/x.xml, and ../x.xml
        // throws IOException.
        if(!basePath.endsWith(File.separator)){
            basePath += File.separator;
        }
        if(!target.getPath().startsWith(basePath)){
            throw new IOException("Invalid file name: " + fileName);
        }
        return target.getPath();
    }

    /**
     * 取得所有表中，字段信息
     * @param	conn		连接对象
     * @param 	request		请求对象
     * @return  next		返回字符串
     */
    private String getAllTable_Field(Connection conn,HttpServletRequest request){
        // Unlike getTabFieldForMultiSelect, this rebuilds the snippets on every call, whether or
        // not they are already cached in the session.
        String next 			= "ListTableFieldData.view";
        HttpSession session		= request.getSession();
    	TreeMap tableMap		= null;
    	ArrayList	fields		= null;
    	Iterator tableVt		= null;
    	Iterator tableCnNameVt	= null;
    	StringBuffer	tableArray	= new StringBuffer(); 
    	StringBuffer	tableList	= new StringBuffer();
    	String[]		tempTable	= null;
    	TableManager tm			= TableManager.getInstance();
        tm.setConnection(conn);
        // The map is keyed by Integer table id; each value is a String array whose elements 0 and
        // 1 go into the label and the option value.
        tableMap	= tm.getTables();
        tableVt		= tableMap.keySet().iterator();
        
        // Emits a JavaScript declaration sized by the number of tables, then one named entry per
        // table below.
        tableArray.append("	var tables = new Array("+tableMap.size()+");\n");
        /**
         * 获得所有(Key)---表ID,获得键和值（Map）
         */
        while(tableVt.hasNext()){
//        	表ID
        	Integer tabId		= (Integer)tableVt.next();
//        	表对应字段
        	fields 				= tm.getColumns(tabId.toString());
//        	表中文名，表英文名,表ID，连接名称
        	tempTable			= (String[])tableMap.get(tabId);
        	// For a table with elements 0 and 1 set to Users and USERS and fields ID and NAME,
        	// this gives <option value="USERS">Users(USERS)</option> and tables["Users(USERS)"] =
        	// ["ID","NAME"];
        	tableList.append("<option value=\"" +tempTable[1]+ "\">"+ tempTable[0]+"("+tempTable[1]+")"+"</option>");
        	tableArray.append("	tables[\""+tempTable[0]+"("+tempTable[1]+")\"] = [");	
        	for(int i=0 ; i<fields.size() ; i++){;
        		// A comma is appended after every field except the last; a table with no fields
        		// gets an empty array [].
        		if(i+1 == fields.size()){
        			tableArray.append("\""+(String)fields.get(i)+"\"");
            	}else{
            		tableArray.append("\""+(String)fields.get(i)+"\",");
            	}
        	}
        	tableArray.append("];\n");
        }
        session.removeAttribute("tableArray");
        session.setAttribute("tableArray",tableArray.toString());
        session.removeAttribute("tableList");
        // The option HTML is stored under tableMap, while the removal just above targets
        // tableList.
        session.setAttribute("tableMap",tableList.toString());
        return next;
    }
    
    /**
     * 取得所有表中，字段信息（供多选使用）
     * @param	conn		连接对象
     * @param 	request		请求对象
     * @return  next		返回字符串
     */
    private String getTabFieldForMultiSelect(Connection conn,HttpServletRequest request){
    	// Defaults to the field picker; the presence of an imp parameter, whatever its value,
    	// selects the import-template view.
    	String next				= "SelectTableFields.view";		//选择业务表字段
        HttpSession session		= request.getSession();
//        */*/*/判断是导入的*/*/*/        
        if(null != request.getParameter("imp"))
        	next				= "ImpTemplateField.view";			//导入字段
//        */*/*/判断是导入的*/*/*/       
        if(null == session.getAttribute("tableArray")){  	
	    	// Runs only when the session has no cached tableArray, so the database is read once
	    	// per session until RefreshDefineInSession or GetTableFieldData replaces it.
	    	TreeMap tableMap		= null;
	    	ArrayList fields		= null;
	    	Iterator tableVt		= null;
	    	Iterator tableCnNameVt	= null;
	    	StringBuffer	tableArray	= new StringBuffer(); 
	    	StringBuffer	tableList	= new StringBuffer();
	    	String[]		tempTable	= null;
	    	TableManager tm			= TableManager.getInstance();
	        tm.setConnection(conn);
	        tableMap	= tm.getTables();
	        tableVt	= tableMap.keySet().iterator();
	        
	        tableArray.append("	var tables = new Array("+tableMap.size()+");\n");
	        /**
	         * 获得所有(Key)---表ID,获得键和值（Map）
	         */
	        while(tableVt.hasNext()){
	//        	表ID
	        	Integer tabId		= (Integer)tableVt.next();
	//        	表对应字段
	        	fields 				= tm.getColumns(tabId.toString());
	//        	表中文名，表英文名,表ID，连接名称
	        	tempTable			= (String[])tableMap.get(tabId);
	        	// Builds the same option and JavaScript text as getAllTable_Field, so pages
	        	// reading tableArray or tableMap see one format from both actions.
	        	tableList.append("<option value=\"" +tempTable[1]+ "\">"+ tempTable[0]+"("+tempTable[1]+")"+"</option>");
	        	tableArray.append("	tables[\""+tempTable[0]+"("+tempTable[1]+")\"] = [");	
	        	for(int i=0 ; i<fields.size() ; i++){;
	        		if(i+1 == fields.size()){
	        			tableArray.append("\""+(String)fields.get(i)+"\"");
	            	}else{
	            		tableArray.append("\""+(String)fields.get(i)+"\",");
	            	}
	        	}
	        	tableArray.append("];\n");
	        }
	        session.removeAttribute("tableArray");
	        session.setAttribute("tableArray",tableArray.toString());
	        session.removeAttribute("tableList");
	        session.setAttribute("tableMap",tableList.toString());
	        // Both outcomes return the chosen view; the cached branch never touches the
	        // connection.
	        return next;
        }else
        	return next;       
    }
}
