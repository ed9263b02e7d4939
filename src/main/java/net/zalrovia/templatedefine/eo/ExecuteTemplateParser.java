package net.zalrovia.templatedefine.eo;

/**
 * 执行模板（访问方式 r）的解析器：表单提交到过程处理页面 procedure.jsp，其余与编辑模板相同。
 */
public class ExecuteTemplateParser extends EditTemplateParser
{
	private static final long serialVersionUID = -1L;

	private static final String EXECUTE_SUBMIT_ACTION = "procedure.jsp";

	private static final String SUBMIT_BUTTON_NAME = " 确定 ";

	public ExecuteTemplateParser()
	{
	}

	/**
	 * Same action as the edit form (encoding type kept), but posting to the relative
	 * procedure.jsp instead of postdata.jsp.
	 */
	@Override
	protected String getSubmitAction(String contextPath)
	{
		return super.getSubmitAction(contextPath).replaceFirst("postdata\\.jsp", EXECUTE_SUBMIT_ACTION);
	}

	@Override
	protected String getSumitButtonName()
	{
		return SUBMIT_BUTTON_NAME;
	}
}
