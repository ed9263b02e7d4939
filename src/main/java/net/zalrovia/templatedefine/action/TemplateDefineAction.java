/*
 * Dispatches template-definition admin requests, chosen by the action name, to private handlers.
 * Each handler reads temp_Id and other request parameters, points the shared TemplateDefineManager
 * singleton at the request's connection, and leaves request attributes for the view name it
 * returns. perform turns away a missing session operator or a non-super-admin before any
 * connection is opened. Because the manager is a shared instance, setConnection has to come before
 * every manager call in a handler. Saving page content runs in a manual transaction and can
 * rebuild a template file under a folder path worked out from the request URI.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ContentCache;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateDefineAction extends Action {

	/**
	 * Relative folder placed after "/sysadmin" to build both the real disk path and the public URL
	 * of template files.
	 */
	private static final String TEMP_FILE_URL = "/templatedefine/temp";
	/**
	 * Regex form of "url(/Icon": the parenthesis is escaped because replaceAll reads its first
	 * argument as a pattern.
	 */
	private static final String REG_ICON_URL = "url\\(/Icon";
	@Override
	public String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// If actionName matches no branch, next stays null and perform returns null.
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		Operator opt=(Operator) session.getAttribute("user_Info");
		Connection c_conn=null;
		// The two save actions get DialogMessage.view, the same view saveTemplateContent returns;
		// every other action gets Message.view.
		if(opt==null){
			if(actionName.equalsIgnoreCase("SaveTemplateContent.pfm") || actionName.equalsIgnoreCase("SaveTemplateDefine.pfm"))
				next="DialogMessage.view";
			else
				next="Message.view";
			request.setAttribute("message","系统可能超时，请重新登录访问");
			return next;			
		}
		// Here opt is non-null, so only super admin operators go on.
		if(opt != null && !opt.isSuperAdminUser()) {
			next="Message.view";
			request.setAttribute("message", "当前用户没有操作权限");
			return next;
		}
		
		// Each branch opens its own connection, so SetQueryList.pfm, which only forwards to
		// TemplateDefineMain.pfm, never opens one.
		try {
			if(actionName.equalsIgnoreCase("TemplateDefineMain.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = getTemplateDefineData(c_conn,application,request);
			}else if(actionName.equalsIgnoreCase("GetTemplateFieldDefine.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = this.getTemplateFieldDefine(c_conn, request);
			}else if(actionName.equalsIgnoreCase("SaveTemplateContent.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = saveTemplateContent(c_conn,application, request);
			}else if(actionName.equalsIgnoreCase("SaveTemplateDefine.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = saveTemplateDefine(c_conn, request);
			}else if(actionName.equalsIgnoreCase("RemoveTemplateDefine.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = removeTemplateDefine(c_conn, request,application);
			}else if(actionName.equalsIgnoreCase("SetQueryList.pfm")){
				next = "TemplateDefineMain.pfm";
			}else if(actionName.equalsIgnoreCase("SetTemplateQueryList.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = setTemplateQuery(c_conn, request);
			}else if(actionName.equalsIgnoreCase("GetTemplateFieldForSort.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = getTemplateFieldForSort(c_conn, request);
			}else if(actionName.equalsIgnoreCase("SelectTemplateField.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = getTemplateFields(c_conn, request);
			}else if(actionName.equalsIgnoreCase("SortTemplateField.pfm")){
				c_conn=ConnectionManager.getInstance().getConnection();
				next = sortTemplateField(c_conn, request);
			}
		} catch (Exception ex) {
			throw ex;
		}
		finally{
			// Runs on every path; c_conn may still be null here for SetQueryList.pfm or an
			// unmatched action name.
			ConnectionManager.close(c_conn);
		}
		return next;
	}
	private String getTemplateDefineData(Connection conn,ServletContext context,HttpServletRequest request){
		String next = "GetTemplateDefineData.view";
		String strFullUrl=null;
		// -1 is the "no valid id" marker, so a literal "-1" parameter is turned away the same way
		// as a missing one.
		int temp_Id = -1;
		String absolutePath=null;
		try{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch(Exception e){}
		if(temp_Id ==-1){
			next = "Message.view";
			request.setAttribute("message", "非法的模板ID号");
			return next;
		}
		TemplateDefineManager tdm =TemplateDefineManager.getInstance();
		TemplateData td = null;
		String userAgents=request.getHeader("user-agent");
		String prefixPath=request.getContextPath();
		if(userAgents != null && userAgents.toLowerCase().indexOf("chrome") != -1)
			prefixPath=request.getScheme() + "://" +request.getServerName()+(request.getServerPort() == 80?"":":"+request.getServerPort())+prefixPath;
		tdm.setConnection(conn);		
		// The URL-style folder from getFileFullPath is mapped to a disk path through the servlet
		// context.
		td= tdm.makeTemplateData(temp_Id, context.getRealPath(this.getFileFullPath(request)),prefixPath);
		request.setAttribute("permitFunction", Tools.getPermitFunction(request,2));
		request.setAttribute("templateDefine", td);
		return next;
	}
	
	/**
	 * Precondition: when the context path is non-empty, the URI must hold "/sysadmin" after it, or
	 * index2 is -1 and substring throws. Example: context "/app", URI "/app/site/sysadmin/x.pfm"
	 * gives "/app/", index1 0, index2 9, substring(4,9) "/site", so the result is
	 * "/site/sysadmin/templatedefine/temp".
	 */
	private String getFileFullPath(HttpServletRequest request){
		String contextPath=request.getContextPath();
		String url=null;
		String uri=request.getRequestURI();
		if(contextPath.equals(""))
			url="/sysadmin"+TEMP_FILE_URL;
		else
		{
			if(!contextPath.endsWith("/")) contextPath+="/";
			if(!contextPath.startsWith("/")) contextPath="/"+contextPath;
			int index1=uri.indexOf(contextPath);
			int index2=uri.indexOf("/sysadmin",index1+1);
			url=uri.substring(index1+contextPath.length()-1,index2)+"/sysadmin"+TEMP_FILE_URL;
		}
		return url;
	}
	private String getFullUrl(HttpServletRequest request,int type){
		if(type==0){
			return request.getScheme() + "://" +request.getServerName()+(request.getServerPort() == 80?"":":"+request.getServerPort())+TEMP_FILE_URL.substring(1)+"/";
		}else{
			return request.getScheme() + "://" +request.getServerName()+(request.getServerPort() == 80?"":":"+request.getServerPort())+(type==1?(request.getContextPath()+(request.getContextPath().endsWith("/")?"":"/")):"")+"sysadmin"+TEMP_FILE_URL+"/";
		}
	}

	private String getTemplateFieldDefine(Connection conn, HttpServletRequest request){
		String next = "GetTempFieldDefineByXml.view";
		int temp_Id = -1;
		try{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch(Exception e){}
		if(temp_Id ==-1){
			next = "Message.view";
			request.setAttribute("message", "非法的模板ID号");
			return next;
		}
		TemplateDefineManager tdm =TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		// The field settings are passed as they are to the XML view under "fieldDefine".
		request.setAttribute("fieldDefine", tdm.readTemplateFieldSetting(temp_Id));
		return next;
	}
	
	/*
	 * 验证模板内容，没有错误时返回空串，否则返回错误消息
	 */
	private String validContent(String content){
		// Returns an empty string when valid, so callers can append the result to other messages.
		// content must be non-null. Only the first " datafld" (space included) is compared with
		// the first "<form", and the last with the first "</form". A form tag that is absent skips
		// its check. Example: "<input datafld=a><form>" has firstBindPos 6 < formStart 17, which
		// gives the first message.
		StringBuffer smsg=new StringBuffer();
		String lowerContent=content.toLowerCase();
		int formStart=lowerContent.indexOf("<form");
		int formEnd=lowerContent.indexOf("</form");
		int firstBindPos=lowerContent.indexOf(" datafld");
		int lastBindPos=lowerContent.lastIndexOf(" datafld");
		if(formStart != -1 && firstBindPos != -1 && firstBindPos < formStart) {
			if(smsg.length()>0)smsg.append("<br>");
			smsg.append("部分表单元素在&lt;form之前");
		}
		if(formEnd != -1 && lastBindPos != -1 && lastBindPos > formEnd) {
			if(smsg.length()>0)smsg.append("<br>");
			smsg.append("部分表单元素在&lt;/form&gt;之后");
		}
		// The prefix is added only when a message exists, so valid content still yields "".
		if(smsg.length()>0) smsg.insert(0, "<br>模板内容错误：");
		return smsg.toString();
	}

	private String saveTemplateContent(Connection conn,ServletContext context, HttpServletRequest request){
		String next = "DialogMessage.view";
		String templateContent = null;
		String permission = null;
		String validMsg=null;
		int temp_Id = -1;
		TemplateDefineManager tdm = null;
		int bodyStartPos =-1 ;
		int bodyEndPos = -1;
		String refresh = request.getParameter("refresh");
		String iconUrl1 = "url(/Icon";
		String iconUrl2 = request.getContextPath();
		String userAgents=request.getHeader("user-agent");
		String prefixPath=request.getContextPath();
		if(userAgents != null && userAgents.toLowerCase().indexOf("chrome") != -1)
			prefixPath=request.getScheme() + "://" +request.getServerName()+(request.getServerPort() == 80?"":":"+request.getServerPort())+prefixPath;
		// Normalises the context path to its own icon folder: "" becomes
		// "/sysadmin/templatedefine/images/icon", "/app" becomes
		// "/app/sysadmin/templatedefine/images/icon".
		if (!iconUrl2.startsWith("/") && !iconUrl2.startsWith("http"))
		{
			iconUrl2 = "/" + iconUrl2;

		}
		if (!iconUrl2.endsWith("/"))
			iconUrl2 += "/";
		iconUrl2 += "sysadmin/templatedefine/images/icon";
		try{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch(Exception e){}
		if(temp_Id ==-1){
			request.setAttribute("message", "非法的模板ID号");
			return next;
		}
		templateContent = request.getParameter("templateContent");
		validMsg=validContent(templateContent);
		permission = request.getParameter("permission");
		// Uses the first "<body" and the last "</body"; validMsg is added to this error so both
		// problems show together.
		bodyStartPos = templateContent.toLowerCase().indexOf("<body");
		bodyEndPos = templateContent.toLowerCase().lastIndexOf("</body");
		if(bodyStartPos == -1 || bodyEndPos == -1 || bodyEndPos < bodyStartPos){
			request.setAttribute("message", "模板内容&lt;body&gt;或&lt;/body&gt;HTML设置不正确"+validMsg);
			return next;
		}
        // Both absolute icon forms are rewritten to the same placeholder token before saving; the
        // first keeps its leading "url(".
        if(templateContent.indexOf(iconUrl1) != -1)
        {
                templateContent = templateContent.replaceAll(REG_ICON_URL, "url(----REPLACE_ICON_IMAGE_URL----");
        }
        if(templateContent.indexOf(iconUrl2) != -1)
        {
                templateContent = templateContent.replaceAll(iconUrl2, "----REPLACE_ICON_IMAGE_URL----");
        }
		// Auto-commit is off so the permission and the page content commit together; any exception
		// rolls both back, and finally restores auto-commit whichever way the block ends.
		try{
			ConnectionManager.setAutoCommit(conn, false);
			tdm=TemplateDefineManager.getInstance();
			tdm.setConnection(conn);
			tdm.saveFieldPermission(temp_Id, permission);
			tdm.savePageTemplate(temp_Id, templateContent);
			ConnectionManager.commit(conn);
			// A non-blank refresh rebuilds the file after the commit, so an exception here leaves
			// the saved rows in place while the catch reports failure. The script calls
			// refreshTempFile on the opener, or else the parent, with the type 1 URL plus the file
			// name.
			if(!StringTools.isBlankStr(refresh)){
				String fileName=tdm.reMakeTemplateFile(temp_Id, context.getRealPath(this.getFileFullPath(request)),request.getContextPath());
				request.setAttribute("javascript", 
						"try\r\n  {\r\n  var oo=(window.opener)?window.opener:window.parent;if(oo != null)oo.refreshTempFile(\""
						+this.getFullUrl(request,1)+fileName+"\");\r\n}\r\ncatch(e)\r\n  {;}\r\n");
			}
			request.setAttribute("message", "成功保存数据"+validMsg);
			// The dialog is set to auto-close only when validation found nothing, so warnings stay
			// on screen.
			if(validMsg.length()==0)request.setAttribute("autoclosedialog", "1000");
		}catch(Exception ex){
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			request.setAttribute("message", "保存数据失败<br>"+ex.getMessage());
		}finally{
			ConnectionManager.setAutoCommit(conn, true);
		}
		return next;
	}
	private String saveTemplateDefine(Connection conn, HttpServletRequest request){
		String next = "SaveTemplateDefine.view";
		String fieldDefine = null;
		String componentValues = null;;
		int temp_Id = -1;
		TemplateDefineManager tdm = null;
		int stateCode=0;
		
		try{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch(Exception e){}
		if(temp_Id ==-1){
			// Errors go in "errorMsg", not "message", for SaveTemplateDefine.view.
			request.setAttribute("errorMsg", "非法的模板ID号");
			return next;
		}
		fieldDefine = request.getParameter("fieldDefine");
		componentValues = request.getParameter("componentValues");
		tdm =TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		stateCode=tdm.saveTemplateSetting(temp_Id, fieldDefine, componentValues);
		// Only -1 counts as failure; any other state code sets autoclosedialog.
		if(stateCode == -1){
			request.setAttribute("errorMsg", "保存模板定制失败");
		}else{
			request.setAttribute("autoclosedialog","1000");
		}
		return next;
	}
	private String removeTemplateDefine(Connection conn, HttpServletRequest request,ServletContext application){
		String next = "Message.view";
		int temp_Id = -1;
		TemplateDefineManager tdm = null;
		int stateCode =0;
		int classId=-1;
		
		try{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
			// Both values share one try, so if temp_Id fails, classId is never parsed and stays
			// -1; if only classId fails, temp_Id is kept.
			classId = Integer.parseInt(request.getParameter("classId"),10);
		}catch(Exception e){}
		// back_url is set before validation so the message page links back even for a bad id.
		request.setAttribute("back_url","TemplateDefineMain.pfm?classId="+classId+"&temp_Id="+temp_Id);
		if(temp_Id ==-1){
			request.setAttribute("message", "非法的模板ID号");
			return next;
		}
		tdm =TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		stateCode=tdm.removeTemplateDefine(temp_Id);
		if(stateCode == -1){
			request.setAttribute("message", "删除模板定制失败");
		}else{
			// Only after a successful removal is the application's content cache cleared.
			ContentCache.removeCache(application);
			request.setAttribute("message", "成功移除模板定制");
		}
		return next;

	}
	private String getTemplateFieldForSort(Connection conn, HttpServletRequest request){
		String next = "Message.view";
		int temp_Id = -1;
		TemplateDefineManager tdm = null;
		try{
			temp_Id = Integer.parseInt(request .getParameter("temp_Id"),10);
		}catch(Exception e){}
		if(temp_Id ==-1){
			request.setAttribute("message", "非法的模板ID号");
			return next;
		}
		tdm = TemplateDefineManager.getInstance();
		// 从数据库中查出字段列表给排序页
		tdm.setConnection(conn);
		request.setAttribute("fields", tdm.getFieldsForSort(temp_Id));
		// 添加为了传值作用
		request.setAttribute("temp_Id",temp_Id+"");
		next = "GetTemplateFieldForSort.view";
		return next;

	}
	private String getTemplateFields(Connection conn, HttpServletRequest request){
		// 由于这两个功能只有表面上的区别,这里使用getTemplateFieldForSort尽量节省代码效率
		String next = this.getTemplateFieldForSort(conn, request);
		// Depends on every error path of getTemplateFieldForSort returning exactly "Message.view";
		// any other result is turned into the select view.
		if (!next.equalsIgnoreCase("Message.view"))
		{
			next = "SelectTemplateField.view";
		}
		return next;
	}
	
	// 设置查询列表
	private String setTemplateQuery(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		int temp_Id = -1;
		int list_Id=-1;
		TemplateDefineManager tdm = null;
		int stateCode =0;

		try
		{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
			list_Id = Integer.parseInt(request.getParameter("list_Id"), 10);
		}catch (Exception e){}
		// Both ids are needed; a failed parse of temp_Id leaves list_Id unparsed at -1.
		if (temp_Id == -1 || list_Id==-1)
		{
			request.setAttribute("message", "非法的数据");
			return next;
		}
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		// State code 0 means success and sets a script that closes the window; any other value
		// links back to SetQueryList.pfm, which perform forwards to TemplateDefineMain.pfm.
		stateCode=tdm.setListSubItem(temp_Id,list_Id);
		if (stateCode==0)
		{
			request.setAttribute("javascript","  window.opener=null;window.open('','_self');window.close();;");
		}
		else
		{
			request.setAttribute("back_url","SetQueryList.pfm?temp_Id="+temp_Id);
			request.setAttribute("message", "设置查询列表失败");
		}
		next = "Message.view";
		return next;
	}

	private String sortTemplateField(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		int temp_Id = -1;
		TemplateDefineManager tdm = null;
		String sortFields = request.getParameter("sortFields");
		int stateCode = 0;
		String[] idStr = null;
		
		try
		{
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		}
		catch (Exception e)
		{

		}
		if (temp_Id == -1)
		{
			request.setAttribute("message", "非法的模板ID");
			return next;
		}
		// 排序字段不能为null和""
		if(sortFields == null || sortFields.trim().length() == 0)
		{
			request.setAttribute("message", "没有排序字段");
			return next;
		}
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		// The array order is the new order and parts are not trimmed: "3,1,2" gives ["3","1","2"],
		// while " 3, 1" keeps its spaces.
		idStr = sortFields.split(",");
		stateCode = tdm.sortTemplateField(idStr, temp_Id);
		// Only 0 is success, which sets a script that refreshes the dialog's caller and closes the
		// dialog.
		if(stateCode != 0)
			request.setAttribute("message", "模板字段排序失败");
		else
		{
			request.setAttribute("message", "模板字段排序成功");
			request.setAttribute("javascript", "top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
		}
		return next;

	}

}
