/*
 * Builds MySQL statements and maps rows for template classes, templates, template actions and HTML
 * units, overriding hooks of the parent template manager and running some statements itself on the
 * inherited `conn`. New IDs come from a SequenceManager value when it is positive, and otherwise
 * from max(Id)+1 over the target table. Class hierarchies are strings where each level adds three
 * characters. Moving classes takes two updates: rows are first marked with a '$' prefix, then
 * their marked prefix is rewritten.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TemplateManager extends net.zalrovia.manager.TemplateManager {
	/**
	 * Unions the class's own hierarchy with the largest hierarchy among its direct children,
	 * meaning rows that start with it and are exactly 3 characters longer. For id 5 with hierarchy
	 * "001002", the children look like "001002xxx". The constant 0 column gives both selects the
	 * same shape.
	 */
	protected String getChildHierarchySql(int id){
		return "select hierarchy, 0 from templateClassDefine_sys where Id="+id
		+ " union "
		+ "select max(a.hierarchy), 0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id="
		+ id
		+ " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
	};
	/**
	 * Largest top-level hierarchy code, meaning codes of length 3.
	 */
	protected String getChildHierarchySql1(){
		return "select max(hierarchy) from TemplateClassDefine_sys where length(hierarchy)=3";
	};
	/**
	 * Must run on a thread bound to an HTTP request, because the appId is read from the session
	 * through Spring's RequestContextHolder. Because max() is an aggregate, the insert's select
	 * yields a single row whatever the table size.
	 */
	protected String getAddTemplateClassSql(){
		String id = null;
		int seq = new SequenceManager("tclass", conn).getNextSequence();
		if (seq > 0) {
			id = "max("+seq+")";
		} else {
			id = "IFNULL(max(Id),0)+1";
		}
		String sql = " insert into TemplateClassDefine_sys(Id ,parentId,name,hierarchy) select "+id
			+ ",?,?,? from templateClassDefine_sys";
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		HttpSession session = request.getSession();
		String appId = (String)session.getAttribute("appId");
		// A blank appId, or the literal text "null", leaves the class without an appId column
		// value. Any other appId is escaped and inlined as a quoted literal.
		if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
			sql = " insert into TemplateClassDefine_sys(Id ,parentId,name,hierarchy,appId) select "+id
			+ ",?,?,?,'"+escapeLiteral(appId)+"' from templateClassDefine_sys";
		}
		return sql;
	};
	protected String getNextTemplateActionSql(int temp_Id){
		// Action IDs are numbered per template, so a template with no actions gets 1.
		return " select IFNULL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id="
			+ temp_Id;
	};
	/**
	 * oldHierarchy arrives as several values already joined by "','". It is split on that
	 * separator, each piece is escaped, and the pieces are rejoined so they fit inside in('...').
	 * The len argument is inserted as is. Example: len "3" and "001','002" mark every row starting
	 * with 001 or 002 as "$001…" or "$002…".
	 */
	protected String getUpdateTemplateClassSql(String len,String oldHierarchy){
		String inList = oldHierarchy;
		if (oldHierarchy != null) {
			String[] parts = oldHierarchy.split("','", -1);
			for (int k = 0; k < parts.length; k++) {
				parts[k] = escapeLiteral(parts[k]);
			}
			inList = StringUtils.join(parts, "','");
		}
		return "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,"
		+ len + ") in('" + inList + "')";
	};
	/**
	 * Rewrites the rows marked by getUpdateTemplateClassSql. With resHierarchy "001" and
	 * newHierarchy "004", it matches left(hierarchy,4)='$001' and keeps substring(hierarchy,5), so
	 * "$001002" becomes "004002".
	 */
	protected String getOrderOneTemplateClass(String resHierarchy, String newHierarchy) {
		return "update templateClassDefine_sys set hierarchy=concat('"
		+ escapeLiteral(newHierarchy) + "',substring(hierarchy,"
		+ (resHierarchy.length() + 2) + "))"
		+ " where left(hierarchy," + (resHierarchy.length() + 1)
		+ ")='" + "$" + escapeLiteral(resHierarchy) + "'";
	}
	/**
	 * Null passes through unchanged. Backslashes are doubled and single quotes doubled, so "O'B\x"
	 * becomes "O''B\\x".
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * The ID expression is followed by 14 placeholders, one for each remaining column, in the
	 * order listed.
	 */
	protected String getAddTemplateSql(){
		String id = null;
		int seq = new SequenceManager("template", conn).getNextSequence();
		if (seq > 0) {
			id = "max("+seq+")";
		} else {
			id = "IFNULL(max(Temp_Id),0)+1";
		}
		return "Insert into TemplateDefine_sys(Temp_Id ,Class_Id,TemplateName,AccessMethod,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode)"
			+ " select "+id+",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys";
	}
	
	protected String getComponentDefine(ResultSet rs) throws Exception{
		return rs.getString("ComponentDefine");
	}
	
	/**
	 * HTML单元的数据库相关操作
	 */
	
	protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception{
		HtmlUnit hu=new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setType(rs.getInt("Type"));
		hu.setContent(StringTools.ifNull(rs.getString("Content")));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}
	/**
	 * With isKeepId the unit's own Id becomes the first placeholder, so every later index shifts
	 * by one; without it the Id comes from the sequence or max+1. A classId of 0 or less keeps the
	 * unit's original class. ImportSource is derived from the unit's original Id. Exceptions
	 * propagate to the caller.
	 */
	protected void importNewHtmlUnit(HtmlUnit unit, int classId,boolean isKeepId)throws Exception{
		String sql = null;
		int seq = new SequenceManager("htmlunit", conn).getNextSequence();
		String id = null;
		if (seq > 0) {
			id = "max("+seq+")";
		} else {
			id = "IFNULL(max(Id),0)+1";
		}
		if(isKeepId){//保留原ID
			sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource)"
				+" values(?,?,?,?,?,?,?,?,?,?)";
		}else{
			sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource)"
				+ " select "+id+",?,?,?,?,?,?,?,?,? from HtmlUnit_sys";
		}
		PreparedStatement ps = null;
		int i = 1;
		try {
		ps = conn.prepareStatement(sql);
		if(isKeepId){//保留原ID
			ps.setInt(i++, unit.getId());
		}
		if(classId<=0){
			ps.setInt(i++, unit.getClassId());
		}else{
			ps.setInt(i++, classId);
		}
		ps.setString(i++, unit.getUnitName());
		ps.setInt(i++, unit.getType());
		ps.setString(i++, unit.getContent());
		ps.setString(i++, unit.getIndexArea());
		ps.setInt(i++, unit.getTokenNumber());
		ps.setString(i++, unit.getDescription());
		ps.setInt(i++, unit.getState());
		ps.setString(i, getImportSource(unit.getId()));
		ps.execute();
		} finally {
			ConnectionManager.close(ps);
		}
		
	}
	protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception{
		HtmlUnit hu=new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setType(rs.getInt("Type"));
		hu.setContent(StringTools.ifNull(rs.getString("Content")));
		hu.setIndexArea(StringTools.ifNull(rs.getString("IndexArea")));
		hu.setTokenNumber(rs.getInt("TokenNumber"));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}
	
	/**
	 * A classId of -1 switches the filter from class to Type, which is compared as a quoted
	 * string. An id of -1 allows an optional UnitName substring match instead of an exact Id.
	 * MySQL "limit offset,count" pages the result, so startPos 20 with pageSize 10 returns rows
	 * 21–30 in Id order.
	 */
	protected String getHtmlUnitSql(int startPos, int pageSize, String name
			, int classId, int type, int id){
		StringBuffer sb = new StringBuffer();
		sb.append("select Id,UnitName,Class_Id,Type,Content,Description,State from HtmlUnit_sys");
		if(classId!=-1){
			sb.append(" where Class_Id=").append(classId);
		}else{
			sb.append(" where Type='").append(type).append("'");
		}
		if(id!=-1){
			sb.append(" and Id=").append(id);
		}else{
			if(!StringTools.isBlankStr(name)){
				//转义引号与反斜杠，避免拼接进SQL字面量
				String escapedName = name.replace("\\", "\\\\").replace("'", "''");
				sb.append(" and UnitName like'%").append(escapedName).append("%'");
			}
		}
		sb.append(" order by Id limit ").append(startPos).append(",").append(pageSize);
		return sb.toString();
}
	/**
	 * Inserts with a generated Id and no IndexArea, TokenNumber or ImportSource. Returns 0 on
	 * success or -1 on any exception, which is printed.
	 */
	public  int addHtmlUnit(HtmlUnit htmlUnit){
		int stateCode=0;
		String id = null;
		int seq = new SequenceManager("htmlunit", conn).getNextSequence();
		if (seq > 0) {
			id = "max("+seq+")";
		} else {
			id = "IFNULL(max(Id),0)+1";
		}
		String sql="Insert into HtmlUnit_sys(Id,UnitName,Class_Id,Type,Content,Description,State)"
			+ " select "+id+",?,?,?,?,?,? from HtmlUnit_sys";
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			ps.setString(1,htmlUnit.getUnitName());
			ps.setInt(2,htmlUnit.getClassId());
			ps.setInt(3,htmlUnit.getType());
			ps.setString(4,htmlUnit.getContent());
			ps.setString(5,htmlUnit.getDescription());
			ps.setInt(6,htmlUnit.getState());
			ps.execute();
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * Overwrites every editable field of the row matching the unit's Id. Returns 0 on success or
	 * -1 on any exception, which is printed.
	 */
	public  int modifyHtmlUnit(HtmlUnit htmlUnit){
		int stateCode=0;
		String sql="update HtmlUnit_sys set UnitName=?,Class_Id=?,Type=?,Content=?,Description=?,State=? where Id=?";
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			ps.setString(1,htmlUnit.getUnitName());
			ps.setInt(2,htmlUnit.getClassId());
			ps.setInt(3,htmlUnit.getType());
			ps.setString(4,htmlUnit.getContent());
			ps.setString(5,htmlUnit.getDescription());
			ps.setInt(6,htmlUnit.getState());
			ps.setInt(7,htmlUnit.getId());
			ps.execute();
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	@Override
	protected String getStringFromBlob(ResultSet rs,String fieldName) throws Exception{
		return Tools.readFromBlob(rs.getBlob(fieldName));
	}
	
	@Override
	protected String getStringFromText(ResultSet rs,String fieldName) throws Exception{
		return rs.getString(fieldName);
	}

	@Override
	protected void doImportTemplate(Template template,boolean isModify) throws Exception {
		String sql = null;
		if(isModify){
			sql="Update TemplateDefine_sys set Class_Id=?,TemplateName=?,AccessMethod=?,HtmlContent=?"
				+",DataRetrRule=?,ComponentDefine=?,VariableDefine=?,InputParameter=?,CacheTime=?,AccessCondition=?,Status=?"
				+",AddDataRetrRule=?,IsEntrance=?,SubmitTarget=?,Formular=?,ItemTypePosition=?,CompileContent=?"
				+",RoleId=?,RowRight=?,AppName=?,IsNeedLogin=?,BindingMode=?"
				+" where Temp_Id=?";
		}else{
			sql="Insert into TemplateDefine_sys (Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule"
				+",ComponentDefine,VariableDefine,InputParameter,CacheTime,AccessCondition,Status"
				+",AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent"
				+",RoleId,RowRight,AppName,IsNeedLogin,BindingMode,Temp_Id)"
				+" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			int i=1;
			ps.setInt(i++,template.getClass_Id());
			ps.setString(i++,template.getTemplateName());
			ps.setString(i++,template.getAccessMethod());
			ps.setBytes(i++,template.getHtmlContent());
			ps.setString(i++,StringTools.ifNull(template.getDataRetrRule()));
			ps.setString(i++,StringTools.ifNull(template.getComponentDefine()));
			ps.setString(i++,StringTools.ifNull(template.getVariableDefine()));
			ps.setString(i++,StringTools.ifNull(template.getInputParameter()));
			ps.setInt(i++,template.getCacheTime());
			ps.setString(i++,StringTools.ifNull(template.getAccessCondition()));
			ps.setInt(i++,template.getStatus());
			ps.setString(i++,StringTools.ifNull(template.getAddDataRetrRule()));
			ps.setInt(i++,template.isMobileTemplate()?1:0);
			ps.setString(i++,StringTools.ifNull(template.getSubmitTarget()));
			ps.setString(i++,StringTools.ifNull(template.getFormular()));
			ps.setInt(i++,template.getItemTypePosition());
			ps.setBytes(i++,template.getCompileContent());
			ps.setString(i++,StringTools.ifNull(template.getRoleId()));
			ps.setString(i++,StringTools.ifNull(template.getRowRight()));
			ps.setString(i++,StringTools.ifNull(template.getAppName()));
			ps.setInt(i++,template.getIsNeedLogin());
			ps.setInt(i++, template.isDataBinding()?1:0);
			ps.setInt(i,template.getTemp_Id());
			ps.execute();
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
	@Override
	public int importHtmlUnit(HtmlUnit unit,int type){
		PreparedStatement ps=null;
		int stateCode =0;
		try{
			String sql = null;
			if(type==0){
				sql="Insert into HtmlUnit_sys(Class_Id ,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,Id) values(?,?,?,?,?,?,?,?,?)";
				}else if(type==1){
				sql="Update HtmlUnit_sys set Class_Id=? ,UnitName=?,Type=?,Content=?,IndexArea=?,TokenNumber=?,Description=?,State=? where Id=?";
				}else{
				return 1;
				}
			ps=conn.prepareStatement(sql);
			
			ps.setInt(1,unit.getClassId());
			ps.setString(2,unit.getUnitName());
			ps.setString(3,unit.getType()+"");
			ps.setString(4,unit.getContent());
			ps.setString(5,unit.getIndexArea());
			ps.setInt(6,unit.getTokenNumber());
			ps.setString(7,StringTools.ifNull(unit.getDescription()));
			ps.setInt(8,unit.getState());
			ps.setInt(9,unit.getId());
			ps.execute();
			}catch(Exception ex){
				ex.printStackTrace();
				stateCode=-1;
				return stateCode;
				}finally{
					ConnectionManager.close(ps);
					}
		return stateCode;
		}

}
