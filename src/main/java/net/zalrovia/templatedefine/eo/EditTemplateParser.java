/*
 * Turns a stored template into an editable form page for either adding or updating a record,
 * assembling header, body and bottom script around the template's HTML. generateHTML compiles the
 * components, then builds the bottom before the header and body. Building the bottom rewrites
 * htmlBody and stores event strings on the fields, and the body step relies on both. The body step
 * turns <btn> blocks and CustomButton attributes into inputs that call confirmSubmit or
 * confirmDelete on the form frm_Edit_<temp_Id>. It then names and points that form at
 * postdata.jsp, adds hidden inputs before </form> and the default buttons before </body>. State
 * shared across these steps includes isHaveCustomButton, isHaveBootomScript, htmlBody,
 * compileVaraibales and the script buffers.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public class EditTemplateParser extends A_TemplateParser
{
	private static final long serialVersionUID = -1L;
	
	/**
	 * Attribute name matched case-sensitively and only when preceded by a space, both in
	 * getHtmlBody and getContentByCustomButtonAttr.
	 */
	private static final String CUSTOM_BUTTON = "CustomButton";
	
	private static final String EDIT_SUBMIT_ACTION = "postdata.jsp";

    private static final String SUBMIT_BUTTON_NAME = " 保存 ";
    
    private static final String DELETE_BUTTON_NAME = " 删除 ";
	
	/**
	 * One level of indentation for the generated JavaScript.
	 */
	private static final String JAVASCRIPT_SPACE = "    ";

	/**
	 * True when the field has a non-blank add-field alias or the parser is in update mode, so in
	 * add mode only fields with an initial-value alias read a value.
	 */
	protected boolean isRetriveElementValue(TemplateField field)
	{
		if(!field.getAddFieldAlias().trim().equals(""))
			return true;
		if(editType==EDIT_TYPE_UPDATE)
			return true;
		return false;
	}
	
	/**
	 * The form reference must match the name getHtmlBody writes into the <form> tag,
	 * frm_Edit_<temp_Id>, or the click handler cannot find the form.
	 */
	protected String getSubmit_Button_Html()
	{
		return "\r\n<div align=\"center\"><input type=\"button\" id=\"button\" value=\""+
		getSumitButtonName()+"\""+getBtnActionScript()+"></div>";
	}
	
	protected String getBtnActionScript()
	{
		return " onclick=\"confirmSubmit(document.frm_Edit_"+ this.temp_Id+")\"";
	}
	
	private String getBtnDelActionScript()
	{
		return " onclick=\"confirmDelete(document.frm_Edit_"+ this.temp_Id+")\"";
	}
	
	/**
	 * Used as the dataSrc of the hidden _code inputs; with temp_Id 7 this gives "#bind_7", the
	 * same id generateAssisInitScript passes to initSelElement.
	 */
	protected String getBindSource()
	{
		return "#bind_" + this.temp_Id;
	}
	
	/**
	 * Appended verbatim after the action attribute, so any non-empty value must start with a
	 * space.
	 */
	protected String submitEventScript = "";
	/**
	 * contextPath is not used; with an upload form the result is action="postdata.jsp"
	 * enctype="multipart/form-data".
	 */
	protected String getSubmitAction(String contextPath)
	{
		return "action=\""+EDIT_SUBMIT_ACTION+ "\"" + this.submitEventScript + getFormEncoding();
	}
	
	protected String getSumitButtonHTml()
	{
		return getSubmit_Button_Html();
	}
	
	protected String getSumitButtonName()
	{
		return SUBMIT_BUTTON_NAME;
	}
	
	/**
	 * Fields whose add-field alias is non-empty, in the order they were added;
	 * addDynamicBindScript reads them through addLength and getAddFiled.
	 */
	private Vector needAddFields = new Vector();
	public void add(TemplateField aField)
	{
		// The field is always registered with the base list; the alias check only decides whether
		// it is also tracked here.
		super.add(aField);
		if(!aField.getAddFieldAlias().equals(""))
			this.needAddFields.add(aField);
	}
	
	/**
	 * 获取表单编码
	 * @return
	 */
	private String getFormEncoding() 
	{
		// Multipart encoding when the template has an upload or when cm reports encoding type 1; a
		// null cm means plain encoding.
		if (isUpload || (cm!= null && cm.getFormEncodingType() == 1)) 
		{
			return " enctype=\"multipart/form-data\"";
		}
		else 
		{
			return "";
		}
	}
	
	/**
	 * Update mode reads with dataRetrRule, every other mode with addDataRetrRule.
	 */
	public String getDataRetrRule()
	{
		if(this.editType.equals(EDIT_TYPE_UPDATE))
			return super.dataRetrRule;
		else
			return super.addDataRetrRule;
	}
	
	public EditTemplateParser()
	{
	}
	
	/**
	 * Set by either custom-button pass in getHtmlBody; once true, the default save (and delete)
	 * button is no longer inserted.
	 */
	protected boolean isHaveCustomButton = false;
	
	/**
	 * Only 1 selects update; any other value, including 0 or negatives, selects add.
	 */
	public void setEditType(int intType)
	{
		if(intType==1)
			this.editType = EDIT_TYPE_UPDATE;
		else
			this.editType = EDIT_TYPE_ADD;
	}

	/**
	 * The CRLF separator is added only when the dynamic header has visible content, so an empty
	 * one leaves the base header untouched.
	 */
	public String getHtmlHeader(String contextPath)
	{
		String strDynamicHeader = this.getDynamicHeader(contextPath);
		if(!strDynamicHeader.trim().equals(""))
			strDynamicHeader = "\r\n" + strDynamicHeader;
		return super.htmlHeader + strDynamicHeader;
	}

	protected String bindSource = "";
	/**
	 * Builds the trailing script block. Assist initialisation comes first, wrapped in
	 * window.onload in single mode, followed by the bind script, button enabling, a guarded
	 * initPage call and the INNERSCRIPT marker. All of it is wrapped in a script tag when script
	 * was produced. Sets isHaveBootomScript, which generateHTML reads afterwards, so this must run
	 * before the dynamic header script is merged.
	 */
	public String getHtmlBottom(String contextPath)
	{
		StringBuffer bufBottom = new StringBuffer();
		// bufBottom is passed in so system-code selectors can write their script straight into it;
		// the returned text holds only the initSelElement and doClick lines.
		String originnalScript = this.generateAssisInitScript(bufBottom);
		// The window.onload wrapper opens only when originnalScript is non-empty. The "}" below closes
		// it under the same condition, so the two checks must stay in step. hideSubmitButton is
		// written before the wrapper, so it runs while the page is being parsed.
		if(super.single && !"".equals(originnalScript))
		{
            if(super.isDataBinding)
                bufBottom.append("    hideSubmitButton();\r\n");
			bufBottom.append("\r\nwindow.onload = function()\r\n{\r\n");
		}
		// The assist script is written only if the buffer already holds text: the onload opener
		// above or selector script from generateAssisInitScript.
		if(bufBottom.length()>0)
		{
			bufBottom.append(originnalScript + "\r\n");
		}
		// In single-page mode the dynamic bind script, button enabling and initPage call run
		// inside the same onload body.
		if(super.single && bufBottom.length()>0)
		{
			bufBottom.append(this.getScriptFunction());
			bufBottom.append(this.enabledButton());
			if(super.isDataBinding)
			{
				bufBottom.append("    try\r\n    {\r\n");
				bufBottom.append(JAVASCRIPT_SPACE+"    initPage();\r\n");
				bufBottom.append("    }\r\n    catch(e){;}\r\n");
				
			}
			if(!"".equals(originnalScript))
				bufBottom.append("}\r\n");
			// Tells generateHTML that a script block already exists, so the dynamic header's
			// bottom script need not be wrapped separately.
			isHaveBootomScript = true;
		}
		// Placeholder that generateHTML replaces with the dynamic header's bottom script; when no
		// script block was built it sits outside any script tag, and generateHTML then wraps that
		// script itself.
		bufBottom.append(INNERSCRIPT);
		if(isHaveBootomScript)
		{
			// Inserted at position 0 so the wrapper also encloses the hideSubmitButton call and
			// selector script written before the onload opener.
			bufBottom.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
			bufBottom.append("//-->\r\n");
			bufBottom.append("</script>\r\n");
		}
		// Item formulas and the base bottom follow the script block, so they are never inside it.
		return bufBottom.toString() + this.generateItemFormular()+"\r\n"+super.htmlBottom;
	}

	private boolean isHaveBootomScript = false;
	
	private final static String INNERSCRIPT = "--INNERSCRIPT--";
	/**
	 * Hook returning no script; subclasses can add code that runs inside the onload body.
	 */
	protected String enabledButton()
	{
		return "";
	}
	
	/**
	 * 如果有自定义按钮，那么隐藏默认按钮
	 * @return
	 */
	private String getContentByCustomButton(String oriContent)
	{
		// Replaces each <btn ...>...</btn> block, matched case-insensitively, with the input it
		// contains plus a click handler. The search restarts at the front after each rewrite
		// because the matched marker is gone. Example with temp_Id 7: <btn><input type="button"
		// value="Go"></btn> becomes <input type="button" value="Go"
		// onclick="confirmSubmit(document.frm_Edit_7)">.
		int btnPos1 = 0, btnPos2 = 0;
		String contentBody = oriContent;
		while((btnPos1 = contentBody.toLowerCase().indexOf("<btn"))!=-1)
		{
			btnPos2 = contentBody.toLowerCase().indexOf("</btn>", btnPos1);
			
			int pos0 = btnPos1;
			// Without a closing tag only the four characters "<btn" are removed, so the next pass
			// moves on and the inner text stays as ordinary content.
			if(btnPos2==-1 || btnPos2<=btnPos1)
			{
				//仅删除<BTN字符，内容还是按照BTN内容展示。
				contentBody = contentBody.substring(0, btnPos1) + contentBody.substring(btnPos1 + 4);
				continue;
			}
			// Outside access method 'e' every block becomes a submit button; a del marker is not
			// recognised.
			if(this.getAccessMethod()!='e')
			{
				btnPos1 = contentBody.indexOf("<", btnPos1+1);
				if(btnPos1==-1 || btnPos1+1 >= btnPos2)
				{
					continue;
				}
				String btnString = contentBody.substring(btnPos1, btnPos2).trim();
				// Drops the last character, the input's closing '>', so the onclick attribute can
				// be placed before a new '>'.
				btnString = btnString.substring(0, btnString.length()-1);
				if(btnString.toLowerCase().indexOf("<input ")==-1)
				{
					continue;
				}
				// pos0 is the start of "<btn" and btnPos2 + 6 skips "</btn>", so the whole block
				// is replaced.
				contentBody = contentBody.substring(0, pos0) + btnString + getBtnActionScript() +">" +
						contentBody.substring(btnPos2 + 6);
				this.isHaveCustomButton = true;
			}
			else
			{
				// Text from "<btn" up to just before "</btn>"; for <btn del><input ...></btn> it
				// contains " del>" at index 4, which selects the delete branch.
				String btnString = contentBody.substring(btnPos1, btnPos2-1);
				if(btnString.toLowerCase().indexOf(" del>")>0)
				{
					btnPos1 = contentBody.indexOf("<", btnPos1+1);
					if(btnPos1==-1 || btnPos1+1 >= btnPos2)
					{
						continue;
					}
					btnString = contentBody.substring(btnPos1, btnPos2).trim();
					btnString = btnString.substring(0, btnString.length()-1);
					if(btnString.toLowerCase().indexOf("<input ")==-1)
					{
						continue;
					}
					// In add mode there is no record to delete, so the whole block is removed and
					// nothing is written in its place.
					contentBody = contentBody.substring(0, pos0) +
						(editType.equals(EDIT_TYPE_UPDATE)?(btnString + getBtnDelActionScript() + ">"):"") +
						contentBody.substring(btnPos2 + 6);
					this.isHaveCustomButton = true;
				}
				else
				{
					btnPos1 = contentBody.indexOf("<", btnPos1+1);
					if(btnPos1==-1 || btnPos1+1 >= btnPos2)
					{
						continue;
					}
					btnString = contentBody.substring(btnPos1, btnPos2).trim();
					btnString = btnString.substring(0, btnString.length()-1);
					if(btnString.toLowerCase().indexOf("<input ")==-1)
					{
						continue;
					}
					contentBody = contentBody.substring(0, pos0) + btnString + getBtnActionScript() + ">" +
						contentBody.substring(btnPos2 + 6);
					this.isHaveCustomButton = true;
				}				
			}
		}
		return contentBody;
	}
	
	/**
	 * Finds every tag containing " CustomButton" by scanning back to '<' and forward to '>' with
	 * findChar, which skips quoted text. Each tag span is parsed and rewritten through
	 * getCustomButtonHtml, and text between spans is copied unchanged.
	 */
	private String getContentByCustomButtonAttr(String oriContent)
	{
		ArrayList list = new ArrayList();
		int pos = oriContent.indexOf(" "+CUSTOM_BUTTON);
		while(pos!=-1)
		{
			int[] position = new int[2];
			position[0] = this.findChar(oriContent, '<', pos, -1);
			// The forward scan starts just past " CustomButton", that is CUSTOM_BUTTON.length() +
			// 1 characters after pos.
			position[1] = this.findChar(oriContent, '>', pos+CUSTOM_BUTTON.length()+1, 1);
			if(position[0]!=-1 && position[1] !=-1 && position[1]> position[0])
				list.add(position);
			
			pos = oriContent.indexOf(" "+CUSTOM_BUTTON, pos + CUSTOM_BUTTON.length());
		}
		if(list.size()>0)
		{
			SimpleHtmlParser shp = new SimpleHtmlParser();
			StringBuffer bufContent = new StringBuffer();
			int pointer = 0;
			for(int i=0; i<list.size(); i++)
			{
				int[] position = (int[])list.get(i);
				String elementHtml = oriContent.substring(position[0], position[1]+1);
				I_HtmlNode _node = shp.parseElement(elementHtml);
				// When parsing fails pointer does not move, so the original tag is copied later
				// along with the following text.
				if(_node!=null)
				{
					bufContent.append(oriContent.substring(pointer, position[0]));
					bufContent.append(this.getCustomButtonHtml(_node));
					pointer = position[1] +1;
				}
				// On the last span the remaining tail of the content is appended after the
				// rewritten element.
				if(i==list.size()-1)
				{
			        //最后的内容，添加进来            
			        bufContent.append(oriContent.substring(pointer));
				}
				
			}
			return bufContent.toString();
		}
		return oriContent;
	}
	
	/**
	 * Rebuilds the element from its attributes in the order getAttributeNames yields them,
	 * dropping any onclick. CustomButton becomes a click handler: "del" gives confirmDelete, any
	 * other value confirmSubmit. A delete button in add mode yields an empty string, so the
	 * element disappears. A permit attribute wraps the element in a JSP check on
	 * per_smartform_permit.isValidAccess.
	 */
	private String getCustomButtonHtml(I_HtmlNode node)
	{
		StringBuffer htmlBuf = new StringBuffer();
		Iterator it = node.getAttributeNames();
		String permitStr = "";
		while(it.hasNext())
		{
			String name = (String)it.next();
			String value = node.getAttribute(name);
			if(value !=null && !name.equals("") && !name.equalsIgnoreCase("onclick"))
			{
				if(name.equals(CUSTOM_BUTTON))
				{
					if(value.equals("del"))
					{
						if(!editType.equals(EDIT_TYPE_UPDATE))
						{
							return "";
						}
						htmlBuf.append(getBtnDelActionScript());	
					}
					else
					{
						htmlBuf.append(getBtnActionScript());
					}
					if(!this.isHaveCustomButton)
						this.isHaveCustomButton = true;
				}
				else if(name.equals(PERMIT_TAG))
				{
					permitStr = "<%if(per_smartform_permit.isValidAccess(\""+ value +"\")){%>";
					continue;
				}
				else
				{
					htmlBuf.append(" ").append(name);
					// An attribute whose value is "$" plus its own name, such as
					// checked="$checked", is written bare as " checked".
					if(value.equals("$"+name))
						continue;
					htmlBuf.append("=").append("\"").append(value).append("\"");
				}
			}
		}
		// Tag name and closing '>' are added only when some attribute text was produced; otherwise
		// the result is empty apart from any permit wrapper.
		if(htmlBuf.length()>0)
			htmlBuf.insert(0, "<"+node.getTagName()).append(">");
		if(!permitStr.equals(""))
			htmlBuf.insert(0, permitStr).append("<%}%>");
		return htmlBuf.toString();
	}
	
	/**
	 * Walks from startPos in steps of direction (-1 or 1), toggling a quote flag on each double
	 * quote, and returns the first find character outside quotes, or -1 on reaching either end.
	 */
	private int findChar(String content, char find, int startPos, int direction)
	{
		char temp = 0;
		boolean isQuote = false;
		for(int i=startPos; (direction==-1 && i!=-1) || (direction==1 && i!=content.length());
			i = i+direction)
		{
			temp = content.charAt(i);
			if(temp=='"')
			{
				isQuote = !isQuote;
			}
			else if(temp==find && !isQuote)
				return i;
		}
		return -1;
	}
	
	private boolean isNeedSaveButton = true;
	
	public String getHtmlBody(String contextPath)
	{
		// The isNotShowSaveButton compile variable suppresses the default buttons; the flag is not
		// set back to true on this instance.
		if(this.compileVaraibales.get("isNotShowSaveButton")!=null)
			isNeedSaveButton = false;
		String strContextPath = "";
		// Trims and strips one trailing slash, so "/app/" becomes "/app".
		strContextPath =contextPath.trim().endsWith("/")?contextPath.trim().substring(0, contextPath.trim().length()-1):contextPath.trim();
		String strFormAction = this.getSubmitAction(strContextPath);
		// replaceAll treats BINDSTRING as a regular expression.
		String contentBody = this.htmlBody.replaceAll(BINDSTRING, "");
		/**
		 * 获取表单隐藏元素
		 */
		String strItemId = "<input type=\"hidden\" name=\"temp_Id\" value=\"" + this.getTemp_Id() + "\">";
		String strActionType = "<input type=\"hidden\" name=\"action_Type\" value=\"" + this.editType + "\">";
		/**
		 * 获取表单提交方式
		 */
		String strTarget = (this.submitTarget.trim().equals(""))?"":" target=\"" + this.submitTarget + "\"";
		/**
		 * 获取主体内容文本
		 */
		contentBody = getContentByCustomButton(contentBody);
		if(contentBody.indexOf(" "+CUSTOM_BUTTON)!=-1)
		{
			contentBody = getContentByCustomButtonAttr(contentBody);
		}
		
		// Accepts "<form " or "<form>" in any letter case; a form tag at position 0 is not
		// rewritten by the checks below.
		int posForm = contentBody.toLowerCase().indexOf("<form ");
		if(posForm==-1)
			posForm = contentBody.toLowerCase().indexOf("<form>");
		// strFormAction gains a leading space so it can follow the form name directly.
		if(posForm>0)
			strFormAction = " " + strFormAction + " method=\"post\"";
		/*
		 * 加入提交的按钮和结束标签
		 */
		StringBuffer theHtmlBody = new StringBuffer(contentBody);
		String strSubmitButton = getSubmit_Button_Html();
		// In access method 'e' update mode the default block holds both save and delete buttons;
		// otherwise a single save button.
		if(!this.isHaveCustomButton && this.isNeedSaveButton)
		{
			if(this.getAccessMethod()=='e' && editType ==EDIT_TYPE_UPDATE)
				strSubmitButton="\r\n<div align=\"center\"><input type=\"button\"  id=\"button\" value=\"" +
						 getSumitButtonName() + "\"" +
						 getBtnActionScript() +
						 ">" +
						"<input type=\"button\"  id=\"button\" value=\"" + DELETE_BUTTON_NAME + "\"" +
						 getBtnDelActionScript() + "></div>";
			else
				strSubmitButton = getSumitButtonHTml();
		}
		// Only the five characters "<form" are replaced, so existing attributes stay: <form
		// class="x"> becomes <form name="frm_Edit_7" action="postdata.jsp" method="post"
		// class="x">.
		if(posForm>0)
			theHtmlBody.replace(posForm, posForm + "<form".length(), 
								"<form name=\"frm_Edit_" +
								this.getTemp_Id() +"\"" + strFormAction +
								strTarget);
		posForm = theHtmlBody.indexOf("</form>");
		if(posForm==-1)
			posForm = theHtmlBody.indexOf("</FORM>");
		posForm = theHtmlBody.indexOf("</form>");
		//私有元素
		if(posForm==-1)
			posForm = theHtmlBody.indexOf("</FORM>");
		// Hidden inputs go just before the closing form tag so they are submitted with it:
		// temp_Id, the code-item controls, action_Type and any subclass additions.
		if(posForm > 0)
		{
			theHtmlBody.replace(posForm, posForm + "</form>".length(), 
								strItemId + "\r\n" + generateCodeItemCtrl() + 
								strActionType + this.getAdditionalReplacement() + 
								"\r\n</form>");
		}
		if(!this.isHaveCustomButton && this.isNeedSaveButton)
		{
			// The default buttons go before </body> in lower or upper case; with neither present
			// none are inserted.
			posForm = theHtmlBody.indexOf("</body>");
			if(posForm == -1)
				posForm = theHtmlBody.indexOf("</BODY>");
			if(posForm > 0)
				theHtmlBody.insert(posForm,strSubmitButton);
		}
				
        if(this.fileLength()>0)
        	this.doWithUpLoad(theHtmlBody);
        // Without data binding, template field values are written in here; failures are printed
        // and skipped so the page is still produced.
        if(!this.isDataBinding)
        {
        	try
        	{
        		this.dowWithTemplateField(theHtmlBody);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
        }
        String htmlContent = doWithField(theHtmlBody.toString());
        // Remaining permit tags are resolved by HtmlPermission once all other rewriting is done.
        if (htmlContent.indexOf(PERMIT_TAG)!=-1)
        {
	        HtmlPermission htmlPremission = new HtmlPermission();
	        htmlContent = htmlPremission.getParseContent(htmlContent);
        }
		return htmlContent;
	}
	
	/**
	 * Hook for extra hidden markup placed before </form>; empty here.
	 */
	protected String getAdditionalReplacement()
	{
		return "";
	}
	
	/**
	 * Hook to post-process the finished body text; returns it unchanged here.
	 */
	protected String doWithField(String content)
	{
		return content;
	}
	
	/**
	 * Handles file fields. Use method '2' in add mode wraps the control in the field's
	 * write-permission JSP condition. Use method '2' in update mode adds a hidden _code input for
	 * char fields. Use method '1' replaces the control with a read-only output expression.
	 * Occurrences of the control name are tried in turn until getFieldEndPosition returns an end.
	 */
	protected void doWithUpLoad(StringBuffer content)
	{
		TemplateField field = null;
		for(int i=0; i<this.fileLength(); i++)
		{
			field = this.getFileField(i);
			if(field.getUseMethod()=='2')
			{
				if(this.editType.equals(EDIT_TYPE_ADD))
				{
					PermissionBean pb = null;
			        String formCtrlName = field.getFormCtrlName();
			        if(this.fieldPermission!=null)
			            pb = (PermissionBean)this.fieldPermission.get(formCtrlName);
			        if(pb !=null)
			        {
			        	int pos = content.indexOf(field.getFormCtrlName());
			        	int[] x = null;
			        	while(pos !=-1)
			        	{
			        		x = this.getFieldEndPosition(content, field.getFormCtrlName(), pos);
			        		if(x[1]==-1)
			        			pos = content.indexOf(field.getFormCtrlName(), pos + field.getFormCtrlName().length());
			        		else
			        			break;
			        	}
			        	String fileHtml = (x!=null && x[1]!=-1)?content.substring(x[0],x[1]):"";
			        	if(x!=null && x[1]!=-1 && fileHtml.indexOf("dataSrc")==-1)
			        	{
			        		// The closing tag is inserted first at the higher offset so that x[0]
			        		// is still valid for the opening insert.
			        		content.insert(x[1]+1,"<%}%>");
			        		content.insert(x[0], "<%"+pb.getWriteIfStatement()+"{%>");
			        	}
			        }
				}
				else if(this.editType.equals(EDIT_TYPE_UPDATE))
				{
					int pos = content.indexOf(field.getFormCtrlName());
		        	int[] x = null;
		        	while(pos !=-1)
		        	{
		        		x = this.getFieldEndPosition(content, field.getFormCtrlName(), pos);
		        		if(x[1]==-1)
		        			pos = content.indexOf(field.getFormCtrlName(), pos + field.getFormCtrlName().length());
		        		else
		        			break;
		        	}
		        	if(x!=null)
		        	{
		        		String fileHtml = (x[1]!=-1)?content.substring(x[0],x[1]):"";
		        		if(x!=null && x[1]!=-1 && fileHtml.indexOf("dataSrc")==-1)
		        		{
		                    // The value and its permission checks are those A_TemplateParser writes
		                    // after the control; the hidden "_code" input keeps the stored path.
		                    if(field.getFieldType().toLowerCase().indexOf("char")!=-1)
		                        content.insert(x[1]+1,"<input type=\"hidden\" name=\""+field.getFieldAlias().replace('.', '_')+"_code\" value=\"<%F_"+field.getFormCtrlName()+"_code%>\">");
		        		}
		        	}
				}
			}
			else if(field.getUseMethod()=='1')
			{
				int pos = content.indexOf(field.getFormCtrlName());
	        	int[] x = null;
	        	while(pos !=-1)
	        	{
	        		x = this.getFieldEndPosition(content, field.getFormCtrlName(), pos);
		        	if(x[1]==-1)
		        		pos = content.indexOf(field.getFormCtrlName(), pos + field.getFormCtrlName().length());
		        	else
		        		break;
	        	}
		        if(x!=null && x[0]!=-1 && x[1]!=-1 && x[1]>x[0])
		        {
		            // Deletes the control from x[0] through x[1] inclusive, then writes the output
		            // expression at the same offset.
		            content.delete(x[0], x[1]+1);
		            PermissionBean pb = null;
		            String formCtrlName = field.getFormCtrlName();
		            if(this.fieldPermission!=null)
		                pb = (PermissionBean)this.fieldPermission.get(formCtrlName);
		            String el = null;
		            if(pb !=null)
		                el = "<%"+pb.getReadIfStatement()+"{%><%F_" + field.getFormCtrlName() + "%><%}%>";
		            else
		                el = "<%F_" + field.getFormCtrlName() + "%>";
		            content.insert(x[0], el);
		        }
			}
		}
	}
	
	/**
	 * @see net.zalrovia.templatedefine.eo.A_TemplateParser#generateHTML(java.lang.String)
	 */
	public String generateHTML(String contextPath) throws Exception
	{
		// Components must be compiled before any of the three parts is built.
		this.compileComponent();
		/*
		 *生成主体内容文本，HEADER及BOTTOM文本必须首先生成，因为在
		 *这两处的代码可能改变主体内容文本
		 */
		String strHtmlBottom = getHtmlBottom(contextPath);
		String strHeader = getHtmlHeader(contextPath);
		String script = "";
		// The dynamic header's bottom script replaces the INNERSCRIPT marker in the bottom text;
		// it gets its own script tags only when the bottom built none, and length above 2 means
		// more than the appended CRLF.
		if(this.dynamicHeader!=null)
		{
			script = this.dynamicHeader.getBottomScript();
			if(script.length()>0)
				script += "\r\n";
			if(script.length()>2 && !isHaveBootomScript)
			{
				StringBuffer sb = new StringBuffer(script);
				sb.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
				sb.append("//-->\r\n");
				sb.append("</script>\r\n");
				script = sb.toString();
			}
		}
		/*
		 *合并 HEADER + BODY + BOTTOM ，生成文档
		 */
		parserHtmlContent = strHeader +getHtmlBody(contextPath) +
		strHtmlBottom.replaceFirst(INNERSCRIPT, script);
		return parserHtmlContent;
	}
	
	private int addLength()
	{
		return needAddFields.size();
	}
	
	private TemplateField getAddFiled(int index)
	{
		return (TemplateField)needAddFields.get(index);
	}
	
	/**
	 * Blank assist alias yields nothing. With middle HTML present, that HTML is used, optionally
	 * after an empty option. Otherwise, when SystemCodeParser returns type -1, a JSP expression is
	 * built: alias "a.b", a code item, control f1 and isNotHavingOption false give
	 * "<%=A_1a_b$F_f1_apd%>". Other types yield an empty string.
	 */
	protected String doViewSelection(TemplateField field, boolean isNotHavingOption)
	{
		if(StringTools.isBlankStr(field.getAssisAlias()))
			return "";
		StringBuffer html = new StringBuffer();
		if(field!=null && field.getMiddleHtml()!=null)
		{
			if(isNotHavingOption)
				field.insertMiddleHtml("<option value=\"\">&nbsp;&nbsp;</option>");
			html.append(field.getMiddleHtml());
		}
		else
		{
			SystemCodeParser scp = new SystemCodeParser();
			int type = scp.getSystemCodeType(field.getAssisAlias());
			if(type==-1)
			{
				html.append("<%=A_").append(field.isCodeItem()?"1":"0").append(field.getAssisAlias().replace('.', '_')).
				append("$F_").append(field.getFormCtrlName());
				if(!isNotHavingOption)
					html.append("_apd");
				html.append("%>");
			}
		}
		return html.toString();
	}
	
	/**
	 * Prepares assist controls for every field with an assist alias and control name that is not
	 * hidden. Selects get system-code script in bufBottom or an initSelElement line when binding.
	 * Text inputs get calendar or input-assistance event strings stored on the field. The calendar
	 * script include and the floating assistance frame are added at most once per
	 * compileVaraibales. Because htmlBody and the fields change here, generateHTML builds the
	 * bottom before the body.
	 */
	private String generateAssisInitScript(StringBuffer bufBottom)
	{
		PermissionBean pBean = null;
		TemplateField itemField = null;
		StringBuffer strScript = new StringBuffer("");
		boolean inputAssistance = false;
		//用以标识是否引入日历JS
		boolean isIncCalendarJs = false;
		StringBuffer content = new StringBuffer(super.htmlBody);
		//生成数据绑定初始化方法
		for(int i=0;i<this.length();i++)
		{
			itemField = this.get(i);
			// Temp id 7 and control f1 give "document.frm_Edit_7.f1".
			String formFieldCtrlName = "document.frm_Edit_" + itemField.getTemp_Id() + "."+
				itemField.getFormCtrlName();
			//下拉框控件初始化
			if(!itemField.getAssisAlias().trim().equals("") && 
			        !itemField.getFormCtrlName().trim().equals("") && 
			        !itemField.getFormCtrlType().toLowerCase().equals("hidden"))
			{
				// Alias "a.b" gives the element id "Assias_a_b".
				String xmlId = "Assias_" + itemField.getAssisAlias().replace('.', '_');
                //如果为通用下拉框填充
				if(itemField.getFormCtrlType().equals("select"))
				{
					if(itemField.isSystemCode())
					{
						// Keeps the text after the first dot, so "sys.color" gives "color";
						// without a dot indexOf returns -1 and the whole alias is kept.
						String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".")+1);
						new SystemCodeParser(itemField,bufBottom).getSystemCodeSelector(alias,formFieldCtrlName);
					}
					
					else
					{
						String bindSource = "bind_" + itemField.getTemp_Id();
						if(isDataBinding)
						{
							if(itemField.isCodeItem())
								strScript.append(JAVASCRIPT_SPACE+"initSelElement(document.getElementById(\"" + xmlId+ "\")," + formFieldCtrlName +",\"#" +
								bindSource + "\",\""+
								itemField.getFieldAlias().replace('.', '_') + "_code\",true);\r\n");
							else
                            {
								strScript.append(JAVASCRIPT_SPACE+"initSelElement(document.getElementById(\"" + xmlId+ "\")," +
                                        formFieldCtrlName +",\"#" +
										bindSource + "\",\""+
								itemField.getFieldAlias().replace('.', '_') +
										"\",false);\r\n");
                            }
						}
                        else if(this.fieldPermission!=null)
                        {
                        	//非数据绑定模式
                            pBean = (PermissionBean)this.fieldPermission.get(itemField.getFormCtrlName());
                        }
					}
				}
				//文本框下拉自动提示
				else if((itemField.getFormCtrlType().equals("text") || 
				        itemField.getFormCtrlType().equals("textarea")) && 
				        !itemField.getAssisAlias().equals(""))
				{
				    String strEventString = null;
				    boolean isInsert = true;
					if(itemField.isSystemCode())
					{
						if(!(itemField.getFormCtrlType().equals("text") || itemField.getFormCtrlType().equals("textarea")))
						{
							continue;
						}
						String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".")+1);
						Object[] selector = new SystemCodeParser(itemField,bufBottom).getSystemCodeSelector(alias,formFieldCtrlName);
						strEventString = (String)selector[1];
						isInsert = ((Boolean)selector[0]).booleanValue();
                        isIncCalendarJs = true;
                        // An alias ending in '#' skips the write-permission wrapper around the
                        // event string.
                        if(this.fieldPermission!=null && !itemField.getAssisAlias().trim().endsWith("#"))
                        {
                        	PermissionBean pb = (PermissionBean)this.fieldPermission.get(itemField.getFormCtrlName());
                            if(pb!=null)
                        	{
                        		strEventString = "<%" + pb.getWriteIfStatement()+ "{%>" + strEventString + "<%}%>";
                        	}
                        }
					}
					else
					{
						if(itemField.isCodeItem())
						{
						    strEventString = " onfocus=\"setInputAssis(document.getElementById('" + xmlId +"'),this," +
						            formFieldCtrlName+"_code)\"" +
											" onkeyup=\"getInputAssis(document.getElementById('" + xmlId +"'),this," +
											formFieldCtrlName+"_code)\" onclick=\"event.cancelBubble=true;\"";
							inputAssistance = true;
						}
						else
                        {
                            strEventString = " onfocus=\"setInputAssis(document.getElementById('" + xmlId +"'),this,null)\"" +
									" onkeyup=\"getInputAssis(document.getElementById('" + xmlId +"'),this,null)\"" +
									" onclick=\"event.cancelBubble=true;\"";

                            inputAssistance = true;
                        }
					}
					if(strEventString != null)
					{
					    // Insert mode 2 when the selector asked for insertion, otherwise 1.
					    itemField.setInsertEvent(isInsert?2:1);
					    itemField.setEventString(strEventString);
					}
				}
			}
		}
		if(this.isDataBinding)
			strScript.append("    document.onclick=doClick;");
        //获取JS时，检查是否已引入日历JS，如果有的话，不再自动
        //引入 sinc/calendar.js
        if(this.htmlHeader.indexOf("sinc/calendar.js")!=-1 || this.htmlHeader.indexOf("sysplat/js/calendar.js")!=-1 ||
                        this.htmlBody.indexOf("sinc/calendar.js")!=-1 || this.htmlBody.indexOf("sysplat/js/calendar.js")!=-1)
        {
        	this.compileVaraibales.put("calendar_javascript", "calendar_javascript");
        	isIncCalendarJs = false;
        }
        if(isIncCalendarJs && !this.compileVaraibales.containsKey("calendar_javascript"))
        {
            //控制可重复引用同一JS文件特性
            this.middleScript.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
            this.compileVaraibales.put("calendar_javascript", "calendar_javascript");
        }
        if(inputAssistance && !compileVaraibales.containsKey("InputAssistance"))
        {
            //浮动框架
            content.append("<div id=\"textInputAssistance\" style=\"display:none;position:absolute;background:#E0E0E0;\">")
                   .append("<iframe id=\"textinput\" name=\"textinput\" src=\"framecontent.htm\" frameborder=\"0\"></iframe>")
                   .append("</div>");
            compileVaraibales.put("InputAssistance", "InputAssistance");
        }
        // htmlBody changes only when the assistance frame was appended, which is what alters the
        // length.
        if(this.htmlBody.length()!=content.length())
        	this.htmlBody = content.toString();
		return strScript.toString();
	}
	
	/**
	 * Collects script includes, such as the calendar script, returned through getMiddleHtml.
	 */
	private StringBuffer middleScript = new StringBuffer();
	protected String getMiddleHtml()
	{
		return middleScript.toString();
	}
	
	/**
	 * In add mode a field with a non-blank initial alias and addField_Id of 0 or less gets its
	 * value quoted, so abc becomes "abc"; all other cases return the value unchanged.
	 */
	protected String doWithConstantValue(String value, TemplateField field)
	{
		if(this.editType.equals(EDIT_TYPE_ADD) && field !=null)
		{
			String initValue = field.getAddFieldAlias();
			if(!StringTools.isBlankStr(initValue)){
				if(field.getAddField_Id()<=0)
					return "\""+value+"\"";
			}
		}			
		return value;
	}
	
	/**
	 * 添加动态绑定脚本
	 *
	 */
	private void addDynamicBindScript()
	{
		// Add mode with data binding only: for each tracked field it emits a try/catch block that
		// sets dataFld on the control to the add-field alias with dots replaced by underscores.
		// Fields with addField_Id 0 are skipped unless the alias mentions "form." or "session.".
		// Control f1 with alias form.x gives document.all["f1"].dataFld = "form_x". Output is
		// appended to the shared functionScript buffer.
		TemplateField aField = null;
		String theSpaces = "";
		if(super.single)
			theSpaces = JAVASCRIPT_SPACE;
		if(this.editType.equals(EDIT_TYPE_ADD))
		{
			if(super.isDataBinding)
			{
				for(int i=0; i<this.addLength(); i++)
				{
					aField = this.getAddFiled(i);
					if(aField ==null || aField.getAddFieldAlias().trim().equals(""))
						continue;
					if(aField.getAddField_Id()==0 && aField.getAddFieldAlias().indexOf("form.")==-1
							&& aField.getAddFieldAlias().indexOf("session.")==-1)
						continue;
					functionScript.append(theSpaces +"try\r\n" + theSpaces +"{\r\n");
					if(!aField.getFormCtrlType().toLowerCase().equals("checkbox") &&
						!aField.getFormCtrlType().toLowerCase().equals("radio"))
					{
						if(!aField.getFormCtrlType().equals("select"))
							functionScript.append(theSpaces + "    document.all[" +
								"\"" + aField.getFormCtrlName().trim() +
								"\"].dataFld = \"" +
								aField.getAddFieldAlias().replace('.', '_') + "\";\r\n");
						else
							functionScript.append(theSpaces + "    document.all[" +
								"\"" + aField.getFormCtrlName().trim() +
								"\"].dataFld = \"" +
								aField.getAddFieldAlias().replace('.', '_')+
								(aField.isCodeItem()?"_code\"":"\"")  + ";\r\n");
						if(aField.isCodeItem() && !aField.getFormCtrlType().equals("select") &&
								!aField.getFormCtrlType().equals("hidden") && !aField.getFormCtrlType().equals("file"))
							functionScript.append(theSpaces + "    document.all[" +
								"\"" + aField.getFormCtrlName().trim() +
								"_code\"].dataFld = \"" +
								aField.getAddFieldAlias().replace('.', '_')+
								"_code\";\r\n");
					}
					else
					{
						// Checkboxes and radios may be one element or a collection; length null
						// marks a single element, otherwise each member is bound in a loop.
						functionScript.append(theSpaces + "    if(document.all[" + "\"" +
							aField.getFormCtrlName().trim() +
							"\"].length==null)\r\n" +
							theSpaces +theSpaces+ "{\r\n");
						functionScript.append(theSpaces + "        document.all[" +
							"\"" + aField.getFormCtrlName().trim() +
							"\"].dataFld = \"" +
							aField.getAddFieldAlias().replace('.', '_') + "\";\r\n");
						if(aField.isCodeItem())
						{
								functionScript.append(
										theSpaces + "        document.all[" + "\"" +
										aField.getFormCtrlName().trim() +"_code\"].dataFld = \"" +
										aField.getAddFieldAlias().replace('.', '_') + "_code\";\r\n");
						}
						functionScript.append(
								theSpaces + "    }\r\n");
						functionScript.append(
								theSpaces + "    else\r\n" +
								theSpaces + "{\r\n");
						functionScript.append(
								theSpaces + "        for(var i=0; i<document.all[" + "\"" +
								aField.getFormCtrlName().trim() +
								"\"].length; i++)\r\n" +
								theSpaces +theSpaces +theSpaces+ "{\r\n");
						functionScript.append(theSpaces + "            document.all[" +
								"\"" + aField.getFormCtrlName().trim() +
								"\"][i].dataFld = \"" +
								aField.getAddFieldAlias().replace('.', '_') + "\";\r\n");
						if(aField.isCodeItem())
								functionScript.append(
										theSpaces + "            document.all[" + "\"" +
										aField.getFormCtrlName().trim() +
										"_code\"][i].dataFld = \"" +
										aField.getAddFieldAlias().replace('.', '_') + "_code\";\r\n");
						functionScript.append(theSpaces + "        }\r\n");
						functionScript.append(theSpaces + "    }\r\n");
					}
					functionScript.append(theSpaces + "}\r\n" +
						theSpaces + "catch(e)\r\n" + theSpaces + "{;}\r\n");
				}
			}
		}
	}
	
	/**
	 * Adds the bind script to functionScript, then returns the buffer's whole contents.
	 */
	private String getScriptFunction()
	{
		this.addDynamicBindScript();
		return functionScript.toString();
	}
	
	/**
	 * Builds a hidden _code input for each code item shown as a text control with a positive field
	 * id. For control f1, alias t.name and temp id 7 it writes <input type="hidden" name="f1_code"
	 * id="f1_code" dataSrc="#bind_7" dataFld="t_name_code">. A literal add-field alias becomes its
	 * value when addField_Id is 0. cm's form elements are appended last.
	 */
	private String generateCodeItemCtrl()
	{
		StringBuffer codeItemCtrl = new StringBuffer();
		TemplateField theItemField = null;
		String strFormCtrlType = "";
        String addFieldAlias = "";
		for(int i=0; i<this.length(); i++)
		{
			theItemField = this.get(i);
			if(theItemField.isCodeItem() && !theItemField.getFormCtrlType().equals(""))
			{
				strFormCtrlType = theItemField.getFormCtrlType().toLowerCase();
				if(theItemField.getField_Id()>0 && strFormCtrlType.equals("text"))
				{
					if(codeItemCtrl.length()>0)
						codeItemCtrl.append("\r\n");
					codeItemCtrl.append("<input type=\"hidden\" name=\"").append(theItemField.getFormCtrlName()).append("_code\"");
					codeItemCtrl.append(" id=\"").append(theItemField.getFormCtrlName()).append("_code\"");
                    if(theItemField.getAddField_Id()==0 && !(addFieldAlias = theItemField.getAddFieldAlias()).equals("") 
                       && addFieldAlias.indexOf("session.")==-1
                       && addFieldAlias.indexOf("form.")==-1)
                    {                    	
                        codeItemCtrl.append(" value=\"").append(addFieldAlias).append("\"");
                    }
					codeItemCtrl.append(" dataSrc=\"").append(this.getBindSource()).append("\"");
					codeItemCtrl.append(" dataFld=\"").append(theItemField.getFieldAlias().replace('.', '_')).append("_code\"")
					.append(">");
				}
			}
		}
        codeItemCtrl.append(this.cm.getFormElements());
		return codeItemCtrl.toString();
	}
}
