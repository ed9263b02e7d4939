/*
 * Builds a parser for a template id through TemplateDefineManager. When haveField is true it
 * optionally loads the template's fields, then attaches a map from control name to PermissionBean
 * parsed from the template's field-permission text. Any exception is printed and the parser built
 * so far, possibly null, is returned.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashMap;

import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;

public class ParserBuilder {
	
	TemplateDefineManager tdm = null;
	
	public ParserBuilder(){
		tdm = TemplateDefineManager.getInstance();
	}
	
	public A_TemplateParser getTemplateParser(Connection conn, int temp_Id) {
		// Defaults haveField to true, so fields are loaded.
		return getTemplateParser(conn,temp_Id,true);
	}

	public A_TemplateParser getTemplateParser(Connection conn, int temp_Id, boolean haveField) {
		
		A_TemplateParser parser = null;
		TemplateField[] itemFields = null;
		
		try {
			tdm.setConnection(conn);
			parser = tdm.makeTemplateParser(temp_Id);
			
			if(parser!=null && haveField){
				itemFields = tdm.makeTempFields(temp_Id);
				if(itemFields!=null && itemFields.length>0){
					for(int i=0;i<itemFields.length;i++){
						parser.add(itemFields[i]);
					}
				}
			}
			
			// Permissions are read even when haveField is false.
			String permission = tdm.getTemplateFieldPermission(temp_Id);
			if(permission != null){
				int pos = -1;
				HashMap maps = new HashMap();
				
				// A malformed permission line only appends "<br>" plus its error to the parser's
				// compile alert message, and the following lines are still parsed.
				StringBuffer message = parser.getCompileAlertMessage();
				// each line: "<form control name> <permission expression>"
				String[] lines = permission.split("\r\n");
				for(int i=0; i<lines.length; i++){
					try{
						// Splits at the first space: "title 1{[a]}" maps "title" to a bean built
						// from "1{[a]}". A line with no space gives pos -1, substring(0,-1)
						// throws, and that line is reported.
						pos = lines[i].indexOf(" ");
						PermissionBean pb = new PermissionBean();
						pb.init(lines[i].substring(pos+1),lines[i].substring(0,pos));
						maps.put(lines[i].substring(0,pos), pb);
					}catch(Exception ex){
						message.append(new StringBuilder("<br>").append(ex.getMessage()).toString());
					}
				}
				parser.fieldPermission = maps;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return parser;
	}
}
