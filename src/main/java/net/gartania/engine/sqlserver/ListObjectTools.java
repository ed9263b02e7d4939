/*
 * Builds SQL Server query text for the list definition held in the inherited listObject.
 * makeQuerySql assembles a select list, a from clause resolved from table aliases, left outer
 * joins to code tables for code-item fields, and a join or where clause. getFormCondition turns
 * the entered values of table fields into one condition string joined by ' And '. Text literals in
 * both go through dealWithSingleQuote, and in-lists through makeInList, which splits on '|'.
 * makeQuerySql needs a live connection for its code-table and table-alias lookups, while
 * getFormCondition uses none.
 */
package net.gartania.engine.sqlserver;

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

public class ListObjectTools extends A_ListObjectTools{

	private static final long serialVersionUID = -1;
	public ListObjectTools(){

	}

	/**
	 * 对字符串中单引号进行处理
	 * @param theOriginalValue String
	 * @return String
	 */
	@Override
	public String dealWithSingleQuote(String theOriginalValue,boolean isLikeMatch){
		// Doubling each quote keeps the value a single SQL literal: O'Brien becomes '%O''Brien%'
		// with isLikeMatch, or 'O''Brien' without it. A null value throws NullPointerException at
		// replaceAll.
		if(isLikeMatch){
			return new StringBuilder("'%").append(theOriginalValue.replaceAll("'","''")).append("%'").toString();
		}else{
			return new StringBuilder("'").append(theOriginalValue.replaceAll("'","''")).append("'").toString();
		}
	}

	/**
	 * 组装出SQL语句
	 * @param tableAliasName String  表别名
	 * @param conn Connection 数据库连接
	 * @throws Exception
	 * return String
	 */
	@Override
	public String makeQuerySql(String joinString, String[] tableAliasName,Connection conn,int joinMethod,boolean ignoreLobFields,boolean isIncludeCode) throws Exception {
		ListField listField = null;
		ListLinkObject link = null;
		// Records each selected field alias, and each attached field as its alias plus _para, so a
		// field repeated in the list is selected only once.
		Vector allFields = new Vector();
		Vector codeItemFields=new Vector();
		// Maps each code alias to a String array whose index 0 is the code category id and index 1
		// the code table name, as the outer joins below use them.
		Hashtable assisAliasInfo=new Hashtable();
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer(); //拼装后的结果
		int pos = 0;
		String tempTableAlias = ""; //表的别名
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr=new String[3];//代码信息：[0]为id，[1]为表名
		/**
		 * 首先确定要查询的表及别名
		 */
		int tabMub=0;
		String conditionFromCode="";
		String tableFromCode="";
		// Collects one left outer join per displayed code-item field, numbered tb1, tb2 and so on
		// by tabMub in field order.
		StringBuffer outerJoin=new StringBuffer();
		if (tableAliasName != null) {
			for (int i = 0; i < tableAliasName.length; i++) {
				if (tableAliasName[i] != null && ! tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		// First pass gathers the distinct code aliases, so the template lookup runs once for all
		// of them.
		for(int i=0;i<listObject.length();i++){
			if(listObject.get(i).isCodeItem()){
				if(!codeItemFields.contains(listObject.get(i).getCodeAlias())){
					codeItemFields.add(listObject.get(i).getCodeAlias());
				}
			}
		}
		if(codeItemFields.size()>0){
			String[] tempArr=new String[codeItemFields.size()];
			tempArr=(String[]) codeItemFields.toArray(tempArr);
			TemplateManager tm=TemplateManager.getInstance();
			// The TemplateManager singleton is given this connection before the lookup that uses
			// it.
			tm.setConnection(conn);
			assisAliasInfo=tm.getInfoByAssisAlias(tempArr);
		}
		// Second pass builds the select list. A field is selected only when it has a positive id,
		// a non-blank alias and was not selected before, but its attached links are scanned in
		// every case.
		for (int i = 0; i < listObject.length(); i++) {
			listField = listObject.get(i);
			if( listField.getField_Id() > 0 && // 保证是真正传入的系列字段
				!allFields.contains(listField.getFieldAlias().trim()) &&
				!listField.getFieldAlias().trim().equals("")) { //该字段未加入过
				// pos > 0 needs text before the dot, so an alias such as 'x' or '.x' adds no table
				// alias.
				pos = listField.getFieldAlias().indexOf(".");
				if (pos > 0) { //含表别名时，若尚未加入则加入
					tempTableAlias = listField.getFieldAlias().substring(0,pos).trim();
					if (!tempTableAlias.equals("") && ! tableAlias.contains(tempTableAlias)){
						tableAlias.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim()); //置该字段已加入标志
				if(sqlBuffer.length() > 0) {
					sqlBuffer.append(",");
				}
				// A code item whose code alias was found is shown through its code table. If the
				// first such field is a.sex, it selects 'tb1.itemname as a_sex' and joins 'left
				// outer join <table> tb1 on a.sex=tb1.code and tb1.id=<id>'. A code item with no
				// lookup entry falls through to the plain column branch.
				if(listField.isCodeItem() && (tempAssisInfoArr=(String[])assisAliasInfo.get(listField.getCodeAlias()))!=null){
					// With isIncludeCode the raw value is selected as well, for example a.sex as
					// a_sex_code, ahead of the display column.
					if(isIncludeCode){
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.','_')).append("_code");
						if(sqlBuffer.length() > 0){
							sqlBuffer.append(",");
						}
					}
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.','_'));
					outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);  //通过assis_alias获得的table名称
					outerJoin.append(" on ").append(listField.getFieldAlias()).append("=tb").append(tabMub).append(".code"); //字段值与代码表的code关联
					outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]); //限定代码类别id
				}else{
					// Dots become underscores in the column alias, so a.name is selected as
					// a_name.
					sqlBuffer.append(listField.getFieldAlias().trim()); //加入字段
					sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.','_'));
				}
			}
			// Attached fields are tracked under alias_para, so one alias can be selected both as a
			// list field and as an attached field.
			for (int j = 0; j < listField.length(); j++) { //附属字段数量
				link = listField.get(j);
				//判断该字段是否已经加入过
				if(!allFields.contains(new StringBuilder(link.getFieldAlias().trim()).append("_para").toString()) &&
						!link.getFieldAlias().trim().equals("")) { //该字段未加入过
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) { //含表别名时，若尚未加入则加入
						tempTableAlias = link.getFieldAlias().substring(0,pos).trim();
						if (!tempTableAlias.equals("") && ! tableAlias.contains(tempTableAlias)){
							tableAlias.add(tempTableAlias);
						}
					}
					// The marker is set before the id check, so a link with a non-positive id
					// still blocks later links with the same alias, and its table alias still
					// reaches the from clause.
					allFields.add(new StringBuilder(link.getFieldAlias().trim()).append("_para").toString()); //不论是否加入句式中，均置附属字段已加入标志
					if (link.getField_Id() > 0 && !link.getFieldAlias().trim().equals("")) { //为表系统字段
						if (sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}
			            sqlBuffer.append(link.getFieldAlias().trim()); //加入附属字段
			            sqlBuffer.append(" as ").append(link.getFieldAlias().trim().replace('.','_')).append("_para");
					}

				}
			}
		}
		// Throws when neither pass registered any field or attached field.
		if (allFields.size() <= 0) {
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}
		if (tableAlias.size() > 0) {
			String[] theTableAlises=new String[tableAlias.size()];
	        theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
	        // Resolves the collected aliases to TableObjects; a null result aborts with an
	        // exception.
	        tempTableObjects = (new ResourceBuilder()).createTableObjectByAlias(theTableAlises,conn);
	        if (tempTableObjects == null) {
	            throw new Exception("系统定义错误！");
	        } else {
	        	// When joinMethod is 1 and joinString is not blank, this comma list is skipped,
	        	// and the text from CommonSqlParser.getOuterJionString is appended further down
	        	// instead.
	        	if(joinMethod!=1 || joinString.trim().equals("")){
	        		sqlBuffer.append(" from "); //拼装表名、别名
		            for (int i = 0; i < tempTableObjects.length; i++) {
		              if (i > 0) {
		            	  sqlBuffer.append(",");
		              }
		              // Each table is written as 'name alias', and tables are separated by commas.
		              sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
		            }
	        	}
	            if(tableFromCode.length()>0){
	            	sqlBuffer.append(",").append(tableFromCode);
	            }
	            // The select keyword is put in front only once the column list and the from clause
	            // are complete.
	            sqlBuffer.insert(0,"select ");
	            if(!joinString.trim().equals("")){
	            	if(joinMethod==1){
	            		sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString,tempTableObjects));
	            		if(outerJoin.length()>0){
		            		sqlBuffer.append(outerJoin);
		            	}
	            	}else{
	            		// On the where path the code-table joins are placed after the table list
	            		// and before where, where SQL expects them.
	            		if(outerJoin.length()>0){
		            		sqlBuffer.append(outerJoin);
		            	}
	            		sqlBuffer.append(" where ").append(joinString);
	            	}
	            }else{
	            	if(outerJoin.length()>0){
	            		sqlBuffer.append(outerJoin);
	            	}
	            }
	            if(conditionFromCode.length()>0){
	            	if(sqlBuffer.indexOf("where")>0){
	            		sqlBuffer.append(" and ").append(conditionFromCode);
	            	}else{
	            		sqlBuffer.append(" where ").append(conditionFromCode);
	            	}
	            }
	            // Order fields are only checked here, not appended. Each comma-separated entry
	            // needs an alias prefix that is among the queried aliases: 'a.name, b.id' passes
	            // when a and b are queried, while 'name' throws.
	            if(this.listObject.getOrderFields()!= null && !this.listObject.getOrderFields().trim().equals("")){
	            	String[] orderFields = this.listObject.getOrderFields().trim().split("\\s*,\\s*");
	            	for(int i=0;i<orderFields.length;i++){
	            		if(orderFields[i].indexOf(".")==-1){
	            			throw new Exception("非法的排序字段" + orderFields[i] + "！");
	            		}else if(!tableAlias.contains(orderFields[i].substring(0,orderFields[i].indexOf(".")))){
	            			throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
	            		}
	            	}
	            }
			}
			return sqlBuffer.toString();
		}else {
			throw new Exception("查询列表定义错误！");
		}
    }

	/**
	 * 获取查询界面中相关的查询语句条件
	 * @param tables TableObject[]  相关的TableObject数组类
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
	    StringBuffer sqlCondition = new StringBuffer();
	    TableField theField = null;
	    String theValue = "";
	    String strOpeartor = "";
	    // A null array gives an empty string, meaning no condition.
	    if (tables == null)
	      return "";
	    // For each table, system fields and then ordinary fields become 'alias.field operator
	    // value' terms. Fields with status 0 or an empty value are skipped.
	    for (int i = 0; i < tables.length; i++) {
	      //首先处理系统级字段
	      for (int x = 0; x < tables[i].sysLength(); x++) {
	        theField = tables[i].getSysField(x);
	        if (theField.getStatus() != 0){
	          theValue = theField.getFieldValue();
	          strOpeartor=theField.getOperator();
	          if (!theValue.equals("") ) {
	            // System fields clear [blank] to an empty string at this point. That empty value
	            // is then quoted as '' for a comparison, or as '%%' with like.
	            if(theValue.equals("[blank]")){ //处理空值
	            	theValue="";
	            }
	            if (sqlCondition.length() > 0) {
	              sqlCondition.append(" And ");
	            }
	            if(theField.getFieldType() == 2 || theField.isDate()){
	              // The keyword check runs here only, for system text and date values.
	              Tools.checkKeyword(theValue.toLowerCase());
	              // With like, a value without % is wrapped as '%v%', and a value that already
	              // contains % is quoted as typed. The operator is padded to ' like '.
	              if(strOpeartor.equals("like")){ //处理like的情况
		              if (theValue.indexOf("%") == -1){
		            	  theValue = dealWithSingleQuote(theValue,true);
		              }else{
		            	  theValue = dealWithSingleQuote(theValue,false);
		              }
		              strOpeartor=new StringBuilder(" ").append(strOpeartor).append(" ").toString();
	              }else if(!strOpeartor.equals("in")){
	            	  if(theValue.equals("[blank]")){
	            		  theValue="''";
	            	  }else if(theValue.equals("[null]")){
	            		  if(strOpeartor.endsWith("<>")){
	            			  strOpeartor=" ";
	            			  theValue="is not null";
	            		  }else if(strOpeartor.endsWith("=")){
	            			  strOpeartor=" ";
	            			  theValue="is null";
	            		  }
	            	  }else{

	            		  theValue = dealWithSingleQuote(theValue,false);
	            	  }
	              }
	              // Slashes in a date become dashes after quoting.
	              if (theField.isDate()){
	                theValue = theValue.replaceAll("/","-"); //日期中的/替换为-
	              }
	            }
	            // For in, the operator becomes ' in' and makeInList builds the list in
	            // parentheses. With any other operator, a field that is neither text nor date
	            // needs a numeric value, which is written unquoted.
	            if(strOpeartor.equals("in")){
	              strOpeartor=new StringBuilder(" ").append(strOpeartor).toString();
	              theValue=makeInList(theValue,theField.getFieldType() == 2 || theField.isDate());
	            }else if(theField.getFieldType() != 2 && !theField.isDate() && !StringTools.isNumeric(theValue)){
	              throw new Exception("字段" + theField.getFieldName() + "的数值[" + theValue + "]必需为数值类型");
	            }
	            // Symbolic operators get no spaces around them, so a term looks like a.age>=18.
	            sqlCondition.append(new StringBuilder(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue).toString());
	          }
	        }
	      }
	      //处理非系统级定义字段
	      for (int y = 0; y < tables[i].length(); y++) {
	        theField = tables[i].get(y);
	        if (theField.getStatus() != 0) {
	          theValue = theField.getFieldValue();
	          strOpeartor = theField.getOperator();
	          if (!theValue.equals("")) {
	            if (sqlCondition.length() > 0) {
	              sqlCondition.append(" And ");
	            }
	            if (theField.getFieldType() == 2 || theField.isDate()) {
	              if (strOpeartor.equals("like")) {
	                if (theValue.indexOf("%") == -1) {
	                  theValue = dealWithSingleQuote(theValue,true);
	                }else{
	                  theValue = dealWithSingleQuote(theValue,false);
	                }
	                strOpeartor = new StringBuilder(" ").append(strOpeartor).append(" ").toString();
				  } else if (!strOpeartor.equals("in")) {
					  if(theValue.equals("[blank]")){
			            		theValue="''";
			          }else if(theValue.equals("[null]")){
			            	if(strOpeartor.endsWith("<>")){
		            			 strOpeartor=" ";
			            		 theValue="is not null";
			            	}else if(strOpeartor.endsWith("=")){
			            		 strOpeartor=" ";
		            			 theValue="is null";
			            	}
			          } else {
			                theValue = dealWithSingleQuote(theValue,false);
			              }
			          }
			          if (theField.isDate()) {
			            theValue = theValue.replaceAll("/", "-"); //日期中的/替换为-
			            // For <= on a date with no time part, the closing quote is cut off and '
			            // 23:59:59' is added, so 'd' becomes 'd 23:59:59' and the whole end day is
			            // included.
			            if(strOpeartor.equals("<=") && theValue.indexOf(" ")==-1){
			            	theValue=new StringBuilder(theValue.substring(0,theValue.length()-1)).append(" 23:59:59'").toString();
			            }
			          }
				  }
	            if (strOpeartor.equals("in")) {
	            	strOpeartor = new StringBuilder(" ").append(strOpeartor).toString();
	            	theValue = makeInList(theValue, theField.getFieldType() == 2 || theField.isDate());
	            } else if (theField.getFieldType() != 2 && !theField.isDate() && !StringTools.isNumeric(theValue)) {
	            	throw new Exception("字段" + theField.getFieldName() + "的数值[" + theValue + "]必需为数值类型");
	            }
		        sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
	          }
	        }
	      }
	    }
	    return sqlCondition.toString();
	}

	/**
	 * 将以|分隔的值组装为in条件的值列表
	 * @param theValue String 以|分隔的值
	 * @param isText boolean 是否为字符或日期类型
	 * @return String
	 * @throws Exception
	 */
	private String makeInList(String theValue, boolean isText) throws Exception {
		// The -1 limit keeps trailing empty items, so 'a|' yields two items, the second one empty.
		String[] items = theValue.split("\\|", -1);
		StringBuilder sb = new StringBuilder("(");
		for (int k = 0; k < items.length; k++) {
			if (k > 0) {
				sb.append(",");
			}
			String item = items[k];
			if (isText) {
				String trimmed = item.trim();
				// A text item that is already quoted is unwrapped, and its doubled quotes are
				// undone, before it is quoted once again. x|'y' therefore gives ('x','y').
				if (trimmed.length() > 1 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
					item = trimmed.substring(1, trimmed.length() - 1).replaceAll("''", "'");
				}
				sb.append(dealWithSingleQuote(item, false));
			} else {
				// Numbers are trimmed and written bare, so '1| 2' gives (1,2); a non-numeric item
				// throws.
				item = item.trim();
				if (!StringTools.isNumeric(item)) {
					throw new Exception("数值[" + item + "]必需为数值类型");
				}
				sb.append(item);
			}
		}
		return sb.append(")").toString();
	}
}
