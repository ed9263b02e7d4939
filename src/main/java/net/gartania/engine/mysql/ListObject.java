/*
 * Builds MySQL query text for a list definition. makeQuerySql turns the list's fields and link
 * fields into aliased select columns. It looks up code-item display data through TemplateManager
 * to add left outer joins, resolves table aliases into table objects for the from clause, and
 * checks the inherited order fields. getFormCondition turns filled-in table field values into an
 * And-joined condition, quoting text with dealWithSingleQuote and checking numbers with
 * checkNumber or makeInList.
 */
package net.gartania.engine.mysql;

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
	 * Backslashes are doubled before quotes are escaped, so a quote's new backslash is not doubled
	 * again; a'b\ becomes 'a\'b\\', and with isLikeMatch the text ab becomes '%ab%'.
	 */
	protected String dealWithSingleQuote(String theOriginalValue,boolean isLikeMatch)
	{
		//先转义反斜杠，再转义单引号
		if (isLikeMatch)
			return new StringBuilder("'%").append(theOriginalValue.replace("\\","\\\\").replaceAll("'","\\\\'")).append("%'").toString();
		return new StringBuilder("'").append(theOriginalValue.replace("\\","\\\\").replaceAll("'","\\\\'")).append("'").toString();
	}

	/**
	 * BigDecimal parsing only validates the text, and the trimmed text is returned as written: "
	 * 12.50 " gives "12.50", and exponent forms such as 1e3 also pass.
	 */
	private String checkNumber(String theValue) throws Exception
	{
		String v = theValue.trim();
		try {
			new java.math.BigDecimal(v);
		} catch (NumberFormatException e) {
			throw new Exception("非法的数值" + theValue + "！");
		}
		return v;
	}

	/**
	 * Text lists split on | only, while numeric lists split on | or a comma. The -1 limit keeps
	 * trailing empty items, so "1,2," yields an empty item that checkNumber rejects. For text,
	 * a|'b' gives ('a','b'): an item already in single quotes is unwrapped before quoting, while
	 * any other item keeps its surrounding spaces.
	 */
	private String makeInList(String theValue, boolean isString) throws Exception
	{
		String[] items = isString ? theValue.split("\\|", -1) : theValue.split("[|,]", -1);
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0) sb.append(",");
			if (isString)
			{
				String t = items[i].trim();
				if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) t = t.substring(1, t.length() - 1);
				else t = items[i];
				sb.append(dealWithSingleQuote(t, false));
			}
			else sb.append(checkNumber(items[i]));
		}
		return sb.append(")").toString();
	}
	
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod, boolean ignoreLobFields, boolean isIncludeCode) throws Exception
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
		
		// Caller-given aliases seed the table list, and null or empty entries are skipped.
		if(tableAliasName != null)
		{
			for(int i = 0;i < tableAliasName.length;i++)
			{
				if(tableAliasName[i] != null && !tableAliasName[i].equals(""))tableAlias.add(tableAliasName[i]);
			}
		}
		
		// Distinct code aliases are collected first, so one TemplateManager call covers every code
		// item.
		for(int i = 0;i < this.length();i++)
		{
			if(this.get(i).isCodeItem() && !codeItemFields.contains(this.get(i).getCodeAlias()))
				codeItemFields.add(this.get(i).getCodeAlias());
		}
		
		if(codeItemFields.size() > 0)
		{
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[])codeItemFields.toArray(tempArr);
			
			/*对编码表进行访问，根据编码字段的辅助编码找到编码定义
			 * 将编码表编码、Id、回显字段和对应的数据表名返回
			 */
			TemplateManager tm =TemplateManager.getInstance();
			tm.setConnection(conn);
			// Each value is a String[] used as [0] the id matched against tbN.id, [1] the table to
			// join and [2] a flag where "1" adds a deptcode test.
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}
		
		for(int i = 0;i < this.length();i++)
		{
			listField = this.get(i);
			// Only fields with an id above zero, a non-empty alias and no earlier duplicate are
			// selected. For alias a.name, a is added as a table alias and the column is named
			// a_name.
			if(listField.getField_Id() > 0 && !allFields.contains(listField.getFieldAlias().trim()) && !listField.getFieldAlias().trim().equals("")){
				//将所有的表别名取出，以便表的初始化
				pos = listField.getFieldAlias().indexOf(".");
				if (pos > 0)
				{
					tempTableAlias = listField.getFieldAlias().substring(0,pos).trim();
					if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias))
						tableAlias.add(tempTableAlias);
				}
				allFields.add(listField.getFieldAlias().trim());
				if (sqlBuffer.length() > 0)sqlBuffer.append(",");
				// A code item with lookup data shows tbN.itemname under the field's column alias.
				// The raw value is added as a_name_code only when isIncludeCode is set, and each
				// such field gets its own numbered join alias tb1, tb2 and so on.
				if(listField.isCodeItem() && (tempAssisInfoArr = (String[])assisAliasInfo.get(listField.getCodeAlias())) != null){
					if (isIncludeCode){
						//仅当需要编码字段时，才将编码回显字段加入
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.','_')).append("_code");
						if (sqlBuffer.length() > 0)sqlBuffer.append(",");
					}
					
					//组装回显字段的关联查询
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.','_'));
					
					// For field a.dept this adds " left outer join T tb1 on a.dept=tb1.code and
					// tb1.id=<id>".
					outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);
					outerJoin.append(" on ").append(listField.getFieldAlias()).append("=tb").append(tabMub).append(".code");
					outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
					//辅助信息标志为1时，加入deptcode判断条件
					if (tempAssisInfoArr[2].equals("1") && !deptCode.equals("")){
						outerJoin.append(" and tb").append(tabMub).append(".deptcode='").append(deptCode).append("'");
					}
				}
				else{
					sqlBuffer.append(listField.getFieldAlias().trim());
					sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.','_'));
				}
			}
			// Link aliases are recorded with a _para suffix, so a link that shares a list field's
			// alias is still selected, as a_name_para. Its table alias is collected even when its
			// id is zero, but only ids above zero add a column.
			for(int j = 0;j < listField.length();j++){
				//注意:这里一定要在后面追加"_para",防止跟其他子对象取得的参数冲突
				//只选择了跳转字段，没选择查询字段的情况
				link = listField.get(j);
				if(allFields.contains(link.getFieldAlias().trim()+"_para") || link.getFieldAlias().trim().equals("")) continue;
				pos = link.getFieldAlias().trim().indexOf(".");
				if (pos > 0)
				{
					tempTableAlias = link.getFieldAlias().substring(0,pos).trim();
					if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias))
						tableAlias.add(tempTableAlias);
				}
				allFields.add(link.getFieldAlias().trim()+"_para");
				if(link.getField_Id() > 0 && !link.getFieldAlias().trim().equals(""))
				{
					if (sqlBuffer.length() > 0)sqlBuffer.append(",");
					sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.','_')).append("_para");
				}
			}
		}
		
		// Link entries count here, so a list whose only database fields are link fields still
		// passes.
		if(allFields.size() <= 0) throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		if (tableAlias.size() > 0)
		{
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[])tableAlias.toArray(theTableAlises);
			// Table objects are built from the collected aliases and used below for the from list
			// and for the outer join text.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises,conn);
			if (tempTableObjects == null) throw new Exception("系统定义错误！");
		}
		else
		{
			throw new Exception("查询列表定义错误！");
		}
		
		if (joinMethod != 1 || joinString.trim().equals("")){		//joinMethod为1且有连接表达式时不在from中加入表定义
			sqlBuffer.append(" from ");
			for(int i = 0;i < tempTableObjects.length;i++)
			{
				if(i > 0) sqlBuffer.append(",");
				sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
			}
		}
		if(tableFromCode.length() > 0)sqlBuffer.append(",").append(tableFromCode);
		
		// The select keyword is inserted only after the column list and the from list are
		// complete.
		sqlBuffer.insert(0, "select ");
		//连接表之间的外连接表达式
		if(!joinString.trim().equals(""))
		{
			// With joinMethod 1, the parser's join text replaces the from list and the code-item
			// joins follow it. Otherwise the code-item joins must come before the where clause
			// that holds joinString.
			if (joinMethod == 1)
			{
				//外连接的处理
				sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString,tempTableObjects));
				if(outerJoin.length() > 0)sqlBuffer.append(outerJoin);
			}
			else
			{
				if(outerJoin.length() > 0)sqlBuffer.append(outerJoin); 
				sqlBuffer.append(" where ").append(joinString);
			}
		}
		else{
			//只有一个主表的情况
			if(outerJoin.length() > 0)sqlBuffer.append(outerJoin);
		}
		if(conditionFromCode.length() > 0){
			if(sqlBuffer.indexOf("where") > 0)sqlBuffer.append(" and ").append(conditionFromCode);
			else sqlBuffer.append(" where ").append(conditionFromCode);
		}
		
		//对排序字段进行有效性检测
		if (orderFields!=null && !orderFields.trim().equals(""))
		{
			// The local array hides the inherited field, hence this.orderFields. Items split on
			// commas with any spacing, and each must be alias-qualified with a known alias: in
			// "a.id desc" the prefix is a.
			String[] orderFields = this.orderFields.trim().split("\\s*,\\s*");
			for (int i=0;i<orderFields.length;i++)
			{
				if (orderFields[i].indexOf(".") == -1)
					throw new Exception("非法的排序字段" + orderFields[i] + "！");
				//判断排序字段可能所在的表是否在进行查询的范围之内
				if (!tableAlias.contains(orderFields[i].substring(0,orderFields[i].indexOf("."))))
					throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
			}
		}
		// The text ends after the joins or where clause, with no order by clause.
		return sqlBuffer.toString();
	}

	/**
	 * For each table, system fields are handled first and regular fields second. Only fields with
	 * a non-zero status and a non-empty value add a term. Type 2 and date fields are quoted and
	 * other fields are checked as numbers. The operator is appended as given, so alias t, field
	 * name, operator = and O'Neil give t.name='O\'Neil'.
	 */
	protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception
	{
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";
		
		if(tables == null)return "";
		for(int i = 0;i < tables.length;i++)
		{
			for(int x = 0;x < tables[i].sysLength();x++){
				theField = tables[i].getSysField(x);
				if(theField.getStatus() != 0){
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();
					if(!theValue.equals(""))
					{
						// The [blank] marker becomes empty text, which ends up as '' or, under
						// like, '%%'.
						if (theValue.equals("[blank]")) theValue = "";
						if (sqlCondition.length() > 0)sqlCondition.append(" And ");
						if (theField.getFieldType() == 2 || theField.isDate()){
							// Only system field text is passed through Tools.checkKeyword, in
							// lower case, before it is quoted.
							Tools.checkKeyword(theValue.toLowerCase());
							if (strOpeartor.equals("like")){
								// A like value without % gets wrapped in %, while a value that has
								// % keeps the caller's wildcards as they are.
								if (theValue.indexOf("%") == -1)theValue = dealWithSingleQuote(theValue,true);
								else theValue = dealWithSingleQuote(theValue,false);
								strOpeartor = new StringBuilder(" ").append(strOpeartor).append(" ").toString();
							}
							else if(!strOpeartor.equals("in")){
								if (theValue.equals("[blank]")){
									theValue = "''";
								}
								else if (theValue.equals("[null]")){
									// [null] turns the operator into a space, giving t.col is not
									// null or t.col is null; any operator ending in =, including
									// <=, takes the is null form.
									if (strOpeartor.endsWith("<>")){
										strOpeartor = " ";theValue = "is not null";
									}
									else if (strOpeartor.endsWith("=")){
										strOpeartor = " ";theValue = "is null";
									}
								}
								else theValue = dealWithSingleQuote(theValue,false);
							}
							// Slashes in date text become dashes after quoting.
							if(theField.isDate())theValue = theValue.replaceAll("/", "-");
						}
						// The in operator gets a leading space, and its values are quoted or
						// number-checked one by one, giving t.id in (1,2).
						if(strOpeartor.equals("in")){
							strOpeartor = new StringBuilder(" ").append(strOpeartor).toString();
							theValue = makeInList(theValue, theField.getFieldType() == 2 || theField.isDate());
						}
						else if (!(theField.getFieldType() == 2 || theField.isDate())) theValue = checkNumber(theValue);
						sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
					}
				}
			}
			// Regular fields follow the same steps, but they skip the [blank] replacement and the
			// keyword check.
			for(int y = 0;y < tables[i].length();y++){
				theField = tables[i].get(y);
				if(theField.getStatus() != 0){
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();
					if(!theValue.equals("")){
						if (sqlCondition.length() > 0)sqlCondition.append(" And ");
						if (theField.getFieldType() == 2 || theField.isDate()){
							if (strOpeartor.equals("like")){
								if (theValue.indexOf("%") == -1)theValue = dealWithSingleQuote(theValue,true);
								else theValue = dealWithSingleQuote(theValue,false);
								strOpeartor = new StringBuilder(" ").append(strOpeartor).append(" ").toString();
							}
							else if(!strOpeartor.equals("in")){
								if (theValue.equals("[blank]")){
									theValue = "''";
								}
								else if (theValue.equals("[null]")){
									if (strOpeartor.endsWith("<>")){
										strOpeartor = " ";theValue = "is not null";
									}
									else if (strOpeartor.endsWith("=")){
										strOpeartor = " ";theValue = "is null";
									}
								}
								else theValue = dealWithSingleQuote(theValue,false);
							}
							if(theField.isDate()){
								theValue = theValue.replaceAll("/", "-");
								// A <= date bound without a time loses its closing quote and gets
								// 23:59:59' appended, so the whole last day matches; this only
								// applies when the operator is exactly <= with no spaces.
								if(strOpeartor.equals("<=") && theValue.indexOf(" ") == -1)theValue = theValue.substring(0, theValue.length() -1) + " 23:59:59'";
							}
						}
						if(strOpeartor.equals("in")){
							strOpeartor = new StringBuilder(" ").append(strOpeartor).toString();
							theValue = makeInList(theValue, theField.getFieldType() == 2 || theField.isDate());
						}
						else if (!(theField.getFieldType() == 2 || theField.isDate())) theValue = checkNumber(theValue);
						sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
					}
				}
			}
		}
		return sqlCondition.toString();
	}
}
