/*
 * Reads and maintains a code dictionary held in database tables. A register table,
 * AssisInputRegister_sys, lists each dictionary's alias, main (definition) table, item table and
 * whether it is department-relative; main tables hold definitions keyed by Id and MainAlias, item
 * tables hold the codes, and CodeClassDefine_sys holds named classes per alias. Concrete
 * subclasses, one per database type, supply vendor SQL through the abstract get…Sql methods and
 * are chosen by getInstance through reflection. A static alias-to-tables cache is filled lazily by
 * setTableAlias before generateXML and writeUrlToField use it. Every query runs on the inherited
 * conn; most methods print and swallow failures, returning null, -1 or a partial result, while the
 * ones declaring Exception rethrow.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * CodeManager 字典模块的管理类
 *
 */

public abstract class CodeManager extends A_DbManager {

	/**
	 * Read once when the class loads and shared by every instance; generateXML writes it into the
	 * encoding attribute of each XML declaration it emits.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();


	/**
	 * Makes sure the shared tableAlias cache exists and is loaded. The load runs only while the
	 * cache is empty, so once it holds at least one entry this class does not reload it.
	 */
	private void setTableAlias() {
		if (tableAlias == null) {
			tableAlias = new Hashtable();
		}
		// If the register has no rows, or every row is skipped for a null column, the cache stays
		// empty and each later call queries the register again.
		if (tableAlias.size() == 0) {
			initAssisAlias();
		}
	}
	/**
	 * 返回所有字典信息；
	 * 最大的Vector中包含两个Vector；
	 * 其中第一个包含单位相关的字典：ASSISINPUTREGISTER的bean对象，及其对应的CodeDefine数组
	 * 第二个包含其余字典：ASSISINPUTREGISTER的bean对象
	 * @return
	 */
	public Vector getAllCodeDefineHierarchy() {
		String sql = "select * from AssisInputRegister_sys";
		Vector result = new Vector();
		Vector deptRelativeEntries = new Vector();
		Vector entry = null;
		Vector otherRegisters = new Vector();
		AssInputRegister aAssInputRegister = null;
		CodeDefine aCodeDefine[] = null;
		java.sql.Statement stmt = null;

		ResultSet resultSet = null;
		// The result Vector is filled only after the loop, so an exception while reading leaves an
		// empty outer Vector rather than one holding two empty lists.
		try {
			stmt = conn.createStatement();
			resultSet =stmt.executeQuery(sql);
			while (resultSet.next()) {
				aAssInputRegister = getAssInputRegisterFromResultSet(resultSet);
				// Only isDeptRelative equal to 1 counts as department-relative; 0 and any other
				// value put the bean in the second list, with no definitions loaded for it.
				if (aAssInputRegister.getIsDeptRelative() == 1){
					entry = new Vector();
					entry.add(aAssInputRegister);
					aCodeDefine = getTableCodeDefine(aAssInputRegister
							.getTableName(), aAssInputRegister.getAlias());
					// When the definition lookup finds no rows or fails it returns null, and the
					// entry then holds only the register bean. Entries therefore have size 1 or 2,
					// and readers must check the size before taking element 1.
					if (aCodeDefine != null) {
						entry.add(aCodeDefine);
					}
					deptRelativeEntries.add(entry);
				}else{
					otherRegisters.add(aAssInputRegister);
				}
			}
			result.add(deptRelativeEntries);
			result.add(otherRegisters);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;

		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(resultSet);
		}
	}
	/**
	 * 根据字典别名，查询出此别名下各自的代码定义
	 * @param tableName String
	 * @param alias String
	 * @return CodeDefine[]
	 */
	public CodeDefine[] getTableCodeDefine(String tableName, String alias) {
		CodeDefine aCodeDefine[] = null;
		Vector v = new Vector();

		ResultSet resultSet = null;
		PreparedStatement ps = null;
		try {
			// The table name is concatenated into the SQL because an identifier cannot be bound,
			// so it is passed through checkKeyword first; the alias is bound as a parameter.
			checkKeyword(tableName);
			String strSql = "select * from " + tableName
					+ " where MainAlias=?";
			ps = conn
					.prepareStatement(strSql);
			ps.setString(1, alias);
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				v.add(getCodeDefineFromResultSet(resultSet));
			}
			// No matching rows yields null rather than an empty array; callers such as
			// getAllCodeDefineHierarchy test for null.
			if (v.size() > 0) {
				aCodeDefine = new CodeDefine[v.size()];
				aCodeDefine = (CodeDefine[]) v.toArray(aCodeDefine);
			}

			return aCodeDefine;
		} catch (Exception e) {
			e.printStackTrace();
			// The array is only built after the loop, so a failure anywhere before it returns
			// null.
			return aCodeDefine;

		}finally{
			ConnectionManager.close(ps);
			ConnectionManager.close(resultSet);
		}

	}


	/**
	 * 根据数据库类型生成具体的CodeManager子类
	 *
	 * @return CodeManager 子类
	 */
	public static CodeManager getInstance(){
		// A null type makes the overload fall back to the inherited DEFAULT_DATABASE.
		return getInstance(null);
	}



	/**
	 * 根据指定数据库类型生成具体的CodeManager 子类的对象
	 * @param db_Type String
	 * @return CodeManager
	 */
	public static CodeManager getInstance(String db_Type){
		CodeManager cm = null;
		String pkName = db_Type;
		try{
			if (pkName == null){
				pkName = DEFAULT_DATABASE;
			}
			// The subclass name is built from the type, e.g. "oracle" gives
			// net.zalrovia.manager.oracle.CodeManager, and it needs a public no-argument
			// constructor. A missing class, failed construction or failed cast is printed and the
			// method returns null, so callers must check the result.
			cm = (CodeManager)Class.forName("net.zalrovia.manager." + pkName + ".CodeManager").newInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
		return cm;
	}

	/**
	 * Shared by all instances. Keys are register aliases and values are
	 * "TableName\r\nItemTableName". generateXML relies on the CRLF separator to split the pair
	 * back apart.
	 */
	private static Hashtable tableAlias = null;

	/**
	 * 初始化辅助表别名与表名
	 */
	private synchronized void initAssisAlias() {
		java.sql.Statement stmt = null;

		ResultSet resultSet = null;
		try {
			stmt = conn
					.createStatement();
			// Only these three columns are needed to build the cache entries.
			resultSet = stmt
					.executeQuery("select Alias,TableName,ItemTableName from assisInputRegister_sys");
			while (resultSet.next()) {
				String alias = resultSet.getString("Alias");
				String tableName = resultSet.getString("TableName");
				String itemTableName = resultSet.getString("ItemTableName");
				// A row with any of the three values null is left out, so its alias later reads as
				// having no table.
				if (alias != null && tableName != null && itemTableName != null) {
					// For example alias "dept", TableName "T1" and ItemTableName "T2" store the
					// value "T1\r\nT2" under the key "dept".
					tableAlias.put(alias, new StringBuilder(tableName)
							.append("\r\n").append(itemTableName).toString());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(resultSet);
		}
	}

	/**
	 * 获取相关字典类型的代码信息
	 *
	 * @param codeType 代码类型
	 * @return 代码信息数组
	 */
	public CodeItem[] getOneTypeCode(String codeType) {
		String sql = "";
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		CodeItem result[] = null;
		Vector v = new Vector();
		try {
			// codeType goes through checkKeyword even though it is bound as a parameter below.
			checkKeyword(codeType);

			sql = "select * from commonCodeItem_sys where id=?";
			ps = conn
					.prepareStatement(sql);
			ps.setString(1, codeType);
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				// Flag 0 leaves deptCode unread, because the common item table is read without a
				// department column.
				v.add(getCodeItemFromResultSet(resultSet, 0));
			}

			// Returns null, not an empty array, when the type has no codes or the query fails
			// before this point.
			if (v.size() > 0) {
				result = new CodeItem[v.size()];
				result = (CodeItem[]) v.toArray(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;

		}finally{
			ConnectionManager.close(ps);
		}

		return result;
	}

	/**
	 * 获得本单位相关字典类型的代码信息
	 *
	 * @param tableName 代码表名
	 * @param id 代码类型编号
	 * @param deptCode 部门编号
	 * @return CodeItem[]
	 */
	public CodeItem[] getNativeCodeItems(String tableName, String id,
			String deptCode) {
		CodeItem result[] = null;
		PreparedStatement ps = null;
		ResultSet resultSet = null;

		Vector vt = new Vector();
		try {
			// The table name is concatenated while id and deptCode are bound.
			checkKeyword(tableName);
			String sql = "select * from " + tableName
					+ " where id =? and deptCode =?";

			ps = conn
					.prepareStatement(sql);

			ps.setString(1, id);
			ps.setString(2, deptCode);
			resultSet = ps.executeQuery();

			while (resultSet.next()) {
				// Flag 1 also reads the deptCode column, which department-relative item tables
				// carry.
				vt.add(getCodeItemFromResultSet(resultSet, 1));
			}
			if (vt.size() > 0) {
				result = new CodeItem[vt.size()];
				result = (CodeItem[]) vt.toArray(result);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;

		}finally{
			ConnectionManager.close(ps);
			ConnectionManager.close(resultSet);
		}

	}
	public CodeItem getNativeCodeItem(String tableName,String id,String deptCode,String code) {
		CodeItem result=null;
		PreparedStatement stmt = null;

		ResultSet resultSet = null;

		try {
			// id and code are written into the SQL text itself, so all three concatenated values
			// pass through Tools.checkKeyword first; deptCode is bound.
			Tools.checkKeyword(tableName);
			Tools.checkKeyword(id);
			Tools.checkKeyword(code);
			// For example id "5" and code "01" give "where id =5 and deptCode =? and code='01'".
			// id is unquoted, so it must be numeric text.
			String sql = "select * from " + tableName
					+ " where id =" + id +" and deptCode =? and code='"+code+"'";

			stmt = conn
				.prepareStatement(sql);
			stmt.setString(1, deptCode);
			resultSet = stmt.executeQuery();

			// Only the first matching row is read; no match returns null.
			if (resultSet.next()) {
				result=getCodeItemFromResultSet(resultSet, 1);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;

		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(resultSet);
		}

	}

	/**
	 * The returned SQL must take exactly five placeholders, bound below in the order id, itemName,
	 * deptCode, id, deptCode.
	 */
	protected abstract String getAddNativeCodeItemSql(String tableName);

	/**
	 * 添加单位代码信息
	 *
	 * @param item 代码信息
	 * @param tableName 代码表
	 * @return int
	 */
	public int addNativeCodeItem(CodeItem item, String tableName) {
		int stateCode = 0;
		PreparedStatement ps = null;

		String sql = getAddNativeCodeItemSql(tableName);
		try {
			checkKeyword(tableName);
			ps = conn.prepareStatement(sql);

			// The item's own code is never bound here, so the vendor SQL has to produce the code
			// value itself.
			ps.setInt(1, item.getId());
			ps.setString(2, item.getItemName());
			ps.setString(3, item.getDeptCode());
			ps.setInt(4, item.getId());
			ps.setString(5, item.getDeptCode());

			// Returns 0 when the statement runs and -1 when anything throws; the inserted row
			// count is not checked.
			ps.execute();
		} catch (Exception e) {
			stateCode = -1;
			e.printStackTrace();
			return stateCode;

		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 更新单位相关字典类型的代码信息记录
	 *
	 * @param item CodeItem
	 * @param tableName String
	 * @return int
	 */
	public int updateNativeCodeItem(CodeItem item, String tableName) {
		PreparedStatement ps = null;
		int stateCode = 0;
		// The row is found by id, code and deptcode together, and only itemname changes. A
		// statement that matches no row still returns 0.
		String sql = "update " + tableName +" set itemname=? where id=? and code=? and deptcode=?";
		try {
			checkKeyword(tableName);
			ps = conn.prepareStatement(sql);

			ps.setString(1, item.getItemName());
			ps.setInt(2, item.getId());
			ps.setString(3, item.getCode());
			ps.setString(4, item.getDeptCode());

			ps.execute();
		} catch (Exception e) {
			stateCode = -1;
			e.printStackTrace();
			return stateCode;

		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 根据代码别名和单位编号生成对应各别名的xml文件内容
	 *
	 * @param alias String
	 * @param deptCode String
	 * @throws Exception
	 * @return String
	 */
	public String generateXML(String alias, String deptCode) throws Exception {
		// alias must look like "registerAlias.defineAlias". The part before the first dot picks
		// the register entry and the part after it picks the definition row. An alias with no dot
		// makes substring(0, -1) throw before any query runs.
		Tools.checkKeyword(alias);
		Tools.checkKeyword(deptCode);
		setTableAlias();
		StringBuffer strXMLContent = new StringBuffer("");
		String certainTitle = new StringBuilder("<?xml version='1.0' encoding='")
				.append(saveEncoding).append("'?>").toString();
		String definetablename = null;
		String strFilterDeptCode = "";
		boolean isLevel = false;
		int intLevel = 0;
		String strLevel = "";
		String strClass = null;
		String strOldClass = null;
		ResultSet resultSet = null;
		ResultSet rs0 = null;
		Statement stmt= null;
		// An empty cache yields a short HTML message instead of XML, so callers cannot tell the
		// two apart by type, only by content.
		if (tableAlias == null||tableAlias.size() == 0) {
			return new StringBuilder("<html>").append(alias).append("辅助输入登记表未初始化</html>").toString();
		}
		// The prefix is replaced by the cached "main\r\nitem" pair; an unknown prefix returns the
		// second HTML message.
		definetablename = alias.substring(0, alias.indexOf("."));
		definetablename = (String) tableAlias.get(definetablename);
		if (definetablename == null) {
			return new StringBuilder("<html>").append(alias).append("没有对应的字典存放数据库表</html>").toString();
		}
		try {
			// An empty cached value skips the whole body and returns an empty string, without even
			// the XML declaration.
			if (definetablename != null && !definetablename.equals("")) {

				String defineAlias = alias.substring(alias.indexOf(".") + 1,
						alias.length());

				// With a blank or null deptCode the codes of every department are returned.
				if (deptCode != null && !deptCode.trim().equals(""))
					strFilterDeptCode = new StringBuilder(" and b.deptcode='")
							.append(deptCode).append("'").toString();
				// Replacing the CRLF turns "T1\r\nT2" into "T1 a,T2 b", giving "select … from T1
				// a,T2 b where a.id=b.id and a.alias='x' … order by code". The order by code keeps
				// codes that share a prefix next to each other, which the grouping below needs.
				String sql = new StringBuilder("select b.Itemname,b.Code ,b.ItemType from ")
						.append(definetablename.replaceAll("\r\n", " a,"))
						.append(" b").append(" where a.id=b.id and a.alias ='")
						.append(defineAlias.trim()).append("'").append(
								strFilterDeptCode).append(" order by code")
						.toString();
				stmt = conn.createStatement();
				// Looks up codeType in the main table only, the text before the CRLF, for the same
				// definition alias.
				rs0 = stmt.executeQuery(new StringBuilder("select codeType from ")
						.append(definetablename.substring(0, definetablename.indexOf("\r\n")))
						.append(" where alias='")
						.append(defineAlias.trim())
						.append("'").toString());

				// codeType above 10: the digits after the first one give the level length
				if (rs0.next() && (intLevel = rs0.getInt(1)) > 10) {
					// Worked values: codeType 12 gives levelLen="2" and a group prefix length of
					// 2, and codeType 123 gives "23" and 23. A codeType of 10 or less, or no row,
					// keeps the flat layout.
					isLevel = true;
					strLevel = new StringBuilder(" levelLen=\"").append(
							String.valueOf(intLevel).substring(1)).append("\"")
							.toString();
					intLevel = Integer.parseInt(String.valueOf(intLevel).substring(1), 10);
				}

				// Running a new query on the same Statement closes its previous ResultSet under
				// JDBC, so rs0 must be fully read before this call.
				resultSet = stmt.executeQuery(sql);
				strXMLContent.append(certainTitle);
				if (isLevel) {
					strXMLContent.append(new StringBuilder("<")
							.append(defineAlias).append(strLevel).append(">")
							.toString());
					// Rows are grouped by the first intLevel characters of their code. With length
					// 2, the codes 01, 0101, 0102 and 02 give Node 01 containing Elements 01, 0101
					// and 0102, then Node 02 containing Element 02. A code shorter than intLevel
					// makes substring throw, and the exception propagates.
					while (resultSet.next()) {
						strClass = StringTools.ifNull(resultSet
								.getString("code")).substring(0, intLevel);
						if (strOldClass == null
								|| !strOldClass.equals(strClass)) {
							// A new prefix first closes the previous Node, then opens one whose
							// attributes come from the first row of the group; that row is also
							// written as an Element inside it.
							if (strOldClass != null)
								strXMLContent.append("</Node>");
							strOldClass = strClass;
							strXMLContent.append(new StringBuilder(
									"<Node code =\"").append(
									StringTools.ifNull(resultSet
											.getString("code"))).append(
									"\" itemType=\"").append(
									StringTools.ifNull(resultSet
											.getString("itemType"))).append(
									"\" itemName=\"").append(escapeXml(
									StringTools.ifNull(resultSet
											.getString("itemname")))).append(
									"\">").toString());
						}

						strXMLContent.append(new StringBuilder(
								"<Element code =\"").append(
								StringTools.ifNull(resultSet
										.getString("code")))
								.append("\" itemType=\"").append(
										StringTools.ifNull(resultSet
												.getString("itemType")))
								.append("\">").append(escapeXml(
										StringTools.ifNull(resultSet
												.getString("itemname"))))
								.append("</Element>").toString());

					}
					// The last open Node is closed only if at least one row was read, so an empty
					// result gives just the root element.
					if (strOldClass != null)
						strXMLContent.append("</Node>");
				} else {
					strXMLContent.append(new StringBuilder("<").append(
							defineAlias).append(">").toString());
					while (resultSet.next()) {
						strXMLContent.append(new StringBuilder(
								"<Element code =\"").append(
								StringTools.ifNull(resultSet
										.getString("code")))
								.append("\" itemType=\"").append(
										StringTools.ifNull(resultSet
												.getString("itemType")))
								.append("\">").append(escapeXml(
										StringTools.ifNull(resultSet
												.getString("itemname"))))
								.append("</Element>").toString());
					}

				}
				strXMLContent.append(new StringBuilder("</").append(defineAlias)
						.append(">").toString());
			}

		} catch (Exception e) {
			// Unlike most methods here, failures are rethrown, so the caller sees SQL errors and
			// substring errors.
			throw e;

		}finally{
			ConnectionManager.close(resultSet);
			ConnectionManager.close(rs0);
			ConnectionManager.close(stmt);
		}
		return strXMLContent.toString();
	}

	/**
	 * 写xml路径到字典主表
	 * @param alias 代码别名
	 * @param strXMLUrl String
	 * @throws Exception
	 */
	public void writeUrlToField(String alias, String strXMLUrl) throws Exception {
		checkKeyword(alias);
		// Uses the same dotted alias format as generateXML and the same shared cache to find the
		// table named in the update.
		setTableAlias();
		String sql = "";
		PreparedStatement ps = null;
		String definetablename = alias.substring(0, alias.indexOf("."));
		String inputAlias = alias.substring(alias.indexOf(".") + 1);

		definetablename = (String) tableAlias.get(definetablename);
		sql = new StringBuilder("Update ").append(definetablename).append(
				" set XMLURL=? WHERE alias=?").toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, strXMLUrl);
			ps.setString(2, inputAlias);
			ps.execute();

		} catch (Exception ex) {
			// Failures propagate to the caller; nothing is swallowed here.
			throw ex;

		}finally{
			ConnectionManager.close(ps);
		}

	}

	/**
	 * 删除相关代码信息
	 *
	 * @param item CodeItem
	 * @param tableName String
	 * @return int
	 */
	public int deleteNativeCodeItem(CodeItem item, String tableName) {
		String sql = "";
		PreparedStatement ps = null;
		int stateCode = 0;
		// The code field may hold a comma-separated list. For example "'01','02'" gives two pieces
		// and "code in(?,?)", bound as 01 and 02 after unquoting. An empty code string splits into
		// one empty piece, so one placeholder is bound to "".
		String[] codes = StringTools.ifNull(item.getCode()).split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < codes.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		sql = new StringBuilder("DELETE FROM ").append(tableName).append(
				" WHERE id=? and code in(").append(placeholders).append(
				") and deptcode=?").toString();

		try {
			checkKeyword(tableName);
			ps = conn.prepareStatement(sql);

			// Parameters are bound in placeholder order: id first, then every code, then deptCode
			// last, at index codes.length + 2.
			int index = 1;
			ps.setInt(index++, item.getId());
			for (int i = 0; i < codes.length; i++) {
				ps.setString(index++, unquoteCode(codes[i]));
			}
			ps.setString(index, item.getDeptCode());

			ps.execute();
		} catch (Exception e) {
			stateCode = -1;
			e.printStackTrace();
			return stateCode;

		}finally{
			ConnectionManager.close(ps);
		}

		return stateCode;
	}


	/**
	 * & is replaced first, so the entities added by the later replacements are not escaped a
	 * second time; a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Single quotes are left as they are
	 * because the generated attributes use double quotes. The callers pass values through
	 * StringTools.ifNull before calling it.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Trims the value, then strips one pair of surrounding single quotes and turns doubled quotes
	 * back into one. " 'O''Brien' " becomes O'Brien, while a lone "'" or an unquoted "01" is only
	 * trimmed.
	 */
	private static String unquoteCode(String code) {
		String s = code.trim();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			s = s.substring(1, s.length() - 1).replace("''", "'");
		}
		return s;
	}


	/**
	 * 获得"辅助输入登记表"中的中文表名、别名和表名，以AssInputRegister数组的形式返回
	 * @return AssInputRegister[]
	 */
	public AssInputRegister[] getAllAssInputRegister() {
		AssInputRegister aAssInputRegisters[] = null;
		AssInputRegister aAssInputRegister = null;
		Vector vt = new Vector();
		java.sql.Statement stmt = null;

		ResultSet resultSet = null;
		try {
			stmt = conn
					.createStatement();
			// Fills only the Chinese name, alias and table name of each bean; the other bean
			// fields keep their defaults.
			String sql = "select cntablename,alias,tablename from assisInputRegister_sys";

			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				aAssInputRegister = new AssInputRegister();
				aAssInputRegister.setCnTableName(StringTools.ifNull(resultSet
						.getString("CNTABLENAME")));
				aAssInputRegister.setAlias(StringTools.ifNull(resultSet
						.getString("ALIAS")));
				aAssInputRegister.setTableName(StringTools.ifNull(resultSet
						.getString("TABLENAME")));
				vt.add(aAssInputRegister);
			}
			// An empty register, or a failure before this point, returns null.
			if (vt.size() > 0) {
				aAssInputRegisters = new AssInputRegister[vt.size()];
				aAssInputRegisters = (AssInputRegister[]) vt
						.toArray(aAssInputRegisters);
			}
			return aAssInputRegisters;
		} catch (Exception e) {
			e.printStackTrace();

			return aAssInputRegisters;

		}finally{
			ConnectionManager.close(resultSet);
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * 查询某一张表的相关信息
	 *
	 * @param tableName String 表名
	 *
	 * @return AssInputRegister[]
	 */
	public AssInputRegister[] getCertainDefine(String tableName) {
		AssInputRegister aAssInputRegisters[] = null;
		AssInputRegister aAssInputRegister = null;
		Vector vt = new Vector();
		String sql = "";
		java.sql.Statement stmt = null;

		ResultSet resultSet = null;

		try {
			Tools.checkKeyword(tableName);
			stmt = conn.createStatement();

			// The match is a case-insensitive substring test on the table name. Such tables list
			// only rows with type = 1, while every other table lists all rows.
			if (tableName.toLowerCase().indexOf("nativecodedefine_sys") != -1) {
				sql = new StringBuilder("select cnname,alias,id from ").append(
						tableName).append(" where type = 1").toString();
			} else {
				sql = new StringBuilder("select cnname,alias,id from ").append(
						tableName).toString();
			}

			resultSet = stmt.executeQuery(sql);

			while (resultSet.next()) {
				aAssInputRegister = new AssInputRegister();
				aAssInputRegister.setCnName(StringTools.ifNull(resultSet
						.getString("CNNAME")));
				aAssInputRegister.setAlias(StringTools.ifNull(resultSet
						.getString("ALIAS")));
				// Id is read as a string here, unlike getCodeDefineFromResultSet, which reads it
				// as an int.
				aAssInputRegister.setId(StringTools.ifNull(resultSet
						.getString("ID")));
				vt.add(aAssInputRegister);
			}

			if (vt.size() > 0) {
				aAssInputRegisters = new AssInputRegister[vt.size()];
				aAssInputRegisters = (AssInputRegister[]) vt
						.toArray(aAssInputRegisters);
			}

			return aAssInputRegisters;

		} catch (Exception e) {
			e.printStackTrace();
			return aAssInputRegisters;

		}finally{
			ConnectionManager.close(resultSet);
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Must return a complete page query with its values already in the text, because getCodeItem
	 * runs it on a plain Statement. It must select Id, Code, ItemName, ItemType and PyName.
	 */
	protected abstract String getCodeItemSql(String tableName,String id,int currentPage, int pageSize);

	public void addCodeItem(String tableName, CodeItem item) throws
			Exception {
		// ItemType is fixed at 1 for every item inserted this way, and PyName is not set.
		String sql = new StringBuilder("Insert into ").append(tableName).append(
				"(Id,Code,ItemName,ItemType) values(?,?,?,1)").toString();
		PreparedStatement ps = null;
		try {

			ps = conn
					.prepareStatement(sql);
			ps.setInt(1, item.getId());
			ps.setString(2, item.getCode());
			ps.setString(3, item.getItemName());
			ps.execute();

		} catch (Exception ex) {
			throw ex;

		}finally{
			ConnectionManager.close(ps);
		}
	}

	public void modifyCodeItem(String tableName, CodeItem item, String oldCode) throws
			Exception {
		// The row is found by Id and oldCode, so the update can change the code itself; the new
		// code is bound, not checked.
		checkKeyword(oldCode);
		String sql = "update " + tableName +
				" set Code=?,ItemName=? where Id=? and code=?";
		PreparedStatement ps = null;
		try {
			ps = conn
					.prepareStatement(sql);
			ps.setString(1, item.getCode());
			ps.setString(2, item.getItemName());
			ps.setInt(3, item.getId());
			ps.setString(4, oldCode);
			ps.execute();

		} catch (Exception ex) {
			throw ex;

		}finally{
			ConnectionManager.close(ps);
		}
	}

	public void deleteCodeItem(String tableName, int id, String code) throws Exception {
		checkKeyword(code);
		String sql = new StringBuilder("delete from ").append(tableName).append(
				" where Id=? and code=?").toString();
		PreparedStatement ps = null;
		// Several codes can be passed separated by CRLF; "01\r\n02" runs two deletes with the same
		// Id.
		String[] arrCode = code.split("\r\n");

		try {
			// All deletes share one transaction. Any failure rolls back every delete in the batch,
			// and the finally block turns auto-commit back on either way.
			ConnectionManager.setAutoCommit(conn, false);

			ps = conn
					.prepareStatement(sql);
			for (int i = 0; i < arrCode.length; i++) {
				ps.setInt(1, id);
				ps.setString(2, arrCode[i]);
				ps.execute();
			}
			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, false);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;

		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}

	}

	public PageObjectBean getCodeItem(String tableName, String id, int
			currentPage,int pageSize) {
		CodeItem[] codeItems = null;
		PageObjectBean pob = new PageObjectBean();
		String sqlCount = "select count(*) from " + tableName + " where id=?";
		java.sql.Statement smt = null;
		PreparedStatement ps = null;

		ResultSet result = null;
		ArrayList codeList = new ArrayList();
		String sql = null;

		// A page size of zero or less falls back to 12 rows.
		if (pageSize<=0){
			pageSize = 12;
		}
		pob.setCurrentPage(currentPage);
		pob.setPageSize(pageSize);

		// The page query comes from the subclass and uses the same id and page values as the count
		// below.
		sql = getCodeItemSql(tableName,id,currentPage, pageSize);
		try {
			checkKeyword(tableName);

			ps = conn.prepareStatement(sqlCount);
			// A non-numeric id throws NumberFormatException. That is caught below, so the bean
			// carries message -1 and a null list.
			ps.setInt(1, Integer.parseInt(id));
			result = ps.executeQuery();
			if (result.next()) {
				pob.setTotalRecordCount(result.getInt(1));
			}
			// The count result is closed before the variable is reused for the page query on a
			// second statement.
			result.close();
			smt = conn.createStatement();
			result = smt.executeQuery(sql);
			while (result.next()) {
				CodeItem item = new CodeItem();
				item.setId(result.getInt("Id"));
				item.setCode(result.getString("Code"));
				item.setItemname(result.getString("ItemName"));
				item.setItemType(result.getInt("ItemType"));
				item.setPyName(result.getString("PyName"));
				codeList.add(item);
			}
		} catch (Exception ex) {
			// Errors are reported through the bean's message rather than thrown, and rows read
			// before the failure are still returned.
			pob.setMessage(-1, ex.getMessage());
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(smt);
			ConnectionManager.close(ps);
		}
		// An empty page leaves the list object null rather than an empty array.
		if (codeList.size() > 0) {
			codeItems = new CodeItem[codeList.size()];
			codeItems = (CodeItem[]) codeList.toArray(codeItems);
		}

		pob.setListObject(codeItems);
		return pob;
	}

	/**
	 * Receives one register entry split on commas, as [tableName, itemTableName followed by a
	 * space, alias, isDeptRelative], plus the full dotted alias. It returns a select whose first
	 * four columns are the key and the three values, or null to skip that alias.
	 */
	protected abstract String getSqlOfArr(String[] tableInfo,String assisAlias);

	public Hashtable getInfoByAssisAlias(String[] assisAlias) {
		Hashtable allTables = new Hashtable();
		Hashtable assisAliasInfo = new Hashtable();
		String sql =
			"select tablename,itemtablename, alias,ISDEPTRELATIVE from assisInputRegister_sys";
		StringBuffer sqlBuf = new StringBuffer();
		java.sql.Statement stmt = null;

		ResultSet rs = null;
		String[] tempArr;
		String str = "";
		try {
			//SQL SERVER要选正向的滚动

			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Each value reads "T1,T2 ,reg,1". The space before the second comma stays on the
				// item table name after the split, and String.valueOf turns a null table name into
				// "null".
				allTables.put(rs.getString("alias"),
							  new StringBuilder(String.valueOf(rs.getString(
									  "tablename"))).append(",").append(rs.
						getString("itemtablename")).append(" ,").append(rs.
						getString("alias")).append(",").append(rs.getInt(
								"ISDEPTRELATIVE")).toString());
			}

			// A prefix missing from the register leaves tempParam null, so split throws and the
			// catch returns the map as it stands, which is still empty at that point.
			for (int i = 0; i < assisAlias.length; i++) {
				String tempParam = (String) allTables.get(assisAlias[i].
						substring(0, assisAlias[i].indexOf(".")));

				tempArr = tempParam.split(",");
				str = getSqlOfArr(tempArr,assisAlias[i]);

				if (str == null) { //此"辅助输入登记表"有问题
					continue;
				} else {
					// The per-alias selects are joined with union, which also drops duplicate
					// rows.
					if (sqlBuf.length() > 0) {
						sqlBuf.append(" union ");
					}
					sqlBuf.append(str);
				}
			}
			if (sqlBuf.length() == 0) { //说明对应的辅助输入别名记录有问题（"辅助输入登记表"有问题）
				return assisAliasInfo;
			}

			// Reusing stmt closes the register ResultSet, which was fully read above. A key that
			// appears twice keeps the values of the last row read.
			rs = stmt.executeQuery(sqlBuf.toString());
			while (rs.next()) {
				String[] tempStrArr = new String[3];
				tempStrArr[0] = rs.getString(2);
				tempStrArr[1] = rs.getString(3);
				tempStrArr[2] = rs.getString(4);
				assisAliasInfo.put(rs.getString(1), tempStrArr);
			}
			return assisAliasInfo;
		} catch (Exception e) {
			e.printStackTrace();
			return assisAliasInfo;

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}


	public String[] getTableNameByClassGuid(String guid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql =
				"Select a.TableName,a.ItemTableName,b.ClassName from AssisInputRegister_sys a,codeclassdefine_sys b where a.Alias=b.Alias and b.Guid=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, guid);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return new String[] {rs.getString("TableName"),
						rs.getString("ItemTableName"), rs.getString("ClassName")
						};
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}

	public String getFullAliasById(String tableName, String id) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			checkKeyword(tableName);
			String sql = "select * from " + tableName + " where id=?";
			ps = conn.prepareStatement(sql);
			// The id must parse as an int. The result has the "MainAlias.Alias" form that
			// generateXML accepts, and a null MainAlias comes out as "null.Alias" through
			// String.valueOf.
			ps.setInt(1, Integer.parseInt(id));
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return new StringBuilder(String.valueOf(rs.getString(
						"MainAlias"))).append(".").append(rs.getString(
						"Alias")).toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 获取与单位无关的代码主表中文名及表名，以中文名+\r\n+表名 的形式返回数据
	 *
	 * @return String[]
	 */
	public String[] getAllCommonTables() {
		Vector vt=new Vector();
		String AllCommonTables[]=null;
		String sql="";
		java.sql.Statement stmt = null;

		ResultSet rs = null;
		try {
			stmt=conn.createStatement();
			// Only registers with isDeptRelative 0 are listed. Each entry joins the Chinese name
			// and the table name with CRLF, so callers split on "\r\n".
			sql = "select CNTABLENAME,TABLENAME from assisInputRegister_sys where isDeptRelative =0";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				String arrPara =StringTools.ifNull(rs.getString("CNTABLENAME"))+"\r\n"
					+StringTools.ifNull(rs.getString("TABLENAME"));
				vt.add(arrPara);
			}
			// No rows, or a failure before this point, returns null.
			if(vt.size()>0){
				AllCommonTables=new String[vt.size()];
				AllCommonTables=(String[])vt.toArray(AllCommonTables);
			}

			return AllCommonTables;
		}catch (Exception e)	{
			e.printStackTrace();
			return AllCommonTables;

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

	}

	/**
	 * The query must expose the columns Id, bm, CnName, MODISTATUS, XmlUrl and ClassName, which
	 * the loop below reads by name.
	 */
	protected abstract String getAllCommCodeDefineSql(String tableName,String alias,String classGuid);

	/**
	 * 根据主表名称和辅助输入别名,获取相关代码的名称,别名,id号,以CodeDefine类型数组的形式返回
	 *
	 * @param tableName String
	 * @param alias String
	 * @param classGuid String
	 * @return CodeDefine[]
	 */
	public CodeDefine[] getAllCommCodeDefine(String tableName, String alias,
											 String classGuid) {
		CodeDefine CodeDefines[] = null;
		CodeDefine codeDefine = null;
		Vector vt = new Vector();
		String sql = "";
		java.sql.Statement stmt = null;

		ResultSet rs = null;
		try {
			Tools.checkKeyword(tableName);
			Tools.checkKeyword(alias);
			Tools.checkKeyword(classGuid);

			stmt = conn.createStatement(
					java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
					java.sql.ResultSet.CONCUR_READ_ONLY);
			sql = getAllCommCodeDefineSql(tableName,alias,classGuid);


			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				codeDefine = new CodeDefine();
				codeDefine.setId(rs.getInt("Id"));
				// The alias is taken from the column bm, so the vendor SQL must alias that column
				// under this name.
				codeDefine.setAlias(StringTools.ifNull(rs.getString("bm")));
				codeDefine.setCnName(StringTools.ifNull(rs.getString("CnName")));
				codeDefine.setModiStatus(rs.getInt("MODISTATUS"));
				codeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XmlUrl")));
				codeDefine.setClassName(StringTools.ifNull(rs.getString(
						"ClassName")));
				vt.add(codeDefine);
			}

			if (vt.size() > 0) {
				CodeDefines = new CodeDefine[vt.size()];
				CodeDefines = (CodeDefine[]) vt.toArray(CodeDefines);
			}
			return CodeDefines;
		} catch (Exception e) {
			e.printStackTrace();
			return CodeDefines;

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

	}

	/**
	 * flag 1 also reads deptCode, for department-relative item tables. Any other value skips that
	 * column, so those tables need not have it.
	 */
	protected CodeItem getCodeItemFromResultSet(ResultSet rs,
											  int flag) throws Exception {
		CodeItem aCodeItem = new CodeItem();
		aCodeItem.setCode(StringTools.ifNull(rs.getString("code")));
		if (flag == 1) {
			aCodeItem.setDeptCode(StringTools.ifNull(rs.getString("deptCode")));
		}
		aCodeItem.setId(rs.getInt("id"));
		aCodeItem.setItemname(StringTools.ifNull(rs.getString("itemName")));
		aCodeItem.setItemType(rs.getInt("itemType"));
		aCodeItem.setPyName(StringTools.ifNull(rs.getString("pyName")));

		return aCodeItem;
	}
	/**
	 * 根据表名和Id号获取该表里面的所有数据，以CodeItem类型对象数组的形式返回
	 *
	 * @param tableName String 表名
	 * @return CodeItem[] 表中数据
	 */
	public CodeItem[] getCodeItemByTabAndId(String tableName,
			int Id) throws Exception {
		CodeItem items[] = null;
		java.sql.Statement smt = null;

		ResultSet result = null;
		ArrayList list = new ArrayList();

		try {
			Tools.checkKeyword(tableName);
			// Id is an int, so appending it cannot break the SQL text.
			String sql = new StringBuilder("Select * from ").append(tableName).
					append(" where Id=").append(Id).toString();
			smt = conn.createStatement();
			result = smt.executeQuery(sql);
			while (result.next()) {
				list.add(getCodeItemFromResultSet(result, 0));
			}
		} catch (Exception ex) {
			// Failures propagate to the caller, and no rows returns null.
			throw ex;

		}finally{
			ConnectionManager.close(smt);
		}

		if (list.size() > 0) {
			items = new CodeItem[list.size()];
			items = (CodeItem[]) list.toArray(items);
		}
		return items;
	}

	protected CodeDefine getCodeDefineFromResultSet(ResultSet rs
												  ) throws Exception {
		CodeDefine aCodeDefine = new CodeDefine();
		aCodeDefine.setAlias(StringTools.ifNull(rs.getString("Alias")));
		aCodeDefine.setMainAlias(StringTools.ifNull(rs.getString("MainAlias")));
		aCodeDefine.setCnName(StringTools.ifNull(rs.getString("CnName")));
		aCodeDefine.setId(rs.getInt("Id"));
		// ClassGuid is the only text field not passed through ifNull, so a null stays null here.
		aCodeDefine.setClassGuid(rs.getString("ClassGuid"));
		aCodeDefine.setModiStatus(rs.getInt("ModiStatus"));
		aCodeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XmlUrl")));

		return aCodeDefine;

	}

	protected AssInputRegister getAssInputRegisterFromResultSet(ResultSet rs)
			throws Exception {

		AssInputRegister aAssInputRegister = new AssInputRegister();
		// Expects a row that carries alias, tableName, itemTableName, isDeptRelative and
		// cnTableName; getAllCodeDefineHierarchy supplies one with select *.
		aAssInputRegister.setAlias(StringTools.ifNull(rs.getString("alias")));
		aAssInputRegister.setTableName(StringTools.ifNull(rs.getString(
				"tableName")));
		aAssInputRegister.setItemTableName(StringTools.ifNull(rs.getString(
				"itemTableName")));
		aAssInputRegister.setIsDeptRelative(rs.getInt("isDeptRelative"));
		aAssInputRegister.setCnTableName(StringTools.ifNull(rs.getString(
				"cnTableName")));

		return aAssInputRegister;
	}

	/**
	 * The SQL must take seven placeholders, bound by addMainCode in the order CnName, CodeType,
	 * Alias, MainAlias, XmlUrl, ModiStatus, ClassGuid.
	 */
	protected abstract String getAddMainCodeSql(String tableName);

	/**
	 * 判断给定的别名在给定的表中是否有记录
	 * @param tableName 表名
	 * @param code CodeDefine 对象
	 * @return 成功：不存在同名别名记录 失败：错误描述
	 */
	public String isExistCode(String tableName, CodeDefine code) {
		PreparedStatement ps = null;
		try {
			Tools.checkKeyword(tableName);
			ps = conn.prepareStatement(new StringBuilder("Select * from ").append(
					tableName).append(" where Alias=? and MainAlias=?").toString());
			ps.setString(1, code.getAlias());
			ps.setString(2, code.getMainAlias());
			ResultSet rs = ps.executeQuery();
			// Returns null when the alias is free under that MainAlias, a message for a duplicate,
			// and the exception text on failure. Any non-null result therefore means the caller
			// should not insert.
			if (!rs.next()) {
				return null;
			} else {
				return  new StringBuilder("存在相同别名[").append(code.getAlias())
						.append("]").toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();

		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 增加代码信息
	 * @param tableName 代码主表名
	 * @param code CodeDefine 对象
	 */

	public void addMainCode(String tableName, CodeDefine code) {
		PreparedStatement ps=null;
		try {
			ps = conn.prepareStatement(getAddMainCodeSql(tableName));

			ps.setString(1, code.getCnName());
			ps.setInt(2, code.getCodeType());
			ps.setString(3, code.getAlias());
			ps.setString(4, code.getMainAlias());
			ps.setString(5, StringTools.ifNull(code.getXmlUrl()));
			// A ModiStatus of zero or less is stored as SQL NULL rather than as the number.
			if (code.getModiStatus() > 0) {
				ps.setInt(6, code.getModiStatus());
			} else {
				ps.setNull(6, java.sql.Types.INTEGER);
			}
			ps.setString(7, code.getClassGuid());
			ps.execute();
		} catch (Exception ex) {
			// Failures are only printed, so the caller cannot tell whether the row was inserted.
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(ps);
		}
	}
	/**
	 * 根据Id号获取代码主表中的记录
	 *
	 * @param tableName String 代码主表
	 * @param id String ID号
	 * @return CodeDefine 代码主表记录
	 */

	public CodeDefine getMainCode(String tableName, String id) {
		java.sql.Statement smt = null;

		ResultSet rs = null;
		// Starts from an empty bean, so a missing row or a failed query returns that empty object
		// rather than null, unlike getMainCodeByAlias.
		CodeDefine cd = new CodeDefine();
		try {
			Tools.checkKeyword(tableName);
			Tools.checkKeyword(id);
			// id is appended unquoted, so it must be numeric text.
			String sql = new StringBuilder("select * from ").append(tableName).
					append(" where Id=").append(id).toString();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				cd = getCodeDefineFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return cd;
	}

	/**
	 * 根据别名获取代码主表中的记录
	 *
	 * @param tableName String 代码主表
	 * @param alias String 别名
	 * @return CodeDefine 代码主表记录
	 */

	public CodeDefine getMainCodeByAlias(String tableName, String alias) {
		java.sql.Statement smt = null;

		ResultSet rs = null;
		CodeDefine cd = null;
		try {
			Tools.checkKeyword(tableName);
			Tools.checkKeyword(alias);
			String sql = new StringBuilder("select * from ").append(tableName).
					append(" where Alias='")
					.append(alias).append("'").toString();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				cd = getCodeDefineFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return cd;
	}

	/**
	 * 修改某字典分类表中相关的记录
	 * @param tableName 代码主表
	 * @param code CodeDefine 代码信息
	 */

	public void modifyMainCode(String tableName, CodeDefine code) {
		PreparedStatement ps = null;
		String sql = new StringBuilder("update ").append(tableName).append(
				" set CnName=?,ClassGuid=?,ModiStatus=? where Id=?").toString();
		try {
			ps = conn
					.prepareStatement(sql);
			ps.setString(1, code.getCnName());
			// A null or empty ClassGuid is stored as NULL and a ModiStatus of zero or less as
			// NULL. Alias and MainAlias are never changed by this update.
			if (code.getClassGuid() == null || code.getClassGuid().equals("")) {
				ps.setNull(2, java.sql.Types.CHAR);
			} else {
				ps.setString(2, code.getClassGuid());
			}
			if (code.getModiStatus() > 0) {
				ps.setInt(3, code.getModiStatus());
			} else {
				ps.setNull(3, java.sql.Types.INTEGER);
			}
			ps.setInt(4, code.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除某字典分类
	 * @param code CodeDefine 代码信息
	 */

	public void deleteMainCode(CodeDefine code) throws Exception {
		String[] tables = null;
		java.sql.Statement smt = null;

		String delSql = null;
		String delItemSql = null;
		// Both table names come from the register row for the definition's MainAlias. A missing
		// row or a null name throws before any delete runs.
		tables = getTablesByMainAlias(code.getMainAlias());
		if (tables == null ||tables.length == 0|| (tables[0] == null ||
										  tables[1] == null)) {
			throw new Exception("返回代码主表和码表错误");
		}
		delSql = new StringBuilder("delete from ").append(tables[0]).append(
				" where Id=")
				.append(code.getId()).toString();
		delItemSql = new StringBuilder("delete from ").append(tables[1]).append(
				" where Id=")
				.append(code.getId()).toString();

		// The definition row and all of its items with the same Id are deleted in one transaction.
		// On failure both are rolled back and auto-commit is restored before the exception is
		// rethrown.
		try {
			ConnectionManager.setAutoCommit(conn, false);
			smt = conn.createStatement();
			smt.execute(delSql);
			smt.execute(delItemSql);
			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, true);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			ConnectionManager.setAutoCommit(conn, true);
			throw ex;

		}finally{
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 获取代码部分信息（含分类信息）,以CodeDefine数组的形式返回
	 *
	 * @return CodeDefine[] 返回的数据
	 */

	public CodeDefine[] getCodeDefineIncClassByAlias() {
		CodeDefine[] codes = null;
		ArrayList list = new ArrayList();
		java.sql.Statement stmt = null;
		java.sql.Statement stmt0 = null;

		try {
			// Two statements are needed because the register ResultSet is still being iterated
			// while each definition query runs; running those queries on stmt0 would close rs0.
			stmt =
					conn.createStatement();
			String sql0 = "select * from AssisInputRegister_sys";
			stmt0 = conn.createStatement();
			ResultSet rs0 = stmt0.executeQuery(sql0);
			while (rs0.next()) {
				// From each registered main table it collects only the definitions whose ClassGuid
				// is not null, across every dictionary.
				String sql = new StringBuilder("select * from ").append(rs0.
						getString("TableName")).append(" where MainAlias='")
						.append(rs0.getString("Alias")).append(
								"' and ClassGuid is not null").toString();
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					list.add(getCodeDefineFromResultSet(rs));
				}
			}
			if (list.size() > 0) {
				codes = new CodeDefine[list.size()];
				codes = (CodeDefine[]) list.toArray(codes);
			}
			return codes;
		} catch (Exception ex) {
			ex.printStackTrace();
			return codes;

		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(stmt0);
		}

	}

	/**
	 * 根据别名获取该别名名下的所有代码分类信息，以CodeClassBean类型的数组形式返回
	 *
	 * @param alias String 代码主表字典别名
	 * @return CodeClassBean[]
	 */

	public CodeClassBean[] getCodeClassByAlias(String alias) {
		CodeClassBean beans[] = null;
		ArrayList list = new ArrayList();
		PreparedStatement ps = null;
		try {
			String sql =
					"Select * from CodeClassDefine_sys where Alias=? order by DisplayOrder desc";
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				CodeClassBean bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				bean.setDisplayOrder(rs.getInt("DisplayOrder"));
				list.add(bean);
			}
			if (list.size() > 0) {
				beans = new CodeClassBean[list.size()];
				beans = (CodeClassBean[]) list.toArray(beans);
			}
			return beans;
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(ps);
		}
		return beans;
	}

	/**
	 * 获取所有的字典分类信息，以HashMap的形式返回数据，
	 * HashMap的 Key:别名 　代码主表字典别名
	 * Value:ArrayList 代码分类信息（CodeClassBean）
	 * @return HashMap
	 */

	public HashMap getAllCodeClass() {
		String currentAilas = null;
		String sql =
				"Select * from CodeClassDefine_sys order by Alias,DisplayOrder desc";
		HashMap maps = new HashMap();
		java.sql.Statement stmt = null;
		try {
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				CodeClassBean bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				if (currentAilas != null &&
					currentAilas.equals(bean.getAlias())) {
					ArrayList list = (ArrayList) maps.get(currentAilas);
					list.add(bean);
				} else {
					currentAilas = bean.getAlias();
					ArrayList list = new ArrayList();
					list.add(bean);
					maps.put(currentAilas, list);
				}
			}
			return maps;
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(stmt);
		}
		return maps;
	}

	/**
	 * 根据分类的guid获取分类信息
	 *
	 * @param guid String 分类guid
	 * @return CodeClassBean 分类信息
	 */

	public CodeClassBean getCodeClassByGuid(String guid) {
		CodeClassBean bean = null;
		try {
			String sql =
					"Select * from CodeClassDefine_sys where Guid=?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, guid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				bean = new CodeClassBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setAlias(rs.getString("Alias"));
				bean.setClassName(rs.getString("ClassName"));
				bean.setDisplayOrder(rs.getInt("DisplayOrder"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return bean;
	}

	/**
	 * 按照顺序保存所有子字典的排列顺序
	 *
	 * @param guids String[] 字典GUID列表
	 */

	public void sortCodeClass(String[] guids) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(
					"Update CodeClassDefine_sys set DisplayOrder=? where Guid=?");
			for (int i = 0; i < guids.length; i++) {
				// Higher numbers go to earlier positions, so three guids get 3, 2 and 1, and
				// getCodeClassByAlias then lists them in the given order.
				ps.setInt(1, guids.length - i);
				ps.setString(2, guids[i]);
				ps.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 添加指定字典类型
	 *
	 * @param codeClass CodeClassBean 类型信息
	 */

	public void addCodeClass(CodeClassBean codeClass) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"Insert into CodeClassDefine_sys(Guid,Alias,ClassName,DisplayOrder) values(?,?,?,?)");
		try {
			// A null guid gets a newly generated one, while an empty string is stored as it is.
			String guid = codeClass.getGuid() == null ? new GUID().toString() :
					codeClass.getGuid();
			ps.setString(1, guid);
			ps.setString(2, codeClass.getAlias());
			ps.setString(3, codeClass.getClassName());
			ps.setInt(4, codeClass.getDisplayOrder());
			ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 修改代码分类信息
	 *
	 * @param codeClass CodeClassBean 分类信息
	 */

	public void updateCodeClass(CodeClassBean codeClass) throws Exception {
		int i = 1;
		PreparedStatement ps = conn.prepareStatement(
				new StringBuilder("Update CodeClassDefine_sys set ClassName=?").
				append(codeClass.getDisplayOrder() > 0 ? ",DisplayOrder=?" : "").
				append(" where Guid=?").toString());
		try {
			ps.setString(i++, codeClass.getClassName());
			if (codeClass.getDisplayOrder() > 0) {
				ps.setInt(i++, codeClass.getDisplayOrder());
			}
			ps.setString(i, codeClass.getGuid());
			ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除分类信息
	 *
	 * @param guid String 分类的guid
	 */

	public void deleteCodeClass(String guid) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"Delete from CodeClassDefine_sys where Guid=?");
		try {
			ps.setString(1, guid);
			ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 根据别名获取辅助输入登记表中对应的Url字段值
	 *
	 * @param alias String 别名
	 * @return String Url字段值
	 */

	public String getCodeItemtype(String alias) {
		PreparedStatement ps = null;
		try {
			Tools.checkKeyword(alias);
			// Returns the Url column of the register row for the alias. It gives null when there
			// is no row, when the column is null, or on failure.
			String sql = "select Url from AssisInputRegister_sys where alias=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				return rs.getString(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 根据字典别名获取代码主表和码表名
	 *
	 * @param alias String 字典别名
	 * @return String[] 代码主表和码表名
	 */

	public String[] getTablesByMainAlias(String alias) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String[] tables = null;
		try {
			Tools.checkKeyword(alias);
			String sql =
					"select TableName, ItemTableName from AssisInputRegister_sys where Alias=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();

			// No register row returns null. Otherwise the array always has two slots, either of
			// which may be null, which deleteMainCode checks.
			if (rs.next()) {
				tables = new String[2];
				tables[0] = rs.getString("TableName");
				tables[1] = rs.getString("ItemTableName");
			}

		} catch (Exception ex) {
			throw ex;

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return tables;
	}

	/**
	 * 批量更新字典相的信息
	 *
	 * @param tableName String 表名
	 * @param items ArrayList 字典信息
	 */

	public void updateCodeItems(String tableName, ArrayList items) throws
			Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(
					new StringBuilder("Update ").append(tableName).append(
							" set ItemName=?,ItemType=?,PyName=? where Id=? and Code=?")
					.toString());
			// Every element must be a CodeItem, or the cast throws. Rows are matched by Id and
			// Code, and only ItemName, ItemType and PyName change.
			for (int i = 0; i < items.size(); i++) {
				CodeItem item = (CodeItem) items.get(i);
				ps.setString(1, item.getItemName());
				ps.setInt(2, item.getItemType());
				ps.setString(3, item.getPyName());
				ps.setInt(4, item.getId());
				ps.setString(5, item.getCode());
				ps.execute();
			}
		} catch (Exception ex) {
			throw ex;

		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 批量删除字典相的信息
	 *
	 * @param tableName String 表名
	 * @param items ArrayList 字典信息
	 */

	public void delteCodeItems(String tableName, ArrayList items) throws
			Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(
					new StringBuilder("Delete from ").append(tableName).append(
							" where Id=? and Code=?").toString());
			// The statement is prepared once and reused; each item deletes the rows that match its
			// Id and Code, and the first failure stops the loop and is rethrown.
			for (int i = 0; i < items.size(); i++) {
				CodeItem item = (CodeItem) items.get(i);
				ps.setInt(1, item.getId());
				ps.setString(2, item.getCode());
				ps.execute();
			}
		} catch (Exception ex) {
			throw ex;

		}finally{
			ConnectionManager.close(ps);
		}
	}
}
