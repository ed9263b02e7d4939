/*
 * Lets compile-time components reach the template parser through the shared compile variable map.
 * setTemplateParser stores the parser under a fixed key and its template Id under "tempId". Every
 * other method fetches the parser back from that map, so until it is called they return false,
 * null or -1, or do nothing. Through the parser, components query the access method and fields,
 * and change a field's validation control name, control type, permission entry and initial value
 * alias.
 */
package net.gartania.engine.compile;

import java.util.HashMap;

import net.sylaria.util.StringTools;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;

/**
 * 编译期部件与模板解析器之间的中介：通过编译变量表(A_TemplateParser.getCompileVaraibales())
 * 查询模板类型、模板Id及字段，并修改字段的校验与初始值定义。
 * 编译部件前须调用setTemplateParser把解析器登记到变量表中。
 */
public class CompileMediator {
	/** 变量表中保存模板解析器的键 */
	public static final String TEMPLATE_PARSER = "__template_parser__";

	private CompileMediator() {
	}

	/**
	 * 把模板解析器登记到编译变量表中
	 */
	public static void setTemplateParser(HashMap components, A_TemplateParser parser) {
		components.put(TEMPLATE_PARSER, parser);
		// The Id is stored separately so getTemplateId can read it without the parser.
		components.put("tempId", new Integer(parser.getTemp_Id()));
	}

	public static A_TemplateParser getTemplateParser(HashMap components) {
		if (components == null) {
			return null;
		}
		return (A_TemplateParser) components.get(TEMPLATE_PARSER);
	}

	/**
	 * 模板类型（访问方式）是否为type
	 */
	public static boolean validTemplateType(HashMap components, char type) {
		A_TemplateParser parser = getTemplateParser(components);
		if (parser == null) {
			return false;
		}
		return parser.getAccessMethod() == type;
	}

	/**
	 * 模板中是否定义了表单元素名为ctrlName的字段
	 */
	public static boolean isExitTemplateField(String ctrlName, HashMap components) {
		return getField(ctrlName, components) != null;
	}

	/**
	 * 部件以自己生成的表单元素代替模板字段的控件时，让字段的校验作用于新元素：
	 * 校验控件名改为newElName、控件类型改为ctrlType，部件有权限表达式时登记为新元素的权限。
	 */
	public static void setTemplateFieldValid(String ctrlName, String cnName, HashMap components, String newElName,
			String ctrlType, String permission) throws Exception {
		TemplateField field = getField(ctrlName, components);
		if (field == null) {
			throw new Exception("部件[" + cnName + "]关联的表单元素[" + ctrlName + "]不存在");
		}
		if (!StringTools.isBlankStr(newElName)) {
			field.setValidCtrlName(newElName);
		}
		if (!StringTools.isBlankStr(ctrlType)) {
			field.setFormCtrlType(ctrlType);
		}
		if (!StringTools.isBlankStr(permission) && !StringTools.isBlankStr(newElName)) {
			// The parser is non-null here because getField already found the field through it. A
			// permission is registered only when both the permission and the new element name are
			// given, and an existing entry for that name is kept.
			A_TemplateParser parser = getTemplateParser(components);
			parser.initNewFieldPermission();
			if (!parser.getFieldPermission().containsKey(newElName)) {
				parser.getFieldPermission().put(newElName, new PermissionBean(permission, newElName));
			}
		}
	}

	/**
	 * 修改字段的初始值定义（Add_FieldAlias），如部件自行提供字段值时设为不存在的表单参数
	 */
	public static void changeTempFieldInitValue(String ctrlName, HashMap components, String value) {
		TemplateField field = getField(ctrlName, components);
		if (field != null) {
			field.setAddFieldAlias(value);
		}
	}

	/**
	 * 编译中的模板Id，未知时为-1
	 */
	public static int getTemplateId(HashMap components) {
		Object id = components == null ? null : components.get("tempId");
		// The cached "tempId" Integer comes first; otherwise the parser's Id is used, and -1 when
		// neither exists.
		if (id instanceof Integer) {
			return ((Integer) id).intValue();
		}
		A_TemplateParser parser = getTemplateParser(components);
		return parser == null ? -1 : parser.getTemp_Id();
	}

	private static TemplateField getField(String ctrlName, HashMap components) {
		A_TemplateParser parser = getTemplateParser(components);
		if (parser == null || StringTools.isBlankStr(ctrlName)) {
			return null;
		}
		// The control name is trimmed before lookup; a blank name or a missing parser gives null.
		return parser.getFieldByName(ctrlName.trim());
	}
}
