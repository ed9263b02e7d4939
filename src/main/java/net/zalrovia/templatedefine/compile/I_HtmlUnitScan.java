package net.zalrovia.templatedefine.compile;

import java.util.Collection;

/**
 * HTML单元编译接口：扫描单元内容中的 &lt;$...$&gt; 标记，生成保存在 HtmlUnit_sys.IndexArea 中的编译结果
 * 及标记列表（标记个数保存在 TokenNumber 中）。
 */
public interface I_HtmlUnitScan
{
	/**
	 * 单元类型：1 数据列表单元，2 分页样式，3 不定长数据编辑
	 */
	public void setType(int type);

	/**
	 * 单元的原始HTML内容
	 */
	public void setContent(String content);

	/**
	 * 编译后的内容（IndexArea），单元语法错误时抛出异常，异常信息提示给用户
	 */
	public String getTargetContent() throws Exception;

	/**
	 * 扫描得到的标记（不含纯文本部分），须在 getTargetContent 之后调用
	 */
	public Collection getToken();
}
