/*
 * Edit-parser variant for query forms. The submit control is a plain button labelled for querying
 * that calls querySubmit, and the form runs doQueryAction on submit. The form posts to
 * publishlist.jsp when any component has id "issue", otherwise to systemquery.jsp. When data
 * binding is on, the button is rendered disabled and a different additional-element placeholder is
 * used.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Enumeration;

import net.gartania.engine.ComponentData;

public class QueryTemplateParser extends EditTemplateParser {
	
	private static final long serialVersionUID = -1L;
	private final static String QUERY_SUBMIT_ACTION = "systemquery.jsp";
	private final static String PUBLISH_SUBMIT_ACTION = "publishlist.jsp";
	private final static String SUBMIT_BUTTON_NAME = " 查询 ";

	protected String editType = "1";
	

	@Override
	protected String getBtnActionScript() {
		// The button id embeds the template id, the same id passed to the enabledButton script
		// call below.
		return new StringBuilder(" id=\"button_query_").append(getTemp_Id())
					.append("\" onclick=\"querySubmit(this);\"")
					.append(isDataBinding?" disabled":"").toString();
	}
	private String getActionString(){
		// Scans every component; the first one whose id is "issue" decides the action, so table
		// order does not matter. Values must be ComponentData, or the cast throws.
		Enumeration enums = components.keys();
		while(enums.hasMoreElements()){
			String key = (String)enums.nextElement();
			ComponentData cd = (ComponentData)components.get(key);
			if(cd.getId().equals("issue")){
				return PUBLISH_SUBMIT_ACTION;
			}
		}
		return QUERY_SUBMIT_ACTION;
	}
	@Override
	protected String getSubmitAction(String contextPath) {
		// The action is relative; contextPath is not used here.
		return new StringBuilder("action=\"").append(getActionString())
			.append("\" onsubmit=\"return doQueryAction()\"").toString();
	}
	
	@Override
	protected String getSumitButtonHTml() {
		
		return new StringBuilder("\r\n<div align=\"center\"><input type=\"button\" " +
				"id=\"button_query_").append(getTemp_Id()).append("\" value=\"")
				.append(getSumitButtonName())
				.append("\" onclick=\"querySubmit(this);\"")
				.append(isDataBinding?" disabled":"").append("></div>").toString();
	}

	@Override
	protected String enabledButton() {
		return new StringBuilder("    enabledButton(").append(
				getTemp_Id()).append(");\r\n").toString();
	}

	@Override
	protected String getSumitButtonName() {
		return SUBMIT_BUTTON_NAME;
	}

	
	@Override
	protected String getAdditionalReplacement() {
		// Chooses between a plain marker and a JSP expression, depending on whether data binding
		// is on.
		return isDataBinding?"----ADDITION_FORM_ELEMENT----":"<%=ADDITIONAL_FORM_ELEMENT%>";
	}

	/**
	 * Runs the inherited component compilation without generating any HTML.
	 */
	public void initCompileComponent() throws Exception {
	    super.compileComponent();
		
	}


}
