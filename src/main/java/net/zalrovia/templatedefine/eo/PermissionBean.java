/*
 * Parses one form control's permission expression into a read part opened by "1{" and a write part
 * opened by "2{", each closed by "]}". The parts are rendered as cached JSP if-headers that call
 * per_smartform_permit.isValidAccess. Read is granted if either the read or the write condition
 * holds; write is granted only by the write condition.
 */
package net.zalrovia.templatedefine.eo;

public class PermissionBean {
	
	private String readIfStatement = null;
	private String notWriteIfStatement = null;
	private String writeIfStatement = null;
	private String permitExpression = null;
	private String[] readPermit = null;
	private String writePermit = null;
	
	public PermissionBean(){
		
	}
	
	public PermissionBean(String permitExpression, String formCtrlName) throws Exception{
		init(permitExpression,formCtrlName);
	}
	
	/**
	 * Trace for "1{[r]}2{[w]}": pos1=0, "]}" is at 4 so pos1_1=5, and the read part is
	 * substring(2,5)="[r]". pos2=6 and pos2_1=11, so the write part is "[w]". Each part keeps its
	 * "]" but drops the "}".
	 */
	public void init(String permitExpression, String formCtrlName) throws Exception{
		// A null expression returns early and leaves the earlier state as it was.
		if(permitExpression==null)return;
		this.permitExpression = permitExpression;
		
		writePermit = null;
		readPermit = null;
		int pos1 = permitExpression.indexOf("1{");
		int pos1_1 = -1;
		int pos2_1 = -1;
		int pos2 = permitExpression.indexOf("2{");
		if(pos1!=-1){
			pos1_1 = permitExpression.indexOf("]}",pos1);
			if(pos1_1 != -1)pos1_1=pos1_1+1;
		}
		
		if(pos2!=-1){
			pos2_1 = permitExpression.indexOf("]}",pos2);
			if(pos2_1 != -1)pos2_1=pos2_1+1;
		}
		
		// Equal ends mean neither part is closed (both -1) or both share one "]}", as in
		// "1{2{[x]}"; either case throws with the control name.
		if(pos1_1==pos2_1)throw new Exception(new StringBuilder("表单元素[").append(formCtrlName).append("]权限表达式格式错误，表达式:").append(permitExpression).toString());
		
		if(pos2!=-1 && pos2_1!=-1)
			writePermit = permitExpression.substring(pos2+2,pos2_1);
		else
			writePermit = null;
		
		String _readPermit = null;
		if(pos1!=-1 && pos1_1!=-1)
			_readPermit = permitExpression.substring(pos1+2,pos1_1);
				
		if(writePermit==null && _readPermit==null)
			readPermit = null;
		else
			readPermit = new String[]{_readPermit,writePermit};
	}
	
	public String getReadIfStatement(){
		if(readIfStatement == null){
			// Example result for both parts: if(per_smartform_permit.isValidAccess("[r]") ||
			// per_smartform_permit.isValidAccess("[w]")). The result is cached after the first
			// call.
			if(readPermit==null)return "if(false)";
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<readPermit.length; i++){
				if(readPermit[i]!=null){
					if(sb.length()>0)sb.append(" || ");
					sb.append("per_smartform_permit").append(".isValidAccess(\"");
					sb.append(readPermit[i]);
					sb.append("\")");
				}
			}
			sb.insert(0,"if(").append(")");
			readIfStatement = sb.toString();
		}
		return readIfStatement;
	}
	
	public String getNotWriteIfStatement(){
		// With no write condition the control is always treated as not writable.
		if(writePermit==null)return "if(true)";
		if(notWriteIfStatement == null){
			StringBuffer sb = new StringBuffer();
			sb.append("if(!").append("per_smartform_permit").append(".isValidAccess(\"");
			sb.append(writePermit).append("\"))");
			notWriteIfStatement = sb.toString();
		}
		return notWriteIfStatement;
	}
	
	public String getWriteIfStatement(){
		if(writePermit==null)return "if(false)";
		if(writeIfStatement == null){
			StringBuffer sb = new StringBuffer();
			sb.append("if(").append("per_smartform_permit").append(".isValidAccess(\"");
			sb.append(writePermit).append("\"))");
			writeIfStatement = sb.toString();
		}
		return writeIfStatement;
	}
}
