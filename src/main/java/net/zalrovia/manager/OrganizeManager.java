/*
 * Reads and changes an organization tree and its users through SQL on the inherited connection
 * `conn`. Each organization carries a hierarchy string of three-character segments, one per level,
 * so a parent's hierarchy is its child's minus the last three characters. `getInstance` loads a
 * database-specific subclass by reflection, and that subclass supplies the abstract SQL builders.
 * Adding, moving and reordering organizations all derive hierarchy values through
 * `getChildHierarchy` and then rewrite them with `orderOneOrganize`. Failures are printed and
 * reported as `-1`, `false` or `null` instead of being thrown, and the caller must set the
 * connection before any query runs.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

public abstract class OrganizeManager extends A_DbManager
{
	/**
	 * 确定本单位用户注册表是否存在记录
	 * @param organizeId
	 * @return
	 */
	public boolean isExistUser(String organizeId)
	{
		// Returns true as soon as one user row exists for the organization id; the row contents
		// are never read.
		String sql = "select * from SystemUser where OrganizeId=?";
		PreparedStatement stmt=null;
		ResultSet rs=null;
		boolean ok=false;
		try
		{
			// A null id skips the keyword check and is bound as SQL NULL, which `=` never matches,
			// so the result is false.
			if (organizeId != null)
			{
				// The lowercased id goes to the inherited `checkKeyword` first; any exception it
				// throws lands in the catch below and yields false.
				checkKeyword(organizeId.toLowerCase());
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, organizeId);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				ok=true;
			}
		}
		catch (Exception ex)
		{
			ok = false;
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return ok;
	}

	/**
	 * 确定某组织记录是否存在
	 * @param organizeId
	 * @return
	 */
	public boolean isExist(String organizeId)
	{
		// Same existence test as `isExistUser`, but against the organization table, with no
		// keyword check.
		String sql = "select * from organization where OrganizeId=?";
		PreparedStatement stmt=null;
		ResultSet rs=null;
		boolean ok=false;
		try
		{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, organizeId);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				ok=true;
			}
		}
		catch (Exception ex)
		{
			ok = false;
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return ok;
	}

	/**
	 * `getInstance` builds subclasses with `newInstance`, so this no-argument constructor has to
	 * stay public.
	 */
	public OrganizeManager()
	{

	}

	public static OrganizeManager getInstance()
	{
		return getInstance(null);
		}
	/**
	 * Returns null, after printing the exception, when the class cannot be loaded or instantiated
	 * or is not an `OrganizeManager`.
	 */
	public static OrganizeManager getInstance(String db_Type)
	{
		OrganizeManager  om = null;
		String pkName = db_Type;
		try
		{

			// A null type selects `A_DbManager.DEFAULT_DATABASE`; the type names a subpackage,
			// e.g. type `X` loads `net.zalrovia.manager.X.OrganizeManager`.
			if (pkName == null) pkName = A_DbManager.DEFAULT_DATABASE;
			om = (OrganizeManager) Class.forName("net.zalrovia.manager." +
							pkName + ".OrganizeManager").newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return om;
	}

	/**
	 * 返回一个组织的子组织hierarchy
	 * @param orgId
	 * @return
	 */
	private String getChildHierarchy(int orgId)
	{
		// Computes the hierarchy a new child of `orgId` should get, or returns null on any
		// failure, including an orgId whose first row has a null hierarchy.
		String sql=null;
		Statement smt=null;
		ResultSet rs=null;
		String currentNode=null;
		String maxChildNode=null;
		int errorCode=0;
		try
		{
			// Ids 0 and -1 mean the top level, so there is no current node and only the largest
			// top-level hierarchy is read.
			if(orgId!=-1 && orgId!=0)
			{
				sql=getChildHierarchySql(orgId);
				smt=conn.createStatement();
				rs=smt.executeQuery(sql);
				// The subclass query must return the parent's hierarchy in its first row and the
				// largest existing child hierarchy in its second.
				if(rs.next())
				{
					currentNode=rs.getString(1);
					if(currentNode==null)
					{
						throw new Exception("该组织已经不存在");
					}
				}
				// With no second row, `maxChildNode` stays null, meaning the parent has no
				// children yet.
				if(rs.next())
				{
					maxChildNode=rs.getString(1);
				}
			}else
			{
				sql=getChildHierarchySql1();
				smt=conn.createStatement();
				rs=smt.executeQuery(sql);
				if(rs.next())
				{
					maxChildNode=rs.getString(1);
				}
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
			errorCode=-1;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// `StringTools.getHierarchy` combines the parent node and the largest child into the next
		// hierarchy; a null `currentNode` stands for the top level.
		return (errorCode==0)?StringTools.getHierarchy(currentNode,maxChildNode):null;

	}

	protected abstract String getChildHierarchySql(int orgId);

	protected abstract String getChildHierarchySql1();

	/**
	 * 增加一个组织
	 * @param org
	 * @return
	 */
	public int addOrganize(Organize org)
	{
		PreparedStatement ps=null;
		String hierarchy=null;
		int stateCode=0;
		try
		{
			// The hierarchy the caller set on `org` is ignored and replaced by one derived from
			// the parent.
			hierarchy=getChildHierarchy(org.getParentId());
			if(hierarchy!=null)
			{
				org.setHierarchy(hierarchy);
				// The subclass SQL must take its ten parameters in the order bound below, starting
				// with parent id, name and hierarchy.
				ps=conn.prepareStatement(getAddOrganizeSql());
				ps.setInt(1,org.getParentId());
				ps.setString(2,StringTools.ifNull(org.getName()));
				ps.setString(3,StringTools.ifNull(org.getHierarchy()));
				ps.setInt(4,org.getType());
				ps.setString(5,StringTools.ifNull(org.getPrincipal()));
				ps.setString(6,StringTools.ifNull(org.getLinkman()));
				ps.setString(7,StringTools.ifNull(org.getContact()));
				ps.setString(8,StringTools.ifNull(org.getAddress()));
				ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
				ps.setString(10,StringTools.ifNull(org.getDescription()));

				ps.execute();
			}else
			{
				// A null hierarchy means the parent lookup failed, so nothing is inserted and -1
				// is returned.
				stateCode=-1;
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			stateCode=-1;
		}finally
		{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	protected abstract String getAddOrganizeSql();

	protected abstract String getUpdateOrganizationSql(String length,String oldHierarchy);

	public abstract Map getOrganizeFullName(String organizeId);

	/**
	 * 更新一个组织
	 * @param org
	 * @return
	 */
	public int updateOrganize(Organize org)
	{
		String sql = "update Organization set parentId=?,name=?,hierarchy=?,type=?,principal=?,linkman=?,contact=?,address=?,"
						 + "organLevel=?,description=? where OrganizeId=?";
		PreparedStatement ps=null;
		Statement stmt=null;
		int stateCode=0;
		// The caller's `org` must still hold the hierarchy currently stored; it is the key for
		// finding and rewriting the old subtree.
		String oldHierarchy=org.getHierarchy();
		try
		{
			// Returns null on failure, "0" when the parent is unchanged, or otherwise the new
			// hierarchy under the new parent.
			String newHierarchy=getNewHierarchy(org.getParentId(),oldHierarchy);
			if(newHierarchy==null)
			{
				throw new Exception("无法计算组织层级");
			}
			// Only a real move rewrites hierarchies; when the parent is unchanged, just the plain
			// column update below runs.
			if(!"0".equals(newHierarchy))
			{
				org.setHierarchy(newHierarchy);
				int len=oldHierarchy.length();
				// The old hierarchy and its length are handed to the subclass SQL so it can select
				// the whole subtree by prefix.
				String markSubtreeSql=getUpdateOrganizationSql(len+"",oldHierarchy);
				stmt=conn.createStatement();
				stmt.execute(markSubtreeSql);
				// A failure here throws a RuntimeException, which the catch below turns into -1
				// before the row update is reached.
				orderOneOrganize(oldHierarchy,newHierarchy);
			}
			ps=conn.prepareStatement(sql);
			ps.setInt(1,org.getParentId());
			ps.setString(2,StringTools.ifNull(org.getName()));
			ps.setString(3,org.getHierarchy());
			ps.setInt(4,org.getType());
			ps.setString(5,StringTools.ifNull(org.getPrincipal()));
			ps.setString(6,StringTools.ifNull(org.getLinkman()));
			ps.setString(7,StringTools.ifNull(org.getContact()));
			ps.setString(8,StringTools.ifNull(org.getAddress()));
			ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
			ps.setString(10,StringTools.ifNull(org.getDescription()));
			ps.setInt(11,org.getOrganizeId());
			ps.execute();

		}catch(Exception ex)
		{
			ex.printStackTrace();
			stateCode=-1;
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;

	}

	/**
	 * Example: old "001002" with parent hierarchy "001" returns "0", while parent "003" returns a
	 * new child slot under "003".
	 */
	private String getNewHierarchy(int parentId,String oldHierarchy)
	{
		Statement stmt=null;
		ResultSet rs=null;
		String parentHierarchy="";
		String newHierarchy="0";
		// The parent id is an int, so concatenating it cannot break the SQL.
		String sql="select hierarchy from Organization where OrganizeId="+parentId;
		try
		{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next())
			{
				parentHierarchy=rs.getString(1);
				// Throws for an old hierarchy shorter than three characters, and the catch then
				// returns null.
				if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy))
				{
					newHierarchy=getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3)
			{
				// The parent row is missing but the organization was nested, so it moves to the
				// top level; a top-level organization keeps "0".
				newHierarchy=getChildHierarchy(0);
			}
			return newHierarchy;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * 删除一个组织
	 * @param orgId
	 * @return
	 */
	public int deleteOrganize(int orgId)
	{
		Statement smt=null;
		int stateCode=0;
		try
		{
			smt=conn.createStatement();
			// Users are deleted first; if this fails, the organization delete is skipped and -1 is
			// returned.
			smt.execute("delete from SystemUser where Organizeid="+orgId);
			// Only this row is deleted; child organizations and their users are left as they are.
			smt.execute("delete from Organization where OrganizeId="+orgId);
		}catch(Exception ex)
		{
		  ex.printStackTrace();
			stateCode=-1;
		}finally
		{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}

	/**
	 * 得到下一级组织信息
	 * @param id
	 * @return
	 */
	public Organize[] searchSubOrganizeById(int id)
	{
		Statement stmt=null;
		ResultSet rs=null;
		Organize[] orgs = null;
		// Only direct children are returned, ordered by hierarchy, which for fixed-width segments
		// matches sibling order.
		String sql="select * from Organization where parentId="+id+" order by hierarchy";
		Vector vec = new Vector();
		try
		{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				vec.add(getOrgInfoFromResultSet(rs));
			}
			// No children and errors both give null, not an empty array.
			if (vec.size() > 0)
			{
				orgs=new Organize[vec.size()];
				orgs=(Organize[])vec.toArray(orgs);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return orgs;
	}

	protected abstract String getOrderOrganizeUpdateSql(String length,String hierarchy);

	/**
	 * 组织排序
	 * @param org
	 * @return
	 */
	public int orderOrganize(String[] org)
	{
		int statCode=0;
		Statement stmt=null;
		String sql="";
		String parentHierarchy="";
		String currentOrder="";
		try
		{
			if(org!=null)
			{
				// Expects hierarchies of siblings in the desired new order, all of the same length
				// as the first; an empty array throws here and gives -1, and a null array gives 0
				// without any change.
				int len=org[0].length();
				if(len>3)
				{
					// A top-level sibling list, with length 3, has an empty parent prefix.
					parentHierarchy=org[0].substring(0,(len-3));
				}
				String strHierarchy=StringTools.getStringArr(org);
		  // Runs the subclass SQL over all listed hierarchies before any sibling is renumbered.
		  sql=getOrderOrganizeUpdateSql((len+""),strHierarchy);
		  stmt=conn.createStatement();
		  stmt.execute(sql);
				for(int i=0;i<org.length;i++)
				{
					// `getNextOrder` advances the segment for position i+1, and each sibling's
					// subtree is then moved to parent prefix plus that segment.
					currentOrder=StringTools.getNextOrder(currentOrder,i+1);
					orderOneOrganize(org[i],parentHierarchy+currentOrder);
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			statCode=-1;
		}finally
		{
			ConnectionManager.close(stmt);
		}
		return statCode;
	}

	protected abstract String getOrderOneOrganizeSql(String resHierarchy,String newHierarchy);


	/**
	 * 对一同级组织重新定位
	 * @param resHierarchy
	 * @param newHierarchy
	 */
	protected void orderOneOrganize(String resHierarchy,String newHierarchy)
	{
		Statement stmt=null;
		// The subclass SQL rewrites every hierarchy that starts with `resHierarchy` so that it
		// starts with `newHierarchy` instead.
		String sql=getOrderOneOrganizeSql(resHierarchy,newHierarchy);
		try
		{
			stmt=conn.createStatement();
			stmt.execute(sql);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			// Rethrown unchecked so the multi-step callers stop at the first failed rewrite and
			// report -1.
			throw new RuntimeException(ex);
		}finally
		{
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Builds a quoted list such as `'a','b'` of the role's login ids; on error it returns whatever
	 * was collected so far.
	 */
	private String getRoleUserStr(String roleId)
	{
		String loginId="";
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sql="select loginId from userroledefine where roleid=?";
		try
		{
			stmt=conn.prepareStatement(sql);
			stmt.setString(1,roleId);
			rs=stmt.executeQuery();
			while(rs.next())
			{
				if("".equals(loginId))
				{
					loginId="'"+rs.getString("loginId")+"'";
				}else
				{
					loginId=loginId+",'"+rs.getString("loginId")+"'";
				}
			}
			return loginId;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return loginId;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}


	/**
	 *通过组织id和角色id得到某一组织下的不属该角色的用户
	 * @param orgId
	 * @param roleId
	 * @return
	 */
	public User[] getOneOrgUser(String orgId,String roleId)
	{
		User[] users=null;
		User user=null;
		Vector vec = new Vector();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sql="";
		String loginId="";
		try
		{
			// The list only decides which query runs; the exclusion itself is done by the
			// subquery, which binds roleId.
			loginId=getRoleUserStr(roleId);
			if("".equals(loginId))
			{
				sql="select loginId,Name,userType from systemuser where  Organizeid=?";
			}else
			{
				sql="select loginId,Name,userType from systemuser where  Organizeid=? and loginId not in("
					+"select loginId from userroledefine where roleid=? and loginId is not null)";
			}

	  stmt=conn.prepareStatement(sql);
	  stmt.setString(1,orgId);
	  // The second placeholder exists only in the subquery form, so roleId is bound only then.
	  if(!"".equals(loginId))
	  {
		  stmt.setString(2,roleId);
	  }
	  rs=stmt.executeQuery();
			while(rs.next())
			{
				user=new User();
				user.setLoginid(rs.getString("loginId"));
				user.setName(rs.getString("Name"));
	   // A userType of -1 marks an anonymous user; every other value is described as an ordinary
	   // user.
	   if(rs.getInt("userType")==-1)
				{
					user.setDescription("匿名用户");
				}else
				{
					user.setDescription("普通用户");
				}
	   vec.add(user);
			}
			if (vec.size() > 0)
			{
				users=new User[vec.size()];
				users=(User[])vec.toArray(users);
			}
			return users;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return users;
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}
	/**
	 * 得到全部组织信息
	 * @return
	 * @param id :根据组织id得到组织信息
	 */
	public Organize[] searchOrganizeId(int id)
	{
		Statement stmt=null;
		ResultSet rs=null;
		String sql="";
		Organize[] orgs=null;
		Vector vec = new Vector();
		try
		{
			// The subclass decides which rows match; they must carry every column that
			// `getOrgInfoFromResultSet` reads.
			sql=getSearchOrganizeIdSql(id);
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				vec.add(getOrgInfoFromResultSet(rs));
			}
			if (vec.size() > 0)
			{
				orgs=new Organize[vec.size()];
				orgs=(Organize[])vec.toArray(orgs);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return orgs;
	}


    protected abstract String getSearchOrganizeIdSql(int id);

	/**
	 * 得到单一一个组织
	 * @param orgId
	 * @return
	 */
	public Organize getOrganize(int orgId)
	{
		Organize org=null;
		Statement smt=null;
		ResultSet rs=null;
		try
		{
			smt=conn.createStatement();
			// Returns null when no row matches or the query fails.
			rs=smt.executeQuery("select * from Organization where OrganizeId="+orgId);
			if(rs.next())
			{
				org=getOrgInfoFromResultSet(rs);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return org;

	}

	/**
	 * 得到管理组织
	 * @return
	 */
	public TreeMap geAdminRangeOrg(Operator op)
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		TreeMap orgList = new TreeMap();
		// Returns null for a non-anonymous operator whose type has bit 1 set but which has neither
		// an admin range string nor `isHaveAdminRange`; a null operator gets an empty map.
		if (op != null && op.getUserType() != -1 &&
		(op.getUserType() & 1) == 1
		&& (op.getAdminRange() == null || op.getAdminRange().equals("")) && op != null && !op.isHaveAdminRange())
		{
			return null;
		}


		try
		{
			if(op!=null )
			{
				smt = conn.createStatement();
				rs = smt.executeQuery(geAdminRangeSql(op));
				while ( rs.next())
				{
					Organize org = getOrgInfoFromResultSet(rs);
					// Keyed by hierarchy, so the TreeMap's string order puts each parent before
					// its children, e.g. "001" < "001001" < "002", and the first row wins for a
					// repeated hierarchy.
					if (!orgList.containsKey(org.getHierarchy()))
					{
						orgList.put(org.getHierarchy(), org);
					}

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 得到管理组织
	 * @return
	 */
	public Map geAdminRangeOrg1(Operator op)
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		Map orgList = new HashMap();
		// Only `isHaveAdminRange` decides here; a null operator skips the query and gets an empty
		// map.
		if(op != null && (!op.isHaveAdminRange())){return null;}

		try
		{
			if(op!=null )
			{
				smt = conn.createStatement();
				rs = smt.executeQuery(geAdminRangeSql(op));
				while ( rs.next())
				{
					Organize org = getOrgInfoFromResultSet(rs);
					// Entries are keyed by the organization id as a string, e.g. "12".
					if (!orgList.containsKey(org.getHierarchy()))
					{
						orgList.put(org.getOrganizeId()+"", org);
					}

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 由组织编号求出其Hierarchy值
	 * @param orgIds
	 * @return
	 */
	public String[] getOrgHierarchy(String orgIds)
	{
		String sql = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		ArrayList list = null;
		String[] orgHierarchy = null;
		String[] ids = null;
		if (orgIds != null && !orgIds.equals(""))
		{
			// Example: "3, 7" builds `in(?,?)` and binds "3" and "7" after trimming.
			ids = orgIds.split(",");
			StringBuffer marks = new StringBuffer();
			for (int i = 0; i < ids.length; i++)
			{
				if (i > 0) marks.append(",");
				marks.append("?");
			}
			sql = "select hierarchy from Organization where OrganizeId in(" + marks + ")";
		}
		else
		{
			return null;
		}
		list = new ArrayList();
		try
		{
			smt = conn.prepareStatement(sql);
			for (int i = 0; i < ids.length; i++)
			{
				smt.setString(i + 1, ids[i].trim());
			}
			rs = smt.executeQuery();
			while (rs.next())
			{
				list.add(rs.getString("hierarchy"));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// The rows come back in database order, not the order of the input ids; null means no rows
		// or bad input.
		if (list.size() > 0)
		{
			orgHierarchy = new String[list.size()];
			orgHierarchy = (String[]) list.toArray(orgHierarchy);
		}

		return orgHierarchy;
	}

	protected abstract String geAdminRangeSql(Operator op);

	/**
	 * 判断是否在可管理组织范围内
	 * @param orgId
	 * @param op
	 * @return
	 */
	public boolean isInAdminRange(int orgId, Operator op)
	{
		boolean isInRange = false;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(getIsInAdminRangeSql(orgId, op));
			// The subclass SQL must return a count in its first column, and any positive count
			// means the organization is in range.
			if (rs.next() && rs.getInt(1) > 0)
			{
				isInRange = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return isInRange;

	}

	protected abstract String getIsInAdminRangeSql(int orgId,Operator op);

	/**
	 * 得到本组织的子组织信息
	 * @param orgId
	 * @return
	 */
	public Organize[] getChildren(int orgId, Operator op)
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		Organize[] orgs = null;
		ArrayList orgList = new ArrayList();
		// Out of range, including when the range check itself fails, returns null without
		// querying.
		boolean isInRange = isInAdminRange(orgId, op);
		if (!isInRange) return null;
		try
		{

			// Id 0 returns every organization; other ids use the subclass query.
			if (orgId == 0)
			{
				// 本组织为主管组织，得到所有组织信息
				sql = "select * from Organization order by Hierarchy";
			}
			else
			{
				sql = getChildrenSql(orgId);
			}
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while ( rs.next())
			{
				orgList.add(getOrgInfoFromResultSet(rs));
			}
			if (orgList.size() > 0)
			{
				orgs = new Organize[orgList.size()];
				orgs = (Organize[]) orgList.toArray(orgs);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgs;
	}

	protected abstract String getChildrenSql(int orgId);

	/**
	 * 获得resultset中组织信息生成一个组织对像
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	protected Organize getOrgInfoFromResultSet(ResultSet rs) throws Exception
	{
		// String columns go through `ifNull`, while `getInt` returns 0 for NULL ids, parent ids or
		// types.
		Organize org = new Organize();
		org.setOrganizeId(rs.getInt("OrganizeId"));
		org.setParentId(rs.getInt("ParentId"));
		org.setName(StringTools.ifNull(rs.getString("Name")));
		org.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		org.setType(rs.getInt("Type"));
		org.setPrincipal(StringTools.ifNull(rs.getString("Principal")));
		org.setLinkman(StringTools.ifNull(rs.getString("LinkMan")));
		org.setContact(StringTools.ifNull(rs.getString("Contact")));
		org.setAddress(StringTools.ifNull(rs.getString("Address")));
		org.setOrganLevel(StringTools.ifNull(rs.getString("OrganLevel")));
		org.setDescription(StringTools.ifNull(rs.getString("Description")));
		return org;
	}

	/**
	 * 测试方法
	 * @param agrs String[]
	 * @throws Exception
	 */
	public static void main(String[] agrs) throws Exception
	{
		// Uses the default database subclass and needs a connection set before any call.
		OrganizeManager um = getInstance();
		um.setConnection(ConnectionManager.getInstance().getConnection());
		Organize org = new Organize();
		org.setAddress("111");
		org.setParentId(11);
		org.setName("name");
		// This placeholder hierarchy is overwritten by `addOrganize` with one computed under
		// parent 11.
		org.setHierarchy("hierarchy");
		org.setType(1);
		org.setPrincipal("principal");
		org.setLinkman("linkman");
		org.setContact("contact");
		org.setAddress("address");
		org.setOrganLevel("organLevel");
		org.setDescription("description");

		// The returned status is ignored, so a failed insert shows only as a printed stack trace.
		um.addOrganize(org);

	}




}
