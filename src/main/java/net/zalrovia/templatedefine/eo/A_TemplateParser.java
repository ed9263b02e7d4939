/*
 * Turns an HTML form template into server-page markup and client-side JavaScript for one template
 * entity. Callers register field definitions with add, give the raw page to setHtmlContent, which
 * splits it into header, body and bottom at the body tags, and give component definitions to
 * setComponentDefine; generateHTML and the other abstract hooks are left to subclasses.
 * dowWithTemplateField rewrites each data-bound form element in a buffer into markup carrying
 * value and permission directives, then doWithPermission turns permit blocks into conditional
 * sections. getDynamicHeader builds the include, validation and binding scripts through one cached
 * DynamicHeader, and getHtmlBottom appends a setStatus function compiled from the FD[...]
 * formulas. The fields, itemFields, fieldPermission and alertMessage state is shared by all of
 * these steps.
 */
package net.zalrovia.templatedefine.eo;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.gartania.engine.common.ComponentParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.Configuration;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

/**
 * 用于模板解析的类
 */
public abstract class A_TemplateParser implements Serializable
{
	/**
	 * Read once when the class is loaded; getDynamicHeader uses it to pick localized script paths,
	 * so a later configuration change does not reach any parser.
	 */
	private static String _language = Configuration.getInstance().getLanguage();
	
	/**
	 * Only textarea, select and span are searched to their closing tag in dowWithTemplateField;
	 * other bound elements end at the first unquoted '>' after the attribute.
	 */
	protected static final String FIXED_ELEMENT_TEXTAREA = "textarea";
	protected static final String FIXED_ELEMENT_SELECT = "select";
	protected static final String FIXED_ELEMENT_SPAN = "span";
	
	protected static final String INPUT_ELEMENT = "input";
	
	//操作权限标记
	protected static final String PERMIT_TAG = "permit";
	
    /**
     * 数据操作类型：添加
     */
	public static final String EDIT_TYPE_ADD = "0";
	
	/**
	 * 数据操作类型：修改
	 */
	public static final String EDIT_TYPE_UPDATE = "1";
	
	/**
	 * 数据操作类型：删除
	 */
	public static final String EDIT_TYPE_DELETE = "2";
	
	public static final String BINDSTRING = "@#@@#@";
	
	public static final String INIT_IMG_JSP_URL = "getimagejs.jsp";
	
	/**
	 * When false, getDynamicHeader emits only the binding XML and the assist-input data, leaving
	 * out the script includes, the middle HTML and the validInput function.
	 */
	protected boolean single = true;
	
	public HashMap getCompileVaraibales()
	{
		return compileVaraibales;
	}
	
	public String getParserHtmlContent() 
	{
		return parserHtmlContent;
	}

	public void setSingle(boolean single)
	{
		this.single = single;
	}

	protected static final String VALID_FUNCTION_NAME = "validInput";
	
	protected StringBuffer functionScript = new StringBuffer();
	
	//实体ID
	protected int temp_Id;	
	
	//实体名称
	protected String templateName = "";
	
	//字段列表
	protected Vector fields = new Vector();
	
	//二进制字段
	protected Vector bolbFields = new Vector();
	
	//放置所有字段的hashtable
	protected Hashtable itemFields = new Hashtable();
	
	//放置所有组件的hashtable
	protected Hashtable components = new Hashtable();
	
    //html 模板主体部分
	protected String htmlBody = "";

	//数据取得规则
	protected String dataRetrRule = "";
	
	//增加数据取得规则
	protected String addDataRetrRule = "";
	
	//html 模板头部分
	protected String htmlHeader = "";
	
	//html 模板尾部分
	protected String htmlBottom = "";
	
	//权限控制标识
	protected char accessMethod = ' ';
	
	//模板访问参数
	protected String accessCondition = "";
	
	//查询串
	protected String queryString = "";
	
	//默认的编辑标识
	protected String editType = EDIT_TYPE_ADD;
	
	//是否有附件字段
	protected boolean isUpload = false;
	
    /**
     * Makes the generated validation scripts report errors through showAlert instead of alert.
     */
    protected boolean mobileTemplate = false;
	
	//解析后的HTML内容
	protected String parserHtmlContent = null;
	
	//动态头信息类
	protected DynamicHeader dynamicHeader = null;
	
	//表单提交的目标ID
	protected String submitTarget;
	
	//编辑公式
	protected String formular = "";
	
	/**
	 * Raw text last given to setComponentDefine; a non-blank value makes validInput also call
	 * other_ValidForSetting.
	 */
	private String componentDefine;
	
	protected String inputParameter;
	
	private String appName;
	private String roleId;
	private boolean isNeedLogin;
	private String variableDefine;
	
	/**
	 * Counts non-file fields with a non-blank addFieldAlias; a positive count lets add mode load
	 * binding data from getresultforadd.jsp.
	 */
	private int addFieldCount = 0;

	/**
	 * Maps a form control name to its PermissionBean; when the map is null or has no entry for a
	 * name, getCustomHtml writes that element without permission conditions.
	 */
	HashMap fieldPermission = null;
	
	/**
	 * Starts from the configuration; when false, getDynamicHeader emits no binding XML at all.
	 */
	protected boolean isDataBinding = Configuration.getInstance().isDataBind();
	
	/**
	 * Holds values shared with compilation: setTemp_Id stores "tempId", and getDynamicHeader
	 * stores "_pageprint_" so the print script is included at most once per parser.
	 */
	protected HashMap compileVaraibales = new HashMap();
	
	/**
	 * Null until compileComponent runs; it is what getComplieComponent returns.
	 */
	protected ComplieComponent cm = null;

    private String enterAction = null;
	
	protected A_TemplateParser()
	{
		
	}
	
	/**
	 * Stores the three parts as given, without the null-to-empty replacement that setHtmlHeader
	 * and setHtmlBottom apply.
	 */
	protected A_TemplateParser(String htmlHeader, String htmlBody, String htmlBottom)
	{
		this.htmlHeader = htmlHeader;
		this.htmlBody = htmlBody;
		this.htmlBottom = htmlBottom;
	}
	
	//由子类实现该函数，实现特殊的工作
	public abstract String generateHTML(String contextPath) throws Exception;
	
	/**
	 * 编译组件
	 */
	protected void compileComponent() throws Exception
	{
		// Each call replaces the previous instance, built around this parser.
		cm = new ComplieComponent(this);
	}
    

    
	/**
	 * 获取所有字段个数
	 */
	public int length()
	{
		// Counts only non-file fields; file fields are counted by fileLength. A control name added
		// twice is counted twice here, while getFieldByName returns only the later field.
		return fields.size();
	}

	/**
	 * 获取html body
	 */
	public String getHtmlBody()
	{
		return htmlBody;
	}
	
	public String getEditType()
	{
		return editType;
	}

	/**
	 * 设置html body 部分
	 * @param htmlBody java.lang.String
	 */
	protected void setHtmlBody(String htmlBody)
	{
		this.htmlBody = htmlBody;
	}
	

	
	/**
	 * 增加组件
	 */
	private void addComponent(ComponentData component)
	{
		// Components without an HTML element name are dropped, and since the table is keyed by
		// that name, a later component with the same element replaces the earlier one.
		if (component.getHtmlElement() != null && !component.getHtmlElement().equals(""))
		components.put(component.getHtmlElement(), component);		
	}
	
	/**
	 * 获取组件个数
	 */
	public int getComponentSize()
	{
		return components.size();
	}
	
	/**
	 * 获取所有组件名
	 */
	public Enumeration getComponentNames()
	{
		return components.keys();
	}

	/**
	 * 通过key值获取组件
	 */
	public ComponentData getComponent(String name)
	{
		return (ComponentData)components.get(name);
	}
	
	/**
	 * Full template last accepted by setHtmlContent, kept unsplit for getOriginalHTML.
	 */
	private String htmlContent = null;

	/**
	 * 输出原始的HTML内容
	 */
	public String getOriginalHTML()
	{
		return this.htmlContent;
	}

	public void setHtmlContent(String htmlContent)
	{
		int bodyStart = -1;
		int bodyEnd = -1;
		
		// Null or blank input leaves the stored original and all three parts unchanged.
		if (htmlContent == null || htmlContent.trim().equals(""))
		{
			return;
		}
		this.htmlContent = htmlContent;
		
		// The search runs on a lowercase copy, so "<BODY" is found as well; the first opening tag
		// and the last closing tag are used.
		bodyStart = htmlContent.toLowerCase().indexOf("<body");
		if (bodyStart < 0)
		{
			// A missing tag only prints a message: the original is already stored, but header,
			// body and bottom keep their earlier values.
			System.out.println("模板中缺少HTML的<body标记");
			return;
		}
		
		bodyEnd = htmlContent.toLowerCase().lastIndexOf("</body>");
		if (bodyEnd < 0)
		{
			System.out.println("模板中缺少HTML的</body>标记");
			return;
		}
		
		// The +7 is the length of "</body>", so the closing tag stays in the body. Example:
		// "<html><body>x</body></html>" gives bodyStart 6 and bodyEnd 13, so the header is
		// "<html>", the body is "<body>x</body>" and the bottom is "</html>".
		setHtmlHeader(htmlContent.substring(0, bodyStart));
		setHtmlBody(htmlContent.substring(bodyStart, bodyEnd + 7));
		setHtmlBottom(htmlContent.substring(bodyEnd + 7));
	}
	
	/**
	 * 获取 html tail
	 */
	public String getHtmlBottom(String contextPath)
	{
	    // contextPath is not used; the formula script is rebuilt from the current formula on every
	    // call and placed after the stored bottom.
	    return htmlBottom + generateItemFormular();
	}
	
	/**
	 * 设置 html tail
	 * @param htmlBottom java.lang.String
	 */
	protected void setHtmlBottom(String htmlBottom)
	{
		if (htmlBottom == null)
		{
			this.htmlBottom = "";
		}
		else
		{
			this.htmlBottom = htmlBottom;
		}
	}
	
	/**
	 *获取数据取得规则
	 */
	public String getDataRetrRule()
	{
		return dataRetrRule;
	}

	/**
	 *设置数据取得规则
	 */
	public void setDataRetrRule(String dataRetrRule)
	{
		this.dataRetrRule = dataRetrRule;
	}
	
	/**
	 * 添加字段
	 */
	public void add(TemplateField aField)
	{
		// File controls go only to bolbFields, never to itemFields or fields, so getFieldByName
		// reaches them by a linear scan; isUpload turns on once any file field has use method '2'
		// and stays on.
		if(aField.getFormCtrlType().equals("file"))
		{
			this.bolbFields.add(aField);
			
			//检查是否有文件类型的字段
			if (!isUpload && aField.getUseMethod() == '2')
			{
				isUpload = true;
			}
		} 
		else
		{
			// Counted for getDynamicHeader, which binds add-mode data only when this count is
			// above zero.
			if (aField.getAddFieldAlias() != null && aField.getAddFieldAlias().trim().length() > 0)
			{
				addFieldCount++;
			}
			// Hashtable rejects a null key, so a non-file field needs a control name; a repeated
			// name replaces the map entry, while fields keeps both entries.
			this.itemFields.put(aField.getFormCtrlName(), aField);
			this.fields.add(aField);
		}
	}
	
	/**
	 * 获取文件字段个数
	 */
	public int fileLength()
	{
		return bolbFields.size();
	}
	
	/**
	 * 根据索引号获取文件字段
	 */
	public TemplateField getFileField(int index)
	{
		return (TemplateField) this.bolbFields.get(index);
	}
	
	/**
	 * 通过名字获取文件字段
	 */
	public TemplateField getFileFieldByName(String formCtrlName)
	{
		for (int i = 0; i < this.bolbFields.size(); i++)
		{
			// Returns the first file field with that control name, or null when none matches.
			if (((TemplateField) this.bolbFields.get(i)).getFormCtrlName().equals(formCtrlName))
			{
				return (TemplateField) this.bolbFields.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * 根据索引号获取字段
	 */
	public TemplateField get(int index)
	{
		return (TemplateField) this.fields.get(index);
	}
	
	/**
	 * 通过名字获取字段
	 */
	public TemplateField getFieldByName(String formCtrlName)
	{
		// Ordinary fields are checked first, so a file field never shadows a non-file field with
		// the same name.
		TemplateField field = (TemplateField)this.itemFields.get(formCtrlName);
		if (field != null)
		{
			return field;
		}
		return getFileFieldByName(formCtrlName);
	}

	/**
	 * 获取实体ID
	 */
	public int getTemp_Id()
	{
		return temp_Id;
	}

	/**
	 * 设置实体ID
	 * @param temp_Id int
	 */
	public void setTemp_Id(int temp_Id)
	{
		this.temp_Id = temp_Id;
		// Also recorded under "tempId" in compileVaraibales, boxed as an Integer.
		compileVaraibales.put("tempId", new Integer(this.temp_Id));
	}

	/**
	 *获取实体名称
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 *设置实体名称
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}
	
	/**
	 *获取权限控制的方法
	 */
	public char getAccessMethod()
	{
		return accessMethod;
	}

	/**
	 *设置权限控制方法
	 */
	public void setAccessMethod(String accessMethod)
	{
		// Only the first character is kept; an empty string throws StringIndexOutOfBoundsException
		// and null throws NullPointerException.
		this.accessMethod = accessMethod.charAt(0);
	}
	
	/**
	 * 获取html Head
	 */
	public String getHtmlHeader(String contextPath)
	{
		// contextPath is ignored here.
		return htmlHeader;
	}

	/**
	 * 设置 html head
	 * @param htmlHeader java.lang.String
	 */
	protected void setHtmlHeader(String htmlHeader)
	{
		if (htmlHeader == null)
		{
			this.htmlHeader = "";
		}
		else
		{
			this.htmlHeader = htmlHeader;
		}
	}

	/**
	 *获取模板访问参数
	 */
	public String getAccessConditon()
	{
		return accessCondition;
	}
	
	public abstract void setEditType(int type);
	
	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}
	
	/**
	 *设置模板访问参数
	 */
	public void setAccessCondition(String accessCondition)
	{
		this.accessCondition = accessCondition == null ? "" : accessCondition;
	}
	
	/** 
	 *获取公式
	 */
	public String getFormular()
	{
		return formular;
	}

	/** 
	 *设置公式
	 */
	public void setFormular(String formular)
	{
		this.formular = formular == null ? "" : formular;
	}
	
	//把原来的html中表头上面的内容加到头里去
	protected abstract String getMiddleHtml();
	
	//获取头或尾中必须的动态脚本
	protected String getDynamicHeader(String contextPath)
	{
		String systemRequireScript = "";
		String validInputScript = "";
		
		//权限条件
		String strQueryString = "";
		String getResultXmlUrl = "";
		
		// The same query string suffix is appended to whichever binding URL is chosen below.
		if (queryString != null && !queryString.equals(""))
		{
			strQueryString = "&querystring=" + queryString;
		}
		
		//生成绑定数据脚本
		if (length() > 0 && isDataBinding)
		{
			// Binding XML needs at least one non-file field and data binding on: update mode
			// always loads getresult.jsp, add mode loads getresultforadd.jsp only when an add
			// alias exists, and delete mode gets none. Example: temp_Id 12 and queryString "a=1"
			// in update mode give <xml id ="bind_12"
			// src="getresult.jsp?temp_Id=12&querystring=a=1"></xml>.
			if (editType.equals(EDIT_TYPE_UPDATE))
			{
				getResultXmlUrl = "<xml id =\"bind_" + temp_Id + "\" src=\"" 
				+ "getresult.jsp?"
				+ "temp_Id=" + temp_Id 
				+ strQueryString 
				+ "\"></xml>\r\n";
			}
			//添加时需要绑定addFieldAlias中配置的字段
			else if (editType.equals(EDIT_TYPE_ADD) && addFieldCount > 0)
			{
				getResultXmlUrl = "<xml id =\"bind_" + temp_Id + "\" src=\"" 
				+ "getresultforadd.jsp?"
				+ "temp_Id=" + temp_Id 
				+ strQueryString 
				+ "\"></xml>\r\n";
			}
		}
		
		// With access method 'v' only the middle HTML is returned, so the binding XML just built
		// is discarded and no DynamicHeader is created.
		if (accessMethod == 'v')
		{
			return getMiddleHtml();
		}
		
		// Created on first use with that call's contextPath and reused afterwards, also by
		// getValidScript, so later contextPath values have no effect.
		if (dynamicHeader == null)
		{
		    dynamicHeader = new DynamicHeader(temp_Id, contextPath, this);
		}

		// When single is true, the output order is includes, middle HTML, validInput function,
		// binding XML, then assist data.
		if(single)
		{
			//对于页面上所有的元素进行有效性检查
			validInputScript = dynamicHeader.getInputValidScript();
			// validInput runs the per-element checks, then the page's other_Valid if one is
			// defined, where a false result or an exception returns false after an alert, then the
			// component check, and finally returns true.
			String jsAlert = this.isMobileTemplate() ? "showAlert" : "alert";
			validInputScript = "<script language=\"javascript\">\r\n<!--\r\n"
				+ dynamicHeader.getUserDefineFunction()
				+ "function "+VALID_FUNCTION_NAME+"("+"mv_"+")" + "\r\n{\r\n" 
				+ validInputScript  
				+ "    try\r\n    {\r\n        if(typeof("+"other_Valid"+") == \"function\" && !"+"other_Valid"+"()) return false;\r\n    }\r\n    catch(e){"
				+ jsAlert+"(\""+"other_Valid"+" error:\" + e);return false}\r\n" 				
				+ getOtherValidFunction()
				+ "    return true;\r\n}\r\n"
				+ "//-->\r\n</script>\r\n";
		}
		
		if (single)
		{
			String lang = "",_langExt="";
			// Any configured language other than zh_cn switches to localized files; for example a
			// language "en" loads sinc/lang/inputassistance_en.js and sinc/lang/validInput_en.js.
			if(_language!=null && !_language.equals("") && !_language.equals("zh_cn"))
			{
				lang = "lang/";
				_langExt = "_"+_language;
			}
			//加载js文件
			systemRequireScript = "<script language=\"javascript\" src=\"sinc/"+lang+"inputassistance"+_langExt+".js\"></script>\r\n"
					+ "<script language=\"JavaScript\" src=\"sinc/"+lang+VALID_FUNCTION_NAME+_langExt+".js\"></script>\r\n"
					//加载配置的js
					+ dynamicHeader.getUserIncludeScript();
			
			// The print script is added only when the body calls _doPrint(), and the flag in
			// compileVaraibales keeps it from being added again on later calls.
			if(htmlBody.indexOf("_doPrint()")!=-1 && !compileVaraibales.containsKey("_pageprint_"))
			{
			    systemRequireScript += "<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n";
			    compileVaraibales.put("_pageprint_", "_pageprint_");
			}
		}
		
		//对于页面上所有的元素进行协助录入方式设置,并把结果放在头部定义中。
		return single ? (systemRequireScript + getMiddleHtml() + validInputScript + getResultXmlUrl + dynamicHeader.getAssisInputData())
				: (getResultXmlUrl + dynamicHeader.getAssisInputData());
	}
	
	protected String getOtherValidFunction()
	{
		// Only when component definitions were set; the snippet is placed inside validInput just
		// before its final return true.
		if(!StringTools.isBlankStr(componentDefine))
		{
			String jsAlert = this.isMobileTemplate() ? "showAlert" : "alert";
			return "    try\r\n    {\r\n"
					+ "        if(typeof(other_ValidForSetting) == \"function\" && !other_ValidForSetting()) return false;\r\n    }\r\n    catch(e)"
					+"{"+jsAlert+"(\""+ "other_ValidForSetting"
					+ " error:\" + e);return false;}\r\n";
		}
		return "";
	}

	/**
	 * 输出客户端验证脚本
	 */
	public String getValidScript(String contextPath)
	{
	    // Shares the cached DynamicHeader with getDynamicHeader and returns only the per-element
	    // checks, without the function wrapper.
	    if (dynamicHeader == null)
		{
		    dynamicHeader = new DynamicHeader(temp_Id, contextPath, this);
		}

		return dynamicHeader.getInputValidScript();
	}

	/**
	 *设置增加数据取得规则
	 */
	public void setAddDataRetrRule(String addDataRetrRule)
	{
		if (addDataRetrRule == null)
		{
			this.addDataRetrRule = "";
		}
		else
		{
			this.addDataRetrRule = addDataRetrRule;
		}
	}

    public void setMobileTemplate(int mobile)
    {
        // Only 1 turns the flag on; any other value leaves it as it was, so this cannot reset it
        // to false.
        if (mobile == 1)
        {
            mobileTemplate = true;
        }
    }

    public boolean isMobileTemplate()
    {
        return mobileTemplate;
    }

	public String getSubmitTarget()
	{
		return submitTarget;
	}

	public void setSubmitTarget(String submitTarget)
	{
		this.submitTarget = submitTarget == null ? "" : submitTarget;
	}

	/**
	 * 描述：如果存在图片字段，处理下载
	 */
	protected String generateImage(String contextPath)
	{
		String chgImgScript = "";					//生成显示图片脚本
		String initImgScriptUrl = "";					//生成用来改变Img字段中的src属性的脚本 
		String formCtrlName = "";
	    
		String strOperateScript = "<SCRIPT LANGUAGE=\"JavaScript\" src=\"sinc/picButtonScript.js\">\r\n</SCRIPT>";

		// One block of script per file field, so no file fields give an empty result.
		for (int i = 0; i < fileLength(); i++)
		{
			formCtrlName = getFileField(i).getFormCtrlName();
			
			// Quotes are written as \\\" because these links end up inside a JavaScript string
			// that is itself placed in an outerHTML string.
			String picButton = "<a title=\\\"前进\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picForward('" + formCtrlName + "')\\\">→</a>&nbsp;&nbsp;"
			+ "<a title=\\\"后退\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picBackward('" + formCtrlName + "')\\\">←</a>"; 
			
			//把取得图片的标记加入
			initImgScriptUrl = "\"<SCR\"+\"IPT LANGUAGE=\\\"JavaScript\\\" src=\\\"" 
					+ INIT_IMG_JSP_URL 
					+ "?querystring=" + queryString 
					+ "&fieldalias=" + getFileField(i).getFieldAlias() 
					+ "&imageid=" + formCtrlName + "\\\">\\r"
					+ "\\n</SCR\"+\"IPT>\"";

			// Only elements whose fType property is "image" are swapped for a table holding an img
			// and the forward and backward links.
			chgImgScript += "if(document.all[\"" + formCtrlName + "\"].fType == \"image\")\r\n{\r\n";
			
			//加入显示头标记
			chgImgScript += "    document.all[\"" + formCtrlName + "\"].outerHTML = \"<table "
			+ "cellpadding=0 "
			+ "cellspacing=0"
			+ " id=\\\"tab_" + formCtrlName + "\\\">" 
			+ "<tr><td align=\\\"center\\\">" 
			+ "<img src=\\\"\\\""
			+" id=\\\""+formCtrlName+"\\\""
			+ getFileField(i).getDisplayStyle().replaceAll("\"", "") 
			+ ">" 
			+ "<br>" 
			+ picButton
			+ "</td></tr>" 
			+ "</table>\";\r\n";
			
			//替换图片字段
			chgImgScript += "    document.write(" + initImgScriptUrl + ");\r\n";
			
			chgImgScript += "}\r\n";
		}
		
		// Wrapped in a script block and preceded by the picture-button include only when some file
		// field produced code.
		if (chgImgScript.length() > 0)
		{
			chgImgScript = "\r\n" + strOperateScript + "\r\n<Script language=\"JavaScript\">\r\n" 
			+ "<!--\r\n"
			+ chgImgScript 
			+ "//-->\r\n</Script>\r\n";
		}
		
		return chgImgScript;
	}
	
	protected abstract void doWithUpLoad(StringBuffer content);
	
	/**
	 * 产生自动对应的函数
	 * @return
	 */
	protected String generateItemFormular()
	{
		TemplateField theField = null;//用于获取目标域元素
		String[] arrFormular = null;	//所有公式
		StringBuffer formularBuf = new StringBuffer();	//最后生成的公式
		String fdElement = "";	//目标域元素
		String fdFormular = "";	//域的公式
		String interpretation = "";	//解释后的公式
		int pos = 0;
		
		// A blank formula gives an empty string, so getHtmlBottom then adds nothing.
		if (getFormular().trim().equals(""))
		{
		    return "";
		}
		
		// Removing carriage returns lets splitting on "\n" work for CRLF and LF text alike; this
		// also rewrites the stored formula.
		formular = formular.replaceAll("\r","");
		arrFormular = getFormular().split("\n");
		
		//处理每个域
		for (int i = 0; i < arrFormular.length; i++)
		{
		    // Lines without '=' are skipped; only the first '=' separates target from expression.
		    pos = arrFormular[i].indexOf("=");		    
		    if (pos == -1)
		    {
		        continue;
		    }

			fdElement = arrFormular[i].substring(0 ,pos).trim();
		    // The target must be written as FD[name]; lines like "x=FD[a]" are ignored.
		    if (!fdElement.startsWith("FD[") || !fdElement.endsWith("]"))
		    {
		        continue;
		    }
		    
		    //提取域名称(FD[])
		    fdElement = fdElement.substring(3 ,fdElement.length() - 1);
		    
		    //如果域名在表单中不存在，或者域类型不适用，跳出
		    if (((theField = getFieldByName(fdElement)) == null)
		    || (!theField.getFormCtrlType().equals("hidden") 
					  	   && !theField.getFormCtrlType().equals("text")
					  	   && !theField.getFormCtrlType().equals("textarea"))
		    || (!theField.isCodeItem() && theField.getFormCtrlType().equals("checkbox"))
			|| (!theField.isCodeItem() && theField.getFormCtrlType().equals("radio")))
		    {
		        // Targets that are unknown or are not hidden, text or textarea controls are
		        // skipped without a message.
		        continue;
		    }
		    
		    //提取公式处理的部分
		    fdFormular = arrFormular[i].substring(pos + 1);
		    
		    // Example: "FD[total]=FD[a]+FD[b]" with text fields a and b gives
		    // "toFloat(document.all['a'].value)+toFloat(document.all['b'].value)", attached to
		    // total through setExpression on value.
		    interpretation = getRightFormular(fdFormular, 0);	//解释公式
		    
		    //生成公式
		    if (!interpretation.equals(""))
		    {
			    if (theField.getFormCtrlType().equals(""))
				{
					if (formularBuf.length() > 0)
					{
						formularBuf.append("\r\n");
					}
					formularBuf.append("    document.all[\"" + fdElement + "\"].setExpression(\"innerText\",\"" + interpretation + "\");\r\n");		  
				    formularBuf.append("    strTempValue = document.all[\"" + fdElement + "\"].innerText;\r\n");
				    formularBuf.append("    document.all[\"" + fdElement + "\"].dataFld = \"\");\r\n");
				    formularBuf.append("    document.all[\"" + fdElement + "\"].innerText = strTempValue;");
				} 
				else
				{
					if (formularBuf.length() > 0)
					{
						formularBuf.append("\r\n");
					}
				    // The current value is read before the expression is attached and written back
				    // after the element's dataFld is cleared.
				    formularBuf.append("    strTempValue = document.all[\"" + fdElement + "\"].value;\r\n");
				    formularBuf.append("    document.all[\"" + fdElement + "\"].setExpression(\"value\",\"" + interpretation + "\");\r\n");
				    formularBuf.append("    document.all[\"" + fdElement + "\"].dataFld = \"\";\r\n");
				    formularBuf.append("    document.all[\"" + fdElement + "\"].value = strTempValue;\r\n");
				}
			    
				// Code items that are not selects and do not use method '1' also get an expression
				// on their name_code element, built from the code side of the same formula.
				if (theField.isCodeItem() 
						&& theField.getUseMethod() != '1'
				 		&& !theField.getFormCtrlType().equals(FIXED_ELEMENT_SELECT))
				{
				    interpretation = getRightFormular(fdFormular, 1);	//解释code公式
				    
			    	if (!interpretation.equals(""))
			    	{
					    if (formularBuf.length() > 0)
						{
							formularBuf.append("\r\n");
						}
					    formularBuf.append("    strTempValue = document.all[\"" + fdElement + "_code\"].value;\r\n");
					    formularBuf.append("    document.all[\"" + fdElement + "_code\"].setExpression(\"value\",\"" + interpretation + "\");\r\n");
					    formularBuf.append("    document.all[\"" + fdElement + "_code\"].dataFld = \"\";\r\n");			    
					    formularBuf.append("    document.all[\"" + fdElement + "_code\"].value = strTempValue;");
			    	}
			    }			    
		    }
		}
		
		if (formularBuf.length() > 0)
		{
		    // The collected statements become the body of setStatus, which declares strTempValue
		    // for them.
		    formularBuf.insert(0, "\r\n<Script language=\"JavaScript\">\r\n" 
		            + "<!--\r\n" 
		            + "function setStatus()\r\n" 
		            + "{\r\n"
		        	+ "    var strTempValue = \"\"\r\n");
		    
		    formularBuf.append("\r\n}\r\n" 
		            + "//-->\r\n</Script>");
		}
		
		return formularBuf.toString();
	}
	
	/**
	 * 解析公式，type: 0为值，否则为code
	 */
	protected String getRightFormular(String fdFormular, int type)
	{
	    int pos1 = 0;
	    int pos2 = 0;
	    StringBuffer buf1 = new StringBuffer(fdFormular);
	    String fdElement = "";
	    boolean isValidFormular = false;
	    String jsElement = "";
	    boolean isCalculate = false;
	    
	    // Any arithmetic sign anywhere in the expression, even inside a field name, makes every
	    // reference use the toFloat form.
	    if (fdFormular.indexOf("+") != -1
				|| fdFormular.indexOf("-") != -1
				|| fdFormular.indexOf("*") != -1
				|| fdFormular.indexOf("/") != -1)
	    {
	        isCalculate = true;
	    }
	    
	    //解释公式（将FD[的内容替换为html元素值的js脚本，type: 0为值，否则为code）
	    while (pos1 != -1)
	    {
	        // Each pass replaces the leftmost FD[...] reference; the replacement text contains no
	        // "FD[", so the loop moves forward.
	        pos1 = buf1.indexOf("FD[");
			if (pos1 == -1)
			{
				break;
			}
	        
	        pos2 = buf1.indexOf("]", pos1);
			if (pos2 == -1)
			{
				break;
			}
			
			fdElement = buf1.substring(pos1 + 3, pos2);
			if (isCalculate)
			{
			    jsElement = getElementValueByScript(fdElement, type, "MATH");		    
			}
			else
			{
				jsElement = getElementValueByScript(fdElement, type, "");
			}
			
			// Stops at the first reference it cannot resolve, leaving that one and any later ones
			// as written, while earlier replacements are still returned.
			if (jsElement.equals(""))
			{
				break;
			}
			
		    isValidFormular = true;
		    buf1.replace(pos1, pos2 + 1, jsElement);
	    }
	    
	    // An empty result tells generateItemFormular to emit nothing for this target.
	    return isValidFormular ? buf1.toString().trim() : "";
	}
	
	/**
	 * 检查公式是否有效
	 */
	protected boolean validFormular(String fdFormular)
	{
		return true;
	}
	
	/**
	 * 通过js获取域内容，type: 0为值，否则为code
	 */
	protected String getElementValueByScript(String fdElement, int type, String method)
	{
		TemplateField theField = null;
		String elementValue = "";
		
		// Unknown fields, and code requests for non-code fields, give "", which stops
		// getRightFormular.
		if (((theField = getFieldByName(fdElement)) == null)
				|| ((!theField.isCodeItem() && type == 1)))
	    {
	        return "";
	    }
		
		if (type == 0)
		{
			// A field with an empty control type is read through innerText.
			if (theField.getFormCtrlType().equals(""))
			{
				if (method.equals("MATH"))
				{
					elementValue = "toFloat(document.all['" + fdElement + "'].innerText)";
				}
				else
				{
					elementValue = "document.all['" + fdElement + "'].innerText";
				}
			}
			else if (theField.getFormCtrlType().equals(FIXED_ELEMENT_SELECT))
			{
				if (method.equals("MATH"))
				{
				    elementValue = "toFloat(" + "getSelectText(document.all['" + fdElement + "']))";
				}
				else
				{
					elementValue = "getSelectText(document.all['" + fdElement + "'])";
				}
			}
			else if (method.equals("MATH"))
			{
				elementValue = "toFloat(document.all['" + fdElement + "'].value)";
			}
			else
			{
				elementValue = "document.all['" + fdElement + "'].value";
			}
		}
		else
		{
			// For code values a select gives getSelectValue of itself; any other control reads its
			// sibling element, so FD[city] gives document.all['city_code'].value.
			if (theField.getFormCtrlType().equals(FIXED_ELEMENT_SELECT))
			{
				elementValue = "getSelectValue(document.all['" + fdElement + "'])";
			}
			else
			{
				elementValue = "document.all['" + fdElement + "_code'].value";
			}
		}
		return elementValue;
	}
	
	/**
	 * 生成检查
	 * @return
	 */
	protected String generateItemCheckFormular()
	{
	    return "";
	}
	
	public Object clone()
	{
		// Object.clone copies fields shallowly, so the copy shares the vectors, hashtables and
		// buffers; null is returned when the runtime class does not implement Cloneable, which
		// this class does not declare itself.
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public String getComponentDefine()
	{
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine)
	{
		// Stored before the blank check, so getComponentDefine returns even a blank value.
		this.componentDefine = componentDefine;
		
		BufferedReader br = null;
		String[] arrComponent = null;
		String name = null;
		String id = null;
		String htmlElement = null;
		String attr = null;

		if (componentDefine == null || componentDefine.trim().equals(""))
		{
			return;
		}
		
		// Components are separated by an empty CRLF line; each block is read as name, id, HTML
		// element and attributes, one line each, and further lines are ignored.
		arrComponent = componentDefine.split("\r\n\r\n");
		
		try
		{
			//添加组件
			for (int i = 0; i < arrComponent.length; i++)
			{
				br = new BufferedReader(new StringReader(arrComponent[i]));
				name = br.readLine();
				
				// The first and last characters are stripped only from names longer than two
				// characters; a five-character line keeps its middle three.
				if (name != null && name.length() > 2)
				{
					name = name.substring(1, name.length() - 1);
				}
				
				id = br.readLine();
				if (id == null)
				{
					id = "";
				}
				
				htmlElement = br.readLine();
				// Attributes are read from a single line, with ComponentParser.CRLF_MARK turned
				// back into CRLF.
				attr = br.readLine();
				
				if (attr != null)
				{
					attr = attr.replaceAll(ComponentParser.CRLF_MARK, "\r\n");
				}
				
				ComponentData com = new ComponentData(name, id, htmlElement, attr);

				// Components accumulate across calls; nothing here clears the table.
				addComponent(com);
			}
		} catch(Exception ex)
		{
			// An exception stops the remaining blocks; components already added stay.
			ex.printStackTrace();
		}
	}

	public String getInputParameter()
	{
		return inputParameter;
	}

	public void setInputParameter(String inputParameter)
	{
		this.inputParameter = inputParameter == null ? "" : inputParameter;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getRoleId()
	{
		return roleId;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public void setRoleId(String roleId)
	{
		this.roleId = roleId;
	}

	public boolean isNeedLogin()
	{
		return isNeedLogin;
	}

	public void setIsNeedLogin(int intNeedLogin)
	{
		this.isNeedLogin = intNeedLogin == 1;
	}

	public String getVariableDefine()
	{
		return variableDefine;
	}

	public void setVariableDefine(String variableDefine)
	{
		this.variableDefine = variableDefine;
	}

	public ComplieComponent getComplieComponent()
	{
		return cm;
	}
	
	protected int[] getFieldEndPosition(StringBuffer content, String fieldCtrlName, int pos1)
	{
		// Returns {index of the element's '<', index of its closing '>'}, or -1 in both slots when
		// the match at pos1 is not a name attribute value.
		int[] pos = {-1, -1};
		int pos0 = pos1;
		boolean isQuote = false;
		
		//字段为空
		if (pos1 == -1)
		{
			return pos;
		}
		
		// pos0 now indexes the character before the name and pos1 the character right after it.
		pos1 = pos1 + fieldCtrlName.length() + 1;
	    pos0--;
		char ch1 = content.charAt(pos0);
		pos1--;
		char ch2 = content.charAt(pos1);
		boolean isFind = false;
		
		//对位置进行判断，如果不是正确的，提前返回值
		if ((ch2 != '\'' && ch2 != '\"' && ch2 != ' ' && ch2 != '>') 
				|| ((ch1 == '\'' || ch1 == '\"') && (ch1 != ch2)))
	    {
	    	// The name must be followed by a quote, a space or '>', and a quote before it must
	    	// match the quote after it; otherwise the hit is part of a longer token.
	    	return pos;
	    }
		
	    // Case-insensitive "name", optional spaces around '=', an optional quote, then the control
	    // name.
	    String _regx = "(n|N)(a|A)(m|M)(e|E)\\s*=\\s*(\"|\')?" + fieldCtrlName;
	    if (ch1 == '\'' || ch1 == '\"')
	    {
	    	// Starting before the opening quote keeps the quote state correct for the backward
	    	// scan.
	    	pos0--;
	    }
		//往回找字段的开头位置
		for(int i = pos0; i > 0; i--)
		{
		    ch2 = content.charAt(i);
		    
	        if (ch2 == '\"')
		    {
		    	if (!isQuote)
		    	{
		    		isQuote = true;
		    	}
		    	else
		    	{
		    		isQuote = false;
		    	}
		    }
		    
		    // The first position whose substring up to pos1 matches marks the name attribute; the
		    // scan then continues back to the element's '<'.
		    if (!isFind && Pattern.matches(_regx, content.substring(i, pos1)))
		    {
		    	isFind = true;
		    	pos[1] = i;
		    }
		    
		    // Only a '<' outside double quotes counts as the element start.
		    if (isFind && !isQuote  && (ch2 == '<'))
		    {
		    	pos[0] = i;
		    	break;
		    }
		}

		if (pos[0] == -1 || pos[1] == -1)
	    {
	    	return pos;
	    }
	    
		// pos[1] is reused for the end position, so it is cleared before the forward scan.
		pos[1] = -1;
	    isQuote = false;
		
		//找尾
		ch2 = content.charAt(pos1);
		// Skips the value's closing quote so it is not counted as opening a new quoted section.
		if (ch2 == '\'' || ch2 == '\"')
		{
	       	pos1++;
		}
		
		for(int i = pos1; i < content.length(); i++)
		{
		    ch2 = content.charAt(i);
	        if (ch2 == '\"')
		    {
		    	if (!isQuote)
		    	{
		    		isQuote = true;
		    	}
		    	else
		    	{
		    		isQuote = false;
		    	}
		    }
		    
	        // The first '>' outside double quotes ends the element.
	        if (!isQuote && ch2 == '>')
		    {
		    	pos[1] = i;
		    	break;
		    }
		}
		
		return pos;
	}
	
	/**
	 * Collects compile messages separated by <br> from dowWithTemplateField and getCustomHtml;
	 * nothing in this class clears it.
	 */
	StringBuffer alertMessage = new StringBuffer();
	/**
	 * Permission blocks are rewritten only after every bound element has been replaced.
	 */
	protected void dowWithTemplateField(StringBuffer content) throws Exception
	{	
		int customPosition = 0;
		SimpleHtmlParser shp = new SimpleHtmlParser();
		
		// Visits every dataFld or datafld attribute that is preceded by a space or line break and
		// followed by '=', a space or a line break, in the order they appear from customPosition.
		// The +7 offsets below are the length of "dataFld".
		while( 
				(customPosition = getBindPosition(content, customPosition)) > 1
		)
		{
			// Rejected matches advance by the attribute length so the same occurrence is not found
			// again.
			if (!((content.charAt(customPosition - 1 ) == ' ' || content.charAt(customPosition - 1 ) == '\n' || content.charAt(customPosition - 1 ) == '\r') && (content.charAt(customPosition + 7) == '=' || content.charAt(customPosition + 7) == ' ' || content.charAt(customPosition + 7) == '\n'  || content.charAt(customPosition + 7) == '\r')))
			{
				customPosition += 7;
				continue;
			}
			// Gives the tag name and the index of its '<'; null means no opening '<' was found
			// before the attribute.
			String[] values = getTagName(content, customPosition);
			
			String tagName = null;
			
			if (values == null)
			{
				customPosition += 7;
				continue;
			}
			
			// Only these tags get a tag name, which makes getEndPosition include the closing tag
			// in the replaced range.
			if (values[0].equalsIgnoreCase(FIXED_ELEMENT_TEXTAREA) || values[0].equalsIgnoreCase(FIXED_ELEMENT_SELECT)
				|| values[0].equalsIgnoreCase(FIXED_ELEMENT_SPAN)
				)
			{
				tagName = values[0];
			}
			
			int startPos = Integer.parseInt(values[1]);
			int endPos = getEndPosition(content, customPosition, tagName)[0];
			
			try
			{
				
				// Parses just the element's own markup, from its '<' to its end.
				ArrayList list = shp.getElementByTag(content.substring(startPos, endPos), values[0], tagName != null);
				if(list.size() > 0 && endPos > startPos)
				{
					I_HtmlNode node = (I_HtmlNode)list.get(0);
					String customHtml = getCustomHtml(node, values[0]);
					if(customHtml != null)
					{
						// Scanning resumes after the inserted markup, so generated text is not
						// rescanned; a 40-character replacement at startPos 100 resumes at 140.
						content.replace(startPos, endPos, customHtml);
						customPosition = startPos + customHtml.length();
					}
					else
					{
						customPosition += 7;
					}

				}
				else
				{
					customPosition += 7;
				}
			}catch(Exception ex){
				// Parse failures skip the attribute and record the message, so one bad element
				// does not stop the rest.
				customPosition += 7;
				this.alertMessage.append(ex.getMessage()).append("<br>");
				ex.printStackTrace();
			}
		}
		
		//处理权限
		doWithPermission(content);
	}
	
	/**
	 * Next "dataFld" or "datafld" from pos, whichever comes first, or -1.
	 */
	private static int getBindPosition(StringBuffer content, int pos)
	{
		int pos1 = content.indexOf("dataFld", pos);
		int pos2 = content.indexOf("datafld", pos);
		return pos1 == -1 ? pos2 : (pos2 == -1 ? pos1 : Math.min(pos1, pos2));
	}

	public StringBuffer getCompileAlertMessage()
	{
		return alertMessage;
	}

	/**
	 * 处理权限标记
	 * @param content
	 * @throws Exception
	 */
	protected void doWithPermission(StringBuffer content) throws Exception
	{
		int customPosition = 0;
		SimpleHtmlParser shp = new SimpleHtmlParser();
		
		while( 
				(customPosition = content.indexOf("exp",customPosition)) > 1
		)
		{
			// Matches "exp" only as a whole attribute preceded by whitespace and followed by '='
			// or a space.
			if (!((content.charAt(customPosition - 1 ) == ' ' || content.charAt(customPosition - 1 ) == '\n' || content.charAt(customPosition - 1 ) == '\r') && (content.charAt(customPosition + 3) == '=' || content.charAt(customPosition + 3) == ' ')))
			{
				customPosition += 3;
				continue;
			}
			String[] values = getTagName(content, customPosition);
			
			String tagName = null;
			
			if (values == null)
			{
				customPosition += 3;
				continue;
			}
			
			//处理权限
			if (values[0].equalsIgnoreCase(PERMIT_TAG))
			{
				// Permit elements are searched to their closing tag, so endPos holds {index after
				// the closing tag, index of the opening tag's '>'}.
				tagName = values[0];				
				
				int startPos = Integer.parseInt(values[1]);

				int[] endPos = getEndPosition(content, customPosition, tagName);
				
				ArrayList list = shp.getElementByTag(content.substring(startPos, endPos[1] + 1), values[0], tagName == null);

				if(list.size() > 0 && endPos[1] > startPos)
				{
					I_HtmlNode node = (I_HtmlNode)list.get(0);
					
					// The 9 removed characters are "</permit>". Example: <permit
					// exp="x">A</permit> becomes
					// <%if(per_smartform_permit.isValidAccess("x")){%>A<%}%>.
					String ifStr = "<%if(per_smartform_permit.isValidAccess(\"" + node.getAttribute("exp") + "\")){%>" 
								+ content.substring(endPos[1] + 1, endPos[0] - 9)
								+ "<%}%>";

					content.replace(startPos, endPos[0], ifStr);
					customPosition = startPos + ifStr.length();
				}
				else
				{
					// Without a parsed node, the scan jumps past the block.
					customPosition = endPos[0];
				}
			}
			else
			{
				// Non-permit tags are skipped past the "exp" text and the character after it.
				customPosition += 4;
			}
		}
	}
	
	/**
	 * 获取表单FormCtrlType
	 * @param tagName
	 * @param type
	 * @return
	 */
	private static String getFormCtrlType(String tagName, String type)
	{
		String _type = type != null ? type.toLowerCase() : "";
		
		// The span check is case-sensitive, and getCustomHtml passes the tag name in lowercase.
		if (tagName.equals(FIXED_ELEMENT_SPAN))
		{
			return "UNKNOWN";
		}
		else if (tagName.equalsIgnoreCase(INPUT_ELEMENT))
    	{
    		// An input without a type counts as text, as browsers treat it.
    		if (StringTools.isBlankStr(_type))
    		{
    			return "text";
    		}
    		
    		if (_type.equals("text"))
    		{
    			return "text";
    		}
    		else if (_type.equals("hidden"))
    		{
    			return "hidden";
    		}
    		else if (_type.equals("password"))
    		{
    			return "password";
    		}
    		else if (_type.equals("file"))
    		{
    			return "file";
    		}
    		else if (_type.equals("checkbox"))
    		{	
    			return "checkbox";
    		}
    		else if (_type.equals("radio"))
    		{
    			return "radio";
    		}
    	}
    	else if (tagName.equalsIgnoreCase(FIXED_ELEMENT_TEXTAREA))
    	{
    		return "textarea";
    	}
    	else if (tagName.equalsIgnoreCase(FIXED_ELEMENT_SELECT))
    	{
    		return "select";
    	}
    	
		// Unrecognized input types such as "button" and any other tag become UNKNOWN, which
		// getCustomHtml renders as the value marker only.
		return "UNKNOWN";
	}
	
	//在htmlContent 中追加相应的字段信息
	private void appendHtmlAttribute(StringBuffer htmlContent, I_HtmlNode node, String tagName)
	{
		// Passing no field keeps checked and selected attributes in every mode.
		appendHtmlAttribute(htmlContent,node,tagName,null);
	}
	
	
	/**
	 * 表单元素添加到
	 * @param htmlContent 所有的Html
	 * @param node 传进来的对象
	 * @param tagName 指标签名称
	 */
	private void appendHtmlAttribute(StringBuffer htmlContent, I_HtmlNode node, String tagName,TemplateField field)
	{
		//表单元素的声明
		Iterator it = node.getAttributeNames();
		// Writes "<" plus the tag and its attributes but never the closing '>', so callers can add
		// value and condition text first.
		htmlContent.append("<").append(tagName);//将表单元素的声明放入
		
		while (it.hasNext())
		{
			String key = (String)it.next();
			// Dropped: binding attributes, value (callers write their own), the permit and
			// noEditShow markers, isCodeItem on a select in 'v' mode, and checked or selected when
			// a field is given in update mode, where the generated F_ comparison decides them.
			String value = node.getAttribute(key);

			//忽略的标记
			//如果多选框类型那自定义的状态为编辑时，跳过不写入了
			if (key.equalsIgnoreCase("dataFld")
				||key.equalsIgnoreCase("dataSrc")
				||key.equalsIgnoreCase("mIndex")
				||key.equalsIgnoreCase("value")
				||key.equalsIgnoreCase(PERMIT_TAG)
				||key.equalsIgnoreCase("noEditShow")
				||(key.equals("isCodeItem") && accessMethod == 'v' && tagName.equalsIgnoreCase(FIXED_ELEMENT_SELECT))
				//修改时跳过不写入
				||( field != null && editType.equals(EDIT_TYPE_UPDATE) && (key.equalsIgnoreCase("checked") || key.equalsIgnoreCase("selected")))
			)
			{
				continue;
			}
			
			//对于没有值的变量只输出其变量名
			if (value.startsWith("$") && value.substring(1).equals(key))
			{
				// An attribute whose value is "$" followed by its own name is written bare, so
				// readonly="$readonly" becomes " readonly".
				htmlContent.append(" ").append(key);
			}
			else
			{
				htmlContent.append(" ").append(key).append("=\"").append(value).append("\"");
			}		
		}
	}
	
	protected abstract boolean isRetriveElementValue(TemplateField field);
	
	/**
	 * 根据节点结构，获取自定义的脚本（该脚本dataFld绑定的是具体的字段，而非Resultset的集合）
	 * @param node 表单元素节点
	 * @param tagName 标签名称
	 * @return
	 * @throws Exception
	 */
	private String getCustomHtml(I_HtmlNode node, String tagName) throws Exception
	{
		StringBuffer htmlContent = new StringBuffer();
		
		String formCtrlName = node.getAttribute("name");
		
		// Elements without a name are left unchanged by dowWithTemplateField.
		if(node.getAttribute("name") == null )
		{
			return null;
		}
		
		String typeAttr = node.getAttribute("type");
		String formCtrlValue = node.getAttribute("value");
		
		PermissionBean permission = null;
		if(fieldPermission != null)
		{
			permission = (PermissionBean)fieldPermission.get(formCtrlName);
		}
		
		// The tag name is lowercased because getFormCtrlType compares span case-sensitively.
		String formCtrlType = getFormCtrlType(tagName.toLowerCase(), typeAttr);
		
		TemplateField field = getFieldByName(formCtrlName);
		
		if(field == null)
		{
			// A name ending in "_code" falls back to its base field, so "city_code" uses field
			// city, but only if city is a code item; otherwise the element is left as is without a
			// message.
			if(formCtrlName.endsWith("_code"))
			{
				field = getFieldByName(formCtrlName.substring(0, formCtrlName.length() - 5));
				
				if(field == null || !field.isCodeItem())
				{
					return null;
				}
			}
			
			if(field == null)
			{
				this.alertMessage.append("表单元素[").append(formCtrlName).append("]HTML存在字段绑定标记，但没有对应定义的字段").append("<br>");
				return null;
			}
		}
		
		//处理显示前缀字符串
		if (!StringTools.isBlankStr(field.getPrefixHtml()))
		{
			// Prefix and suffix HTML frame the generated markup in every branch.
			htmlContent.append(field.getPrefixHtml());
		}
		
		if(formCtrlType.equals("UNKNOWN"))
		{
			// Unknown element types are replaced by the value marker alone, and only when the
			// subclass says the value is retrieved.
			if(this.isRetriveElementValue(field))
			{
				if(permission != null)
				{
					htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
					htmlContent.append("<%}%>");
				}
				else
				{
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
				}
			}
		}
		else if (formCtrlType.equals("file"))
		{
			if(permission != null)
			{
				// With use method '2' an input is rendered under the write condition and the value
				// alone under the read condition, the latter only when noEditShow is absent.
				if(field.getUseMethod() == '2')
				{
					htmlContent.append("<%").append(permission.getWriteIfStatement()).append("{%>");
					appendHtmlAttribute(htmlContent, node, tagName);
					htmlContent.append(">");
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
					
					//添加占位字段
					if(field.getFieldType().toLowerCase().indexOf("char") != -1)
					{
						// Character-type fields also get a hidden placeholder named after the
						// field alias with dots turned into underscores, so "t.photo" gives
						// "t_photo".
						htmlContent.append("<input type=\"hidden\" name=\"").append(field.getFieldAlias().replace('.', '_')).append("\">");
					}
					htmlContent.append("<%}else ").append(permission.getReadIfStatement()).append("{%>");
					String noEditShow = node.getAttribute("noEditShow");
					if(noEditShow == null)
					{
						htmlContent.append("<%F_").append(formCtrlName).append("%><%}%>");
					}
					
				}
				
				// Use method '1' shows only the value, under the read condition.
				if(this.isRetriveElementValue(field) && field.getUseMethod() == '1')
				{
					htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");
					htmlContent.append("<%F_").append(formCtrlName).append("%><%}%>");
				}
			}
			else
			{
				if(field.getUseMethod() == '2')
				{
					appendHtmlAttribute(htmlContent, node, tagName);
					htmlContent.append(">");
					String noEditShow = node.getAttribute("noEditShow");
					if(noEditShow == null)
					{
						htmlContent.append("<%F_").append(field.getFormCtrlName()).append("%>");
					}
				}
				if(this.isRetriveElementValue(field) && field.getUseMethod() == '1')
				{
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
				}
			}
		}
		else if (formCtrlType.equalsIgnoreCase("text") || formCtrlType.equalsIgnoreCase("hidden") 
				|| formCtrlType.equalsIgnoreCase("password"))
		{
			if(permission != null)
			{
			    // The whole element sits under the read condition, so users without read access
			    // get nothing.
			    htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent, node, tagName);
				
				//无论新增还是编辑都需要设置value值
				if(isRetriveElementValue(field))
				{
					// Add mode with access method 'e' fills the value only under the write
					// condition.
					if(this.accessMethod == 'e'&& editType==EDIT_TYPE_ADD)
					{
						//在编辑状态下添加， 所有带有默认值的
						htmlContent.append("<%").append(permission.getWriteIfStatement()).append("{%>");
						htmlContent.append(" value=\"<%F_").append(formCtrlName).append("%>\"<%}%>");
					}
					else if(this.accessMethod == 'e' && editType==EDIT_TYPE_UPDATE && !field.getAddFieldAlias().equals(""))
					{
						//在编辑状态下修改增加的默认值
						htmlContent.append("<%").append(permission.getWriteIfStatement()).append("{%>");
						// Update mode for a field with an add alias shows the R_ value under the
						// write condition and the F_ value under the read condition.
						htmlContent.append(" value=\"<%=R_").append(formCtrlName).append("%>\"<%}");
						htmlContent.append("else ").append(permission.getReadIfStatement()).append("{%>");
						htmlContent.append(" value=\"<%=F_").append(formCtrlName).append("%>\"<%}%>");
					}
					else
					{
						htmlContent.append(" value=\"<%F_").append(formCtrlName).append("%>\"");
					}
				}
				else if(!StringTools.isBlankStr(formCtrlValue))
				{
					htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				}
				//权限链接
				if(this.accessMethod != 'v')
				{
					// Outside view mode the element is disabled when the write condition fails.
					htmlContent.append("<%").append(permission.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				if(formCtrlType.equalsIgnoreCase("text"))
				{
					// With insert event 1 the event string goes after the closing '>', otherwise
					// it is written inside the tag; it is cleared after use so it appears once per
					// field.
					if (field.getInsertEvent() == 1)
					{
						htmlContent.append(">");
					}
					htmlContent.append(field.getEventString());
					field.setEventString("");
				}
				if (field.getInsertEvent() != 1)
				{
					htmlContent.append(">");
				}
			    htmlContent.append("<%}%>");
			}
			else
			{
				appendHtmlAttribute(htmlContent, node, tagName);
				
				//无论新增还是编辑都需要设置value值
				if(isRetriveElementValue(field))
				{
					htmlContent.append(" value=\"<%F_").append(formCtrlName).append("%>\"");
				}
				else if(!StringTools.isBlankStr(formCtrlValue))
				{
					htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				}
				
				if(formCtrlType.equalsIgnoreCase("text"))
				{
					if (field.getInsertEvent() == 1)
					{
						htmlContent.append(">");
					}
					htmlContent.append(field.getEventString());
					field.setEventString("");
				}
				if (field.getInsertEvent() != 1)
				{
					htmlContent.append(">");
				}
			}
		}
		else if (formCtrlType.equalsIgnoreCase("textarea"))
		{
			if(permission != null)
			{
				htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");
				
				appendHtmlAttribute(htmlContent, node, tagName);
				//权限链接
				if (this.accessMethod != 'v')
				{
					htmlContent.append("<%").append(permission.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}

				// The event string is written before the content, either inside the opening tag or
				// just after it.
				if (field.getInsertEvent() == 1)
				{
					htmlContent.append(">");
				}
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if (field.getInsertEvent() != 1)
				{
					htmlContent.append(">");
				}
				
				if(this.isRetriveElementValue(field))
				{
					if(this.accessMethod == 'e'&& editType==EDIT_TYPE_ADD)
					{
						//在编辑状态下添加， 所有带有默认值的
						htmlContent.append("<%").append(permission.getWriteIfStatement()).append("{%>");
						htmlContent.append("<%F_").append(formCtrlName).append("%>" + "<%}%>");
					}
					else if(this.accessMethod == 'e' && editType==EDIT_TYPE_UPDATE && !field.getAddFieldAlias().equals(""))
					{
						//在编辑状态下修改增加的默认值
						htmlContent.append("<%").append(permission.getWriteIfStatement()).append("{%>");
						htmlContent.append("<%=R_").append(formCtrlName).append("%>" + "<%}");
						htmlContent.append("else ").append(permission.getReadIfStatement()).append("{%>");
						htmlContent.append("<%=F_").append(formCtrlName).append("%>" + "<%}%>");
					}
					else
					{
						htmlContent.append("<%F_").append(formCtrlName).append("%>");
					}
				}
				else
				{
					// Without a retrieved value, the template's own content is kept.
					String innerHtml = node.getInnerHTML();
					if(innerHtml != null)
					{
						htmlContent.append(innerHtml);
					}
				}
				htmlContent.append("</").append(tagName).append(">");
			    htmlContent.append("<%}%>");
			}
			else
			{
				appendHtmlAttribute(htmlContent, node, tagName);

				if (field.getInsertEvent() == 1)
				{
					htmlContent.append(">");
				}
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if (field.getInsertEvent() != 1)
				{
					htmlContent.append(">");
				}

				if(this.isRetriveElementValue(field))
				{
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
				}
				else
				{
					String innerHtml = node.getInnerHTML();
					if(innerHtml != null)
					{
						htmlContent.append(innerHtml);
					}
				}
				htmlContent.append("</").append(tagName).append(">");
			}
		}
		else if(formCtrlType.equalsIgnoreCase("radio") || formCtrlType.equalsIgnoreCase("checkbox"))
		{
			if(permission != null)
			{
				htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent, node, tagName, field);
				
				if(!StringTools.isBlankStr(formCtrlValue))
				{
					htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				}
				
				if(field != null && isRetriveElementValue(field))
				{
					//俩个判断，字符类型和数字类型
					if(field.getFieldType().toLowerCase().indexOf("char") != -1)
					{
						// Character fields compare as strings; for value "M" this writes
						// <%if(F_sex=="M"){print(" checked")}%>.
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==\"").append(formCtrlValue).append("\"){print(\" checked\")}%>");
					}
					else if(StringTools.isNumeric(formCtrlValue))
					{
						// Numeric values compare unquoted after doWithConstantValue, so value "3"
						// gives F_sex==3; other values get no checked condition.
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==").append(doWithConstantValue(formCtrlValue, field)).append("){print(\" checked\")}%>");
					}
				}
			
				//权限链接
				if (this.accessMethod != 'v')
				{
					htmlContent.append("<%").append(permission.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				htmlContent.append(">");
				htmlContent.append("<%}%>");
			}
			else
			{
				appendHtmlAttribute(htmlContent, node, tagName,field);
				
				if(!StringTools.isBlankStr(formCtrlValue))
				{
					htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				}
				if(field != null && this.isRetriveElementValue(field))
				{
					//俩个判断，字符类型和数字类型
					if(field.getFieldType().toLowerCase().indexOf("char") != -1)
					{
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==\"").append(formCtrlValue).append("\"){print(\" checked\")}%>");
					}
					else if(StringTools.isNumeric(formCtrlValue))
					{
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==").append(doWithConstantValue(formCtrlValue, field)).append("){print(\" checked\")}%>");
					}
				}
				htmlContent.append(">");
			}
		}
		else if (formCtrlType.equalsIgnoreCase("select"))
		{
			if(permission != null)
			{
				htmlContent.append("<%").append(permission.getReadIfStatement()).append("{%>");

				appendHtmlAttribute(htmlContent, node, tagName);
				
				//权限链接
				if (this.accessMethod != 'v')
				{
				    htmlContent.append("<%").append(permission.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				
				htmlContent.append(">");
				
				String innerHtml = node.getInnerHTML();
				
				if(innerHtml != null)
				{
						// Options are rebuilt so each can carry its own selected condition.
						htmlContent.append(parseSelectOptions(innerHtml, formCtrlName));
				}
				
				// An isCodeItem="1" attribute marks the field as a code item, which changes later
				// formula and code handling for it.
				if("1".equals(node.getAttribute("isCodeItem")))
			    {
				    field.setIsCodeItem(1);
			    }
			
				// A select without options gets the field's middle HTML after an empty option is
				// inserted.
				htmlContent.append(doViewSelection(field, innerHtml == null));
			    htmlContent.append("</").append(tagName).append(">");
	
			    htmlContent.append("<%}%>");
			}
			else
			{
				appendHtmlAttribute(htmlContent, node, tagName);
				htmlContent.append(">");
				
				String innerHtml = node.getInnerHTML();
				
				if(innerHtml != null)
				{
						htmlContent.append(parseSelectOptions(innerHtml, formCtrlName));
				}
				
				if("1".equals(node.getAttribute("isCodeItem")))
			    {
				    field.setIsCodeItem(1);
			    }
			
				htmlContent.append(doViewSelection(field, innerHtml == null));
			    htmlContent.append("</").append(tagName).append(">");
			}
			
		}
		
		//处理显示后缀字符串
		if (!StringTools.isBlankStr(field.getSuffixHtml()))
		{
			// Suffix HTML is added even when the branch wrote nothing else.
			htmlContent.append(field.getSuffixHtml());
		}
		
	    return htmlContent.toString();
	}
	
	protected String doViewSelection(TemplateField field, boolean isNotHavingOption)
	{
		if(field == null || field.getMiddleHtml() == null)
		{
			return "";
		}
		
		//对于没有option的元素，自动添加
		if(isNotHavingOption)
		{
			// Inserts into the field itself, so each call on a select without options adds another
			// empty option.
			field.insertMiddleHtml("<option value=\"\">&nbsp;&nbsp;</option>");
		}
		return field.getMiddleHtml();
	}
	
	/**
	 * 解析下拉框中的内容
	 * @param options
	 * @return
	 */
	private String parseSelectOptions(String options, String name)
	{
		// Normalizes option tag case so the parser finds them; "<OPTION" becomes "<option" and
		// "Option>" becomes "option>".
		String _options = options.replaceAll("\\<(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)", "<option");
		_options = _options.replaceAll("(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)\\>", "option>");
		SimpleHtmlParser shp = new SimpleHtmlParser();
		StringBuffer sb = new StringBuffer();
		
		try
		{
			ArrayList list = shp.getElementByTag(_options, "option", true);
			// The field may be null; then options are copied without selected conditions.
			TemplateField field = getFieldByName(name);
			
			if(list.size() > 0)
			{
				for (int i = 0 ; i < list.size(); i++)
				{
					I_HtmlNode node = (I_HtmlNode)list.get(i);
					String formCtrlValue = node.getAttribute("value");
					
					//处理option 标记
					sb.append("\r\n");
					
					appendHtmlAttribute(sb, node, "option", field);
					
					if(!StringTools.isBlankStr(formCtrlValue))
					{
						sb.append(" value=\"").append(formCtrlValue).append("\"");
					}
					
					// Only options with a value get a selected condition, compared as a string for
					// character fields and as a number for numeric values.
					if(field != null && this.isRetriveElementValue(field) && !StringTools.isBlankStr(formCtrlValue))
					{
						//俩个判断，字符类型和数字类型
						if(field.getFieldType().toLowerCase().indexOf("char") != -1)
						{
							sb.append("<%if(").append("F_").append(name).append("==\"").append(formCtrlValue).append("\"){print(\" selected\")}%>");
						}
						else if(StringTools.isNumeric(formCtrlValue))
						{
							sb.append("<%if(").append("F_").append(name).append("==").append(doWithConstantValue(formCtrlValue, field)).append("){print(\" selected\")}%>");
						}
					}
					
					sb.append(">");
					
					String innerHtml = node.getInnerHTML();
					
					if(innerHtml != null)
					{
						sb.append(innerHtml);
					}
					
					sb.append("</option>");
				}
			}
			
			return sb.toString();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// On a parse failure the original option markup is returned unchanged.
		return options;
	}

	
	protected String doWithConstantValue(String value, TemplateField field)
	{
		// Returns the value unchanged, so numeric comparisons use the option value as written.
		return value;
	}
		
	/**
	 * 查找标记的结束位置
	 * @param content 包含HTML的内容片段
	 * @param position 标记所在位置
	 * @return 
	 */
	protected static int[] getEndPosition(StringBuffer content, int position, String tagName) throws Exception
	{
		boolean isQuote = false;
		int posEnd = -1;
		char ch = ' ';
	    // The scan starts just after the attribute position and ends at the first '>' outside
	    // double quotes.
	    int i = position + 1;
	    int[] positions = new int[2];
	    
	    for( ; i < content.length(); i++)
		{
	    	ch = content.charAt(i);	    	
	    	switch(ch)
	    	{
				case '\"':{
					//遇到引号切换状态
					isQuote = !isQuote;
					break;
				}	
				case '>':{
					if(!isQuote)
					{
						posEnd = i;
					}
					break;	
				}
		    	default:break;
			}
	    	
	    	if(posEnd > 0)
	    	{
	    		positions[0] = posEnd;
	    		break;
	    	}
		}
	    
    	// Without a tag name the result is {index after the '>', 0}.
    	if(tagName == null && posEnd > 0)
    	{
    		positions[0] = posEnd + 1;
    		return positions;
    	}

	    // The state machine finds "</tagName>" case-insensitively: state 1 after '<', state 2
	    // after "</", state 3 once the name before '>' matches; other closing tags such as
	    // "</option>" reset it.
	    if(tagName != null)
	    {
		    //匹配endTagName
			int state = 0;
		    posEnd = -1;		    	
			
		    for( ; i < content.length(); i++)
			{
		    	ch = content.charAt(i);
				if (ch == '\"')
				{
					isQuote = !isQuote;
				}
				else if(!isQuote)
				{
					switch(state){
						case 0:{
							if(ch == '<')
							state = 1;
							break;
						}
						case 1:{
							if(ch == '/')
							{
								state = 2;
								// Remembers where the tag name begins, just after the '/'.
								posEnd = i + 1;
							}
							else
							{
								state = 0;
								posEnd = -1;
							}
							break;
						}
						case 2:{
							if(ch == '>')
							{
								String tag = content.substring(posEnd, i);
								if(tag.equalsIgnoreCase(tagName))
								{
									state = 3;
									posEnd = i + 1;
								}
								else
								{
									state = 0;
									posEnd = -1;
								}
							}
							break;
						}
					}
					
			    	if(state == 3)
			    	{
			    		break;
			    	}
				}
			}
	    }
	    
	    // Example: <select name="s" dataFld="s"><option>a</option></select> with position 17 gives
	    // {56, 28}, the index after "</select>" and the opening '>'; a missing closing tag gives
	    // -1 in slot 0.
	    positions[1] = positions[0];
	    positions[0] = posEnd;
	    
		return positions;
	}
	
	
	/**
	 * Scans back from the attribute to the nearest '<' outside double quotes and returns {text
	 * from '<' to the first space after it, index of '<'}. For the select example in
	 * getEndPosition this is {"select", "0"}.
	 */
	private static String[] getTagName(StringBuffer content, int position)
	{
		boolean isQuote = false;
		int posEnd = position;
		char ch = ' ';
	    
	    for(int i = position - 1 ; i >= 0; i--)
		{
	    	ch = content.charAt(i);	    	
	    	
	    	switch(ch)
	    	{
				// Each unquoted space seen while moving back moves posEnd, so it ends on the space
				// right after the tag name.
				case ' ':{
					if(!isQuote)
					{
						posEnd = i;
					}
					break;
				}
				case '\"':{
					isQuote = !isQuote;
					break;	
				}	
				// A '<' inside a double-quoted value is passed over.
				case '<':{
					if(!isQuote)
					{
						//这里返回起始位置
						return new String[]{content.substring(i + 1 , posEnd), String.valueOf(i)};
					}
					break;	
				}
		    	default:break;
			}
		}
		
		// No unquoted '<' before the position; callers then skip this attribute.
		return null;
	}


	public void setDataBinding(boolean isDataBinding)
	{
		this.isDataBinding = isDataBinding;
	}
    
	public boolean isDataBinding()
	{
		return isDataBinding;
	}
	

	public String getEnterAction() 
	{
		return enterAction;
	}

	public HashMap getFieldPermission()
	{
		return fieldPermission;
	}

	public void initNewFieldPermission()
	{
		// Created only once, so later calls keep existing entries.
		if(fieldPermission == null)
		{
			fieldPermission = new HashMap();
		}
	}
}
