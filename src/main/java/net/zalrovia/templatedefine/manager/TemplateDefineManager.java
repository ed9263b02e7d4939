/*
 * Serves a template-definition editor from database tables: it reads a template's stored HTML and
 * turns it into escaped, inert text, and lists, sorts and saves the template's field settings. It
 * also generates client-side validation JavaScript for a template's fields and builds HTML option
 * lists that describe join conditions. getInstance loads a database-specific subclass by
 * reflection, and that subclass supplies the SQL and row readers behind the abstract methods.
 * Instance methods share the connection field conn inherited from A_DbManager, while the static
 * list methods open and close their own pooled connection. makeValidInputScript refills the
 * userVerify set on each call, so getUserVerify reflects only the latest run.
 */
package net.zalrovia.templatedefine.manager;

import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Abstract base for the per-database implementations; a concrete class named TemplateDefineManager
 * must exist in a subpackage named after the database type for getInstance to find it.
 */
public abstract class TemplateDefineManager extends A_DbManager {
    /**
     * Protected so instances are made through getInstance, which creates the subclass by
     * reflection.
     */
    protected TemplateDefineManager() {        
    }
	
	public static TemplateDefineManager getInstance(){
		return getInstance(null);
	}
	
	/**
	 * Builds the class name from the type, so a db_Type of "abc" loads
	 * net.zalrovia.templatedefine.manager.abc.TemplateDefineManager. A null type falls back to
	 * DEFAULT_DATABASE. Any failure (missing class, no usable no-argument constructor, failed
	 * cast) is printed and the method returns null, so callers have to check for null.
	 */
	public static TemplateDefineManager getInstance(String db_Type){
		TemplateDefineManager tdm = null;
		String pkName = db_Type;
		try{
			if(pkName == null) pkName = DEFAULT_DATABASE;
			tdm = (TemplateDefineManager)Class.forName("net.zalrovia.templatedefine.manager."+pkName+".TemplateDefineManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return tdm;
	}

	/**
	 * Reads one TemplateDefine_sys row and builds a TemplateData from it. If there is no row or
	 * the query fails, it returns null. The component definition is read through the subclass
	 * first, then the first character of AccessMethod becomes the template type, and the
	 * HtmlContent blob is run through getFileContent.
	 */
	public TemplateData makeTemplateData(int temp_Id,String filePath,String contextPath){
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;		
		TemplateData td = null;
		// temp_Id is an int, so only digits are concatenated into the query.
		sql = "select AccessMethod, ComponentDefine, HtmlContent from TemplateDefine_sys where Temp_Id="+temp_Id;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				td = new TemplateData(temp_Id);
				td.setComponentData(getComponentDefine(rs));
				td.setTemplateType(rs.getString("AccessMethod").charAt(0));
				td.setFileContent(getFileContent(rs,temp_Id,filePath,contextPath));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return td;
	}
	
	/**
	 * Reads the component definition from the row that makeTemplateData has positioned; it must
	 * only read columns selected there.
	 */
	protected abstract String getComponentDefine(ResultSet rs) throws Exception;
		
	
	/**
	 * Writes the escaped template text (see getFileContent) to filePath as "<temp_Id>.htm" in
	 * UTF-8. It returns that name plus a random query string, so temp_Id 12 yields something like
	 * "12.htm?a=0.4183". When no row exists, fileName stays null and only the "?a=..." suffix
	 * follows whatever ifNull returns.
	 */
	public String reMakeTemplateFile(int temp_Id,String filePath,String contextPath){
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String fileName = null;
		sql = "select HtmlContent from TemplateDefine_sys where Temp_Id="+temp_Id;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				fileName = temp_Id + ".htm";
				Tools.writerBinaryFile(new File(filePath, fileName).getPath(), getFileContent(rs,temp_Id,filePath,contextPath).getBytes("UTF-8"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Math.random makes each returned URL differ even for the same file.
		return StringTools.ifNull(fileName) + "?a="+Math.random();
	}
	
	/**
	 * Turns the stored HTML blob into display text through a fixed series of rewrites, and the
	 * order matters. replaceSpecialChar must run before JSP tags are commented, and every rewrite
	 * must run before the final escaping of < and >. contextPath must not be null, because the
	 * first check runs outside the try. A null blob gives "". An exception is printed and whatever
	 * text has been built so far is returned.
	 */
	private String getFileContent(ResultSet rs,int temp_Id,String path,String contextPath){
	String iconUrl = contextPath;
	String tempContent = null;
	// Normalises the context path into an icon base URL: "app" becomes
	// "/app/sysadmin/templatedefine/images/icon", "/app/" gives the same, and a value starting
	// with "http" gets no leading slash.
	if(!iconUrl.startsWith("/") && !iconUrl.startsWith("http")) iconUrl = "/" + iconUrl;
	if(!iconUrl.endsWith("/")) iconUrl += "/";
	iconUrl += "sysadmin/templatedefine/images/icon";
    try{
		 Blob content = rs.getBlob("HtmlContent");
         if(content == null) return "";
		 tempContent = Tools.readFromBlob(content);  
		 // Protects quotes inside attribute-level <%= %> expressions before later steps touch <
		 // and %>.
		 tempContent = replaceSpecialChar(tempContent);
         // Quotes the unquoted type and rel attribute values, then turns every link tag into an
         // HTML comment, e.g. <link href=a.css> becomes <!--link href=a.css-->.
         tempContent = tempContent.replaceAll(" type=text\\/css"," type=\"text/css\""); 
         tempContent = tempContent.replaceAll(" rel=stylesheet"," rel=\"stylesheet\"");
         tempContent = tempContent.replaceAll("(?i)<link ([^\\>]+)>","<!--link $1-->");

         //屏蔽HTML中的FORM标签
         //任意位置出现的<form 起始标签替换
         tempContent = tempContent.replaceAll("(?i)\\<form(\\s*[^\\>]*)\\>","<!--form$1-->");
         //任意位置出现的</form 结束标签替换
         tempContent = tempContent.replaceAll("(?i)\\<\\/form\\>","<!--/form-->");
		 //将每个 table、tbody、tr 后紧跟的按钮独立放在新的<tr>中
		 tempContent = tempContent.replaceAll("(?i)(\\<table[^\\>]*>)\\s*<button","$1<tr rp=\"1\"><td><button");
		 tempContent = tempContent.replaceAll("(?i)(\\<tbody[^\\>]*>)\\s*<button","$1<tr rp=\"1\"><td><button");
		 // Together with the two lines above, a button that directly follows an opening table or
		 // tbody tag, or a closing tr tag, starts a new row tagged rp="1": "<table><button>"
		 // becomes "<table><tr rp=\"1\"><td><button>".
		 tempContent = tempContent.replaceAll("(?i)(\\<\\/tr\\>)\\s*<button","$1<tr rp=\"1\"><td><button");
		 
		 //为独立出来的按钮补齐结束的</td></tr>
		 int pos = 0;
		 // Each pass finds the next marked row, then the first "</button>" after it (searched
		 // case-insensitively through a lowercase copy), and swaps those 9 characters for
		 // "</button></td></tr>". The loop stops when either search fails. The next marker search
		 // starts at the replaced closing tag, so each marked row is closed once.
		 while((pos = tempContent.indexOf("<tr rp=\"1\"><td><button",pos)) != -1){
			pos = tempContent.toLowerCase().indexOf("</button>",pos);
			if(pos == -1) break;
			tempContent = tempContent.substring(0,pos)  + "</button></td></tr>" +tempContent.substring(pos+9);
		}
		
		//将模板中的图标文件路径替换
		 if(tempContent.indexOf("----REPLACE_ICON_IMAGE_URL----") != -1){
			// The placeholder is replaced by the icon base URL built at the top of the method.
			tempContent = tempContent.replaceAll("----REPLACE_ICON_IMAGE_URL----",iconUrl);
		}
		//处理嵌入js的代码编译问题
        tempContent = tempContent.replaceAll("\\<SCRIPT","&lt;script");
        tempContent = tempContent.replaceAll("\\<\\/SCRIPT","&lt;/script");
		//处理只读属性
        tempContent = tempContent.replaceAll("(?i)\\sreadonly(\\>|\\s)"," t_readonly=\"true\"$1");                      	
        //处理禁用属性
		tempContent = tempContent.replaceAll("(?i)\\sdisabled(\\>|\\s)"," t_disabled=\"true\"$1");
		//处理不显示属性
        tempContent = tempContent.replaceAll("(?i)display:\\s*none","t_display:none");
		//处理隐藏属性
        tempContent = tempContent.replaceAll("(?i)visibility:\\s*hidden","t_visibility:hidden");
		//处理嵌入jsp 脚本的问题
		tempContent = tempContent.replaceAll("<%","<!--%").replaceAll("%>","%-->");

		// Every remaining angle bracket becomes an entity, so "<td>" turns into "&lt;td&gt;" and
		// the returned content shows the markup as text. The t_-prefixed attributes and styles,
		// and the commented <!--% %--> JSP blocks, survive inside that text.
		tempContent = tempContent.replaceAll("<","&lt;").replaceAll(">","&gt;");//将所有的HTML元素转化成不可见内容
		   
	}catch(Exception e){
		e.printStackTrace();
	}
	return tempContent == null ? "" : tempContent;                 
  }

	/**
	 * Marks JSP expressions that sit inside a quoted attribute value. The regex needs =" followed
	 * by characters other than <, | and " and then <%=, and replaces that <%= with {script_lt}.
	 * The loop then finds each marker's next %>, replaces the expression's double quotes with
	 * {quot} and the %> with {script_lg}. Example: value="<%=a.get("x")%>" becomes
	 * value="{script_lt}a.get({quot}x{quot}){script_lg}".
	 */
	public String replaceSpecialChar(String str){
	   //处理属性赋值中的特殊字符：XX="<%=.....%>"
	  str = str.replaceAll("(?i)(=\"[^\\<|\"]*)\\<%=","$1{script_lt}");//从属性赋值处
	  int index = str.indexOf("{script_lt}"); 
	  int exprEnd = -1;
	  while(index!=-1){
		 exprEnd = str.indexOf("%>",index);
		 // A marker with no later %> ends processing, and that marker and any after it are left as
		 // they are.
		 if(exprEnd == -1) break;
		 // 11 is the length of "{script_lt}", so the expression starts right after the marker.
		 index += 11;
		 String expression = str.substring(index,exprEnd);
		 expression = expression.replaceAll("\\\"","{quot}");
		 str = str.substring(0,index) +  expression +"{script_lg}" + str.substring(exprEnd+2);
		 index = str.indexOf("{script_lt}",index);
	  }	
	  //<%=..%>标签中的\"已处理成{quot}
	  return str;
	}


	/**
	 * Returns one {Id, "DisChinaName(FormCtrlName)"} pair per field, ordered by DisplayOrder and
	 * then Id; e.g. {"5", "Age(txtAge)"}. It returns null rather than an empty array when there
	 * are no rows or the query fails.
	 */
	public String[][] getFieldsForSort(int temp_Id){
		String[][]fields = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		String sql = "";
		try{
			smt = conn.createStatement();
			sql = "select Id,DisChinaName,FormCtrlName from TemplateFieldDefine_sys where Temp_id ="+temp_Id+" order by DisplayOrder,Id";
			rs = smt.executeQuery(sql);
			while(rs.next()){
				String[] eachField = new String[2];
				eachField[0] = ""+rs.getInt("Id");
				eachField[1] = ""+StringTools.ifNull(rs.getString("DisChinaName"))+"("+StringTools.ifNull(rs.getString("FormCtrlName"))+")";
				list.add(eachField);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(list.size() > 0){
			fields = new String[list.size()][2];
			for(int i = 0; i < list.size(); i++) fields[i] = (String[])list.get(i);
		}
		return fields;
	}
	
	
	/**
	 * Must select every column that readTemplateFieldSetting reads by name, from Id through
	 * PrintCell.
	 */
	protected abstract String getFieldSettingSql(int temp_Id);
	
	/**
	 * Parses the subclass's permission text: CRLF-separated lines, each split at its first space
	 * into a control name and a permission string, so "txtAge r" maps "txtAge" to "r". A later
	 * duplicate name overwrites an earlier one. A line without a space makes substring throw, and
	 * that is not caught here. A null permission text gives an empty map; both branches return the
	 * same map.
	 */
	protected HashMap getPermissionMap(int temp_Id){
		HashMap maps = new HashMap();
		String permission = getTemplateFieldPermission(temp_Id);
		if(permission != null){
			int pos = -1;
			String[] lines = permission.split("\r\n");
			for(int i = 0; i < lines.length; i++){
				pos = lines[i].indexOf(" ");
				maps.put(lines[i].substring(0,pos),lines[i].substring(pos+1));
			}
		}else
		return maps;
		
		return maps;
		
	}
	
	/**
	 * Builds an XML string with one Element per field row. Free-text values go through
	 * formatXMLString, while numeric values, FormCtrlType and UseMethod are written raw, so a null
	 * UseMethod prints as "null". The permission tag takes the map value for the row's
	 * FormCtrlName, and the fieldVerify tag carries the PrintCell column. If the query fails, a
	 * failure message is appended inside root after any elements already written, and the document
	 * is still closed with </root>.
	 */
	public String readTemplateFieldSetting(int temp_Id){
		StringBuffer strXMLContent = new StringBuffer();
		strXMLContent.append("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
		
		Statement smt = null;
		ResultSet rs = null;
		String sql = "";
		// This is outside the try, so an exception from permission parsing reaches the caller.
		HashMap maps = getPermissionMap(temp_Id);
		try{
			smt = conn.createStatement();
			sql =  getFieldSettingSql(temp_Id);
			rs = smt.executeQuery(sql);
			while(rs.next()){
				String formCtrlName = StringTools.ifNull(rs.getString("FormCtrlName"));
				// FormCtrlName is read once and used both for output and as the key into the
				// permission map.
				strXMLContent.append("<Element>" +
					"<id>"+rs.getInt("Id")+"</id>" +
					"<fieldAlias>" + formatXMLString(StringTools.ifNull(rs.getString("FieldAlias")))+"</fieldAlias>" +
					"<disChinaName>" + formatXMLString(StringTools.ifNull(rs.getString("DisChinaName")))+"</disChinaName>" +
					"<fieldId>"+rs.getInt("Field_Id")+"</fieldId>" +
					"<formCtrlName>" + formatXMLString(formCtrlName)+"</formCtrlName>" +
					"<formCtrlType>" + StringTools.ifNull(rs.getString("FormCtrlType"))+"</formCtrlType>" +
					"<operator>" + formatXMLString(StringTools.ifNull(rs.getString("Operator")))+"</operator>" +
					"<displayStyle>" + formatXMLString(StringTools.ifNull(rs.getString("DisplayStyle")))+"</displayStyle>" +
					"<useMethod>" + rs.getString("UseMethod")+"</useMethod>" +
					"<assisAlias>" + formatXMLString(StringTools.ifNull(rs.getString("AssisAlias")))+"</assisAlias>" +
					"<isMustInput>" + rs.getInt("IsMustInput")+"</isMustInput>" +
					"<isparameter>" + rs.getInt("IsParameter")+"</isparameter>" +
					"<example>" + formatXMLString(StringTools.ifNull(rs.getString("example")))+"</example>" +
					"<add_FieldAlias>" + formatXMLString(StringTools.ifNull(rs.getString("Add_FieldAlias")))+"</add_FieldAlias>" +
					"<add_Field_Id>" + rs.getInt("Add_Field_Id")+"</add_Field_Id>" +
					"<isCodeItem>" + rs.getInt("IsCodeItem")+"</isCodeItem>" +
					"<fieldType>" + Tools.getFieldType(StringTools.ifNull(rs.getString("FieldType")))+"</fieldType>" +
					"<FId>" + rs.getInt("F_Id")+"</FId>" +
					"<fieldVerify>" + formatXMLString(StringTools.ifNull(rs.getString("PrintCell")))+"</fieldVerify>" +
					"<permission>" + formatXMLString(StringTools.ifNull((String)maps.get(formCtrlName)))+"</permission>" +
				"</Element>");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			strXMLContent.append("返回结果失败");
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		strXMLContent.append("</root>");
		return strXMLContent.toString();
	}
	
	/**
	 * savePageTemplate and saveFieldPermission are left to the database-specific subclass.
	 */
	public abstract void savePageTemplate(int temp_Id,String content) throws Exception;
	public abstract void saveFieldPermission(int temp_Id,String permission) throws Exception;


    /**
     * Returns true only when TemplateCompile_sys holds at least one row for the template. A
     * missing result row, a zero count or any exception all give false.
     */
    protected boolean isExistCompileRecord(int temp_Id) {
		Statement smt = null;
		ResultSet rs = null;	
		try{
            smt = conn.createStatement();
			rs = smt.executeQuery("Select count(*) from TemplateCompile_sys where Temp_Id=" + temp_Id);
			if(!rs.next()) return false;
			if(rs.getInt(1) > 0) return true;
			return false;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return false;
    }
    
    /**
     * Supplies the CRLF-separated "controlName permission" lines that getPermissionMap parses;
     * null means no permissions.
     */
    public abstract String getTemplateFieldPermission(int temp_Id);
	public abstract A_TemplateParser makeTemplateParser(int temp_Id);
	public abstract int saveCompileContent(int temp_Id,String compileName,String sourceName,String compileClass,byte[] compileBytes,int pageType);
	
	/**
	 * fieldsValue must contain "[add]\r\n" and then "[update]\r\n" and "[delete]", in that order.
	 * The sections are cut out before the try, so a missing marker throws to the caller instead of
	 * returning -1. The component definition and the three sections are saved in one transaction.
	 * The method returns 0 on success, and -1 after a rollback.
	 */
	public int saveTemplateSetting(int temp_Id,String fieldsValue,String componentValues) {
		String addString = "";
		String updateString = "";
		String deleteString = "";
		int pos = 0;
		int posEnd = 0;
		int stateCode = 0;
		//add,update,delete may be has no any record
		pos = fieldsValue.indexOf("[add]\r\n");
		// Example: "[add]\r\nA\r\n[update]\r\n[delete]\r\nD" gives add "A\r\n", update "" and
		// delete "D". The update section ends at "[delete]" even without CRLF, but the delete
		// section is only read when "[delete]\r\n" is present.
		posEnd = fieldsValue.indexOf("[update]\r\n");
		addString = fieldsValue.substring(pos+"[add]\r\n".length(),posEnd);
		pos = fieldsValue.indexOf("[update]\r\n");
		posEnd = fieldsValue.indexOf("[delete]");
		updateString = fieldsValue.substring(pos+"[update]\r\n".length(),posEnd);
		pos = fieldsValue.indexOf("[delete]\r\n");
		if(pos >=0 ){
			posEnd = fieldsValue.length();
			deleteString = fieldsValue.substring(pos+"[delete]\r\n".length(),posEnd);
		}
		try{
			// Auto-commit is off so the component save and the add, update and delete steps, all
			// on conn, are committed or rolled back together.
			ConnectionManager.setAutoCommit(conn,false);
			
		if(componentValues != null && !componentValues.trim().equals(""))
			{
				saveComponentDefine(conn,componentValues.trim(),temp_Id);			
			}
			
		// Empty sections are skipped, and the steps always run in the order add, update, delete.
		if(!addString.equals(""))addAction(conn,addString,temp_Id);						
			if(!updateString.equals(""))updateAction(conn,updateString,temp_Id);
			if(!deleteString.equals(""))deleteAction(conn,deleteString,temp_Id);
			
			
				ConnectionManager.commit(conn);
				
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
			ConnectionManager.rollback(conn);			
		}finally{
			// Runs after both commit and rollback, so conn returns to auto-commit for the other
			// methods that share it.
			ConnectionManager.setAutoCommit(conn,true);
		}
		return stateCode;
	}
	
	public abstract String makeAssisInputXml(int temp_Id,String basePath,HashMap variables);

	/**
	 * Ids of the verification rules used by the last makeValidInputScript call, filled by
	 * appendVerifyRuleScript. It is null until that method has run once, and replaced with a new
	 * set on each run.
	 */
	protected HashSet userVerify=null;
	public HashSet getUserVerify()
	{
		return userVerify;
	}
	/**
	 * Returns two script strings. The first holds per-field "if(...) return false;" checks. The
	 * second holds bottom-of-page scripts and, when any exist, a function __changeElementValues
	 * that wraps the submit-time statements. Regular fields are processed first, and only those
	 * for which isNeedCompileValid is true; file fields are processed after them. When a field has
	 * a PermissionBean, its new script parts are wrapped in a JSP if block, so the server decides
	 * per request whether to emit them.
	 */
	public String[] makeValidInputScript(A_TemplateParser parser) throws Exception{
		StringBuffer validInputScriptBuf = new StringBuffer();
		StringBuffer submitScript = new StringBuffer();
		StringBuffer bottomValidScriptBuffer = new StringBuffer();
		boolean isCodeItem = false;
		String formCtrlName = "";
		String formName = "document.frm_Edit_"+parser.getTemp_Id();
		String formctrltype = "";
		String codeItemObject = "";
		int isMustInput = 0;
		HashMap permission=parser.getFieldPermission();//获取融合后的字段权限
		PermissionBean pBean=null;
		try{
			userVerify=new HashSet();
			for(int i = 0; i < parser.length(); i++){
				TemplateField field = parser.get(i);
				StringBuffer elementScript = new StringBuffer();
				// Buffer lengths are recorded before the field so that only the text this field
				// adds is wrapped in its permission block later.
				int bottomStart = bottomValidScriptBuffer.length(), submitStart = submitScript.length();
				if(permission!=null){
					pBean=(PermissionBean)permission.get(field.getFormCtrlName());//获取融合字段权限的描述
				}
							
				if(field.isNeedCompileValid()){
					formctrltype = field.getFormCtrlType();
					// A code item shown as a select is checked like an ordinary control.
					isCodeItem = field.isCodeItem() && !formctrltype.equals("select");	
					formCtrlName = field.getValidCtrlName();//返回本控件的对象名称						
					isMustInput = field.getIsMustInput();

					// Code items, except hidden ones, are checked through their companion "_code"
					// control; for template 7 and control "dept" that is
					// document.frm_Edit_7.dept_code.
					if(isCodeItem && !formctrltype.equals("hidden")){
						codeItemObject = formName + "." + field.getFormCtrlName() + "_code";
					}else{
						codeItemObject = formName+"."+formCtrlName;
					}
					// Checkboxes and radios get only the required-selection check; length, number
					// and date checks are not generated for them.
					if(formctrltype.equals("checkbox") || formctrltype.equals("radio")){//单选和多选验证
						if(isMustInput == 1){
							elementScript.append("    if(!isChecked(\""+field.getDisChinaName()+"\"," + formName + "." + formCtrlName + ")) return false;\r\n");
						}
					}else{
						if(isMustInput == 1 && !formCtrlName.equals("")){
							elementScript.append("    if(!isNotBlank(\""+field.getDisChinaName()+"\"," + codeItemObject + "," +formName+"."+formCtrlName + ")) return false;\r\n");
						}
						// Adds type-based checks and the PrintCell rules. Any bottom script is
						// collected separately from the inline checks.
						String[] validScripts = getTheValidString(parser, field,submitScript,isCodeItem);
						elementScript.append(validScripts[0]);
						if(!validScripts[1].equals("")) bottomValidScriptBuffer.append(validScripts[1]);
					}
					if(elementScript.length()>0){
						if(pBean!=null)
							elementScript.insert(0,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
						 validInputScriptBuf.append(elementScript);
					}
					// The permission block is inserted at the recorded start offset and closed at
					// the end, so it encloses only this field's bottom and submit script.
					if(bottomValidScriptBuffer.length()>bottomStart && pBean!=null){
						bottomValidScriptBuffer.insert(bottomStart,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
					}
					if(submitScript.length() > submitStart && pBean!=null){
						submitScript.insert(submitStart,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
					}
				}
			}
			
			// File fields use the same steps but have no isNeedCompileValid filter. Their required
			// check is skipped when the "_status" control exists and is not checked.
			for(int i = 0; i < parser.fileLength(); i++){//遍历文件集合，进行验证脚本生成
				TemplateField field = parser.getFileField(i);
				StringBuffer elementScript = new StringBuffer();
				int bottomStart = bottomValidScriptBuffer.length(), submitStart = submitScript.length();

				if(permission!=null){
					pBean=(PermissionBean)permission.get(field.getFormCtrlName());//获取融合字段权限的描述
				}
				formCtrlName = field.getValidCtrlName();
				codeItemObject = formName+"."+formCtrlName;
				isMustInput=field.getIsMustInput();
				if(isMustInput == 1 && !formCtrlName.equals("")){
					elementScript.append("    if((");
					//仅当文件状态控件不存在或被选中时才验证是否为空
					elementScript.append(formName+"."+formCtrlName+"_status == null || "+formName+"."+formCtrlName+"_status.checked)");
					elementScript.append(" && !isNotBlank(\""+field.getDisChinaName()+"\"," + codeItemObject + "," +formName+"."+formCtrlName + ")) return false;\r\n");
				}
				// isCodeItem here keeps whatever value the last regular field left in it.
				String[] validScripts = getTheValidString(parser, field,submitScript,isCodeItem);
				elementScript.append(validScripts[0]);
				if(!validScripts[1].equals("")) bottomValidScriptBuffer.append(validScripts[1]);
				
				if(elementScript.length()>0){
					if(pBean!=null)
						elementScript.insert(0,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
					 validInputScriptBuf.append(elementScript);
				}
				if(bottomValidScriptBuffer.length()>bottomStart && pBean!=null){
					bottomValidScriptBuffer.insert(bottomStart,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
				}
				if(submitScript.length() > submitStart && pBean!=null){
					submitScript.insert(submitStart,"<%" + pBean.getWriteIfStatement()+"{%>").append("<%}%>");
				}
			}

		}catch(Exception ex){
			throw ex;
		}
		// Submit-time statements from uniqueness rules are gathered into __changeElementValues and
		// appended to the bottom script.
		if(submitScript.length() > 0){
			submitScript.insert(0,"function __changeElementValues()\r\n{").append("\r\n}");
			bottomValidScriptBuffer.append(submitScript);
		}
		return new String[]{validInputScriptBuf.toString(),bottomValidScriptBuffer.toString()};
	}
	
	/**
	 * Returns each field of a user table as a JavaScript array literal string, such as
	 * ["age","Age","int"], in DisplayOrder and then Id order. It returns null when the table has
	 * no fields or the query fails.
	 */
	public String[] getAllTableFields(int table_Id){
		String sql = null;
		Vector fields = new Vector();
		String[] allFields = null;
		Statement smt = null;
		ResultSet rs = null;
		try{
			sql = "select FieldName,CnFieldName,FieldType from UserTableField_sys where TableId="+table_Id+" order by Displayorder,Id";
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				fields.add("[\""+StringTools.ifNull(rs.getString("FieldName"))+"\",\""+StringTools.ifNull(rs.getString("CnFieldName"))+"\",\""+StringTools.ifNull(rs.getString("FieldType"))+"\"]");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
			ConnectionManager.close(rs);
		}
		if(fields.size() > 0){
			allFields = new String[fields.size()];
			allFields = (String[])fields.toArray(allFields);
		}
		return allFields;
	}
	
	protected abstract String getMakeValidInputScriptSql(int temp_Id);	
	
	/**
	 * These four run inside saveTemplateSetting's transaction on the connection passed in, so
	 * their work is committed or rolled back with the rest.
	 */
	protected abstract void saveComponentDefine(Connection conn,String ComponentValues, int temp_Id) throws Exception;
	protected abstract void addAction(Connection conn,String addString,int temp_Id) throws Exception;
	protected abstract void updateAction(Connection conn,String updateString,int temp_Id) throws Exception;
	protected abstract void deleteAction(Connection conn,String deleteString,int temp_Id) throws Exception;
	
	public abstract int removeTemplateDefine(int temp_Id);
	
	
	/**
	 * Wraps non-blank text in CDATA and returns blank text unchanged. Callers pass ifNull results,
	 * because a null argument would fail on trim.
	 */
	private String formatXMLString(String str){
		String theFormatString = str;
		if(!str.trim().equals("")){
			theFormatString = "<![CDATA["+str+"]]>";
		}
		return theFormatString;
		
	}
	
	/**
	 * Builds the type-based check for one field from its FieldType, then adds any PrintCell rules.
	 * It returns {inline checks, bottom script}. Null display or control names give two empty
	 * strings.
	 */
	private String[] getTheValidString(A_TemplateParser parser, TemplateField filed,StringBuffer submitScript,boolean isCodeItem){
		String ctrlType = filed.getFormCtrlType();
		String theCnName = filed.getDisChinaName();
		String theCtrlName = filed.getValidCtrlName();
		String formName = "document.frm_Edit_"+filed.getTemp_Id();
		String verify = filed.getPrintCell();
		String theType = filed.getFieldType();
		String strTheValueType = filed.getFieldType().toLowerCase();
		StringBuffer validString = new StringBuffer();
		String codeItemObject = "";
		int pos = 0,percent = 0,pos2;
		String theLength = "";

		if(theCnName == null ||  theCtrlName == null) return new String[]{"",""};
		if(isCodeItem && !ctrlType.equals("hidden")){
			codeItemObject = formName + "." + filed.getFormCtrlName() + "_code";
		}else{
			codeItemObject = formName + "." + theCtrlName;
		}
		
		// Length parsing: "varchar(20)" gives 20. For "float(10,2)" the digits after the comma (2)
		// are subtracted from the precision, giving 8. With no parenthesised size the length
		// defaults to "50". A non-numeric size makes parseInt throw, and that reaches
		// makeValidInputScript.
		pos = theType.indexOf("(");
		if(strTheValueType.trim().indexOf(",") != -1){
			pos2 = theType.indexOf(",");
			percent = Integer.parseInt(theType.substring(pos2 + 1,theType.indexOf(")")));
		}else{
			pos2 = theType.indexOf(")");
		}
		if(pos >= 0 && pos2 > 0 && pos2 > pos + 1) theLength = (Integer.parseInt(theType.substring(pos+1,pos2))-percent) + "";
		else theLength = "50";
		// The branches are tried in order char, float, int, date. char types skip the length check
		// for file controls, CLOB types (as decided by the subclass) and a length of 9999. An int
		// type that has a scale after a comma gets no int check.
		if(strTheValueType.trim().indexOf("char") >= 0 && !filed.getFormCtrlType().equals("file")){
			if(!isClob(strTheValueType) && !theLength.equals("9999")) validString.append("    if(!limitStringLenth(\""+theCnName+"\"," + codeItemObject + "," + formName + "." + theCtrlName + "," + theLength + ")) return false;\r\n");
		}else if(strTheValueType.trim().indexOf("float") >= 0){
			validString.append("    if(!isNumber(\""+theCnName+"\"," + codeItemObject + "," + formName + "." + theCtrlName + ",1," + theLength + ")) return false;\r\n");
		}else if(strTheValueType.trim().indexOf("int") >= 0 && strTheValueType.indexOf(",") == -1){
			validString.append("    if(!isNumber(\""+theCnName+"\"," + codeItemObject + "," + formName + "." + theCtrlName + ",0," + theLength + ")) return false;\r\n");
		}else if(strTheValueType.trim().indexOf("date") >= 0){
			validString.append("    if(!isDateFormat(\""+theCnName+"\"," + codeItemObject + "," + formName + "." + theCtrlName + ")) return false;\r\n");
		}
		
		String btScript = "";
		// Rules are only built when PrintCell is non-empty; the bottom-script part comes only from
		// the uniqueness rule.
		if(verify != null && !verify.equals("")){
			btScript = createVerifyScripts(parser, validString,submitScript, filed);
		}
		
		return new String[]{validString.toString(),btScript};
	}
	
	/**
	 * PrintCell holds rules separated by semicolons. The exact token "$10(o)" produces a
	 * uniqueness check, and every other token goes to appendVerifyRuleScript. For uniqueness, a
	 * page variable keeps the control's value when the page loads, and the submit script refreshes
	 * it. A blur handler calls uniquecheck only when the value is non-empty and differs from the
	 * stored one.
	 */
	private String createVerifyScripts(A_TemplateParser parser, StringBuffer script,StringBuffer submitScript, TemplateField filed){
		String verify = filed.getPrintCell();
		String[] _verify = verify.split(";");
		String formFieldCtrlName = "document.frm_Edit_"+filed.getTemp_Id() + "."+filed.getValidCtrlName();
		StringBuffer btScript = new StringBuffer();
		for(int i = 0; i < _verify.length; i++){
		
			if(_verify[i].equals("$10(o)")){
				btScript.append("var __" +  filed.getFormCtrlName()+  " = null;\r\n");//按钮脚本
				btScript.append("if("+formFieldCtrlName+" != null) __"+filed.getFormCtrlName()+" = " + formFieldCtrlName+".value;\r\n");//按钮脚本
				submitScript.append("\r\n    if("+formFieldCtrlName+" != null) __"+filed.getFormCtrlName()+" = " + formFieldCtrlName+".value;\r\n");//提交时，将值写入

				//唯一性验证的失焦脚本
				btScript.append("function " + filed.getFormCtrlName() + "_onblur()\r\n{\r\n");//按钮脚本
				btScript.append("    var __o = __getEvent();\r\n");
				btScript.append("    if(__"+filed.getFormCtrlName()+" != null && __o.value != __"+filed.getFormCtrlName()+" && __o.value != \"\")\r\n    {\r\n");
				btScript.append("        uniquecheck(__o, "+filed.getTemp_Id()+", "+filed.getId()+", \""+filed.getDisChinaName()+"\");");
				btScript.append("\r\n    }\r\n}\r\n");
				
				// The handler is registered with attachEvent where the browser offers it, and with
				// addEventListener otherwise.
				btScript.append("if("+formFieldCtrlName+" != null) if(document.attachEvent){"+
					formFieldCtrlName+".attachEvent(\"onblur\","+filed.getFormCtrlName()+"_onblur);}else{"+
					formFieldCtrlName+".addEventListener(\"blur\", "+filed.getFormCtrlName()+"_onblur, false);}\r\n");//按钮脚本
			}else{
				appendVerifyRuleScript(parser, script,filed.getDisChinaName(), formFieldCtrlName, filed.getFormCtrlType(), _verify[i]);
			}
		}
		return btScript.toString();
	}
	
	/**
	 * A rule token is one leading character, a numeric id, then parameters in parentheses
	 * separated by "/", e.g. "$3(n/o/$5)". The id selects a FieldVerify from ObjectCache, and no
	 * script is produced when none is returned.
	 */
	private void appendVerifyRuleScript(A_TemplateParser parser, StringBuffer script,String name,String ctrlName,String ctrlType,String verify){
		int pos = verify.indexOf("(");
		int id = -1;
		// A "(" before index 2 leaves no room for an id, so the token is ignored.
		if(pos < 2) return;
		// A non-numeric id stays -1 and is still looked up.
		if(StringTools.isInteger(verify.substring(1,pos))) id = Integer.parseInt(verify.substring(1,pos));
		FieldVerify fv  = ObjectCache.getInstance().getFieldVerify(id);
		if(fv == null) return;
		// Mobile templates report errors through showAlert instead of alert.
		String	jsAlert = parser.isMobileTemplate() ? "showAlert" : "alert";
		//系统验证规则
		if(fv.getRuleType() == 1){
			String fn = null,para[] = null;
			fn = fv.getFunctionName();
			// Parameters lie between the "(" and the last character, which is assumed to be ")". A
			// blank one becomes null, n gives the quoted display name, o gives the control
			// reference, v gives its value expression, and $ gives a quoted literal. Other
			// parameters pass through unchanged. With name Age and control
			// document.frm_Edit_7.age, "n/o/$5" gives "Age", the control reference and "5", which
			// are then joined by concate with ", ".
			para = verify.substring(pos+1,verify.length()-1).split("/");
			for(int i = 0; i < para.length; i++){
				if(StringTools.isBlankStr(para[i])) para[i] = "null";
				else{
					char c = para[i].charAt(0);
					switch(c){
					case 'n':
						para[i] = "\"" + name + "\"" + para[i].substring(1);
						break;
					case 'o':
						para[i] = ctrlName + para[i].substring(1);
						break;
					case 'v':
						para[i] = getSelectValueJs(ctrlName,ctrlType) + para[i].substring(1);
						break;
					case '$':
						para[i] = "\"" + para[i].substring(1) + "\"";
						break;
					}
				}
			}
			script.append("    if(!").append(fn).append("(").append(StringTools.concate(para,", ")).append("))\r\n    {\r\n        ");
			if(!StringTools.isBlankStr(fv.getErrorAlertMsg())) script.append(jsAlert).append("(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
			// Focus is only attempted on controls whose type is not empty, file or hidden.
			if(!ctrlType.equals("") && !ctrlType.equals("file") && !ctrlType.equals("hidden")) script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
			script.append(" return false;\r\n    }\r\n");
			
			// Rule ids are recorded in userVerify for all non-system rules, and for the one system
			// rule whose getId() is 2.
			if(!fv.isSystemRule()){ //系统默认规则只记录唯一性验证
				userVerify.add(new Integer(id));
			}else if(fv.getId()==2){
				userVerify.add(new Integer(id));
			}
		//正则表达式
		}else if(fv.getRuleType() == 2 && !StringTools.isBlankStr(fv.getExpression())){
			// A type-2 rule tests the expression as a JavaScript regex literal, and only when the
			// value is not empty. Without a configured message, the display name is followed by
			// the default format-error text.
			script.append("    if(").append(getSelectValueJs(ctrlName,ctrlType)).append(" != \"\" && !/").append(fv.getExpression()).append("/.test(").append(getSelectValueJs(ctrlName,ctrlType)).append("))\r\n    {\r\n        ");
			if(!StringTools.isBlankStr(fv.getErrorAlertMsg())) script.append(jsAlert).append("(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
			else script.append(jsAlert).append("(\"").append(name).append("格式输入错误\"); ");
			if(!ctrlType.equals("") && !ctrlType.equals("hidden") && !ctrlType.equals("file")) script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
			script.append(" return false;\r\n    }\r\n");
		}
	}
	
	/**
	 * Chooses how the generated script reads a control's value: a helper call for select, radio
	 * and checkbox controls, and .value for everything else.
	 */
	private String getSelectValueJs(String ctrlName,String ctrlType){
		if(ctrlType.equals("select")) return "getSelectValue("+ctrlName+")";
		if(ctrlType.equals("radio") || ctrlType.equals("checkbox")) return "getRadioCheckedValue("+ctrlName+")";
		return ctrlName+".value";
	}
	
	/**
	 * Links the template to list listId by updating the existing ListTemplate_sys row or inserting
	 * one, and resets the template's Status to 0. Both statements run as one batch on the same
	 * Statement. The result set is closed before batching because that Statement is reused. It
	 * returns 0, or -1 on any exception.
	 */
	public int setListSubItem(int temp_Id,int listId){
		Statement smt = null;
		ResultSet rs = null;
		int stateCode = 0;
		try{
			String sql = "select ListId ,Temp_Id from ListTemplate_sys where Temp_Id="+temp_Id;
			String optSql = null;
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next())optSql = "update ListTemplate_sys set ListId="+listId+" where Temp_Id="+temp_Id;
			else optSql = "insert into ListTemplate_sys (ListId ,Temp_Id) values("+listId+" ,"+temp_Id + ")";
			rs.close();
			sql = "update TemplateDefine_sys set Status=0 where Temp_Id="+temp_Id;
			smt.addBatch(optSql);
			smt.addBatch(sql);
			smt.executeBatch();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	
	/**
	 * orderStr lists field ids in their new order, and each one gets DisplayOrder equal to its
	 * position plus one: {"8","3"} gives id 8 order 1 and id 3 order 2. Ids are bound as strings.
	 * It returns 0, or -1 on failure.
	 */
	public int sortTemplateField(String[] orderStr,int temp_Id){
		PreparedStatement stmt = null;
		int stateCode = 0;
		try{
			stmt = conn.prepareStatement("update TemplateFieldDefine_sys set DisplayOrder=? where temp_Id=? and id=?");
			for(int i = 0; i < orderStr.length; i++){
				stmt.setInt(1,i+1);
				stmt.setInt(2,temp_Id);
				stmt.setString(3,orderStr[i]);
				stmt.addBatch();
			}
			stmt.executeBatch();
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
	
	/**
	 * The callers here expect null or {String[] conditions, Boolean outer-join flag}.
	 */
	protected abstract Object[] getFieldJoin(String sql);
	
	/**
	 * Reads the named column's join text through the subclass and splits it into conditions with
	 * getFieldJoin. doFilter cleans each condition in place. Both sides of every "=" are collected
	 * so their display names can be fetched in one query. The option HTML is prefixed with "*"
	 * when the join is an outer join, and the method returns "" when there are no conditions.
	 */
	public String getSqlJoinHtml(int temp_Id,String fieldName){
	Statement stmt = null;
	ResultSet rs = null;
	String relation = null;
	String[] relations = null;
	StringBuffer list = new StringBuffer();
	boolean isOuterJoin = false;
	int tempPos = 0;
	Object[] join = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select "+fieldName+" from TemplateDefine_sys where Temp_Id="+temp_Id);
			if(rs.next()) relation = getDataRuleFromResultSet(rs,fieldName);
			
			join = getFieldJoin(relation);
			if(join != null) relations = (String[])join[0];
			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		if(relations != null){
			if(join != null) isOuterJoin = ((Boolean)join[1]).booleanValue();
			
			//-- 清理附加字符
			for(int i = 0; i < relations.length; i++){
				relations[i] = doFilter(relations[i]);
				if((tempPos = relations[i].indexOf("=")) != -1){
					if(list.length() > 0) list.append("\r\n");
					list.append(relations[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(relations[i].substring(tempPos+1).trim());
				}
			}
			
			return (isOuterJoin ? "*":"") + getSelectHtml(relations,getRefelectCnName(list.toString().split("\r\n")));
		}
		return "";
	}
	
	public String getDataRetrRuleHtml(int temp_Id){
		return getTableRelation(temp_Id,"DataRetrRule");
	}
	public String getAddDataRetrRuleHtml(int temp_Id){
		return getTableRelation(temp_Id,"AddDataRetrRule");
	}
	
	/**
	 * Same processing as the database-backed overload, but on SQL text the caller supplies.
	 */
	public String getDataRetrRuleHtml(String sql){
		String[] relations = null;
		int tempPos = 0;
		StringBuffer list = new StringBuffer();
		boolean isOuterJoin = false;
		Object[] join = null;
		
		join = getFieldJoin(sql);
		if(join != null) relations = (String[])join[0];
		
		if(relations != null){
			if(join != null) isOuterJoin = ((Boolean)join[1]).booleanValue();
			for(int i = 0; i < relations.length; i++){
				relations[i] = doFilter(relations[i]);
				if((tempPos = relations[i].indexOf("=")) != -1){
					if(list.length() > 0) list.append("\r\n");
					list.append(relations[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(relations[i].substring(tempPos+1).trim());
				}
			}
			return (isOuterJoin ? "*":"") + getSelectHtml(relations,getRefelectCnName(list.toString().split("\r\n")));
		}
		return "";
	}
	
	/**
	 * Takes the text after the first lowercase " where " and makes any-case "and" surrounded by
	 * whitespace into " And ", then splits on that. "... where tb1.id=tb2.pid and tb2.x='1'" gives
	 * {"tb1.id=tb2.pid", "tb2.x='1'"}. Unlike getSqlJoinHtml, this adds no "*" prefix.
	 */
	private String getTableRelation(int temp_Id,String fieldName){
		Statement stmt = null;
		ResultSet rs = null;
		String relation = null;
		String[] relations = null;
		StringBuffer list = new StringBuffer();
		int tempPos = 0;
		
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select "+fieldName+" from TemplateDefine_sys where Temp_Id="+temp_Id);
			if(rs.next()) relation = getDataRuleFromResultSet(rs,fieldName);
				if(relation != null && relation.indexOf(" where ") != -1){
					relation = relation.substring(relation.indexOf(" where ")+" where ".length());
					relation = relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
					relations = relation.split(" And ");
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		if(relations != null){
			for(int i = 0; i < relations.length; i++){
				relations[i] = doFilter(relations[i]);
				if((tempPos = relations[i].indexOf("=")) != -1){
					if(list.length() > 0) list.append("\r\n");
					list.append(relations[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(relations[i].substring(tempPos+1).trim());
				}
			}
			return getSelectHtml(relations,getRefelectCnName(list.toString().split("\r\n")));
		}
		return "";
	}
	
	/**
	 * Emits one option per "left=right" condition: the value is the condition and the text is the
	 * two display names. The left name always comes from the map. A dotted right side that does
	 * not start with form. or session. is also looked up. Other right sides are shown as literals
	 * with single quotes removed, and a form. value also loses its last two characters. A
	 * condition whose left name is not in the map, or a dotted right side that is not in the map,
	 * produces no option. It returns "" when there are no conditions or the map is empty.
	 */
	private String getSelectHtml(String[] fields,HashMap map){
		StringBuffer content = new StringBuffer();
		String tempCnName1 = null,tempCnName2 = null,key1 = null,key2 = null;
		int tempPos = 0;
		if(fields.length != 0 && !map.isEmpty()){
			for(int i = 0; i < fields.length; i++){
				if((tempPos = fields[i].indexOf("=")) != -1){
					key1 = fields[i].substring(0,tempPos).trim();
					key2 = fields[i].substring(tempPos+1).trim();
					
					tempCnName1 = (String)map.get(key1);
					if(key2.indexOf(".") != -1  && !key2.toLowerCase().startsWith("form.")  && !key2.toLowerCase().startsWith("session.")) tempCnName2 = (String)map.get(key2);
					else {
						if(key2.toLowerCase().startsWith("form.") && !key2.toLowerCase().startsWith("session."))  key2 = key2.substring(0,key2.length()-2);
						tempCnName2 = key2.replaceAll("'","");//去掉单引号
					}
					if(tempCnName1 != null && tempCnName2 != null){
						if(content.length() > 0) content.append("\r\n");
						content.append("<option value=\"").append(fields[i]).append("\">").append(tempCnName1).append("=").append(tempCnName2).append("</option>");
					}
				}
			}
			return content.toString();
		}
		return "";
	}
	
	/**
	 * Builds one parameterized UNION query with a branch for each dotted entry that does not start
	 * with "tb1.", binding the text before and after the first dot: "tb2.pid" binds "tb2" and
	 * "pid". The map goes from "Alias.FieldName" to "BusinessName.CnFieldName". On any exception,
	 * including when no entry qualifies, the map built so far is returned.
	 */
	private HashMap getRefelectCnName(String[] fieldList){
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sqlBuf = new StringBuffer();
		ArrayList args = new ArrayList();
		HashMap map = new HashMap();
		int pos = -1;
		
		try{
			for(int i = 0; i < fieldList.length; i++){
				pos = fieldList[i].indexOf(".");
				if(pos != -1 && !fieldList[i].startsWith("tb1.")){
					if(sqlBuf.length() > 0) sqlBuf.append(" union ");
					sqlBuf.append("SELECT a.BusinessName, b.CnFieldName, a.Alias, b.FieldName FROM usertabledefine_sys a, usertablefield_sys b WHERE a.Alias=?")
						.append(" and b.FieldName=?")
						.append(" and ").append(" a.id=b.tableId AND").append(" a.id>0 AND b.id>0");
					args.add(fieldList[i].substring(0,fieldList[i].indexOf(".")));
					args.add(fieldList[i].substring(fieldList[i].indexOf(".")+1));
				}
			}
			stmt = conn.prepareStatement(sqlBuf.toString());
			for(int i = 0; i < args.size(); i++) stmt.setString(i+1,(String)args.get(i));
			rs = stmt.executeQuery();
			while(rs.next()){
				String key = rs.getString("Alias")+"."+rs.getString("FieldName");
				map.put(key,rs.getString("BusinessName")+"."+rs.getString("CnFieldName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return map;
	}
	
	/**
	 * Strips "(+)" and "*" from a condition, so "tb1.id(+)=tb2.id" becomes "tb1.id=tb2.id".
	 */
	private String doFilter(String str){
		return str.replaceAll("\\(\\+\\)","").replaceAll("\\*","");
	}
	
	protected abstract boolean isClob(String strTheValueType);
	protected abstract String getDataRuleFromResultSet(ResultSet rs,String fieldName) throws Exception;
	
	public abstract void compileHtmlUnit(int temp_Id) throws Exception;
	
	/**
	 * Sets the State of one HtmlUnit_sys row; failures propagate to the caller.
	 */
	public void updateHtmlUnitState(int id,int state) throws Exception{
		String sqlUpdate = "Update HtmlUnit_sys set State=? where Id="+id;
		PreparedStatement smt = null;
		
		try{
			smt = conn.prepareStatement(sqlUpdate);
			smt.setInt(1,state);
			smt.execute();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	
	/**
	 * Must select every column that makeTempFields reads by name.
	 */
	protected abstract String getMakeTempFields(int temp_Id);
	
	/**
	 * Maps each row of the subclass query to a TemplateField. UseMethod must be non-empty because
	 * its first character is taken. The array is built only after all rows are read, so an error
	 * on any row gives null, the same as having no rows.
	 */
	public TemplateField[] makeTempFields(int temp_Id){
		TemplateField[] fields = null;
		TemplateField aField = null;
		String sql = null;
		Vector vt = new Vector();
		Statement smt = null;
		ResultSet rs = null;
		try{
			smt = conn.createStatement();
			sql = getMakeTempFields(temp_Id);
			rs = smt.executeQuery(sql);
			while(rs.next()){
				aField = new TemplateField();
				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setId(rs.getInt("Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));
				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setAssisAlias(rs.getString("AssisAlias"));
				aField.setIsMustInput(rs.getInt("IsMustInput"));
				aField.setIsParameter(rs.getInt("IsParameter"));
				aField.setExample(rs.getString("Example"));
				aField.setRoleId(rs.getString("RoleId"));
				aField.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
				aField.setPrintCell(rs.getString("PrintCell"));
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));
				vt.add(aField);
			}
			if(vt.size() > 0){
				fields = new TemplateField[vt.size()];
				fields = (TemplateField[])vt.toArray(fields);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return fields;
	}
	
	/**
	 * Opens its own pooled connection and returns "ListFieldId,ListItemName" lines joined by CRLF,
	 * for system fields of the list only; e.g. "12,Creator\r\n13,Created".
	 */
	public static String getSystemListField( String listId){
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String sql = "select a.ListFieldId,a.ListItemName from ListitemDefine_sys a, usertablefield_sys b where a.Field_Id=b.Id and a.List_Id=? and b.IsSystemField=1";
		try{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1,listId);
			rs = smt.executeQuery();
			while(rs.next()){
				if(sb.length() > 0) sb.append("\r\n");
				sb.append(rs.getInt("ListFieldId")).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}
	
	/**
	 * Like getSystemListField but without the system-field filter, so every item of the list is
	 * returned.
	 */
	public static String getAllListField( String listId){
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String sql = "select a.ListFieldId,a.ListItemName from ListitemDefine_sys a where a.List_Id=?";
		try{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1,listId);
			rs = smt.executeQuery();
			while(rs.next()){
				if(sb.length() > 0) sb.append("\r\n");
				sb.append(rs.getInt("ListFieldId")).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}
	
	/**
	 * Numbers the items of the list linked to the template by position from 0, not by their ids,
	 * following DisplayOrder: "0,Name\r\n1,Age".
	 */
	public static String getLinkedField( String temp_Id){
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String sql = "select a.ListItemName from ListitemDefine_sys a, ListTemplate_sys b where a.List_Id=b.ListId and b.Temp_Id=? order by a.DisplayOrder";
		try{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1,temp_Id);
			rs = smt.executeQuery();
			int i = 0;
			while(rs.next()){
				if(sb.length() > 0) sb.append("\r\n");
				sb.append(i++).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}
	
	/**
	 * Every alias goes through checkKeyword first, and only aliases of the form "main.sub" whose
	 * main part maps to a code table in ObjectCache become UNION branches. Each result row with a
	 * non-blank XmlUrl is keyed by the URL's last path segment, so "/code/dept.xml" gives
	 * "dept.xml". Only the first row for each key writes an xml element and records the key in the
	 * caller's variables map, and keys already present in that map are skipped.
	 */
	public 	String makeAssisInputXml(ArrayList codeAlias,HashMap variables){
		StringBuffer sqlForUnion = new StringBuffer();
		ArrayList args = new ArrayList();
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer htmlBuf = new StringBuffer();
		StringBuffer unique = new StringBuffer();//用来判断是否已添加Table
		try{
			for(int i = 0; i < codeAlias.size(); i++){
				String alias = (String)codeAlias.get(i);
				net.gartania.engine.common.Tools.checkKeyword(alias);
				String mainAlias = null;
				int pos = alias.indexOf(".");
				if(pos != -1){
					mainAlias = alias.substring(0,pos);
					//如果在单位数字典中没有则不处理，如果在单位数字典中，那么就对应这个Table
					if(unique.indexOf(alias) == -1){
						String tableName = ObjectCache.getInstance().getCodeMainTable(mainAlias);
						if(tableName != null){
							if(sqlForUnion.length() > 0) sqlForUnion.append(" union ");
							// The table name comes from the cache and is concatenated, while the
							// two alias parts are bound as parameters.
							sqlForUnion.append("Select Alias,MainAlias,XmlUrl From ").append(tableName).append(" where MainAlias=? and Alias=?");
							args.add(mainAlias);
							args.add(alias.substring(pos+1));
							unique.append(mainAlias).append(",");
						}
					}
				}
			}			
			if(sqlForUnion.length() > 0){
				smt = conn.prepareStatement(sqlForUnion.toString());
				for(int i = 0; i < args.size(); i++) smt.setString(i+1,(String)args.get(i));
				rs = smt.executeQuery();
				while(rs.next()){
					String alias = rs.getString("Alias");
					String mainAlias = rs.getString("MainAlias");
					String strXmlUrl = rs.getString("XmlUrl");
					if(strXmlUrl == null || strXmlUrl.trim().equals("")) continue;
					
					int pos = strXmlUrl.lastIndexOf("/");
					String _codeAlias = null;
					if(pos != -1) _codeAlias = strXmlUrl.substring(pos+1);
					else _codeAlias = strXmlUrl;
					if(!variables.containsKey(_codeAlias)){
						variables.put(_codeAlias,strXmlUrl);
						htmlBuf.append("<xml id=\"Assias_").append(mainAlias).append('_').append(alias).append("\"")
							.append(" src=\"").append(strXmlUrl).append("\"></xml>\r\n");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return htmlBuf.toString();
	}
	
	/**
     * 根据不定长部件ID取出不定长部件固定列里的所有字段名
     * @param   int    list_Id  不定长部件ID
     * @return  HashMap   该不定长部件固定列所有字段Hashmap
     * @throws Exception   
     */
	public HashMap makeUnfixValidInputScript(int list_Id) throws Exception{
		Statement smt = null;
		ResultSet rs = null;
		String fieldAlias,fieldType;
		HashMap vs = new HashMap();
		try{
			smt = conn.createStatement();			
			String sql = "Select a.FieldAlias,b.FieldType,b.IsMayNull from ListitemDefine_sys a,UsertableField_sys b where a.Field_Id=b.Id and a.List_Id="+list_Id;
			rs = smt.executeQuery(sql);
			while(rs.next()){
				fieldAlias = rs.getString("FieldAlias");
				fieldType = rs.getString("FieldType");
				if(StringTools.isBlankStr(fieldAlias) || StringTools.isBlankStr(fieldType)) continue;
				// A repeated alias aborts the whole call instead of overwriting the earlier entry.
				if(vs.containsKey(fieldAlias)) throw new Exception("不定长部件引用的查询列表中包含重复字段");// FieldAlias 应唯一，此处仅作校验
				vs.put(fieldAlias,new String[]{fieldType,String.valueOf(rs.getInt("IsMayNull"))});
			}
			return vs;
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	//删除模板中Id为0的操作定义
	public void deleteTemplateAction(int temp_Id) throws Exception{
		// Removing the Id 0 row first means a following addTemplateEnterAction call leaves a
		// single Id 0 row for the template.
		String sql = "Delete From TemplateActionDefine_sys where Temp_Id="+temp_Id+" and Id=0";
		Statement smt = null;
		
		try{
			smt = conn.createStatement();
			smt.execute(sql);
		}finally{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * Inserts the template's entry action with Id 0 and Action_Type -1, storing enterClass in
	 * Class; failures propagate to the caller.
	 */
	public void addTemplateEnterAction(int tempId,String enterClass) throws Exception{
		String sql = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
		PreparedStatement ps = null;
		
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,tempId);
			ps.setInt(2,0);
			ps.setInt(3,-1);
			ps.setString(4,enterClass);
			ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
	}
}
