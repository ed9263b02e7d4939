/*
 * User hook that receives the shared TemplateContext at each stage; its return code decides
 * whether processing continues.
 */
package net.gartania.engine.common;

/**
 * 模板动作（TemplateActionDefine_sys中定义的用户类）：进入、显示前后、保存前后执行。
 */
public interface I_TemplateAction {
	/** 返回-1时终止处理，getErrorMessage给出原因 */
	public int execute(TemplateContext context) throws Exception;

	public String getErrorMessage();
}
