/*
 * Publishing control that, at compile time, writes hidden inputs carrying its system-field and
 * column-field ids plus an empty toolkit_id input, and allows only one such control per template.
 * At render time doView stores the request, and getTailHtml then fills toolkit_id in the browser
 * from the request's tkId parameter, so getTailHtml relies on doView having run first. The ids
 * come from integer attributes and stay -1 when absent or not integers.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 *
 * <p>Title: 业务新闻发布控件</p>
 *
 */
public class PublishComponent extends BaseComponent implements I_Compile {
    private int sysFieldId = -1;
    private int itemField = -1;
    /**
     * Kept from doView for getTailHtml; null until doView runs.
     */
    private HttpServletRequest request = null;
    
    public PublishComponent() {
        super();
    }
    
    protected void doInitAttribute(String attrs) throws Exception {
        //sys_field类型
        String _sysFieldId = getAttribute("sysFieldId");
        if (StringTools.isInteger(_sysFieldId))
   	 sysFieldId = Integer.parseInt(_sysFieldId);
    	
        //业务表单中的字段标识
        String _itemField = getAttribute("itemField");
        if (StringTools.isInteger(_itemField))
   	 itemField = Integer.parseInt(_itemField);
  }
    
    public int getSysFieldId() {
		return sysFieldId;
	}

	public int getItemField() {
		return itemField;
	}
	
    public String doView(ServletContext application, HttpServletRequest request,
                         HttpServletResponse response) throws Exception {
    	this.request = request;
		return "";
    }

    public void doPost(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {

    }

    public String getValidScriptCode() {
    	return "";
    }

    public String getOtherScriptCode() {
    	return "";
    }
    
    public String getTailHtml()
    {
    	// Script assigning tkId to the toolkit_id input; with no tkId parameter, the value
    	// assigned is the literal null.
    	return "<script language=\"JavaScript\">\r\n<!--\r\n" + 
    	"  document.all[\"toolkit_id\"].value = " +
    	toScriptValue(request.getParameter("tkId")) +
    	"\r\n//-->\r\n" +
    	"</script>";
    }

    private static String toScriptValue(String s)
    {
    	if (s == null)
    		return "null";
    	StringBuffer buf = new StringBuffer("\"");
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
    				|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ',')
    			buf.append(c);
    		else
    			buf.append(String.format("\\u%04x", (int) c));
    	}
    	return buf.append("\"").toString();
    }

    public String getValidJavaScript(HashMap components) throws Exception {
        return "";
    }
    
    /**
     * Encoding type reported for the form; 0 unless set through the setter.
     */
    private int formEncodingType = 0;
    
    public int getFormEncodingType() {
    	return formEncodingType;
    }

    public void setFormEncodingType(int formEncodingType) {
		this.formEncodingType = formEncodingType;
	}
    
    public String getCompileTopHtml(HashMap components) throws Exception {
    	return "";
    }
    
    public FileUpLoad getFileUpload()
    {
   	return this.fileUpload;
    }
    
    public String getFormElements(HashMap components) throws Exception {
        // The components map records "issue" after the first success, so a second publishing
        // control in the template throws. Both ids must be set before any markup is produced.
        if(!components.containsKey("issue")) 
        {
        	if(sysFieldId == -1) 
        	{
        		throw new Exception("未定义查询字段对应的系统字段");
        	}
        	
        	if(itemField == -1)
        	{
        		throw new Exception("未定义查询字段对应的栏目字段");
        	}
        	
            StringBuffer buf = new StringBuffer();
            buf.append("<input type=\"hidden\" name=\"").append("system_FieldId").
            append("\" value=\"").
            append(sysFieldId).
            append("\">\r\n");            
            buf.append("<input type=\"hidden\" name=\"").append("item_FieldId").
            append("\" value=\"").
            append(itemField).
            append("\">");            
            
            //隐藏域
            buf.append("<input type=\"hidden\" name=\"").append("toolkit_id").
            append("\" id=\"").
            append("toolkit_id").
            append("\">");            
            components.put("issue", "issue");
            return buf.toString();
        }
        else
            throw new Exception("当前模板最多只能定义一个静态发布部件");
    }

    public String getCompileTailHtml(HashMap components) throws Exception {
        return "";
    }

    public String getCompileAlertMessage() {
        return null;
    }
}
