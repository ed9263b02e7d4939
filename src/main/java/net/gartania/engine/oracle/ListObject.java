/*
 * Builds Oracle SQL for list pages. makeQuerySql assembles the select, from and join parts from
 * the list's fields, and getFormCondition turns filled-in search fields into a condition string.
 * Code-item fields are resolved through TemplateManager to lookup tables joined with Oracle (+)
 * markers, so their display names come back beside the stored codes. Filter values enter the SQL
 * as literals. Numeric values and in-lists must first pass checkRawValue, and text values are
 * quoted by dealWithSingleQuote, which writes embedded quotes as chr(39).
 */
package net.gartania.engine.oracle;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;

public class ListObject extends net.gartania.engine.ListObject
{
	private static final long serialVersionUID = -1L;
	
	/**
	 * 处理包含单引号的字段值。
	 * @param theOriginalValue String 要处理的字段值。
	 * @param isLikeMatch boolean 该字段是否用在like匹配的语句，如果不是请传递false。
	 */
	protected String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch)
	{
		// Returns a complete SQL literal. A value without quotes is only wrapped: "abc" gives
		// 'abc', or '%abc%' for like. Each inner quote becomes a break in the string joined with
		// chr(39): "O'Neil" gives 'O' || chr(39) || 'Neil'.
		StringBuffer newValue = new StringBuffer(theOriginalValue);
        boolean isHaveStartQuote = false;
        boolean isHaveEndQuote = false;
		int position = -1;
        
		if (theOriginalValue.indexOf("'") >= 0)
		{
            // A leading or trailing quote is stripped and added back as a bare chr(39) term. So
            // "'abc" gives chr(39) || 'abc', and for like it gives '%' || chr(39) || 'abc%'.
            if (theOriginalValue.endsWith("'"))
            {
                newValue.deleteCharAt(newValue.length() - 1);
                isHaveEndQuote = true;
            }
            
            if (theOriginalValue.startsWith("'") && theOriginalValue.length() > 1)
            {
                newValue.replace(0, 1, "");
                isHaveStartQuote = true;
            }
            
			newValue = new StringBuffer(newValue.toString().replaceAll("'", "' || chr(39) || '"));

			if (isHaveStartQuote)
			{
                newValue.insert(0, "chr(39) || '");
                newValue.insert(0, (isLikeMatch)?"'%' || ":"");
			}
            else
            {
                newValue.insert(0, (isLikeMatch)?"'%":"'");
            }
            
            if (isHaveEndQuote)
            {
                newValue.append("' || chr(39)");
                newValue.append((isLikeMatch)?" || '%'":"");
            }
            else
            {
                newValue.append((isLikeMatch)?"%'":"'");
            }
            
			return newValue.toString();
		}
		else
        {
			return (isLikeMatch)?"'%" + theOriginalValue + "%'":"'" + theOriginalValue + "'";
        }
	}
	

	
	/**
	 * 检查未加引号直接拼入条件的字段值（数值字段或in操作符）。
	 */
	private void checkRawValue(TableField field, String value, String operator) throws Exception
	{
		// Text and date values are quoted elsewhere, so they are checked only for in; numeric
		// fields are checked for every operator. Text in-lists split on '|', and each item must be
		// a number or a quoted literal with doubled inner quotes. Numeric values split on '|' or
		// ',', and each item must be a plain decimal. Example: "1,2|3.5" passes, "1,,2" fails on
		// its empty item, and "'a'|'b''c'" passes for text.
		boolean isText = field.getFieldType() == 2 || field.isDate();
		if (isText && !operator.equals("in"))
			return;
		String[] items = operator.equals("in") ? value.split(isText ? "\\|" : "[|,]", -1) : new String[] { value };
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			if (!item.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)") && !(isText && item.matches("'([^']|'')*'")))
				throw new Exception("非法的查询条件值" + value + "！");
		}
	}
	
	//生成列表查询的SQL语句，代码项字段会关联对应的代码表以取得代码名称
	public String makeQuerySql(String joinString,String[] tableAliasName,Connection conn,int joinMethod,boolean ignoreLobFields,boolean isIncludeCode)
	    	throws Exception
	{
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector();
		Vector codeItemFields = new Vector();
		Hashtable assisAliasInfo = new Hashtable();
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		int tabMub = 0;
		String conditionFromCode = "";
		String tableFromCode = "";
    	StringBuffer outerJoin = new StringBuffer();
		
		//初始化表别名
		if (tableAliasName != null)
		{
			// Caller-supplied aliases come first; aliases taken from field prefixes are added
			// later without duplicates.
			for (int i = 0; i < tableAliasName.length; i++)
			{
				if (tableAliasName[i] != null && !tableAliasName[i].equals(""))
					tableAlias.add(tableAliasName[i]);
			}
		}
		
		// Distinct code aliases are gathered so TemplateManager is asked once. Each entry holds
		// the value compared with the code table's id column in [0], the code table name in [1],
		// and in [2] "1" when rows are also filtered by deptCode.
		for (int i = 0; i < this.length(); i++)
		{
			if (get(i).isCodeItem() && !codeItemFields.contains(get(i).getCodeAlias()))
				codeItemFields.add(get(i).getCodeAlias());
		}

		if(codeItemFields.size() > 0)
		{
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[])codeItemFields.toArray(tempArr);
		
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		for (int i = 0; i < this.length(); i ++)
		{
			listField = get(i);
			
			// Only a field with a positive Field_Id and a new, non-blank alias adds a column.
			// Output names replace '.' with '_', so a.name gives a.name as a_name.
			if (listField.getField_Id() > 0 && !allFields.contains(listField.getFieldAlias().trim()) &&(!listField.getFieldAlias().trim().equals("")))
			{
				pos = listField.getFieldAlias().indexOf(".");
				if (pos > 0)
				{
					tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
					if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias))
						tableAlias.add(tempTableAlias);
				}
				
				allFields.add(listField.getFieldAlias().trim());
				
				if (sqlBuffer.length() > 0)
					sqlBuffer.append(",");
					
				// Example: the first code field a.status, with info {7, CODE_T, 0} and
				// isIncludeCode set, selects "a.status as a_status_code,tb1.itemname as a_status".
				// It adds CODE_T tb1 to the code tables and adds "tb1.code(+)=a.status and
				// tb1.id(+)=7" to the conditions. Numbering tb1, tb2 and so on keeps each lookup a
				// separate alias.
				if (listField.isCodeItem()&&((tempAssisInfoArr = (String[])assisAliasInfo.get(listField.getCodeAlias()))!=null))
				{
					if(isIncludeCode)
					{
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.','_')).append("_code");
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");
					}
						
						sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(
							" as ").append(listField.getFieldAlias().trim().replace('.',
							'_'));
						
						if (tableFromCode.length() > 0) tableFromCode += ",";
						tableFromCode += tempAssisInfoArr[1] + " tb" + tabMub;
						
						if (conditionFromCode.length() > 0) conditionFromCode += " and ";
						conditionFromCode += "tb" + tabMub + ".code(+)=" + 
							listField.getFieldAlias() +
							" and tb" + tabMub + ".id(+)=" + tempAssisInfoArr[0];
						if (tempAssisInfoArr[2].equals("1") && !deptCode.equals("")) 
						conditionFromCode += " and tb" + tabMub + ".deptcode(+)='" + deptCode + "'";
				}
				else
                {
                    sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.','_'));
                }
			}
			
			// Link fields are tracked with a _para suffix so they don't clash with a list column
			// of the same alias. Their table prefix is recorded even when Field_Id is not
			// positive, but only a positive Field_Id selects a column.
			for (int j = 0; j < listField.length(); j++)
			{
				link = listField.get(j);
				
				if (!allFields.contains(link.getFieldAlias().trim()+"_para") && (!link.getFieldAlias().trim().equals("")))
				{
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0)
					{
						tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias))
							tableAlias.add(tempTableAlias);
					}
					
					allFields.add(link.getFieldAlias().trim()+"_para");

					if(link.getField_Id() > 0 && !link.getFieldAlias().trim().equals(""))
					{
					
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.','_')).append("_para");
					}
				}
			}
		}
		
		if (allFields.size() <= 0)
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		
		if (tableAlias.size() > 0)
		{
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[])tableAlias.toArray(theTableAlises);
			
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
			
			if (tempTableObjects == null)
				throw new Exception("系统定义错误！");
			
    	    // With joinMethod 1 and a non-blank join string, the from part comes from the parser
    	    // below. In every other case the resolved tables and the code tables are listed here.
    	    if (joinMethod != 1 || joinString.trim().equals(""))
    	    {
    			sqlBuffer.append(" from ");
    			for (int i = 0; i < tempTableObjects.length; i++)
    			{
					if (i > 0)
	    				sqlBuffer.append(",");
    				sqlBuffer.append(tempTableObjects[i].getTableName())
    					.append(" ").append(tempTableObjects[i].getAlias());
    			}
    	    }
    	    
			if (tableFromCode.length() > 0 && (joinMethod != 1 || joinString.trim().equals(""))) sqlBuffer.append("," + tableFromCode);
			
			sqlBuffer.insert(0, "select ");
			
			if (!joinString.trim().equals(""))
			{
    	        if (joinMethod == 1)
    	        {
    				// The join string goes to the base class's parser instance, and tableFromCode
    				// is passed with that result to ListObjectTools.addCodeTables.
    				sqlBuffer.append(ListObjectTools.addCodeTables(net.gartania.engine.CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects), tableFromCode));
                    
                    if (outerJoin.length() > 0)
                        sqlBuffer.append(outerJoin);
    	        }
    	        else
    	        {
                    if (outerJoin.length() > 0)
                        sqlBuffer.append(outerJoin);
                    
                    sqlBuffer.append(" where ").append(joinString);
    	        }
			} else if (outerJoin.length() > 0)
                sqlBuffer.append(outerJoin);
			
			if (conditionFromCode.length() > 0)
			{
				// Code-table conditions are added with " and " when "where" already appears in the
				// text; otherwise they start the where clause.
				if (sqlBuffer.indexOf("where") > 0)
					sqlBuffer.append(" and ").append(conditionFromCode);
				else
					sqlBuffer.append(" where ").append(conditionFromCode);
			}
			
			// Order fields are checked here but not appended. Each comma-separated entry must be
			// qualified by an alias of a queried table; "a.name, b.code desc" passes when a and b
			// are both queried.
			if (this.orderFields != null && !this.orderFields.trim().equals(""))
			{
				String[] orderFields = this.orderFields.trim().split("\\s*,\\s*");
				for (int i = 0; i < orderFields.length; i++)
				{
					if (orderFields[i].indexOf(".") == -1)
						throw new Exception("非法的排序字段" + orderFields[i] + "！");
					if (!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf("."))))
						throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
				}
			}
			
			return sqlBuffer.toString();
		}
		else
			throw new Exception("查询列表定义错误！");
	}
	
	/**
	 * 生成查询条件
	 *
	 */
	protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception
	{
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";
		
		if (tables== null)
			return "";
		
		// Each table's system fields are handled before its ordinary fields. Fields with status 0
		// or an empty value are skipped, and the rest are joined by " And " as alias.column,
		// operator and value.
		for (int i = 0; i < tables.length; i++)
		{
			for ( int x = 0; x < tables[i].sysLength(); x++ )
			{
				theField = tables[i].getSysField(x);
				
				if (theField.getStatus() == 0)
					continue;
                
				theValue = theField.getFieldValue();
                strOpeartor = theField.getOperator();
                
				if (theValue.equals(""))
					continue;

                // Values are checked before any quoting, so a numeric field holding text, or a
                // malformed in-list, stops the whole condition with an exception.
                checkRawValue(theField, theValue, strOpeartor);

                if (sqlCondition.length() > 0)
                {
                    sqlCondition.append(" And ");
                }

                if (theField.getFieldType() == 2 || theField.isDate())
                {
                    Tools.checkKeyword(theValue.toLowerCase());
                    if (strOpeartor.equals("like"))
                    {
                        // A like value without '%' is wrapped in % on both sides; a value that
                        // already has '%' is quoted as given, so its pattern is kept.
                        if (theValue.indexOf("%") == -1)
                        {
                            theValue = dealWithSingleQuote(theValue,true);
                        }
                        else
                        {
                            theValue = dealWithSingleQuote(theValue,false);
                        }
                        strOpeartor = " " + strOpeartor + " ";
                    } 
                    else if (!strOpeartor.equals("in"))
                    {
                        // [blank] compares with an empty literal. [null] becomes "is not null" for
                        // an operator ending in "<>" and "is null" for one otherwise ending in
                        // "=", and the operator is reduced to a space.
                        if (theValue.equals("[blank]"))
                        {
                            theValue = "''";
                        }
                        else if (theValue.equals("[null]"))
                        {
                            if (strOpeartor.endsWith("<>"))
                            {
                                strOpeartor = " ";
                                theValue = "is not null";
                            }
                            else if (strOpeartor.endsWith("="))
                            {
                                strOpeartor = " ";
                                theValue = "is null";
                            }
                        }
                        else
                        {
                            theValue = dealWithSingleQuote(theValue,false);
                        }
                    }
                    
                    if (theField.isDate())
                    {
                        // The value, already a quoted literal, has slashes turned into dashes and
                        // is then wrapped in TO_DATE with a fixed format.
                        theValue = theValue.replaceAll("/", "-");
                        theValue = "TO_DATE(" + theValue + ",'yyyy/mm/dd hh24:mi:ss')";
                    }
                }
					
				// In-list values were not quoted above; '|' separators become commas, so "1|2|3"
				// gives " in (1,2,3)".
				if (strOpeartor.equals("in"))
				{
					strOpeartor = " " + strOpeartor;
					theValue = "(" + theValue.replace('|', ',') + ")";
				}
				
				// For a date-only value (ten characters or fewer) with a "<" operator, the column
				// minus one day is compared. This moves the bound to the start of the next day, so
				// times on the bound day itself still match.
				if (theField.isDate() && strOpeartor.startsWith("<") && theField.getFieldValue().length() <= 10)
					sqlCondition.append("(").append(tables[i].getAlias() + "." + theField.getFieldName() + "-" + 1).
						append(")").append(strOpeartor).append(theValue);
				else
					sqlCondition.append(tables[i].getAlias() + "." + theField.getFieldName()).append(strOpeartor).append(theValue);
			}
			
			for ( int y = 0; y < tables[i].length(); y++ )
			{
				theField = tables[i].get(y);

				if (theField.getStatus() == 0)
					continue;
			
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				
				if (theValue.equals(""))
					continue;

                // In this pass [blank] becomes an empty string before the checks, so text fields
                // reach dealWithSingleQuote and compare with ''.
                if (theValue.equals("[blank]")) theValue = "";

                checkRawValue(theField, theValue, strOpeartor);

				if (sqlCondition.length() > 0)
					sqlCondition.append(" And ");

                if (theField.getFieldType() == 2 || theField.isDate())
                {
                    if (strOpeartor.equals("like"))
                    {
                        if (theValue.indexOf("%") == -1)
                        {
                            theValue = dealWithSingleQuote(theValue,true);
                        }
                        else
                        {
                            theValue = dealWithSingleQuote(theValue,false);
                        }
                        strOpeartor = " " + strOpeartor + " ";
                    }
                    else if (!strOpeartor.equals("in"))
                    {
                        if (theValue.equals("[blank]"))
                        {
                            theValue = "''";
                        }
                        else if (theValue.equals("[null]"))
                        {
                            if (strOpeartor.endsWith("<>"))
                            {
                                strOpeartor = " ";
                                theValue = "is not null";
                            }
                            else if (strOpeartor.endsWith("="))
                            {
                                strOpeartor = " ";
                                theValue = "is null";
                            }
                        }
                        else
                        {
                            theValue = dealWithSingleQuote(theValue,false);
                        }
                    }
                    
                    if (theField.isDate())
                    {
                        theValue = theValue.replaceAll("/", "-");
                        theValue = "TO_DATE(" + theValue + ",'yyyy/mm/dd hh24:mi:ss')";
                    }
				}
				
				if (strOpeartor.equals("in"))
				{
					strOpeartor = " " + strOpeartor;
					theValue = "(" + theValue.replace('|', ',') + ")";
				}
				
				if (theField.isDate() && strOpeartor.startsWith("<") && theField.getFieldValue().length() <= 10)
					sqlCondition.append("(").append(tables[i].getAlias() + "." + theField.getFieldName() + "-" + 1).
						append(")").append(strOpeartor).append(theValue);
				else
					sqlCondition.append(tables[i].getAlias() + "." + theField.getFieldName()).append(strOpeartor).append(theValue);
			}
		}
		
		return sqlCondition.toString();		
	}
}
