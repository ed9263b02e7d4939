/*
 * Carries the state of one template run: the template and its context, the edit mode, and the
 * query and limit strings. The setters may replace any of these during the run.
 */
package net.gartania.engine.common;

import net.gartania.engine.Template;

/**
 * 模板一次运行的参数：模板、上下文、编辑类型、查询串及限制条件。
 */
public interface I_TemplatePara {
	public Template getTemplate();

	public TemplateContext getContext();

	public void setTemplateContext(TemplateContext context);

	/** 0新增，1显示，2修改 */
	public int getEditType();

	public void setEditType(int editType);

	/** 编辑类型对应的数据提取规则，未定义时为"" */
	public String getDataRetrRule();

	/** "@@"分隔的 alias.field=value 条件 */
	public String getQueryString();

	public void setQueryString(String queryString);

	/** "@@"分隔的行限制条件，无时为"" */
	public String getLimitCondition();

	public void setLimitCondition(String limitCondition);

	/**
	 * Whether the generated SQL should be printed for this run.
	 */
	public boolean isPrintSql();

	/** 是否在处理表单提交 */
	public boolean isPost();
}
