package net.gartania.engine.common;

import java.util.HashMap;

/**
 * 部件的编译期接口：模板编译时生成校验脚本、页面头尾HTML及附加表单元素。
 * components为同一模板编译时共享的变量表（已输出标记、模板字段、模板Id及类型）。
 */
public interface I_Compile {
	/** 表单提交前的校验脚本 */
	public String getValidJavaScript(HashMap components) throws Exception;

	/** 页面头部追加的HTML（脚本/样式引用） */
	public String getCompileTopHtml(HashMap components) throws Exception;

	/** 页面尾部追加的HTML */
	public String getCompileTailHtml(HashMap components) throws Exception;

	/** 附加到表单中的元素 */
	public String getFormElements(HashMap components) throws Exception;

	/** 表单编码类型，1表示multipart/form-data */
	public int getFormEncodingType();

	/** 编译时的提示信息，null为无 */
	public String getCompileAlertMessage();
}
