/*
 * Oracle-specific storage for template definitions, reading and writing rows of
 * TemplateDefine_sys, TemplateFieldDefine_sys, TemplateCompile_sys and HtmlUnit_sys through the
 * inherited connection field conn. Large columns are written in three steps: reset them with
 * EMPTY_BLOB() or EMPTY_CLOB(), select the row FOR UPDATE through a scrollable, updatable
 * statement, then fill the locator with Tools and call updateRow. Several methods turn auto-commit
 * off, then commit or roll back, and restore auto-commit in finally, so any work already pending
 * on conn is committed or rolled back with theirs. Field rows arrive as CRLF-separated lines of
 * comma-separated values that are bound by position into prepared statements.
 */
package net.zalrovia.templatedefine.manager.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.compile.I_HtmlUnitScan;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.ExecuteTemplateParser;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.MixedEditTemplateParser;
import net.zalrovia.templatedefine.eo.QueryTemplateParser;
import net.zalrovia.templatedefine.eo.StatisTemplateParser;
import net.zalrovia.templatedefine.eo.ViewTemplateParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 模板定义管理器类
 */
public class TemplateDefineManager extends net.zalrovia.templatedefine.manager.TemplateDefineManager {

	/**
	 * Connection type from configuration, read once at class load and passed to the Tools BLOB and
	 * CLOB save calls in this class.
	 */
	private static int oraConnState = Configuration.getInstance().getDataBaseConnType();
	
	/**
	 * Replaces one template's HtmlContent BLOB with htmlContent. Nothing is committed here, so the
	 * write lasts only under the connection's current auto-commit setting or a later commit. If no
	 * row has this Temp_Id, nothing is written and no error is raised.
	 */
	public void savePageTemplate(int temp_Id, String htmlContent) throws Exception {
		
		Statement smt = null;
		ResultSet rs = null;		
		
		String selectSql = new StringBuilder("select HtmlContent from TemplateDefine_sys where Temp_Id=").append(temp_Id)
			.append(" for update").toString();
		String resetSql = new StringBuilder("update TemplateDefine_sys set HtmlContent=EMPTY_BLOB() where Temp_Id=").append(temp_Id).toString();
		
		try {
			// The result set must be scrollable and updatable, otherwise rs.updateRow below would
			// fail.
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			// The reset runs before the select, so the locator read below points at a fresh empty
			// BLOB rather than at the old content.
			smt.execute(resetSql);
			rs = smt.executeQuery(selectSql);
			if (rs.next()) {
				Tools.saveOracleBlob(rs,1,htmlContent,oraConnState);
				rs.updateRow();
			}			
		
			rs.close();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
	}

	/**
	 * Loads one TemplateDefine_sys row, creates the parser subclass chosen by the first character
	 * of AccessMethod, and copies the row's columns into it. Exceptions are printed and swallowed,
	 * so callers get null both when the row is missing and when the query fails.
	 */
	public A_TemplateParser makeTemplateParser(int temp_Id) {
		A_TemplateParser parser = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		
		char accessmethod = ' ';
		
		try {
			smt = conn.createStatement();
			sql = new StringBuilder("select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,")
				.append("InputParameter,AccessCondition,AddDataRetrRule,isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin,BindingMode ")
				.append("from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
			rs = smt.executeQuery(sql);
	
			if (rs.next()) {
				// Only the first character counts: any value starting with 'e' selects
				// EditTemplateParser. A null or empty AccessMethod throws here and ends in the
				// catch.
				accessmethod = rs.getString("accessmethod").charAt(0);
				
				if ('q' == accessmethod) {
					parser = new QueryTemplateParser();
				} else if ('e' == accessmethod) {
					parser = new EditTemplateParser();
				} else if ('v' == accessmethod) {
					parser = new ViewTemplateParser();
	
				} else if ('s' == accessmethod) {
					parser = new StatisTemplateParser();
	
				} else if ('f' == accessmethod) {
					parser = new FrameTemplateParser();
				} else if ('m' == accessmethod) {
					parser = new MixedEditTemplateParser();
				} else if ('r' == accessmethod) {
					parser = new ExecuteTemplateParser();
				}
								
				// A letter matching none of the seven branches leaves parser null, so this call
				// throws and the method returns null through the catch.
				parser.setTemp_Id(rs.getInt("Temp_Id"));
				// HtmlContent, ComponentDefine, InputParameter and VariableDefine pass through
				// StringTools.ifNull. The retrieval rules and the remaining string columns are set
				// exactly as read.
				parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
				parser.setTemplateName(rs.getString("TemplateName"));
				parser.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));				
				parser.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));
				parser.setAccessMethod(rs.getString("AccessMethod"));				
				parser.setComponentDefine(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("ComponentDefine"))));				
				parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));				
				parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));				
				parser.setAccessCondition(rs.getString("AccessCondition"));				
								
				// The isEntrance column feeds setMobileTemplate, not a setter of the same name.
				parser.setMobileTemplate(rs.getInt("isEntrance"));
				parser.setSubmitTarget(rs.getString("SubmitTarget"));
				parser.setFormular(rs.getString("Formular"));
				parser.setAppName(rs.getString("appName"));
				parser.setRoleId(rs.getString("RoleId"));
				parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
				
				// BindingMode 1 turns data binding on. Any other value, including SQL NULL (which
				// getInt reads as 0), turns it off.
				parser.setDataBinding(rs.getInt("BindingMode") == 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return parser;
	}

	/**
	 * Inserts one TemplateFieldDefine_sys row for each CRLF-separated line of addString. The new
	 * Id is computed inside the INSERT as this template's largest Id plus one, so a template with
	 * no rows starts at 1 and each insert in the loop sees the row added before it. Failures are
	 * rethrown as a plain Exception that carries only the message; rows already inserted are left
	 * to the connection's transaction state.
	 */
	protected void addAction(Connection conn, String addString, int temp_Id) throws Exception {
		String sql = null;
		PreparedStatement stmt = null;
		int j = 0;
		String[] addArrValue = addString.split("\r\n");
		try {
			sql = new StringBuilder("insert into TemplateFieldDefine_sys ")
					.append("(Id,FieldAlias,DisChinaName,Field_Id, FormCtrlName, FormCtrlType, Operator, DisplayStyle,")
					.append("UseMethod, AssisAlias, IsMustInput, IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell) ")
					.append("select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ")
					.append("from TemplateFieldDefine_sys where temp_Id=")
			.append(temp_Id)
			.toString();
	
			stmt = conn.prepareStatement(sql);
	
			for (int i = 0; i < addArrValue.length; i++) {
				// The limit of 17 keeps commas inside the last field. Because j is incremented
				// before each read, parts[0] is skipped and values come from parts[1] onward. The
				// remainder, parts[16], goes to PrintCell.
				String[] parts = addArrValue[i].split(",", 17);
				j = 0;
	
				j++;stmt.setString(1, parts[j]);
				j++;stmt.setString(2, parts[j]);
				// Field_Id must be numeric: an empty value throws NumberFormatException, whereas
				// the four optional integer columns below default to 0.
				j++;stmt.setInt(3, Integer.parseInt(parts[j]));
				j++;stmt.setString(4, parts[j]);
				j++;stmt.setString(5, parts[j]);
				j++;stmt.setString(6, parts[j]);
				j++;stmt.setString(7, parts[j]);
				j++;stmt.setString(8, parts[j]);
				j++;stmt.setString(9, parts[j]);
				j++;
				// An empty IsMustInput becomes 0. The same default applies to IsParameter,
				// Add_Field_Id and IsCodeItem at parameters 11, 14 and 15.
				if( parts[j].equalsIgnoreCase("")) 
				{
					stmt.setInt(10, 0);
				}else
				{
					stmt.setInt(10, Integer.parseInt(parts[j]));
				}
	
				j++;
				if( parts[j].equalsIgnoreCase(""))
				{
					stmt.setInt(11, 0);
				}else
				{
					stmt.setInt(11, Integer.parseInt(parts[j]));
				}
	
				j++;stmt.setString(12, parts[j]);
				j++;stmt.setString(13, parts[j]);
	
				j++;
				if( parts[j].equalsIgnoreCase("") )
				{
					stmt.setInt(14, 0);
				}else
				{
					stmt.setInt(14, Integer.parseInt(parts[j]));
				}
	
				j++;
				if( parts[j].equalsIgnoreCase("") )
				{
					stmt.setInt(15, 0);
				}else
				{
					stmt.setInt(15, Integer.parseInt(parts[j]));
				}
	
				// Temp_Id comes from the argument, not from the line, so each line supplies 16
				// used values after the ignored first one.
				stmt.setInt(16, temp_Id);
	
				j++; stmt.setString(17, parts[j]);
					
				stmt.execute();
			}
		} catch (Exception ex) {
			// Rewrapping keeps only the message and drops the original exception type and stack
			// trace.
			throw new Exception(ex.getMessage());
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Updates TemplateFieldDefine_sys rows from CRLF-separated lines laid out like addAction's.
	 * The difference is that parts[0] is now the row Id for the WHERE clause, and parts[16] fills
	 * PrintCell as parameter 16. The Temp_Id condition stops a line from changing another
	 * template's row with the same Id. A line whose Id matches nothing updates zero rows without
	 * error.
	 */
	protected void updateAction(Connection conn, String updateString, int temp_Id) throws Exception {
		String sql = null;
		String[] updateArrValue = updateString.split("\r\n");
		PreparedStatement stmt = null;
		int j = 0;
		
		try {
			sql = new StringBuilder("update TemplateFieldDefine_sys ")
			.append("set FieldAlias=?,DisChinaName=?,Field_Id=?,FormCtrlName=?,FormCtrlType=?,Operator=?,")
			.append("DisplayStyle=?,UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,Example=?,")
			.append("Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? ")
			.append("where Id=? and Temp_Id = ")
			.append(temp_Id)
			.toString();
	
			stmt = conn.prepareStatement(sql);
	
			for (int i = 0; i < updateArrValue.length; i++) {
				String[] parts = updateArrValue[i].split(",", 17);
				
				j = 0;
	
				j++;stmt.setString(1, parts[j]);
				j++;stmt.setString(2, parts[j]);
				j++;stmt.setInt(3, Integer.parseInt(parts[j]));
				j++;stmt.setString(4, parts[j]);
				j++;stmt.setString(5, parts[j]);
				j++;stmt.setString(6, parts[j]);
				j++;stmt.setString(7, parts[j]);
				j++;stmt.setString(8, parts[j]);
				j++;stmt.setString(9, parts[j]);
				j++;
				if( "".equalsIgnoreCase(parts[j]) )
				{
					stmt.setInt(10, 0);
				}else
				{
					stmt.setInt(10, Integer.parseInt(parts[j]));
				}
				
				j++;
				if( "".equalsIgnoreCase(parts[j]) )
				{
					stmt.setInt(11, 0);
				}else
				{
					stmt.setInt(11, Integer.parseInt(parts[j]));
				}
	
				j++;stmt.setString(12, parts[j]);
				j++;stmt.setString(13, parts[j]);
	
				j++;
				if( parts[j].equalsIgnoreCase("") )
				{
					stmt.setInt(14, 0);
				}else
				{
					stmt.setInt(14, Integer.parseInt(parts[j]));
				}
	
				j++;
				if( parts[j].equalsIgnoreCase("") )
				{
					stmt.setInt(15, 0);
				}else
				{
					stmt.setInt(15, Integer.parseInt(parts[j]));
				}
				
				j++; stmt.setString(16, parts[j]);
				
				// The row key is parsed from the first value, which addAction ignores. For
				// example, a line starting "42," updates Id 42 of this template.
				stmt.setInt(17, Integer.parseInt(parts[0]));
	
				stmt.execute();
			}
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Deletes this template's field rows whose Ids are listed one per CRLF-separated line. Each
	 * line must parse as an integer. An empty deleteString splits into one empty line, whose parse
	 * failure is rethrown as Exception.
	 */
	protected void deleteAction(Connection conn, String deleteString, int temp_Id) throws Exception {
		PreparedStatement stmt = null;
		String sql = null;
		int j = 0;
		String[] deleteArrValue = deleteString.split("\r\n");
		try {
			sql = new StringBuilder("delete from TemplateFieldDefine_sys ").append("where Temp_Id=").append(temp_Id)
				.append(" and Id=?")
				.toString();
	
			stmt = conn.prepareStatement(sql);
	
			for (int i = 0; i < deleteArrValue.length; i++,j++) {
				stmt.setInt(1, Integer.parseInt(deleteArrValue[i]));
				stmt.execute();
			}
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Builds the query for fields linked to a real table field (b.id > 0) with UseMethod 2 or 3
	 * and a form control that is set and is neither file nor hidden. Each result row returns the
	 * label, control name and type, IsMustInput, IsCodeItem, PrintCell and the field type, ordered
	 * by DisplayOrder and then Id.
	 */
	protected String getMakeValidInputScriptSql(int temp_Id) {
		return new StringBuilder("select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem,a.PrintCell,b.FieldType ")
						.append("from TemplateFieldDefine_sys a,usertablefield_sys b ")
						.append("where a.Field_Id = b.id and b.id>0 ")
						.append("and (a.UseMethod='2' or a.UseMethod='3') ")
						.append("and a.FormCtrltype<>'file' and a.FormCtrltype <>'hidden' and not a.FormCtrltype is null ")
						.append("and a.Temp_Id=")
						.append(temp_Id)
						.append(" order by a.DisplayOrder, a.Id")
						.toString(); 		
	}

	/**
	 * Writes componentValus into the ComponentDefine BLOB, using the same reset, lock, fill and
	 * updateRow sequence as savePageTemplate but inside its own transaction. The statement is
	 * created from the conn argument, while auto-commit, commit and rollback act on this.conn; the
	 * two coincide only when the caller passes this.conn.
	 */
	protected void saveComponentDefine(Connection conn, String componentValus, int temp_Id) throws Exception {
		String selectSql = new StringBuilder("select ComponentDefine from TemplateDefine_sys where Temp_Id=")
				.append(temp_Id).append(" for update").toString();
		String resetSql = new StringBuilder("update TemplateDefine_sys set ComponentDefine=EMPTY_BLOB() where Temp_Id=")
			.append(temp_Id).toString();

		Statement smt = null;
		ResultSet rs = null;

		try {
			ConnectionManager.setAutoCommit(this.conn,false);
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,	ResultSet.CONCUR_UPDATABLE);
			smt.execute(resetSql);
			rs = smt.executeQuery(selectSql);
			if (rs.next()) {
				Tools.saveOracleBlob(rs,1,componentValus,oraConnState);
				rs.updateRow();
			}
			rs.close();
			ConnectionManager.commit(this.conn);
		} catch (Exception ex) {
			ex.printStackTrace();
			ConnectionManager.rollback(this.conn);
			// After the rollback the original exception is rethrown unchanged, unlike addAction,
			// which rewraps it.
			throw ex;
		} finally {
			ConnectionManager.close(smt);
			// Auto-commit is restored even on failure, so later calls on the shared connection do
			// not run inside a leftover manual transaction.
			ConnectionManager.setAutoCommit(this.conn,true);
		}
	}

	/**
	 * Clears a template's definition while keeping its TemplateDefine_sys row, in one transaction.
	 * It deletes all its field rows, sets five content BLOBs to NULL, and resets Status and
	 * ItemTypePosition to 0. Returns 0 on success, or -1 after printing the exception and rolling
	 * back.
	 */
	public int removeTemplateDefine(int temp_Id) {
		String sql = null;
		PreparedStatement ps = null;
		int stateCode = 0;
		
		try {
			ConnectionManager.setAutoCommit(this.conn,false);
			
			sql = new StringBuilder("delete from TemplateFieldDefine_sys where Temp_Id=")
				.append(temp_Id)
				.toString();
			ps = this.conn.prepareStatement(sql);
			ps.execute();
			// The first statement is closed here before ps is reassigned, since finally only
			// closes the last one.
			ConnectionManager.close(ps);
			
			sql = new StringBuilder("update TemplateDefine_sys ")
				.append("set HtmlContent=?,CompileContent=?,DataRetrRule=?,")
				.append("ComponentDefine=?,AddDataRetrRule=?,Status=0,ItemTypePosition=0 ")
				.append("where Temp_Id = ")
				.append(temp_Id)
				.toString();
			
			ps = this.conn.prepareStatement(sql);
			// Parameters 1 to 5 follow the SET order: HtmlContent, CompileContent, DataRetrRule,
			// ComponentDefine, AddDataRetrRule.
			ps.setNull(1,Types.BLOB);
			ps.setNull(2,Types.BLOB);
			ps.setNull(3,Types.BLOB);
			ps.setNull(4,Types.BLOB);
			ps.setNull(5,Types.BLOB);
			ps.execute();
			ConnectionManager.commit(this.conn);
			
		} catch (Exception ex) {
			ex.printStackTrace();			
			stateCode = -1;
			ConnectionManager.rollback(this.conn);
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.setAutoCommit(this.conn,true);
		}
		
		return stateCode;
	}	

	
	/**
	 * Produces xml tags for the lookup sources used by this template's fields, in two passes. The
	 * first query finds registered lookup tables whose alias matches a field's AssisAlias prefix
	 * and builds one SELECT per distinct table alias, joined with UNION. The second runs that
	 * union to get each field's xmlUrl. It emits a tag for each URL whose last path segment is not
	 * yet a key in variables and registers it there, so variables is both input and output. On
	 * error the result is empty, but entries already added to variables stay.
	 */
	public String makeAssisInputXml(int temp_Id, String contextPath, HashMap variables) {
		StringBuffer strAliasXml = new StringBuffer("");		
		
		String strTablealias = "";
		String strTableName = "";
		String sqlForUnion = "";
		Statement smt = null;
		ResultSet rs = null;
		
		ArrayList existElement = new ArrayList();
		
		try {
			smt = this.conn.createStatement();
			// substr with instr keeps the AssisAlias text before the first dot, so 'city.code'
			// gives 'city', which must equal a registered alias. An alias without a dot gives a
			// negative length and therefore NULL in Oracle, so it matches nothing.
			String sql = new StringBuilder("SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b ")
			.append("where not b.AssisAlias is null AND b.Temp_Id = ")
			.append(temp_Id)
			.append(" AND b.FormCtrltype <> 'hidden' AND ")
			.append("b.FormCtrltype <> 'file' and not b.FormCtrltype is null and  ")
			.append("a.alias = substr(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)")
			.toString();		
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				strTablealias = rs.getString(2);
				if(rs.wasNull()) continue;
				// existElement limits each table alias to one UNION branch, even when the distinct
				// query returns it with more than one table name. The alias is recorded before the
				// blank checks below, so a blank first table name excludes it.
				if(existElement.contains(strTablealias)) continue;
				
				existElement.add(strTablealias);
				
				strTableName = rs.getString(1);
				if(rs.wasNull() || strTableName.trim().equals("") ||strTablealias.trim().equals("")) continue;
				
				if(!sqlForUnion.equals(""))
					sqlForUnion += " union ";
				// Each branch matches fields whose AssisAlias equals the table alias, a dot and a
				// row alias from that table, restricted to text, textarea and select controls.
				sqlForUnion += new StringBuilder("select distinct b.AssisAlias,a.xmlUrl ")
							.append("from ")
							.append(strTableName)
							.append(" a,TemplateFieldDefine_sys b ")
							.append("where '")
							.append(strTablealias).
							append(".' || a.alias =b.AssisAlias ")
							.append("and b.Temp_Id =").append(temp_Id)
							.append(" and (b.FormCtrltype='text' or b.FormCtrltype='textarea' or b.FormCtrltype='select')")
					.toString();				
			}
			if(!sqlForUnion.trim().equals("")) {		
				// Reassigning rs is possible because JDBC closes a statement's current result set
				// when the statement executes again.
				rs = smt.executeQuery(sqlForUnion);
				
				while (rs.next()) {
					String alias = rs.getString(1);
					if(rs.wasNull()) continue;
					
					String strXmlUrl = rs.getString(2);
					if(rs.wasNull() || alias.trim().equals("") || strXmlUrl.trim().equals("")) continue;
					
					// The key is the URL's last path segment, so '/ctx/codes/area.xml' gives
					// 'area.xml', and a URL without '/' is its own key. Two URLs with the same
					// file name in different folders therefore produce a single tag.
					int pos = strXmlUrl.lastIndexOf("/");
					String codeAlias = null;
					if(pos!=-1) {
						codeAlias = strXmlUrl.substring(pos + 1);
					}
					else {
						codeAlias = strXmlUrl;
					}
					if(!variables.containsKey(codeAlias) ) {
						variables.put(codeAlias,strXmlUrl);
						// The tag id replaces dots with underscores, so field alias 'city.code'
						// becomes id Assias_city_code.
						strAliasXml.append(new StringBuilder("<xml id=\"Assias_").append(alias.replace('.','_'))
							.append("\"").append(" src=\"").append(strXmlUrl).append("\"></xml>\r\n")
							.toString());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			strAliasXml = new StringBuffer();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return strAliasXml.toString();
	}

	/**
	 * Stores a template's compiled output in one transaction. It empties three BLOBs, sets
	 * ItemTypePosition to position and Status to 1, then locks the row and fills it by position.
	 * Returns 0 on success, or -1 after printing the error and rolling back. A missing Temp_Id
	 * matches no rows in either statement and still commits.
	 */
	public int saveCompileContent(int temp_Id, String sqlForAdd, String sqlForEdit, String accessCondition, byte[] htmlContent, int position) {
		int stateCode = 0;		
		Statement statement = null;
		ResultSet rs = null;
		String resetSql = new StringBuilder("update TemplateDefine_sys set ")
			.append("AddDataRetrRule=EMPTY_BLOB(),DataRetrRule=EMPTY_BLOB(),CompileContent=EMPTY_BLOB(),ItemTypePosition=")
			.append(position).append(",Status=1 where Temp_Id=").append(temp_Id)
			.toString();
		
		// The column order drives the positional writes below: column 1 gets sqlForAdd, column 2
		// gets sqlForEdit, column 3 (AccessCondition) is a plain string, and column 4
		// (CompileContent) gets the byte array.
		String selectSql = new StringBuilder("select AddDataRetrRule,DataRetrRule,AccessCondition,CompileContent ")
			.append("from TemplateDefine_sys where Temp_Id=").append(temp_Id).append(" for update")
			.toString();
		try {
			this.conn.setAutoCommit(false);
			
			statement = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			statement.execute(resetSql);
			
			rs = statement.executeQuery(selectSql);			
			if (rs.next()) {
				Tools.saveOracleBlob(rs,1,sqlForAdd,oraConnState);
				Tools.saveOracleBlob(rs,2,sqlForEdit,oraConnState);

				rs.updateString(3, accessCondition);
				Tools.saveOracleBlob(rs, 4, htmlContent, oraConnState);
				
				rs.updateRow();
			}
			rs.close();
			ConnectionManager.commit(this.conn);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			stateCode = -1;
			ConnectionManager.rollback(this.conn);
		} finally {
			ConnectionManager.close(statement);		
			ConnectionManager.setAutoCommit(this.conn,true);
		}
		
		return stateCode;
	}

	/**
	 * The Oracle (+) outer join keeps field rows that have no UserTableField_sys match, with
	 * FieldType null for them.
	 */
	protected String getMakeTempFields(int temp_Id) {
		return new StringBuilder("select a.*,b.FieldType from TemplateFieldDefine_sys a ,UserTableField_sys b where a.Temp_Id = ")
			.append(temp_Id)
			.append(" and a.Field_Id=b.Id(+) order by a.DisplayOrder,a.id")
			.toString();
	}

	/**
	 * Retrieval-rule columns are read as BLOBs, matching how saveCompileContent writes them.
	 */
	protected String getDataRuleFromResultSet(ResultSet rs, String fieldName) throws Exception {
		return Tools.readFromBlob(rs.getBlob(fieldName));
	}

	protected String getComponentDefine(ResultSet rs) throws Exception {
		return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
	}
	
	
	/**
	 * Takes a type string such as 'varchar2(5000)', keeps the text after the first '(' minus its
	 * final character, and returns true only if that text is an integer above 4000.
	 * 'varchar2(4000)' gives false because 4000 is not greater. 'number(10,2)' gives '10,2', which
	 * is not an integer, so false. A blank type also gives false.
	 */
	protected boolean isClob(String fieldType) {
		if(StringTools.isBlankStr(fieldType)) {
			return false;
		}
		String length = fieldType.substring(fieldType.indexOf("(")+1);
		length = length.substring(0,length.length()-1);
		if(!StringTools.isInteger(length)) {
			return false;
		}
		else {
			if (Integer.parseInt(length,10) > 4000)
				return true;
			else 
				return false;
		}			
	}
	
	/**
	 * Returns a two-element array: element 0 holds the WHERE conditions split on AND, and element
	 * 1 is a Boolean telling whether an outer join (+) marker was present. Without ' where ' in
	 * relation, both elements stay null.
	 */
	protected Object[] getFieldJoin(String relation){
		String [] relations = null;
		Object [] join = new Object[2];
		String whereClause = null;
		
		if( relation != null && relation.indexOf(" where ")!=-1) {
			int pos = relation.indexOf(" tb1.");
			// A (+) only counts before the first ' tb1.'. When that text is absent, or at position
			// 0, the whole relation is searched.
			if(pos>0) {
				join[1] = new Boolean(relation.substring(0,pos).indexOf("(+)")!=-1);
			}
			else {
				join[1] = new Boolean(relation.indexOf("(+)")!=-1);
			}

			// Example: 'x where tb2.id(+) = tb1.id and tb2.k = 1' yields the conditions 'tb2.id =
			// tb1.id' and 'tb2.k = 1', with element 1 true.
			whereClause = relation.substring(relation.indexOf(" where ") + " where ".length()).replaceAll("\\(\\+\\)","");
			// Normalising any letter case of AND between whitespace to ' And ' lets a single split
			// separate the conditions.
			whereClause = whereClause.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
			relations = whereClause.split(" And ");
		}							
		
		if( relations != null)
			join[0] = relations;
		
		return join;
	}

	/**
	 * Compiles one HtmlUnit_sys row in a transaction. It resets IndexArea, locks the row, and
	 * picks a scanner by Type: 1 or 3 gives a data-list scan, 2 a pagination scan. It then writes
	 * the scanner's target content to IndexArea, its token count to TokenNumber, and 1 to State. A
	 * missing row or any other Type throws; every exception is rolled back and rethrown.
	 */
	public void compileHtmlUnit(int id) throws Exception {
		I_HtmlUnitScan unitScan = null;
		
		String sqlUpdate = "update HtmlUnit_sys set IndexArea=empty_blob() where Id=" + id;
		String sqlSelect = "select Content,type,IndexArea,TokenNumber,State from HtmlUnit_sys where Id=" + id + " for update";
		Statement smt = null;
		ResultSet rs = null;
		String indexArea = null;
		int type = 0;
		
		try {
			ConnectionManager.setAutoCommit(this.conn,false);			
			
			smt = this.conn.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			smt.execute(sqlUpdate);
			
			rs = smt.executeQuery(sqlSelect);
			// A missing Id throws here, and the catch rolls back the reset update.
			if( !rs.next() ) {
				throw new Exception("\u5f53\u524d\u8bb0\u5f55\u4e0d\u5b58\u5728");
			}
			
			type = rs.getInt("Type");
			if( type ==1 || type ==3) {
				unitScan = new HtmlDataListUnitScan();
			}
			else if (type==2) {
				unitScan = new HtmlPaginationScan();
			}
			
			if(unitScan != null) {
				unitScan.setType(type);
				// The scanner receives its type and content before getTargetContent and getToken
				// are read from it.
				unitScan.setContent(Tools.readFromBlob(rs.getBlob("Content")));
			}
			
			if(unitScan==null) throw new Exception("\u4e0d\u652f\u6301\u7684HTML\u5355\u5143\u7c7b\u578b");
				
			indexArea = unitScan.getTargetContent();
			
			// Unlike the other BLOB saves in this class, IndexArea is addressed by column name
			// rather than position.
			Tools.saveOracleBlob(rs,"IndexArea",indexArea,oraConnState);
			
			rs.updateInt("TokenNumber",unitScan.getToken().size());
			rs.updateInt("State",1);
			
			rs.updateRow();
			ConnectionManager.commit(this.conn);
		} catch (Exception ex) {			
			ConnectionManager.rollback(this.conn);
			throw ex;
		} finally {			
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.setAutoCommit(this.conn,true);
		}
	}

	/**
	 * NVL makes F_Id -1000 instead of NULL for field rows that have no UserTableField_sys match
	 * under the outer join.
	 */
	protected String getFieldSettingSql(int temp_Id){
		return new StringBuilder("select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,")
			.append("DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput,Example,IsParameter,FieldAlias,")
			.append("Add_FieldAlias,Add_Field_Id,IsCodeItem,b.FieldType,NVL(b.Id,-1000) as F_Id ")
			.append("from TemplateFieldDefine_sys a,UserTableField_sys b where a.Field_Id=b.Id(+) ")
			.append("and Temp_id=")
			.append(temp_Id)
			.append(" order by a.DisplayOrder,a.id")
			.toString();
	}

	/**
	 * Keeps a TemplateCompile_sys Permission CLOB in step with permission. With no row, a blank
	 * value returns at once and a non-blank one inserts a row with an empty CLOB. With an existing
	 * row, a non-blank value empties the CLOB and a blank one deletes the row. The row is then
	 * locked; if it still exists its CLOB is filled, and commit is called.
	 */
	public void saveFieldPermission(int temp_Id, String permission) throws Exception {
		
		Statement writeStmt = null;
		Statement smt = null;		
		ResultSet rs = null;
		
		// The result of isExistCompileRecord selects among the insert, update and delete
		// statements below.
		boolean isExistRecord = isExistCompileRecord(temp_Id);
	
		String writeSql = null;
		String selectSql = null;
		
		if (!isExistRecord) {
			if (StringTools.isBlankStr(permission)) return;
			writeSql = new StringBuilder("Insert Into TemplateCompile_sys(Temp_Id,Permission) values(")
						.append(temp_Id).append(", EMPTY_CLOB())")
						.toString();		
		}else {
			
			if 	(!StringTools.isBlankStr(permission)) {				
				writeSql = new StringBuilder("update TemplateCompile_sys set Permission=EMPTY_CLOB() where Temp_Id=")
					.append(temp_Id).toString();				
				selectSql = new StringBuilder("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id)
				.append(" for update").toString();
			}
			else {				
				writeSql = new StringBuilder("Delete from TemplateCompile_sys where Temp_Id=")
					.append(temp_Id)
					.toString();
			}
		}
		
		selectSql = new StringBuilder("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id)
			.append(" for update").toString();
			
		try {
			writeStmt = this.conn.createStatement();
			writeStmt.execute(writeSql);
	
			if(selectSql == null ) return;
	
			smt = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
	
			rs = smt.executeQuery(selectSql);
			if(rs.next()) {
					Tools.saveOracleClob(rs,1,permission,oraConnState);		
				rs.updateRow();
			}
			rs.close();
			ConnectionManager.commit(this.conn);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(writeStmt);
		}
	}

	/**
	 * Reads a template's Permission CLOB. Returns null when no TemplateCompile_sys row exists or
	 * when an error occurs, since exceptions are printed rather than thrown.
	 */
	public String getTemplateFieldPermission(int temp_Id) {
		Statement smt = null;
		ResultSet rs = null;
		String permission = null;
		try {
			smt = this.conn.createStatement();
			rs = smt.executeQuery(new StringBuilder(
					"Select Permission from TemplateCompile_sys where Temp_Id=")
					.append(temp_Id).toString());
			if (rs.next()) {
				permission = Tools.readFromClob(rs.getClob("Permission"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}

}
