package net.zalrovia.templatedefine.eo;

import java.util.Enumeration;
import java.util.HashMap;

import net.gartania.engine.ComponentData;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.compile.CompileMediator;
import net.sylaria.util.StringTools;

/**
 * 编译模板中定制的部件：创建每个部件的实例，调用其编译接口(I_Compile)，
 * 把部件的头部/尾部HTML放入解析器的头/尾，收集校验脚本、表单元素及表单编码方式。
 */
public class ComplieComponent
{
	//表单编码方式，1为multipart/form-data
	private int formEncodingType = 0;
	
	//部件需要加入表单的元素
	private StringBuffer formElements = new StringBuffer();
	
	//部件的校验脚本
	private StringBuffer validJavaScript = new StringBuffer();
	
	public ComplieComponent(A_TemplateParser parser) throws Exception
	{
		HashMap variables = parser.getCompileVaraibales();
		StringBuffer topHtml = new StringBuffer();
		StringBuffer tailHtml = new StringBuffer();
		
		// CompileMediator finds the template type, id and fields through the registered parser.
		CompileMediator.setTemplateParser(variables, parser);
		
		Enumeration names = parser.getComponentNames();
		while (names.hasMoreElements())
		{
			String htmlElement = (String) names.nextElement();
			ComponentData cd = parser.getComponent(htmlElement);
			String className = cd.getClassName();
			Object instance = null;
			
			// A component type without a runtime class has nothing to compile.
			if (StringTools.isBlankStr(className))
			{
				continue;
			}
			try
			{
				instance = Class.forName(className.trim()).newInstance();
			}
			catch (Exception ex)
			{
				parser.getCompileAlertMessage().append("部件[").append(cd.getName()).append("]对应的类")
					.append(className).append("不存在").append("<br>");
				continue;
			}
			if (!(instance instanceof I_Compile))
			{
				continue;
			}
			
			if (instance instanceof I_Component)
			{
				I_Component component = (I_Component) instance;
				component.setName(htmlElement);
				component.setCnName(cd.getName());
				if (cd.getAttr() != null)
				{
					component.setAttribute(cd.getAttr(), false);
				}
			}
			
			// Errors thrown by the hooks stop the compilation; the message reaches the user.
			I_Compile compile = (I_Compile) instance;
			appendText(validJavaScript, compile.getValidJavaScript(variables));
			appendText(topHtml, compile.getCompileTopHtml(variables));
			appendText(tailHtml, compile.getCompileTailHtml(variables));
			appendText(formElements, compile.getFormElements(variables));
			if (compile.getFormEncodingType() == 1)
			{
				formEncodingType = 1;
			}
			String alert = compile.getCompileAlertMessage();
			if (!StringTools.isBlankStr(alert))
			{
				parser.getCompileAlertMessage().append(alert).append("<br>");
			}
		}
		
		if (topHtml.length() > 0)
		{
			parser.setHtmlHeader(parser.htmlHeader + "\r\n" + topHtml.toString());
		}
		if (tailHtml.length() > 0)
		{
			parser.setHtmlBottom(tailHtml.toString() + "\r\n" + parser.htmlBottom);
		}
	}
	
	private void appendText(StringBuffer buf, String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}
		if (buf.length() > 0 && !text.startsWith("\r\n"))
		{
			buf.append("\r\n");
		}
		buf.append(text);
	}

	/**
	 * 1 when any component needs a multipart form, else 0
	 */
	public int getFormEncodingType()
	{
		return formEncodingType;
	}

	/**
	 * Hidden form elements of all components, placed before the closing form tag
	 */
	public String getFormElements()
	{
		return formElements.toString();
	}

	/**
	 * Validation script of all components, appended to validInput
	 */
	public String getValidJavaScript()
	{
		return validJavaScript.toString();
	}
}
