/*
 * Holds one template's data for the design page: the id, fixed at construction, the access-method
 * character, the component definitions and the escaped content.
 */
package net.zalrovia.templatedefine.eo;

import java.io.Serializable;

/**
 * 模板设计页面使用的模板数据：模板ID、访问方式、已定制部件定义和可编辑的（转义后的）模板内容。
 */
public class TemplateData implements Serializable
{
	private static final long serialVersionUID = -1L;

	//模板ID
	private int temp_Id;
	
	//模板类型（访问方式：q e v s f m r）
	private char templateType = ' ';
	
	//部件定义
	private String componentData = "";
	
	//模板内容（HTML已转义）
	private String fileContent = "";

	public TemplateData(int temp_Id)
	{
		this.temp_Id = temp_Id;
	}

	public int getTemp_Id()
	{
		return temp_Id;
	}

	public char getTemplateType()
	{
		return templateType;
	}

	public void setTemplateType(char templateType)
	{
		// Stays a blank space until this is called.
		this.templateType = templateType;
	}

	public String getComponentData()
	{
		return componentData;
	}

	public void setComponentData(String componentData)
	{
		// Null is stored as an empty string, so the getter never returns null; setFileContent
		// follows the same rule.
		this.componentData = componentData == null ? "" : componentData;
	}

	public String getFileContent()
	{
		return fileContent;
	}

	public void setFileContent(String fileContent)
	{
		this.fileContent = fileContent == null ? "" : fileContent;
	}
}
