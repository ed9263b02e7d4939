/*
 * Builds Oracle SQL text for list queries. makeQuerySql assembles the select list, from clause and
 * join conditions from the inherited listObject's fields and links, and adds an outer-joined code
 * table for each translated code field. getFormCondition turns the filled-in fields of table
 * objects into an And-joined where fragment. The private helpers format values as SQL: quoted text
 * literals, numeric checks, pipe-separated in-lists and TO_DATE calls. dealWithSingleQuote keeps
 * embedded quotes by splicing chr(39) into the literal, and getFormCondition uses it for text and
 * date values.
 */
package net.gartania.engine.oracle;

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

	private static final long serialVersionUID = -1L;
	private final static String singleQuotes = "'";

	/**
	 * Turns one item into a single-quoted literal: it trims the item, removes a surrounding pair
	 * of quotes and un-doubles inner '' pairs, then doubles every quote and wraps it again, so "
	 * O'Neill " and "'O''Neill'" both give 'O''Neill'.
	 */
	private static String toTextLiteral(String item) {
		String text = item.trim();
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			text = text.substring(1, text.length() - 1).replace("''", "'");
		}
		return new StringBuilder("'").append(text.replace("'", "''")).append("'").toString();
	}

	/**
	 * Throws when StringTools.isNumeric rejects the value; callers run it before writing a number
	 * into the SQL without quotes.
	 */
	private static void checkNumeric(String theValue) throws Exception {
		if (!StringTools.isNumeric(theValue)) {
			throw new Exception("非法的数值" + theValue + "！");
		}
	}

	/**
	 * 外连接语句（" from 表,... where 条件"）的表之后加上代码表
	 */
	static String addCodeTables(String outerJoinSql, String tableFromCode) {
		// An empty code-table list leaves the statement unchanged.
		if (tableFromCode.length() == 0) {
			return outerJoinSql;
		}
		// The code tables go just before the first " where ", e.g. " from T1 a where a.x=1" with
		// "C tb1" becomes " from T1 a,C tb1 where a.x=1"; with no where they are appended at the
		// end.
		int wherePos = outerJoinSql.indexOf(" where ");
		if (wherePos == -1) {
			return outerJoinSql + "," + tableFromCode;
		}
		return outerJoinSql.substring(0, wherePos) + "," + tableFromCode + outerJoinSql.substring(wherePos);
	}

	/**
	 * Builds a parenthesised in-list from a '|'-separated value: for numbers "1| 2" gives (1,2)
	 * with each item checked, and for text "a|b" gives ('a','b') via toTextLiteral. String.split
	 * drops trailing empty items, so "a|b|" also gives ('a','b').
	 */
	private static String toInList(String theValue, boolean isText) throws Exception {
		String[] items = theValue.split("\\|");
		StringBuilder list = new StringBuilder("(");
		for (int k = 0; k < items.length; k++) {
			if (k > 0) {
				list.append(",");
			}
			if (isText) {
				list.append(toTextLiteral(items[k]));
			} else {
				String item = items[k].trim();
				checkNumeric(item);
				list.append(item);
			}
		}
		return list.append(")").toString();
	}

	/**
	 * Like toInList, but each item becomes TO_DATE('…','yyyy/mm/dd hh24:mi:ss') with '/' turned
	 * into '-' inside the literal only; no parentheses are added, because the caller wraps the
	 * list.
	 */
	private static String toDateInList(String theValue) {
		String[] items = theValue.split("\\|");
		StringBuilder list = new StringBuilder();
		for (int k = 0; k < items.length; k++) {
			if (k > 0) {
				list.append(",");
			}
			list.append("TO_DATE(").append(toTextLiteral(items[k]).replaceAll("/", "-")).append(",'yyyy/mm/dd hh24:mi:ss')");
		}
		return list.toString();
	}
	
	/**
	 * 处理单引往法
	 * 
	 * Oracle处理单引号比较麻烦. e.g.: 
	 * String aaa="I'm a ! O'Neill"; 
	 * 那这个字串经单引往处理过後就会变成::
	 * aaa="I' || chr(39) || 'm a ! O' || chr(39) || 'Neill"; 
	 * 然後再将这字串内容sql化
	 * aaa= "'I' || chr(39) || 'm a ! O' || chr(39) || 'Neill'"
	 * &  aaa = "'%I' || chr(39) || 'm a ! O' || chr(39) || 'Neill%'";
	 * 
	 * @param theOriginalValue
	 * @param isLikeMatch
	 * @return
	 */
	@Override
	public String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch) {

		// The edits are made on a copy, and the flags record whether the value was wrapped in
		// quotes so those edge quotes can be rebuilt as chr(39) outside the literal.
		StringBuffer newValue = new StringBuffer(theOriginalValue);
		boolean isHaveStartQuote = false;
		boolean isHaveEndQuote = false;
		int position = -1;

		/*不存在有引号的情况就直接返回了*/
		if (theOriginalValue.indexOf(singleQuotes) < 0) {
			return isLikeMatch ? new StringBuilder("'%").append(theOriginalValue).append("%'").toString() : new StringBuilder("'").append(theOriginalValue).append("'").toString();
		}

		/*因为使用了替换法,即用它本来的引号进行拼字符串.解释见下*/
		// String aaa="I'm a ! O'Neill";
		// 将起始和终端引号去掉
		if (theOriginalValue.endsWith(singleQuotes)) {
			newValue.deleteCharAt(newValue.length() - 1);
			isHaveEndQuote = true;
		}
		// The length check stops a lone "'" from being stripped twice: it loses only its trailing
		// quote and ends as '' || chr(39).
		if (theOriginalValue.startsWith(singleQuotes) && theOriginalValue.length() > 1) {
			newValue.replace(0, 1, "");
			isHaveStartQuote = true;
		}
					

		/*将'号替成' || chr(39) || '符号*/
		newValue = new StringBuffer(newValue.toString().replaceAll("'", "' || chr(39) || '"));

		/*添加前段*/
		if (isHaveStartQuote) {
			// A stripped leading quote is re-added as chr(39) before the opening quote, with '%'
			// concatenated in front for like, so "'ab" with like gives '%' || chr(39) || 'ab%'.
			newValue.insert(0, "chr(39) || '");
			newValue.insert(0, isLikeMatch ? "'%' || " : "");
		} else {
			newValue.insert(0, isLikeMatch ? "'%" : "'");

		}

		/*添加后段*/
		if (isHaveEndQuote) {
			// This is the mirror image for a trailing quote: the literal is closed, then chr(39)
			// and, for like, '%' are concatenated after it.
			newValue.append("' || chr(39)");
			newValue.append(isLikeMatch ? " || '%'" : "");
		} else {
			newValue.append(isLikeMatch ? "%'" : "'");
		}

		// 完成后格式是 
		// aaa = "'I' || chr(39) || 'm a ! O' || chr(39) || 'Neill'"; 
		// 或者 
		// aaa = "'%I' || chr(39) || 'm a ! O' || chr(39) || 'Neill%'";

		return newValue.toString();
	}

	/**
	 * makeQuerySql:构建sql语句. <br/>
	 * 如果由存在联络域，需设置tableAliasName参数
	 * 
	 * @param joinString 联络域字符串
	 * @param tableAliasName
	 * @param conn
	 * @param joinMethod
	 * @param ignoreLobFields
	 * @return
	 * @throws Exception
	 */
	@Override
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod, boolean ignoreLobFields, boolean isIncludeCode) throws Exception {
		
		ListField listField = null;
		ListLinkObject link = null;
		// allFields holds each alias already handled, with links keyed by a _para suffix, so
		// duplicates are skipped; tableAlias collects every table alias to resolve for the from
		// clause.
		Vector allFields = new Vector();
		Vector codeItemFields = new Vector();
		Hashtable assisAliasInfo = new Hashtable();//生成辅助别名内容
		
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		int tabMub = 0;
		// tableFromCode and conditionFromCode accumulate one code table tbN and its outer-join
		// condition per translated field; tabMub numbers them from 1.
		String conditionFromCode = "";
		String tableFromCode = "";
		StringBuffer outerJoin = new StringBuffer();

		// Caller-supplied aliases come first, skipping null and empty ones, so their tables enter
		// the from clause even when no field uses them.
		if (tableAliasName != null) {
			for (int i = 0; i < tableAliasName.length; i++) {
				if (tableAliasName[i] != null && !tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		
		//Verify code items
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).isCodeItem()) {
				if (!codeItemFields.contains(listObject.get(i).getCodeAlias())) {
					codeItemFields.add(listObject.get(i).getCodeAlias());
				}
			}
		}
		if(codeItemFields.size() > 0) {
			String[]  tempArr = new String[codeItemFields.size()];
			tempArr = (String[]) codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			// The shared TemplateManager instance is handed this connection before the lookup.
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		for (int i = 0; i < listObject.length(); i++) {
			listField = listObject.get(i);
			// Only fields with a positive Field_Id and a non-empty alias not seen before become
			// columns; the text before the first '.' is recorded as a table alias.
			if (listField.getField_Id() > 0) {
				if (!allFields.contains(listField.getFieldAlias().trim()) && !listField.getFieldAlias().trim().equals("")) {
					/*添加表别名*/
					pos = listField.getFieldAlias().indexOf(".");
					if (pos > 0) {
						tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("")) {
							if (!tableAlias.contains(tempTableAlias)) {
								tableAlias.add(tempTableAlias);
							}
						}
					}
					/*add fields*/
					allFields.add(listField.getFieldAlias().trim());
					if (sqlBuffer.length() > 0) {
						sqlBuffer.append(",");
					}
					/*如果存在相应的代码含义,并有辅助别名*/
					if (listField.isCodeItem() && (tempAssisInfoArr = (String[]) assisAliasInfo.get(listField.getCodeAlias())) != null) {
						if (isIncludeCode) {
							sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
							if (sqlBuffer.length() > 0) {
								sqlBuffer.append(",");
							}
						}
						sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));

						if (tableFromCode.length() > 0) {
							tableFromCode += ",";
						}
						tableFromCode += tempAssisInfoArr[1] + " tb" + tabMub;
						if (conditionFromCode.length() > 0) {
							conditionFromCode += " and ";
						}
						conditionFromCode += "tb" + tabMub + ".code(+)=" + listField.getFieldAlias() + " and tb" + tabMub + ".id(+)=" + tempAssisInfoArr[0];
					} else {
						// Other fields are selected under the alias with '.' replaced by '_', e.g.
						// a.qty as a_qty.
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
					}
				}
			}

			// Every link, even one with Field_Id 0, contributes its table alias, but only links
			// with a positive Field_Id are selected, with a _para suffix; the suffixed key keeps a
			// link from clashing with a plain field of the same alias.
			for (int j = 0; j < listField.length(); j++) {
				// append to fields
				link = listField.get(j);
				if (!allFields.contains(link.getFieldAlias().trim() + "_para") && !link.getFieldAlias().trim().equals("")) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("")) {
							if (!tableAlias.contains(tempTableAlias)) {
								tableAlias.add(tempTableAlias);
							}
						}
					}
					allFields.add(link.getFieldAlias().trim() + "_para");
					if (link.getField_Id() > 0 && !link.getFieldAlias().trim().equals("")) {
						if (sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.', '_')).append("_para");
					}
				}
			}
		}
		
		// At least one field or link alias must have been recorded, otherwise the definition is
		// rejected.
		if (allFields.size() <= 0) {
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}

		if (tableAlias.size() > 0) {
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
			// The collected aliases are resolved to table objects for their names; a null result
			// counts as a definition error.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
			if (tempTableObjects == null) {
				throw new Exception("系统定义错误！");
			}
			// For a non-outer join, or with no join string, the from clause lists each resolved
			// table and then the code tables. With joinMethod 1 and a join string, the parser's
			// outer-join text supplies the from and where parts, and addCodeTables places the code
			// tables inside it.
			if (joinMethod != 1 || joinString.trim().equals("")) {
				sqlBuffer.append(" from ");
				for (int i = 0; i < tempTableObjects.length; i++) {
					if (i > 0) {
						sqlBuffer.append(",");
					}
					sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
				}
			}
			// 代码表（外连接时加在外连接语句的表之后）
			if (tableFromCode.length() > 0 && (joinMethod != 1 || joinString.trim().equals(""))) {
				sqlBuffer.append("," + tableFromCode);
			}
			// select is prepended only now, after the column list and from clause are already in
			// the buffer.
			sqlBuffer.insert(0, "select ");
			if (!joinString.trim().equals("")) {
				if (joinMethod == 1) {
					sqlBuffer.append(addCodeTables(net.gartania.engine.CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects), tableFromCode));
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
				} else {
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
					sqlBuffer.append(" where ").append(joinString);
				}
			} else {// 无联络域
				if (outerJoin.length() > 0) {
					sqlBuffer.append(outerJoin);
				}
			}
			// 代码表的关联条件
			if (conditionFromCode.length() > 0) {
				// The code-table conditions extend an existing where with and; otherwise they open
				// a where clause.
				if (sqlBuffer.indexOf("where") > 0) {
					sqlBuffer.append(" and ").append(conditionFromCode);
				} else {
					sqlBuffer.append(" where ").append(conditionFromCode);
				}
			}

			
			// listObject.getOrderFields() 是否包含查询中的表别名
			String[] orderFields;
			// Order fields are only validated here, not appended to the SQL: each comma-separated
			// entry must be alias.column with an alias from tableAlias, or an exception is thrown.
			if (listObject.getOrderFields() != null && !listObject.getOrderFields().trim().equals("")) {
				orderFields = listObject.getOrderFields().split(",");

				for (int i = 0; i < orderFields.length; i++) {
					orderFields[i] = orderFields[i].trim();
					if (orderFields[i].indexOf(".") == -1) {
						throw new Exception("非法的排序字段" + orderFields[i] + "！");
					}
					if (!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))) {
						throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
					}
				}
			}
			return sqlBuffer.toString();
		}
		else {
			throw new Exception("查询列表定义错误！");
		}

	}

	/**
	 * getFormCondition:Joint WHERE condition<br/>
	 * 
	 * @param tables
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";

		if (tables == null) {
			return "";
		}
		// For each table, system fields are handled before ordinary fields; a field takes part
		// only when its status is non-zero and its value is non-empty, and its condition is joined
		// to earlier ones with " And ".
		for (int i = 0; i < tables.length; i++) {
			for (int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);
				if (theField.getStatus() != 0) {
					// get field value
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();

					if (!theValue.equals("")) {// have Value
						if (sqlCondition.length() > 0) {
							sqlCondition.append(" And ");
						}
						if (theField.getFieldType() == 2 || theField.isDate()) {
							// Only system-field text and date values pass through
							// Tools.checkKeyword, on their lower-cased text.
							Tools.checkKeyword(theValue.toLowerCase());
							// For like, a value without % is wrapped as '%…%', a value that
							// already holds % is kept as typed, and the operator is padded with
							// spaces.
							if (strOpeartor.equals("like")) {
								if (theValue.indexOf("%") == -1) {
									// 检查是否有%符号
									theValue = dealWithSingleQuote(theValue, true);
								} else {
									theValue = dealWithSingleQuote(theValue, false);
								}
								strOpeartor = new StringBuilder(" ").append(strOpeartor).append(" ").toString();
							} else if (!strOpeartor.equals("in")) {
								// [blank] compares with the empty literal ''. For [null], an
								// operator ending in <> gives is not null, any other operator
								// ending in = gives is null, and the operator is replaced by a
								// space.
								if (theValue.equals("[blank]")) {
									theValue = "''";
								} else {
									if (theValue.equals("[null]")) {
										if (strOpeartor.endsWith("<>")) {
											strOpeartor = " ";
											theValue = "is not null";
										} else if (strOpeartor.endsWith("=")) {
											strOpeartor = " ";
											theValue = "is null";
										}
										// 其它如: <, >, >=, <=等不做特殊处理
									} else {
										theValue = dealWithSingleQuote(theValue, false);
									}
								}
							} else if (theField.isDate()) {
								theValue = toDateInList(theValue);
							}
							// A single date literal has '/' turned into '-' and is wrapped in
							// TO_DATE with the yyyy/mm/dd hh24:mi:ss mask; is null and is not null
							// stay as they are.
							if (theField.isDate() && !strOpeartor.equals("in") && !theValue.startsWith("is ")) {
								theValue = theValue.replaceAll("/", "-");
								theValue = new StringBuilder("TO_DATE(").append(theValue).append(",'yyyy/mm/dd hh24:mi:ss')").toString();
							}
						} else if (theField.getFieldType() == 4 && !strOpeartor.equals("in")) {
							checkNumeric(theValue);
						}
						// convert "|" -> ","
						if (strOpeartor.equals("in")) {
							strOpeartor = new StringBuilder(" ").append(strOpeartor).toString();
							if (theField.isDate()) {
								theValue = new StringBuilder("(").append(theValue).append(")").toString();
							} else {
								theValue = toInList(theValue, theField.getFieldType() != 4);
							}
						}
						// 针对时间的上限进行控制
						if (theField.isDate() && strOpeartor.startsWith("<") && theField.getFieldValue().length() <= 10) {
							sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
						} else {
							// Operators are appended without spaces except where padded above,
							// e.g. a.qty=5 or a.name='x'.
							sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
						}
					}
				}
			}

			for (int y = 0; y < tables[i].length(); y++) {
				theField = tables[i].get(y);
				if (theField.getStatus() != 0) {
					// get field value
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();

					if (!theValue.equals("")) {// have Value

						// Ordinary fields turn [blank] into an empty value first, so for text a
						// like then matches '%%' and other operators compare with ''.
						if (theValue.equals("[blank]")) {
							theValue = "";
						}

						if (sqlCondition.length() > 0) {
							sqlCondition.append(" And ");
						}

						// The same rules as in the system-field branch apply, without the keyword
						// check.
						if (theField.getFieldType() == 2 || theField.isDate()) {
							if (strOpeartor.equals("like")) {
								if (theValue.indexOf("%") == -1) {
									// 检查是否有%符号
									theValue = dealWithSingleQuote(theValue, true);

								} else {
									theValue = dealWithSingleQuote(theValue, false);
								}
								strOpeartor = new StringBuilder(" ").append(strOpeartor).append(" ").toString();
							} else if (!strOpeartor.equals("in")) {
								if (theValue.equals("[blank]")) {
									theValue = "''";
								} else {
									if (theValue.equals("[null]")) {
										if (strOpeartor.endsWith("<>")) {
											strOpeartor = " ";
											theValue = "is not null";
										} else if (strOpeartor.endsWith("=")) {
											strOpeartor = " ";
											theValue = "is null";
										}
										// 其它如: <, >, >=, <=等不做特殊处理
									} else {
										theValue = dealWithSingleQuote(theValue, false);
									}
								}
							} else if (theField.isDate()) {
								theValue = toDateInList(theValue);
							}
							if (theField.isDate() && !strOpeartor.equals("in") && !theValue.startsWith("is ")) {
								theValue = theValue.replaceAll("/", "-");
								theValue = new StringBuilder("TO_DATE(").append(theValue).append(",'yyyy/mm/dd hh24:mi:ss')").toString();
							}
						} else if (theField.getFieldType() == 4 && !strOpeartor.equals("in")) {
							checkNumeric(theValue);
						}
						// convert "|" -> ","
						if (strOpeartor.equals("in")) {
							strOpeartor = new StringBuilder(" ").append(strOpeartor).toString();
							if (theField.isDate()) {
								theValue = new StringBuilder("(").append(theValue).append(")").toString();
							} else {
								theValue = toInList(theValue, theField.getFieldType() != 4);
							}
						}
						// 针对时间的上限进行控制
						if (theField.isDate() && strOpeartor.startsWith("<") && theField.getFieldValue().length() <= 10) {
							sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
						} else {
							sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
						}
					}
				}
			}
		}
		return sqlCondition.toString();
	}

}
