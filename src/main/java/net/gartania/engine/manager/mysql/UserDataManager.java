/*
 * Provides the MySQL versions of the user-data manager's database work: it looks up field types
 * and code-item labels in system definition tables, binds TableObject fields into prepared insert
 * and update statements, and turns list queries into count, ordered and LIMIT-paged SQL. It also
 * saves multi-line unfixed-table rows and electronic stamp blobs. Some methods take a connection
 * argument, while others use the inherited conn and template fields. For unfixed tables,
 * postUnfixedTableData chooses update or insert for each line. The SQL built by the
 * getUnfixedTable*Sql helpers must list its placeholders in the same order that updateUnfixData
 * and addUnfixData bind them.
 */
package net.gartania.engine.manager.mysql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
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
 * 用户数据管理的MYSQL实现
 */

public class UserDataManager extends net.gartania.engine.manager.UserDataManager {
	/**
	 * A run of spaces appended only to the first UNION branch's alias literal in
	 * getCodeXMLValuesSql, widening that literal; getCodeXMLValues trims fieldAlias, so the spaces
	 * never reach the XML.
	 */
	private static final String PADDING = "                      ";

	/**
	 * 取得相同字段名字对应类型的选择项
	 * @param conn Connection
	 * @param fieldNames String[]
	 * @param fieldTypes Hashtable
	 * @throws Exception
	 */
	@Override
	public void getDataType(Connection conn, String[] fieldNames,
			Hashtable fieldTypes) throws Exception {
		String sql = "";
		String aliasField = "";
		Statement stmt = null;
		ResultSet rs = null;
		if (fieldNames != null) {
			for (int i = 0; i < fieldNames.length; i++) {
				if (i >= 1) {
					aliasField += "','" + escapeSqlLiteral(fieldNames[i].trim().replace('.', '_'));
				} else {
					aliasField += escapeSqlLiteral(fieldNames[i].trim().replace('.', '_'));
				}
			}
		}
		try {
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// Joins each table definition with its fields; the selected alias has the form
			// tableAlias_fieldName, the same form as the entries in aliasField.
			sql = "select b.fieldtype, concat(trim(a.alias), '_' , trim(b.fieldname)) as alias,b.Codeitem "
					+ "from UsertableDefine_sys a,UsertableField_sys b "
					+ "where a.id = b.tableId "
					+ "and concat((a.alias),'_',trim(b.fieldname)) in('" + aliasField + "')";
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Each match is stored under its lower-cased alias as [lower-cased field type,
				// code item]; a repeated alias overwrites the earlier entry.
				String[] tempArr = new String[2];
				tempArr[0] = rs.getString("fieldtype").toLowerCase();
				tempArr[1] = rs.getString("codeitem");
				fieldTypes.put(rs.getString("alias").toLowerCase(), tempArr);
			}
		} catch (Exception ex) {
			// Any failure is rethrown with only its message kept; the finally block still closes
			// the result set and statement.
			throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>" + ex.getMessage());
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * MySQL数据库 <select ...>中的ValuesXML实现，返回节点的sql
	 * 使用UNION拼接sql，一次查询取得所有代码项
	 * @return String
	 */
	@Override
	protected String getCodeXMLValuesSql(final Connection conn,
			final Hashtable fieldTypes, final String deptCode) throws Exception {
		// With no fields it returns an empty string, and getCodeXMLValues then runs no query.
		if (fieldTypes.size() == 0)
			return "";

		// 0为第一个表名，1为第二个表名，2为字段别名，3为数据类型，4为代码，5为辅助表别名，6为是否部门相关
		String[][] strSqlParams = new String[fieldTypes.size()][7];
		String[] arrTemp = null;
		StringBuffer finalSql = new StringBuffer(""); // 最后结果 sql
		String deptRelative = "";
		Enumeration enums;
		Hashtable allTables = new Hashtable(); // 辅助输入表的基本信息 key：alias
		int i = 0;
		int num = 0; // 已拼接的子查询数
		// 先遍历把下拉框的参数放入params中
		enums = fieldTypes.elements();
		while (enums.hasMoreElements()) {
			arrTemp = (String[]) enums.nextElement();
			strSqlParams[i][2] = arrTemp[0];
			strSqlParams[i][3] = arrTemp[1];
			strSqlParams[i][4] = arrTemp[2];
			i++;
		}

		// 取辅助输入表
		String sql = "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
		Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = statement.executeQuery(sql);
		while (rs.next()) {
			allTables.put(rs.getString("alias"), rs.getString("tablename") + ","
					+ rs.getString("itemtablename") + " ," + rs.getString("alias") + ","
					+ rs.getInt("ISDEPTRELATIVE"));
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(statement);

		// Returns an error element instead of SQL when the registry is empty.
		if (allTables.size() == 0) {
			return "<Error>辅助输入中没有登记的数据库表</Error>";
		}

		for (int x = 0; x < strSqlParams.length; x++) {
			// Rows with a blank code add no branch.
			if (StringTools.isBlankStr(strSqlParams[x][4]))
				continue;
			// The data type holds "registryAlias.rest"; the text before the first dot selects the
			// registry entry, for example "dept.code" looks up "dept".
			String twoTables = (String) allTables.get(strSqlParams[x][3].substring(0,
					strSqlParams[x][3].indexOf(".")));

			// 取两个表的表名
			String[] strArrTemp = twoTables.split(",", 4);
			strSqlParams[x][0] = strArrTemp[0];
			strSqlParams[x][1] = strArrTemp[1];
			strSqlParams[x][5] = strArrTemp[2];
			strSqlParams[x][6] = strArrTemp[3];

			// A flag of "1" together with a non-blank deptCode adds a department filter on the
			// item table b; otherwise the filter from the previous row is cleared.
			if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
				deptRelative = " and b.deptcode = '" + escapeSqlLiteral(deptCode) + "' ";
			} else {
				deptRelative = "";
			}

			// finalSql中加入code值的查询
			if (finalSql.length() > 0) {
				finalSql.append(" union ");
			}

			// num counts emitted branches, so the padding lands only on the first branch actually
			// appended, even if earlier rows were skipped.
			if (num == 0)
				strSqlParams[x][2] += PADDING;
			// Each branch returns the field alias as a literal plus the item name, joining main
			// table a to item table b on id. It keeps the row whose "registryAlias.a.alias" equals
			// the stored data type and whose b.code equals the field's code.
			finalSql.append("select '" + escapeSqlLiteral(strSqlParams[x][2])
					+ "' as fieldAlias ,b.itemname from " + strSqlParams[x][0] + " a ,"
					+ strSqlParams[x][1] + " b where a.id=b.id and concat('"
					+ escapeSqlLiteral(strSqlParams[x][5]) + "' , '.', a.alias) = '"
					+ escapeSqlLiteral(strSqlParams[x][3])
					+ "' and b.code ='" + escapeSqlLiteral(strSqlParams[x][4]) + "'" + deptRelative);

			num++;
		}
		return finalSql.toString();
	}

	/**
	 * 转义MySQL字符串常量中的反斜杠和单引号
	 * @param value String
	 * @return String
	 */
	private static String escapeSqlLiteral(final String value) {
		// Null passes through. Backslashes are doubled, then single quotes, so a\'b becomes a\\''b
		// inside a quoted MySQL literal.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * MYSQL数据库的实现
	 * @param conn Connection
	 * @param fieldTypes Hashtable
	 * @param deptCode String
	 * @return String
	 * @throws Exception
	 */
	@Override
	protected String getCodeXMLValues(final Connection conn,
			final Hashtable fieldTypes, final String deptCode) throws Exception {
		// Each result row becomes one element named by the trimmed fieldAlias, which removes
		// PADDING, with the item name passed through formatXMLString; alias emp_sex with item Male
		// gives <emp_sex>Male</emp_sex>.
		String sql = getCodeXMLValuesSql(conn, fieldTypes, deptCode);
		StringBuffer xmlResult = new StringBuffer("");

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
	 * 把一个表,各个字段对象,按主键来更新之
	 * @param conn Connection
	 * @param theTable TableObject
	 * @param sysFields Vector
	 * @throws Exception
	 */
	@Override
	protected void updateUserData(final Connection conn,
			final TableObject theTable, final Vector sysFields) throws Exception {
		// The table supplies the full INSERT/UPDATE text; each field's usingIndex is its
		// placeholder position, and 0 means the field has no placeholder and is skipped.
		PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
		try {
		Hashtable doneFieldNames = new Hashtable();
		TableField theField = null;
		for (int k = 0; k < theTable.length(); k++) {
			theField = theTable.get(k);
			if (doneFieldNames.contains(theField.getFieldName())
					|| theField.getUsingIndex() == 0) continue;
			doneFieldNames.put(theField.getFieldName(), " ");
			// Type codes: 1 binds as int, 64 as bytes, 256 as double, and any other code as a
			// string (dates included).
			switch (theField.getFieldType()) {
			case 1:
				if (theField.isEmptyValue()) {
					ps.setNull(theField.getUsingIndex(), Types.INTEGER);
				} else {
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				}
				break;
			case 64:
				// 只有文件上传时才更新数据库
				if (theField.getStatus() == 1) {
					if (theField.isEmptyValue()) {
						ps.setNull(theField.getUsingIndex(), Types.BLOB);
					} else {
						ps.setBytes(theField.getUsingIndex(), theField.getByteValue());
					}
				}
				break;
			case 256:
				if (theField.isEmptyValue()) {
					ps.setNull(theField.getUsingIndex(), Types.FLOAT);
				} else {
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
				}
				break;
			default:
				// Date text is normalized by formatTheDatetoString and written back into the field
				// before the emptiness check, so the caller's field object also changes.
				if (theField.isDate()) {
					theField.setFieldValue(formatTheDatetoString(theField.getFieldValue()));
				}
				if (theField.isEmptyValue()) {
					if (theField.isDate()) {
						ps.setNull(theField.getUsingIndex(), Types.DATE);
					} else {
						ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
					}

				} else {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				}
				break;
			}
		}

		// System fields are bound after the regular ones: integer and float types keep their
		// numeric setters and the rest go in as strings. An empty system field is allowed only
		// when checkNull accepts it; otherwise the exception names the table, its alias and the
		// field.
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);
			if (!theField.isEmptyValue()) {
				// 整型和浮点型系统字段不使用setString赋值
				if (theField.getFieldType() == 1
						|| theField.getFieldType() == 256) {
					if (theField.getFieldType() == 1) {
						ps.setInt(theField.getUsingIndex(), theField.toNumber());
					} else
						if (theField.getFieldType() == 256) {
							ps.setDouble(theField.getUsingIndex(), theField.toFloat());
						}
				} else {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				}
			} else
				if (!checkNull(theField)) {
					throw new Exception("表[" + theTable.getBusinessName() + ",别名"
							+ theTable.getAlias() + "]的系统字段[" + theField.getCnFieldName()
							+ "]未能赋值！");
				}
			// Every system field processed is also appended to sysFields when a vector is given,
			// so the caller can read the values that were written.
			if (sysFields != null) {
				sysFields.add(theField);
			}
		}
		// One execute covers the whole row; the finally block closes the statement on both success
		// and failure.
		ps.execute();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 把一个表,各个字段对象,按主键来插入之
	 * 值为空且有校验规则的字段按规则生成值
	 * @param conn Connection
	 * @param theTable TableObject
	 * @param sysFields Vector
	 * @throws Exception
	 */
	@Override
	protected void addUserData(final Connection conn, final TableObject theTable,
			final Vector sysFields) throws Exception {
		TableField theField = null;
		Hashtable doneFieldNames = new Hashtable();
		PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());

		try {
		for (int k = 0; k < theTable.length(); k++) {
			// Before binding, an empty field that has a non-blank check string gets a value from
			// generateValueByRule. This happens even for fields later skipped for having no
			// placeholder.
			theField = theTable.get(k);
			if (theField.isEmptyValue()
					&& !theField.getCheckString().trim().equals("")) {
				// 按规则生成字段值
				theField.setFieldValue(generateValueByRule(conn, theTable, theField));
			}

			if (doneFieldNames.contains(theField.getFieldName())
					|| theField.getUsingIndex() == 0)
				continue;
			if (theField.getUsingIndex() == 0)
				continue;
			doneFieldNames.put(theField.getFieldName(), " ");

			switch (theField.getFieldType()) {
			case 1:
				if (!theField.isEmptyValue()) {
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				} else {
					ps.setNull(theField.getUsingIndex(), Types.INTEGER);
				}
				break;
			case 64:
				// 只有文件上传时才更新数据库
				if (theField.getStatus() == 1) {
					if (theField.isEmptyValue()) {
						ps.setNull(theField.getUsingIndex(), Types.BLOB);
					} else {
						ps.setBytes(theField.getUsingIndex(), theField.getByteValue());
					}
				}
				break;
			case 256:
				if (!theField.isEmptyValue()) {
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
				} else {
					ps.setNull(theField.getUsingIndex(), Types.FLOAT);
				}
				break;
			default:
				if (theField.isDate()) {
					theField.setFieldValue(formatTheDatetoString(theField.getFieldValue()));
				}
				if (theField.isEmptyValue()) {
					if (theField.isDate()) {
						ps.setNull(theField.getUsingIndex(), Types.DATE);
					} else {
						ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
					}

				} else {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				}
				break;
			}
		}

		// System fields get the same rule-based generation first and are then bound like those in
		// updateUserData.
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);
			if (theField.isEmptyValue()
					&& !theField.getCheckString().trim().equals("")) {
				// 按规则生成字段值
				theField.setFieldValue(generateValueByRule(conn, theTable, theField));
			}
			if (!theField.isEmptyValue()) {
				// 整型和浮点型系统字段不使用setString赋值
				if (theField.getFieldType() == 1
						|| theField.getFieldType() == 256) {
					if (theField.getFieldType() == 1) {
						ps.setInt(theField.getUsingIndex(), theField.toNumber());
					} else
						if (theField.getFieldType() == 256) {
							ps.setDouble(theField.getUsingIndex(), theField.toFloat());
						}
				} else {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				}
			} else
				if (!checkNull(theField)) {
					throw new Exception("表[" + theTable.getBusinessName() + "]的系统字段["
							+ theField.getCnFieldName() + "]未能赋值！");
				}

			if (sysFields != null) {
				sysFields.add(theField);
			}
		}
		ps.execute();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Builds the row-count query for a list SQL. The choice depends on whether it contains " union
	 * " or " distinct " and on the configured database version.
	 */
	@Override
	protected String parseToCountSql(String sql) {
		StringBuffer sqlBuf = new StringBuffer();
		int pos = -1;
		boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
		boolean isDistinct = (pos = sql.toLowerCase().indexOf(" distinct ")) != -1;
		Configuration conf = null;
		String dbconfig = null;
		// The version comes from the configuration named by the template's dbconfig variable,
		// falling back to the default Configuration instance.
		if (template != null) {
			dbconfig = template.getVariable("dbconfig");
		}
		if (dbconfig != null) {
			conf = ConnectionManager.getInstance().getConfiguration(dbconfig);
		} else {
			conf = Configuration.getInstance();
		}
		if (isNotIncUnion) {
			// A DISTINCT query on version 5.0 or later is counted as a wrapped subquery. Otherwise
			// everything before the first " from " is replaced, so "select a.id,a.name from t a
			// where x" becomes "select count(*) from t a where x".
			if (conf.getDbVersion() >= 5.0 && isDistinct) {
				sqlBuf.append("select count(*) from (").append(sql).append(") x");
			} else {
				sqlBuf.append(sql);
				sqlBuf.delete(0, sqlBuf.indexOf(" from "));
				sqlBuf.insert(0, "select count(*)");
			}
		} else {
			if (conf.getDbVersion() >= 5.0) {
				sqlBuf.append("select count(*) from (").append(sql).append(") x");
			} else {
				// Before 5.0, each UNION branch counts on its own and adds its index as a second
				// column, for example "select count(*), 0 from ..." union "select count(*), 1 from
				// ...". Because the index differs, UNION cannot merge two branches with equal
				// counts, and makeQuery sums column 1 over all rows.
				String[] arr = sql.split(" union ");
				for (int i = 0; i < arr.length; i++) {
					if (i > 0) {
						sqlBuf.append(" union ");
					}
					sqlBuf.append("select count(*), ").append(i).append(
							arr[i].substring(arr[i].indexOf(" from ")));
				}
			}
		}
		return sqlBuf.toString();
	}

	@Override
	public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
		// Runs a list query in up to three steps: optional field statistics, an optional count
		// with page total, then the ordered and paged query whose rows setQueryObjectValues copies
		// into the result.
		long startTime = System.currentTimeMillis();

		ListResult listResult = new ListResult();
		int totalRecords = 0;
		int totalPages = 0;
		int startPos = 0;
		String finalSql = null;
		StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		ListObject listObject = paraObject.getListObject();
		listResult.setTemp_Id(listObject.getTemp_Id());
		listResult.setCurrentPage(paraObject.getCurrentPage());
		listResult.setPageSize(listObject.getPageSize());
		try {
			// ///////////////////字段相关统计,如数字字段的合计/////////////////////
			if ((listObject.getStatMethod() & 2) == 2) {
				// 1. 取字段统计
				long statStart = System.currentTimeMillis();
				this.doFieldStatistic(paraObject, sqlBuf.toString());
				if (paraObject.isPrintSql()) {
					System.out.println("查询统计耗时:" + (System.currentTimeMillis() - statStart)
							+ "毫秒.");
				}
			}

			// 1.2 生成一个总数的SQL语句，以取得查询结果的总记录数,当listStyle=1或记录计数才执行
			if (paraObject.getListStyle() == 1
					|| (listObject.getStatMethod() & 1) == 1) {
				long countStart = System.currentTimeMillis();
				String cSql = null;
				// An explicit countSql takes precedence over the one derived by parseToCountSql.
				if (paraObject.getCountSql() == null) {
					cSql = parseToCountSql(paraObject.getQuerySql());
				} else {
					cSql = paraObject.getCountSql();
				}
				if (paraObject.isPrintSql()) {
					System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]" + "部件["
							+ paraObject.getComponentName() + "]" + "计数统计执行的SQL为:"
							+ cSql);
				}
				rs = smt.executeQuery(cSql);
				// All rows are summed, so per-branch count rows add up to one total; a value that
				// cannot be read as an int is skipped.
				while (rs.next()) {
					try {
						totalRecords += rs.getInt(1);
					} catch (Exception e) {
					}
				}
				if ((listObject.getStatMethod() & 1) == 1) {
					// 记录数统计
					this.doFieldCount(paraObject, totalRecords);
				}
				listResult.setTotalRecord(totalRecords);
				// 如果有分页的话,取总页数
				if (paraObject.getListStyle() == 1) {
					// A page size of 0 becomes 12 before the page math, so the division is never
					// by zero.
					if (paraObject.getPageSize() == 0)
						paraObject.setPageSize(12);
					// Ceiling division: 25 records with size 12 gives 2 remainder 1, so 3 pages; 0
					// records gives 0, which is raised to 1.
					if (totalRecords % paraObject.getPageSize() == 0) {
						totalPages = totalRecords / paraObject.getPageSize();
					} else {
						totalPages = totalRecords / paraObject.getPageSize() + 1;
					}
					if (totalPages == 0)
						totalPages = 1;
					listResult.setTotalPage(totalPages);
				}
				if (paraObject.isPrintSql()) {
					System.out.println("计数统计耗时:" + (System.currentTimeMillis() - countStart)
							+ "毫秒.");
				}
			}

			// 2. 加排序
			String orderStr = null;
			// otherSortField wins over orderFields; orderStr keeps the chosen clause for
			// parseUnionAndOrder.
			if (!paraObject.getOtherSortField().equals("")) {
				orderStr = paraObject.getOtherSortField();
				sqlBuf.append(" order by ").append(paraObject.getOtherSortField()); // 其他优先级
			} else if (!paraObject.getOrderFields().equals("")) {
				orderStr = paraObject.getOrderFields();
				sqlBuf.append(" order by ").append(paraObject.getOrderFields());
			}

			// 3. 加分页
			if (paraObject.getPageSize() > 0) {
				// The offset is (page - 1) * size, clamped at 0. Page 3 with size 12 gives "limit
				// 24,12", plus addResultLine extra rows.
				if (paraObject.getCurrentPage() >= 1) {
					startPos = (paraObject.getCurrentPage() - 1) * paraObject.getPageSize();
				}
				if (startPos < 0)
					startPos = 0;
				sqlBuf.append(" limit ").append(startPos).append(",").append(
						paraObject.getPageSize() + paraObject.getAddResultLine());
			}

			long queryStart = System.currentTimeMillis();
			// 4.执行查询
			finalSql = parseUnionAndOrder(sqlBuf.toString(), orderStr);

			if (paraObject.isPrintSql()) {
				System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]" + "部件["
						+ paraObject.getComponentName() + "]" + "查询执行的SQL为:"
						+ (finalSql == null ? sqlBuf.toString() : finalSql));
			}

			rs = smt.executeQuery(finalSql);

			// When no page size was set, no LIMIT was added to the query, and setQueryObjectValues
			// receives 5000 as the page size.
			if (paraObject.getPageSize() == 0)
				paraObject.setPageSize(5000); // 不分页最多记录5000条
			setQueryObjectValues(rs, listResult, paraObject);

			if (paraObject.isPrintSql()) {
				System.out.println("查询耗时:" + (System.currentTimeMillis() - queryStart) + "毫秒.");
			}
		} catch (Exception ex) {
			// Any failure is printed together with the SQL that was run, then replaced by a
			// generic exception that does not carry the original cause.
			ex.printStackTrace();
			System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]" + "部件["
					+ paraObject.getComponentName() + "]" + "查询出错,查询SQL为:"
					+ (finalSql == null ? sqlBuf.toString() : finalSql));
			throw new Exception("查询出错");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if (paraObject.isPrintSql()) {
			System.out.println("总计耗时:" + (System.currentTimeMillis() - startTime) + "毫秒.");
			System.out.println();
		}
		return listResult;
	}

	@Override
	protected void doUnionFieldStatistic(final ListObjectPara paraObject,
			final String baseSql) throws Exception {
		// For each list column whose statMethod is 2, sums that column over the query and stores
		// the total in the context as "$count_" plus the column index.
		ListObject listObject = paraObject.getListObject();
		Statement smt = null;
		ResultSet rs = null;
		int poss = -1;

		if (paraObject.isPrintSql()) {
			System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]" + "部件["
					+ paraObject.getComponentName() + "]" + "查询统计执行的SQL：");
		}

		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == 2) {
				int type = -1;
				long lgValue = 0;
				BigDecimal bigValue = new BigDecimal(0);

				StringBuffer sqlBuf = new StringBuffer();

				// 5.0及以上版本对整个union语句做子查询统计，否则对每个union分支分别统计
				if (Configuration.getInstance().getDbVersion() >= 5.0) {
					// On 5.0 or later, one query sums over the whole UNION wrapped as a subquery,
					// with dots in the field name turned into underscores.
					String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
							baseSql);
					sqlBuf.append("select ").append(listObject.get(i).getFieldType()).append(
							" as tp, sum(").append(fnName.replace('.', '_')).append(") as value from (")
							.append(baseSql).append(") x");
				} else {
					// Before 5.0, each branch that contains the field becomes its own sum query.
					// The text up to and including the last " select " is kept, then "type as tp,
					// sum(field) as value" and the branch's last " from " tail are added. With no
					// " select " inside, -1 + 8 = 7 keeps exactly "select ".
					String[] arrSql = baseSql.split(" union ");
					for (int j = 0; j < arrSql.length; j++) {
						String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
								arrSql[j]);
						if (fnName == null) {
							continue;
						}
						if (sqlBuf.length() > 0) {
							sqlBuf.append(" union ");
						}
						String suffixSql = arrSql[j].substring(arrSql[j].lastIndexOf(" from "));
						poss = arrSql[j].lastIndexOf(" select ") + 8;
						sqlBuf.append(arrSql[j].substring(0, poss)).append(
								listObject.get(i).getFieldType()).append(" as tp, sum(").append(
								fnName).append(") as value ").append(suffixSql);
					}
				}
				if (paraObject.isPrintSql()) {
					System.out.println(sqlBuf.toString());
				}
				if (sqlBuf.length() == 0) {
					continue;
				}
				// 字段的类型 tp 字段的值 value
				smt = conn.createStatement();
				rs = smt.executeQuery(sqlBuf.toString());
				QueryListContext context = paraObject.getContext();
				// The type is read from the first row. Type 1 adds up longs across branch rows;
				// type 256 adds BigDecimals and skips nulls.
				while (rs.next()) {
					if (type == -1) {
						type = rs.getInt("tp");
					}
					if (type == 1) { // 数字和货币叠加
						lgValue += rs.getLong("value");
					} else
						if (type == 256) {
							if (rs.getBigDecimal("value") != null) {
								bigValue = bigValue.add(rs.getBigDecimal("value"));
							}
						}
				}
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				// Other types store nothing in the context.
				if (type == 1) {
					context.put("$count_" + i, new Long(lgValue));
				} else
					if (type == 256) {
						context.put("$count_" + i, bigValue);
					}
			}
		}
	}

	/**
	 * 生成一个最终的合法sql，排序字段不在union的select列中时，补充为别名列再排序
	 * @param sql String
	 * @param orderStr String
	 * @return String
	 */
	private String parseUnionAndOrder(String sql, String orderStr) {
		// Only a UNION with a chosen order is rewritten; everything else is returned unchanged.
		if (orderStr == null || sql.toLowerCase().indexOf(" union ") == -1) {
			return sql;
		}
		int pos = sql.indexOf(" order by ");
		int pos1 = -1;
		// Strips asc/desc and all whitespace, so "a.name desc, b.id" becomes fields a.name and
		// b.id.
		String bareOrder = orderStr.replaceAll("(?i)\\s+(desc|asc)\\b|\\s", "");
		String[] orderFields = bareOrder.split(",");
		String[] orderAliases = new String[orderFields.length];
		StringBuffer selectPart = new StringBuffer(sql);
		// 去掉order by及各where条件，只保留用于查找排序字段的部分
		if (pos != -1) {
			selectPart.delete(pos, selectPart.length());
		}
		while ((pos = selectPart.indexOf(" where ")) != -1) {
			pos1 = selectPart.indexOf(" union ", pos);
			if (pos1 != -1) {
				selectPart.delete(pos, pos1);
			} else {
				selectPart.delete(pos, selectPart.length());
			}
		}
		// A field missing from every select list is added before each case-insensitive " from " as
		// "a.name as a_1_name". A field already present is referred to as a_name.
		for (int i = 0; i < orderFields.length; i++) {
			if (selectPart.indexOf(orderFields[i]) == -1) {
				orderStr = getOrderStr(orderFields[i]);
				orderAliases[i] = orderFields[i].replaceAll("\\.", "_1_");
				sql = sql.replaceAll("(?i) from ", "," + orderStr + " from ");
			} else {
				orderAliases[i] = orderFields[i].replace('.', '_');
			}
		}
		pos1 = -1;
		// 再把 order by 替换成处理后的
		pos = sql.indexOf(" order by ");
		// Each field's first occurrence in the trailing ORDER BY text, which also holds any LIMIT,
		// is replaced by its alias, so the UNION orders by result column names.
		if (pos != -1) {
			StringBuffer newOrder = new StringBuffer(sql.substring(pos));
			for (int i = 0; i < orderFields.length; i++) {
				pos1 = newOrder.indexOf(orderFields[i]);
				newOrder.replace(pos1, pos1 + orderFields[i].length(), orderAliases[i]);
			}
			return sql.substring(0, pos) + newOrder;
		} else {
			return sql;
		}
	}

	/**
	 * Aliases each comma-separated name with dots turned into _1_, for example "a.x,b.y" becomes
	 * "a.x as a_1_x,b.y as b_1_y".
	 */
	private String getOrderStr(String orderStr) {
		if (orderStr.indexOf(",") == -1) {
			return orderStr + " as " + orderStr.replaceAll("\\.", "_1_");
		}
		String[] temp = orderStr.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < temp.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(temp[i]).append(" as ").append(temp[i].replaceAll("\\.", "_1_"));
		}
		return sb.toString();
	}

	@Override
	protected boolean isClob(String fieldType) {
		return Tools.isClob(fieldType);
	}

	@Override
	protected String getClobValue(ResultSet rs, int index) {
		// Reads the CLOB column as a string; any failure yields an empty string.
		try {
			return rs.getString(index);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected String getClobValue(ResultSet rs, String fieldName) {
		try {
			return rs.getString(fieldName);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Counts records by replacing everything before the first " from " with "select count(*) ",
	 * then returns the ordered and paged rows.
	 */
	@Override
	public ResultSet makeQuery(Pagination pagination) throws Exception {
		int totalRecords = 0;
		int totalPages = 0;
		int startPos = 0;
		String sql = pagination.getQuerySql();
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		sql = sql.substring(sql.indexOf(" from "), sql.length());
		sql = "select count(*) " + sql;
		try {
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				try {
					totalRecords = rs.getInt(1);
					pagination.setTotalRecord(totalRecords);
				} catch (Exception e) {
				}
			}
			// The page size must be nonzero. A size of -1 disables LIMIT, and its negative page
			// count is clamped to 1.
			if (totalRecords % pagination.getPageSize() == 0) {
				totalPages = totalRecords / pagination.getPageSize();
			} else {
				totalPages = totalRecords / pagination.getPageSize() + 1;
			}
			if (totalPages <= 0)
				totalPages = 1;
			pagination.setTotalPage(totalPages); // 保存总页数

			sql = pagination.getQuerySql();
			if (!pagination.getOrderFields().equals("")) {
				sql = sql + " order by " + pagination.getOrderFields();
			}
			if (pagination.getPageSize() != -1) {
				if (pagination.getCurrentPage() >= 1) {
					startPos = (pagination.getCurrentPage() - 1) * pagination.getPageSize();
				}
				if (startPos < 0)
					startPos = 0;
				sql += " limit " + startPos + "," + pagination.getPageSize();
			}
			// The open result set is returned and its statement stays open; the caller must close
			// both. On failure both are closed and the cause is wrapped.
			rs = smt.executeQuery(sql);
			return rs;
		} catch (Exception ex) {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			throw new Exception(ex);
		}
	}

	/*
	 * 按别名删除数据库里的数据，成功返回0，失败返回-1
	 */
	@Override
	public int delDataByFieldAlias(final String fieldAlias, final String ids) {
		// fieldAlias is "tableAlias.pkColumn". Blank ids return 0 without touching the database,
		// while a missing dot or an unknown alias returns -1.
		int state = 0;
		String tableName = null;
		String pkField = null;
		String alias = null;
		String sql = null;
		PreparedStatement ps = null;
		int pos = fieldAlias.indexOf(".");
		String[] arrDelIds = null;
		if (StringTools.isBlankStr(ids))
			return 0;
		if (pos == -1) {
			return -1;
		}
		alias = fieldAlias.substring(0, pos);
		pkField = fieldAlias.substring(pos + 1);

		String tempConfig = ((template != null) ? (template.getTempConfig()) : (null));
		tableName = ObjectCache.getInstance(tempConfig, null).getTableNameByAlias(alias);
		if (tableName == null) {
			return -1;
		}
		sql = "delete from " + tableName + " where " + pkField + "=?";
		// Quoted ids such as 'A1' are bound as strings without the quotes; the others are parsed
		// as ints, so "3,x" fails on x.
		arrDelIds = ids.split(",");
		try {
			// With autocommit off, all deletes commit together; any failure rolls them all back
			// and returns -1, and the finally block restores autocommit.
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < arrDelIds.length; i++) {
				if (arrDelIds[i].startsWith("'") && arrDelIds[i].endsWith("'")) {
					ps.setString(1, arrDelIds[i].substring(1, arrDelIds[i].length() - 1));
				} else {
					ps.setInt(1, Integer.parseInt(arrDelIds[i]));
				}
				ps.execute();
			}
			conn.commit();
			ConnectionManager.setAutoCommit(conn, true);
			return state;
		} catch (Exception ex) {
			state = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
			return state;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.setAutoCommit(conn, true);
		}
	}

	@Override
	public void postUnfixedTableData(final UnfixedField[] systemFields,
			final UnfixedField sequence, final UnfixedField[] fields)
			throws Exception {
		boolean isHaveUpload = isIncludeUnfixUpload(fields);
		PreparedStatement psAdd = null;
		PreparedStatement updatePs = null;
		PreparedStatement uploadPs = null;
		String tempConfig = ((template != null) ? (template.getTempConfig()) : (null));
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		String addSql = null;
		String updateSql = null;

		int pos = sequence.getFieldAlias().indexOf(".");
		String alias = null;
		String tableName = null;
		// The sequence field's value count sets the number of lines; with zero lines nothing is
		// written.
		int lines = sequence.valuesLength();
		if (lines == 0)
			return;
		IntegerSequence ints = null;
		if (pos == -1) {
			throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");
		}
		alias = sequence.getFieldAlias().substring(0, pos);
		tableName = cache.getTableNameByAlias(alias);
		if (tableName == null) {
			throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
		}
		// 序号字段为整型时取整数序列
		if (sequence.getFieldType() == 1) {
			ints = cache.getIntegerSequence(tableName, sequence.getFieldName());
		}
		try {
		for (int i = 0; i < lines; i++) {
			// A line with a sequence value is updated, and a blank one is inserted. The update and
			// insert statements are prepared once on first use, and a blank update SQL leaves
			// updatePs null.
			if (!StringTools.isBlankStr(sequence.getValue(i))) {
				if (updateSql == null) {
					updateSql = getUnfixedTableUpdateSql(systemFields, sequence, fields,
							tableName);
					if (!StringTools.isBlankStr(updateSql)) {
						updatePs = conn.prepareStatement(updateSql);
					}
				}
				if (updatePs != null) {
					// 编号不空 数据更新操作
					updateUnfixData(updatePs, systemFields, sequence, fields, i, 2);
				}
				// 编号不空 上传更新操作
				if (isHaveUpload) {
					// The upload SQL depends on which file fields are non-empty on this line, so
					// it is rebuilt each time and the previous statement is closed first.
					String sqlUpload = getUnfixedTableUploadUpdateSql(systemFields, sequence,
							fields, tableName, i);
					if (!StringTools.isBlankStr(sqlUpload)) {
						ConnectionManager.close(uploadPs);
						uploadPs = conn.prepareStatement(sqlUpload);
						if (uploadPs != null) {
							updateUnfixData(uploadPs, systemFields, sequence, fields, i, 3);
						}
					}
				}
			} else {
				// 序号为空 新增操作，行数据不空才新增
				if (!isUnfixLineAllEmpty(fields, i)) {
					if (addSql == null) {
						addSql = getUnfixedTableAddSql(systemFields, sequence, fields, tableName);
						psAdd = conn.prepareStatement(addSql);
					}
					addUnfixData(psAdd, systemFields, sequence, fields, ints, i);
				}
			}
		}
		} finally {
			ConnectionManager.close(uploadPs);
			ConnectionManager.close(updatePs);
			ConnectionManager.close(psAdd);
		}
	}

	/**
	 * 把数据从UnfixedField转到数据库中
	 * @param ps PreparedStatement
	 * @param systemFields UnfixedField[]
	 * @param sequence UnfixedField
	 * @param fields UnfixedField[]
	 * @param index int
	 * @param type int 2 update，3 upload Update
	 * @throws Exception
	 */
	private void updateUnfixData(final PreparedStatement ps,
			final UnfixedField[] systemFields, final UnfixedField sequence,
			final UnfixedField[] fields, final int index, final int type)
			throws Exception {
		int fIndex = 0;
		int x = 0;
		for (int i = 0; i < fields.length; i++) {
			if (type == 2) { // update
				// 上传字段和扩展字段不在此更新
				if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE || fields[i].isExtendField())
					continue;
			} else if (type == 3) { // update upLoad
				// 只更新非空的上传字段
				if (fields[i].getFormControlType() != ControlStyle.TYPE_FILE || fields[i].isEmptyValue(index))
					continue;
			}
			// In upload mode a file field's related filename field takes the next placeholder,
			// matching getUnfixedTableUploadUpdateSql.
			setStatementValue(ps, fields[i], ++fIndex, index);
			// 如果是上传字段，查看有没有文件名字段，有，则加入进去
			if (type == 3 && fields[i].getRelatedField() != null) {
				setStatementValue(ps, fields[i].getRelatedField(), ++fIndex, index);
			}
			x++;
		}
		// x counts bound data fields; with none the statement is not executed.
		if (x == 0) { // 没有值，不用更新
			return;
		}
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		fIndex += 1;
		setStatementValue(ps, sequence, fIndex, index);
		ps.execute();
	}

	private void addUnfixData(final PreparedStatement ps,
			final UnfixedField[] systemFields, final UnfixedField sequence,
			final UnfixedField[] fields, final IntegerSequence ints, final int index)
			throws Exception {
		// Binding order is system fields, then the sequence, then every data field, matching the
		// column order from getUnfixedTableAddSql.
		int fIndex = 0;
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		// Type 1 takes the next id from the IntegerSequence and type 2 a new GUID; any other type
		// throws before the row is written.
		if (sequence.getFieldType() == 1) {
			fIndex++;
			ps.setInt(fIndex, ints.getNextId(this));
		} else if (sequence.getFieldType() == 2) {
			fIndex++;
			ps.setString(fIndex, new GUID().toString());
		} else {
			throw new Exception("序号字段只能是整数或字符型");
		}
		for (int i = 0; i < fields.length; i++) {
			setStatementValue(ps, fields[i], ++fIndex, index);
		}
		ps.execute();
	}

	/**
	 * 把UnfixedField的数据，按照所代表的不同的类型，放到PreparedStatement的位置当中
	 * @param ps PreparedStatement
	 * @param field UnfixedField
	 * @param fIndex int
	 * @param lineIndex int
	 * @throws Exception
	 */
	private void setStatementValue(final PreparedStatement ps, final UnfixedField field,
			final int fIndex, final int lineIndex) throws Exception {
		// Empty values bind SQL NULL. Codes 1 and 256 strip commas first, so "1,234" binds 1234.
		// Codes 8 and 128 bind formatted date text, and any unlisted code leaves the placeholder
		// unset.
		switch (field.getFieldType()) {
		case 1:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.INTEGER);
			} else {
				ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex).replaceAll(
						",", "")));
			}
			break;
		case 2:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.CHAR);
			} else {
				ps.setString(fIndex, field.getValue(lineIndex));
			}
			break;
		case 8:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.DATE);
			} else {
				ps.setString(fIndex, formatTheDatetoString(field.getValue(lineIndex)));
			}
			break;
		case 128:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.TIMESTAMP);
			} else {
				ps.setString(fIndex, formatTheDatetoString(field.getValue(lineIndex)));
			}
			break;
		case 64:
			// 只要字段为BLOB，就可以往里写入值
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.BLOB);
			} else {
				ps.setBytes(fIndex, field.getBytesValue(lineIndex));
			}
			break;
		case 256:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, Types.CHAR);
			} else {
				ps.setDouble(fIndex, Double.valueOf(field.getValue(lineIndex).replaceAll(
						",", "")));
			}
			break;
		}
	}

	/**
	 * 生成更新SQL
	 * @param system UnfixedField[]
	 * @param sequence UnfixedField
	 * @param fields UnfixedField[]
	 * @param tableName String
	 * @return String
	 * @throws Exception
	 */
	private String getUnfixedTableUpdateSql(final UnfixedField[] system,
			final UnfixedField sequence, final UnfixedField[] fields,
			final String tableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		// File and extension fields are left out. With none left the result is "", so the caller
		// prepares no statement; otherwise it reads like "Update T set A=?,C=? where S1=? and S2=?
		// and N=?".
		for (int i = 0; i < fields.length; i++) {
			// 上传字段和扩展字段不在此更新
			if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE || fields[i].isExtendField())
				continue;
			if (sql.length() > 0)
				sql.append(",");
			sql.append(fields[i].getFieldName()).append("=?");
		}
		if (sql.length() > 0) {
			// 加上系统字段作为更新条件
			if (system != null) {
				sql.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0)
						sql.append(" and ");
					sql.append(system[i].getFieldName()).append("=?");
				}
			}
			if (sql.indexOf(" where ") != -1)
				sql.append(" and ");
			else
				sql.append(" where ");
			sql.append(sequence.getFieldName()).append("=?");
		}
		if (sql.length() > 0) {
			sql.insert(0, "Update " + tableName + " set ");
		}
		return sql.toString();
	}

	/**
	 * 生成上传字段的更新SQL
	 * @param system UnfixedField[]
	 * @param sequence UnfixedField
	 * @param fields UnfixedField[]
	 * @param tableName String
	 * @param line int
	 * @return String
	 * @throws Exception
	 */
	private String getUnfixedTableUploadUpdateSql(final UnfixedField[] system,
			final UnfixedField sequence, final UnfixedField[] fields,
			final String tableName, final int line) throws Exception {
		StringBuffer sql = new StringBuffer();
		// Only file fields that are non-empty on this line are included, each followed by its
		// related filename column when it has one.
		for (int i = 0; i < fields.length; i++) {
			// 只更新非空的上传字段
			if (fields[i].getFormControlType() != ControlStyle.TYPE_FILE || fields[i].isEmptyValue(line))
				continue;
			if (sql.length() > 0)
				sql.append(",");
			sql.append(fields[i].getFieldName()).append("=?");
			if (fields[i].getRelatedField() != null) {
				sql.append(",");
				sql.append(fields[i].getRelatedField().getFieldName()).append("=?");
			}
		}

		if (sql.length() > 0) {
			// 加上系统字段作为更新条件
			if (system != null) {
				sql.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0)
						sql.append(" and ");
					sql.append(system[i].getFieldName()).append("=?");
				}
			}
			if (sql.indexOf(" where ") != -1)
				sql.append(" and ");
			else
				sql.append(" where ");
			sql.append(sequence.getFieldName()).append("=?");
		}
		if (sql.length() > 0) {
			sql.insert(0, "Update " + tableName + " set ");
		}
		return sql.toString();
	}

	/**
	 * 生成插入SQL
	 * @param system UnfixedField[]
	 * @param sequence UnfixedField
	 * @param fields UnfixedField[]
	 * @param tableName String
	 * @return String
	 * @throws Exception
	 */
	private String getUnfixedTableAddSql(final UnfixedField[] system,
			final UnfixedField sequence, final UnfixedField[] fields,
			final String tableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		int fieldCount = 0;
		// Columns are system fields, then the sequence, then all data fields. "?," is repeated
		// once per column and the trailing comma is removed, giving for example "Insert into
		// T(S,N,A,B) values(?,?,?,?)".
		sql.append("Insert into ").append(tableName).append("(");
		if (system != null) {
			for (int i = 0; i < system.length; i++) {
				if (i > 0)
					sql.append(",");
				sql.append(system[i].getFieldName());
				fieldCount++;
			}
			sql.append(",").append(sequence.getFieldName());
			fieldCount++;
		} else {
			sql.append(sequence.getFieldName());
			fieldCount++;
		}
		for (int i = 0; i < fields.length; i++) {
			sql.append(",").append(fields[i].getFieldName());
			fieldCount++;
		}
		sql.append(") values(").append(StringTools.repeatString("?,", fieldCount));
		sql.deleteCharAt(sql.length() - 1);
		sql.append(")");
		return sql.toString();
	}

	/**
	 * 取得字段下一个ID(最大值+1)的查询语句
	 * @param fieldName String
	 * @param subfixSql StringBuffer
	 * @return String
	 */
	@Override
	public String getNextIdSql(final String fieldName, final StringBuffer subfixSql) {
		// subfixSql should start with the FROM part; the buffer itself is modified. For id it
		// yields "select IfNull(max(id),0)+1 as id from ...", which returns 1 on an empty table.
		return subfixSql.insert(0,
				"select IfNull(max(" + fieldName + "),0)+1 as " + fieldName).toString();
	}

	/**
	 * 取得唯一性判断的sql语句，参数使用?，必须使用按索引来赋值才能取到结果
	 * @param bean UniqueFieldBean
	 * @return String
	 */
	@Override
	protected String getUniqueRecordSql(final UniqueFieldBean bean) {
		// The caller binds the value at index 1. For string fields (type 2) the stored value is
		// trimmed before comparing, so surrounding spaces do not count.
		if (bean.getFieldType() == 2)
			return "Select count(*) from " + bean.getTableName() + " where trim("
					+ bean.getFieldName() + ")=?";
		else
			return "Select count(*) from " + bean.getTableName() + " where "
					+ bean.getFieldName() + "=?";
	}

	/**
	 * 保存电子印章到数据库中
	 * 签章登记到ElecStampData_sys的Memo备注字段，可根据备注来区分不同的电子印章
	 * @param guid String
	 * @param fileContent byte[]
	 * @param description String
	 * @throws Exception
	 */
	@Override
	public void saveElecStampData(final String guid, final byte[] fileContent,
			String description) throws Exception {
		// An existing guid leads to an update and an unknown one to an insert; both statements
		// take FileContent, Memo and guid in that order, so one binding sequence serves both.
		String sql = "Select guid,Memo from ElecStampData_sys where guid=?";
		PreparedStatement query = conn.prepareStatement(sql);
		query.setString(1, guid);
		ResultSet rs = query.executeQuery();
		if (rs.next()) {
			String memo = rs.getString("Memo");
			// A non-empty memo that lacks the description is kept in front of it, so memo "A" with
			// description "B" stores "A,B".
			if (memo != null && !memo.equals("") && memo.indexOf(description) == -1) {
				description = memo + "," + description;
			}
			sql = "Update ElecStampData_sys set FileContent=?,Memo=? where guid=?";
		} else {
			sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(?,?,?)";
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(query);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setBytes(1, fileContent);
		ps.setString(2, description);
		ps.setString(3, guid);
		ps.execute();
		ConnectionManager.close(ps);
	}
}
