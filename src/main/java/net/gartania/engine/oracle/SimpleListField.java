/*
 * Builds one list field's Oracle condition: after initFieldValue reads the request, it formats
 * fieldName, operator and fieldValue according to fieldType.
 */
package net.gartania.engine.oracle;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class SimpleListField extends net.gartania.engine.SimpleListField {
	
	/* (non-Javadoc)
	 * @see net.gartania.engine.SimpleListField#getSqlConditioin(net.sylaria.common.I_ValuesObject)
	 */
	@Override
	public String getSqlConditioin(I_ValuesObject request) throws Exception {
		String statement=null;
		initFieldValue(request);
		// A blank value means no condition and is returned as null.
		if(StringTools.isBlankStr(fieldValue)) return statement;
		// like is allowed only for types 2 and 16.
		if(operator.equals("like")&&(fieldType!=2&&fieldType!=16)){
			throw new Exception(fieldCnName+"字段不能使用like运算符");
		}
		switch(fieldType){
			case 2:
			case 16:
				// 单引号转义为两个单引号
				if(!operator.equals("like")){
					// Quotes are doubled, so O'Neill compares with 'O''Neill'.
					statement=fieldName+operator+"'"+fieldValue.replace("'", "''")+"'";
				}else{
					statement=fieldName+" "+operator+" '%"+fieldValue.replace("'", "''")+"%'";
				}
				break;
			case 4:
				if(!StringTools.isNumeric(fieldValue)) throw new Exception(fieldCnName+"的数值["+fieldValue+"]必需为数值类型");
				statement=fieldName+operator+fieldValue;
				break;
			case 8:
				if(!StringTools.isDate(fieldValue)) throw new Exception(fieldCnName+"的数值["+fieldValue+"]必需为时间类型");
				// The value must pass StringTools.isDate and is wrapped in TO_DATE with the
				// yyyy/mm/dd hh24:mi:ss mask.
				statement=fieldName+operator+"TO_DATE('"+fieldValue+"','yyyy/mm/dd hh24:mi:ss')";
				break;
			// LOB types are rejected; any unlisted type leaves the statement null.
			case 32:
			case 64:
				throw new Exception(fieldCnName+"为LOB类型字段");
		}
		return statement;
	}
}
