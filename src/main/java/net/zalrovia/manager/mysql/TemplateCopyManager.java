/*
 * Fills in the hooks of the parent template-copy manager: reading a template row into a Template,
 * building the query that yields the next template ID, and binding a copied Template into a
 * caller-supplied SQL statement. All three use the inherited connection `conn`. The copy's
 * HtmlContent has the source template ID swapped for the new one before it is bound, and the row
 * records where it was imported from.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateCopyManager extends net.zalrovia.manager.TemplateCopyManager {
	
	@Override
	protected int copyNewTemplate(Template t,String sql,int orgTemp_Id){
		int stateCode=0;
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			
			ps.setInt(1,t.getTemp_Id());
			ps.setInt(2,t.getClass_Id());
			ps.setString(3,t.getTemplateName());
			ps.setString(4,t.getAccessMethod());
			ps.setBytes(5,replaceContent(t.getHtmlContent(),orgTemp_Id,t.getTemp_Id()));//更换原报表与复制的新报表ID
			ps.setString(6,t.getDataRetrRule());
			ps.setString(7,t.getComponentDefine());
			ps.setString(8,t.getVariableDefine());
			ps.setString(9,t.getInputParameter());
			ps.setString(10,t.getAccessCondition());
			ps.setInt(11,0);
			ps.setString(12,t.getAddDataRetrRule());
			ps.setInt(13,t.isMobileTemplate()?1:0);
			ps.setString(14,t.getSubmitTarget());
			ps.setString(15,t.getFormular());
			ps.setInt(16,t.getItemTypePosition());
			ps.setNull(17,java.sql.Types.BLOB);
			ps.setString(18,t.getRoleId());
			ps.setString(19,t.getRowRight());
			ps.setString(20,t.getAppName());
			ps.setInt(21,t.getIsNeedLogin());
			ps.setInt(22, t.isDataBinding()?1:0);
			ps.setString(23, getImportSource(orgTemp_Id));
			ps.execute();
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
			return stateCode;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	@Override
	protected Template getTemplateFromResultSet(ResultSet rs) throws Exception{
		Template template=new Template();
		template.setTemp_Id(rs.getInt("Temp_Id"));
		template.setClass_Id(rs.getInt("Class_Id"));
		template.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		String accessmethod =StringTools.ifNull(rs.getString("accessmethod"));
		template.setAccessMethod(accessmethod);
		template.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
		template.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
		template.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));//控件定义
		template.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		template.setAccessCondition(rs.getString("AccessCondition"));
		template.setStatus(rs.getInt("Status"));
		template.setAddDataRetrRule(StringTools.ifNull(rs.getString("AddDataRetrRule")));
		template.setMobileTemplate(rs.getInt("IsEntrance"));
		template.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		template.setFormular(StringTools.ifNull(rs.getString("Formular")));
		template.setItemTypePosition(rs.getInt("ItemTypePosition"));
		// CompileContent is read only when status is non-zero; for status 0 the template's
		// compiled content is left unset.
		if(rs.getInt("status")!=0){
			template.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
		}
		template.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		template.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		template.setAppName(StringTools.ifNull(rs.getString("appName")));
		template.setIsNeedLogin(rs.getInt("isNeedLogin"));
		template.setDataBinding(rs.getInt("BindingMode")==1);
		return template;
	}
	@Override
	protected String getMaxTemplateIdSql() {
		String id = null;
		int seq = new SequenceManager("template", conn).getNextSequence();
		if (seq > 0) {
			id = "max("+seq+")";
		} else {
			id = "IfNull(max(Temp_Id), 0)+1";
		}
		return "select "+ id +" as Id from TemplateDefine_sys";
	}

}
