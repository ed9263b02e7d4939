/*
 * Turns one submitted simple-list field value into a SQL Server condition of the form name,
 * operator, value. fieldType selects the quoting and validation, and a blank value produces null
 * instead of a condition.
 */
package net.gartania.engine.sqlserver;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class SimpleListField extends net.gartania.engine.SimpleListField{

	private static final long serialVersionUID = 1;

	public SimpleListField(){

	}

	@Override
	public String getSqlConditioin(I_ValuesObject request) throws Exception{
		String statement = null;
		// fieldValue is loaded from the request first, and every check below works on that value.
		this.initFieldValue(request);
		if(StringTools.isBlankStr(fieldValue)){ //为空值
			return statement;
		}
		//检查like关键字是否可以使用
		if((operator.equals("like") && fieldType != 2) && fieldType != 16) {
			throw new Exception(this.fieldCnName + "字段不能使用like运算符");
		}
		switch(fieldType) {
		case 2:
		case 16:
			if(operator.equals("like")){
				// Types 2 and 16 are quoted with their single quotes doubled. like adds % on both
				// sides, giving name like '%ab%'.
				statement =  new StringBuilder(this.fieldName).append(" ").append(operator).append(" '%").append(fieldValue.replaceAll("'", "''")).append("%'").toString();
			}else{
				statement =  new StringBuilder(this.fieldName).append(operator).append("'").append(fieldValue.replaceAll("'", "''")).append("'").toString();
			}
			break;
		case 4:
			if (!StringTools.isNumeric(fieldValue)) {
				throw new Exception(this.fieldCnName + "的数值[" + fieldValue + "]必需为数值类型");
			}else{
				statement = new StringBuilder(this.fieldName).append(operator).append(fieldValue).toString();
			}
			break;
		case 8:
			// Type 8 must pass StringTools.isDate, and is then quoted as given.
			if (!StringTools.isDate(fieldValue)) {
				throw new Exception(this.fieldCnName + "的数值[" + fieldValue + "]必需为时间类型");
			}else{
				statement = new StringBuilder(this.fieldName).append(operator).append("'").append(fieldValue).append("'").toString();
			}
			break;
		// Types 32 and 64 always throw, while any unlisted type returns null.
		case 32:
		case 64:
			throw new Exception(this.fieldCnName + "为LOB类型字段");
		default:
		}
		return statement;
	}
}
