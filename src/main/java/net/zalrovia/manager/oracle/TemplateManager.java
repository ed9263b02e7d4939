/*
 * Supplies the Oracle-specific SQL text and JDBC routines for the template, template-class and
 * HTML-unit tables, which the parent manager's shared logic calls through the overridden hooks.
 * Rows holding LOBs are written in two steps: the scalar columns are written with empty_blob()
 * placeholders, then the row is reselected through an updatable, scroll-sensitive Statement so
 * Tools.saveOracleBlob can fill each LOB column. Every method works on the inherited conn, and
 * every blob save receives the shared oraConnState. New ids come from SequenceManager when it
 * returns a positive value, and from max+1 otherwise. addHtmlUnit and modifyHtmlUnit run their own
 * transaction and restore auto-commit; the import methods run inside whatever transaction the
 * caller holds.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TemplateManager extends net.zalrovia.manager.TemplateManager
{
	/**
	 * Read once, when the class loads, and passed to each Tools.saveOracleBlob call, so
	 * configuration changes made later are not seen here.
	 */
	private static int oraConnState = Configuration.getInstance()
			.getDataBaseConnType();

	@Override
	protected String getChildHierarchySql(int id)
	{
		// Returns up to two rows: the node's own hierarchy, and the largest hierarchy among its
		// direct children, meaning rows whose hierarchy starts with the node's and is exactly
		// three characters longer. For node "001" with children "001001" and "001002" the second
		// row is "001002"; with no children, max yields null. The constant 0 column keeps both
		// selects the same shape for the union.
		return new StringBuilder(
				"select hierarchy, 0 from templateClassDefine_sys where Id=")
				.append(id)
				.append(" union ")
				.append("select max(a.hierarchy), 0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id=")
				.append(id)
				.append(
						" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3")
				.toString();
	}

	@Override
	protected String getChildHierarchySql1()
	{
		// Top-level classes have three-character hierarchies; this returns the highest one, or
		// null on an empty table.
		return "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
	}

	@Override
	protected String getAddTemplateClassSql()
	{
		// The sequence is advanced each time this SQL is built, so a value is consumed even if the
		// statement is never executed.
		int seq = new SequenceManager("tclass", conn).getNextSequence();
		String id = null;
		// Wrapping the sequence value in NVL(max(seq),seq) makes the select a single-row aggregate,
		// so the insert adds one row with Id seq however many rows the table holds, none included;
		// seq 42 gives "NVL(max(42),42)" and Id 42. Without a sequence, NVL(max(Id),0)+1 gives 1
		// on an empty table.
		if (seq > 0)
			id = new StringBuilder("NVL(max(").append(seq).append("),").append(seq).append(")").toString();
		else
			id = "NVL(max(Id),0)+1"; // oracle
		String sql = new StringBuilder(
				" insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select ")
				.append(id).append(
						",?,?,?  from templateClassDefine_sys").toString();
		// Resolves the current request through Spring's thread-bound holder, so this must run on a
		// thread that is serving a web request.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
				.getRequestAttributes()).getRequest();
		HttpSession session = request.getSession();
		String appId = (String) session.getAttribute("appId");
		// The literal string "null" counts as no app id. The value is inlined as a quoted literal
		// with its quotes doubled, and the three placeholders keep the order parentId, name,
		// hierarchy.
		if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
			sql = new StringBuilder(
					" insert into templateClassDefine_sys(Id ,parentId,name,hierarchy,appId) select ")
					.append(id).append(",?,?,?,'").append(StringUtils.replace(appId, "'", "''")).append(
							"'  from templateClassDefine_sys").toString();
		}
		return sql;
	}

	@Override
	protected String getNextTemplateActionSql(int temp_Id)
	{
		// Action ids are numbered per template: max+1 within one Temp_Id, starting at 1 when the
		// template has no actions.
		return new StringBuilder(
				"select NVL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id=")
				.append(temp_Id).toString();
	}

	@Override
	protected String getUpdateTemplateClassSql(String len, String oldHierarchy)
	{
		// First step of moving a class: prefixes '$' onto every row whose first len characters
		// equal oldHierarchy, which is the node and its whole subtree. With len "3" and old "002",
		// rows "002" and "002001" become "$002" and "$002001". len must parse as an int after
		// trimming, or NumberFormatException is thrown.
		return new StringBuilder(
				"update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,")
				.append(Integer.parseInt(len.trim())).append(") in('")
				.append(StringUtils.replace(oldHierarchy, "'", "''")).append("')")
				.toString();
	}

	@Override
	protected String getOrderOneTemplateClass(String resHierarchy,
			String newHierarchy)
	{
		// Second step, run after the marking update: rows starting with "$"+resHierarchy get
		// newHierarchy plus whatever follows the marker and the old prefix. With res "002" and new
		// "005", the match is substr(h,1,4)="$002", and "$002001" becomes "005" plus substr(h,5),
		// giving "005001". The marker lets these rows be told apart from any rows that already
		// carry the new prefix.
		return new StringBuilder(
				"update templateClassDefine_sys set hierarchy=concat('")
				.append(StringUtils.replace(newHierarchy, "'", "''")).append("',substr(hierarchy,").append(
						resHierarchy.length() + 2).append("))").append(
						" where substr(hierarchy,0,").append(
						resHierarchy.length() + 1).append(")='").append("$")
				.append(StringUtils.replace(resHierarchy, "'", "''")).append("'").toString();

	}

	@Override
	protected String getAddTemplateSql()
	{
		int seq = new SequenceManager("template", conn).getNextSequence();
		String id = null;
		// Same single-row aggregate as for template classes: "NVL(max(seq),seq)" or NVL(max(Temp_Id),0)+1
		// keeps the insert ... select from adding one row per existing template.
		if (seq > 0)
			id = new StringBuilder("NVL(max(").append(seq).append("),").append(seq).append(")").toString();
		else
			id = "NVL(max(Temp_Id),0)+1"; // oracle
		// Fourteen placeholders follow the id, in column order from Class_Id to BindingMode.
		return new StringBuilder(
				"insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode) select ")
				.append(id).append(
						",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys")
				.toString();
	}

	protected String getComponentDefine(ResultSet rs) throws Exception
	{
		// Reads with Tools' default decoding; unlike getStringFromBlob, no configured encoding is
		// passed.
		return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
	}

	/**
	 * Inserts one unit with empty LOBs, then reselects the row and writes Content and IndexArea
	 * into it. With isKeepId the unit's own id is reused; otherwise a new id is drawn. A classId
	 * of zero or less falls back to the unit's own class id. Nothing is committed here, and
	 * exceptions propagate to the caller.
	 */
	@Override
	protected void importNewHtmlUnit(HtmlUnit unit, int classId,
			boolean isKeepId) throws Exception
	{

		String sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource)"
				+ " values(?,?,?,?,empty_blob(),empty_blob(),?,?,?,?)";
		ResultSet rs = null;
		int id = -1;
		PreparedStatement ps = null;
		Statement smt = null;
		int i = 1;
		try {
			if (isKeepId) {
				id = unit.getId();
			} else {
				int seq = new SequenceManager("htmlunit", conn).getNextSequence();
				String uid = null;
				if (seq > 0)
					uid = new StringBuilder("NVL(max(").append(seq).append("),").append(seq).append(")")
							.toString();
				else
					uid = "Nvl(max(Id),0)+1";
				String sqlMaxId = new StringBuilder("select ").append(uid).append(
						" as Id from HtmlUnit_sys").toString();
				ps = conn.prepareStatement(sqlMaxId);
				rs = ps.executeQuery();
				if (rs.next())
					id = rs.getInt("Id");
				// Guards the case where the id query returns no row, which would leave id at -1.
				if (id == -1) {
					throw new Exception("返回最大ID出错");
				}
				ConnectionManager.close(ps);
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(i++, id);
			if (classId <= 0)
				ps.setInt(i++, unit.getClassId());
			else
				ps.setInt(i++, classId);
			ps.setString(i++, unit.getUnitName());
			ps.setInt(i++, unit.getType());
			ps.setInt(i++, unit.getTokenNumber());
			ps.setString(i++, unit.getDescription());
			ps.setInt(i++, unit.getState());
			// i has reached 8; ImportSource is derived from the unit's incoming id, not from the
			// id being inserted.
			ps.setString(i, getImportSource(unit.getId()));
			ps.execute();

			// The reselect must follow the insert, because the empty LOBs exist only after it. The
			// cursor must be updatable, because Tools.saveOracleBlob writes through this result
			// set.
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			rs = smt
					.executeQuery("select Content,IndexArea from HtmlUnit_sys where Id="
							+ id);
			// If the row is not found, the LOBs stay empty and no error is raised.
			if (rs.next()) {
				Tools
						.saveOracleBlob(rs, "Content", unit.getContent(),
								oraConnState);
				Tools.saveOracleBlob(rs, "IndexArea", unit.getIndexArea(),
						oraConnState);
			}
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * Maps the columns that getHtmlUnitSql lists. IndexArea and TokenNumber are left unset;
	 * getHtmlUnitFromResultSet0 reads them too.
	 */
	@Override
	protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception
	{
		HtmlUnit hu = new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setType(rs.getInt("Type"));
		hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}

	@Override
	protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception
	{
		HtmlUnit hu = new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setType(rs.getInt("Type"));
		hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
		hu.setIndexArea(Tools.readFromBlob(rs.getBlob("IndexArea")));
		hu.setTokenNumber(rs.getInt("TokenNumber"));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}

	@Override
	protected String getHtmlUnitSql(int startPos, int pageSize, String name,
			int classId, int type, int id)
	{
		// Pages with nested rownum: the inner query orders by Id, the middle one numbers the rows,
		// and the outer one keeps startPos < row_Num <= startPos+pageSize. startPos 20 with
		// pageSize 10 gives rows 21 to 30.
		StringBuffer sb = new StringBuffer();
		sb
				.append("select * from (select rownum as row_Num,x.* from (select a.Id,a.UnitName,a.Class_Id,a.Type,a.Content,a.Description,a.State from HtmlUnit_sys a");
		// A classId of -1 switches the filter to Type, which is compared as a quoted value.
		if (classId != -1)
			sb.append(" where a.Class_Id=").append(classId);
		else
			sb.append(" where a.Type='").append(type).append("'");

		// When an id is given, the name filter is ignored; otherwise a non-blank name adds a
		// substring match with its quotes doubled.
		if (id != -1)
			sb.append(" and a.Id=").append(id);
		else {
			if (!StringTools.isBlankStr(name))
				sb.append(" and a.UnitName like'%").append(StringUtils.replace(name, "'", "''")).append("%'");
		}
		sb.append(" order by a.Id) x ) x where row_Num>").append(startPos)
				.append(" and row_Num<=").append(startPos + pageSize);
		return sb.toString();
	}

	/**
	 * Adds a unit in its own transaction and returns 0 on success or -1 after a rollback; the
	 * finally block restores auto-commit even on the early return. Unlike importNewHtmlUnit, it
	 * writes no IndexArea, TokenNumber or ImportSource.
	 */
	@Override
	public int addHtmlUnit(HtmlUnit unit)
	{
		int stateCode = 0;
		int seq = new SequenceManager("htmlunit", conn).getNextSequence();
		String uid = null;
		if (seq > 0)
			uid = new StringBuilder("NVL(max(").append(seq).append("),").append(seq).append(")").toString();
		else
			uid = "Nvl(max(Id),0)+1";
		String sql = "Insert into HtmlUnit_sys(Id,UnitName,Class_Id,Type,Content,Description,State)"
				+ " values(?,?,?,?,empty_blob(),?,?)";
		String sqlMaxId = new StringBuilder("select ").append(uid).append(
				" as Id from HtmlUnit_sys").toString();
		ResultSet rs = null;
		int id = -1;
		PreparedStatement ps = null;
		Statement smt = null;
		try {
			// Auto-commit stays off until finally, so the id query, the insert and the blob write
			// commit together.
			ConnectionManager.setAutoCommit(this.conn, false);
			ps = conn.prepareStatement(sqlMaxId);
			rs = ps.executeQuery();
			if (rs.next())
				id = rs.getInt("Id");
			if (id == -1) {
				throw new Exception("返回最大ID出错");
			}

			ConnectionManager.close(ps);
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			ps.setString(2, unit.getUnitName());
			ps.setInt(3, unit.getClassId());
			ps.setInt(4, unit.getType());
			ps.setString(5, unit.getDescription());
			ps.setInt(6, unit.getState());
			ps.execute();

			// The blob write has to reselect the row inserted just above, in the same transaction,
			// to reach its empty Content locator.
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			rs = smt
					.executeQuery("select Content from HtmlUnit_sys where Id="
							+ id);
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "Content", unit.getContent(),
						oraConnState);
			}
			ConnectionManager.commit(this.conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(this.conn);
			stateCode = -1;
			ex.printStackTrace();
			return stateCode;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
			ConnectionManager.setAutoCommit(this.conn, true);
		}
		return stateCode;
	}

	@Override
	public int modifyHtmlUnit(HtmlUnit unit)
	{
		int stateCode = 0;
		// "for update" locks the row until commit or rollback.
		String sql = new StringBuilder(
				"select UnitName,Type,Class_Id,Content,Description,State from HtmlUnit_sys where Id=")
				.append(unit.getId()).append(" for update").toString();
		String sql0 = new StringBuilder(
				"update HtmlUnit_sys set Content=empty_blob() where Id=")
				.append(unit.getId()).toString();

		Statement smt = null;
		ResultSet rs = null;
		try {
			ConnectionManager.setAutoCommit(this.conn, false);
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			// Content is reset to an empty LOB before the locking select, so the locator that
			// select returns is a fresh one for saveOracleBlob to fill.
			smt.execute(sql0);
			rs = smt.executeQuery(sql);
			// If no row has this id, nothing changes and the method still returns 0.
			if (rs.next()) {
				rs.updateString("UnitName", unit.getUnitName());
				rs.updateInt("Class_Id", unit.getClassId());
				rs.updateInt("Type", unit.getType());
				Tools.saveOracleBlob(rs, "Content", unit.getContent(),
						oraConnState);
				rs.updateString("Description", unit.getDescription());
				rs.updateInt("State", unit.getState());
				// The scalar updates and the blob write are applied to the row together by
				// updateRow, inside the transaction committed below.
				rs.updateRow();
			}
			ConnectionManager.commit(this.conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(this.conn);
			stateCode = -1;
			ex.printStackTrace();
			return stateCode;
		} finally {
			ConnectionManager.close(smt);
			ConnectionManager.setAutoCommit(this.conn, true);
		}
		return stateCode;
	}

	/**
	 * Decodes with the configured save encoding.
	 */
	@Override
	protected String getStringFromBlob(ResultSet rs, String fieldName)
			throws Exception
	{
		return Tools.readFromBlob(rs.getBlob(fieldName), Configuration
				.getInstance().getSaveEncoding());
	}

	/**
	 * Text fields are also stored as LOBs here, so this reads them exactly as getStringFromBlob
	 * does.
	 */
	@Override
	protected String getStringFromText(ResultSet rs, String fieldName)
			throws Exception
	{
		return Tools.readFromBlob(rs.getBlob(fieldName), Configuration
				.getInstance().getSaveEncoding());
	}

	/**
	 * Writes a template either as an update or as an insert. Both statements end with Temp_Id (the
	 * WHERE key, or the last column), so the same 18 bindings serve both. The five LOB columns are
	 * emptied, then filled through a reselect by Temp_Id. Exceptions are rethrown and nothing is
	 * committed.
	 */
	@Override
	protected void doImportTemplate(Template template,
			boolean isModify) throws Exception
	{
		String sql = null;
		if (isModify)
			sql = "Update TemplateDefine_sys set Class_Id=?,TemplateName=?,AccessMethod=?,HtmlContent=EMPTY_BLOB(),DataRetrRule=EMPTY_BLOB(),"
					+ "ComponentDefine=EMPTY_BLOB(),VariableDefine=?,InputParameter=?,CacheTime=?,AccessCondition=?,Status=?,"
					+ "AddDataRetrRule=EMPTY_BLOB(),IsEntrance=?,SubmitTarget=?,Formular=?,ItemTypePosition=?,CompileContent=EMPTY_BLOB(),"
					+ "RoleId=?,RowRight=?,AppName=?,IsNeedLogin=?,BindingMode=?" + " where Temp_Id=?";
		else
			sql = "Insert into TemplateDefine_sys (Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,"
					+ "ComponentDefine,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,AddDataRetrRule,IsEntrance,"
					+ "SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,Temp_Id)"
					+ " values(?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?,?,EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,?,?)";
		PreparedStatement ps = null;
		Statement smt = null;
		try {
			ps = conn.prepareStatement(sql);
			int i = 1;
			ps.setInt(i++, template.getClass_Id());
			ps.setString(i++, template.getTemplateName());
			ps.setString(i++, template.getAccessMethod());
			ps.setString(i++, StringTools.ifNull(template.getVariableDefine()));
			ps.setString(i++, StringTools.ifNull(template.getInputParameter()));
			ps.setInt(i++, template.getCacheTime());
			ps.setString(i++, StringTools.ifNull(template.getAccessCondition()));
			ps.setInt(i++, template.getStatus());
			// This slot is IsEntrance, which receives the template's mobile flag as 1 or 0.
			ps.setInt(i++, template.isMobileTemplate() ? 1 : 0);
			ps.setString(i++, StringTools.ifNull(template.getSubmitTarget()));
			ps.setString(i++, StringTools.ifNull(template.getFormular()));
			ps.setInt(i++, template.getItemTypePosition());
			ps.setString(i++, StringTools.ifNull(template.getRoleId()));
			ps.setString(i++, StringTools.ifNull(template.getRowRight()));
			ps.setString(i++, StringTools.ifNull(template.getAppName()));
			ps.setInt(i++, template.getIsNeedLogin());
			ps.setInt(i++, template.isDataBinding() ? 1 : 0);
			ps.setInt(i, template.getTemp_Id());
			ps.execute();
			smt = conn.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = smt
					.executeQuery("select HtmlContent,DataRetrRule,ComponentDefine,AddDataRetrRule,CompileContent from TemplateDefine_sys where Temp_Id="
							+ template.getTemp_Id());

			// The reselect relies on Temp_Id having been written or matched by the statement
			// above; with no row, the LOBs stay empty.
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "HtmlContent", template
						.getHtmlContent(), oraConnState);
				Tools.saveOracleBlob(rs, "DataRetrRule", template
						.getDataRetrRule(), oraConnState);
				Tools.saveOracleBlob(rs, "ComponentDefine", template
						.getComponentDefine(), oraConnState);
				Tools.saveOracleBlob(rs, "AddDataRetrRule", template
						.getAddDataRetrRule(), oraConnState);
				Tools.saveOracleBlob(rs, "CompileContent", template
						.getCompileContent(), oraConnState);

			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * type 0 inserts and type 1 updates; any other type returns 1 without touching the database.
	 * Errors return -1, success returns 0, and no commit or rollback is done here.
	 */
	@Override
	public int importHtmlUnit(HtmlUnit unit, int type)
	{
		PreparedStatement ps = null;
		Statement smt = null;
		int stateCode = 0;
		try {
			String sql = null;
			if (type == 0)
				sql = "Insert into HtmlUnit_sys(Class_Id ,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,Id)"
						+ " values(?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?)";
			else if (type == 1)
				sql = "Update HtmlUnit_sys set Class_Id=? ,UnitName=?,Type=?,Content=EMPTY_BLOB(),IndexArea=EMPTY_BLOB(),TokenNumber=?,"
						+ "Description=?,State=? where Id=?";
			else
				return 1;
			// Both statements end with Id, so the same seven bindings serve the insert and the
			// update.
			ps = conn.prepareStatement(sql);
			ps.setInt(1, unit.getClassId());
			ps.setString(2, unit.getUnitName());
			// Type is bound as a string, matching the quoted comparison used in getHtmlUnitSql.
			ps.setString(3, String.valueOf(unit.getType()));
			ps.setInt(4, unit.getTokenNumber());
			ps.setString(5, StringTools.ifNull(unit.getDescription()));
			ps.setInt(6, unit.getState());
			ps.setInt(7, unit.getId());
			ps.execute();
			smt = conn.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// Content and IndexArea are filled only if a row with this id exists after the insert
			// or update.
			ResultSet rs = smt
					.executeQuery("select Content,IndexArea from HtmlUnit_sys where Id="
							+ unit.getId());
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "Content", unit.getContent(),
						oraConnState);
				Tools.saveOracleBlob(rs, "IndexArea", unit.getIndexArea(),
						oraConnState);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
			return stateCode;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
}
