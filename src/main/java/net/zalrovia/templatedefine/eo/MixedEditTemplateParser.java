/*
 * Extends the edit parser so the generated form posts to postdata.jsp, fetches values only for
 * fields that have an add-field alias, and appends hidden inputs for table actions. getHtmlBody
 * takes the parent's body and inserts those inputs just before the first closing form tag. The
 * inputs come from the access condition text, which holds one "name,type" pair per CRLF-separated
 * line.
 */
package net.zalrovia.templatedefine.eo;

import net.zalrovia.eo.TemplateField;

public class MixedEditTemplateParser extends EditTemplateParser {
	private final static String EDIT_SUBMIT_ACTION = "postdata.jsp";

	/**
	 * for edit case
	 */
	@Override
	protected String getSubmitAction(String contextPath) {
		return "action=\"postdata.jsp\"";
	}

	/**
	 * 要检索的表元素数据名称
	 */
	@Override
	protected boolean isRetriveElementValue(TemplateField field) {
		// A field counts only if its add-field alias is non-blank after trimming; the getter must
		// not return null, or trim throws.
		if (!field.getAddFieldAlias().trim().equals(""))
			return true;

		return false;
	}
	
	@Override
	public String getHtmlBody(String contextPath) {
		StringBuffer htmlBodyBuf = new StringBuffer(super.getHtmlBody(contextPath));
		String strTbActionDefine = getTbActionDfValue();
		// Only the first "</form>" is used. If there is none, or there are no actions, the parent
		// body is returned unchanged; inserting before the tag keeps the hidden inputs inside the
		// submitted form.
		int pos = htmlBodyBuf.indexOf("</form>");		
		if(!strTbActionDefine.equals("") && pos != -1)
			htmlBodyBuf.insert(pos, strTbActionDefine);
		return htmlBodyBuf.toString();
	}
	
	/**
	 * Each line such as "orders,3" becomes a hidden input named action_orders_user with value 3.
	 * One bad line replaces the whole result with a red error banner, and getHtmlBody inserts that
	 * banner in place of the inputs.
	 */
	private String getTbActionDfValue(){
		String tableActions = getAccessConditon();
		StringBuffer actionSettingBuf = new StringBuffer();
		String[] arrTableActions = null;
		String[] theValues = null;
		int actionType=0;
		if (tableActions == null || tableActions.trim().equals(""))
			return "";
		
		// Lines split only on CRLF, so "a,1\nb,2" stays one line, splits into three parts and
		// yields the error banner.
		arrTableActions = tableActions.split("\r\n");
		
		for (int i=0;i<arrTableActions.length;i++){
			theValues = arrTableActions[i].split(","); 
			if (theValues.length != 2)
				return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误！</b></font>";
			
			try{
				// parseInt rejects surrounding spaces, so "orders, 3" gives the illegal-type
				// banner.
				actionType = Integer.parseInt(theValues[1],10);
			}catch(Exception ex){
				return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误，定义非法的表操作类型！</b></font>";
			}
			
			if (actionSettingBuf.length() > 0)
				actionSettingBuf.append("\r\n");
			
			actionSettingBuf.append("<input type=\"hidden\" name=\"action_")
							.append(theValues[0]).append("_user\" value=\"")
							.append(actionType).append("\">");
		}

		return actionSettingBuf.toString();
	}
	
}
