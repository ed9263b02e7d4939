/*
 * Holds the settings of one paged list query and builds the SQL that runs it. getQuerySql takes
 * baseSql and replaces each form. and session. token with a value from the request held by the
 * template context. It then passes the result to generateSql, which fills in the department code
 * and appends the row-level rule and the form condition as WHERE clauses. The built SQL is cached
 * in dynamicSql until setBaseSql resets it, and the token substitution overwrites baseSql itself.
 * listObject and the template context must be set before a non-transition query is built, because
 * both steps call into them.
 */
package net.gartania.engine;

import net.gartania.engine.common.A_ListObjectTools;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class ListObjectPara
{
   private ListObject listObject = null;   //处理数据的关键类
   private int currentPage = 1;
   private int pageSize = 0;
   private boolean isPrintSql = false; //是否打印sql语句
   /**
    * Set only by setTransitionSql; while true, getQuerySql returns baseSql unchanged, and no
    * method in this class sets it back to false.
    */
   private boolean isTransition = false;
   private String countSql = null;
   private int paginationId = 0;
   private boolean formatFloat = false;
   private String formPrefix; //字段前缀

   private ListFieldPara fPara[] = null;   //字段属性列表
   private int listStyle = 0;
   private TableObject[] tables = null; //表属性
   private String baseSql = null;
   private String orderFields;
   private String otherSortField = null;  //用于分组排序。
   private int temp_Id = 0;   //定制列表ID值
   private String rowRight; //行数据级授权

   private String componentName = null; //元件名称。
   private int addResultLine = 0;
   private QueryListContext context = null;
   private TemplateContext tContext = null;

   public void setContext(QueryListContext context)
   {
      this.context = context;
   }
   
   public QueryListContext getContext() 
   {
      return this.context;
   }
   public void setTemplateContext(TemplateContext tContext)
   {
      this.tContext = tContext;
   }
   
   public TemplateContext getTemplateContext() 
   {
      return this.tContext;
   }
   public int getCurrentPage()
   {
      return currentPage;
   }
   void setTablesObjects(TableObject[] tables)
   {
      this.tables = tables;
   }

   public TableObject[] getTableObject()
   {
      return tables;
   }

   public void setCurrentPage(int currentPage)
   {
      // Any page number of zero or less is stored as 1, so paging starts from the first page.
      if(currentPage <= 0)
         this.currentPage = 1;
      else
         this.currentPage = currentPage;
   }
   void setFieldsPara(ListFieldPara[] fPara)
   {
      this.fPara = fPara;
   }

   /**
    * Indexes into the array given to setFieldsPara; calling this or length before that setter
    * fails on the null array.
    */
   public ListFieldPara get(int index)
   {
      return fPara[index];
   }

   public int length()
   {
      return fPara.length;
   }
   
   public int getPageSize()
   {
      return pageSize;
   }

   public void setPageSize(int pageSize)
   {
      this.pageSize = pageSize;
   }

   /**
    * Cache of the fully built query; null means the next getQuerySql call rebuilds it from
    * baseSql.
    */
   private String dynamicSql = null;

   public String getQuerySql() throws Exception
   {
      // Transition SQL is returned as given, with no token substitution and no appended
      // conditions.
      if(this.isTransition) return baseSql;
      
      if(dynamicSql == null)
      {
      	int pos = -1;
      	int end = -1;
      	int from = 0;
        // A token starts at "form." (found case-insensitively) and ends at the next '#' or at the
        // end of the string; the '#' is removed along with the token. The whole token, prefix
        // included, is passed as the form field name.
        while((pos = baseSql.toLowerCase().indexOf("form.", from)) != -1)
      	{
         	end = baseSql.indexOf("#", pos);
         	if(end == -1) end = baseSql.length();

         	String v = baseSql.substring(pos, end);
         	// A trailing '$' marks a text value: the '$' is stripped, and the request value is
         	// passed through listObject.dealWithSingleQuote before insertion. A null value becomes
         	// the text null.
         	if(v.endsWith("$"))
         	{
               v = v.substring(0, v.length() - 1);
               v = listObject.dealWithSingleQuote(String.valueOf(StringTools.getFormValue(tContext.getRequest(), v)), false);
               baseSql = baseSql.substring(0, pos) + v
                  + (end == baseSql.length()? "":baseSql.substring(end + 1));
               // Scanning resumes after the inserted value, so text taken from the request is not
               // scanned again as a token.
               from = pos + v.length();
         	}
         	else
         	{
               // Without '$' the value must be numeric. For example, "id=form.id#" with id=5
               // becomes "id=5", while id=abc throws. A null value skips the check and is inserted
               // as the text null.
               v = StringTools.getFormValue(tContext.getRequest(), v);
               if(v != null && !StringTools.isNumeric(v.trim())) throw new Exception("非法的数值" + v + "！");
	   	      baseSql = baseSql.substring(0, pos) + v
                  + (end == baseSql.length()? "":baseSql.substring(end + 1));
               from = pos + String.valueOf(v).length();
	   		}
      	}

      	from = 0;
      	// Session tokens follow the same '#' rules. A '$' suffix wraps the value in single quotes,
      	// which is why the resume offset adds 2.
      	while((pos = baseSql.toLowerCase().indexOf("session.", from)) != -1)
      	{
         	end = baseSql.indexOf("#", pos);
         	if(end == -1) end = baseSql.length();

         	String v = baseSql.substring(pos, end);
         	if(v.endsWith("$"))
         	{
               v = v.substring(0, v.length() - 1);
               v = StringTools.getSessionValue(tContext.getRequest(), v);
               baseSql = baseSql.substring(0, pos) + "'" + v + "'"
                  + (end == baseSql.length()? "":baseSql.substring(end + 1));
               from = pos + v.length() + 2;
         	}
         	else
         	{
               v = StringTools.getSessionValue(tContext.getRequest(), v);
	   	      baseSql = baseSql.substring(0, pos) + v
                  + (end == baseSql.length()? "":baseSql.substring(end + 1));
               from = pos + v.length();
	   		}
      	}

      	// Conditions are appended only after every token has been replaced, and the result is
      	// cached for later calls.
      	dynamicSql = generateSql(tables ,baseSql);
      }

      return dynamicSql;
   }
   public void setFormatFloat(boolean formatFloat)
   {
      this.formatFloat = formatFloat;
   }

   public boolean isFormatFloat()
   {
      return this.formatFloat;
   }

   void setListObject(ListObject listObject)
   {
      this.listObject = listObject; 
   }

   public ListObject getListObject()
   {
      return listObject; 
   }

   public void setPaginationId(int paginationId)
   {
      this.paginationId = paginationId; 
   }

   public int getPaginationId()
   {
      return paginationId; 
   }

   public void setFormPrefix(String formPrefix)
   {
      this.formPrefix = formPrefix;
   }

   public String getFormPrefix()
   {
      return this.formPrefix; 
   }

   public void setListStyle(int listStyle)
   {
      this.listStyle = listStyle; 
   }

   public int getListStyle()
   {
      return this.listStyle; 
   }

   public void setBaseSql(String baseSql)
   {
      this.baseSql = baseSql; 
      // Clears the cached query so the next getQuerySql rebuilds it from the new text.
      this.dynamicSql = null;
   }

   public void setTransitionSql(String sql)
   {
      this.baseSql = sql;
      // The cached dynamicSql is not cleared here, but getQuerySql checks this flag before using
      // the cache.
      this.isTransition = true;
   }

   public String getBaseSql()
   {
      return this.baseSql; 
   }

   public int getTemp_Id()
   {
      return temp_Id;
   }

   public void setTemp_Id(int temp_Id)
   {
      this.temp_Id = temp_Id;
   }

   public String getOrderFields()
   {
      // A null value reads back as an empty string, and surrounding spaces are trimmed.
      return orderFields != null ? orderFields.trim():"";
   }

   void setOrderFields(String orderFields) 
   {
      this.orderFields = orderFields == null? "": orderFields;
   }

   public String getOtherSortField()
   {
      return otherSortField != null ? otherSortField : "";
   }

   public void setOtherSortField(String otherSortField)
   {
      this.otherSortField = otherSortField == null ?"":otherSortField;
   }

   public String getRowRight()
   {
      return rowRight;
   }

   public String doWithRowRight()
   {
      // Rules are joined with "@@". For example, "a=1@@b=2" becomes "a=1 and b=2". A blank or null
      // rule yields an empty string.
      if(StringTools.isBlankStr(rowRight))
         return "";

      return rowRight.replaceAll("@@", " and ");
   }

   public void setRowRight(String rowRight)
   {
      this.rowRight = rowRight;
   }

   protected String generateSql(TableObject[] tables, String sql)
       throws Exception
   {
   	  String theFormTransCondition = "";
      StringBuffer totalSql = new StringBuffer();

      if(sql != null)
      {
         // The department placeholder is replaced with listObject.deptCode before any condition is
         // appended.
         totalSql.append(sql.replaceAll("----SQL_REPLACE_DEPTCODE----", listObject.deptCode));

      	Template template = tContext != null ? tContext.getTemplate() : null; 
      	String confFile = null;
      	A_ListObjectTools tools = null;
        // When the template names a dbconfig whose database type differs from the default
        // configuration, tools for that database type build the form condition; otherwise
        // listObject builds it below.
        if(template != null && ((confFile = template.getVariable("dbconfig")) != null))
   	 	{
   		  	Configuration conf 
             = ConnectionManager.getInstance().getConfiguration(confFile);
   		  	if(conf != null 
               && !conf.getDb_Type().equals(Configuration.getInstance().getDb_Type()))
   		  	{
   			 	tools = A_ListObjectTools.getInstance(conf.getDb_Type());
             tools.setListObject(this.listObject);
   			 	theFormTransCondition = tools.getFormCondition(tables);
   		 	}
   	  	}
   	  	
      	if(tools == null)
         	theFormTransCondition = listObject.getFormCondition(tables);

         if(!StringTools.isBlankStr(rowRight))
         {
            // Chooses " And " or " where " by searching the lowercased SQL for " where " with
            // spaces around it; a match at index 0 counts as absent. The row rule is appended
            // first, so the later check for the form condition sees the WHERE it added.
            if(totalSql.toString().toLowerCase().indexOf(" where ") > 0)
               totalSql.append(" And " + doWithRowRight()); 
            else
               totalSql.append(" where " + doWithRowRight()); 
         }

         if(!theFormTransCondition.equals(""))
   		 {
            if(totalSql.toString().toLowerCase().indexOf(" where ") > 0)
         	   totalSql.append(" And " + theFormTransCondition); 
            else
         	   totalSql.append(" where " + theFormTransCondition); 
   		 }

         return totalSql.toString();
      }
      else
   		throw new Exception("数据提取规则不存在！");
   }

   public void setAddResultLine(int addResultLine)
   {
      this.addResultLine = addResultLine;
   }

   public int getAddResultLine()
   {
      return this.addResultLine;
   }
   public void setPrintSql(boolean isPrintSql)
   {
      this.isPrintSql = isPrintSql;
   }

   public boolean isPrintSql()
   {
      return this.isPrintSql;
   }

   public void setCountSql(String countSql)
   {
      this.countSql = countSql;
   }

   public String getCountSql()
   {
      return this.countSql;
   }

   public void setComponentName(String componentName)
   {
      this.componentName = componentName;
   }

   public String getComponentName()
   {
      return this.componentName;
   }
}
