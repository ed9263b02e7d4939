/*
 * Builds SQL Server query text for a list definition and WHERE predicates from form field values.
 * makeQuerySql walks the list fields and their links, collecting select columns and table aliases.
 * Code-item fields become numbered left outer joins against code tables described by
 * TemplateManager; the FROM list, joins and join condition are then appended. getFormCondition
 * turns each active, non-empty field of the given TableObjects into an "alias.field operator
 * value" predicate joined by " And ". Values are quoted by dealWithSingleQuote or checked by
 * checkNumber and checkQuotedList.
 */
package net.gartania.engine.sqlserver;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;

public class ListObject extends net.gartania.engine.ListObject {
	private static final long serialVersionUID = -1L;

	/**
	 * Doubles every single quote, then wraps the value in quotes, adding % on both sides for a
	 * like match; O'Neil gives 'O''Neil' or '%O''Neil%'.
	 */
	protected String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch) {
		if (isLikeMatch) {
			return new StringBuilder("'%").append(theOriginalValue.replaceAll("'", "''")).append("%'").toString();
		} else {
			return new StringBuilder("'").append(theOriginalValue.replaceAll("'", "''")).append("'").toString();
		}
	}

	/**
	 * Accepts an optional sign with digits and an optional fraction, or a leading-dot fraction,
	 * padded by whitespace. In-mode also allows a list split by | or comma, so "1| 2.5,.3" passes
	 * and "1e3" throws; a valid value is returned unchanged.
	 */
	private String checkNumber(String theValue, boolean isInMatch) throws Exception {
		String number = "\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)\\s*";
		if (!theValue.matches(isInMatch ? number + "([|,]" + number + ")*" : number)) {
			throw new Exception("非法的数值" + theValue + "！");
		}
		return theValue;
	}

	/**
	 * Each item must be a quoted string whose inner quotes are doubled, with items split by |;
	 * 'a'|'b''c' passes while a|b throws.
	 */
	private String checkQuotedList(String theValue) throws Exception {
		String item = "\\s*'([^']|'')*'\\s*";
		if (!theValue.matches(item + "(\\|" + item + ")*")) {
			throw new Exception("非法的查询条件值" + theValue + "！");
		}
		return theValue;
	}

	/**
	 * With joinMethod 1 and a non-blank joinString, CommonSqlParser builds the FROM part.
	 * Otherwise tables are comma-listed and a non-blank joinString becomes the WHERE clause.
	 * isIncludeCode adds the raw code column beside each decoded code item.
	 */
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod,
			boolean ignoreLobFields, boolean isIncludeCode) throws Exception {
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
		int tabMub = 0; // 用来确定关联到代码项表的次数
		String conditionFromCode = ""; // 来自于代码项或者层次结构限制的条件
		String tableFromCode = ""; // 来自于代码项或者层次结构限制的表
		StringBuffer outerJoin = new StringBuffer();
		// Caller-supplied aliases are added first, so they precede aliases found in field names
		// and blank entries are dropped.
		if (tableAliasName != null) {
			for (int i = 0; i < tableAliasName.length; i++) {
				if (tableAliasName[i] != null && !tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);// 表的别名列表
				}
			}
		}

		// Code aliases are de-duplicated so TemplateManager is asked once for each distinct alias.
		for (int i = 0; i < length(); i++) {
			if (get(i).isCodeItem()) {
				if (!codeItemFields.contains(get(i).getCodeAlias())) {
					codeItemFields.add(get(i).getCodeAlias());
				}
			}
		}

		if (codeItemFields.size() > 0) {
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[]) codeItemFields.toArray(tempArr);
			// 得到代码明细的信息
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// Each entry is read below as a three-item array: [0] is matched to the code table's
			// id, [1] is the code table name, and [2] equal to "1" adds the deptcode filter.
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		// 系统定义错误判断 及 得到要查询表的别名信息
		for (int i = 0; i < length(); i++) {
			// sql字段
			listField = get(i);
			// Only fields with a positive id give a select column; their link fields are still
			// processed in the loop below.
			if (listField.getField_Id() > 0) {
				// 如果查询字段未被加入，可以加入
				if (!allFields.contains(listField.getFieldAlias().trim()) && !listField.getFieldAlias().trim().equals("")) {
					// The text before the first dot is taken as a table alias; for "e.name" alias
					// e is registered and the plain column reads "e.name as e_name".
					pos = listField.getFieldAlias().indexOf(".");
					if (pos > 0) {
						tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(listField.getFieldAlias().trim());
					if (sqlBuffer.length() > 0) {
						sqlBuffer.append(",");
					}

					// The assignment in the condition fetches the code-table info; a code item
					// whose alias has no entry falls back to a plain column.
					if (listField.isCodeItem() && (tempAssisInfoArr = (String[]) assisAliasInfo.get(listField.getCodeAlias())) != null) {
						if (isIncludeCode) { // 需要同时显示代码，别名为字段别名（.换成_）加_code
							sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
							if (sqlBuffer.length() > 0) {
								sqlBuffer.append(",");
							}
						}
						// Every decoded code field gets its own join number. A second code field
						// "e.dept" gives "tb2.itemname as e_dept" plus " left outer join <table>
						// tb2 on e.dept=tb2.code and tb2.id=<id>".
						sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
						outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);
						outerJoin.append(" on ").append(listField.getFieldAlias()).append("=tb").append(tabMub).append(".code");
						outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
						if (tempAssisInfoArr[2].equals("1") && !deptCode.equals("")) {
							outerJoin.append(new StringBuilder(" and tb").append(tabMub).append(".deptcode='").append(deptCode).append("'").toString());
						}
					} else {
						sqlBuffer.append(listField.getFieldAlias().trim());
						sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
					}
				}
			}
			// Link fields are tracked with a "_para" suffix so they stay apart from a display
			// column of the same alias. Their alias registers a table even when the link has no
			// positive id and so adds no column.
			for (int j = 0; j < listField.length(); j++) {
				link = listField.get(j);
				if (!allFields.contains(link.getFieldAlias().trim() + "_para")
						&& !link.getFieldAlias().trim().equals("")) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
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
		// Link entries count here too, so a list with only link aliases passes this check.
		if (allFields.size() <= 0) { // 列表字段至少需对应一个数据库字段
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}

		if (tableAlias.size() > 0) {// 列表字段至少需对应一个数据库表
			String theTableAlises[] = new String[tableAlias.size()];
			theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
			// Aliases are resolved to table objects holding name and alias; a null result stops
			// the build.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
			if (tempTableObjects == null) {
				throw new Exception("系统定义错误！");
			}

			if (joinMethod != 1 || joinString.trim().equals("")) {
				sqlBuffer.append(" from ");
				for (int i = 0; i < tempTableObjects.length; i++) {
					if (i > 0) {
						sqlBuffer.append(",");
					}
					sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
				}
			}
			if (tableFromCode.length() > 0) {
				sqlBuffer.append(",").append(tableFromCode);
			}
			// "select " is inserted only after the columns and FROM part are built.
			sqlBuffer.insert(0, "select ");
			if (!joinString.trim().equals("")) {
				if (joinMethod == 1) {
					// Code-table outer joins follow the parser's join text, but in the other
					// branch they must come before " where ".
					sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects));
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
				} else {
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
					sqlBuffer.append(" where ").append(joinString);
				}
			} else {
				if (outerJoin.length() > 0) {
					sqlBuffer.append(outerJoin);
				}
			}

			if (conditionFromCode.length() > 0) {
				if (sqlBuffer.indexOf("where") > 0) {
					sqlBuffer.append(" and ").append(conditionFromCode);
				} else {
					sqlBuffer.append(" where ").append(conditionFromCode);
				}
			}

			// Each comma-separated order entry must be alias.column with an alias already queried;
			// "e.name, d.code" throws when d is not among the aliases. No ORDER BY is appended
			// here.
			if (orderFields != null && !orderFields.trim().equals("")) {
				String[] orderFields = this.orderFields.trim().split("\\s*,\\s*");
				for (int i = 0; i < orderFields.length; i++) {
					if (orderFields[i].indexOf(".") == -1) {
						throw new Exception("非法的排序字段" + orderFields[i] + "！");
					}
					if (!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))) {
						throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
					}
				}
			}
			return sqlBuffer.toString();
		} else {
			throw new Exception("查询列表定义错误！");
		}
	}

	/**
	 * A null table array gives an empty string. For each table the system fields are handled
	 * before the regular fields, and fields with status 0 or an empty value add nothing.
	 */
	protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";

		if (tables == null) {
			return "";
		}
		for (int i = 0; i < tables.length; i++) {
			for (int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);
				if (theField.getStatus() == 0) {
					continue;
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (!theValue.equals("")) { // 组织查询条件
					// "[blank]" becomes an empty string here, so with "=" the quoting below yields
					// alias.field=''.
					if (theValue.equals("[blank]")) {
						theValue = "";
					}
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}
					if (theField.getFieldType() == 2 || theField.isDate()) {
						// 防止SQL注入，检查字符类型、日期类型字段内容中的关键字
						Tools.checkKeyword(theValue.toLowerCase());

						if (strOpeartor.equals("like")) {
							// A value that already holds % keeps the user's wildcards and is only
							// quoted.
							if (theValue.indexOf("%") == -1) { // 无通配符时两端加%模糊匹配
								theValue = this.dealWithSingleQuote(theValue, true);
							} else {
								theValue = this.dealWithSingleQuote(theValue, false);
							}
							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]")) {
								theValue = "''";
							} else if (theValue.equals("[null]")) {
								// "[null]" with an operator ending in <> or = becomes "is not
								// null" or "is null", and the operator turns into a space, giving
								// "e.f is null".
								if (strOpeartor.endsWith("<>")) {
									strOpeartor = " ";
									theValue = "is not null";
								} else if (strOpeartor.endsWith("=")) {
									strOpeartor = " ";
									theValue = "is null";
								}
							} else {
								theValue = this.dealWithSingleQuote(theValue, false);
							}
						}
						if (theField.isDate()) {
							theValue = theValue.replaceAll("/", "-");
						}
					} else {
						theValue = this.checkNumber(theValue, strOpeartor.equals("in"));
					}
					// Operators other than like and in are appended without padding, as in
					// e.f='x'. An in list such as 1|2 becomes " in (1,2)", and string or date in
					// lists must arrive already quoted.
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						theValue = "(" + (theField.getFieldType() == 2 || theField.isDate() ? checkQuotedList(theValue) : theValue).replace('|', ',') + ")";
					}
					sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName())
							.append(strOpeartor).append(theValue);
				}
			}
			// Regular fields differ from system fields: the keyword check runs only for in. A date
			// compared with <= and holding no space gets " 23:59:59" inside its closing quote, so
			// 'd' becomes 'd 23:59:59' and the whole day is included.
			for (int y = 0; y < tables[i].length(); y++) {

				theField = tables[i].get(y);
				if (theField.getStatus() == 0) {
					continue;// 状态为0的字段跳过
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (!theValue.equals("")) { // 组织查询条件
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}
					if (theField.getFieldType() == 2 || theField.isDate()) {
						if (strOpeartor.equals("like")) {
							if (theValue.indexOf("%") == -1) { // 无通配符时两端加%模糊匹配
								theValue = this.dealWithSingleQuote(theValue, true);
							} else {
								theValue = this.dealWithSingleQuote(theValue, false);
							}

							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]")) {
								theValue = "''";
							} else if (theValue.equals("[null]")) {
								if (strOpeartor.endsWith("<>")) {
									strOpeartor = " ";
									theValue = "is not null";
								} else if (strOpeartor.endsWith("=")) {
									strOpeartor = " ";
									theValue = "is null";
								}
							} else {
								theValue = this.dealWithSingleQuote(theValue, false);
							}
						} else {
							Tools.checkKeyword(theValue.toLowerCase());
						}

						if (theField.isDate()) {
							theValue = theValue.replaceAll("/", "-");
							if (strOpeartor.equals("<=") && theValue.indexOf(" ") == -1) {
								theValue = theValue.substring(0, theValue.length() - 1) + " 23:59:59'";
							}
						}
					} else {
						theValue = this.checkNumber(theValue, strOpeartor.equals("in"));
					}
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						theValue = "(" + (theField.getFieldType() == 2 || theField.isDate() ? checkQuotedList(theValue) : theValue).replace('|', ',') + ")";
					}
					sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);

				}
			}
		}

		return sqlCondition.toString();
	}
}
