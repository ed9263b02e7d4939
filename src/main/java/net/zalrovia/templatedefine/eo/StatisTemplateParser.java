/*
 * Edit-parser variant for statistics forms: the form posts to systemstatis.jsp and the submit
 * button carries a statistics label.
 */
package net.zalrovia.templatedefine.eo;

public class StatisTemplateParser extends EditTemplateParser {
	
	private final static String QUERY_SUBMIT_ACTION = "systemstatis.jsp";
	private final static String SUBMIT_BUTTON_NAME = " 统计 ";

	protected String editType = "1";
	
	@Override
	protected String getSubmitAction(String contextPath) {
		// contextPath is joined directly, e.g. "/app/" gives "/app/systemstatis.jsp".
		return new StringBuilder("action=\"").append(contextPath).append(QUERY_SUBMIT_ACTION).append("\"").toString();
	}

	@Override
	protected String getSumitButtonName() {
		return SUBMIT_BUTTON_NAME;
	}

}
