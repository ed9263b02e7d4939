/*
 * Reads and writes role classes, roles, the links between roles and classes, and the links between
 * users and roles, using the connection inherited from A_DbManager. Role classes form a tree whose
 * hierarchy codes grow by three characters per level, and the parent's code is the child's code
 * minus its last three characters. getInstance loads a database-specific subclass by reflection,
 * and that subclass supplies the dialect SQL through the abstract builders. Comma-separated id
 * lists are parsed by splitList and bound through placeholders and bindList. Deletions run in a
 * fixed order: user links first, then class-role links, then the rows themselves. Most methods
 * print exceptions and report failure through a status code, null or an empty result.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public abstract class RoleManager extends A_DbManager{
    /**
     * Configuration singleton; it is read only by getAllRoles() to get the default permission
     * class list.
     */
    private Configuration conf = Configuration.getInstance();

    /**
     * Passing null makes the lookup fall back to DEFAULT_DATABASE.
     */
    public static RoleManager getInstance(){
		return getInstance(null);
	}

    /**
     * Returns true as soon as one row with the given id exists. A database error is printed and
     * also returns false, so callers cannot tell a failure from a missing row.
     */
    public boolean isExist(String roleClassId){
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ok = false;
        String sql = "select * from roleclassdefine where id=?";
        try{
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,roleClassId);
            rs = stmt.executeQuery();
            if(rs.next()) ok = true;
        }catch(Exception ex){
            ok = false;
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return ok;
    }

    /**
     * Turns a comma list into bind values. Each item is trimmed, and an item wrapped in single
     * quotes is unwrapped with doubled quotes collapsed, e.g. "'a''b', 7" gives ["a'b", "7"]. A
     * null list throws NullPointerException. An empty string yields one empty item, so an IN list
     * still gets one placeholder.
     */
    private static String[] splitList(String list){
        String[] items = list.split(",");
        for(int i=0;i<items.length;i++){
            String item = items[i].trim();
            if(item.length()>=2&&item.startsWith("'")&&item.endsWith("'"))
                item = item.substring(1,item.length()-1).replaceAll("''","'");
            items[i] = item;
        }
        return items;
    }

    /**
     * Builds count comma-separated markers, e.g. 3 gives "?,?,?". The count must equal the number
     * of items bound later by bindList, or execution fails.
     */
    private static String placeholders(int count){
        StringBuffer buf = new StringBuffer();
        for(int i=0;i<count;i++){
            if(i>0) buf.append(",");
            buf.append("?");
        }
        return buf.toString();
    }

    /**
     * Binds items to consecutive parameters starting at start and returns the next free index,
     * e.g. start 2 with three items fills 2..4 and returns 5, so callers can bind more parameters
     * after the list.
     */
    private static int bindList(PreparedStatement ps,int start,String[] items)throws SQLException{
        for(int i=0;i<items.length;i++) ps.setString(start+i,items[i]);
        return start+items.length;
    }
    /**
	 * 通过数据库类型生成RoleManager实例
	 * 当db_Type为null时候，按default的方式生成
	 * @param db_Type 数据库类型
	 * @return 相应的RoleManager实例
	 */
    public static RoleManager getInstance(String db_Type) {
		// The class name is built from the package name, e.g. type "abc" loads
		// net.zalrovia.manager.abc.RoleManager. Any lookup or instantiation failure is printed and
		// null is returned, so callers must check for null.
		RoleManager rm = null;
		String pkName = db_Type;
		try {
			if(pkName==null) pkName = DEFAULT_DATABASE;
			rm = (RoleManager)Class.forName("net.zalrovia.manager."+pkName+".RoleManager").newInstance();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return rm;
	}

    /**
     * Must produce an insert with four parameters in the order parentId, name, hierarchy, resId,
     * matching how addRoleClass binds them.
     */
    protected abstract String getAddRoleClassSql();
	/**
	 *获取当前的角色分类id的子节点层次结构.
	 * 如果欲调整的角色分类id等于0或-1时，则取
	 * 查询结果的第一条记录作为最大子节点；否则
	 * 第一条记录为当前节点，第二条记录为最大子节点.
	 *@param id 欲调整的角色分类id
     *@return 当前的角色分类的hierarchy
	 */
	private String getChildHierarchy(int id){
        // The result is whatever StringTools.getHierarchy derives from the current node and its
        // largest child. Any exception, including a first row whose value is null, returns null,
        // and addRoleClass and getNewHierarchy treat that as failure.
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        String currentNode = null,
               maxChildNode = null;
        try{
            // For 0 and -1 only the first row is read, and it is taken as the largest child while
            // the current node stays null.
            if(id==-1||id==0){
                sql = getChildHierarchySql1();
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if(rs.next()){
                    maxChildNode = rs.getString(1);
                }
            }else{
                sql = getChildHierarchySql(id);
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                // Rows are read by position: the first is the node itself and the second is its
                // largest child. If there is only one row, the child stays null.
                if(rs.next()){
                    currentNode = rs.getString(1);
                    if(currentNode==null){
                        throw new Exception("该角色分类已经不存在");
                    }
                }
                if(rs.next()){
                    maxChildNode = rs.getString(1);
                }
            }
        }catch(Exception ex){
        	ex.printStackTrace();
        	return null;
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return StringTools.getHierarchy(currentNode,maxChildNode);
	}

    /**
     * Dialect query for a non-root node: its first row must carry the node's own hierarchy and its
     * second row the largest child's hierarchy.
     */
    protected abstract String getChildHierarchySql(int id);

    /**
     * Root variant: the first column of its first row is taken as the largest top-level hierarchy.
     */
    protected abstract String getChildHierarchySql1();

    /**
     * 取得表中所有Hierarchy
     * @return Hierarchy的ArrayList,无记录时候返回的ArrayList长度为0
     */
    public ArrayList getRoleClass(){
        // Returns every hierarchy string in table order. On error, the list holds the rows read
        // before the failure.
        ArrayList al = new ArrayList();
        String sql = "select hierarchy from roleclassdefine";

        Statement stmt = null;
        ResultSet rs = null;
        try{
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while(rs.next())
                al.add(rs.getString("hierarchy"));
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return al;
    }

    /**
    * 取得全部角色.
    * 按配置中的权限分类
    * 取得相应角色分类中的角色
    * @return TreeMap
    */
    public TreeMap getAllRoles(){
        // Uses the configured permission class list; if that list is blank, the roles of all
        // classes are returned.
        return getAllRoles(conf.getPermissionClass());
    }

    /**
    * 取得全部角色.
    * 按给定的角色分类标识(逗号分隔)取得相应角色分类中的角色，
    * 为空时取得所有角色分类中的角色
    * @param classId 角色分类标识
    * @return TreeMap
    */
    public TreeMap getAllRoles(String classId){
        String sql = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TreeMap mapRole = new TreeMap();
        String[] arrClassId = null;
        // Blank input removes the class filter entirely instead of returning nothing.
        if(StringTools.isBlankStr(classId)){
            sql = "select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b where a.RoleId=b.RoleId";
        }else{
            arrClassId = splitList(classId);
            sql = "select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b where a.RoleId=b.RoleId and b.ClassId in(" + placeholders(arrClassId.length) + ")";
        }
        try{
            stmt = conn.prepareStatement(sql);
            if(arrClassId!=null) bindList(stmt,1,arrClassId);
            rs = stmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            // RoleId may be numeric or character depending on the schema, so its column type is
            // checked once and the matching setter is used for every row.
            int ind_RoleId = rs.findColumn("RoleId");
            int type = rsmd.getColumnType(ind_RoleId);
            boolean isRoleIdChar = false;
            if(type==Types.CHAR||type==Types.VARCHAR) isRoleIdChar = true;

            while(rs.next()){
                Role r = new Role();
                if(!isRoleIdChar)
                    r.setRoleId(rs.getInt("RoleId"));
                else
                    r.setRoleID(rs.getString("RoleId"));

                r.setRoleClassId(rs.getInt("ClassId"));
                r.setRoleName(rs.getString("RoleName"));
                r.setSystemMark(rs.getString("SystemMark"));
                r.setDescription(rs.getString("description"));
                // The map is keyed by role id, so a role linked to several classes appears once.
                // The last row read wins and carries that row's ClassId.
                mapRole.put(r.getRoleID(),r);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return mapRole;
    }

    /**
	* 取得全部角色分类数据.
	* @return TreeMap
	*/
	public TreeMap getAllRoleClass(){
        Statement stmt = null;
        ResultSet rs = null;
		// Keyed by hierarchy, so iteration follows hierarchy string order, where a parent's code
		// sorts before its descendants', e.g. "001" before "001002".
		TreeMap roleClasses = new TreeMap();
		String sql = "select * from roleclassdefine";
		RoleClass rc = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				rc = getRoleClassFromResultSet(rs);
				// Only the first row for a given hierarchy is kept; later rows with the same code
				// are dropped.
				if(!roleClasses.containsKey(rc.getHierarchy()))
					roleClasses.put(rc.getHierarchy(),rc);
			}
        }catch(Exception ex){
        	ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return roleClasses;
    }

    /**
	* 按关键字取得相应的角色分类
	* @param id 角色分类关键字
	* @return RoleClass
	*/
	public RoleClass getRoleClassByKey(int id){
        Statement stmt = null;
        ResultSet rs = null;
		RoleClass rc = null;
        // id is an int, so the concatenation yields a numeric literal. A missing row and an error
        // both return null.
        String sql = "select * from roleclassdefine where id=" + id;

		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				rc = getRoleClassFromResultSet(rs);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
		return rc;
	}

    /**
     * 添加角色分类
     * @param rc 要添加的角色分类
     * @return int 操作状态
     *         -1 错误
     *         0 成功
     */
    public int addRoleClass(RoleClass rc){
        PreparedStatement ps = null;
        String hierarchy = null;
        int stateCode = 0;
        try{
            if(rc!=null){
                // The hierarchy is derived from the parent's subtree and written back into rc, so
                // the caller's object carries the stored code afterwards.
                hierarchy = getChildHierarchy(rc.getParentId());
                // A null hierarchy means the lookup failed, so nothing is inserted.
                if(hierarchy!=null){
                    rc.setHierarchy(hierarchy);
                    ps = conn.prepareStatement(getAddRoleClassSql());
                    ps.setInt(1,rc.getParentId());
                    ps.setString(2,StringTools.ifNull(rc.getName()));
                    ps.setString(3,StringTools.ifNull(rc.getHierarchy()));
                    ps.setString(4,StringTools.ifNull(rc.getResId()));
                    ps.execute();
                }else{
                    stateCode = -1; //未知的错误
                }
            }else{
                stateCode = -1; //未知的错误
            }
        }catch(Exception ex){
        	stateCode = -1; //未知的错误
        	ex.printStackTrace();
        }finally{
            ConnectionManager.close(ps);
        }
        return stateCode;
    }
    /**
	 * 删除角色分类数据
	 * @param id 欲删除的角色分类id
	 * @return int 操作状态
	 *             -1 错误
	 *             0 完成
	 */
    public int deleteRoleClass(String id){
        int stateCode = 0;
        PreparedStatement smt = null;
        try{
        	// Links are removed first; the class rows are deleted only when deleteRoleRoleClass
        	// reports 1.
        	if(deleteRoleRoleClass(id)==1){
        		String[] ids = splitList(id);
        		smt = conn.prepareStatement("delete from roleclassdefine where id in ("+placeholders(ids.length)+")");
        		bindList(smt,1,ids);
        		smt.execute();
        	}else if(id!=null&&!id.equals("")){
        		stateCode = -1;
        	}
        }catch(Exception ex){
            stateCode = -1;
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * Returns 1 once the user links of all roles in the listed classes and the class-role links
     * are deleted. It returns 0 for a blank id or on any failure. Rows in RoleDefine are left in
     * place.
     */
    public int deleteRoleRoleClass(String roleClassId){
        int stateCode = 0;
        if(roleClassId==null||roleClassId.equals(""))
        	return stateCode;
        PreparedStatement smt = null;

        try{//先删除这些角色分类下角色的用户关联，再删除角色分类与角色的关联
            // searchRoleRoleClass returns "" when no role is linked, and deleteRoleUser treats
            // that as success, so classes without roles still reach the link deletion.
            if(deleteRoleUser(searchRoleRoleClass(roleClassId),"") == 1){
                String[] ids = splitList(roleClassId);
                smt = conn.prepareStatement("delete from role_roleclassdefine where classId in(" + placeholders(ids.length) + ")");
                bindList(smt,1,ids);
                smt.execute();
                stateCode = 1;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(smt);
        }
        return stateCode;
    }

	/**
	 * Shared row mapper for roleclassdefine queries. The result set must be positioned on a row
	 * and contain id, parentid, name, hierarchy and resid.
	 */
	protected RoleClass getRoleClassFromResultSet(ResultSet rs)throws Exception{
		RoleClass aRoleClass = new RoleClass();
		aRoleClass.setId(rs.getInt("id"));
		aRoleClass.setParentId(rs.getInt("parentid"));
		aRoleClass.setName(StringTools.ifNull(rs.getString("name")));
		aRoleClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		aRoleClass.setResId(StringTools.ifNull(rs.getString("resid")));
		return aRoleClass;
	}

    /**
     * Returns "0" when the hierarchy can stay as it is, a newly derived code when the class moves,
     * or null on failure. The old code minus its last three characters is the current parent's
     * code.
     */
    private String getNewHierarchy(int parentId,String oldHierarchy){
        //parentId为试图变更的父分类id
        Statement stmt = null;
        ResultSet rs = null;
        String parentHierarchy = "";
        String newHierarchy = "0";
        String sql = "select hierarchy from RoleClassDefine where id="+parentId;
        try{
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if(rs.next()){
                parentHierarchy = rs.getString(1);
                // Example: old code "001004" under a parent with code "001" compares equal and
                // keeps "0". If the new parent's code is "002", a new child code under that parent
                // is derived.
                if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy)){
                    //父分类id已经改变
                    newHierarchy = getChildHierarchy(parentId);
                }
            }else if(oldHierarchy.length()>3){
                newHierarchy = this.getChildHierarchy(0);
            }
        }catch(Exception ex){
            // Any exception, such as a null old code or one shorter than three characters, gives
            // null.
            ex.printStackTrace();
            newHierarchy = null;
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return newHierarchy;
    }

    /**
     * Receives the old code's length as a string together with the old code. updateRoleClass runs
     * its result before orderOneRoleClass.
     */
    protected abstract String getUpdateRoleClassSql(String len,String oldHierarchy);

    /**
	 * 更新角色分类
	 * @param aRoleClass 欲更新的角色分类
	 * @return int 操作状态
	 *         -1 错误
	 *         0 成功
	 */
    public int updateRoleClass(RoleClass aRoleClass){
        String sql = "update RoleClassDefine set parentid=?,name=?,hierarchy=?,resid=? where id=?";
        PreparedStatement ps = null;

        Statement stmt = null;
        int stateCode = 0;
        // This is read before the try, so a null argument throws NullPointerException to the
        // caller instead of returning -1.
        String oldHierarchy = aRoleClass.getHierarchy();

        try{
            //判断该角色分类父部门(父分类)是否修改
            String newHierarchy = getNewHierarchy(aRoleClass.getParentId(), oldHierarchy);
            if(newHierarchy==null) throw new Exception("该角色分类已经不存在");
            //如果父分类已改变，则应该处理子分类的Hierarchy
            if (!("0".equals(newHierarchy))) {
                aRoleClass.setHierarchy(newHierarchy); //设置该分类的新的Hierarchy
                int len = oldHierarchy.length();
                // Example: a class whose old code is "001004" passes "6" and "001004".
                String markSubtreeSql = getUpdateRoleClassSql("" + len, oldHierarchy);
                stmt = conn.createStatement();
                stmt.execute(markSubtreeSql);
                // Runs after the subclass statement. orderOneRoleClass only prints its own errors,
                // so a failure there does not stop the row update below.
                this.orderOneRoleClass(oldHierarchy,newHierarchy);
            }
            // The row itself is written last, with the new hierarchy already set on aRoleClass.
            ps = conn.prepareStatement(sql);
            ps.setInt(1,aRoleClass.getParentId());
            ps.setString(2,aRoleClass.getName());
            ps.setString(3,StringTools.ifNull(aRoleClass.getHierarchy()));
            ps.setString(4,StringTools.ifNull(aRoleClass.getResId()));
            ps.setInt(5,aRoleClass.getId());
            ps.execute();
        }catch(Exception ex){
            ex.printStackTrace();
			stateCode = -1;
        }finally{
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    protected abstract String getOrderOneRoleClass(String resHierarchy, String newHierarchy);

    /**
     * Executes the dialect SQL built from the old and new hierarchy. Errors are printed and never
     * reported to the caller.
     */
    protected void orderOneRoleClass(String resHierarchy, String newHierarchy) {
        Statement stmt = null;
        String sql = getOrderOneRoleClass(resHierarchy, newHierarchy);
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
     * 取得当前用户权限内当前角色分类的角色列表
     *
     *@param roleClassId 角色分类标识
     *@param pageNum 当前页号
     *@return PageObjectBean
     */
    public PageObjectBean getRoleByAdmin(String roleClassId,int pageNum){
        int curPageNum = pageNum;
        int curPageSize = 12;

        // Page 0 is treated as the first page, while negative numbers pass through unchanged. The
        // page size is fixed at 12.
        if(curPageNum==0) curPageNum = 1;
        return getRoleByAdmin(roleClassId,curPageNum,curPageSize);
    }

    public abstract PageObjectBean getRoleByAdmin(String roleClassId,int pageNum,int pageSize);

    /**
	 * 取得当前用户权限内当前角色下的人员列表
     *
	 *@param op 当前操作用户
     *@param roleId 角色标识
	 *@param pageNum 当前页号
     *@return PageObjectBean
	 */
    public PageObjectBean getRoleUsersByAdmin(Operator op,String roleId,int pageNum){
        int curPageNum = pageNum;
        int curPageSize = 12;

        // Same defaults as getRoleByAdmin: page 0 becomes 1, with 12 rows per page.
        if(curPageNum==0) curPageNum = 1;
        return getRoleUsersByAdmin(op,roleId,curPageNum,curPageSize);
    }

    /**
     * Builds a path of organization names by walking from the given code up toward the root,
     * dropping three characters each step. For example, "001002" looks up "001002" and then "001",
     * giving "/A/B" when "001" is named A and "001002" is named B. Levels without a row are
     * skipped, a remainder shorter than three characters ends the walk, and an error returns the
     * path built so far.
     */
    protected String getOrganizeRierarchyName(String hierarchy){
        String fullName = "";
        String currentHierarchy = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select name from Organization where hierarchy=?";
        try{
            stmt = conn.prepareStatement(sql);
            while(currentHierarchy!=null&&currentHierarchy.length()>=3){
                stmt.setString(1,currentHierarchy);
                rs = stmt.executeQuery();
                if(rs.next()){
                    if(fullName.equals("")){
                        fullName = "/" + rs.getString("name");
                    }else{
                        // Each higher level is prepended, so the root's name ends up first.
                        fullName ="/" + rs.getString("name") + fullName;
                    }
                }
                currentHierarchy = currentHierarchy.substring(0,currentHierarchy.length() - 3);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return fullName;
    }

    public abstract PageObjectBean getRoleUsersByAdmin(Operator op,String roleId,int pageNum, int pageSize);

    /**
     * Performs the same upward walk over roleclassdefine but continues until the code is empty. A
     * length that is not a multiple of three, e.g. "00100", makes substring throw; the exception
     * is caught and the names gathered so far are returned.
     */
    protected String getRoleClassName(String hierarchy){
        String fullName = "";
        String currentHierarchy = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select name from roleclassdefine where hierarchy=?";
        try{
            stmt = conn.prepareStatement(sql);
            while(currentHierarchy!=null&&!"".equals(currentHierarchy)){
                stmt.setString(1,currentHierarchy);
                rs = stmt.executeQuery();
                if(rs.next()){
                    if(fullName.equals(""))
                        fullName = "/" + rs.getString("name");
                    else
                        fullName ="/"+ rs.getString("name") + fullName;
                }
                currentHierarchy = currentHierarchy.substring(0,currentHierarchy.length() - 3);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return fullName;
    }

    /**
	 * 按角色分类标识取得相应角色分类下的角色列表
	 * @param roleClassId 角色分类标识
	 * @return Role[]
	 */
    public Role[] getOneRoleClassRole(String roleClassId){
        // Returns null, not an empty array, when the class has no roles or the query fails.
        Role[] roles = null;
        Vector vec = new Vector();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = "select b.* from role_roleclassdefine a,roledefine b where a.classid=? and a.roleid=b.roleid";
        try{
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,roleClassId);
            rs = stmt.executeQuery();
            while(rs.next()){
                // Each row is mapped by getRoleFromResultSet, which reads roleid as an int.
                vec.add(getRoleFromResultSet(rs));
            }
            if(vec.size()>0){
                roles = new Role[vec.size()];
                roles = (Role[])vec.toArray(roles);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return roles;

    }

    /**
     * Collects the role ids linked to the listed classes as a comma string, e.g. "3,7". A role
     * linked to two listed classes appears twice, and no match or an error gives "". The result
     * goes to deleteRoleUser, which splits it again.
     */
    private String searchRoleRoleClass(String roleClassId){
        String roleId = "";
        String[] ids = splitList(roleClassId);
        String sql = "select roleid from Role_RoleClassDefine where classid in(" + placeholders(ids.length) + ")";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            stmt = conn.prepareStatement(sql);
            bindList(stmt,1,ids);
            rs = stmt.executeQuery();
            while(rs.next()){
                if(roleId.equals(""))
                    roleId = rs.getInt("roleid") + "";
                else
                    roleId = roleId + "," + rs.getInt("roleid");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        ConnectionManager.close(rs);
        ConnectionManager.close(stmt);
        return roleId;
    }

    /**
     * Must produce an insert with three parameters: role name, system mark and description.
     */
    protected abstract String getAddRoleSql();

    /**
     * The first column of its first row is taken as the id of the role that addRole is about to
     * insert.
     */
    protected abstract String getRoleIdSql();

    /**
     * 添加角色
     * @param aRole 要添加的角色
     * @return int 操作状态：
     *         -1 错误
     *         0 成功
     */
    public int addRole(Role aRole){
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        String hierarchy = null;
        String sql = null;
        int stateCode = 0;
        int roleId=0;

        try{
            if(aRole!=null){
                stmt = conn.createStatement();
                // The id is read before the insert, so getRoleIdSql must yield the id that the
                // following insert will receive. With no row, the id stays 0.
                rs = stmt.executeQuery(getRoleIdSql());
                if(rs.next())
                    roleId=rs.getInt(1);

                ps = conn.prepareStatement(getAddRoleSql());
                ps.setString(1,aRole.getRoleName());
                ps.setString(2,aRole.getSystemMark());
                ps.setString(3,StringTools.ifNull(aRole.getDescription()));
                ps.execute();
                // The link row uses that pre-read id together with the role's class id.
                sql = "insert into Role_RoleClassDefine(classid,roleid) values('" + aRole.getRoleClassId() +
                                "','" + roleId + "')";
                stmt.execute(sql);
            }else{
                stateCode = -1;//未知的错误
            }
        }catch(Exception ex){
        	stateCode = -1;//未知的错误
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
	 * 更新角色
	 * @param aRole 欲更新的角色
	 * @param oldClassId 原角色分类标识
	 * @return int 操作状态
     *       -1 错误
	 *       0 成功
	 */
    public int updateRole(Role aRole,String oldClassId){
        String sql = "update RoleDefine set rolename=?,systemmark=?,description=? where roleid=?";
        String delRCSql = "delete from Role_RoleClassDefine where classid=? and roleid=?";
        // Built before the try, so a null aRole throws NullPointerException to the caller.
        String insertSql = "insert into Role_RoleClassDefine(classid,roleid) values('" + aRole.getRoleClassId() +
                                "','" + aRole.getRoleId() + "')";
        PreparedStatement ps = null;
        PreparedStatement delPs = null;
        Statement stmt = null;
        int stateCode = 0;
        try{
            ps = conn.prepareStatement(sql);
            ps.setString(1,aRole.getRoleName());
            ps.setString(2,aRole.getSystemMark());
            ps.setString(3,StringTools.ifNull(aRole.getDescription()));
			ps.setInt(4,aRole.getRoleId());

            ps.execute();

            // The class link is moved by deleting the pairing with oldClassId and inserting one
            // with the role's current class. Equal ids simply recreate the same row.
            delPs = conn.prepareStatement(delRCSql);
            delPs.setString(1,oldClassId);
            delPs.setInt(2,aRole.getRoleId());
            delPs.execute();
            stmt = conn.createStatement();
            stmt.execute(insertSql);
        }catch(Exception ex){
        	stateCode = -1;//未知的错误
        	ex.printStackTrace();
        }finally{
            ConnectionManager.close(stmt);
            ConnectionManager.close(delPs);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * Returns true only when the row with this id also carries the fixed system class name. Errors
     * are printed and give false.
     */
    public boolean isSystemRoleClass(String classId){
		String sql = "select * from RoleClassDefine where id=? and name='系统角色分类'";
        PreparedStatement stmt = null;
        ResultSet rs = null;
		boolean isSystem = false;
		try{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1,classId);
			rs = stmt.executeQuery();
			if(rs.next())
				isSystem = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
		return isSystem;
	}
    /**
     * 从整个系统中删除角色数据
	 * @param roleId 欲删除的角色id
	 * @param classId 角色所属的角色分类id
	 * @return int 操作状态
	 *       -1 错误
	 *       0 未删除
	 *       1 成功
	 */
    public int deleteRole(String roleId,String classId){
        int stateCode = 0;
        // Blank input returns 0, meaning nothing was deleted.
        if(roleId==null || roleId.equals(""))
        	return stateCode;
        PreparedStatement smt = null;
        PreparedStatement smtClass = null;
        try{
            // User links go first. If deleteRoleUser fails, it returns 0, nothing more is deleted,
            // and status stays 0.
            if(deleteRoleUser(roleId,"") == 1){
                String[] ids = splitList(roleId);
            	smt = conn.prepareStatement("delete from RoleDefine where roleId in(" + placeholders(ids.length) + ")");
                bindList(smt,1,ids);
                smt.execute();
                // Only the links to classId are removed here, so links from the deleted roles to
                // other classes remain.
                smtClass = conn.prepareStatement("delete from role_roleclassdefine where classid=?"
                		+ " and roleid in(" + placeholders(ids.length) + ")");
                smtClass.setString(1,classId);
                // The class id takes parameter 1, so the role list is bound starting at 2.
                bindList(smtClass,2,ids);
                smtClass.execute();
                stateCode = 1;
            }
        }catch(Exception ex){
        	stateCode = -1;
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(smtClass);
            ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * 取得特定角色
     *
     *@param roleId 特定角色标识
     *@return Role
     */
    public Role getRole(String roleId){
        // Returns null when no role matches or the query fails.
        Role role = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select * from roledefine where roleid=?";
        try{
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,roleId);
            rs = stmt.executeQuery();
            if(rs.next())
                role = getRoleFromResultSet(rs);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return role;
    }

    /**
     * Shared mapper for roledefine rows. It reads roleid as an int, unlike getAllRoles, which
     * checks the column type first.
     */
    protected Role getRoleFromResultSet(ResultSet rs)throws Exception{
        Role aRole = new Role();
        aRole.setRoleId(rs.getInt("roleid"));
        aRole.setRoleName(StringTools.ifNull(rs.getString("rolename")));
        aRole.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
        aRole.setDescription(StringTools.ifNull(rs.getString("description")));
        return aRole;
    }

    /**
     * 删除角色下的用户关联，loginId不为空时只删除指定用户的关联
     * @param roleId 欲删除的角色id
     * @param loginId 用户登录标识
     * @return int 操作状态: 0 错误 1 成功
     */
    public int deleteRoleUser(String roleId,String loginId){
        int stateCode = 0;
        // A blank roleId counts as success with nothing to delete; deleteRoleRoleClass relies on
        // this for classes that have no roles.
        if(roleId == null || roleId.equals("")) return 1;
        PreparedStatement smt = null;
        try{
            // With logins given, roleId is bound as a single value rather than split, and only the
            // listed users lose that role.
            if(loginId != null && !("".equals(loginId))){
                String[] logins = splitList(loginId);
                smt = conn.prepareStatement("delete from userroledefine where roleId=? and LoginId in("+placeholders(logins.length)+")");
                smt.setString(1,roleId);
                bindList(smt,2,logins);
            }else{
                // Without logins, every user link of every listed role is removed.
                String[] ids = splitList(roleId);
                smt = conn.prepareStatement("delete from userroledefine where roleId in(" + placeholders(ids.length) + ")");
                bindList(smt,1,ids);
            }
            smt.execute();

            stateCode = 1;
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * 将用户加入到角色下。
     *
     * @param roleId 角色标识
     * @param loginId 用户登录标识，多个以逗号分隔
     * @return int -1 错误 0 成功
     */
    public int addUserRole(String roleId, String loginId) {
        PreparedStatement stmt = null;
        String hierarchy = null;
        String sql = "insert into UserRoleDefine (roleid,loginid,SystemMark) values(?,?,'')";
        int stateCode = 0;

        try {
            // Items are neither trimmed nor unquoted, unlike splitList. A null loginId throws
            // inside the try and returns -1. Input of only commas, such as ",,", splits to an
            // empty array and returns 0 with nothing inserted.
            String[] loginIds = loginId.split(",");
            if (loginIds == null || loginIds.length <= 0) return stateCode;
            stmt = conn.prepareStatement(sql);
            for(int i=0;i<loginIds.length;i++){
                stmt.setString(1,roleId);
                stmt.setString(2,loginIds[i]);

                // All pairs are collected into one batch, which is executed once after the loop.
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * Returns a fragment to append to a where clause that limits rows to hierarchies starting with
     * the operator's administered codes. It returns null when no condition is added: no admin
     * range, no codes for a non-super admin, an empty code list, or a super admin. Null therefore
     * covers both "no restriction" and "no range".
     */
    protected String getRangeSql(Operator op,String tableAlias){
        StringBuffer rangeSql = null;
        if(!op.isHaveAdminRange()||(!op.isSuperAdminUser()&&op.getAdminHierarchy()==null))
            return null;
        if(!op.isSuperAdminUser()){
            rangeSql = new StringBuffer();
            String[] arrTemp = op.getAdminHierarchy();
            for(int i=0;i<arrTemp.length;i++){
                if(rangeSql.length()>0) rangeSql.append(" or ");
                // Example: with alias b and codes "001" and "002003", the result is " and(
                // left(b.hierarchy,3)='001' or  left(b.hierarchy,6)='002003')".
                rangeSql.append(" left(")
                        .append(tableAlias)
                        .append(".hierarchy,")
                        .append(arrTemp[i].length())
                        .append(")='")
                        .append(arrTemp[i])
                        .append("'");
            }
            // A single code gets a plain " and" prefix, while several are wrapped in parentheses
            // so the or-chain stays grouped against the caller's other conditions.
            if(rangeSql.length()<=0)
                return null;
            else if(arrTemp.length==1)
                rangeSql.insert(0," and");
            else
                rangeSql.insert(0," and(").append(")");
        }
        //超级管理员不受管理范围限制
        return rangeSql==null?null:rangeSql.toString();
    }
}
