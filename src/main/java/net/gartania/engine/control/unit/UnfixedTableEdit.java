/*
 * Collects the rows posted from an editable grid component and either writes them to the database
 * through UserDataManager or deletes them. The constructor runs validField to apply column
 * permissions and size the field arrays. It then builds an UnfixedField for each visible column,
 * split into system (parent key) fields, one sequence (row key) field and editable fields.
 * submitData calls setFieldsValue, which reads every column's per-row values from the plain or
 * multipart request, stores uploaded files and fills missing values from table defaults or
 * component relations; only then does it post or delete. The field arrays, action_Type and
 * deleteIds are shared state that submitData reads only after setFieldsValue has filled them.
 */
package net.gartania.engine.control.unit;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 可编辑表格的提交数据
 *
 */
public class UnfixedTableEdit {
	/*
	 * 数据库一条记录作为一个父节点，在父节点下可设置任意的子节点，那么父子关系在交叉表中体现
	 */
	private String componentName;
	//删除的子项记录
	private String deleteIds = null;
	/**
	 * Parent-key columns; they bind the WHERE clause of deletes and must all hold a value before
	 * submit. Stays null when no visible system column exists.
	 */
	private UnfixedField[] sysfields;
	/**
	 * Row-key column; the number of its values is the number of rows posted, and its values are
	 * the ids deleted when action_Type is 2.
	 */
	private UnfixedField sequenceField;
	/**
	 * Editable columns; after setFieldsValue it also holds any generated "_ext" fields, appended
	 * at the end.
	 */
	private UnfixedField[] fields;
	/**
	 * Read from the action_Type request parameter; 2 turns the submit into a delete of every
	 * posted row and skips file storage.
	 */
	private int action_Type = 0;
	//记录后台控制的扩展字段，如上传字段需记录文件类型与名称
	private ArrayList extFields = null;
	//上传文件
	private FileUpLoad upload = null;
	private UpRequest upRequest = null;
	private HttpServletRequest myRequest = null;
	protected int uploadCount = 0;
	/**
	 * Supplies the config name for the table-alias cache and the template id used in the
	 * attachment folder; null when the component has no template parameter.
	 */
	private Template template = null;
	
	public UnfixedTableEdit(HttpServletRequest request,ControlStyle[] style,UnFixedTable unfix,Connection conn) throws Exception{
		upload = unfix.getFileUpload();
		componentName = unfix.getComponentName();
		ListObject listObject = unfix.getListObject();
		if(unfix.getTemplatePara() != null){
			template = unfix.getTemplatePara().getTemplate();
		}
		myRequest = request;
		int x = 0;
		int y = 0;
		//使用样式定义，初始化记录信息
		validField(request,listObject,style,conn);
		UnfixedField field = null;
		// style[i] and listObject.get(i) describe the same column, so both are indexed together;
		// columns with control type 0 or less get no field.
		for (int i = 0; i < style.length; i++) {
			if (style[i].getControlType() > 0)
			{
			    //设置表单的字段
			    field = new UnfixedField();
			    field.fieldAlias = listObject.get(i).getFieldAlias();
			    field.fieldType = listObject.get(i).getFieldType();
				if (!style[i].isSequenceField()) {
					// For example, component "grid" and alias "t1.amount" give the form name
					// "grid_t1_amount"; a code item shown as a code select reads
					// "grid_t1_amount_code" instead.
					field.formControlName = componentName + "_" + field.fieldAlias.replace('.', '_');
					if(listObject.get(i).isCodeItem() && style[i].getControlType() == ControlStyle.TYPE_CODE_SELECT){
						field.formControlName += "_code";
					}
				} 
				field.formControlType = style[i].getControlType();
				if (style[i].isSequenceField()) {
					// The sequence field always reads "<component>_SeqField"; if several columns
					// are marked as sequence, the last one processed is kept.
					field.formControlName = componentName + "_SeqField";
					this.sequenceField = field;
				}else if (style[i].isSystemField()){
					sysfields[x++] = field;
				} else {
					fields[y++] = field;
				}
				field._isCodeItem = style[i].isCodeItem();
			}
		}
	}
	
	/**
	 * 提交数据到数据库
	 * @param udm
	 * @param unfix
	 * @throws Exception
	 */
	public void submitData(UserDataManager udm,UnFixedTable unfix) throws Exception{
		Connection conn = udm.getConnection();
		setFieldsValue(unfix);
		// No row keys and no deleted rows means the grid was posted empty, so nothing is written
		// and system fields are not validated.
		if(sequenceField.valuesLength() == 0 && (deleteIds == null || deleteIds.equals(""))){
			//当前列表没有一条记录
			return;
		}
        validFieldValues();
		// Auto-commit is switched off so the posted rows and deletes are not committed one
		// statement at a time.
		if(conn.getAutoCommit()){
			conn.setAutoCommit(false);
		}
        if(this.action_Type == 2){
			// Joins the non-blank row keys with CRLF and appends the existing delete list, e.g.
			// keys ["5", "", "7"] and deleteIds "9" give "5\r\n7\r\n9", so every posted row is
			// removed.
			StringBuffer tempId = new StringBuffer();
			for(int i = 0; i < sequenceField.valuesLength(); i++){
				if(tempId.length() > 0 && !StringTools.isBlankStr(sequenceField.columnValues[i])){
					tempId.append("\r\n");
				}
				if(!StringTools.isBlankStr(sequenceField.columnValues[i])){
				   tempId.append(sequenceField.columnValues[i]);
				}
			}
			if(!StringTools.isBlankStr(deleteIds)){
				if(tempId.length() > 0){
					tempId.append("\r\n");
				}
				deleteIds = tempId.append(deleteIds).toString();
			}else{
				deleteIds = tempId.toString();
			}
			
        	if(!deleteIds.trim().equals("")){
			   deleteReords(udm);
        	}
 		    return;
        }
		// The normal path saves all posted rows first and only then removes the rows listed in the
		// component's _DeleteRow parameter.
		udm.postUnfixedTableData(this.sysfields, this.sequenceField, fields);
		if(this.deleteIds != null && !deleteIds.trim().equals("")){
			deleteReords(udm);
		}
	}
	
	
	/**
	 * 将系统对应值同步到当前记录字段中
	 * @param sysfields
	 * @param tables
	 */
	private static void setValueFromTable(UnfixedField[] sysfields,TableObject[] tables){
		int pos = -1;
		// A system value containing a dot is read as "tableAlias.fieldName", e.g. "t2.id" points
		// to field id of the table aliased t2; only a non-empty source value replaces the value at
		// row 0.
		for(int i = 0; i < sysfields.length; i++){
			String selfField = sysfields[i].getFieldValue();
			TableObject tagetTable = null;
			TableField  sourceField = null;
			if(!StringTools.isBlankStr(selfField) && selfField.indexOf(".") != -1){
				pos = selfField.indexOf(".");
				tagetTable = getTableByAlias(tables,selfField.substring(0,pos));
				if(tagetTable != null){
					sourceField = tagetTable.getFieldByName(selfField.substring(pos + 1));	
				}
				if(sourceField != null){
					if(!sourceField.isEmptyValue()){
						sysfields[i].columnValues[0] = sourceField.getFieldValue();
					}
				}
			}
		}
	}
	/**
	 * 根据组件定义的关联关系设置系统字段值
	 * @param unfix
	 * @param sysfields
	 * @param tables
	 */
	private static void setValueFromRelation(UnFixedTable unfix,UnfixedField[] sysfields,TableObject[] tables) throws Exception{
		// The component's tag data holds the relation expression; without it, or when it cannot be
		// split, empty system fields are filled from table defaults and dotted references are
		// resolved by setValueFromTable.
		ComponentData cd = unfix.getTemplate().getComponent(unfix.getComponentName());
		int pos = -1;
		String[][] relation = null;
		String sql = null;
		if (cd != null)
		{
			sql = cd.getTagData();
		}
		if(StringTools.isBlankStr(sql)){
			for(int i = 0; i < sysfields.length; i++){
				if(sysfields[i].isEmptyValue(i)){
					setValuesFromCondition(unfix,sysfields[i]);
				}
			}
			setValueFromTable(sysfields,tables);
			return ;
		}
		// The alias prefix of the first system field, dot included (e.g. "t1."), tells which side
		// of each relation belongs to this table.
		String currentAlias = sysfields[0].fieldAlias.substring(0,sysfields[0].fieldAlias.indexOf(".") + 1);
		String[] temp = CommonSqlParser.getInstance().splitRelation(sql);
		if(temp == null){
			for(int i = 0; i < sysfields.length; i++){
				if(sysfields[i].isEmptyValue(i)){
					setValuesFromCondition(unfix,sysfields[i]);
				}
			}
			setValueFromTable(sysfields,tables);
			return ;
		}
		relation = new String[temp.length][2];
		for(int i = 0; i < temp.length; i++){
			// Each relation is split at its first '=', so "t2.pid=t1.parent_id" gives the pair
			// ("t2.pid", "t1.parent_id").
			pos = temp[i].indexOf("=");
			relation[i][0] = temp[i].substring(0,pos);
			relation[i][1] = temp[i].substring(pos + 1);
		}
		if(relation == null){
			return ;
		}
		for(int j = 0; j < relation.length; j++){
			String selfField = null;
			String relaField = null;
			TableObject tagetTable = null;
			UnfixedField targetField = null;
			TableField  sourceField = null;
			
			// The right side is checked first; with prefix "t1." the example pair makes
			// t1.parent_id the target and t2.pid the source. Pairs where neither side has the
			// prefix are skipped.
			if(relation[j][1].startsWith(currentAlias)){
				selfField = relation[j][1];
				relaField = relation[j][0];
			}else if(relation[j][0].startsWith(currentAlias)){
				selfField = relation[j][0];
				relaField = relation[j][1];
			}
			if(selfField == null){
				continue;
			}
		    pos = selfField.indexOf(".");
			targetField = getFieldByName(selfField, sysfields);
            pos = relaField.indexOf(".");
			tagetTable = getTableByAlias(tables,relaField.substring(0,pos));
			if(tagetTable != null){
				sourceField = tagetTable.getFieldByName(relaField.substring(pos + 1));
			}
			// The target must be a system field matched by full alias, and only a non-empty source
			// value is copied into row 0.
			if(sourceField != null && targetField != null){
				if(!sourceField.isEmptyValue()){
				   targetField.columnValues[0] = sourceField.getFieldValue();
				}
			}
		}
	}

	/**
	 * Returns the first field whose alias equals the given one exactly, or null.
	 */
	private static UnfixedField getFieldByName(String fieldAlias,UnfixedField[] sysfields){
		for(int i = 0; i < sysfields.length ; i++){
			if(sysfields[i].fieldAlias.equals(fieldAlias)){
				return sysfields[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the table list is null or no alias matches.
	 */
	private static TableObject getTableByAlias(TableObject[] tables,String alias){
		if(tables != null){
			for(int i = 0; i < tables.length; i++){
				if(alias.equals(tables[i].getAlias())){
					return tables[i];
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	private void test(){
		if(sysfields != null){
			for(int i = 0; i < sysfields.length; i++){
				System.out.println("********:"+sysfields[i].getFieldName());
			}
		}
		System.out.println("********:"+sequenceField.getFieldName());
		for(int i = 0; i < fields.length; i++){
			System.out.println("********:"+fields[i].getFieldName());
		}
		
	}
	
	//删除的操作序号，按\r\n分隔
	private void deleteReords(UserDataManager udm) throws Exception{
		Connection conn = udm.getConnection();
		String tempConfig = null;
		if(template != null){
			tempConfig = template.getTempConfig();
		}
		// The cache maps the sequence field's table alias to a real table name, scoped by the
		// template's config name.
		ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
	    StringBuffer deleteSql = new StringBuffer("Delete from ");
	    int pos = sequenceField.getFieldAlias().indexOf(".");
	    String alias = null;
	    String tableName = null;
	    int sysFieldCount = 0;
	    if(pos == -1){
	    	throw new Exception("非法的字段别名["+sequenceField.getFieldAlias() + "]");
	    }
	    alias = sequenceField.getFieldAlias().substring(0,pos);
	    tableName = cache.getTableNameByAlias(alias);
	    if(tableName == null){
	    	throw new Exception("未定义表别名["+alias+"]对应的数据库表");
	    }
        deleteSql.append(tableName).append(" where ");
        if (sysfields != null)
		{
			for (int i = 0; i < sysfields.length; i++)
			{
				if(i > 0){
					deleteSql.append(" and ");
				}
				// Column names drop the alias prefix at the dot position of the sequence alias, so
				// for "t1.seq" and system field "t1.pid" the SQL is "Delete from <table> where
				// pid=? and seq=?".
				deleteSql.append(sysfields[i].getFieldAlias().substring(pos+1)).append("=?");
			}
		}
        if(sysfields != null && sysfields.length > 0){
        	deleteSql.append(" and ");
        }
        deleteSql.append(sequenceField.getFieldAlias().substring(pos + 1)).append("=?");
        PreparedStatement ps = conn.prepareStatement(deleteSql.toString());
        try {
        //为系统参数设置值
        if(sysfields != null){
       	   for(int i = 0; i < sysfields.length; i++){
      		 // Type 1 binds as an integer and type 2 as a string; system values come from row 0,
      		 // in the order of the WHERE clause.
      		 switch (sysfields[i].getFieldType()) {
			       case 1:
      	                ps.setInt(i + 1,Integer.parseInt(sysfields[i].getValue(0), 10));
			           break;
			       case 2:
      				    ps.setString(i + 1,sysfields[i].getValue(0));
			           break;
			       default:
			    	   throw new Exception("系统字段只能是字型或整数类型");
			    }
      		 }
        	sysFieldCount = sysfields.length;
        }
        // One execution per CRLF-separated id, rebinding only the last parameter; "5\r\n7" runs
        // two deletes. A non-numeric id for an integer key throws NumberFormatException.
        String[] ids = deleteIds.split("\r\n");
        for(int i = 0; i < ids.length; i++){
             switch (sequenceField.getFieldType()) {
       	       case 1:
       	    	   ps.setInt(sysFieldCount + 1,Integer.parseInt(ids[i], 10));
       	          break;
       	      case 2:
       	    	  ps.setString(sysFieldCount + 1,ids[i]);
       	          break;
       	      default:
       	    	   throw new Exception("系统字段只能是字符型或整数类型");
       	    }
       	    ps.execute();
        }
        } finally {
        	// The statement is closed even when binding or execution throws.
        	ps.close();
        }
	}
	
	/**
	 * Stops the submit before any write when a system field has no value, since the rows could not
	 * be tied to their parent record.
	 */
	private void validFieldValues() throws Exception{
		if (sysfields != null)
		{
			for (int i = 0; i < sysfields.length; i++)
			{
				if(StringTools.isBlankStr(sysfields[i].getFieldValue())){
					throw new Exception("系统字段未能获得数据，不能进行数据提交");
				}
			}
		}
	}
	
	/**
	 * The result is the number of file inputs each grid row posts, used as the row stride when
	 * locating uploaded files.
	 */
	private int calculateFileCount(UnfixedField[] fields){
		int count = 0;
		for(int i = 0; i < fields.length; i++){
			if(fields[i].getFormControlType() == ControlStyle.TYPE_FILE){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 判断传入路径是否规范化，如果是则返回true(此路径相对当前应用的根目录)，否则返回false
	 * @param _fileSavePath
	 * @return 
	 */
	private boolean isCustomFilePath(String _fileSavePath){
		if(_fileSavePath != null && !_fileSavePath.trim().equals("")){
			// Accepts slash-led paths of simple segments, e.g. "/upload/docs/" matches while
			// "upload" and "/../x" do not; only the first segment may contain hyphens.
			if(Pattern.matches("\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?", _fileSavePath)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Storage folders computed on the first saved file and reused for every file field and row of
	 * this submit.
	 */
	private String realFilePath = null;
	private String relativeFilePath = null;
	private String saveUniqueFile(UpFile aFile,String path) throws Exception{
		// A file whose extension matches the script extension pattern is refused before anything
		// is written.
		if(StringTools.ifNull(aFile.getFileExtName()).toLowerCase().matches(net.gartania.engine.common.Tools.SCRIPT_EXTENSIONS)) throw new Exception("上载了非法类型的文件");
		File file = new File(path,aFile.getFileName());
		String fileName = null;
		int pos = -1;
		// An existing name gets a counter before the extension: with report.pdf present it tries
		// report(0).pdf, then report(1).pdf, until a free name is found.
		if(file.exists()){
			if(!StringTools.isBlankStr(aFile.getFileExtName())){
				pos = aFile.getFileName().lastIndexOf(".");
				fileName = aFile.getFileName().substring(0,pos);
			}else{
				fileName = aFile.getFileName();
			}
			int i = 0;
			while(true){
				String _fileName = fileName + "("+i+")"+"."+StringTools.ifNull(aFile.getFileExtName());
				file = new File(path,_fileName);
				if(!file.exists()){
					fileName = _fileName;
					break;
				}
				i++;
			}
		}else{
			fileName = aFile.getFileName();
		}
		// Comparing canonical paths refuses any name that would resolve outside the target folder
		// itself, such as one containing path separators.
		File baseDir = new File(path).getCanonicalFile();
		File targetFile = new File(path, fileName).getCanonicalFile();
		if(!baseDir.equals(targetFile.getParentFile())){
			throw new Exception("非法的文件名称[" + aFile.getFileName() + "]");
		}
		if(!fileName.equals(aFile.getFileName())){
			//重命名文件名称
			aFile.changeFileName(fileName);
		}
		aFile.setSavePath(path);
		File dir = new File(path);
		if(!dir.exists()){
			//创建目录
			dir.mkdirs();
		}
		// path is concatenated directly, so it must already end with a separator; setFieldsValue
		// ensures this for realFilePath.
		Tools.writerBinaryFile(path + fileName, aFile.getBytes());
		return fileName;
	}
	
	/**
	 * 根据前缀获取上传文件
	 * @param files
	 * @return
	 */
	private UpFiles getUpFilesByPrefix(UpFiles files){
		// Keeps only uploads whose input name starts with "<component>_"; when there are no
		// uploads the original collection is returned.
		int len = files.getAllFileIncNull();
		if(len == 0){
			return files;
		}
		UpFiles matched = new UpFiles();
		String prefix = componentName + "_";
		for(int i = 0; i < len ; i++){
			UpFile f = files.getUpFileIncNull(i);
			if(f.getName().startsWith(prefix)){
				// add receives only non-empty files, while addByNull receives every matching
				// input, empty or not.
				if(!f.isEmpty()){
					matched.add(f);
				}
				matched.addByNull(f);
			}
		}
		return matched;
	}
	
	/**
	 * 将提交的数据获取并设置到字段中去
	 */
	private void setFieldsValue(UnFixedTable unfix) throws Exception{
		// Set when a system field is blank or still holds a "table.field" reference after the
		// request is read.
		boolean isSetSysFieldValueFormRelation = false;
		//设置参数值,根据构成
		if (this.upload != null) {
			this.upRequest = this.upload.getRequest();
			try {
				// A missing or non-numeric action_Type is ignored, leaving the current value.
				this.action_Type = Integer.parseInt(upRequest.getParameter("action_Type"),10);
			} catch (Exception e) {
			}
			//初始化系统字段值
			if (sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = upRequest.getParameterValues(sysfields[i].formControlName);
				}
			}
			this.sequenceField.columnValues = upRequest.getParameterValues(sequenceField.formControlName);
			int fx = 0;
			int fileCount = calculateFileCount(fields);
			UpFiles files = null;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getFormControlType() == ControlStyle.TYPE_FILE) {
					if(files == null){
						//缓存上传文件
					    files = getUpFilesByPrefix(upload.getFiles());
					}
					fields[i].files = files;
					// Without row keys there are no rows, so the file field keeps only the shared
					// upload list.
					if(sequenceField.columnValues == null){
					  continue;
					}
					fields[i].columnValues = new String[sequenceField.columnValues.length];
					fields[i].fileIndex = new int[sequenceField.columnValues.length];
					//记录字段
					UnfixedField tempField = null;
					// Field type 64 gets a companion "<alias>_ext" string field, linked both ways,
					// holding each row's content type and file name; it is not created on deletes.
					if(fields[i].fieldType == 64 && this.action_Type != 2){
						//保存文件信息
						if(extFields == null){
							extFields = new ArrayList();
						}
						tempField = new UnfixedField();
						tempField.columnValues = new String[sequenceField.columnValues.length];
						tempField.fieldType  = 2;
						tempField.fieldAlias = fields[i].getFieldAlias() +  "_" + "ext";
						tempField.extendField = true;
						tempField.relatedField = fields[i];
						fields[i].relatedField = tempField;
						extFields.add(tempField);						
					}
					for (int x = 0; x < fields[i].columnValues.length; x++) {
						
						// Files are read row by row, each row holding fileCount inputs; with two
						// file fields the second one in row 2 is at 2*2+1 = 5, fx being the offset
						// of the current file field.
						UpFile file = files.getUpFileIncNull((fileCount * x + fx));
						//记录文件位置
						fields[i].fileIndex[x] = (fileCount * x + fx);
						
						if(file == null){
							fx++;
						}else{
							fields[i].columnValues[x] = file.getFileName();
							//保存文件服务器端
							if(fields[i].fieldType == 2 && this.action_Type != 2){
								if(this.realFilePath == null){
								    // Relative folder: a valid _fileSavePath parameter, else the
								    // attachdir setting, else /WEB-INF/attachment, plus
								    // "t<template id>/" when a template exists.
								    if(isCustomFilePath(upRequest.getParameter("_fileSavePath"))){
								    	this.relativeFilePath = upRequest.getParameter("_fileSavePath");
								    }else{
								     //获取配置中路径
								     String attachdir= GlobalParameter.getInstance().getParameter("attachdir");
								     if (attachdir != null)
								     {
								    	 this.relativeFilePath = attachdir;
								     }
								     else
								     {
								    	 this.relativeFilePath = "/WEB-INF/attachment";
								     }
								    }
								    if(!this.relativeFilePath.endsWith("/")){
								    	this.relativeFilePath += "/";
								    }
								    if (template != null) {
										this.relativeFilePath += "t" + template.getTemp_Id() + "/";
									}
								    // The absolute folder is the formAttach root plus the relative
								    // folder (slashes turned into backslashes on Windows), or else
								    // the servlet context's real path; root "D:\data\", attachdir
								    // "/files" and template 12 give "/files/t12/" and
								    // "D:\data\files\t12\".
								    String root = GlobalParameter.getInstance().getParameter("formAttach");
								    if (root != null)
								    {
										if (root.endsWith(File.separator))
										{
											root = root.substring(0, root.length() - 1);
										}	
										if (File.separator.equals("\\"))
										{
											this.realFilePath = root + this.relativeFilePath.replaceAll("/", "\\\\");
										}
										else
										{
											this.realFilePath = root + this.relativeFilePath;
										}
								    }
								    else
								    {
								       this.realFilePath = myRequest.getSession().getServletContext().getRealPath(this.relativeFilePath);
								    }	
								    if(!this.realFilePath.endsWith(File.separator)){
							    	   this.realFilePath += File.separator;
								    }
								}
								// Only non-empty uploads are written; the stored value becomes
								// e.g. "/files/t12/report(0).pdf" after renaming.
								if(!file.isEmpty()){
								      //将文件保存到磁盘
									fields[i].columnValues[x] = this.relativeFilePath + saveUniqueFile(file,this.realFilePath);
								}
							} 
							if(tempField != null && file.getContentType() != null){
								tempField.columnValues[x] = file.getContentType() + "\r\n" + file.getFileName();
							}
						}
					}
					fx++;
				} else {
					// Non-file fields read their values by form name, and their empty rows are
					// then filled with table defaults.
					fields[i].columnValues = upRequest.getParameterValues(fields[i].formControlName);
					if(fields[i].columnValues != null){
						//查看是否有设置默认值
						this.setValuesFromCondition(unfix, fields[i]);
					}
					
				}
			}
			// CRLF-separated row keys of the rows removed in the browser.
			this.deleteIds = upRequest.getParameter(componentName + "_DeleteRow");
		}else{
			try {
				this.action_Type = Integer.parseInt(myRequest.getParameter("action_Type"),10);
			} catch (Exception e) {
			}
			//初始化系统字段值
			if (sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = myRequest.getParameterValues(sysfields[i].formControlName);
				}
			}
			this.sequenceField.columnValues = myRequest.getParameterValues(sequenceField.formControlName);
			for (int i = 0; i < fields.length; i++) {
				fields[i].columnValues = myRequest.getParameterValues(fields[i].formControlName);
				if(fields[i].columnValues != null){
					//查看是否有设置默认值
					this.setValuesFromCondition(unfix, fields[i]);
				}
			}
			this.deleteIds = myRequest.getParameter(componentName + "_DeleteRow");
		}
				
		   // Relations are resolved only after all request values are read, since blank or dotted
		   // system values are known only then.
		   if(sysfields != null){
			   for(int i = 0; i < sysfields.length; i++){
				   if(StringTools.isBlankStr(sysfields[i].getFieldValue()) || sysfields[i].getFieldValue().indexOf(".") != -1){
					   isSetSysFieldValueFormRelation = true;
					   break;
				   }
			   }
				if(isSetSysFieldValueFormRelation){
					setValueFromRelation(unfix,sysfields,unfix.getTemplateTableObject());
				}
			}	
				
			// Companion "_ext" fields are appended after the regular fields so
			// postUnfixedTableData stores them with the rows.
			if(this.extFields != null && this.extFields.size() > 0){
			   //当前添加的字段
			   UnfixedField[] _fields = new UnfixedField[fields.length + extFields.size()];
			   System.arraycopy(fields, 0, _fields, 0, fields.length);
			   int x = fields.length;
			   int y = 0;
			   while(x < _fields.length){
				   _fields[x] = (UnfixedField)extFields.get(y++);
				   x++;
			   }
			   fields = _fields;
			}
	}
	/**
	 * Uses the first table whose alias prefixes the field alias and that has a field of the same
	 * name, then copies its non-empty value into every empty row; field t1.status with rows ["A",
	 * ""] gets the default in row 2.
	 */
	private static void setValuesFromCondition(UnFixedTable unfix, UnfixedField field){
		TableObject[] tables = unfix.getTableObject();
		TableField _field = null;
		if(tables == null){
			return ;
		}
		for(int i = 0; i < tables.length; i++){
			if(field.fieldAlias.startsWith(tables[i].getAlias())){
				_field = tables[i].getFieldByName(field.getFieldName());	
				if(_field != null){
					break;
				}
			}
		}
		if(_field != null && !_field.isEmptyValue()){
			for(int i = 0; i < field.valuesLength(); i++){
				if(field.isEmptyValue(i)){
					field.columnValues[i] = _field.getFieldValue();
				}
			}
		}
		
	}
	/**
	 * Permissions are applied before counting, so columns made hidden or read-only are counted by
	 * their new control type.
	 */
	private void validField(HttpServletRequest request,ListObject listObject,ControlStyle[] style,Connection conn) throws Exception{
		// count[0] holds system fields, count[1] sequence fields and count[2] editable fields,
		// counting only control types above 0.
		int[] count = new int[3];
		for (int j = 0; j < listObject.length(); j++)
		{
			//初始化列权限
			if(listObject.get(j).isViewAccessByRole() && !net.gartania.engine.common.Tools.isAccessByExpression(listObject.get(j),request,1,conn)){			
				style[j].setControlType(ControlStyle.TYPE_HIDDEN);
			}
			if(listObject.get(j).isLinkAccessByRole() && !net.gartania.engine.common.Tools.isAccessByExpression(listObject.get(j),request,2,conn)){			
				style[j].setControlType(ControlStyle.TYPE_READONLY);
		    }
			if(style[j].isSystemField() && style[j].getControlType() > 0){
				count[0]++;
			}else if(style[j].getControlType() > 0){
				if(style[j].isSequenceField()){
					//顺序字段计数
					count[1]++;;
				}else{
					count[2]++;;
				}
			}
		}
			
		// sysfields stays null without system columns; construction fails unless there is at least
		// one sequence column and one editable column.
		if(count[0] > 0){
			this.sysfields = new UnfixedField[count[0]];
		}
		if(count[1] == 0){
			throw new Exception("不能获取定义的顺序字段");
		}
		if(count[2] > 0){
			this.fields = new UnfixedField[count[2]];
		}else{
			throw new Exception("不能获取定义的编辑字段");
		}
	}
}
