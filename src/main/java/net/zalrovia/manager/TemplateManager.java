/*
 * Stores and reads template definitions, template classes, template fields, template actions and
 * HTML units through JDBC on the inherited connection conn. Database-specific SQL, BLOB and text
 * reading, and HTML unit mapping come from subclasses, which getInstance loads by reflection from
 * a package named after the database type. A class's place in the tree is a hierarchy string:
 * getChildHierarchy builds a new child code from the parent's code and the largest existing child
 * code, and addTemplateClass and updateTemplateClass both depend on it. Most methods print the
 * exception and return -1, null or an empty collection instead of throwing, while the import and
 * bulk-delete helpers pass exceptions to the caller. Methods that turn off auto-commit turn it
 * back on in finally, so conn returns to auto-commit mode after each call.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.engine.control.io.ComponentParser;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.eo.TemplateResource;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 模板管理类
 */
public abstract class TemplateManager extends A_DbManager {

	/** 按默认数据库类型创建实例 */
	public static TemplateManager getInstance() {
		// A null type makes the overload below fall back to the inherited DEFAULT_DATABASE.
		return getInstance(null);
	}

	/**
	 * The subclass name is built from the type, e.g. db_Type "abc" loads
	 * net.zalrovia.manager.abc.TemplateManager; a missing class, a wrong type or no public no-arg
	 * constructor is printed and null is returned, so callers must check for null.
	 */
	public static TemplateManager getInstance(String db_Type) {
		TemplateManager tm = null;
		String pkName = db_Type;

		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}

			tm = (TemplateManager) Class.forName("net.zalrovia.manager."
					+ pkName + ".TemplateManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return tm;
	}

	/**
	 * The returned SQL takes three parameters, bound by addTemplateClass in the order parent Id,
	 * name, hierarchy.
	 */
	protected abstract String getAddTemplateClassSql();

	/**
	 * 功能：获得指定模板分类下新子分类的层次码
	 * 参数：id 上级分类的Id，为0或-1时按顶层分类处理
	 */
	private String getChildHierarchy(int id) {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;

		try {
			// Ids 0 and -1 both mean top level. Otherwise the subclass query is read as up to two
			// rows: the first holds the parent's own hierarchy and the second holds the largest
			// hierarchy among its children.
			if ((id != -1) && (id != 0)) { //非顶级
				sql = getChildHierarchySql(id);

				smt = conn.createStatement();

				rs = smt.executeQuery(sql);

				// A first row with a null value means the parent class no longer exists; the
				// exception below turns into a null return, which addTemplateClass and
				// getNewHierarchy treat as failure.
				if (rs.next()) {
					currentNode = rs.getString(1);

					if (currentNode == null) {
						throw new Exception("该模板分类已经不存在");
					}
				}

				// No second row means the parent has no children yet, so maxChildNode stays null.
				if (rs.next()) {
					maxChildNode = rs.getString(1);
				}
			} else { //对应顶级
				// For the top level only the largest top-level code is read, and currentNode stays
				// null.
				sql = getChildHierarchySql1();

				smt = conn.createStatement();

				rs = smt.executeQuery(sql);

				if (rs.next()) {
					maxChildNode = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		// The parent code and the largest sibling code are combined by StringTools.getHierarchy
		// into the new child's code.
		return StringTools.getHierarchy(currentNode, maxChildNode);
	}

	/**
	 * Must return the parent's hierarchy as the first row and the largest child hierarchy as the
	 * second row, as getChildHierarchy reads them.
	 */
	protected abstract String getChildHierarchySql(int id);

	/**
	 * Must return the largest top-level hierarchy in its first row.
	 */
	protected abstract String getChildHierarchySql1();

	/** 获得所有的模板分类

	 */
	public TreeMap getAllTemplateClass() {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TreeMap templateClasses = new TreeMap();
		String sql = "select * from templateClassDefine_sys";
		// A Spring request must be bound to the current thread; with none, getRequestAttributes
		// returns null and this line throws NullPointerException outside the try, so the caller
		// gets the exception.
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		HttpSession session = request.getSession();
		String appId = (String)session.getAttribute("appId");
		// A blank appId, or the literal text "null", turns filtering off and returns the classes
		// of every app.
		boolean byApp = StringUtils.isNotBlank(appId) && !appId.equals("null");
		if(byApp){
			sql = "select * from templateClassDefine_sys where appId = ?";
		}
		TemplateClass tc = null;

		try {
			stmt = conn.prepareStatement(sql);
			if (byApp) {
				stmt.setString(1, appId);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				tc = getTemplateClassFromResultSet(rs);

				// Keys are the Id as a String, so the TreeMap orders them as text: "10" comes
				// before "9". The first row seen for an Id is the one kept.
				if (!templateClasses.containsKey(tc.getId() + "")) {
					templateClasses.put(tc.getId() + "", tc);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return templateClasses;
	}

	/**
	 * Must return one row whose first column is the next free action Id for the template.
	 */
	protected abstract String getNextTemplateActionSql(int temp_Id);

	/** 获取下一个模板活动Id

	 */
	protected int getNextTemplateActionId(int temp_Id) {
		// The value stays -1 when the query fails or returns no row, and addTemplateAction treats
		// -1 as failure.
		int id = -1;
		Statement smt = null;
		ResultSet rs = null;
		String sql = getNextTemplateActionSql(temp_Id);

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				id = rs.getInt(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Under JDBC rules, closing the statement also closes rs.
			ConnectionManager.close(smt);
		}

		return id;
	}

	/** 检查模板活动是否存在
	 *
	 */
	public boolean isExistAction(TemplateActionBean actionBean) {
		boolean exists = false;
		Statement smt = null;
		ResultSet rs = null;
		// Any row with this template Id and action type counts as existing. A query error also
		// gives false, so an error looks the same as no match.
		String sql = "Select Temp_Id from TemplateActionDefine_sys where Temp_Id="
				+ actionBean.getTemp_Id() + " and Action_Type="
				+ actionBean.getActionType();

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				exists = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}

		return exists;
	}

	/**
	 * Returns 0 and writes the new Id into the bean on success, or -1 if the Id lookup or the
	 * insert fails.
	 */
	public int addTemplateAction(TemplateActionBean actionBean) {
		int stateCode = 0;
		String sql = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
		PreparedStatement ps = null;

		try {
			// A null bean throws here, and the catch turns that into a -1 return.
			int id = getNextTemplateActionId(actionBean.getTemp_Id());

			if (id == -1) {
				return id; //因为这种情况下 id是不回变的 所以就直接return -1 了
			}

			if (actionBean != null) {
				ps = conn.prepareStatement(sql);

				ps.setInt(1, actionBean.getTemp_Id());
				ps.setInt(2, id);
				ps.setInt(3, actionBean.getActionType());
				ps.setString(4, StringTools.ifNull(actionBean.getActionClass()));
				ps.execute();
				actionBean.setId(id);
			}
		} catch (Exception ex) {
			stateCode = -1;

			ex.printStackTrace();

			return stateCode;
		} finally {
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/** 删除模板活动
	 */
	public int deleteTemplateAction(String temp_Id, int id) {
		// Only a temp_Id that StringTools.isInteger accepts is put into the SQL text; any other
		// value returns -1 and runs nothing.
		if (!StringTools.isInteger(temp_Id)) {
			return -1;
		}

		// Returns 0 even when no row matched the template Id and action Id.
		int stateCode = 0;
		String sql = "Delete From TemplateActionDefine_sys where Temp_Id="
				+ temp_Id + " and Id=" + id;
		Statement smt = null;

		try {
			smt = conn.createStatement();
			smt.execute(sql);
		} catch (Exception ex) {
			stateCode = -1;

			ex.printStackTrace();

			return stateCode;
		} finally {
			ConnectionManager.close(smt);
		}

		return stateCode;
	}

	/** 获取模板的活动
	 *
	 */
	public TemplateActionBean[] getTemplateActionBean(int temp_Id) {
		// Leaves out actions whose Action_Type is 0 or less.
		return getTemplateActionBean(temp_Id, false);
	}

	public TemplateActionBean[] getTemplateActionBean(int temp_Id,
			boolean isAll) {
		TemplateActionBean[] tabs = null;
		String sql = "select * from TemplateActionDefine_sys where Temp_Id="
				+ temp_Id + ((isAll) ? "" : " and Action_Type>0");
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				TemplateActionBean tab = new TemplateActionBean();

				tab.setTemp_Id(rs.getInt("Temp_Id"));
				tab.setId(rs.getInt("Id"));
				tab.setActionType(rs.getInt("Action_Type"));
				tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
				list.add(tab);
			}

			// No rows, or an error, gives null rather than an empty array.
			if (list.size() > 0) {
				tabs = new TemplateActionBean[list.size()];
				tabs = (TemplateActionBean[]) list.toArray(tabs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return tabs;
	}

	/** 按主键获得一个模板分类

	 */
	public TemplateClass getTemplateClassByKey(int id) {
		Statement stmt = null;
		ResultSet rs = null;
		// Stays null when no class has this id or the query fails.
		TemplateClass tc = null;
		String sql = "select * from templateClassDefine_sys where id=" + id;

		try {
			stmt = conn.createStatement();

			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				tc = getTemplateClassFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return tc;
	}

	/** 创建新模板分类

	 */
	public int addTemplateClass(TemplateClass tc) {
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;

		try {
			if (tc != null) {
				// The parent Id picks the level: 0 or -1 gives a top-level code, any other value a
				// code under that parent.
				hierarchy = getChildHierarchy(tc.getParentId()); //排序处理

				// A null hierarchy means the parent was not found or the lookup failed; nothing is
				// inserted and -1 is returned.
				if (hierarchy != null) {
					tc.setHierarchy(hierarchy);

					ps = conn.prepareStatement(getAddTemplateClassSql());
					ps.setInt(1, tc.getParentId());
					ps.setString(2, StringTools.ifNull(tc.getName()));
					ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				} else {
					stateCode = -1;
				}
			} else {
				stateCode = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;

			return stateCode;
		} finally {
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/** 获得所选分类下模板数目
	 *  参数：模板分类Id
	 */
	public int getTemplateCountByClass(int id) throws Exception {
		// Query errors are caught here despite the throws clause, so an error returns 0, the same
		// as an empty class.
		int count = 0;
		Statement smt = null;
		ResultSet rs = null;

		try {
			smt = conn.createStatement();
			rs = smt
					.executeQuery("select count(*)  as count from TemplateDefine_sys where Class_Id="
							+ id);

			if (rs.next()) {
				count = rs.getInt("count");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return count;
	}

	/**删除模板分类
	 * 参数：要删除的模板分类Id
	 */
	public int deleteTemplateClass(int id) {
		int stateCode = 0;

		Statement smt = null;

		try {
			// Finally turns auto-commit back on whether the delete committed or rolled back.
			ConnectionManager.setAutoCommit(conn, false);

			smt = conn.createStatement();

			// Only the row with this id is deleted; no child class or template rows are removed by
			// this statement.
			smt.execute("delete from templateClassDefine_sys where id in ("
					+ id + ")");

			conn.commit();
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			stateCode = -1;

			ex.printStackTrace();

			return stateCode;
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(smt);
		}

		return stateCode;
	}

	/**
	 * 更新模板分类信息
	 * 参数：一个aTemplateClass的TemplateClass类
	 */
	public int updateTemplateClass(TemplateClass aTemplateClass) {
		String sql = "update templateClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;

		// The incoming hierarchy is taken as the class's current code. A code shorter than three
		// characters makes getNewHierarchy fail, and this method then returns -1.
		String oldHierarchy = aTemplateClass.getHierarchy();

		try {
			String newHierarchy = getNewHierarchy(aTemplateClass.getParentId(),
					oldHierarchy);

			if (newHierarchy == null) {
				throw new Exception("该模板分类已经不存在");
			}

			// "0" means the parent did not change, so the stored code and the subtree are left
			// alone; any other value is the class's new code under its new parent.
			if (!"0".equals(newHierarchy)) {
				aTemplateClass.setHierarchy(newHierarchy);

				// The two subclass statements run in this order before the row update. The first
				// gets the old code and its length (e.g. "001002" gives "6"), and the second gets
				// the old and new codes.
				int len = oldHierarchy.length();
				String markSubtreeSql = getUpdateTemplateClassSql(len + "", oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(markSubtreeSql);

				orderOneTemplateClass(oldHierarchy, newHierarchy);
			}

			// The row update always runs, so a rename without a move still reaches the database.
			ps = conn.prepareStatement(sql);
			ps.setInt(1, aTemplateClass.getParentId());
			ps.setString(2, aTemplateClass.getName());
			ps.setString(3, StringTools.ifNull(aTemplateClass.getHierarchy()));
			ps.setInt(4, aTemplateClass.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();

			stateCode = -1;

			return stateCode;
		} finally {
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	protected abstract String getUpdateTemplateClassSql(String length,
			String oldHierarchy);

	/**
	 * Returns "0" when the class can keep its code, a new child code when it has moved, or null on
	 * error.
	 */
	private String getNewHierarchy(int parentId, String oldHierarchy) {
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String newHierarchy = "0";
		String sql = "select hierarchy from templateClassDefine_sys where id="
				+ parentId;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			// The parent was found, so its code is compared with the old code minus its last three
			// characters. E.g. old "001002" with parent "001" matches and stays "0"; with parent
			// "004" a new code is built under the parent.
			if (rs.next()) {
				parentHierarchy = rs.getString(1);

				if (!oldHierarchy.substring(0, oldHierarchy.length() - 3)
						.equals(parentHierarchy)) {
					newHierarchy = getChildHierarchy(parentId);
				}
			} else if (oldHierarchy.length() > 3) {
				newHierarchy = getChildHierarchy(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return newHierarchy;
	}

	/**
	 * Shared by getAllTemplateClass and getTemplateClassByKey; it reads the id, parentid, name and
	 * hierarchy columns from the current row.
	 */
	protected TemplateClass getTemplateClassFromResultSet(ResultSet rs)
			throws Exception {
		TemplateClass aTemplateClass = new TemplateClass();
		aTemplateClass.setId(rs.getInt("id"));
		aTemplateClass.setParentId(rs.getInt("parentid"));
		aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
		aTemplateClass.setHierarchy(StringTools
				.ifNull(rs.getString("hierarchy")));

		return aTemplateClass;
	}

	/**
	 * Gets the old and new hierarchy codes from updateTemplateClass after the statement from
	 * getUpdateTemplateClassSql has run.
	 */
	protected abstract String getOrderOneTemplateClass(String resHierarchy,
			String newHierarchy);

	/**
	 * Errors are printed and not rethrown, so updateTemplateClass goes on with its row update even
	 * if this statement fails.
	 */
	protected void orderOneTemplateClass(String resHierarchy,
			String newHierarchy) {
		Statement stmt = null;
		String sql = getOrderOneTemplateClass(resHierarchy, newHierarchy);

		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * The returned SQL must take the fourteen parameters in the order addTemplate binds them.
	 */
	protected abstract String getAddTemplateSql();

	/** 创建新模板

	 *          返回0表示成功，-1表示不成功
	 */
	public int addTemplate(Template template) {
		int stateCode = 0;
		String sql = "";
		PreparedStatement ps = null;

		try {
			sql = getAddTemplateSql();

			// With a null template nothing is inserted and the method returns 0.
			if (template != null) {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, template.getClass_Id());
				ps.setString(2, StringTools.ifNull(template.getTemplateName()));
				ps
						.setString(3, StringTools.ifNull(template
								.getAccessMethod()));
				ps.setString(4, StringTools.ifNull(template
						.getVariableDefine()));
				ps.setString(5, StringTools.ifNull(template
						.getInputParameter()));
				ps.setInt(6, template.getCacheTime());
				ps.setString(7, StringTools.ifNull(template
						.getAccessCondition()));
				// Parameter 8 is bound to the constant 0 for every new template.
				ps.setInt(8, 0);
				// The mobile flag is stored as 1 or 0. getTemplateFromResultSet reads it back from
				// IsEntrance, the column updateTemplate writes it to.
				ps.setInt(9, template.isMobileTemplate() ? 1 :0);
				ps.setString(10, StringTools.ifNull(template.getSubmitTarget()));
				ps.setString(11, StringTools.ifNull(template.getRoleId()));
				ps.setString(12, StringTools.ifNull(template.getAppName()));
				ps.setInt(13, template.getIsNeedLogin());
				ps.setInt(14, template.isDataBinding() ? 1 : 0);
				ps.execute();
			}
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();

			return stateCode;
		} finally {
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/** 更新模板

	 *
	 */
	public int updateTemplate(Template template) {
		// The parameter order here differs from addTemplate: Temp_Id is bound last, as the where
		// key. A null template throws inside the try, and the method returns -1.
		int stateCode = 0;
		String sql = "update TemplateDefine_sys set "
				+ "templateName=?,Class_Id=?,accessMethod=?,variableDefine=?,inputParameter=?,"
				+ "CacheTime=?,submitTarget=?,roleId=?,appName=?,isNeedLogin=?,BindingMode=?,isEntrance=? where "
				+ "Temp_Id=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, StringTools.ifNull(template.getTemplateName()));
			ps.setInt(2, template.getClass_Id());
			ps.setString(3, StringTools.ifNull(template.getAccessMethod()));
			ps.setString(4, StringTools.ifNull(template.getVariableDefine()));
			ps.setString(5, StringTools.ifNull(template.getInputParameter()));
			ps.setInt(6, template.getCacheTime());
			ps
					.setString(7, StringTools
							.ifNull(template.getSubmitTarget()));
			ps.setString(8, StringTools.ifNull(template.getRoleId()));
			ps.setString(9, StringTools.ifNull(template.getAppName()));
			ps.setInt(10, template.getIsNeedLogin());
			ps.setInt(11, template.isDataBinding() ? 1 : 0);
			ps.setInt(12, template.isMobileTemplate() ? 1 : 0);
			ps.setInt(13, template.getTemp_Id());
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			return stateCode;
		} finally {
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/**
	 * 申请导入模板
	 * @param template
	 */
	public String importTemplate(Template template) {
		// Returns null on success or the exception message on failure, so callers test for null
		// instead of a status code.
		Statement smt = null;
		ResultSet rs = null;

		try {
			boolean isModify = false;
			String sql = "Select count(*) from TemplateDefine_sys where Temp_Id="
					+ template.getTemp_Id();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				// A row with the same Temp_Id sets isModify, which is passed to the subclass's
				// doImportTemplate.
				isModify = rs.getInt(1) > 0;
			}

			doImportTemplate(template, isModify);
		} catch (Exception ex) {
			ex.printStackTrace();

			return ex.getMessage();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return null;
	}

	/**
	 * 得到一个模板现有数据中的字段Id
	 * @param temp_Id
	 * @return
	 */
	public HashMap getExistFieldIdByTemplate(int temp_Id) {
		// Key and value are both the field Id as a String, the shape deleteTemplateFields iterates
		// and parses back; an error gives an empty map.
		HashMap values = new HashMap();
		StringBuffer sql = new StringBuffer();

		sql.append("select Id from TemplateFieldDefine_sys where Temp_Id=")
				.append(temp_Id);
		Statement smt = null;

		try {
			smt = conn.createStatement();

			ResultSet rs = smt.executeQuery(sql.toString());

			while (rs.next()) {
				String id = rs.getInt("Id") + "";
				values.put(id, id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}

		return values;
	}

	/**
	 * 得到一个模板现有数据中的活动Id
	 * @param temp_Id
	 * @return
	 */
	public HashMap getExistActionIdByTemplate(int temp_Id) {
		// Same String-Id map as getExistFieldIdByTemplate but for actions, matching what
		// deleteTemplateActions expects.
		HashMap values = new HashMap();
		StringBuffer sql = new StringBuffer();

		sql.append("select Id from TemplateActionDefine_sys where Temp_Id=")
				.append(temp_Id);
		Statement smt = null;

		try {
			smt = conn.createStatement();

			ResultSet rs = smt.executeQuery(sql.toString());

			while (rs.next()) {
				String id = rs.getInt("Id") + "";
				values.put(id, id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}

		return values;
	}

	protected abstract void doImportTemplate(Template template, boolean isModify)
			throws Exception;

	/** 删除模板

	 * 参数：要删除的模板Id
	 */
	public int deleteTemplate(String tempIds) throws Exception {
		// tempIds is a comma-separated Id list, e.g. "3,7", and is placed as given into four IN
		// clauses.
		int stateCode = 0;
		String fieldSql = "delete from TemplateFieldDefine_sys where Temp_Id in("
				+ tempIds + ")";
		String templateSql = "delete from TemplateDefine_sys where Temp_Id in("
				+ tempIds + ")";
		String listTemplateSql = "delete from ListTemplate_sys where Temp_Id in("
				+ tempIds + ")";
		String actionSql = "delete from TemplateActionDefine_sys where Temp_Id in("
				+ tempIds + ")";
		Statement stmt = null;

		try {
			// checkKeyword runs before auto-commit is turned off; if it throws, -1 is returned and
			// finally still turns auto-commit back on.
			checkKeyword(tempIds);
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			// The four deletes go in one batch inside the transaction, so they commit together or
			// roll back together.
			stmt.addBatch(fieldSql);
			stmt.addBatch(templateSql);
			stmt.addBatch(listTemplateSql);
			stmt.addBatch(actionSql);
			// When item right binding is enabled, one extra delete per Id is added with the Id
			// quoted as MappingKey, e.g. "3,7" gives keys '3' and '7'. A list written as "3, 7"
			// gives the key ' 7', with its space.
			boolean isMappingRight = Tools.isEnableItemRightBind();
			if (isMappingRight) {
				String[] temp = tempIds.split(",");
				for(int i=0;i<temp.length;i++){
				String mappingRightSql = "Delete from RightMappingDefine_sys where MappingType="
						+ RightMappingBean.MAPPINGTYPE_TEMPLATE
						+ " and MappingKey='"+temp[i]+"'";
				stmt.addBatch(mappingRightSql);
				}
			}
			stmt.executeBatch();

			conn.commit();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			try {
				// A failing rollback is ignored and the method still returns -1.
				conn.rollback();
			} catch (Exception e) {

			}
			return stateCode;
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(stmt);
		}

		return stateCode;
	}

	/**
	 * 获取一个分类下的所有模板
	 * @param classId
	 * @return
	 */
	public Template[] getOneClassTemplates(int classId) {
		// A null type means templates of every access method.
		return getOneClassTemplates(classId, null);
	}

	/** 获得所选分类下模板

	 * 参数：模板分类Id
	 */
	public Template[] getOneClassTemplates(int classId, String templateType) {
		Template[] tls = null;
		StringBuffer sqlBuf = new StringBuffer(
				"select * from Templatedefine_sys where Class_Id=").append(
				classId);

		// A non-null templateType is quoted into the SQL as an AccessMethod match, and
		// checkKeyword runs on it before the query executes.
		if (templateType != null) {
			sqlBuf.append(" and AccessMethod='").append(templateType).append(
					"'");
		}

		// The newest templates, those with the highest Temp_Id, come first.
		sqlBuf.append(" Order by Temp_Id desc");
		Vector vec = new Vector();
		Statement stmt = null;
		ResultSet rs = null;

		try {
			if (templateType != null) {
				checkKeyword(templateType); //判断关键字
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlBuf.toString());

			while (rs.next()) {
				vec.add(getTemplateFromResultSet(rs));
			}

			// No rows, or an error including a checkKeyword rejection, gives null rather than an
			// empty array.
			if (vec.size() > 0) {
				tls = new Template[vec.size()];
				tls = (Template[]) vec.toArray(tls);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return tls;
	}

	/** 获得一个模板
	 */
	public Template getTemplateByKey(int id) {
		// Uses the light mapping, without the BLOB columns, and returns null when no template has
		// this Id.
		Template aTemplate = null;
		String sql = "select * from Templatedefine_sys where Temp_Id=" + id;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				aTemplate = getTemplateFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return aTemplate;
	}

	/**
	 * Returns 0 both when the template has no fields and when the query fails.
	 */
	public int getTempFieldCount(int temp_Id) {
		String sql = "select count(*) as num from TemplateFieldDefine_sys where Temp_Id="
				+ temp_Id;
		Statement stmt = null;
		ResultSet rs = null;
		int count = 0;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				count = rs.getInt("num");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return count;
	}

	/**
	 * 获取一个模板的分类Id
	 * @param temp_Id
	 * @return
	 */
	public int getTemplateClassId(int temp_Id) {
		// -1 means no template with this Id or a failed query.
		int classId = -1;
		String sql = "select Class_Id from Templatedefine_sys where Temp_Id="
				+ temp_Id;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				classId = rs.getInt("Class_Id");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return classId;
	}

	/**
	 * 从Blob字段获取String
	 * @param rs
	 * @param columnName
	 * @return
	 * @throws Exception
	 */
	protected abstract String getStringFromBlob(ResultSet rs, String columnName)
			throws Exception;

	/**
	 * 从大字符串字段获取String
	 * @param rs
	 * @param columnName
	 * @return
	 * @throws Exception
	 */
	protected abstract String getStringFromText(ResultSet rs, String columnName)
			throws Exception;

	/**
	 * Light mapping used by getOneClassTemplates and getTemplateByKey. ComponentDefine goes
	 * through the subclass text reader, and the HTML and compiled content are not read.
	 */
	private Template getTemplateFromResultSet(ResultSet rs) throws Exception {
		Template aTemplate = new Template();
		aTemplate.setAccessCondition(StringTools.ifNull(rs
				.getString("AccessCondition")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs
				.getString("AccessMethod")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		aTemplate.setComponentDefine(StringTools.ifNull(getStringFromText(rs,
				"ComponentDefine")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setInputParameter(StringTools.ifNull(rs
				.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		// IsEntrance feeds the mobile flag, the same column updateTemplate fills from
		// isMobileTemplate.
		aTemplate.setMobileTemplate(rs.getInt("IsEntrance"));
		// If the IsNeedLogin column cannot be read, the exception is swallowed and the Template
		// keeps its default value.
		try {
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin")); // 很有可能不存这个字段
		} catch (Exception e) {

		}
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setSubmitTarget(StringTools.ifNull(rs
				.getString("SubmitTarget")));
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs
				.getString("TemplateName")));
		aTemplate.setVariableDefine(StringTools.ifNull(rs
				.getString("VariableDefine")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		// Only BindingMode 1 sets data binding; any other value clears it.
		aTemplate.setDataBinding(rs.getInt("BindingMode") == 1);

		return aTemplate;
	}

	/** 获得一个完整模板

	 */
	public Template getFullTemplateByKey(int id) {
		// Unlike getTemplateByKey, this reads the BLOB and large-text columns too, through
		// getFullTemplateFromResultSet.
		Template aTemplate = null;
		String sql = "select * from Templatedefine_sys where Temp_Id=" + id;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				aTemplate = getFullTemplateFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return aTemplate;
	}

	/**
	 * Adds DataRetrRule, HtmlContent, CompileContent, AddDataRetrRule, ItemTypePosition and
	 * RowRight to the light mapping's columns.
	 */
	private Template getFullTemplateFromResultSet(ResultSet rs)
			throws Exception {
		Template aTemplate = new Template();
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs
				.getString("TemplateName")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs
				.getString("AccessMethod")));
		aTemplate.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
		aTemplate.setHtmlContent(Tools.readBytesFromBlob(rs
				.getBlob("HtmlContent")));
		// Here ComponentDefine and AddDataRetrRule are not passed through StringTools.ifNull,
		// unlike in the light mapping.
		aTemplate.setComponentDefine(getStringFromText(rs, "ComponentDefine"));
		aTemplate.setVariableDefine(StringTools.ifNull(rs
				.getString("VariableDefine")));
		aTemplate.setInputParameter(StringTools.ifNull(rs
				.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		aTemplate.setAccessCondition(StringTools.ifNull(rs
				.getString("AccessCondition")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setAddDataRetrRule(getStringFromText(rs, "AddDataRetrRule"));
		aTemplate.setMobileTemplate(rs.getInt("IsEntrance"));
		aTemplate.setSubmitTarget(StringTools.ifNull(rs
				.getString("SubmitTarget")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setItemTypePosition(rs.getInt("ItemTypePosition"));
		aTemplate.setCompileContent(Tools.readBytesFromBlob(rs
				.getBlob("CompileContent")));
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		// If IsNeedLogin cannot be read, the Template keeps its default, as in the light mapping.
		try {
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin"));
		} catch (Exception e) {

		}
		aTemplate.setDataBinding(rs.getInt("BindingMode") == 1);

		return aTemplate;
	}

	public TemplateField[] getFullTempFieldsByTempId(int temp_Id) {
		TemplateField[] fields = null;
		String sql = null;
		Vector vt = new Vector();
		Statement smt = null;
		ResultSet rs = null;

		try {
			smt = conn.createStatement();
			sql = "Select * from TemplateFieldDefine_sys where Temp_Id="
					+ temp_Id;

			rs = smt.executeQuery(sql);

			while (rs.next()) {
				TemplateField aField = new TemplateField();
				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setId(rs.getInt("Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
				// Only the first character of UseMethod is kept. A null or empty value throws,
				// which ends the whole read and returns null.
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setOperator(StringTools.ifNull(rs.getString("Operator")));
				aField.setIsMustInput(rs.getInt("IsMustInput"));
				aField.setIsParameter(rs.getInt("IsParameter"));
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));
				aField.setAssisAlias(rs.getString("AssisAlias"));
				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setExample(rs.getString("Example"));
				aField.setRoleId(rs.getString("RoleId"));
				aField.setPrintCell(rs.getString("PrintCell"));
				aField.setDisplayOrder(rs.getInt("DisplayOrder"));
				vt.add(aField);
			}

			if (vt.size() > 0) {
				fields = new TemplateField[vt.size()];
				fields = (TemplateField[]) vt.toArray(fields);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return fields;
	}

	/**
	 * 模板字段导入
	 * @param templateFields
	 * @throws Exception
	 */
	public void importTemplateFields(ArrayList templateFields, int method)
			throws Exception {
		String sql = null;

		// Method 0 inserts and any other value updates. Both statements end with Temp_Id and Id,
		// so one binding loop serves both.
		if (method == 0) {
			sql = "Insert into TemplateFieldDefine_sys(Field_Id,Add_Field_Id,"
					+ "DisChinaName,FormCtrltype,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,"
					+ "Operator,IsMustInput,IsParameter,IsCodeItem,AssisAlias,"
					+ "DisplayStyle,Example,RoleId,PrintCell,DisplayOrder,Temp_Id,Id) values("
					+ "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?)";
		} else {
			sql = "Update TemplateFieldDefine_sys set Field_Id=?,Add_Field_Id=?,"
					+ "DisChinaName=?,FormCtrltype=?,FormCtrlName=?,FieldAlias=?,Add_FieldAlias=?,UseMethod=?,"
					+ "Operator=?,IsMustInput=?,IsParameter=?,IsCodeItem=?,AssisAlias=?,"
					+ "DisplayStyle=?,Example=?,RoleId=?,PrintCell=?,DisplayOrder=? where Temp_Id=? and Id=?";
		}

		int x = 1;
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);

			for (int i = 0; i < templateFields.size(); i++) {
				// x restarts at 1 for each field; twenty parameters are bound, and the last one
				// uses x without incrementing.
				x = 1;

				TemplateField tField = (TemplateField) templateFields.get(i);

				ps.setInt(x++, tField.getField_Id());
				ps.setInt(x++, tField.getAddField_Id());
				ps
						.setString(x++, StringTools.ifNull(tField
								.getDisChinaName()));
				ps.setString(x++, StringTools.ifNull(tField.getFormCtrlType()));
				ps.setString(x++, StringTools.ifNull(tField.getFormCtrlName()));
				ps.setString(x++, StringTools.ifNull(tField.getFieldAlias()));
				ps.setString(x++, StringTools.ifNull(tField.getAddFieldAlias()));
				// The char is stored as a one-character string, matching how
				// getFullTempFieldsByTempId reads back its first character.
				ps.setString(x++, tField.getUseMethod() + "");
				ps.setString(x++, StringTools.ifNull(tField.getOperator()));
				ps.setInt(x++, tField.getIsMustInput());
				ps.setInt(x++, tField.getIsParameter());
				ps.setInt(x++, tField.getCodeItem());
				ps.setString(x++, StringTools.ifNull(tField.getAssisAlias()));
				ps.setString(x++, StringTools.ifNull(tField.getDisplayStyle()));
				ps.setString(x++, StringTools.ifNull(tField.getExample()));
				ps.setString(x++, StringTools.ifNull(tField.getRoleId()));
				ps.setString(x++, StringTools.ifNull(tField.getPrintCell()));
				ps.setInt(x++, tField.getDisplayOrder());
				ps.setInt(x++, tField.getTemp_Id());
				ps.setInt(x, tField.getId());
				ps.execute();
			}

			return;
		} catch (Exception ex) {
			// The first failure is rethrown. Rows already executed stay unless the caller's
			// transaction rolls them back.
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	public void deleteTemplateFields(int temp_Id, HashMap values)
			throws Exception {
		// An empty map returns at once without preparing a statement.
		if (values.size() == 0) {
			return;
		}

		Iterator its = values.keySet().iterator();
		String sql = "Delete from TemplateFieldDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);

			while (its.hasNext()) {
				String id = (String) its.next();
				ps.setInt(1, temp_Id);
				// Keys must parse as ints. A non-numeric key throws NumberFormatException after
				// the earlier deletes have already executed.
				ps.setInt(2, Integer.parseInt(id));
				ps.execute();
			}

			return;
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 模板活动导入
	 * @param templateactions
	 * @param method
	 * @throws Exception
	 */
	public void importTemplateActions(ArrayList templateactions, int method)
			throws Exception {
		String sql = null;

		// Method 0 inserts and any other value updates; both statements bind type, class, template
		// Id and Id in that order.
		if (method == 0) {
			sql = "Insert into TemplateActionDefine_sys(Action_Type,Class,Temp_Id,Id) values(?,?,?,?)";
		} else {
			sql = "Update TemplateActionDefine_sys set Action_Type=?,Class=? where Temp_Id=? and Id=?";
		}

		int x = 1;
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);

			for (int i = 0; i < templateactions.size(); i++) {
				x = 1;

				TemplateActionBean action = (TemplateActionBean) templateactions
						.get(i);
				ps.setInt(x++, action.getActionType());
				// The class name is bound as given, without StringTools.ifNull.
				ps.setString(x++, action.getActionClass());
				ps.setInt(x++, action.getTemp_Id());
				ps.setInt(x, action.getId());
				ps.execute();
			}

			return;
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	public void deleteTemplateActions(int temp_Id, HashMap values)
			throws Exception {
		// An empty map returns at once without preparing a statement; otherwise each key is parsed
		// as an int Id.
		if (values.size() == 0) {
			return;
		}

		Iterator its = values.keySet().iterator();
		String sql = "Delete from TemplateActionDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql);

			while (its.hasNext()) {
				String id = (String) its.next();
				ps.setInt(1, temp_Id);
				ps.setInt(2, Integer.parseInt(id));
				ps.execute();
			}

			return;
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 根据一个组件化单元resultSet得到Javabean
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	protected abstract HtmlUnit getHtmlUnitFromResultSet(ResultSet rs)
			throws Exception;

	/**
	 * 根据一个完整的resultSet得到Javabean
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	protected abstract HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs)
			throws Exception;

	/**
	 * 创建组件化单元
	 * @param htmlUnit
	 * @return
	 */
	public abstract int addHtmlUnit(HtmlUnit htmlUnit);

	/**
	 * 更新组件化单元
	 * @param htmlUnit
	 * @return
	 */
	public abstract int modifyHtmlUnit(HtmlUnit htmlUnit);

	/**
	 * 获取组件化单元
	 * @param id
	 * @return
	 */
	public HtmlUnit getHtmlUnit(int id) {
		// Selects seven columns for the subclass's getHtmlUnitFromResultSet; getFullHtmlUnit
		// selects every column for getHtmlUnitFromResultSet0.
		String sql = "select Id,UnitName,Class_Id,Type,Content,Description,State from HtmlUnit_sys where Id="
				+ id;
		Statement smt = null;
		ResultSet rs = null;
		HtmlUnit html = null;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				html = getHtmlUnitFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return html;
	}

	/**
	 * 获取完整的组件化记录
	 * @param id
	 * @return
	 */
	public HtmlUnit getFullHtmlUnit(int id) {
		// Returns null when no unit has this Id or the query fails.
		String sql = "select * from HtmlUnit_sys where Id=" + id;
		Statement smt = null;
		ResultSet rs = null;
		HtmlUnit html = null;

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				html = getHtmlUnitFromResultSet0(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return html;
	}

	/**
	 * 删除组件化单元
	 * @param ids
	 * @return
	 */
	public int deleteHtmlUnit(String[] ids) {
		int stateCode = 0;
		String sql = "delete from HtmlUnit_sys where Id=?";
		PreparedStatement ps = null;

		try {
			// All Ids are deleted in one transaction: a non-numeric Id throws, the earlier deletes
			// are rolled back, and -1 is returned.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);

			for (int i = 0; i < ids.length; i++) {
				ps.setInt(1, Integer.parseInt(ids[i], 10));
				ps.execute();
			}

			conn.commit();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/**
	 * 获取组件化单元Sql
	 * @param startPos
	 * @param pageSize
	 * @param name
	 * @param classId
	 * @return
	 */
	protected abstract String getHtmlUnitSql(int startPos, int pageSize,
			String name, int classId, int type, int id);

	/**
	 * 获取所有的组件化单元(指定数目)
	 * @param pageNum int,当前要显示第几页的信息
	 * @param pageSize
	 * @param name
	 * @param classId
	 * @param type
	 * @param id
	 * @return
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum, int pageSize,
			String name, int classId, int type, int id) {
		HtmlUnit[] hus = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = "select count(*) from HtmlUnit_sys";
		int startPos = 0;
		Statement smt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		boolean hasName = false;

		// classId -1 switches the count filter to Type, e.g. classId -1 and type 2 give "where
		// Type='2'".
		if (classId != -1) {
			sqlCount += (" where Class_Id=" + classId);
		} else {
			sqlCount += (" where Type='" + type + "'");
		}

		// An Id filter takes precedence; the name is used only when id is -1 and the name is not
		// blank, as a bound LIKE on %name%.
		if (id != -1) {
			sqlCount += (" and Id=" + id);
		} else if (!StringTools.isBlankStr(name)) {
			sqlCount += (" and UnitName like ?");
			hasName = true;
		}

		// pageSize 0 or less becomes 12. For pageNum 3 with size 12, startPos = (3-1)*12 = 24, and
		// pageNum 0 or less keeps startPos 0.
		if (pageSize <= 0) {
			pageSize = 12; //显示页面包含信息数目
		}

		if (pageNum >= 1) {
			startPos = (pageNum - 1) * pageSize; //查询记录起始位置
		}

		// A very large pageNum can overflow the product to a negative number, and this clamps it
		// to 0.
		if (startPos < 0) {
			startPos = 0;
		}

		// The requested pageNum is stored as given, even when it is 0 or less.
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);

		try {
			if (hasName) {
				checkKeyword(name); //判断关键字
			}

			ps = conn.prepareStatement(sqlCount);
			if (hasName) {
				ps.setString(1, "%" + name + "%");
			}
			rs = ps.executeQuery();

			if (rs.next()) {
				//存放总信息(待显示)数目
				pob.setTotalRecordCount(rs.getInt(1));
			}

			// The count result set is closed before rs is reused for the page query.
			ConnectionManager.close(rs);
			smt = conn.createStatement();
			// The page query comes from the subclass with the same filters, so its rows follow the
			// count only if the subclass applies the same rules.
			sql = getHtmlUnitSql(startPos, pageSize, name, classId, type, id);

			rs = smt.executeQuery(sql);

			while (rs.next()) {
				list.add(getHtmlUnitFromResultSet(rs));
			}
		} catch (Exception ex) {
			// An error leaves whatever count and rows were read so far, and pob is still returned.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
		}

		if (list.size() > 0) {
			hus = new HtmlUnit[list.size()];
			hus = (HtmlUnit[]) list.toArray(hus);
		}

		// With no rows the list object is null, not an empty array.
		pob.setListObject(hus);

		return pob;
	}

	/**
	 * 获取所有的指定数目组件化单元
	 * @param pageNum
	 * @param name
	 * @param classId
	 * @param type
	 * @param id
	 * @return
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum, String name, int classId,
			int type, int id) {
		// Uses the default page size of 12.
		return getAllHtmlUnit(pageNum, 12, name, classId, type, id);
	}

	/**
	 * 按类型和状态获取组件化单元
	 * @param type
	 * @param state
	 * @return
	 * @throws Exception
	 */
	public HtmlUnit[] getHtmlUnitByType(int type, int state) throws Exception {
		HtmlUnit[] units = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		// Reads only five columns and fills type from the argument. Exceptions reach the caller,
		// and null is returned when nothing matches.
		String sql = "Select Id,Class_Id,UnitName,TokenNumber,State from HtmlUnit_sys "
				+ "where Type="
				+ type
				+ " and State="
				+ state
				+ "";

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			while (rs.next()) {
				HtmlUnit unit = new HtmlUnit();
				unit.setId(rs.getInt("Id"));
				unit.setClassId(rs.getInt("Class_Id"));
				unit.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
				unit.setTokenNumber(rs.getInt("TokenNumber"));
				unit.setType(type);
				unit.setState(rs.getInt("State"));
				list.add(unit);
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		if (list.size() > 0) {
			units = new HtmlUnit[list.size()];
			units = (HtmlUnit[]) list.toArray(units);
		}

		return units;
	}

	/**
	 * 获取模板所引用的组件切换单元
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	protected HtmlUnit[] getHtmlUnitByIds(String ids) throws Exception {
		// ids is a comma-separated Id list; checkKeyword runs on it before it is placed in the IN
		// clause, and rows are mapped with the full mapper.
		checkKeyword(ids);

		HtmlUnit[] units = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		String sql = "Select * from HtmlUnit_sys where Id in(" + ids + ")";

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);

			while (rs.next()) {
				HtmlUnit unit = getHtmlUnitFromResultSet0(rs);
				list.add(unit);
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		if (list.size() > 0) {
			units = new HtmlUnit[list.size()];
			units = (HtmlUnit[]) list.toArray(units);
		}

		return units;
	}

	/**
	 * (申请)导入组件化类型
	 * @param htmlUnit
	 * @param classId
	 * @param isKeepId
	 * @throws Exception
	 */
	protected abstract void importNewHtmlUnit(HtmlUnit htmlUnit, int classId,
			boolean isKeepId) throws Exception;

	/**
	 * （申请）导入组件化类型
	 * @param ids
	 * @param classId
	 * @param tm
	 * @param isKeepId
	 * @throws Exception
	 */
	public void importHtmlUnit(String ids, int classId, TemplateManager tm,
			boolean isKeepId) throws Exception {
		// Units are read through tm and written through this instance's importNewHtmlUnit, so the
		// two can be different instances. The first failure stops the loop, and units already
		// imported remain.
		HtmlUnit[] units = tm.getHtmlUnitByIds(ids);

		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				importNewHtmlUnit(units[i], classId, isKeepId);
			}
		}
	}

	/**
	 * 获取模板关联的资源
	 * @param temp_Id
	 * @return
	 * @throws Exception
	 */
	public TemplateResource getRelateResources(int temp_Id) throws Exception {
		TemplateResource res = new TemplateResource();
		// The statement is created outside the try, so a failure here throws before the finally
		// block exists to run.
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		StringBuffer tableIds = new StringBuffer();
		int tableId = 0;
		int pos = -1;

		try {
		String sqlComponent = "Select ComponentDefine from TemplateDefine_sys where Temp_Id="
				+ temp_Id;
		rs = smt.executeQuery(sqlComponent);

		if (rs.next()) {
			res.setComponentDefine(getStringFromText(rs, "ComponentDefine"));
		}

		// Collects table Ids reached through positive Field_Id and Add_Field_Id values of the
		// template's fields, joined with union.
		StringBuffer sqlTableId = new StringBuffer(
				"select Distinct(b.TableId) as TableId from "
						+ "TemplateFieldDefine_sys a,UserTableField_sys b where a.Temp_Id=");
		sqlTableId.append(temp_Id).append(
				" and a.Field_Id=b.Id and a.Field_Id>0");
		sqlTableId.append(" union ");
		sqlTableId.append(
				"select Distinct(b.TableId) as TableId from TemplateFieldDefine_sys a,"
						+ "UserTableField_sys b where a.Temp_Id=").append(
				temp_Id).append(" and a.Add_Field_Id=b.Id and a.Add_Field_Id>0");

		if (!StringTools.isBlankStr(res.getComponentDefine())) {
			ComponentParser cp = new ComponentParser();
			cp.parseDefinition(res.getComponentDefine());
			res.setComponentParser(cp);

			String[] listIds = cp.getQueryListId();
			String listId = null;
			res.setListId(listIds);
			res.setHtmlUnit(cp.getHtmlUnitId());

			if (listIds != null) {
				for (int x = 0; x < listIds.length; x++) {
					// A list entry such as "12,abc" keeps only the part before its first comma,
					// "12", and each list adds one more union over its list items.
					if ((pos = listIds[x].indexOf(",")) != -1) {
						listId = listIds[x].substring(0, pos);
					} else {
						listId = listIds[x];
					}

					sqlTableId
							.append(
									" union select Distinct(b.TableId) as TableId from ListItemDefine_sys a,"
											+ "UserTableField_sys b where a.List_Id=").append(
									listId);
					sqlTableId.append(" and a.Field_Id=b.Id and a.Field_Id>0");
				}
			}
		}

		//取模板数据和模板列表数据的数据源Id
		rs = smt.executeQuery(sqlTableId.toString());

		// The leading comma lets every Id be searched as ",id,". E.g. Ids 4, 9, 4 build ",4,9,"
		// and trimming both ends gives ["4","9"].
		tableIds.append(",");

		while (rs.next()) {
			tableId = rs.getInt("TableId");

			if (tableIds.indexOf("," + tableId + ",") == -1) {
				tableIds.append(tableId).append(",");
			}
		}

		// A length over 1 means at least one Id was appended.
		if (tableIds.length() > 1) {
			res
					.setTableId(tableIds.deleteCharAt(0).deleteCharAt(tableIds.length() - 1)
							.toString().split(","));
		}

		//取字段校验Id
		String sqlFieldVerify = "select Id,PrintCell from TemplateFieldDefine_sys "
				+ "where Temp_Id=" + temp_Id;
		// Running a new query on smt closes the previous rs under JDBC rules.
		rs = smt.executeQuery(sqlFieldVerify);

		ArrayList verifyCells = null;

		while (rs.next()) {
			String printCell = rs.getString("PrintCell");

			// Fields with a blank PrintCell are skipped; the rest become pairs of field Id and
			// PrintCell.
			if (!StringTools.isBlankStr(printCell)) {
				if (verifyCells == null) {
					verifyCells = new ArrayList();
				}

				verifyCells.add(new String[] { rs.getInt("Id") + "",
						printCell });
			}
		}

		if ((verifyCells != null) && (verifyCells.size() > 0)) {
			String[][] fieldVerifyIds = new String[verifyCells.size()][2];

			for (int i = 0; i < verifyCells.size(); i++) {
				String[] pair = (String[]) verifyCells.get(i);
				fieldVerifyIds[i][0] = pair[0];
				fieldVerifyIds[i][1] = pair[1];
			}

			res.setFieldVerifyId(fieldVerifyIds);
		}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return res;
	}

	/**
	 * 获得导入的组件化单元Id与对应的源id
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public String[][] getImportHtmlUnitIdRelation(String ids)
			throws Exception {
		checkKeyword(ids);

		// One select per source Id is joined with union. Each select returns the source Id as the
		// literal Oid next to the local Id whose ImportSource equals getImportSource of that
		// source Id.
		String[] temp = ids.split(",");
		StringBuffer sqlBuf = new StringBuffer();
		String[][] result = new String[temp.length][2];
		Statement stmt = null;
		ResultSet rs = null;
		int x = 0;

		for (int i = 0; i < temp.length; i++) {
			if (i > 0) {
				sqlBuf.append(" union ");
			}

			sqlBuf
					.append(
							"Select Id,'").append(temp[i]).append(
							"' as Oid from HtmlUnit_sys where ImportSource='")
					.append(getImportSource(temp[i])).append("'");
		}

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlBuf.toString());

			// The result has one slot per source Id. Unmatched Ids leave null slots at the end,
			// and more matched rows than Ids throw ArrayIndexOutOfBoundsException.
			while (rs.next()) {
				result[x][0] = rs.getString("Oid");
				result[x++][1] = rs.getInt("Id") + "";
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return result;
	}

	/**
	 * 导入字段校验Id（用于申请操作中）
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public String[][] getImportFieldVerifyIdRelation(String ids)
			throws Exception {
		checkKeyword(ids);

		// Same pairing as getImportHtmlUnitIdRelation, but against FieldVerifyDefine_sys.
		String[] temp = ids.split(",");
		StringBuffer sqlBuf = new StringBuffer();
		String[][] result = new String[temp.length][2];
		Statement stmt = null;
		ResultSet rs = null;
		int x = 0;

		for (int i = 0; i < temp.length; i++) {
			if (i > 0) {
				sqlBuf.append(" union ");
			}

			sqlBuf.append("Select Id,'").append(temp[i]).append(
					"' as Oid from FieldVerifyDefine_sys where ImportSource='")
					.append(getImportSource(temp[i])).append("'");
		}

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlBuf.toString());

			// Each row fills the next slot as [source Id, local Id] and does not follow the order
			// of the input list.
			while (rs.next()) {
				result[x][0] = rs.getString("Oid");
				result[x++][1] = rs.getInt("Id") + "";
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		return result;
	}

	/**
	 * 导入组件化单元
	 * @param htmlUnit
	 * @param classId
	 * @return
	 */
	public abstract int importHtmlUnit(HtmlUnit htmlUnit, int classId);
}
