/*
 * Loads template, list and HTML unit definitions from MySQL system tables into engine objects, and
 * supplies the MySQL forms of the SQL the base TemplateManager builds. Each loader opens a
 * Statement on the inherited conn, reads only the first matching row, and closes the result set
 * and statement in finally. makeTemplate, _makeListObject and getHtmlUnit print any exception and
 * return null, while getTemplateFieldPermission lets it propagate. Text columns are read with
 * getString here; the Oracle variant reads several of them as BLOB or CLOB.
 */
package net.gartania.engine.manager.mysql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateManager extends net.gartania.engine.manager.TemplateManager {
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	public TemplateManager() {
	}

	/**
	 * Returns null when no row has this Temp_Id or when any read fails, including a null
	 * AccessMethod, whose charAt(0) throws and is caught.
	 */
	public Template makeTemplate(int temp_Id) {
		Template template = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		char accessmethod = ' ';
		ByteArrayOutputStream content = null;
		try {
			smt = conn.createStatement();
			sql = "select Temp_Id,TemplateName,AccessMethod,CompileContent," +
					"DataRetrRule,ComponentDefine,VariableDefine,CacheTime," +
					"InputParameter,AccessCondition,AddDataRetrRule," +
					"isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin, ItemTypePosition, status " +
					"from TemplateDefine_sys where Temp_Id=" + temp_Id;
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				template = new Template();
				accessmethod = rs.getString("accessmethod").charAt(0);
				template.setAccessMethod(accessmethod);
				// The compiled content is copied in 10000-byte chunks only when status is nonzero;
				// with status 0 or a null CompileContent blob, no binary content is set. For a
				// 25000-byte blob the loop writes 10000, 10000, then 5000 bytes, and it stops when
				// read returns -1.
				byte[] bt = new byte[10000];
				int num = 0;
				if (rs.getInt("status") != 0) {
					Blob blob = rs.getBlob("CompileContent");
					if (blob != null) {
						InputStream in = blob.getBinaryStream();
						content = new ByteArrayOutputStream();
						while ((num = in.read(bt)) > 0) {
							content.write(bt, 0, num);
						}
						in.close();
					}
					if (content != null) {
						template.setBinaryContent(content.toByteArray());
						content.close();
					}
				}
				template.setTemplateName(rs.getString("TemplateName"));
				template.setTemp_Id(rs.getInt("Temp_Id"));
				template.setDataRetrRule(StringTools.ifNull(rs.getString(
						"DataRetrRule")));
				template.setAddDataRetrRule(StringTools.ifNull(rs.getString(
						"AddDataRetrRule")));
				template.setComponentDefine(StringTools.ifNull(rs.getString(
						"ComponentDefine")));
				template.setInputParameter(StringTools.ifNull(rs.getString(
						"InputParameter")));
				template.setCacheTime(rs.getInt("CacheTime"));
				template.setVariables(StringTools.ifNull(rs.getString(
						"VariableDefine")));
				// SubmitTarget, appName and RoleId are not passed through StringTools.ifNull, so a
				// SQL NULL reaches the template as null.
				template.setSubmitTarget(rs.getString("SubmitTarget"));
				template.setAppName(rs.getString("appName"));
				template.setRoleId(rs.getString("RoleId"));
				template.setIsNeedLogin(rs.getInt("isNeedLogin"));
				template.setPosition(rs.getInt("ItemTypePosition"));
			}
		} catch (Exception ex) {
			template = null;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return template;
	}

	/**
	 * 获得拼接出ITEM的SQL语句
	 *
	 * @param arr   一行代码物理描述，信息顺序依次为 所在表，所在表名称，
	 *              表别称，字段物理名称
	 * @param alias
	 * @return
	 */
	protected String getSqlOfArr(String[] arr, String alias) {
		// arr must hold at least four entries: table, table display name, alias prefix and field
		// column. For arr {T, N, p, F} and alias p.x, the query selects concat('p.', alias), ID,
		// 'N' and F from T where concat('p.', ALIAS)='p.x'. Fewer entries or a null arr give null.
		if (arr != null && arr.length > 3) {
			return "select  concat('" + arr[2] +
					".', alias) as AssisAlias ,ID,'" + arr[1] +
					"' as itemtable,"
					+ arr[3] + " from " + arr[0] + " where concat('" + arr[2] +
					".' , ALIAS)='" + quoteLiteral(alias) + "'";
		}
		return null;
	}

	/**
	 * Doubles backslashes as well as single quotes, since MySQL string literals treat a backslash
	 * as an escape by default, so O'B\c becomes O''B\\c; null stays null.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	protected String getListFieldSql(int listId) {
		// The left join keeps list items that have no matching userTableField_sys row and gives
		// them null field columns; ListFieldId breaks ties in displayorder.
		return "select a.*,b.codeitem, b.FieldType,b.IsSystemField from " +
				"ListItemDefine_sys a " +
				"left join userTableField_sys b on a.field_id=b.id " +
				"where a.List_Id=" +
				listId + " order by a.displayorder,a.ListFieldId";
	}

	protected String getListFieldLinkSql(int listId, int listFieldId) {
		return "select a.*, b.FieldType from ListLinkItem_sys a " +
				"left join userTableField_sys b on a.field_id=b.id " +
				"where a.List_Id=" + listId + " and a.ListFieldId=" +
				listFieldId;
	}

	/**
	 * Looks a list up by its own ID; with no template join, the query adds a constant -1 as
	 * Temp_Id so _makeListObject can read that column in both cases.
	 */
	public ListObject makeListObject1(int listId) throws Exception {
		String sql =
				"select a.*,-1 as Temp_Id from QueryListDefine_sys a where a.ID="
						+ listId;
		return _makeListObject(sql);
	}

	/**
	 * Looks the list up through ListTemplate_sys by template id; if several lists are linked,
	 * _makeListObject keeps whichever row comes first.
	 */
	public ListObject makeListObject(int temp_Id) throws Exception {
		String sql = "select a.*,b.Temp_Id from QueryListDefine_sys a,ListTemplate_sys b " +
				"where a.ID=b.ListID and b.Temp_Id=" + temp_Id;
		return _makeListObject(sql);
	}

	private ListObject _makeListObject(String sql) throws Exception {
		ListObject listObject = null;
		Statement statement = null;
		ResultSet rs = null;
		int pageSize = 0;
		int isShowTitleName = 0;

		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			if (rs.next()) {
				listObject = ListObject.getInstance();
				listObject.setId(rs.getInt("Id"));
				listObject.setTemp_Id(rs.getInt("Temp_ID"));
				listObject.setListName(rs.getString("ListName"));
				listObject.setListStyle(rs.getInt("Style"),
						rs.getInt("PaginationId"));
				listObject.setAttachHtml(StringTools.ifNull(rs.getString(
						"AttachHtml")));
				listObject.setStyleSheet(
						StringTools.ifNull(rs.getString("StyleSheet")));
				listObject.setOrderFields(
						StringTools.ifNull(rs.getString("SortFields")));
				listObject.setMemo(StringTools.ifNull(rs.getString("Memo")));
				// Each wasNull must directly follow its getInt. PageSize and IsShowTitleName are
				// applied only when they are non-null and above zero, so a 0 or NULL leaves the
				// ListObject's own value in place.
				pageSize = rs.getInt("PageSize");
				if (!rs.wasNull()) {
					if (pageSize > 0) {
						listObject.setPageSize(pageSize);
					}
				}
				isShowTitleName = rs.getInt("IsShowTitleName");
				if (!rs.wasNull()) {
					if (isShowTitleName > 0) {
						listObject.setIsShowTitleName(isShowTitleName);
					}
				}
				listObject.setShowSequence(rs.getInt("IsShowSequence"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return listObject;
	}

	/**
	 * Maps a column type name to a numeric code by testing Tools predicates in order, returning -1
	 * when none match; character and CLOB types share code 2 here.
	 */
	protected int getFieldType(String fieldType) {
		int _fieldType = -1;
		if (Tools.isCharacter(fieldType) || Tools.isClob(fieldType)) {
			_fieldType = 2;
		} else if (Tools.isNumber(fieldType)) {
			_fieldType = 1;
		} else if (Tools.isBlob(fieldType)) {
			_fieldType = 64;
		} else if (Tools.isLongDate(fieldType)) {
			_fieldType = 128;
		} else if (Tools.isDate(fieldType)) {
			_fieldType = 8;
		} else if (Tools.isFloat(fieldType)) {
			_fieldType = 256;
		}
		return _fieldType;
	}

	public I_HtmlUnit getHtmlUnit(int id) {
		I_HtmlUnit hu = null;
		Statement smt = null;
		ResultSet rs = null;
		String sql =
				"Select Type,UnitName, Content,IndexArea,State from HtmlUnit_sys where Id="
						+ id;
		int type = -1;
		int state = 0;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				type = rs.getInt("type");
				state = rs.getInt("State");
				// Types 1 and 3 build a data list unit with content and index area, type 2 a
				// pagination unit with the index area only, and types 4 and 5 an item unit with
				// content only; any other type returns null. Content is loaded only when State is
				// 1; otherwise setContent gets nulls.
				switch (type) {
				case 1:
				case 3:
					hu = new DataListHtmlUnit();
					hu.setId(id);
					hu.setType(type);
					hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
					if (state == 1) {
						hu.setContent(StringTools.ifNull(rs.getString(
								"Content")), rs.
								getString("IndexArea"), state);
					} else {
						hu.setContent(null, null, state);
					}
					break;
				case 2: //分页盘条
					hu = new PaginationHtmlUnit();
					hu.setId(id);
					hu.setType(type);
					hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
					if (state == 1) {
						hu.setContent(null, rs.getString("IndexArea"), state);
					} else {
						hu.setContent(null, null, state);
					}
					break;
				case 4:
				case 5:
					hu = new ItemHtmlUnit();
					hu.setId(id);
					hu.setType(type);
					hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
					if (state == 1) {
						hu.setContent(StringTools.ifNull(rs.getString(
								"Content")), null, state);
					} else {
						hu.setContent(null, null, state);
					}
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return hu;
	}

	/**
	 * A CLOB column is read directly as a string through the driver.
	 */
	protected String getStringFromClobField(ResultSet rs, String fieldName) throws Exception {
		return rs.getString(fieldName);
	}

	/**
	 * Returns null when no compile row exists; unlike the other loaders, SQL errors propagate to
	 * the caller.
	 */
	public String getTemplateFieldPermission(int temp_Id) throws Exception {
		Statement smt = null;
		ResultSet rs = null;
		String permission = null;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(
					"Select Permission from TemplateCompile_sys where Temp_Id=" +
							temp_Id);
			if (rs.next()) {
				permission = rs.getString("Permission");
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}
}
