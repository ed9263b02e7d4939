/*
 * Reads a mixed-edit form into the fields of several tables and saves them all in one call. init
 * picks the request source and loads the template named by the temp_Id parameter. It gives each
 * table its action type from an action_<table>_user parameter, then fills every normal and system
 * field from the session, request parameters or form values as that template directs. doPost hands
 * all the tables to a UserDataManager on the connection set earlier and exposes any system field
 * values it returns as the page_data request attribute. setUploadObject must be called before
 * init, and setConnection before doPost, for their data to be used.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class MixedEditDataObject implements I_DataOperator, I_EditOperator
{
   private TableObject[] itemTables = null;
   private Template template = null;
   private Connection conn = null;
   private boolean isNeedFileUpload = false;
   private FileUpLoad upload = null;
   private UpRequest upRequest = null;
   
   /**
    * Marks the object as needing file upload when any table has a blob field; a null array leaves
    * the flag false.
    */
   public MixedEditDataObject(TableObject[] tables, Template template)
   {
      if(tables != null)
      {
         for(int i = 0; i < tables.length; i++)
         {
            if(tables[i].isHaveBlobField())
            {
               this.isNeedFileUpload = true;
               break;
            }
         }
      }
      
      itemTables = tables;
      this.template = template;
   }
   
   /**
    * Multipart requests are read through the upload's request. Passing null keeps any upRequest
    * set earlier.
    */
   public void setUploadObject(FileUpLoad upload)
   {
   	this.upload = upload;

   	if(upload != null)
         this.upRequest = upload.getRequest(); 
   }

   public void setConnection(Connection conn)
   {
      this.conn = conn;
   }

   public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String tempValue = "";
      String[] arrTempValue = null;
      
      int temp_Id = 0; 
      String actionType = "";
      int intActionType = 0;
      TemplateField tField = null;
      TableField theField = null;  
      
      Template updateTemplate = null;
      I_ValuesObject _request = null;
      
      // Parameters are read from the upload request when setUploadObject supplied one; otherwise
      // they come from a wrapper around the servlet request.
      if(upRequest != null)
         _request = upRequest;
      else
         _request = new RequestObject(request);
      
      try
      {
         // A missing or non-numeric temp_Id is reported as a template ID error.
         temp_Id = Integer.parseInt(_request.getParameter("temp_Id"), 10);
      }
      catch(Exception nfe)
      {
         throw new Exception("模板ID错误！");
      }
      
      updateTemplate 
          = ObjectCache.getInstance(template.getTempConfig(), null).getTemplate(new Integer(temp_Id));

      if(updateTemplate == null)
         throw new Exception("模板不存在");
      
      for(int i = 0; i < this.itemTables.length; i++)
      {
         // A table without an action parameter is accepted only when it has no system fields.
         if((actionType
             = _request.getParameter("action_" + itemTables[i].getTableName() + "_user")) == null)
         {
            if(itemTables[i].sysLength() > 0)
               throw new Exception("<html>系统错误，该模板为混合编辑类型，但“" + itemTables[i].getBusinessName() + "”没有指定增/删/改操作类型！</html>");
         }   
         else
         {
            intActionType = Integer.parseInt(actionType, 10);
            // Only 0, 1 and 2 are valid action types; any other number, such as 3, raises an error
            // naming the table. A non-numeric value fails in parseInt before this check.
            if(intActionType > 2 || intActionType < 0)
               throw new Exception("系统错误，“" + itemTables[i].getBusinessName() + "”操作类型定义错误!");

            itemTables[i].setActionType(intActionType);
         }
      }
      
      for(int i = 0; i < itemTables.length; i++)
      {
         for(int j = 0; j < itemTables[i].length(); j++)
         {  
            theField = itemTables[i].get(j);    
            // Fields are matched to template fields by form control name; a field with no template
            // entry keeps its current value.
            tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
            if(tField != null)
            {
               // A non-empty session value takes priority and skips the request and form lookups
               // for this field.
               if(tField.isGetValueFromSession())
               {
                  tempValue = StringTools.getSessionValue(request,tField.getAddFieldAlias());
                  if(tempValue != null && tempValue.length() > 0)
                  {     
                     theField.setFieldValue(tempValue);         
                     continue;
                  }    
               }
               
               if((tempValue=_request.getParameter(theField.getFormCtrlName())) != null)
               { 
                  // For code items, a companion "<name>_code" parameter, when present, replaces
                  // the displayed value.
                  if(theField.isCodeItem())
                  {
                     if(_request.getParameter(theField.getFormCtrlName() + "_code") != null)
                        tempValue = _request.getParameter(theField.getFormCtrlName() + "_code");
                  }
                  theField.setFieldValue(tempValue); 
               }
               else if((arrTempValue=request.getParameterValues(theField.getFormCtrlName())) != null)
               {
                  // Reached only when the single-value lookup returned null. Multiple values are
                  // then read from the servlet request itself and joined with commas; for example,
                  // a, b and c give "a,b,c".
                  tempValue = "";
                  for(int m = 0; m < arrTempValue.length; m++)
                  {
                     if(tempValue.length() > 0)
                        tempValue += ",";
                     tempValue += arrTempValue[m];
                  }
                  theField.setFieldValue(tempValue);
               }
               
               // A field that is still empty falls back to the form value under the template
               // field's alias when the template allows it; an empty result leaves the field
               // unchanged.
               if(theField.isEmptyValue() 
                  && tField.isGetValueFromForm())
               {
                  tempValue =  StringTools.getFormValue(_request,tField.getAddFieldAlias());
                  if(tempValue != null && !tempValue.equals(""))
                     theField.setFieldValue(tempValue);
               }
            }
         }
         
         // System fields take their values from the same sources in the same order, but without
         // multi-value joining.
         for(int j = 0; j < itemTables[i].sysLength(); j++)
         {  
            theField = itemTables[i].getSysField(j);    
            tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
            if(tField != null)
            {
               if(tField.isGetValueFromSession())
               {
                  tempValue = StringTools.getSessionValue(request,tField.getAddFieldAlias());
                  if(tempValue != null && tempValue.length() > 0)
                  {     
                     theField.setFieldValue(tempValue);         
                     continue;
                  }    
               }
               
               if((tempValue=_request.getParameter(theField.getFormCtrlName())) != null)
               { 
                  if(theField.isCodeItem())
                  {
                     if(_request.getParameter(theField.getFormCtrlName() + "_code") != null)
                        tempValue = _request.getParameter(theField.getFormCtrlName() + "_code");
                  }
                  theField.setFieldValue(tempValue); 
               }
               
               if(theField.isEmptyValue() 
                  && tField.isGetValueFromForm())
               {
                  tempValue =  StringTools.getFormValue(_request,tField.getAddFieldAlias());
                  if(tempValue != null && !tempValue.equals(""))
                     theField.setFieldValue(tempValue);
               }
            }
         }
         
         // In debug mode, the name and value of each field are printed to standard output.
         if(Configuration.getInstance().isDebug())
         {  
            System.out.print("Log:");      
            for(int n = 0; n < itemTables[i].length(); n++)         
               System.out.println("第" + (i+1) +
                                  "表 第 " + (n + 1) + 
                                  "个表的字段名称： " +
                                  itemTables[i].get(n).getFieldName() + "=" + 
                                  itemTables[i].get(n).getFieldValue()); 
            
            for(int k = 0; k < itemTables[i].sysLength(); k++)
                  System.out.println("itemTable[" + i + "].getSysField(" + k +  ").getFieldName is:" 
                                     + itemTables[i].getSysField(k).getFieldName() + "=" 
                                     + itemTables[i].getSysField(k).getFieldValue());
         }
      }      
   }

   public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      Vector sysFields = new Vector();

      // The manager is chosen from the template. sysFields is filled by saveUserData and published
      // only when it is not empty.
      UserDataManager udm = UserDataManager.getInsByTemplate(template);
      udm.setConnection(conn);
      udm.saveUserData(itemTables, template, sysFields);
      if(sysFields.size() > 0)
      	request.setAttribute("page_data", sysFields);
   }

   public void doAfterCommit()
   {
   }
}
