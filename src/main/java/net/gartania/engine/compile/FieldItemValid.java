/*
 * Builds the client-side JavaScript validation snippet for one form control. The constructor and
 * setters store the settings, and getValidJavaScript then emits an optional required-field check
 * followed by one check per "|"-separated verify entry. Each entry's numeric id is resolved to a
 * rule through ObjectCache, using the template's config when a template is present. Every emitted
 * block tries to focus the control and returns false from the surrounding script when its check
 * fails.
 */
package net.gartania.engine.compile;

import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.sylaria.util.StringTools;

public class FieldItemValid {
	private String formCtrlName = null;
	private String cnName = null;
	private boolean isMustInput = false;
	private int fieldType = -1;
	private int fieldLength = -1;
	private String verify = null;
	private Template template = null;
	public FieldItemValid(String formCtrlName, String cnName,Template template){
		this.formCtrlName = formCtrlName;
		this.cnName = cnName;
		this.template = template;
	}
	public String getFormCtrlName() {
		return formCtrlName;
	}
	public void setMustInput(boolean isMustInput) {
		this.isMustInput = isMustInput;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	public void setVerify(String verify) {
		this.verify = verify;
	}
	public String getValidJavaScript(){
		StringBuffer elementScript = new StringBuffer();
		if(isMustInput){
			elementScript.append("if(!isNotBlank(\"").append(cnName).append("\",")
			.append(formCtrlName+",").append(formCtrlName).append(")){");
			elementScript.append("try{").append(formCtrlName).append(".focus();}catch(e){}");
			elementScript.append("return false;}");
		}
		if(verify!=null && !verify.equals("")){
			createVerifyScripts(elementScript);
		}
		return elementScript.toString();
	}
	private void createVerifyScripts(StringBuffer script){
		// The bar is escaped because split takes a regular expression.
		String entries[] = verify.split("\\|");
		for (int i = 0; i < entries.length; i++) {
			createVerifyScript(script, entries[i]);
		}
	}
	// verify entry: one prefix character, the rule id, then "(" parameters separated by "/" ")"
	private void createVerifyScript(StringBuffer script,String entry){
		int pos = entry.indexOf("(");
		int id = -1;
		// Skips entries with no "(" (pos is -1) or with no room for the prefix character plus an
		// id. For example, "x(" gives pos 1 and is skipped.
		if(pos < 2) return;
		// A non-integer id leaves id at -1, which is still passed to the cache lookup.
		if(StringTools.isInteger(entry.substring(1, pos))){
			id = Integer.parseInt(entry.substring(1, pos));
		}
		
		String tempconfig =  template!=null?template.getTempConfig():null;
		FieldVerify fv = ObjectCache.getInstance(tempconfig,null).getFieldVerify(id);
		
		if(fv == null) return;
		if(fv.getRuleType() == 1){//功能类型
		
			String para[] = null;
			String fn = null;
			fn = fv.getFunctionName();
			// Takes the text between "(" and the entry's last character. For "a3($5/v)" this
			// yields "$5" and "v".
			para = entry.substring(pos+1,entry.length()-1).split("/");
			for(int i =0;i<para.length;i++){
				if(StringTools.isBlankStr(para[i])){
					para[i] = "null";
				}else{
					char c = para[i].charAt(0);
					// The first character picks a rewrite: "$" quotes the rest, "n" inserts the
					// quoted display name, "o" inserts the control, and "v" inserts its value.
					// With control f, the example above becomes "5", f.value. Other prefixes pass
					// the parameter through unchanged.
					switch(c){
					case '$':
						para[i] = "\""+para[i].substring(1)+"\"";break;
					case 'n':
						para[i] = "\""+cnName+"\""+para[i].substring(1);break;
					case 'o':
						para[i] = formCtrlName+para[i].substring(1);break;
					case 'v':
						para[i] = formCtrlName+".value"+para[i].substring(1);break;
					default:
					}
				}
			}
			script.append("if(!").append(fn).append("(")
							.append(StringTools.concate(para, ", ")).append(")){");
			if(!StringTools.isBlankStr(fv.getErrorAlertMsg())){
				script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
			}
			script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
			script.append(" return false;}");
		}else if(fv.getRuleType() == 2){ //格式类型
			// The emitted test skips empty values, so format rules only run on non-empty input.
			if(!StringTools.isBlankStr(fv.getExpression())){
				script.append("if(").append(formCtrlName)
					.append(".value != \"\" && !/").append(fv.getExpression()).append("/.test(")
					.append(formCtrlName).append(".value)){");
				
				if(!StringTools.isBlankStr(fv.getErrorAlertMsg())){
					script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
				}else{
					// Falls back to a fixed format-error message appended to the display name.
					script.append("alert(\"").append(cnName).append("格式输入错误\");");
				}
				script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
				script.append(" return false;}");
			}
		}
		
	}
}
