/*
 * Read-only template parser. generateHTML compiles components, then builds the header, body and
 * bottom, and stores their concatenation in parserHtmlContent. Building the header first runs
 * generateAssisInitScript, which attaches system-code selector events to text fields and queues
 * script includes into middleScript. compileVaraibales works as a registry so each script is added
 * at most once per parser. The body step rewrites template fields and, when the permit tag
 * appears, filters the result through HtmlPermission. Selections and constants come out as JSP
 * expressions, not live values.
 */
package net.zalrovia.templatedefine.eo;

import java.io.FileReader;
import java.io.FileWriter;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class ViewTemplateParser  extends A_TemplateParser{
	
	private static final String EDIT_TYPE_VIEW = "1";
	
	private static final long serialVersionUID = -1L;
	
	/**
	 * Collects script tags across calls and is never cleared; getMiddleHtml returns it.
	 */
	private StringBuffer middleScript = new StringBuffer();
	
	public String generateHTML(String contextPath) throws Exception {
		String strHeader = null;
		
		// The header step must run before the body because it sets field events and may replace
		// htmlBody.
		compileComponent();
		strHeader = getHtmlHeader(contextPath);
		// String.valueOf turns a null header into the text "null".
		parserHtmlContent = new StringBuilder(String.valueOf(strHeader))
			.append(getHtmlBody(contextPath)).append(getHtmlBottom(contextPath)).toString();
		return parserHtmlContent;
	}

	public void setEditType(int intType){
		// The argument is ignored, so the edit type is always view.
		editType = EDIT_TYPE_VIEW;
	}

	@Override
	public String getHtmlHeader(String contextPath) {

	    String strDynamicHeader = null;
		
	    generateAssisInitScript();
	    strDynamicHeader = getDynamicHeader(contextPath);
		
		String systemRequireScript = "";
	    // For language "en" this emits sinc/lang/scriptForView_en.js; a null, empty or zh_cn
	    // language gives sinc/scriptForView.js. The "queryJs" key keeps a second header call from
	    // adding it again.
	    if(!compileVaraibales.containsKey("queryJs")){
	    	String _language = Configuration.getInstance().getLanguage();
	    	String lang = "";
	    	String _langExt = "";
	    	if(_language!=null && !_language.equals("") && !_language.equals("zh_cn")){
	    		lang = "lang/";
	    		_langExt = new StringBuilder("_").append(_language).toString();
	    	}
			systemRequireScript = new StringBuilder("<script language=\"javascript\" src=\"sinc/")
				.append(lang).append("scriptForView").append(_langExt).append(".js\"></script>\r\n").toString();
			compileVaraibales.put("queryJs", "queryJs");
		}

		// A newline is added before the dynamic header only when it is non-blank.
		if(!strDynamicHeader.trim().equals(""))
			strDynamicHeader = new StringBuilder("\r\n").append(strDynamicHeader).toString();
		
		return new StringBuilder(String.valueOf(htmlHeader)).append(systemRequireScript).append(strDynamicHeader).toString();
	}

	public String getHtmlBody(String contentPath) {
		// Works on a copy of htmlBody. A field-processing error is printed, and the partly
		// rewritten content is still returned.
		StringBuffer theHtmlBody = new StringBuffer(htmlBody);
		
		//处理表单元素
		try{
			dowWithTemplateField(theHtmlBody);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		String htmlContent = theHtmlBody.toString();
		if(htmlContent.indexOf(PERMIT_TAG)!=-1)
			htmlContent = new HtmlPermission().getParseContent(htmlContent);
		
		return htmlContent;
	}
	
	/**
	 * For each file field used with method '1', finds its tag by ` name=X ` or ` name="X" ` and
	 * replaces that whole tag, from the preceding "<" to the next ">", with <%F_X%>. Only the
	 * first match is replaced, and a trailing space is required, so `name="doc">` is not matched.
	 */
	protected void doWithUpLoad(StringBuffer content){
		int pos1 = 0;
		int pos2 = 0;
		for(int i=0; i<fileLength(); i++){
			TemplateField field = getFileField(i);
			if(field.getUseMethod() == '1'){
				pos1 = content.indexOf(new StringBuilder(" name=").append(field.getFormCtrlName()).append(" ").toString());
				if(pos1 == -1)
					pos1 = content.indexOf(new StringBuilder(" name=\"").append(field.getFormCtrlName()).append("\" ").toString());
				if(pos1 != -1){
					pos2 = content.indexOf(">", pos1);
					// The tag start is found only after the end is taken, because lastIndexOf
					// searches backward from the name.
					pos1 = content.lastIndexOf("<", pos1);
				}
				
				if(pos1 != -1 && pos2>pos1){
					content.delete(pos1, pos2+1);
					content.insert(pos1, new StringBuilder("<%F_").append(field.getFormCtrlName()).append("%>").toString());
				}
			}	
		}
	}
	
	private static void testSingle() throws Exception{
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char _chs[] = new char[8196];
		FileReader r = new FileReader("d:\\1.txt");
		while((len=r.read(_chs))!=-1){
			buf.append(_chs, 0, len);
		}
		r.close();
		
		System.out.println(buf.substring(0, getEndPosition(buf, 8, null)[0]));
		
	}

	/**
	 * In view mode every field's value is retrieved.
	 */
	protected boolean isRetriveElementValue(TemplateField field) {
		return true;
	}
	
	/**
	 * 为系统代码文本域设置事件脚本，并登记需要引入的脚本文件
	 */
	private String generateAssisInitScript() {
		TemplateField itemField = null;
		StringBuffer strScript = new StringBuffer("");
		boolean isIncCalendarJs = false;
		StringBuffer content = new StringBuffer(htmlBody);

		for (int i = 0; i < length(); i++) {
			itemField = get(i);

			//增加系统代码处理显示文本单元，针对视图进行处理
			if ( itemField.getFormCtrlType().equals("text") && !itemField.getAssisAlias().equals("")){
				String strEventString = null;
				boolean isInsert = true;
				if (itemField.isSystemCode()){
					if ((itemField.getFormCtrlType().equals("text")) || (itemField.getFormCtrlType().equals("textarea"))){
						// Takes the text after the first dot: "code.gender" gives "gender". With
						// no dot, -1+1=0 keeps the whole alias.
						String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".") + 1);
						Object[] selector = new SystemCodeParser().getSystemCodeSelector(alias,new StringBuilder("document.getElementById('")
								.append(itemField.getFormCtrlName()).append("')").toString());
						strEventString = (String)selector[1];
						// selector[0] picks insert mode 2 (true) or 1, and selector[1] is the
						// event script.
						isInsert = ((Boolean)selector[0]).booleanValue();

						isIncCalendarJs = true;
					}
				}
				
				// Fields that are not system codes get no event.
				if (strEventString == null)
					continue;
				itemField.setInsertEvent(isInsert?2:1);
				itemField.setEventString(strEventString);
			}
		}
		
		if(htmlBody.indexOf("_doPrint()")!=-1 && !compileVaraibales.containsKey("_pageprint_")){
			middleScript.append("<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n");
			compileVaraibales.put("_pageprint_", "_pageprint_");
		}
		// If the header or body already includes calendar.js, the key is registered and the flag
		// cleared, so the script is not added twice.
		if ((htmlHeader.indexOf("sinc/calendar.js")!=-1 || htmlHeader.indexOf("sysplat/js/calendar.js")!=-1
				|| htmlBody.indexOf("sinc/calendar.js")!=-1 || htmlBody.indexOf("sysplat/js/calendar.js")!=-1)){
			isIncCalendarJs = false;
			compileVaraibales.put("calendar_javascript", "calendar_javascript");
		}
			
		if (isIncCalendarJs && !compileVaraibales.containsKey("calendar_javascript")){
			middleScript.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
			compileVaraibales.put("calendar_javascript", "calendar_javascript");
		}
		
		if (htmlBody.length()!=content.length()){
			htmlBody = content.toString();
		}

		return strScript.toString();
	}
	protected String getMiddleHtml(){
		return middleScript.toString();
	}

	@Override
	protected String doViewSelection(TemplateField field, boolean isNotHavingOption) {
		// A blank alias yields nothing. For a code item with alias "sys.dept", control "dept" and
		// options present, the result is "<%=A_1sys_dept$F_dept_apd%>".
		if(StringTools.isBlankStr(field.getAssisAlias()))
			return "";

		StringBuffer scriptTag = new StringBuffer();
		scriptTag.append("<%=A_").append(field.isCodeItem()?"1":"0").append(field.getAssisAlias().replace('.','_'));
		scriptTag.append("$F_").append(field.getFormCtrlName());
		if(!isNotHavingOption)
			scriptTag.append("_apd");
		scriptTag.append("%>");
		
		return scriptTag.toString();
	}

	@Override
	protected String doWithConstantValue(String value, TemplateField field) {
		// The checks run in order. An integer field with add-field id 0 keeps "5" bare, a field
		// with an add-field id or a blank value is returned unchanged, and anything else is
		// quoted, so abc becomes "abc".
		if(field.getAddField_Id()==0 && field.getFieldType().toLowerCase().indexOf("int")!=-1)
			return value;
		
		if(field.getAddField_Id()>0 || StringTools.isBlankStr(value))
			return value;
		
		return new StringBuilder("\"").append(value).append("\"").toString();
	}
	
	/**
	 * Runs the field rewrite over text read from one file and writes the result to another.
	 */
	public static void main(String[] args) throws Exception{
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char _chs[] = new char[8196];
		FileReader r = new FileReader("d:\\2.txt");
		while((len=r.read(_chs))!=-1){
			buf.append(_chs, 0, len);
		}
		r.close();
		
		new ViewTemplateParser().dowWithTemplateField(buf);
		
		FileWriter w = new FileWriter("d:\\4.txt");
		w.write(buf.toString());
		w.close();
	}
}
