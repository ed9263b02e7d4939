/*
 * Maps a template form submission onto the template's table objects, then saves or deletes those
 * rows, and finally moves uploaded attachment files on disk. The caller builds the object with its
 * tables and template and sets the upload object (multipart requests only) and the connection. It
 * then calls init to parse action_Type (0 add, 1 modify, 2 delete) and fill every table field,
 * then doPost to apply permission and default-value rules and hand the tables to UserDataManager.
 * After the database commit it calls doAfterCommit to delete replaced files and write new ones.
 * Fields collected during init (reSetFields, fileList, absolutePath) carry state between these
 * calls.
 */
package net.gartania.engine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * 对模板(template)中业务表数据进行编辑操作的对象
 */
public class NormalEditDataObject implements I_DataOperator,I_EditOperator
{
 /**
  * Tables whose fields are filled from the request; each field is matched to a template field
  * through its form control name.
  */
 private TableObject[] usingTables=null;
 private Template template=null;//模板
 private java.sql.Connection conn=null;//数据库连接
 private FileUpLoad upload=null;
 /**
  * Non-null only when setUploadObject received an upload; this is what makes init take the
  * multipart path instead of the plain request path.
  */
 private UpRequest upRequest=null;
 private ServletContext context=null;
 /**
  * Directory prefix written into text-type file fields in the database; a valid "_fileSavePath"
  * request parameter can replace it.
  */
 private String filePath = "/WEB-INF/attachment";
 /**
  * Template attachment directory fixed at construction; unlike filePath it never follows the
  * request, and isInFilePath checks old files against it before deleting them.
  */
 private String attachPath = null;
 /**
  * Text-type file fields queued during init whose files must be written or removed in
  * doAfterCommit.
  */
 private ArrayList fileList=null;
 private PermissionValid permit=null;
 /**
  * Fields whose values doPost re-checks against write permission or default-value rules; a field
  * can be added twice (modify rule and write permission) and is then processed twice.
  */
 private ArrayList reSetFields=null;
 /**
  * Number of tables marked state -1 because a system field stayed empty on a modify or delete;
  * each table is counted at most once.
  */
 private int inValidTableCount=0;
 private int action_Type=0;


 /**
  * Builds the attachment directory from the "attachdir" parameter with any trailing slash removed,
  * plus "/t" and the template id. For example "/files/" with template 12 gives "/files/t12", and
  * both filePath and attachPath start from it.
  */
 public NormalEditDataObject(TableObject[] tables,Template template)
 {
	String attachdir=GlobalParameter.getInstance().getParameter("attachdir");
	if(attachdir!=null)filePath=attachdir;
	
	if(filePath.endsWith("/"))filePath=filePath.substring(0,filePath.length()-1);
	this.usingTables=tables;
	this.template=template;
	filePath=filePath+"/t"+template.getTemp_Id();
	attachPath=filePath;

 }




/**
 * 设置文件上传对象FileUpLoad
 */
public void setUploadObject(FileUpLoad upload)
{
 this.upload=upload;
 // Cached so init can tell a multipart submission from a plain one without touching the upload
 // again.
 if(upload!=null)upRequest=upload.getRequest();
}

/**
 * 设置数据库连接
 */
public void setConnection(java.sql.Connection conn)
{
 this.conn=conn;
}
/**
 * Accepts only an absolute path built from segments that start with a letter or underscore, e.g.
 * "/data/att_1" or "/data/att/"; "/../x" or "x/y" are ignored and filePath stays as built in the
 * constructor.
 */
private void setFilePath(String _fileSavePath){
	if(_fileSavePath!=null && !_fileSavePath.trim().equals("")){
		if(Pattern.matches("\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?", _fileSavePath))filePath=_fileSavePath;
	}
    
}
/**
 * Must run after setUploadObject and before doPost, because it chooses the request source, sets
 * action_Type and fills reSetFields, fileList and inValidTableCount. A missing template or a
 * non-numeric action_Type aborts with an exception.
 */
public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response)throws Exception
{
	this.context=application;
	String _fileSavePath=null;
	this.permit=new PermissionValid(request,response);
if(template==null)
{
 throw new Exception("模板不存在");
}
 if(upRequest==null)
 {
  try
  {
   this.action_Type=Integer.parseInt(request.getParameter("action_Type"),10);
  }
  catch(Exception e)
  {
   throw new Exception("模板提交类型参数错误！");
  }
  _fileSavePath=request.getParameter("_fileSavePath");
  setFilePath(_fileSavePath);
  setTableValuesFromRequest(request,template,this.action_Type);
 }
 else
 {
   try
  {
   this.action_Type=Integer.parseInt(upRequest.getParameter("action_Type"),10);
  }
  catch(Exception e)
  {
   throw new Exception("模板提交类型参数错误！");
  }
  _fileSavePath=upRequest.getParameter("_fileSavePath");
  setFilePath(_fileSavePath);
  setTableValuesFromUpload(request,template,this.action_Type);
 }
 // When some tables lack system-field values on a modify or delete, this decides their fate.
 // Example: three tables on a modify with one invalid gives count 1 < 3, so that table becomes an
 // add; if all three are invalid each gets state 9.
 if(this.usingTables.length>0)
 {
  if(this.inValidTableCount>0 && this.action_Type!=0)//非添加操作，且有表的系统字段没有录入值
  {
//还有表录入了数据
   if(this.inValidTableCount<this.usingTables.length)
   {
    for(int y=0;y<this.usingTables.length;y++)
    {
      if(this.usingTables[y].getState()==-1)
      {
       // On delete a table with no key values is set to state 0 instead of being added; on modify
       // it is switched to an add.
       if(this.action_Type==2)
        this.usingTables[y].setState(0);//删除操作时，未录入的表状态置为0
       else
       {
        this.usingTables[y].setActionType(0);//数据没有录入的表，都按增加处理
       }
      }
    }
   }
   else//全部表都没有录入
   {
    // Only tables still at state -1 are changed here; tables already counted valid keep their
    // state.
    for(int y=0;y<this.usingTables.length;y++)
    {
      if(this.usingTables[y].getState()==-1)
       this.usingTables[y].setState(9);
    }
   }
  }
 }
}

/**
 * 按写权限和默认值类型重新设置特殊字段的值
 */
private void reSetFieldValue(HttpServletRequest request)throws Exception
{
 // Works through reSetFields in insertion order, so the last rule applied to a duplicated field
 // wins.
 TableField _field=null;
 TemplateField tField=null;
 String value=null;
 RequestObject _request=new RequestObject(request);
 // The permission check needs a database connection, so setConnection must have been called before
 // doPost.
 if(permit.getConnection()==null)permit.setConection(this.conn);

 for(int i=0;i<this.reSetFields.size();i++)
 {
   _field=(TableField)this.reSetFields.get(i);
   tField=template.getFieldByName(_field.getFormCtrlName());
   // When a write permission is set and the user passes it, the submitted value is kept and no
   // default rule is applied; if the user fails it, the field is emptied and marked not to be
   // written.
   if(tField.getWritePermission()!=null)
   {
     if(!permit.isValidAccess(tField.getWritePermission()))
     {
       _field.setNullValue();
       _field.setStatus(0);
       continue;
     }
   }
   else
 if(_field.getTableObject().getActionType()==0)//如果是添加操作的话
 {
    // On an add only constant defaults (type 10) are applied; session and form defaults were
    // already handled while the request was read.
    if(_field.getDefaultValueType()==10)//常量
        _field.setFieldValue(_field.getDefaultValue());
 }
  else//对于以前录入的数据进行修改
  {
  value=null;
  // Default types on modify: 1 reads the named session value, 2 reads a form value from the
  // matching request, 9 marks the field as not written, 10 writes the constant directly.
  switch(_field.getDefaultValueType())
  {
    case 1://session
     value=StringTools.getSessionValue(request,_field.getDefaultValue());
    break;
    case 2://从客户端获取的数据
     if(upRequest==null)
      value=StringTools.getFormValue(_request,_field.getDefaultValue());
      else
      value=StringTools.getFormValue(this.upload.getRequest(),_field.getDefaultValue());
    break;
    case 9://不处理数据，输出状态为初始输出状态
      _field.setStatus(0);
    break;
    case 10://常量
        _field.setFieldValue(_field.getDefaultValue());
    break;
  }
   if(Configuration.getInstance().isDebug())
   {
    System.out.println("["+_field.getCnFieldName()+"] reSetValue:"+value);
   }
   // An empty or null lookup leaves the submitted value in place, so a missing session value never
   // blanks a field.
   if(value!=null && (!value.equals("")))
   {
    _field.setFieldValue(value);
   }
 }
 }
}


    /**
     * Runs the reset rules first so that permission and default overrides are in the tables before
     * UserDataManager writes them.
     */
    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if(reSetFields!=null)reSetFieldValue(request);
        Vector sysFields=new Vector();//用来传递需要的系统变量，可以用来转向对应的页面进行处理

        if(Configuration.getInstance().isDebug())//输出数据情况
        {
            for(int i=0;i<this.usingTables.length;i++)
            {
                System.out.print("Log:");
                for(int n=0;n<this.usingTables[i].length();n++)
                {
                    // Type 64 fields hold binary content and are left out of the debug log.
                    if(this.usingTables[i].get(n).getFieldType()==64)continue;
                    System.out.println("第"+(i+1)+"个表第 "+(n+1)+"个字段["+this.usingTables[i].get(n).getCnFieldName()+"]："+this.usingTables[i].get(n).getFieldName()+"="+this.usingTables[i].get(n).getFieldValue());
                }
                for(int k=0;k<this.usingTables[i].sysLength();k++)
                {
                    System.out.println("["+usingTables[i].getBusinessName()+"]表系统字段:"+this.usingTables[i].getSysField(k).getFieldName()+"="+this.usingTables[i].getSysField(k).getFieldValue());
                }
            }
        }

        // The manager is chosen per template and uses the same connection as the permission
        // checks, so both work within one transaction supplied by the caller.
        UserDataManager udm=UserDataManager.getInsByTemplate(this.template);
        udm.setConnection(conn);
        //保存用户数据

        if(this.action_Type==2)
        {
            // The manager fills sysFields; if it returns any entries they are exposed to the next
            // page as the "page_data" request attribute.
            udm.deleteUserData(usingTables,sysFields);
            if(sysFields.size()>0)request.setAttribute("page_data",sysFields);
        }
        else//执行保存操作
        {
            udm.saveUserData(this.usingTables,this.template,sysFields);
            if(sysFields.size()>0)request.setAttribute("page_data",sysFields);
        }
    }



	/**
	 * 根据html的form传递过来的参数设置表的字段的值
	 */
	private void setTableValuesFromRequest(HttpServletRequest request,Template updateTemplate,int action_Type)throws Exception
	{
		 // tempValue carries across the branches below: the type 64 and form-default steps read
		 // whatever value the earlier branch left in it.
		 String tempValue="";
		 String arrTempValue[]=null;
		 TemplateField tField=null;
		 TableField theField=null;
         RequestObject _request=new RequestObject(request);

		 for(int i=0;i<this.usingTables.length;i++)
		 {
		  // The action type is copied to each table before field handling; init may later switch
		  // individual tables to add.
		  this.usingTables[i].setActionType(action_Type);//设置提交类型
		  if(action_Type!=2)//删除操作不处理普通字段
		  for(int j=0;j<usingTables[i].length();j++)
		  {
			theField=usingTables[i].get(j);
			tField=updateTemplate.getFieldByName(theField.getFormCtrlName());
			if(tField==null)		continue;
			// A modify-value rule registers the field for doPost together with the template's
			// default value, whatever the request holds.
			if(tField.getModifyValueType()>0)
			{
				if(this.reSetFields==null)reSetFields=new ArrayList();
				theField.setDefaultValue(tField.getDefaultValue());
				this.reSetFields.add(theField);
			}
			// On an add, a non-empty session value wins and skips the rest of the field's
			// handling, including the form fallback.
			if(tField.isGetValueFromSession() && action_Type==0)
			{   //添加操作时从session取值
				tempValue=StringTools.getSessionValue(request,tField.getAddFieldAlias());
				if(tempValue!=null && tempValue.length()>0)
				{
				theField.setFieldValue(tempValue);
				continue;
				}
			}
			//如果是普通的html的表单元素的话
			if((tempValue=request.getParameter(theField.getFormCtrlName()))!=null)
			{
				//如果是代码输入控件，并且输入了控件对应的代码字段的值，这直接取代码字段的值，而不取显示给用户的值
				if(theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName()+"_code")!=null))
				{
				//如果有代码字段的值
				tempValue=request.getParameter(theField.getFormCtrlName()+"_code");
				}
				// For code-entry controls the companion "<name>_code" parameter, when present,
				// replaces the displayed text, so the stored value is the code.
				theField.setFieldValue(tempValue);

				// Only fields that actually received a value and carry a non-blank write
				// permission are queued for the permission check.
				if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
				{
				if(this.reSetFields==null)reSetFields=new ArrayList();
				this.reSetFields.add(theField);
				}
			}
			else if((arrTempValue=request.getParameterValues(theField.getFormCtrlName()))!=null)//如果是一个多选框
			{
				// Joins multiple values with commas, e.g. ["a","b","c"] becomes "a,b,c".
				tempValue="";
				for(int m=0;m<arrTempValue.length;m++)
				{
					if(tempValue.length()>0)tempValue=tempValue+",";
					tempValue=tempValue+arrTempValue[m];
				}
				theField.setFieldValue(tempValue);
				if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
				{
				if(this.reSetFields==null)reSetFields=new ArrayList();
				this.reSetFields.add(theField);
				}
			}
			else
			{	//如果是checkbox那也应该有个提交的值

				// A missing non-checkbox control means the field is not written at all; a checkbox
				// is still given the value in tempValue, which is null at this point, instead of
				// being skipped.
				if(!tField.getFormCtrlType().equals("checkbox"))
				{//否则就建声明为无值处理
					theField.setStatus(0);
					continue;
				}
				else//如果是checkbox并且没有选择时
				{
				   theField.setFieldValue(tempValue);
				   if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
				   {
					if(this.reSetFields==null)reSetFields=new ArrayList();
					this.reSetFields.add(theField);
				   }
				}
			}
			// Type 64 columns take bytes, so the text is converted using the request's character
			// encoding.
			if(theField.getFieldType()==64)//处理clob类型的数据
			{
			   if(tempValue.length()>0)
			   {
			   theField.setFieldValue(tempValue.getBytes(request.getCharacterEncoding()));
			   }
			 }
			// When no value came in, the template can name another form parameter as the fallback
			// source.
			if(theField.isEmptyValue() && tField.isGetValueFromForm())//如果从表单取默认值
			{
				tempValue=   StringTools.getFormValue(_request,tField.getAddFieldAlias());
				if(tempValue!=null && (!tempValue.equals("")))
				{
					theField.setFieldValue(tempValue);
				}
			}
		  }
		  // System fields are read for every action, including delete, because they identify the
		  // row being changed.
		  for(int j=0;j<usingTables[i].sysLength();j++)
		  {
		  theField=usingTables[i].getSysField(j);
		  tField=updateTemplate.getFieldByName(theField.getFormCtrlName());
                  if(tField!=null)
                  {
					if(tField.getModifyValueType()>0)
					{
						if(this.reSetFields==null)reSetFields=new ArrayList();
						theField.setDefaultValue(tField.getDefaultValue());
						this.reSetFields.add(theField);
					}
					if(tField.isGetValueFromSession() && action_Type==0)
					{   //添加操作时从session取值
						tempValue=StringTools.getSessionValue(request,tField.getAddFieldAlias());
						if(tempValue!=null && (!tempValue.equals("")))
						{
						theField.setFieldValue(tempValue);
						continue;
						}
					}

					//如果是普通的html的表单元素的话
					if((tempValue=request.getParameter(theField.getFormCtrlName()))!=null)
					{
							//如果是代码输入控件，并且输入了控件对应的代码字段的值，这直接取代码字段的值，而不取显示给用户的值
							if(theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName()+"_code")!=null))
							{
							//如果有代码字段的值
							tempValue=request.getParameter(theField.getFormCtrlName()+"_code");
							}
							theField.setFieldValue(tempValue);
					}

					if(theField.isEmptyValue() && tField.isGetValueFromForm())//如果从表单取默认值
					{
							tempValue=   StringTools.getFormValue(_request,tField.getAddFieldAlias());
							if(tempValue!=null && (!tempValue.equals("")))
							{
								theField.setFieldValue(tempValue);
							}
					}

					// On modify or delete an empty system field makes the table unusable for that
					// action; init later turns such tables into adds or disables them.
					if(theField.isEmptyValue() && action_Type!=0)
					{
						if(theField.getTableObject().getState()!=-1)
						{
						theField.getTableObject().setState(-1);//标志不能录入
						this.inValidTableCount=this.inValidTableCount+1;
						}
					}
		  		}//if(tField!=null)
		  }
       }
	}



/**
 * Same rules as setTableValuesFromRequest, but values come from the multipart request and file
 * controls are handled for every action, delete included.
 */
private void setTableValuesFromUpload(HttpServletRequest myRequest,Template updateTemplate,int action_Type)throws Exception
{
 String tempValue="",encoding=null;
 String arrTempValue[]=null;
 TemplateField tField=null;
 TableField theField=null;

 UpRequest request=this.upload.getRequest();
 // The template's own "encoding" variable overrides the configured content encoding for converting
 // type 64 text.
 encoding=template.getVariable("encoding");
 if(encoding==null)encoding=Configuration.getInstance().getContentEncoding();
 for(int i=0;i<this.usingTables.length;i++)
 {
  // Companion "_ext" fields created for BLOB uploads are collected per table and attached only
  // after both loops.
  ArrayList addtionalFields=new ArrayList();
  this.usingTables[i].setActionType(action_Type);//设置提交类型
  for(int j=0;j<this.usingTables[i].length();j++)
  {
   theField=this.usingTables[i].get(j);
   tField=updateTemplate.getFieldByName(theField.getFormCtrlName());
   if(tField==null)continue;
   // File controls are checked before the delete short-cut so that a delete can still queue the
   // stored file for removal.
   if(tField.getFormCtrlType().equalsIgnoreCase("file"))
   {//文件上传（删除操作时登记文件，提交后删除）
    doWithFileField(theField,tField,addtionalFields,action_Type,i);
    continue;
   }
   else if(action_Type==2)continue;//删除操作不处理普通字段
   else//非文件上传
   {
    if(tField.getModifyValueType()>0)
    {
     if(this.reSetFields==null)reSetFields=new ArrayList();
     theField.setDefaultValue(tField.getDefaultValue());
     this.reSetFields.add(theField);
    }
     if(tField.isGetValueFromSession() && action_Type==0)
     {   //添加操作时从session取值
      tempValue=StringTools.getSessionValue(myRequest,tField.getAddFieldAlias());
      if(tempValue.length()>0)
      {
       theField.setFieldValue(tempValue);
       continue;
      }
     }
    //如果是普通的html的表单元素的话
    if((tempValue=request.getParameter(theField.getFormCtrlName()))!=null)
    {
           //如果是代码输入控件，并且输入了控件对应的代码字段的值，这直接取代码字段的值，而不取显示给用户的值
    	   if(theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName()+"_code")!=null))
   	       {
   		            //如果有代码字段的值
   		         tempValue=request.getParameter(theField.getFormCtrlName()+"_code");
   	        }
      theField.setFieldValue(tempValue);
      if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
      {
       if(this.reSetFields==null)reSetFields=new ArrayList();
       this.reSetFields.add(theField);
      }
    }
    else if((arrTempValue=request.getParameterValues(theField.getFormCtrlName()))!=null)//如果是一个多选框
    {
           tempValue="";
           for(int m=0;m<arrTempValue.length;m++)
           {
               if(tempValue.length()>0)tempValue=tempValue+",";
               tempValue=tempValue+arrTempValue[m];
           }
           theField.setFieldValue(tempValue);
           if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
           {
            if(this.reSetFields==null)reSetFields=new ArrayList();
            this.reSetFields.add(theField);
           }
    }
    else
    {	//如果是checkbox那也应该有个提交的值

    	if(!tField.getFormCtrlType().equals("checkbox"))
    	{//否则就建声明为无值处理
    	theField.setStatus(0);
    	continue;
    	}
    	else//如果是checkbox并且没有选择时
    	{
    	theField.setFieldValue(tempValue);
    	if(tField.getWritePermission()!=null && !"".equals(tField.getWritePermission().trim()))
    	{
    	if(this.reSetFields==null)reSetFields=new ArrayList();
    	this.reSetFields.add(theField);
    	}
    	}
    }
    if(theField.getFieldType()==64)
	{
           if(tempValue.length()>0)
           {
		    theField.setFieldValue(tempValue.getBytes(encoding));
           }
	}
    if(theField.isEmptyValue() && tField.isGetValueFromForm())//如果从表单取默认值
    {
     tempValue=   StringTools.getFormValue(request,tField.getAddFieldAlias());
     if(tempValue!=null && (!tempValue.equals("")))
     {
      theField.setFieldValue(tempValue);
     }
    }
   } //非文件处理
  }//for(int j=0;j<usingTables[i].length();j++)
  for(int j=0;j<this.usingTables[i].sysLength();j++)
  {
   theField=this.usingTables[i].getSysField(j);
   tField=updateTemplate.getFieldByName(theField.getFormCtrlName());
   if(tField==null)continue;
   if(tField.getModifyValueType()>0)
   {
    if(this.reSetFields==null)reSetFields=new ArrayList();
    theField.setDefaultValue(tField.getDefaultValue());
    this.reSetFields.add(theField);
   }
   if(tField.isGetValueFromSession() && action_Type==0)
   {   //添加操作时从session取值
    tempValue=StringTools.getSessionValue(myRequest,tField.getAddFieldAlias());
    if(tempValue.length()>0)
    {
     theField.setFieldValue(tempValue);
     continue;
    }
   }
   //如果是普通的html的表单元素的话
   if((tempValue=request.getParameter(theField.getFormCtrlName()))!=null)
   {
           //如果是代码输入控件，并且输入了控件对应的代码字段的值，这直接取代码字段的值，而不取显示给用户的值
	        if(theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName()+"_code")!=null))
	        {
	            //如果有代码字段的值
	            tempValue=request.getParameter(theField.getFormCtrlName()+"_code");
	        }
	        theField.setFieldValue(tempValue);
        }
   if(theField.isEmptyValue() && tField.isGetValueFromForm())//如果从表单取默认值
   {
     tempValue=   StringTools.getFormValue(request,tField.getAddFieldAlias());
     if(tempValue!=null && (!tempValue.equals("")))
     {
       theField.setFieldValue(tempValue);
     }
   }
   if(theField.isEmptyValue() && action_Type!=0)
   {
    if(theField.getTableObject().getState()!=-1)
    {
      theField.getTableObject().setState(-1);//标志不能录入
      this.inValidTableCount=this.inValidTableCount+1;
    }
   }
  }
  // Each companion field is added through both add and add2 so the table includes it alongside its
  // regular fields.
  if(addtionalFields.size()>0)//如果有需要附加的字段，目前只是文件类型和文件名
  {
   for(int m=0;m<addtionalFields.size();m++)
   {
    this.usingTables[i].add((TableField)addtionalFields.get(m));
    this.usingTables[i].add2((TableField)addtionalFields.get(m));
   }
  }
 }//for(int i=0;i<this.usingTables.length;i++)
}
    /**
     * Decides how a file control affects its column and whether a file must be written or removed
     * after commit; tableIndex selects the table that owns any companion field.
     */
    private void doWithFileField(TableField theField,TemplateField tField,ArrayList additionalFields,int action_Type,int tableIndex)throws Exception
{
 String tempValue=null;
 byte[] empty=null;
 UpRequest request=this.upload.getRequest();

 if(tField.getFormCtrlType().toLowerCase().equals("file"))
 {
  if(action_Type==2)//如果是删除记录
  {
   // Only text-type columns store a path to a file on disk; BLOB content goes away with the row,
   // so only type 2 fields are queued on delete.
   if(theField.getFieldType()==2)
   {
     if(this.fileList==null)fileList=new ArrayList();
     this.fileList.add(theField);
   }
   return;
  }
  // A file control may map only to a BLOB (64) or text (2) column; any other type is a template
  // error.
  if(theField.getFieldType()!=64 && theField.getFieldType()!=2)
  {
    throw new Exception("模板定义错误，模板字段"+tField.getDisChinaName()+"为文件上载类型，必须对应BLOB类型字段或文本类型字段");
  }
  UpFile aFile=this.upload.getFiles().getUpFile(theField.getFormCtrlName());
  // An upload counts only when it has a non-empty byte array; an empty file input is treated like
  // no upload.
  if(aFile!=null && aFile.getBytes()!=null && aFile.getBytes().length!=0)//如果有新的文件上传
  {
   if(theField.getFieldType()==64)
   {
    theField.setStatus(1);//把状态设置为采用值
    theField.setFieldValue(aFile.getBytes());
    //类型和文件名进行特殊处理
    TableField tempField=new TableField();
    // The companion "<field>_ext" text field stores content type and file name separated by CRLF,
    // e.g. "image/png\r\nlogo.png".
    tempField.setFieldValue(aFile.getContentType()+"\r\n"+aFile.getFileName());
    tempField.setFieldType(2);
    tempField.setTable_Id(this.usingTables[tableIndex].getId());
    tempField.setFieldName(theField.getFieldName()+"_"+"ext");//create fileName field;
    additionalFields.add(tempField);//保存附属字段
   }
   else
   {
       if(this.fileList==null)this.fileList=new ArrayList();
       // "deniedExtensionsFile" is matched as a pipe-delimited list, so "|exe|bat|" blocks "exe"
       // by searching for "|exe|"; script extensions matching Tools.SCRIPT_EXTENSIONS are rejected
       // even without that list.
       String denyExt=GlobalParameter.getInstance().getParameter("deniedExtensionsFile");//获得禁止上传的文件扩展名列表
       String ext=aFile.getFileExtName().toLowerCase();
       if(denyExt!=null&&!ext .equals("")&& denyExt.indexOf("|"+ext+"|")!=-1 || ext.matches(Tools.SCRIPT_EXTENSIONS))
       {
           throw new TemplateMessageException("不允许上传"+aFile.getFileExtName()+"类型文件");

       }
    // Stores filePath plus the collision-free name, e.g. "/files/t12/report(0).pdf"; the bytes
    // themselves are written only in doAfterCommit.
    theField.setFieldValue(this.filePath+(this.filePath.endsWith("/")?"":"/")+ getUniqueFileName(aFile,this.filePath));//数据库中保存的文件路径
    this.fileList.add(theField);//提交后保存文件
   }
  }
  else//没有新的上传文件
  {
   // Without a new upload an add leaves the column untouched.
   if(action_Type==0)//如果是添加数据流程,
    theField.setStatus(0);//表示不理睬，
   else if(action_Type==1)//修改数据
   {
    // On modify, the presence of "<field>_status" means the user cleared the attachment; otherwise
    // the stored value is kept.
    if((tempValue=request.getParameter(theField.getFormCtrlName()+"_status"))!=null)//表示是修改显示内容，否则为默认
    {
     theField.setStatus(1);
     if(theField.getFieldType()==64)
     {
      // Clearing a BLOB writes a null value and an empty "_ext" companion; clearing a text field
      // writes "" and queues it so the old file is deleted after commit.
      theField.setFieldValue(empty);//表示删除blob文件,并没有对其进行非空处理
      //类型进行特殊处理
      TableField tempField=new TableField();
      tempField.setFieldValue("");
      tempField.setFieldType(2);
      tempField.setTable_Id(this.usingTables[tableIndex].getId());
      tempField.setFieldName(theField.getFieldName()+"_"+"ext");//create fileName field;
      additionalFields.add(tempField);//保存附属字段
     }
     else
     {
       theField.setFieldValue("");
       if(this.fileList==null)fileList=new ArrayList();
       this.fileList.add(theField);
     }
    }
    else//默认状态，不处理
     theField.setStatus(0);//ignore
   }
  }
 }
}
/**
 * 确定文件保存目录，并返回该目录下不重名的文件名
 */
private String getUniqueFileName(UpFile afile,String path)
{
  // With "formAttach" set, files live under that absolute base, with the web path's slashes turned
  // into backslashes on Windows; otherwise the servlet context maps filePath to a real directory.
  String realpath,abStorePath;
  //取文件存放路径
   if((abStorePath=GlobalParameter.getInstance().getParameter("formAttach"))!=null)
   {
          if(abStorePath.endsWith(File.separator))
               abStorePath=abStorePath.substring(0,abStorePath.length()-1);
          if(File.separator.equals("\\")){
                 realpath=abStorePath+path.replaceAll("/", "\\\\");
          }
          else
                realpath=abStorePath+path;

   }
   else
   	  realpath=context.getRealPath(this.filePath);


  // The target directory is created on first use.
  File pFile=new File(realpath);
  if(!pFile.exists())pFile.mkdirs();
  // Remembered for doAfterCommit, which writes every queued upload into this last resolved
  // directory.
  this.absolutePath=realpath;
  afile.setSavePath(realpath);
  File file=new File(realpath,afile.getFileName());
  String fileName=null;
  int pos=-1;
  // On a name clash the base name gets a counter before the extension: if "report.pdf" exists,
  // "report(0).pdf", "report(1).pdf" and so on are tried until one is free.
  if(file.exists())
  {
   //查找文件名
   if((pos=afile.getFileName().lastIndexOf("."))!=-1)
   fileName=afile.getFileName().substring(0,pos);
   else
   fileName=afile.getFileName();
   // The loop has no upper bound and ends only when an unused name is found; the UpFile is renamed
   // so its later save uses that name.
   for(int i=0;;i++)
   {
    String _fileName=fileName+"("+i+")"+"."+StringTools.ifNull(afile.getFileExtName());
    file=new File(realpath,_fileName);
    if(!file.exists())
    {
     afile.changeFileName(_fileName);
     return _fileName;
    }
   }
  }
  // No clash: the uploaded name is kept as is.
  return afile.getFileName();
 }

 private String absolutePath=null;

 /**
  * 取得路径在附件存放位置中的实际路径
  */
 private String toRealPath(String path)
 {
  // Same mapping as getUniqueFileName, but for any path: e.g. on Windows "D:\\att\\" with
  // "/files/t12/a.pdf" gives "D:\\att\\files\\t12\\a.pdf".
  String abStorePath=GlobalParameter.getInstance().getParameter("formAttach");
  if(abStorePath==null)return context.getRealPath(path);
  if(abStorePath.endsWith(File.separator))abStorePath=abStorePath.substring(0,abStorePath.length()-1);
  if(File.separator.equals("\\"))return abStorePath+path.replaceAll("/", "\\\\");
  return abStorePath+path;
 }

 /**
  * 判断文件是否位于模板的附件目录之下（不随请求指定的保存目录改变）
  */
 private boolean isInFilePath(File file) throws IOException
 {
  // Uses attachPath, not filePath, so a "_fileSavePath" in the request cannot widen the area where
  // deletions are allowed.
  String base=toRealPath(this.attachPath);
  if(base==null)return false;
  String basePath=new File(base).getCanonicalPath();
  // The trailing separator keeps a sibling directory from matching: base "/x/t1/" does not match
  // "/x/t12/a.pdf".
  if(!basePath.endsWith(File.separator))basePath=basePath+File.separator;
  return file.getCanonicalPath().startsWith(basePath);
 }

 /**
  * Call only after the database changes are committed, since old files are deleted and new ones
  * written here; it does nothing if no text-type file field was queued.
  */
 public void doAfterCommit()
 {
  if(this.fileList==null)return;
  UpRequest request=this.upload.getRequest();
  TableField fileField=null;
  int actionType;
  String oldPath,path=this.absolutePath;
  for(int i=0;i<fileList.size();i++)
  {
   try
   {
    fileField=(TableField)fileList.get(i);
    UpFile aFile=this.upload.getFiles().getUpFile(fileField.getFormCtrlName());
    actionType=fileField.getTableObject().getActionType();
    // On modify or delete the previous path comes from the "<full name>_code" request parameter,
    // and the file is removed only if it resolves inside the template attachment directory and
    // exists.
    if(actionType==1 || actionType==2)//如果修改或删除流程，需要删除旧的文件
    {
     oldPath=request.getParameter(fileField.getFullNameBy_()+"_code");//得到旧的文件路径
     if(oldPath!=null)
     {
      File file=new File(toRealPath(oldPath));
      if(isInFilePath(file) && file.exists())file.delete();//删除旧的文件
     }
    }
    // New bytes are saved for adds and modifies only, into the directory resolved by
    // getUniqueFileName.
    if(actionType!=2 && path!=null && aFile!=null && aFile.getBytes().length>0)
     aFile.save(path);
   }
   catch(Exception ex)
   {
    // Each file is handled on its own: a failure is printed and the loop goes on to the remaining
    // files.
    ex.printStackTrace();
   }
  }
 }

}
