/*
 * Renders and saves the file attachments of one record in a template form, configured from the
 * component's attributes in doInitAttribute before anything else runs. In view mode (method "0")
 * it finds the record key from the template query string or data retrieval rule and lists the
 * stored attachments as download links. In edit mode (method "1") it also builds an upload form, a
 * hidden delete form and a hidden iframe that both forms post into, plus script for the tail of
 * the form. That script adds hidden txt_, id_ and oriSeqIds_ fields, each suffixed with the
 * component name, to the template edit form; doPost reads exactly those parameters back to add or
 * delete attachment rows through UpLoadResult. rec_Id is kept on the instance and shared by the
 * key lookups, the listing and the save, while topHtml, script and validScript collect text that
 * the getter methods hand to the page.
 */
package net.gartania.engine.control;

import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableField;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.eo.Attachment;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.UserDataManager;
import net.risesoft.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * 附件组件的支持，利用BaseComponent支持机制实现。
 * </p>
 * 该附件管理可以定制成显示模式和编辑模式，采用处理<form enctype="multipart/form-data">上传的方式。
 * attachUrl不允许为空，表示上传文件的相对URL定义，实际在服务器端是物理的绝对路径。
 * <p>
 * 保存、删除时需要在request中有一个action_Type，0是新建，1是编辑，2是删除操作；
 * tableId属性表示附件所属表格的ID。
 * </p>
 */
public class AttachmentComponent extends BaseComponent {

	/**
	 * 下拉列表框附加的按钮宽度
	 */
	private static final int BUTTON_WIDTH = 15;
	/**
	 * 上传文件提交程序
	 */
	private static final String UPLOAD_SUBMIT_PROGRAM = "uploadfile.jsp";
	/**
	 * 删除上传文件的URL
	 */
	private static final String REMOVE_UPLOAD_FILE_PROGRAM = "removeuploadfile.jsp";
	
	/**
	 * 唯一的js文件定义
	 */
	private static final String UNIQUE_INCLUDE_JS = "unique_include_js";
	
	/**
	 * 是否是weblogic环境
	 */
	private static final boolean isWeblogic = Configuration.getInstance().getWebServer().equals(ConnectionManager.WEB_SERVER_WEBLOGIC);
	/**
	 * 动作类型定义： 0 插入操作；1 编辑操作；2 删除操作
	 * */
	private int actionType = 0;
	/**
	 * 对应主表的一个主键（或系统主键）值relation属性的关联字段
	 */
	private String relation;
	/**
	 * 使用模式, 0是可视，1是编辑
	 */
	private String method;

	
	/**
	 * 访问路径前缀，不设置时为空
	 */
	private String prefixUrl;
	/**
	 * 附件URL属性
	 */
	private String attachUrl;
	/**
	 * 可视模式下显示附件大小
	 */
	private String showSize;
	/**
     * 内容样式
	 */
	private String style;
	
	
	/**
	 * 当前记录的主键
	 */
	private int rec_Id = -1;
	/**
	 * 显示宽度
	 */
	private int intWidth = 400;
	/**
	 * 表示当前表格的ID
	 */
	private int tableId = 1;
	/**
	 * 宽度属性
	 */
	private String width = "400";
	/**
	 * 上传文件的个数 （默认的初始化个数）
	 */
	private int eachUploadCount = 4;
	/**
	 * 最多可上传文件个数 （当为-1时表示无限制，否则以规定的数）
	 */
	private int limitCount = 5;

	
	/**
	 * 顶部需要加入到html浏览器的工作，可以是函数，装入代码等
	 */
	private StringBuffer topHtml = new StringBuffer();
	
	/**
	 * 底部需要加入的脚本代码
	 */
	private StringBuffer script = new StringBuffer();
	
	/**
	 * 验证脚本代码，多个脚本代码之间用分号分开
	 */
	private StringBuffer validScript = new StringBuffer();

	/**
	 * 表示附件的存储的表的名称，取自attachmentTable属性
	 */
	private String storageTableName = null;
	/**
	 * 附件存储时的保存模式，默认为1；含有2位时通过字段内容的URL显示，否则通过文件URL显示
	 */
	private int saveMethod = 1;

	/**
	 * 初始化参数
	 */
	@Override
	protected void doInitAttribute(String attrs) throws Exception 
	{
		// Attributes arrive as raw strings; each numeric one is parsed only when
		// StringTools.isInteger accepts it, otherwise the field keeps its default (tableId 1,
		// intWidth 400, limitCount 5, eachUploadCount 4, saveMethod 1).
		String _tableId = this.getAttribute("tableId");
		String _width = this.getAttribute("width");
		String _limitCount = this.getAttribute("limitCount");
		String _eachCount = this.getAttribute("eachCount");
		String _saveMethod = null;
		
		relation = this.getAttribute("relation");
		storageTableName = this.getAttribute("attachmentTable");
		method = this.getAttribute("method");
		attachUrl = this.getAttribute("attachUrl");
		_saveMethod = this.getAttribute("saveMethod");
		prefixUrl = this.getAttribute("prefixUrl");
		showSize = this.getAttribute("showSize");
		style = this.getAttribute("style");

		
		// prefixUrl is concatenated in front of every file URL in showAttachment, so null is
		// replaced by an empty string to avoid a literal "null" prefix.
		if(prefixUrl == null)
			prefixUrl = "";
		
		//增加样式设置
		if(!StringTools.isBlankStr(_width)) width = _width;
		
		if(StringTools.isInteger(_tableId)) tableId = Integer.parseInt(_tableId,10);
		
		// width keeps the raw text used in HTML width attributes, while intWidth changes only for
		// a plain integer because the list box width is computed from it; a value such as "100%"
		// changes width but leaves intWidth at 400.
		if(StringTools.isInteger(_width)) intWidth = Integer.parseInt(_width,10);
		if(StringTools.isInteger(_limitCount))
		{
			// The configured count is stored plus one: limitCount "4" gives 5, and any configured
			// value of 9 or more gives 10 or more, which becomes -1, meaning no limit in the edit
			// form.
			limitCount = Integer.parseInt(_limitCount,10) + 1;
			//超过9不受限制
			if(limitCount > 9){
				limitCount = -1;
			}
		}
		// eachCount is also stored plus one, so "3" renders 4 file inputs; showAttachmentForEdit
		// later caps this at limitCount when a limit applies.
		if(StringTools.isInteger(_eachCount)) eachUploadCount = Integer.parseInt(_eachCount,10) + 1;
		//当指定存储方式时，进行设置：0、1、2分别对应1、2、3
		if(StringTools.isInteger(_saveMethod))
		{
			// The value is shifted up by one so that the bit tested in showAttachment separates
			// the modes: 0 becomes 1 (file URL), 1 becomes 2 and 2 becomes 3 (both shown from
			// field content); any other integer is kept as given.
			saveMethod = Integer.parseInt(_saveMethod,10);
			if(saveMethod == 0)
				saveMethod = 1;
			else if(saveMethod == 1)
				saveMethod = 2;
			else if(saveMethod == 2)
				saveMethod = 3;
		}
	}

	/**
	 * Description:
	 * 非可视模式点击上传按钮后对附件进行保存，要注意的是要把需要删除的附件在DB中删除
	 */
	@Override
	public void doPost(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// txt_<name> and oriSeqIds_<name> are the hidden fields that the edit-mode tail script
		// inserted into the template edit form, carrying the uploaded file list and the sequence
		// ids to delete.
		UpLoadResult ur = null;
		
		//获得上传
		String strFileList = request.getParameter("txt_" + name);
		
		String fileDir = null;
		//保存当前删除的序列号列表
		String delSeqIds = request.getParameter("oriSeqIds_" + name);
		/**
		 * 参照该模块的属性 attachUrl保存路径属性
		 */
		if(!validUrl(attachUrl))
			throw new Exception("附件存储URL格式设置非法");
		// attachUrl must pass validUrl, a single directory below the web root, before it is mapped
		// to a physical path; a null from getRealPath, when the container cannot translate the
		// path, stops the save.
		fileDir = application.getRealPath(attachUrl);
		if (fileDir == null)
			throw new Exception("定义的附件存储目录不存在！");

		// The table name is only set when attachmentTable was given, otherwise UpLoadResult keeps
		// its own default; the file list and save mode travel with it to the add and delete calls.
		ur = new UpLoadResult();
		if(!StringTools.isBlankStr(storageTableName))
			ur.setTableName(storageTableName);
		//上传文件的列表加入
		ur.setFileList(strFileList);
		//附件存储方式
		ur.setSaveMethod(saveMethod);
		
		// 从request中获得执行的模式
		try
		{
			// A missing or non-numeric action_Type makes parseInt throw, which is reported as an
			// edit-mode error; any integer other than 0, 1 or 2 matches no branch and saves
			// nothing.
			actionType = Integer.parseInt(request.getParameter("action_Type"),10);
		}catch(Exception ex)
		{
			throw new Exception("系统数据编辑模式定义错误！");
		}
		// Insert and edit take the same path: nothing happens when there is neither a file list
		// nor a delete list; otherwise the key is resolved and validated by setIdValue before any
		// database call, then deletions run before additions.
		if(actionType == 0){
			String id = null;
			//当文件上传列表为空，而且也没有指定删除列表时，才不处理
			if( StringTools.isBlankStr(ur.getFileList()) && StringTools.isBlankStr(delSeqIds))
				return;
			// The key comes first from the page_data field matching relation, then from the posted
			// parameters.
			id = this.getTableValue((Vector) request.getAttribute("page_data"));
			if(StringTools.isBlankStr(id))
				id = getIdFromPost(request);
			setIdValue(id);
			if(!StringTools.isBlankStr(delSeqIds))
				ur.deleteAttachFromDb(rec_Id, tableId, delSeqIds, fileDir, conn);
			if(!StringTools.isBlankStr(ur.getFileList()))
				ur.addAttachement(rec_Id, tableId, limitCount , fileDir, conn);
		}else if(actionType == 1) {
			String id = null;
			if( StringTools.isBlankStr(ur.getFileList()) && StringTools.isBlankStr(delSeqIds))
				return;
			id = this.getTableValue((Vector) request.getAttribute("page_data"));
			if(StringTools.isBlankStr(id))
				id = getIdFromPost(request);
			setIdValue(id);
			if(!StringTools.isBlankStr(delSeqIds))
				ur.deleteAttachFromDb(rec_Id, tableId, delSeqIds, fileDir, conn);
			if(!StringTools.isBlankStr(ur.getFileList()))
				ur.addAttachement(rec_Id, tableId, limitCount , fileDir, conn);
		}else if(actionType == 2){
			String id = this.getTableValue((Vector) request.getAttribute("page_data"));
			if(StringTools.isBlankStr(id))
				id = getIdFromPost(request);
			setIdValue(id);
			// A record delete is not gated on the posted lists: it always resolves the key and
			// calls deleteAttachFromDb without a sequence-id list.
			ur.deleteAttachFromDb(rec_Id, tableId, null, fileDir , conn);
		}
	}

	/**
	 * 通过当前页的Vector，获得参数对应的模板主表的主键值
	 * @param vec
	 * @return
	 */
	private String getTableValue(Vector vec)
	{
		// Each entry is compared as alias.fieldName with relation, ignoring case, so alias "t" and
		// field "ID" match relation "t.id"; the first match wins, and a null or empty vector or no
		// match yields "" so callers fall back to getIdFromPost.
		String value = null;
		TableField theField = null;
		String fullFieldName = null;
		if(vec == null || vec.size() == 0)
			return "";
		for(int i = 0; i < vec.size(); i ++){
			theField = (TableField) vec.get(i);
			fullFieldName = theField.getTableObject().getAlias() + "." + theField.getFieldName();
			if(fullFieldName.equalsIgnoreCase(this.relation))
			{
				value = theField.getFieldValue();
				break;
			}
		}
		if(value == null) value = "";
		return value;
	}
	
	/**
	 * Description: 可视模式生成的部件体
	 */
	@Override
	public String doView(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Only "0" and "1" are accepted; any other configured method makes the whole view fail.
		if(method.equals("0"))
		{
			// 附件显示方式
			return showAttachmentForView(application,request, response);
		}
		else if(method.equals("1"))
		{
			// 编辑模式
			return showAttachmentForEdit(application,request, response);
		}
		else
		{
			throw new Exception("使用模式设置错误");
		}
	}

	
	/**
	 * 根据表中的主键，取出对应的值
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private String getIdFromPost(HttpServletRequest request) throws Exception
	{
		String id = null;
		// relation "t.id" is looked up as parameter "t_id", with only the first dot replaced; when
		// that is blank, the id_<name> hidden field written by the edit-mode tail script is used.
		id  = request.getParameter(relation.replaceFirst("\\.", "_"));
		if(StringTools.isBlankStr(id))
			id = request.getParameter("id_" + name);
		return id;
	}
	
	/**
	 * 设置当前记录的主键状态
	 * 
	 * @param id
	 *            主键值
	 * @throws Exception
	 */
	private void setIdValue(String id) throws Exception 
	{
		// Blank and non-integer keys both throw, so doPost never reaches the database with an
		// unresolved rec_Id.
		if(StringTools.isBlankStr(id))
			throw new Exception("返回系统主键值错误！");
		if(!StringTools.isInteger(id))
			throw new Exception("返回系统主键值错误，为非整型数据！");
		this.rec_Id = Integer.parseInt(id,10);
	}
	
	/**
	 * 从QueryString属性中分析，指定属性对应的值
	 * @param request
	 */
	private void setIdFromQueryString(HttpServletRequest request)
	{
		// Entries are separated by "@@" and read as relation=value, with the name compared
		// ignoring case; for example "t.id=42@@x=1" with relation "t.id" gives rec_Id 42.
		String queryString = this.templatePara.getQueryString();
		String [] attr = null;
		
		if(StringTools.isBlankStr(queryString))
			return;
		//用@@分割
		attr = queryString.split("@@");
		for(int x = 0 ; x < attr.length; x ++)
		{
			if( attr[x].toLowerCase().startsWith(relation.toLowerCase() + "="))
			{
				// queryString is reused here: after the loop it holds the value of the last
				// matching entry, or the whole query string when none matched, and that is what is
				// passed to getSelValues below. rec_Id is only filled while it is still -1, so a
				// key this instance already holds is kept.
				queryString = attr[x].substring(attr[x].indexOf("=") +1);
				if (rec_Id == -1 && StringTools.isInteger(queryString)) {
					rec_Id = Integer.parseInt(queryString,10);
				}
			}
		}
		//当在queryString中无法得到rec_Id时，尝试从模板的数据提取规则中取得
		if(rec_Id == -1){
			UserDataManager udm = null;
			String value = null;
			int pos = -1;
			
			String sql = this.templatePara.getDataRetrRule();
			if(StringTools.isBlankStr(sql))
				return;
			// The select list of the data retrieval rule is replaced by the relation column,
			// keeping everything from " from " on. With relation "t.id", "select a,b from T t
			// where x" becomes "select t.id as t_id from T t where x". Only a lowercase " from "
			// with spaces on both sides is found; without one the key stays unresolved.
			pos = sql.indexOf(" from ");
			if(pos == -1)
				return;
			sql = "select " + relation + " as " + relation.replace('.', '_') + sql.substring(pos);
			udm = UserDataManager.getInstance();
			udm.setConnection(this.conn);
			// The result map is read under the lowercased alias, such as t_id; an absent or
			// non-integer value leaves rec_Id at -1.
			value = (String) udm.getSelValues(sql,queryString).get(relation.replace('.', '_').toLowerCase());
			if(StringTools.isInteger(value))
				rec_Id = Integer.parseInt(value,10);
		}
	}
	 
	

	/**
	 * 显示数据库中存在的附件
	 * @param application
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private String showAttachmentForView(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Attachment[] attas = null;
		UpLoadResult ur = null;
		StringBuffer content = new StringBuffer();
		
			//从queryString中来获得id值
			setIdFromQueryString(request);
			// Without a record key there is nothing to list, so view mode renders an empty string.
			if(rec_Id == -1)
				return "";
			
			// The listing uses the same save mode and storage table that doPost used when saving.
			ur = new UpLoadResult();
			//取出附件的存储模式
	        ur.setSaveMethod(saveMethod);
			if(!StringTools.isBlankStr(storageTableName))
				ur.setTableName(storageTableName);
			attas = ur.getAttachment(rec_Id,tableId, conn);
			
			// A null result renders nothing. Each attachment becomes one row with a numbered
			// label, a link opening in a new window and, when showSize is "0", its size. One-digit
			// labels (附件1 to 附件9) get an extra non-breaking space; from 附件10 on there is none.
			if(attas != null)
			{
				content.append("<table width=\"" + width + "\" cellpadding=\"0\" cellspacing=\"0\"" + this.getCommomCssStyle(style) + ">\r\n");
				//生成数据列表
				for(int m = 0; m < attas.length; m++)
				{
					content.append("<tr>");
					content.append("<td>附件" + (m+1) + ":" + (m<9?"&nbsp;":"") + 
							"<a href=\"" + this.showAttachment(attas[m]) +
							"\" target=\"_blank\" class=\"download\">" + escapeHtml(attas[m].getFileName()) + "</a>" +
							this.getSize(attas[m].getSize()) + "</td>");
					content.append("</tr>");
				}
				//表尾插入
				content.append("</table>");
			}
		return content.toString();
	}
	
	/**
     * 附件的显示方法，通过存储模式自动区分   
	 * @param atta
	 * @return
	 */
	private String showAttachment(Attachment atta) throws Exception
	{
      // Bit 2 of saveMethod decides the URL: 1 links to prefixUrl plus the stored file URL, while
      // 2 or 3 link to the blob viewer with id, tid and seq, adding tab with the Base64-encoded
      // table name only for a table other than Attachment_User.
      if ((saveMethod & 2) != 2) 
        // 存储到文件的模式        
        return this.prefixUrl + atta.getUrl();
      else
      {
        //存储到字段里面的模式
        if (StringTools.isBlankStr(this.storageTableName) || this.storageTableName.equalsIgnoreCase("Attachment_User"))
        {
          //未指定存储表(默认Attachment_User)或Attachment_User表不传递表名
          return this.getBlobContentUrl() + "?id=" + atta.getId() + "&tid=" + atta.getTableId() + "&seq=" + 
              atta.getSeqId();
        } else {
          //其他表传递编码后的表名
          return this.getBlobContentUrl() + "?id=" + atta.getId() + "&tid=" + atta.getTableId() + "&seq=" + 
              atta.getSeqId() + "&tab=" + Y9Base64.encode(this.storageTableName);
        }
      }
	}
	
	/**
	 * 根据应用服务器不同，显示BLOB字段的不同URL 
	 * @return
	 */
	private String getBlobContentUrl() 
	{
		// isWeblogic is fixed once, when the class loads, from the configured web server, and
		// WebLogic is sent to a different viewer address.
		if(isWeblogic)
			return "showblofield.show";
		return "showblobfield.jsp";
	}
	
	/**
	 * 增加根据参数来显示附件大小属性
	 * @param size
	 * @return
	 */
	private String getSize(int size) 
	{
		// Only showSize "0" shows the size, for example 2048 as "(2K)"; null or any other value
		// hides it.
		if(showSize != null && showSize.equals("0"))
		{
			return "(" + convetSize(size) + ")";
		}
		return "";
	}
	
	/**
	 * 从数据库中查询已命名的附件
	 * @param seqIds 返回文件的序列化键值列表
	 * @return
	 * @throws Exception
	 */
	private String getExistAttachment(StringBuffer seqIds) throws Exception 
	{
		UpLoadResult ur = new UpLoadResult();
		if(!StringTools.isBlankStr(storageTableName))
			ur.setTableName(storageTableName);

		Attachment[] attas = ur.getAttachment(rec_Id,tableId, conn);
		StringBuffer options = new StringBuffer();
		int pos = -1;
		String fileName = null;
		
		if(attas != null)
		{
			//生成下拉框, 数据列表
			options.append("\r\n");
			for(int i = 0; i < attas.length; i++)
			{
				// The option value is id,tableId,seqId,stored name, where the stored name is the
				// last URL segment, so "/upload/a.doc" gives "a.doc" and a URL without "/" gives
				// "unknow"; the visible text is the attachment's file name.
				fileName = StringTools.ifNull(attas[i].getUrl());
				pos = fileName.lastIndexOf("/");
				if(pos == -1)
					fileName = "unknow";
				else
					fileName = fileName.substring(pos + 1);
				//生成seqId
				if(seqIds.length() > 0)
				  	seqIds.append(",");
				seqIds.append(String.valueOf(attas[i].getSeqId()));
				
				
				options.append("    <option value=\"" + attas[i].getId() + "," + attas[i].getTableId() +"," + attas[i].getSeqId() + "," + 
						escapeHtml(fileName) + "\">" + escapeHtml(attas[i].getFileName()) + "</option>\r\n");
			}
		}
		return options.toString();
	}

	/**
	 * 可视编辑模式时，生成编辑附件按钮
	 * @param application
	 * @param request
	 * @param response
	 * @return
	 */
	private String showAttachmentForEdit(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		StringBuffer editInterface = new StringBuffer();
		// 页面提交的隐藏框名称
		String submitTarget = "frm_" + name + "_Submit";
		// 删除的表单名称
		String delForm = "frm_Del_" + name;
		
		String temp_Id = request.getParameter("temp_Id");
		// 模板编辑表单的脚本引用
		String editFormRef = "document.forms[\"frm_Edit_" + escapeScript(temp_Id) + "\"]";
		
		StringBuffer oriSeqIds = new StringBuffer();

		// With limitCount 5 and eachCount "9" (stored as 10), only 5 file inputs are rendered; the
		// cap is written back to the field, and with no limit (-1) the field is left as it is.
		if (limitCount != -1 && eachUploadCount > limitCount)
			eachUploadCount = limitCount;

		// rec_Id must be resolved before getExistAttachment runs and before the id_ hidden field
		// is scripted below.
		setIdFromQueryString(request);
		
		if(Configuration.getInstance().isDebug())
			System.out.println("Log: 附件管理部件[" + name + rec_Id + "]的rec_Id 是 " + rec_Id);
		
		//表头格式
		editInterface.append("<table width=\"" + width + "\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		//从DB取出文件名
		editInterface.append("<tr><td>");
		editInterface.append(" <table width=\"" + width + "\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		//列表框，显示长度 减去最右端的按钮显示的宽度
		editInterface.append("  <tr><td>\r\n");
		// The list box is BUTTON_WIDTH narrower than the component so the button column fits, for
		// example 400 gives 385px; its id <name>_attachmentList is what the remove button and
		// valid_<name>_count look up.
		editInterface.append("<select style=\"width:" + (intWidth - BUTTON_WIDTH) + "px\" size=\"5\" id=\"" + name + "_attachmentList\">" + getExistAttachment(oriSeqIds) + "</select>\r\n");
		editInterface.append("</td>\r\n");
		
		//删除和上传两个按钮表单控件位置
		editInterface.append("<td width=\"" + BUTTON_WIDTH + "\">\r\n");
		//附件删除按钮
		editInterface.append("<input type=\"button\" class=\"btnUp\" value=\"移除\" onclick=\"removeFile(document.all['" + name + "_attachmentList'], document." + delForm + ",'" + name + "')\">");
		
		//上传按钮
		editInterface.append("<br><input type=\"button\" class=\"btnUp\" value=\"上载\" onclick=\"document.frm_Attachment_" + name + ".submit()\">\r\n");

		editInterface.append("</td>\r\n");
		
		editInterface.append("</tr>\r\n");
		editInterface.append("</table>\r\n");
		editInterface.append("</td></tr>");
		// The upload form posts multipart data to uploadfile.jsp into the hidden iframe
		// frm_<name>_Submit, so the page itself is not replaced; when a limit applies, its
		// onsubmit calls the generated count check.
		editInterface.append("<tr>");
		//附件使用的form name为frm_Attachment_ + name
		editInterface.append("<form enctype=\"multipart/form-data\" method=\"post\" name=\"frm_Attachment_" + name + "\" target=\"" + submitTarget + "\" action=\"" + UPLOAD_SUBMIT_PROGRAM + "\"" + (limitCount != -1?" onsubmit=\"return valid_" + name + "_count()\"":"") + ">\r\n");

		editInterface.append("<td>");
		//增加保存路径定义
		editInterface.append("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"" + attachUrl + "\">\r\n");

		// Hidden fields pass the caller window, the limit and the component name to the upload
		// program; remainCount starts empty and is filled by valid_<name>_count before submit.
		editInterface.append("<input type=\"hidden\" name=\"clallwin\" value=\"parent\">");
		editInterface.append("<input type=\"hidden\" name=\"limitCount\" value=\"" + limitCount + "\">");
		editInterface.append("<input type=\"hidden\" name=\"componentName\" value=\"" + name + "\">");
		editInterface.append("<input type=\"hidden\" name=\"remainCount\" value=\"\">");
		
		//面板构造工作
		for (int i = 0; i < eachUploadCount; i++) {
			// Each file input is named file_<index>_<name> with the index starting at 0, while
			// labels count from 1 with the same padding rule as view mode.
			editInterface.append("<font" + this.getCommomCssStyle(style) + ">" + "附件" + (i+1) + ":" + (i<9?"&nbsp;":"") + "</font>" + 
					"<input class=\"btnUp\" type=\"file\" name=\"file_" + i + "_" + name + "\"><br>");
		}
		editInterface.append("</td></form></tr>\r\n");
		
		
		//生成隐藏的附件删除表单
		editInterface.append("<form style=\"display:none\" name=\"frm_Del_" + name + "\" method=\"post\" target=\"" + "frm_" + name + "_Submit" + "\" action=\"" + REMOVE_UPLOAD_FILE_PROGRAM + "\">\r\n");
		//增加保存路径定义
		editInterface.append("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"" + attachUrl + "\">\r\n");
		// The delete form's fileName, id, tableId and seqIds fields start empty and post to
		// removeuploadfile.jsp into the same hidden iframe; the remove button passes this form to
		// removeFile.
		editInterface.append("<input type=\"hidden\" name=\"fileName\" value=\"\">\r\n");
		editInterface.append("<input type=\"hidden\" name=\"id\" value=\"\">\r\n");
		editInterface.append("<input type=\"hidden\" name=\"tableId\" value=\"\">\r\n");
		editInterface.append("<input type=\"hidden\" name=\"seqIds\" value=\"\">\r\n");
		editInterface.append("<input type=\"hidden\" name=\"componentName\" value=\"" + name + "\">");
		editInterface.append("<input type=\"hidden\" name=\"clallwin\" value=\"parent\"></form>");
		//iframe页面
		editInterface.append("<iframe name=\"" + submitTarget + "\" src=\"blank.htm\" style=\"display:none\"></iframe>");
		editInterface.append("</table>\r\n");
		
		 
		//上传脚本只引入一次
		if(request.getAttribute(UNIQUE_INCLUDE_JS) == null)
		{
			// The request attribute marks upload.js as included, so several attachment components
			// on one page add the script tag once and later ones leave topHtml empty.
			topHtml.append("<script language=\"javascript\" src=\"sinc/upload.js\"></script>\r\n");
			request.setAttribute(UNIQUE_INCLUDE_JS,"used");
		}
		// These statements append hidden inputs to frm_Edit_<temp_Id>; the names txt_, id_ and
		// oriSeqIds_ plus the component name are the parameters doPost and getIdFromPost read.
		// temp_Id is passed through escapeScript because it sits inside a script string literal.
		script.append("  " + editFormRef + ".insertAdjacentHTML(\"beforeEnd\"," + "\"<textarea name=\'txt_" + name + "\' id=\'txt_" + name 
				+ "\' style=\'display:none\'>" + "</textarea>\\r\\n\");\r\n");
		// id_<name> is only written once a key has been resolved, so for a new record
		// getIdFromPost has to rely on the relation parameter.
		if(rec_Id != -1){
			script.append("  " + editFormRef + ".insertAdjacentHTML(\"beforeEnd\"," + "\"<input type=\'hidden\' name=\'id_" + name + "\' id=\'id_" + name + 
					"\' value=\'" + rec_Id +  "\'>\\r\\n\");\r\n");
		
		}
		
		// 删除序列号隐藏框的初始化 
		script.append("\r\n  " + editFormRef + ".insertAdjacentHTML(\"beforeEnd\"," + "\"<input type=\'hidden\' name=\'oriSeqIds_" + name + 
				"\' id=\'oriSeqIds_" + name + "\'>\\r\\n\");\r\n");

		//附加部分的初始化代码, 因为其它的代码是运行后生成的
		validScript.append("    setDeleteSeqIds(\"oriSeqIds_" + name + "\", \"" + name + "_attachmentList\",\"" + oriSeqIds.toString() + "\");");

		//当前数量与初始数量之差，表示在列表中，最多还可以添加多少个
		if (limitCount != -1) 
		{
			// valid_<name>_count stores limitCount minus the current option count in remainCount,
			// then blocks the upload once the list already holds limitCount entries; limitCount 5
			// with 5 options returns false.
			script.append("\r\n  function valid_" + name + "_count()\r\n  {");
			script.append("\r\n      document.frm_Attachment_" + name + ".remainCount.value=" + limitCount + "-document.all[\'" + name + "_attachmentList" + "\'].options.length;");
			script.append("\r\n      if(document.all[\'" + name + "_attachmentList" + "\'].options.length>=" + limitCount + ") return false;\r\n");
			script.append("      return true;");
			script.append("  \r\n  }\r\n");
		}
		return editInterface.toString();
	}

	/**
	 * 脚本验证执行代码，当有多个验证代码时，用分号分开生成在js的函数中作检查
	 */
	@Override
	public String getValidScriptCode() {
		// Holds the setDeleteSeqIds call added in edit mode; it stays empty in view mode.
		return validScript.toString();
	}

	/**
	 * 需要增加到顶部的标签，用作js等文件的装入
	 */
	@Override
	public String getTopHtml() {
		return topHtml.toString();
	}

	/**
	 * 需要增加到模板表单底部的代码，用来初始化使用
	 */
	@Override
	public String getTailHtml() {
		// The collected statements are wrapped in one script block, and an empty buffer yields ""
		// so view mode adds nothing to the page.
		if(script.length() > 0)
			return "\r\n<script language=\"JavaScript\">\r\n<!--\r\n" + script.toString() +	"\r\n//-->\r\n</script>\r\n";
		return "";
	}
	
	/**
	 * 转换为各种单位
	 * @param size
	 * @return
	 */
	public static String convetSize(long size)
	{
		// Sizes are truncated, not rounded, to whole units: 1023 gives "1023Bytes", 1536 gives
		// "1K" and 5,000,000 gives "4M".
		if( size < 1024)
		{
			return formatNumber(size) + "Bytes";
		}else if(size < Math.pow(2,20)){
			return formatNumber(size/1024) + "K";
		}else{
			long newSize = size/((int)Math.pow(2,20));
			return formatNumber(newSize) + "M";
		}
	}
	
	/**
	 * 格式化整数
	 * @param value
	 * @return
	 */
	private static String formatNumber(long value)
	{
		StringBuffer bufValue = new StringBuffer();
		
		String strValue = String.valueOf(value);
		
		int m,n,i;
		
		m = strValue.length();
		// Digits are appended in reverse with a comma before every third one, and then the buffer
		// is reversed, so 1234567 becomes "765,432,1" and then "1,234,567"; values of three digits
		// or fewer are returned unchanged.
		if(strValue.length() > 3)
		{
			i = m; n = 0;
			while(i > 0)
			{
				if(n > 0 && n % 3 == 0)
					bufValue.append(",");
					
				bufValue.append(strValue.substring(i-1,i));
				i--;n++;
			}
			return  bufValue.reverse().toString();
		}
		return strValue;
	}
	
	/**
	 * HTML文本编码
	 * @param value
	 * @return
	 */
	private static String escapeHtml(String value)
	{
		// String.valueOf turns null into the text "null"; the five characters & < > " ' become
		// entities, so a<b becomes a&lt;b.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 脚本字符串编码
	 * @param value
	 * @return
	 */
	private static String escapeScript(String value)
	{
		// Every character except ASCII letters, digits and underscore becomes a backslash-u escape
		// with four hex digits, so "a-b" keeps a and b and encodes the dash as hex 2d, which a
		// JavaScript string decodes back to the same text; null becomes "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * 检查是否是对应的路径格式
	 * @param url
	 * @return
	 */
	private boolean validUrl(String url) 
	{
		// The pattern accepts a leading slash, one segment of letters, digits, underscores or
		// dots, and optional trailing slashes: "/upload" and "/upload/" pass, while "upload" and
		// "/a/b" fail; a blank value fails before the pattern is tried.
		if(StringTools.isBlankStr(url))
			return false;
		
		//以"/"开头的单级目录
		return Pattern.matches("^\\/([A-Za-z0-9_\\.]+\\/*)$",url);
	}
}
