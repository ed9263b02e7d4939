/*
 * Oracle-specific overrides for the engine's user-data manager: they look up field types and
 * code-item names, insert and update rows of user tables, build rownum-paged list queries and
 * count queries, delete rows by a qualified alias, and save the multi-line variable-length
 * ("unfixed") editing tables. Large-object columns are written in two steps. The plain row is
 * inserted or updated first, or given Empty_Clob()/Empty_Blob() placeholders. Then the same row is
 * selected for update and filled through an updatable result set. Most methods run on the
 * inherited conn field and read template to choose the ObjectCache instance. Key columns in WHERE
 * clauses are bound in a fixed order: system fields, then the sequence field.
 */
package net.gartania.engine.manager.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>
 * Title:用户自定义数据管理
 * </p>
 * <p>
 * Description:这里主要用来编写 Oracle 数据库与其他数据库的差异代码.
 * </p>
 * 
 */
public class UserDataManager extends net.gartania.engine.manager.UserDataManager {
	/**
	 * A run of spaces added to the fieldAlias literal of the first union branch in
	 * getCodeXMLValuesSql; getCodeXMLValues trims that alias when it reads it back, so the spaces
	 * only widen the selected literal and never reach the XML tag names.
	 */
	private static final String PADDING = "                      ";
	/**
	 * 根据字段列表获取字段的相关类型
	 * 
	 * @param conn
	 *            数据库连接
	 * @param fields
	 *            输入的字段别名(表别名.字段名)
	 * @param hs
	 *            存放结果, 键为小写的"表别名_字段名", 值为{字段类型, 代码项}
	 * @throws Exception
	 *             异常
	 */
	@Override
	public void getDataType(Connection conn, String[] fields, Hashtable hs)
			throws Exception {
		String sql = "";
		String aliasField = "";
		Statement smt = null;
		ResultSet rs = null;
		// Builds the inside of an IN list: each entry is trimmed, its dots become underscores and
		// its single quotes are doubled, and entries are joined with ',' so the quotes around
		// aliasField in the SQL close the list; e.g. {"a.name", " b.age "} gives a_name','b_age.
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				if (i >= 1) {
					aliasField += "','" + fields[i].trim().replace('.', '_').replace("'", "''");
				} else {
					aliasField += fields[i].trim().replace('.', '_').replace("'", "''");
				}
			}
		}
		try {
			smt = conn
					.createStatement(ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY);
			// The selected alias is the trimmed table alias and the trimmed field name joined by
			// '_', which is the same shape as the entries in aliasField, so each result row can be
			// keyed the way the caller asked for it.
			sql = "select b.fieldtype, ltrim(rtrim(a.alias)) || '_' || ltrim(rtrim(b.fieldname)) as alias,"
					+ "b.codeitem from usertabledefine_sys a,usertablefield_sys b where a.id = b.tableId"
					+ " and a.alias || '_' || ltrim(rtrim(b.fieldname)) in('"
					+ aliasField + "')";
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				// Each result maps the lowercased alias to a two-slot array: the lowercased field
				// type at 0 and the code item, unchanged, at 1; a repeated alias overwrites the
				// earlier entry.
				String[] tempArr = new String[2];
				tempArr[0] = rs.getString("fieldtype").toLowerCase();
				tempArr[1] = rs.getString("codeitem");
				hs.put(rs.getString("alias").toLowerCase(), tempArr);
			}
		} catch (Exception ex) {
			throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>"
					+ ex.getMessage());
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * Turns a table of selected code values into one union query that returns a display name per
	 * value. Each tb value is an array of output tag name, "registeredAlias.itemAlias" key and
	 * code value. An empty tb gives an empty string, and an empty input registry gives an error
	 * element in place of SQL.
	 */
	@Override
	protected String getCodeXMLValuesSql(Connection conn, Hashtable tb,
			String deptCode) throws Exception {
		if (tb.size() == 0) {
			return "";
		}
		// Seven slots per entry: 0 main table, 1 item table, 2 output tag, 3 qualified key, 4 code
		// value, 5 registered alias, 6 department flag; slots 2 to 4 are filled from tb here and
		// the rest from the registry below.
		String[][] strSqlParams = new String[tb.size()][7];
		String[] arrTemp = null;
		StringBuffer finalSql = new StringBuffer("");
		String deptRelative = "";
		Hashtable allTables = new Hashtable();
		int i = 0, num = 0;
		Enumeration enums = tb.elements();
		while (enums.hasMoreElements()) {
			arrTemp = (String[]) enums.nextElement();
			strSqlParams[i][2] = arrTemp[0];
			strSqlParams[i][3] = arrTemp[1];
			strSqlParams[i][4] = arrTemp[2];
			i++;
		}

		// Loads every registered input table into allTables, keyed by alias, as "table,itemtable
		// ,alias,flag" so the loop below can split it back into its parts.
		String sql = "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
		Statement statement = conn.createStatement(
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery(sql);
		while (rs.next()) {
			// 目的是为取得出 表名， 子表名 和 表ALIAS （用于定位出代码存储的是哪个表的哪个字段)
			allTables.put(rs.getString("alias"), rs.getString("tablename")
					+ "," + rs.getString("itemtablename") + " ,"
					+ rs.getString("alias") + "," + rs.getInt("ISDEPTRELATIVE"));
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(statement);
		if (allTables.size() == 0) {
			return "<Error>辅助输入中没有登记的数据库表</Error>";
		}
		for (int x = 0; x < strSqlParams.length; x++) {
			// Entries whose code value is blank were not chosen and add no union branch; num
			// counts only the branches actually written.
			if (StringTools.isBlankStr(strSqlParams[x][4])) {
				// 排除没有选择的项目
				continue;
			}
			// 以下目的是从allTables中取出 表，子表，表ALIAS
			String twoTables = (String) allTables.get(strSqlParams[x][3]
					.substring(0, strSqlParams[x][3].indexOf(".")));
			// A limit of 4 keeps everything after the third comma in the flag slot; the item table
			// keeps the space that came before " ," in the stored string, which is harmless inside
			// the FROM list.
			String[] strArrTemp = twoTables.split(",", 4);
			strSqlParams[x][0] = strArrTemp[0];
			strSqlParams[x][1] = strArrTemp[1];
			strSqlParams[x][5] = strArrTemp[2];
			strSqlParams[x][6] = strArrTemp[3];
			// Rows are restricted to the caller's department only when the registry flag is "1"
			// and deptCode is non-blank; deptCode must not be null here, and its quotes are
			// doubled before it is placed in the SQL.
			if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
				// 是按科室维护的辅助输入
				deptRelative = " and b.deptcode = '" + deptCode.replace("'", "''") + "' ";
			} else {
				deptRelative = "";
			}
			if (finalSql.length() > 0) {
				finalSql.append(" union ");
			}
			if (num == 0) {
				strSqlParams[x][2] = strSqlParams[x][2] + PADDING;
			}
			// Each branch has the form select 'TAG' as fieldAlias ,b.itemname from MAIN a ,ITEM b
			// where a.id=b.id and 'R' || '.' || a.alias = 'R.x' and b.code ='C', followed by the
			// optional department filter; the union joins the branches.
			finalSql
					.append("select '"
							+ strSqlParams[x][2]
							+ "' as fieldAlias ,b.itemname from "
							+ strSqlParams[x][0]
							+ " a ,"
							+ strSqlParams[x][1]
							+ " b where a.id=b.id and '"
							+ strSqlParams[x][5]
							+ "' || '.' || a.alias = '"
							+ strSqlParams[x][3]
							+ "' and b.code ='"
							+ strSqlParams[x][4].replace("'", "''")
							+ "'"
							// 加上科室的关联
							+ deptRelative);
			num++;
		}
		return finalSql.toString();
	}

	/**
	 * 根据代码值取得对应的代码名称, 以XML格式返回
	 * 
	 * @param conn
	 * @param tb
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	@Override
	protected String getCodeXMLValues(Connection conn, Hashtable tb,
			String deptCode) throws Exception {
		// Runs the union built above and writes each row as <tag>name</tag>, with the item name
		// passed through formatXMLString and the tag trimmed of padding; no selected codes gives
		// an empty result without touching the database.
		String sql = getCodeXMLValuesSql(conn, tb, deptCode);
		StringBuffer xmlResult = new StringBuffer();
		if (sql.length() > 0) {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				xmlResult.append("<" + rs.getString("fieldAlias").trim() + ">"
						+ formatXMLString(rs.getString("itemname")) + "</"
						+ rs.getString("fieldAlias").trim() + ">");
			}
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return xmlResult.toString();
	}

	/**
	 * Renders a key field's value as an SQL literal for getUpdateLobSql. Type 2 is quoted with its
	 * quotes doubled. Types 1 and 256 are normalised through BigDecimal, e.g. " 1.50E2 " becomes
	 * 150, and a non-numeric value raises an error naming the field. Long-char and every other
	 * type are refused as keys.
	 */
	private String getValueForSql(TableField tf) throws Exception {
		if (tf.isLongChar()) {
			throw new Exception(tf.getFieldName() + "的数据类型不能作为主键字段");
		} else if (tf.getFieldType() == 2) {
			return "'" + String.valueOf(tf.getFieldValue()).replace("'", "''") + "'";
		} else if (tf.getFieldType() == 1
				|| tf.getFieldType() == 256) {
			try {
				return new BigDecimal(String.valueOf(tf.getFieldValue()).trim()).toPlainString();
			} catch (NumberFormatException ex) {
				throw new Exception(tf.getFieldName() + "的值不是有效的数值");
			}
		} else {
			throw new Exception(tf.getFieldName() + "的数据类型不能作为主键字段");
		}
	}

	/**
	 * Produces "select COL1,COL2 from TABLE where K1=v1 and K2=v2 for update". It lists the
	 * collected LOB columns and uses as keys only those sysFields whose table id equals
	 * theTable's, so system fields of other tables gathered in the same Vector are ignored. For
	 * example, CONTENT with key ID=5 gives "select CONTENT from T where ID=5 for update".
	 */
	private String getUpdateLobSql(TableObject theTable, ArrayList list,
			Vector sysFields) throws Exception {
		StringBuffer sqlUpdate = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			TableField field = (TableField) list.get(i);
			if (i > 0)
				sqlUpdate.append(",");
			sqlUpdate.append(field.getFieldName());
		}
		sqlUpdate.insert(0, "select ").append(" from ").append(
				theTable.getTableName());
		sqlUpdate.append(" where ");
		for (int i = 0, j = 0; i < sysFields.size(); i++) {
			TableField field = (TableField) sysFields.get(i);
			if (field.getTable_Id() == theTable.getId()) {
				if (j > 0) {
					sqlUpdate.append(" and ");
				}
				sqlUpdate.append(
						field.getFieldName() + "=" + getValueForSql(field))
						.toString();
				j++;
			}
		}
		sqlUpdate.append(" for update");
		return sqlUpdate.toString();
	}

	/**
	 * 在<code>Oracle</code>中,<code>Blob</code>和<code>Clob</code>是无法直接通过预编译语句直接插入的,
	 * 需要先插入一个用<code>Empty_Blob()</code>或<code>Empty_Clob()</code>构造的空的<code>Blob</code>或
	 * <code>Clob</code>字段。然后再进行处理。
	 * <p>
	 * 此方法使用<code>Oracle</code>专有的数据表管理的<code>JDBC</code>方式：<code>updatexxx</code>方式实现
	 * 
	 * @param conn
	 *            数据库连接
	 * @param theTable
	 *            可操作的数据表
	 * @param sysFields
	 *            收集系统字段
	 * @throws Exception
	 */
	@Override
	protected void addUserData(Connection conn, TableObject theTable,
			Vector sysFields) throws Exception {
		// 用以判断是否新开一个事务
		boolean isNewTransaction = false;
		Hashtable doneFieldNames = new Hashtable();
		// 表达式编译
		PreparedStatement ps = null;
		ps = conn.prepareStatement(theTable.getOperationSQL());

		ArrayList list = new ArrayList();
		try {
			// With LOB columns present and auto-commit on, a transaction is opened so the insert
			// and the later LOB fill commit or roll back together; isNewTransaction records that
			// this method owns it, so a transaction the caller already started is neither
			// committed nor rolled back here.
			if (theTable.isHaveBlobField() || theTable.isHaveClobField()) {
				if (this.conn.getAutoCommit()) {
					this.conn.setAutoCommit(false);
					isNewTransaction = true;
				}
			}

			// 处理用户自定义字段
			for (int k = 0; k < theTable.length(); k++) {
				TableField theField = theTable.get(k);

				// 值为空且设置了生成规则的字段按规则生成值
				if (theField.isEmptyValue() && !theField.getCheckString().trim().equals("")) {
					theField.setFieldValue(generateValueByRule(conn, theTable, theField));
				}

				// 以下内容不进行重复输入检查！
				if (!doneFieldNames.contains(theField.getFieldName())) {
					// LOB fields with status 1 are kept for the second pass in doWithLobField
					// rather than bound here; the insert SQL itself is expected to provide their
					// initial value.
					if (theField.isLobField() && theField.getStatus() == 1) {
						list.add(theField);
					}

					// A using index of 0 means the field has no placeholder in the operation SQL.
					// Other fields are bound by type: 1 as int, 8 and 128 as timestamps, 256 as
					// double, anything else as a string. An empty value becomes a typed null.
					if (theField.getUsingIndex() != 0) {
						doneFieldNames.put(theField.getFieldName(), " ");
						switch (theField.getFieldType()) {
						case 1:
							if (!theField.isEmptyValue()) {
								ps.setInt(theField.getUsingIndex(), theField.toNumber());
							} else {
								ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
							}
							break;
						case 8:
						case 128:
							if (!theField.isEmptyValue()) {
								ps.setTimestamp(theField.getUsingIndex(), StringTools.stringToTimestamp(theField.getFieldValue()));
							} else {
								ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE);
							}
							break;
						case 256:
							if (!theField.isEmptyValue()) {
								ps.setDouble(theField.getUsingIndex(), theField.toFloat());
							} else {
								ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
							}
							break;
						default:
							if (theField.isEmptyValue()) {
								ps.setNull(theField.getUsingIndex(), java.sql.Types.VARCHAR);
							} else {
								ps.setString(theField.getUsingIndex(), theField.getFieldValue());
							}
						}
					}
				}
			}

			// System fields are bound after user fields. A field still empty after rule generation
			// must pass checkNull, or the insert is refused with the table and field named. Every
			// system field is appended to sysFields, which later supplies the WHERE keys for the
			// LOB pass.
			for (int k = 0; k < theTable.sysLength(); k++) {
				TableField theField = theTable.getSysField(k);

				if (theField.isEmptyValue() && !theField.getCheckString().trim().equals("")) {
					// 其他字段需要生成规则, 以下是生成规则处理代码:
					theField.setFieldValue(generateValueByRule(conn, theTable, theField));
				}

				if (!theField.isEmptyValue()) {
					if (theField.getFieldType() == 1
							|| theField.getFieldType() == 256) {
						if (theField.getFieldType() == 1) {
							ps.setInt(theField.getUsingIndex(), theField
									.toNumber());
						} else if (theField.getFieldType() == 256) {
							ps.setDouble(theField.getUsingIndex(), theField
									.toFloat());
						}
					} else {
						if (theField.isDate()) {
							ps.setDate(theField.getUsingIndex(),
									StringTools.stringToDate(theField
											.getFieldValue()));
						} else {
							ps.setString(theField.getUsingIndex(), theField
									.getFieldValue());
						}
					}
				} else {
					if (!checkNull(theField)) {
						throw new Exception("表[" + theTable.getBusinessName()
								+ "," + "别名" + theTable.getAlias() + "]"
								+ "的系统字段[" + theField.getCnFieldName() + "]"
								+ "未能赋值！");
					}
				}
				if (sysFields != null) {
					sysFields.add(theField);
				}
			}
			// The insert must run before the LOB pass, because that pass selects the new row for
			// update and writes into it.
			ps.execute();
			// The LOB pass runs only when sysFields was supplied, since without it getUpdateLobSql
			// has no key columns to locate the row.
			if (list.size() > 0 && sysFields != null) {
				doWithLobField(theTable, list, sysFields);
			}
			ConnectionManager.close(ps);
			if ((theTable.isHaveBlobField() || theTable.isHaveClobField())
					&& isNewTransaction) {
				this.conn.commit();
				this.conn.setAutoCommit(true);
			}
		} catch (Exception ex) {
			// Rollback and restoring auto-commit happen only for a transaction this method began;
			// the original exception is rethrown unchanged.
			if (isNewTransaction) {
				this.conn.rollback();
				this.conn.setAutoCommit(true);
			}
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Mirrors addUserData for the update statement, with these differences: no rule-based values
	 * are generated, and date values are normalised by formatTheDatetoString before binding.
	 * Default-typed fields are bound as strings even when empty, and only non-empty system fields
	 * are added to sysFields. The statement is closed before the LOB pass rather than after it.
	 */
	@Override
	protected void updateUserData(Connection conn, TableObject theTable,
			Vector sysFields) throws Exception {

		PreparedStatement ps = conn.prepareStatement(theTable
				.getOperationSQL());
		Hashtable doneFieldNames = new Hashtable();

		TableField theField = null;

		boolean isNewTransaction = false;
		ArrayList list = new ArrayList();
		try {
			if (theTable.isHaveBlobField() || theTable.isHaveClobField()) {
				if (this.conn.getAutoCommit()) {
					this.conn.setAutoCommit(false);
					isNewTransaction = true;
				}
			}
			for (int k = 0; k < theTable.length(); k++) {
				theField = theTable.get(k);
				if (!doneFieldNames.contains(theField.getFieldName())) {
					if (theField.isLobField()
							&& theField.getStatus() == 1) {
						list.add(theField);
					}
					doneFieldNames.put(theField.getFieldName(), " ");
					if (theField.getUsingIndex() != 0) {
						switch (theField.getFieldType()) {
						case 1:
							if (theField.isEmptyValue()) {
								ps.setNull(theField.getUsingIndex(),
										java.sql.Types.INTEGER);
							} else {
								ps.setInt(theField.getUsingIndex(),
										theField.toNumber());
							}
							break;
						case 8:
						case 128:
							if (!theField.isEmptyValue()) {
								theField
										.setFieldValue(formatTheDatetoString(theField
												.getFieldValue()));
								ps.setTimestamp(theField.getUsingIndex(),
										StringTools
												.stringToTimestamp(theField
														.getFieldValue()));
							} else {
								ps.setNull(theField.getUsingIndex(),
										java.sql.Types.DATE);
							}
							break;
						case 256:
							if (theField.isEmptyValue()) {
								ps.setNull(theField.getUsingIndex(),
										java.sql.Types.FLOAT);
							} else {
								ps.setDouble(theField.getUsingIndex(),
										theField.toFloat());
							}
							break;
						default:
							ps.setString(theField.getUsingIndex(),
									theField.getFieldValue());
							break;
						}
					}
				}
			}

			for (int k = 0; k < theTable.sysLength(); k++) {
				theField = theTable.getSysField(k);
				if (!theField.isEmptyValue()) {
					if (theField.getFieldType() == 1
							|| theField.getFieldType() == 256) {
						if (theField.getFieldType() == 1) {
							ps.setInt(theField.getUsingIndex(), theField
									.toNumber());
						} else if (theField.getFieldType() == 256) {
							ps.setDouble(theField.getUsingIndex(), theField
									.toFloat());
						}
					} else {
						ps.setString(theField.getUsingIndex(), theField
								.getFieldValue());
					}
					if (sysFields != null) {
						sysFields.add(theField);
					}
				} else {
					if (!checkNull(theField)) {
						throw new Exception("表[" + theTable.getBusinessName()
								+ "," + "别名" + theTable.getAlias() + "]"
								+ "的系统字段[" + theField.getCnFieldName() + "]"
								+ "未能赋值！");
					}
				}
			}
			ps.execute();
			ConnectionManager.close(ps);
			if (list.size() > 0 && sysFields != null) {
				doWithLobField(theTable, list, sysFields);
			}
			if (isNewTransaction) {
				this.conn.commit();
				this.conn.setAutoCommit(true);
			}
		} catch (Exception ex) {
			if (isNewTransaction) {
				this.conn.rollback();
				this.conn.setAutoCommit(true);
			}
			throw ex;
		}
	}

	/**
	 * Selects the target row through an updatable forward-only result set, writes each collected
	 * field with the Oracle Blob or Clob helper according to its type, and stores the changes with
	 * updateRow. When no row matches, nothing is written and no error is raised. The connection
	 * type from Configuration is passed to the helpers.
	 */
	private void doWithLobField(TableObject theTable, ArrayList list,
			Vector sysFields) throws Exception {
		int oraConnState = Configuration.getInstance().getDataBaseConnType();
		String sql = getUpdateLobSql(theTable, list, sysFields);
		Statement smt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = smt.executeQuery(sql);
		if (rs.next()) {
			for (int i = 0; i < list.size(); i++) {
				TableField field = (TableField) list.get(i);
				if (field.getFieldType() == 64) {
					// Blob字段
					Tools.saveOracleBlob(rs, field.getFieldName(), field
							.getByteValue(), oraConnState);
				} else if (field.getFieldType() == 32) {
					// Clob字段
					Tools.saveOracleClob(rs, field.getFieldName(), field
							.getFieldValue(), oraConnState);
				}
			}
			rs.updateRow();
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(smt);
	}

	/**
	 * 解析传入的SQL中的统计SQL语句。
	 * 根据解析后的SQL计算出总记录数。<br>
	 * 在SQL中遇到有Union且Union之前只有一个from的，使用子查询方式统计，
	 * 否则将from之前的部分替换成count(*)得到相应的统计SQL <br>
	 * 
	 * @param sql
	 * @return
	 */
	@Override
	protected String parseToCountSql(String sql) {
		StringBuffer sqlBuf = new StringBuffer();
		int pos = -1;
		// pos keeps the position of the first " union " in lowercase, and is reused below to limit
		// the search for " from ".
		boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
		if (isNotIncUnion) {
			// Without a union, everything before the first " from " is replaced, e.g. "select a,b
			// from t where x=1" becomes "select count(*) from t where x=1"; the search here
			// matches lowercase " from " only.
			sqlBuf.append(sql);
			sqlBuf.delete(0, sqlBuf.indexOf(" from "));
			sqlBuf.insert(0, "select count(*)");
		} else {
			int firstFromPos = sql.toLowerCase().indexOf(" from ");
			// The last " from " before the union lying at the first " from " means exactly one
			// FROM precedes the union, e.g. "select a from t union select a from u" becomes
			// "select count(*) from (…) x".
			if (sql.toLowerCase().lastIndexOf(" from ", pos) == firstFromPos) {
				// Union之前只有一个from, 用子查询方式
				sqlBuf.append("select count(*) from (").append(sql).append(")")
						.append(" x");
			} else {
				sqlBuf.append(sql);
				sqlBuf.delete(0, sqlBuf.indexOf(" from "));
				sqlBuf.insert(0, "select count(*)");
			}
		}
		return sqlBuf.toString();
	}

	/**
	 * 根据传入的ListObjectPara对象,统计字段的合计值
	 * 
	 * @param paraObject
	 *            参数
	 * @param baseSql
	 *            基础查询SQL
	 * @throws Exception
	 *             异常
	 */
	@Override
	protected void doUnionFieldStatistic(ListObjectPara paraObject,
			String baseSql) throws Exception {
		// 获取参数对象
		ListObject listObject = paraObject.getListObject();
		// Runs one sum query per list field whose stat method is 2. Each query wraps baseSql as a
		// subquery and sums the column that findStaticFieldName resolves for the field alias. It
		// also selects the field type as a literal "tp", so the result type is known. Type 1 sums
		// are accumulated as a long and type 256 as a BigDecimal, skipping null sums.
		Statement smt = null;
		ResultSet rs = null;
		for (int i = 0; i < listObject.length(); i++) {
			// 如果是需要统计此字段的合计值
			if (listObject.get(i).getStatMethod() == 2) {
				int type = -1;
				long lgValue = 0L;
				BigDecimal bigValue = new BigDecimal(0);
				// 开始进行合计值的统计
				StringBuffer sqlBuf = new StringBuffer();
				String fnName = findStaticFieldName(listObject.get(i)
						.getFieldAlias(), baseSql);
				sqlBuf.append("select ").append(listObject.get(i).getFieldType())
						.append(" as tp, sum(").append(fnName).append(
								") as value from (").append(baseSql)
						.append(") x");
				smt = conn.createStatement();
				rs = smt.executeQuery(sqlBuf.toString());
				QueryListContext context = paraObject.getContext();
				while (rs.next()) {
					if (type == -1) {
						type = rs.getInt("tp");
					}
					if (type == 1) {
						lgValue += rs.getLong("value");
					} else if (type == 256) {
						if (rs.getBigDecimal("value") != null) {
							bigValue = bigValue.add(rs
									.getBigDecimal("value"));
						}
					}
				}
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				// 如果是整型
				if (type == 1) {
					// Totals are stored under "$count_" plus the field's position in the list,
					// e.g. "$count_3"; field types other than 1 or 256 store nothing.
					context.put("$count_" + i, Long.valueOf(lgValue));
				} else if (type == 256) {
					context.put("$count_" + i, bigValue);
				}
			}
		}
	}
	/**
	 * 
	 * @param paraObject
	 * @return
	 * @throws Exception
	 */
	@Override
	public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
		// Runs a list query in stages: optional field totals, an optional record count with page
		// arithmetic, then the paged data query whose rows setQueryObjectValues copies into the
		// result. The template id, current page and page size are copied into the result before
		// anything runs.
		long startTime = System.currentTimeMillis();
		ListResult listResult = new ListResult();
		int totalRecords = 0, totalPages = 0, startPos = 0;
		StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		ListObject listObject = paraObject.getListObject();
		// 取得对应的模板ID值
		listResult.setTemp_Id(listObject.getTemp_Id());
		listResult.setCurrentPage(paraObject.getCurrentPage());
		listResult.setPageSize(listObject.getPageSize());
		try {
			// 如果是需要进行字段合计值的统计
			if ((listObject.getStatMethod() & 2) == 2) {
				// 如果存在需要统计合计值的字段的话
				doFieldStatistic(paraObject, sqlBuf.toString());
				// 如果是需要打印SQL语句的
				if (paraObject.isPrintSql()) {
					System.out.println("查询统计耗时:"
							+ (System.currentTimeMillis() - startTime) + "毫秒.");
				}
			}
			// 何谓需要记数 ？
			// 1: listStyle == 1
			// 2: statMethod & 1
			if ((paraObject.getListStyle() == 1)
					|| ((listObject.getStatMethod() & 1) == 1)) {
				long countStart = System.currentTimeMillis();
				String cSql = null;
				// 如果没有设置记数SQL语句，需要进行字符串解析,
				if (paraObject.getCountSql() == null) {
					cSql = parseToCountSql(paraObject.getQuerySql());
				} else {
					// 如果设置了记数SQL语句
					cSql = paraObject.getCountSql();
				}
				// 如果是需要打印SQL语句的
				if (paraObject.isPrintSql()) {
					System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件计数统计执行的SQL为:"
							+ cSql);
				}
				rs = smt.executeQuery(cSql);
				// All rows of the count query are added together, so a count query that yields
				// several rows still gives one total; a row whose first column cannot be read as
				// an int is skipped.
				while (rs.next()) {
					try {
						// 累加各行的记数, 取值出错的行忽略
						totalRecords += rs.getInt(1);
					} catch (Exception ex) {
					}
				}
                //如果是需要进行字段记数的统计
				if ((listObject.getStatMethod() & 1) == 1) {
					// 如果存在对字段进行记数的统计情况
					doFieldCount(paraObject, totalRecords);
				}
				// 设置本次查询的记录总数
				listResult.setTotalRecord(totalRecords);
				// Pages are rounded up and never fewer than one. For example, 25 records at the
				// default 12 per page give 3 pages, and 0 records give 1 page.
				if (listObject.getListStyle() == 1) {
					if (paraObject.getPageSize() == 0) {
						paraObject.setPageSize(12);
					}
					if (totalRecords % paraObject.getPageSize() == 0) {
						totalPages = totalRecords / paraObject.getPageSize();
					} else {
						totalPages = totalRecords / paraObject.getPageSize()
								+ 1;
					}
					if (totalPages == 0) {
						totalPages = 1;
					}
					// 设置本次查询的总页数
					listResult.setTotalPage(totalPages);
				}
				if (paraObject.isPrintSql()) {
					System.out.println("计数统计耗时:"
							+ (System.currentTimeMillis() - countStart) + "毫秒.");
				}
			}

			long queryStart = System.currentTimeMillis();
			// When a sort is requested, the sorted query is wrapped before rownum is taken, so row
			// numbers follow the requested order. Without a sort, rownum is inserted right after
			// the leading "select ", so the query must begin with exactly that text.
			if (!paraObject.getOtherSortField().equals("")) {
				// 如果是提供其它页码的排序
				sqlBuf.append(" order by ").append(
						paraObject.getOtherSortField());
				// 采用外部包装
				sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(
						") a");
			} else if (!paraObject.getOrderFields().equals("")) {
				// 如果是提供了自定义排序字段的话
				// 通常只是当前页码的排序
				sqlBuf.append(" order by ").append(paraObject.getOrderFields());
				// 采用外部包装
				sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(
						") a");
			} else {
				sqlBuf.insert("select ".length(), "rowNum as row_Num,");
			}
			// Paging keeps rows with row_Num in (start, start + size + extra lines]. For example,
			// page 3 with size 12 and no extra lines keeps rows 25 to 36, and a page below 1
			// starts at row 1.
			if ((paraObject.getPageSize() > 0)) {
				if (paraObject.getCurrentPage() >= 1) {
					startPos = (paraObject.getCurrentPage() - 1)
							* paraObject.getPageSize();
				}
				if (startPos < 0) {
					startPos = 0;
				}
				sqlBuf.insert(0, "select a.* from (").append(") a").append(
						" where row_Num>").append(startPos).append(
						" and row_Num<=").append(
						startPos + paraObject.getPageSize()
								+ paraObject.getAddResultLine());
			}

			if (paraObject.isPrintSql()) {
				System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
						+ paraObject.getComponentName() + "]查询执行的SQL为:"
						+ sqlBuf.toString());
			}

			rs = smt.executeQuery(sqlBuf.toString());

			// The 5000 default is set after the SQL is built, so it affects only how
			// setQueryObjectValues reads the rows, not the rownum bounds.
			if (paraObject.getPageSize() == 0) {
				// 如果每页设置的查询记录长度为0, 设置默认为5000
				paraObject.setPageSize(5000);
			}
			// 设置查询对象的值
			setQueryObjectValues(rs, listResult, paraObject);
			if (paraObject.isPrintSql()) {
				System.out.println("查询耗时:" + (System.currentTimeMillis() - queryStart)
						+ "毫秒.");
			}
		} catch (Exception ex) {
			// The failing SQL is printed with the template id and component name, and a generic
			// exception is thrown; the finally block closes the result set and statement on both
			// paths.
			ex.printStackTrace();
			System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
					+ paraObject.getComponentName() + "]查询出错,查询SQL为:"
					+ sqlBuf.toString());
			throw new Exception("查询出错");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if (paraObject.isPrintSql()) {
			System.out.println("总计耗时:" + (System.currentTimeMillis() - startTime)
					+ "毫秒.");
			System.out.println();
		}
		return listResult;
	}

	/**
	 * 判断此字段类型是否为clob字段类型
	 * 
	 * @param fieldType
	 *            字段类型
	 * @return 是否为clob字段类型
	 */
	@Override
	protected boolean isClob(String fieldType) {
		// Takes the text between the first "(" and the last character as a length and treats 4000
		// or more as CLOB. For example, "varchar2(4000)" gives true and "varchar2(200)" gives
		// false. "number" becomes "numbe", which is not an integer, so it gives false.
		if (StringTools.isBlankStr(fieldType)) {
			return false;
		}
		String type = fieldType.substring(fieldType.indexOf("(") + 1);
		type = type.substring(0, type.length() - 1);
		if (!StringTools.isInteger(type)) {
			return false;
		}
		if (Integer.parseInt(type, 10) >= 4000) {
			return true;
		}
		return false;
	}

	/**
	 * 解析得到long型的字符字段值
	 * 
	 * @param rs
	 *            结果集
	 * @param index
	 *            索引
	 * @return long型的字符字段值
	 */
	@Override
	protected String getClobValue(ResultSet rs, int index) {
		try {
			// Any read failure is printed and turned into an empty string, so callers cannot tell
			// a failed read from an empty CLOB.
			return Tools.readFromClob(rs.getClob(index));
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 解析得到long型的字符字段值
	 * 
	 * @param rs
	 *            结果集
	 * @param fieldName
	 *            字段名称
	 * @return long型的字符字段值
	 */
	@Override
	protected String getClobValue(ResultSet rs, String fieldName) {
		try {
			// Same as the index-based variant, but the column is located by name.
			return Tools.readFromClob(rs.getClob(fieldName));
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 根据传入的分页对象进行查询，并返回查询集
	 * 
	 * @return paging 查询结果
	 */
	@Override
	public ResultSet makeQuery(Pagination pagination) throws Exception {
		// Returns an open result set for one page of a Pagination query. The caller owns the
		// result set and its statement; the statement is closed here only on error.
		int totalRecords = 0, totalPages = 0, startPos = 0, pos = -1;
		String sqlField = null;
		String sql = pagination.getQuerySql();
		Statement smt = conn.createStatement();
		ResultSet rs = null;

		// The text between "select " and the first " from " is kept as the outer select list of
		// the paged wrapper. The count query reuses everything from " from " onward, e.g. "select
		// a,b from t" counts with "select count(*)  from t".
		pos = sql.indexOf(" from ");
		sqlField = sql.substring("select ".length(), pos);
		sql = sql.substring(pos, sql.length());
		sql = "select count(*) " + sql;
		try {
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				try {
					totalRecords = rs.getInt(1);
					pagination.setTotalRecord(totalRecords);
				} catch (Exception ex) {
				}
			}
			// Rounds pages up with a minimum of one, e.g. 30 records at 10 per page give 3 and 31
			// give 4.
			if (totalRecords % pagination.getPageSize() == 0) {
				totalPages = totalRecords / pagination.getPageSize();
			} else {
				totalPages = totalRecords / pagination.getPageSize() + 1;
			}
			if (totalPages <= 0) {
				totalPages = 1;
			}
			pagination.setTotalPage(totalPages);
			sql = pagination.getQuerySql();

			if (!pagination.getOrderFields().equals("")) {
				// 如果是提供了自定义排序字段的话
				// 通常只是当前页码的排序
				sql += (" order by " + pagination.getOrderFields());
				// A page size of -1 turns paging off, so neither the rownum column nor the row_Num
				// bounds are added and the whole ordered query is returned.
				if (pagination.getPageSize() != -1) {
					sql = "select a.*,rowNum as row_Num from (" + sql + ") a";
				}
			} else if (pagination.getPageSize() != -1) {
				// replaceFirst puts the rownum column after the first "select " text anywhere in
				// the query, and its argument is read as a regular expression.
				sql = sql.replaceFirst("select ", "select rowNum as row_Num,");
			}
			// The page window matches the list version without extra lines, e.g. page 2 with size
			// 20 keeps row_Num 21 to 40.
			if (pagination.getPageSize() != -1) {
				if (pagination.getCurrentPage() >= 1) {
					startPos = (pagination.getCurrentPage() - 1)
							* pagination.getPageSize();
				}
				if (startPos < 0) {
					startPos = 0;
				}
				sql = "select " + sqlField + " from (" + sql + ") a"
						+ " where row_Num>" + startPos + " and row_Num<="
						+ (startPos + pagination.getPageSize());
			}
			rs = smt.executeQuery(sql);
			return rs;
		} catch (Exception ex) {
			ex.printStackTrace();
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			throw new Exception("查询出错");
		}
	}

	/**
	 * 根据传入的字段(别名.字段名)和主键值字符串对表中数据进行删除
	 * 
	 * @param fieldAlias
	 *            包含别名的字段值
	 * @param ids
	 *            逗号隔开的删除字符串
	 * @return 0:删除成功 -1:删除失败
	 */
	@Override
	public int delDataByFieldAlias(String fieldAlias, String ids) {
		// Returns 0 when ids is blank, because there is nothing to delete. It returns -1 when the
		// alias has no dot or maps to no table, and -1 when any single delete fails, in which case
		// all deletes in the batch are rolled back.
		int state = 0;
		String tableName = null;
		String pkField = null;
		String alias = null;
		String sql = null;
		PreparedStatement ps = null;
		int pos = fieldAlias.indexOf(".");
		String[] arrDelIds = null;

		if (StringTools.isBlankStr(ids)) {
			return 0;
		}
		if (pos == -1) {
			return -1;
		}
		// 得到别名
		alias = fieldAlias.substring(0, pos);
		// 得到字段名
		pkField = fieldAlias.substring(pos + 1);
		// With no template, the cache instance for a null config is used to resolve the table
		// name.
		String tempConfig = (template != null) ? template.getTempConfig() : null;
		// 使用缓存得到
		tableName = ObjectCache.getInstance(tempConfig, null).getTableNameByAlias(alias);
		if (tableName == null) {
			// 表名为空
			return -1;
		}
		// The key column name is taken from after the first dot; only the key values are bound as
		// parameters.
		sql = "delete from " + tableName + " where " + pkField + "=?";
		// 将删除字符串以逗号分隔得到实际的主键字符串
		arrDelIds = ids.split(",");
		try {
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			// 遍历串数组实际删除数据
			for (int i = 0; i < arrDelIds.length; i++) {
				// A value beginning with a quote is bound as a string with its first and last
				// characters removed, e.g. "'A7'" binds A7. Any other value must parse as an int,
				// e.g. "3,4" deletes keys 3 and 4.
				if (arrDelIds[i].startsWith("'")) {
					ps.setString(1, arrDelIds[i].substring(1,
							arrDelIds[i].length() - 1));
				} else {
					ps.setInt(1, Integer.parseInt(arrDelIds[i]));
				}
				ps.execute();
			}
			conn.commit();
			// 恢复事务提交
			ConnectionManager.setAutoCommit(conn, true);
		} catch (Exception ex) {
			state = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		} finally {
			ConnectionManager.close(ps);
			// Auto-commit is restored in finally as well, so a failed batch also leaves the
			// connection committing automatically.
			ConnectionManager.setAutoCommit(conn, true);
		}
		return state;
	}

	/**
	 * 根据传入的字段名称和尾部SQL获取得到下一id的sql语句
	 * 
	 * @param fieldName
	 *            字段名称
	 * @param subfixSql
	 *            尾部SQL
	 * @return sql语句
	 */
	@Override
	public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
		// Prepends the select list to the caller's buffer, which is modified in place. For
		// example, ID with " from T where K=1" gives "select Nvl(max(ID),0)+1 as ID from T where
		// K=1"; Nvl makes an empty table yield 1.
		return subfixSql.insert(0,
				"select Nvl(max(" + fieldName + "),0)+1 as " + fieldName)
				.toString();
	}

	/**
	 * 不定长字段的数据提交操作,适用于一条和多条情况
	 * 
	 * @param systemFields
	 *            系统自定义字段
	 * @param sequence
	 *            不定长字段的序号字段
	 * @param fields
	 *            不定长字段
	 * @throws Exception
	 *             异常
	 */
	@Override
	public void postUnfixedTableData(UnfixedField[] systemFields,
			UnfixedField sequence, UnfixedField[] fields) throws Exception {
		// 是否具有上传自定义字段
		boolean isHaveUpload = isIncludeUnfixUpload(fields);
		// Saves each line of a variable-length table. A line with a non-blank sequence value
		// updates its row, and a blank sequence starts an insert. The sequence alias must be
		// qualified and its table registered in the cache. Integer sequences draw new ids from the
		// cache's generator, while string sequences get a GUID in addUnfixData.
		PreparedStatement psAdd = null;
		PreparedStatement updatePs = null;
		String tempConfig = (template != null) ? template.getTempConfig() : null;
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		String[] addSql = null;
		String[] updateSql = null;
		int pos = sequence.getFieldAlias().indexOf(".");
		String alias = null;
		String tableName = null;
		int lines = sequence.valuesLength();
		if (lines == 0) {
			return;
		}
		IntegerSequence ints = null;
		if (pos == -1) {
			// 没有点表示非法
			throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");
		}
		alias = sequence.getFieldAlias().substring(0, pos);
		tableName = cache.getTableNameByAlias(alias);
		if (tableName == null) {
			throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
		}
		if (sequence.getFieldType() == 1) {
			ints = cache.getIntegerSequence(tableName, sequence.getFieldName());
		}
		// 开始逐行提交数据
		for (int i = 0; i < lines; i++) {
			// 如果序号字段不为空，则更新
			if (!StringTools.isBlankStr(sequence.getValue(i))) {
				// Without upload fields, the update SQL and its statement are built once and
				// reused for every line. With upload fields, both are rebuilt per line, because
				// file columns with empty values are left out line by line.
				if (updateSql == null || isHaveUpload) {
					// 修改SQL语句
					updateSql = getUnfixedTableUpdateSql(systemFields, sequence,
							fields, tableName, i);
				}
				if (isHaveUpload) {
					if (!StringTools.isBlankStr(updateSql[0])) {
						updatePs = conn.prepareStatement(updateSql[0]);
						updateUnfixData(updatePs, systemFields, sequence, fields, i,
								2);
						ConnectionManager.close(updatePs);
					}
				} else {
					// 提交修改
					if (updatePs == null && !StringTools.isBlankStr(updateSql[0])) {
						updatePs = conn.prepareStatement(updateSql[0]);
					}
					if (updatePs != null) {
						updateUnfixData(updatePs, systemFields, sequence, fields, i,
								2);
					}
				}
				// For a LOB update, the columns are first reset to empty locators and then filled
				// from the selected row, in that order.
				if (!StringTools.isBlankStr(updateSql[1])) {
					emptyLobContent(tableName, systemFields, sequence, fields, i);
					doWithUnfixTableLobField(updateSql[1], systemFields, sequence,
							fields, i, false);
				}
			} else {
				// The insert statement is prepared on the first insert line and reused for the
				// rest; lines whose fields are all empty are skipped, so they consume no sequence
				// id.
				if (addSql == null) {
					// 添加SQL语句
					addSql = getUnfixedTableAddSql(systemFields, sequence, fields,
							tableName);
					psAdd = conn.prepareStatement(addSql[0]);
				}
				// 开始添加数据,如果该行数据并不全为空,则进行插入
				if (!isUnfixLineAllEmpty(fields, i)) {
					addUnfixData(psAdd, systemFields, sequence, fields, ints, i);
					// The LOB pass for an insert can find the new row because addUnfixData has
					// just written the generated sequence value back into the field for this line.
					if (addSql != null && addSql[1] != null) {
						doWithUnfixTableLobField(addSql[1], systemFields,
								sequence, fields, i, true);
					}
				}
			}
		}
		ConnectionManager.close(psAdd);
		ConnectionManager.close(updatePs);
	}

	/**
	 * 将值不为空的Lob字段置为空
	 * 
	 * @param tableName
	 *            表名
	 * @param system
	 *            系统的固定字段的集合
	 * @param sequence
	 *            序号字段
	 * @param fields
	 *            不定长字段
	 * @param lineIndex
	 *            行索引
	 * @throws Exception
	 */
	private void emptyLobContent(String tableName, UnfixedField[] system,
			UnfixedField sequence, UnfixedField[] fields, int lineIndex)
			throws Exception {
		// Resets every non-empty Clob or Blob column on this line to Empty_Clob() or Empty_Blob(),
		// e.g. "Update T set DOC=Empty_Clob() where PID=? and SEQ=?". Empty LOB values keep their
		// stored content. When no LOB column is non-empty, no statement runs.
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer condition = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			// 只处理Clob和Blob字段
			if (fields[i].getFieldType() != 32
					&& fields[i].getFieldType() != 64) {
				continue;
			}
			if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
				if (!fields[i].isEmptyValue(lineIndex)) {
					// 值不为空,进行修改
				} else {
					// 值为空
					continue;
				}
			} else {
				// 如果值不为空,则进行修改
				if (!fields[i].isEmptyValue(lineIndex)) {
				} else {
					continue;
				}
			}
			if (sqlBuf.length() > 0) {
				sqlBuf.append(",");
			}
			sqlBuf.append(fields[i].getFieldName()).append("=");
			if (fields[i].getFieldType() == 64) {
				sqlBuf.append("Empty_Blob()");
			} else if (fields[i].getFieldType() == 32) {
				sqlBuf.append("Empty_Clob()");
			}
		}
		if (sqlBuf.length() > 0) {
			sqlBuf.insert(0, " set ");
			sqlBuf.insert(0, tableName);
			sqlBuf.insert(0, "Update ");
			// 处理系统字段的提交
			if (system != null) {
				for (int i = 0; i < system.length; i++) {
					if (condition.length() > 0) {
						condition.append(" and ");
					}
					condition.append(system[i].getFieldName()).append("=?");
				}
			}
			// 处理序号字段的提交
			if (sequence != null) {
				if (condition.length() > 0) {
					condition.append(" and ");
				}
				condition.append(sequence.getFieldName()).append("=?");
			}
			sqlBuf.append(" where ").append(condition);
			PreparedStatement ps = conn.prepareStatement(sqlBuf.toString());
			try {
				int fIndex = 0;
				if (system != null) {
					for (int i = 0; i < system.length; i++) {
						setStatementValue(ps, system[i], ++fIndex, 0);
					}
				}
				if (sequence != null) {
					setStatementValue(ps, sequence, ++fIndex, lineIndex);
				}
				ps.execute();
			} finally {
				ConnectionManager.close(ps);
			}
		}
	}

	/**
	 * 使用可更新结果集处理Lob字段和扩展字段
	 * 
	 * @param sql
	 *            对应的SQL语句
	 * @param systemFields
	 *            系统自定义字段
	 * @param sequence
	 *            不定长字段的序号字段
	 * @param fields
	 *            不定长字段
	 * @param j
	 *            对应的索引
	 * @param isAdd
	 *            是否为添加操作
	 * @throws Exception
	 *             异常
	 */
	private void doWithUnfixTableLobField(String sql,
			UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields, int j, boolean isAdd) throws Exception {
		int oraConnState = Configuration.getInstance().getDataBaseConnType();
		PreparedStatement ps = conn.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = null;
		int fIndex = 0;
		// 设置系统固定字段的值
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				// 提交数据
				setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		// 设置固定字段的值
		if (sequence.getFieldType() == 1) {
			fIndex++;
			ps.setInt(fIndex, Integer.parseInt(sequence.getValue(j)));
		} else if (sequence.getFieldType() == 2) {
			fIndex++;
			ps.setString(fIndex, sequence.getValue(j));
		} else {
			throw new Exception("序号字段只能是整数或字符型");
		}
		rs = ps.executeQuery();
		if (rs.next()) {
			// 提交数据
			for (int i = 0, _fIndex = 1; i < fields.length; i++) {
				// 修改时, 控件类型为11且值为空的字段不提交
				if (!isAdd && fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
					// 如果值不为空,则设置值
					if (!fields[i].isEmptyValue(j)) {
					} else {
						continue;
					}
				}
				if (fields[i].getFieldType() == 32) {
					Tools.saveOracleClob(rs, _fIndex++, fields[i].getValue(j),
							oraConnState);
				} else if (fields[i].getFieldType() == 64) {
					Tools.saveOracleBlob(rs, _fIndex++, fields[i]
							.getBytesValue(j), oraConnState);
				} else if (fields[i].isExtendField()) {
					// 如果是扩展大字段
					if (fields[i].getRelatedField() != null) {
						// 如果值不为空
						if (!fields[i].getRelatedField().isEmptyValue(j)) {
							// 更新扩展大字段的值
							rs.updateString(_fIndex++, fields[i].getValue(j));
						}
					}
				}
			}
			rs.updateRow();
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(ps);
	}

	/**
	 * 获取不定长字段的修改SQL语句
	 * 
	 * @param system
	 *            系统的固定字段的集合
	 * @param sequence
	 *            序号字段
	 * @param fields
	 *            不定长字段
	 * @param tableName
	 *            表名
	 * @param line
	 *            行索引
	 * @return 第一个为预编译的SQL语句,第二个为预编译并以结集方式提交的SQL
	 * @throws Exception
	 */
	private String[] getUnfixedTableUpdateSql(UnfixedField[] system,
			UnfixedField sequence, UnfixedField[] fields, String tableName, int line)
			throws Exception {
		// Returns two statements. The first is "Update T set A=?,B=? where SYS=? and SEQ=?" for
		// plain columns. The second is "select DOC,REL from T where SYS=? and SEQ=? for update"
		// for LOB columns and their related fields. Either is an empty string when it has no
		// columns. Extended non-LOB fields appear in neither statement.
		StringBuffer lobSql = new StringBuffer();
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			// 控件类型为11且值为空的字段不修改
			if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
				if (!fields[i].isEmptyValue(line)) {
					// 值不为空,进行修改
				} else {
					// 值为空
					continue;
				}
			}
			if (fields[i].getFieldType() == 64
					|| fields[i].getFieldType() == 32) {
				if (lobSql.length() > 0) {
					lobSql.append(",");
				}
				lobSql.append(fields[i].getFieldName());
				if (fields[i].getRelatedField() != null) {
					if (lobSql.length() > 0) {
						lobSql.append(",");
					}
					lobSql.append(fields[i].getRelatedField().getFieldName());
				}
			} else {
				if (fields[i].isExtendField()) {
					continue;
				}
				if (sql.length() > 0) {
					sql.append(",");
				}
				sql.append(fields[i].getFieldName()).append("=?");
			}
		}
		// 如果存在需要在线编辑的Lob字段
		if (lobSql.length() > 0) {
			lobSql.append(" from ").append(tableName);
			if (system != null) {
				lobSql.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0) {
						lobSql.append(" and ");
					}
					lobSql.append(system[i].getFieldName()).append("=?");
				}
			}
			// The sequence condition is joined with " and " when system conditions exist, and
			// starts the WHERE clause otherwise; placeholders follow system fields first, then the
			// sequence.
			if (lobSql.indexOf(" where ") != -1) {
				lobSql.append(" and ");
			} else {
				lobSql.append(" where ");
			}
			lobSql.append(sequence.getFieldName()).append("=?");
			lobSql.append(" for update");
		}
		if (sql.length() > 0) {
			if (system != null) {
				sql.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0) {
						sql.append(" and ");
					}
					sql.append(system[i].getFieldName()).append("=?");
				}
			}
			if (sql.indexOf(" where ") != -1) {
				sql.append(" and ");
			} else {
				sql.append(" where ");
			}
			sql.append(sequence.getFieldName()).append("=?");
		}
		if (lobSql.length() > 0) {
			lobSql.insert(0, "select ");
		}
		if (sql.length() > 0) {
			sql.insert(0, "Update " + tableName + " set ");
		}
		return new String[] { sql.toString(), lobSql.toString() };
	}

	/**
	 * 不定长字段（数据非空）的添加操作
	 * 
	 * @param ps
	 *            预编译对象
	 * @param systemFields
	 *            系统自定义字段
	 * @param sequence
	 *            不定长字段的序号字段
	 * @param fields
	 *            不定长字段
	 * @param ints
	 *            序号生成器
	 * @param index
	 *            具体哪一行
	 * @throws Exception
	 *             异常
	 */
	private void addUnfixData(PreparedStatement ps,
			UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields, IntegerSequence ints, int index) throws Exception {
		int fIndex = 0;
		// 设置系统固定字段的值
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				// 提交数据
				setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		// 设置固定字段的值
		if (sequence.getFieldType() == 1) {
			// The new id or GUID is written back into the sequence field for this line, so the
			// following LOB pass selects the row just inserted.
			int value = ints.getNextId(this);
			sequence.setFieldValue(index, String.valueOf(value));
			fIndex++;
			ps.setInt(fIndex, value);
		} else if (sequence.getFieldType() == 2) {
			String value = new GUID().toString();
			sequence.setFieldValue(index, value);
			fIndex++;
			ps.setString(fIndex, value);
		} else {
			throw new Exception("序号字段只能是整数或字符型");
		}
		for (int i = 0; i < fields.length; i++) {
			// 忽略扩展字段
			if (fields[i].isExtendField()) {
				continue;
			}
			// 设置下一个值
			if (setStatementValue(ps, fields[i], ++fIndex, index) == false) {
				fIndex--;
			}
		}
		ps.execute();
	}

	/**
	 * 不定长字段（数据非空）的修改操作
	 * 
	 * @param ps
	 *            预编译对象
	 * @param systemFields
	 *            系统自定义字段
	 * @param sequence
	 *            不定长字段的序号字段
	 * @param fields
	 *            不定长字段
	 * @param index
	 *            具体哪一行
	 * @param type
	 *            更新类型 2表示更新控件类型不为11的字段 3表示只更新控件类型为11且值不为空的字段 其他值更新全部字段
	 * @throws Exception
	 *             异常
	 */
	private void updateUnfixData(PreparedStatement ps,
			UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields, int index, int type) throws Exception {
		// Parameters are bound in the order of the update SQL: the set-list fields first, then
		// system keys, then the sequence. With type 2, file-control fields are skipped; with type
		// 3, only non-empty file-control fields are bound. x counts the fields considered, and
		// when it is zero nothing is executed.
		int fIndex = 0;
		int x = 0;
		for (int i = 0; i < fields.length; i++) {
			// 忽略扩展字段
			if (fields[i].isExtendField()) {
				continue;
			}
			if (type == 2) {
				// 控件类型为11的字段不在此更新
				if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
					continue;
				}
			} else if (type == 3) {
				// 只更新控件类型为11且值不为空的字段
				if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE
						&& !fields[i].isEmptyValue(index)) {
					// 继续
				} else {
					continue;
				}
			}
			// 设置下一个值
			if (setStatementValue(ps, fields[i], ++fIndex, index) == false) {
				fIndex--;
			}
			x++;
		}
		// 一条记录都没有,直接返回
		if (x == 0) {
			return;
		}
		// 设置系统固定字段的值
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				// 提交数据
				setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		fIndex++;
		setStatementValue(ps, sequence, fIndex, index);
		ps.execute();
	}

	/**
	 * 获取不定长字段的添加SQL语句
	 * 
	 * @param system
	 *            系统的固定字段的集合
	 * @param sequence
	 *            序号字段
	 * @param fields
	 *            不定长字段
	 * @param tableName
	 *            表名
	 * @return 预编译的SQL,对于<code>Oracle</code>第一个为预编译的SQL语句,第二个为预编译并以结集方式提交的SQL
	 * @throws Exception
	 */
	private String[] getUnfixedTableAddSql(UnfixedField[] system,
			UnfixedField sequence, UnfixedField[] fields, String tableName)
			throws Exception {
		// For example, system PID, sequence SEQ and fields NAME (type 2) and DOC (type 32) give
		// "Insert into T(PID,SEQ,NAME,DOC) values(?,?,?,Empty_Clob())" and "select DOC from T
		// where PID=? and SEQ=? for update". The second statement is null when no LOB or extended
		// columns exist.
		StringBuffer sql = new StringBuffer();
		StringBuffer lobSql = new StringBuffer();
		StringBuffer lobFields = new StringBuffer();
		StringBuffer values = new StringBuffer(" values(");
		sql.append("Insert into ").append(tableName).append("(");
		// 如果存在系统固定字段，也就是说这个表不是固定长度的
		if (system != null) {
			for (int i = 0; i < system.length; i++) {
				if (i > 0) {
					lobSql.append(" and ");
					sql.append(",");
				}
				lobSql.append(system[i].getFieldName()).append("=?");
				sql.append(system[i].getFieldName());
				values.append("?,");
			}
			sql.append(",").append(sequence.getFieldName());
			values.append("?,");
			if (lobSql.length() > 0) {
				lobSql.append(" and ");
			}
			lobSql.append(sequence.getFieldName()).append("=?");
		} else {
			// 否则就是固定长度表
			sql.append(sequence.getFieldName());
			values.append("?,");
			if (lobSql.length() > 0) {
				lobSql.append(" and ");
			}
			lobSql.append(sequence.getFieldName()).append("=?");
		}

		for (int i = 0; i < fields.length; i++) {
			// Extended fields are left out of the insert column list and are listed only in the
			// for-update select, where doWithUnfixTableLobField fills them.
			if (!fields[i].isExtendField()) {
				sql.append(",").append(fields[i].getFieldName());
			} else {
				if (lobFields.length() > 0) {
					lobFields.append(",");
				}
				lobFields.append(fields[i].getFieldName());
			}
			if (fields[i].getFieldType() == 32) {
				// 将此字段指向空的Clob
				values.append("Empty_Clob(),");
				if (lobFields.length() > 0) {
					lobFields.append(",");
				}
				lobFields.append(fields[i].getFieldName());
			} else if (fields[i].getFieldType() == 64) {
				// 将此字段指向空的Blob
				values.append("Empty_Blob(),");
				if (lobFields.length() > 0) {
					lobFields.append(",");
				}
				lobFields.append(fields[i].getFieldName());
			} else {
				if (!fields[i].isExtendField()) {
					values.append("?,");
				}
			}
		}
		// Drops the trailing comma that every value entry leaves behind.
		values.deleteCharAt(values.length() - 1);
		sql.append(")").append(values).append(")");
		if (lobFields.length() > 0) {
			lobFields.insert(0, "select ").append(" from ").append(tableName)
					.append(" where ").append(lobSql).append(" for update");
		}
		return new String[] { sql.toString(),
				lobFields.length() > 0 ? lobFields.toString() : null };
	}

	/**
	 * 将字段的值设置到预编译语句中
	 * 
	 * @param ps
	 *            预编译语句
	 * @param field
	 *            字段
	 * @param fIndex
	 *            字段顺序
	 * @param lineIndex
	 *            行索引(针对可编辑的列表形式),
	 * @return 是否是非空值提交
	 * @throws Exception
	 */
	private boolean setStatementValue(PreparedStatement ps, UnfixedField field,
			int fIndex, int lineIndex) throws Exception {
		// Binds one line's value by field type and removes thousands separators from numbers, e.g.
		// "1,234" binds 1234. Empty values become typed nulls. Type -1 is refused, and any other
		// type binds nothing and returns false so the caller can reuse the index.
		boolean isNotEmptyDone = true;
		if (field.getFieldType() == -1) {
			throw new Exception("字段[" + field.getFieldName() + "]在不定长编辑中不存在");
		}
		switch (field.getFieldType()) {
		case 1:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.INTEGER);
			} else {
				ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex)
						.replaceAll(",", "")));
			}
			break;
		case 2:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.CHAR);
			} else {
				ps.setString(fIndex, field.getValue(lineIndex));
			}
			break;
		case 8:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.DATE);
			} else {
				ps.setDate(fIndex, formatTheStringtoDate(field.getValue(lineIndex)));
			}
			break;
		case 128:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
			} else {
				ps.setTimestamp(fIndex, formatTheStringtoTimestamp(field
						.getValue(lineIndex)));
			}
			break;
		case 256:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.DOUBLE);
			} else {
				ps.setDouble(fIndex, Double.valueOf(field
						.getValue(lineIndex).replaceAll(",", "")));
			}
			break;
		default:
			// 如果是内容字段或Lob字段
			isNotEmptyDone = false;
			break;
		}
		return isNotEmptyDone;
	}

	@Override
	protected String getUniqueRecordSql(UniqueFieldBean bean){
		// Type 2 values are compared against the trimmed column, so stored trailing spaces do not
		// hide a duplicate; other types compare the column directly.
		if (bean.getFieldType() == 2) {
			return "Select count(*) from " + bean.getTableName()
					+ " where trim(" + bean.getFieldName() + ")=?";
		}
		return "Select count(*) from " + bean.getTableName() + " where "
				+ bean.getFieldName() + "=?";
	}
	
	/**
	 * 此实现不做任何处理.
	 * @param guid
	 * @param fileContent
	 * @param description
	 * @throws Exception
	 */
	@Override
	public void saveElecStampData(String guid , byte[]fileContent,String description) throws Exception{
	}

}
