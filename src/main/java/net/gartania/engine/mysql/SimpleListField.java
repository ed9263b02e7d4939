/*
 * Builds one MySQL condition term for a single list field from request values, quoting and
 * escaping text, checking numbers and dates, and refusing LOB types.
 */
package net.gartania.engine.mysql;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class SimpleListField extends net.gartania.engine.SimpleListField {
public SimpleListField() {
		super();
	}
	/**
	 * 根据字段信息生成Sql第三分结构
	 * @param request 请求信息
	 * @return sql第三结构
	 */
	public String getSqlConditioin(I_ValuesObject request) throws Exception {
		String statement = null;
		// A blank value after loading from the request yields null, meaning no condition.
		this.initFieldValue(request);
		if (StringTools.isBlankStr(this.fieldValue))
			return statement;
		// like is allowed only for the text types 2 and 16.
		if ((this.operator.equals("like")) && (this.fieldType != 2) && (this.fieldType != 16) )
			throw new Exception(this.fieldCnName + "字段不能使用like运算符");
		// Example: fieldName name, operator like, value ab gives name like '%ab%'; type codes not
		// listed return null.
		switch (this.fieldType) {
		case 2:
		case 16:
			// 转义反斜杠与单引号，防止拼接到SQL中的字符串被截断
			if (!operator.equals("like"))
				statement = this.fieldName + operator + "'" + this.fieldValue.replace("\\", "\\\\").replace("'", "\\'")+ "'";
			else
				statement = this.fieldName + " " +operator + " '%" + this.fieldValue.replace("\\", "\\\\").replace("'", "\\'")+ "%'";
			break;
		case 4:
			if (!StringTools.isNumeric(this.fieldValue))
				throw new Exception(this.fieldCnName + "的数值["+fieldValue+"]必需为数值类型");
			statement = this.fieldName + operator
					+ this.fieldValue;
			break;
		case 8:
			if (!StringTools.isDate(this.fieldValue))
				throw new Exception(this.fieldCnName + "的数值["+fieldValue+"]必需为时间类型");
			statement = this.fieldName + operator + "'"+ this.fieldValue+ "'";
			break;
		case 32:
		case 64:
			throw new Exception(this.fieldCnName + "为LOB类型字段");
		}
		return statement;
	}
}
