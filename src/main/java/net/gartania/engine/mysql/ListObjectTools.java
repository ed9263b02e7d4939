/*
 * Builds MySQL query text for a list definition held in the inherited listObject. makeQuerySql
 * turns its fields into a select list and maps the table aliases found in field names to tables
 * through ResourceBuilder. It adds a left outer join for each code-item field to the table
 * TemplateManager reports for its code alias, then appends the join condition. getFormCondition
 * separately walks table objects filled from a form and emits one "alias.field operator value"
 * term per field that has a value, joined by " And ". Both quote text through dealWithSingleQuote
 * and reject non-numeric values for numeric columns.
 */
package net.gartania.engine.mysql;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.A_ListObjectTools;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.util.StringTools;

public class ListObjectTools extends A_ListObjectTools {
	private static final long serialVersionUID = -1;
public ListObjectTools() {
	}
	/**
	 * 对字段值中的'符号进行替换处理
	 * @param theOriginalValue 原符串
	 * @param isLikeMatch 是否是模糊匹配
	 * @return 替换的字串
	 */
	public String dealWithSingleQuote(String theOriginalValue,boolean isLikeMatch ){
		// Backslashes are doubled before quotes are escaped, so an input backslash cannot pair
		// with the added one; e.g. O'Brien becomes 'O\'Brien', or '%O\'Brien%' for a like match.
		if (isLikeMatch)
			return new StringBuilder("'%").append(theOriginalValue.replace("\\","\\\\").replaceAll("'","\\\\'")).append("%'").toString();
		else
			return new StringBuilder("'").append(theOriginalValue.replace("\\","\\\\").replaceAll("'","\\\\'")).append("'").toString();
	}
	/**
	 * 生成in运算符的取值列表
	 * @param theOriginalValue 以|或,分隔的原始取值
	 * @param isText 是否为字符或日期类型
	 * @return 取值列表字串
	 */
	private String makeInList(String theOriginalValue, boolean isText) throws Exception {
		// Limit -1 keeps trailing empty items, so "1,2," yields three items, the last one empty.
		String[] items = theOriginalValue.split("[|,]", -1);
		StringBuilder sb = new StringBuilder("(");
		for (int k = 0; k < items.length; k++) {
			String item = items[k].trim();
			if (k > 0)
				sb.append(",");
			if (isText) {
				// A quote-wrapped item is unwrapped before being quoted again, so "a|'b', c" gives
				// ('a','b','c').
				if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'"))
					item = item.substring(1, item.length() - 1);
				sb.append(dealWithSingleQuote(item, false));
			} else {
				// Numeric items are written unquoted and each must pass isNumeric; one bad item
				// fails the whole list.
				if (!StringTools.isNumeric(item))
					throw new Exception("非法的查询数值" + item + "！");
				sb.append(item);
			}
		}
		return sb.append(")").toString();
	}
	/**
	 * 根据ListObject定义生成ＳＱＬ语句
	 * @param joinString 连结表的主键关系式
	 * @param tableAliasName 表别名数组
	 * @return SQL语句
	 */
	public String makeQuerySql(String joinString,String[] tableAliasName,Connection conn,int joinMethod,boolean ignoreLobFields,boolean isIncludeCode)throws Exception{
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector();
		Vector codeItemFields = new Vector();
		// Filled only when some field is a code item; maps each code alias to a String array whose
		// element 1 is the lookup table and element 0 the id matched in the join.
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
		
		// Aliases given by the caller come first in the table list; null or empty entries are
		// dropped.
		if ((tableAliasName!=null)){
			for (int i=0;i<tableAliasName.length;i++){
				if ((tableAliasName[i]!=null) && (!tableAliasName[i].equals(""))){
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		// Distinct code aliases are gathered so the template lookup is done once for all of them.
		for (int i=0;i<this.listObject.length();i++){
			if ((this.listObject.get(i).isCodeItem()) && (!codeItemFields.contains(this.listObject.get(i).getCodeAlias()))){
				codeItemFields.add(this.listObject.get(i).getCodeAlias());
			}
		}
		if (codeItemFields.size()>0){
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[])codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}
		for (int i=0;i<this.listObject.length();i++){
			listField = this.listObject.get(i);
			// Only fields with a positive id and a non-blank alias enter the select list, and each
			// alias only once.
			if ((listField.getField_Id()>0) && (!allFields.contains(listField.getFieldAlias().trim())) && (!listField.getFieldAlias().trim().equals(""))){
				// The text before the first dot is the table alias; an alias with no dot, or one
				// starting with a dot, adds no table.
				pos = listField.getFieldAlias().indexOf(".");
				if (pos>0){
					tempTableAlias = listField.getFieldAlias().substring(0,pos).trim();
					if (!tempTableAlias.equals("")){
						if (!tableAlias.contains(tempTableAlias))
							tableAlias.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim());
				if (sqlBuffer.length()>0)
					sqlBuffer.append(",");
				
				// The lookup result is assigned inside the condition; a code item without template
				// info falls to the plain column branch.
				if (listField.isCodeItem() && (tempAssisInfoArr=(String[])assisAliasInfo.get(listField.getCodeAlias()))!=null ){
					if (isIncludeCode){
						// Example: "a.sex" with isIncludeCode gives "a.sex as
						// a_sex_code,tb1.itemname as a_sex", so the plain name carries the display
						// text.
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
						if (sqlBuffer.length()>0)
							sqlBuffer.append(",");
					}
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").
					          append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
					// Each code item gets its own numbered alias tbN, joined on both the code and
					// the template id, so rows of other templates in the same table do not match.
					outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);
					outerJoin.append(" on ").append(listField.getFieldAlias()).append("=").append("tb").append(tabMub).append(".code");
					outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
				}
				else{
					sqlBuffer.append(listField.getFieldAlias().trim());
					sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
				}
			}
			for (int j=0;j<listField.length();j++){
				link = listField.get(j);
				// Link fields are keyed in allFields with a _para suffix so they never clash with
				// a list field of the same alias; their table alias is registered even when the
				// link id is not positive, but only positive ids add a selected column.
				if ((!allFields.contains(link.getFieldAlias().trim()+"_para")) && (!link.getFieldAlias().trim().equals(""))){
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos>0){
						tempTableAlias = link.getFieldAlias().substring(0,pos).trim();
						if (!tempTableAlias.equals("")){
							if (!tableAlias.contains(tempTableAlias))
								tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(link.getFieldAlias().trim()+"_para");
					if ((link.getField_Id()>0) && (!link.getFieldAlias().trim().equals(""))){
						if (sqlBuffer.length()>0)
						 sqlBuffer.append(",");
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.', '_')).append("_para");
					}
				}
			}
		}
		// allFields also counts link entries, including ones that added no selected column.
		if (allFields.size()<=0)
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		
		if (tableAlias.size()>0){
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[])tableAlias.toArray(theTableAlises);
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises,conn);
			if (tempTableObjects==null){
				throw new Exception("系统定义错误！");
			}
			// With joinMethod 1 and a non-blank join string, the from part comes from
			// CommonSqlParser below instead of this comma list.
			if (joinMethod!=1 || joinString.trim().equals("")){
				sqlBuffer.append(" from ");
				for (int i=0;i<tempTableObjects.length;i++){
					if (i>0)
						sqlBuffer.append(",");
					sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
				}
			}
		}
		else
			throw new Exception("查询列表定义错误！");
		
		if (tableFromCode.length()>0)
			sqlBuffer.append(",").append(tableFromCode);
		
		sqlBuffer.insert(0,"select ");
		if (!joinString.trim().equals("")){
			if (joinMethod==1){
				sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects));
			    if (outerJoin.length()>0)
					sqlBuffer.append(outerJoin);
			}
			else{
				// The code-item joins go before where, since MySQL requires joins ahead of the
				// where clause.
				if (outerJoin.length()>0)
					sqlBuffer.append(outerJoin);
				sqlBuffer.append(" where ").append(joinString);
			}
				
		}else{
			if (outerJoin.length()>0)
				sqlBuffer.append(outerJoin);
		}
		if (conditionFromCode.length()>0){
			if (sqlBuffer.indexOf("where")>0)
				sqlBuffer.append(" and ").append(conditionFromCode);
			else
				sqlBuffer.append(" where ").append(conditionFromCode);
		}
		// Order fields are only checked, not appended: each must be alias.column with an alias
		// already used by the query, e.g. "x.id" throws when x was not collected.
		if (((this.listObject.getOrderFields()!=null) && (!this.listObject.getOrderFields().trim().equals("")))){
			String[] orderFields = this.listObject.getOrderFields().trim().split("\\s*,\\s*");
			for (int i=0;i<orderFields.length;i++){
				if (orderFields[i].indexOf(".")==-1)
					throw new Exception("非法的排序字段" + orderFields[i] + "！");
				if (!tableAlias.contains(orderFields[i].substring(0,orderFields[i].indexOf("."))))
					throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
			}
		}
		return sqlBuffer.toString();
	}
	/**
	 * 生成从Form表单中提取的查询条件字串
	 * @param tables 表对象数组
	 * @return 条件字串
	 */  
	public String getFormCondition(net.gartania.engine.TableObject[] tables)
			throws Exception {
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";
		// Null tables give an empty condition.
		if (tables == null)
			return "";
		for (int i = 0; i < tables.length; i++) {
			//系统字段查询
			for (int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);
				// Fields with status 0 are skipped even when they hold a value.
				if (theField.getStatus()==0)
					continue;
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (!theValue.equals("")) {
					// For system fields "[blank]" becomes empty here, so a text field compares
					// with '' through dealWithSingleQuote.
					if (theValue.equals("[blank]"))
						theValue = "";
					if (sqlCondition.length() > 0)
						sqlCondition.append(" And ");
					if ((theField.getFieldType() == 2)
							|| (theField.isDate())) {
						// Only system text and date values pass through Tools.checkKeyword, which
						// may throw.
						Tools.checkKeyword(theValue.toLowerCase());
						if (strOpeartor.equals("like")) {
							// A value without % gets %...% added; a value with its own % is kept
							// as the pattern.
							if (theValue.indexOf("%") == -1){
								theValue = dealWithSingleQuote(theValue,true);								
							}
							else
								theValue = dealWithSingleQuote(theValue,false);
							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]"))
								theValue = "''";
							else if (theValue.equals("[null]")){
								// "[null]" turns into an is null or is not null test, with the
								// operator reduced to a space; operators ending in "=", such as
								// "<=", also give is null.
								if (strOpeartor.endsWith("<>")){
									strOpeartor = " ";
									theValue = "is not null";
								}
								else if (strOpeartor.endsWith("=")){
									strOpeartor = " ";
									theValue = "is null";
								}
							}else
								theValue = dealWithSingleQuote(theValue,false);
						}
						// Slashes in date values become dashes inside the quotes.
						if (theField.isDate())
							theValue = theValue.replaceAll("/", "-");
					}
					else if (!strOpeartor.equals("in") && (theValue.length() == 0 || !StringTools.isNumeric(theValue)))
						throw new Exception("非法的查询数值" + theValue + "！");
					// Numeric values other than in were checked just above and throw if empty or
					// non-numeric; an in value is expanded by makeInList, giving e.g. " in(1,2)".
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						theValue = makeInList(theValue, (theField.getFieldType() == 2) || (theField.isDate()));
					}
					// Operators other than like and in get no padding, so a term reads like
					// a.age>=18.
					sqlCondition.append(tables[i].getAlias() + "."
							+ theField.getFieldName() + strOpeartor
							+ theValue);
				}
			}
			//自定义字段查询
			for (int y = 0; y < tables[i].length(); y++) {
				// Custom fields follow the system-field rules, except that no keyword check runs
				// and a date-only upper bound gains an end-of-day time.
				theField = tables[i].get(y);
				if (theField.getStatus()==0)
					continue;
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (!theValue.equals("")) {
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}
					if ((theField.getFieldType() == 2)
							|| (theField.isDate())) {
						if (strOpeartor.equals("like")) {
							if (theValue.indexOf("%") == -1)
								theValue = dealWithSingleQuote(theValue,true);
							else
								theValue = dealWithSingleQuote(theValue,false);
							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]"))
								theValue = "''";
							else if (theValue.equals("[null]")){
								if (strOpeartor.endsWith("<>")){
									strOpeartor = " ";
									theValue = "is not null";
								}
								else if (strOpeartor.endsWith("=")){
									strOpeartor = " ";
									theValue = "is null";
								}
							}
							else
								theValue = dealWithSingleQuote(theValue,false);
						}
						if (theField.isDate()) {
							theValue = theValue.replaceAll("/", "-");
							if (strOpeartor.equals("<=")){
								if (theValue.indexOf(" ")==-1 ){
									// The closing quote is replaced, so 'yyyy-mm-dd' becomes
									// 'yyyy-mm-dd 23:59:59' and the whole day matches.
									theValue = theValue.substring(0,theValue.length()-1) + " 23:59:59'";
								}
							}
						}
					}
					else if (!strOpeartor.equals("in") && theValue.length() > 0 && !StringTools.isNumeric(theValue))
						throw new Exception("非法的查询数值" + theValue + "！");
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						theValue = makeInList(theValue, (theField.getFieldType() == 2) || (theField.isDate()));
					}
					sqlCondition.append(tables[i].getAlias() + "."
							+ theField.getFieldName() + strOpeartor
							+ theValue);
				}
			}
		}
		return sqlCondition.toString();
	}
}
