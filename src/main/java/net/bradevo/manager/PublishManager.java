/*
 * Reads and writes publishing configuration through the inherited conn connection. It covers
 * per-column publish settings in RESOURCEDEFINE_ext, site definitions in WebSiteDefine and toolkit
 * definitions in PublishToolkitDefine. Callers get a database-specific subclass from getInstance.
 * That subclass supplies the insert and paging SQL through the abstract hooks, while the shared
 * methods here bind values and map rows to beans. Each query method opens its own statement and
 * closes it in finally. Most failures are printed rather than thrown, and the outcome is signalled
 * by a return code, an unfilled or -1 marked bean, or null.
 */
package net.bradevo.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.zalrovia.eo.ItemExtesion;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public abstract class PublishManager extends A_DbManager{
	int   number = 0;

	/**
	 * Same as passing null, so the subclass for A_DbManager.DEFAULT_DATABASE is loaded.
	 */
	public static PublishManager getInstance(){
		return getInstance(null);
	}
	public static PublishManager getInstance(String db_Type){
		PublishManager pm = null;
		String pkName = db_Type;
		try{
			 if(pkName == null){
			  	pkName = A_DbManager.DEFAULT_DATABASE;
			 }
			 // The concrete class is found by package name, e.g. a type of "oracle" loads
			 // net.bradevo.manager.oracle.PublishManager; any failure to load or cast is only
			 // printed, so callers get null.
			 pm = (PublishManager)Class.forName("net.bradevo.manager."+pkName+".PublishManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return pm;
	}
	
/**
 * 
 * @param coma
 * @return
 * param--- ColumnManager - 表的实体bean
 * 释要-----增加栏目一条记录
 */
	public int addRecords(ColumnManager coma) {
    // Binds all eight columns including ID, so the caller chooses the key. Returns 1 once
    // executeUpdate completes and 0 when any step throws, after printing the stack trace.
    PreparedStatement stm = null;
		try{	
        stm=conn.prepareStatement("insert into RESOURCEDEFINE_ext(INFOVIEW_ID,STYLEPATH,ItemTemplateUrl,FILENAME,RECORDNUMBER,PAGENUMBER,TIMES,ID) values(?,?,?,?,?,?,?,?)");
        stm.setInt(1,coma.getInfoView_id());
        stm.setString(2,coma.getStylePath() );
        stm.setString(3,coma.getItemTemplateUrl() );
        stm.setString(4,coma.getFileName() );
        stm.setInt(5,coma.getRecordNumber());
        stm.setInt(6,coma.getPageNumber());
        stm.setString(7,coma.getTimes());
        stm.setInt(8,coma.getId());
        stm.executeUpdate();
				return 1;
	  }catch(Exception e){
			e.printStackTrace();
			return 0;
		}finally{
			ConnectionManager.close(stm);
		}	
  }	
    
/**
 * 
 * @param id
 * @return
 * param--- id-栏目ID
 * 释要-----根据栏目ID获得该栏目所对应的字段值
 */	
	public ColumnManager getColumnValue(int id){
		// A new bean is returned in every case. When no row has this id, or the query fails before
		// the first setter, no setter is called on it, so callers cannot tell a missing column
		// from a failure.
		String strSql="select * from RESOURCEDEFINE_ext where RESOURCEDEFINE_ext.id ="+id;
    ResultSet rs = null;
    Statement stmt = null;
    ColumnManager coma= new ColumnManager();
		try{
		  stmt=conn.createStatement();
		  rs = stmt.executeQuery(strSql);
		  if(rs.next())
		  {
				// Numeric columns are read as strings and parsed. A null or non-numeric value
				// throws NumberFormatException, which the generic catch prints, and the bean is
				// returned filled only up to that column.
				coma.setId(Integer.parseInt(rs.getString("ID")));
			  coma.setInfoView_id(Integer.parseInt(rs.getString("INFOVIEW_ID")));
				coma.setStylePath(rs.getString("STYLEPATH"));
				coma.setItemTemplateUrl(rs.getString("ItemTemplateUrl"));
				coma.setFileName(rs.getString("FILENAME"));
				coma.setRecordNumber(Integer.parseInt(rs.getString("RECORDNUMBER")));
				coma.setPageNumber(Integer.parseInt(rs.getString("PAGENUMBER")));
				coma.setTimes(rs.getString("TIMES"));
			}
			rs.close();
    }catch(SQLException sqle){
			sqle.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		} finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return coma;
	}

/**
 * 
 * @param coma
 * @return
 * param--- ColumnManager - 表的实体bean
 * 释要-----更新栏目信息
 */		
	public int modifyColumn(ColumnManager coma) {
		 PreparedStatement stmt = null;			  
		try{
			// Returns 2 on success, unlike the 1 of the add methods, and 0 on failure. The
			// affected row count is not checked, so an id that matches no row still returns 2.
			stmt=conn.prepareStatement("update RESOURCEDEFINE_ext set INFOVIEW_ID=?, STYLEPATH=?,ItemTemplateUrl=?,FILENAME=?,RECORDNUMBER=?,PAGENUMBER=?,TIMES=? where ID=?");
			stmt.setInt(1,coma.getInfoView_id());
			stmt.setString(2,coma.getStylePath() );
      stmt.setString(3,coma.getItemTemplateUrl() );
      stmt.setString(4,coma.getFileName() );
      stmt.setInt(5,coma.getRecordNumber());
      stmt.setInt(6,coma.getPageNumber());
      stmt.setString(7,coma.getTimes()); 
      stmt.setInt(8,coma.getId());
			stmt.execute();
				return 2;
		}catch(Exception e){
		  e.printStackTrace();		
			return 0;
	  }
		finally{
		 ConnectionManager.close(stmt);	
		}
	}
	/**
	 * Dialect hook for one page of toolkit rows belonging to a site. The two-argument overload
	 * fixes the page size and maps page 0 to 1 before calling it.
	 */
	protected abstract PageObjectBean getToolKitPage(int curPageNum,int curPageSize,int siteId);
/**
 * @param tkid 工具包Id
 * @return 站点Bean
 */	
	public WebSiteDefineBean getWebSiteDefine(int tkid){
		// Joins through PublishToolKitdefine, so the site returned is the one whose id equals that
		// toolkit's SiteId.
		String sql = "select a.* from WebSiteDefine a,PublishToolKitdefine b where a.id=b.SiteId and b.Id ="+tkid;
	  return _getWebSite(sql);
	}
/**
 * @param id 站点ID
 * @return 站点Bean
 */		
	public WebSiteDefineBean getWebSite(int id) {
		String sql = "select * from WebSiteDefine where id ="+id;
		return _getWebSite(sql);
	}
	/**
	 * Runs the complete SQL it is given and maps only the first row. No row leaves an unfilled
	 * bean. A SQLException sets id to -1. Other failures, such as a parse error, leave a partly
	 * filled bean without the -1 marker.
	 */
	private WebSiteDefineBean _getWebSite(String sql){
	  ResultSet rs = null;
    PreparedStatement pstm = null;
    WebSiteDefineBean wsdBean = new WebSiteDefineBean();
    try
    {
      pstm=conn.prepareStatement(sql);
	    rs = pstm.executeQuery();
	    if (rs.next()){
	      wsdBean.setId(rs.getInt("Id"));
	      wsdBean.setFtpName(rs.getString("FTPNAME"));
	      wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
	      wsdBean.setFtpType(rs.getString("FTPTYPE"));
	      wsdBean.setFtpPath(rs.getString("FTPPATH"));
	      wsdBean.setFtpUser(rs.getString("FTPUSER"));
	      wsdBean.setFtpPWD(rs.getString("FTPPWD"));
	      // The four scheduling columns are parsed from strings, so a null in any of them stops
	      // the mapping at that column.
	      wsdBean.setTimeIssue(Integer.parseInt(rs.getString("TIMEISSUE")));
	      wsdBean.setAutoIssue(Integer.parseInt(rs.getString("AUTOISSUE")));
	      wsdBean.setHoureGap(Integer.parseInt(rs.getString("HOUREGAP")));
	      wsdBean.setMinuteGap(Integer.parseInt(rs.getString("MINUTEGAP")));
	      wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
	      wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
	      wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
	    }
    }
    catch(SQLException sqle){
      wsdBean.setId(-1);
      sqle.printStackTrace();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(pstm);
    }
    return wsdBean;
  }
/**
 * 
 * @return
 * param--- ArrayList站点bean
 * 释要-----返回arraylist
 */		
	public ArrayList getSiteDefineValue() {
	  ResultSet rs = null;
    PreparedStatement pstm = null;
    ArrayList list=new ArrayList();
		try
		{
      // Rows come in Id order. If a row fails to parse, the loop ends and the list keeps the beans
      // already added before it.
      pstm=conn.prepareStatement("select * from WebSiteDefine order by Id");
	    rs = pstm.executeQuery();
	    while (rs.next()){
        WebSiteDefineBean wsdBean = new WebSiteDefineBean();
	    	wsdBean.setId(Integer.parseInt(rs.getString("ID")));
	      wsdBean.setFtpName(rs.getString("FTPNAME"));
	      wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
	      wsdBean.setFtpType(rs.getString("FTPTYPE"));
	      wsdBean.setFtpPath(rs.getString("FTPPATH"));
	      wsdBean.setFtpUser(rs.getString("FTPUSER"));
	      wsdBean.setFtpPWD(rs.getString("FTPPWD"));
	      wsdBean.setTimeIssue(Integer.parseInt(rs.getString("TIMEISSUE")));
	      wsdBean.setAutoIssue(Integer.parseInt(rs.getString("AUTOISSUE")));
	      wsdBean.setHoureGap(Integer.parseInt(rs.getString("HOUREGAP")));
	      wsdBean.setMinuteGap(Integer.parseInt(rs.getString("MINUTEGAP")));
	      wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
	      wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
	      wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
	      list.add(wsdBean);
	    }
    }
    catch(SQLException sqle){

      sqle.printStackTrace();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(pstm);
    }
		return list;
	}
/**
 * 
 * @return
 * param--- TreeMap站点bean, 以站点Id为键
 * 释要-----返回treemap
 */		
	public TreeMap getAllSiteName() {
	  ResultSet rs = null;
    PreparedStatement pstm = null;
    TreeMap tm=new TreeMap();
		try
		{
      // Only Id and FtpName are loaded, so the other bean fields stay unset.
      pstm=conn.prepareStatement("select Id, FtpName from WebSiteDefine order by Id");
	    rs = pstm.executeQuery();
	    while (rs.next()){
	      WebSiteDefineBean wsdBean = new WebSiteDefineBean();
	      wsdBean.setId(Integer.parseInt(rs.getString("Id")));
	      wsdBean.setFtpName(rs.getString("FtpName"));
        // Keys are Integer values, not strings, so the TreeMap iterates by numeric id, for example
        // 2 before 10.
        tm.put(new Integer(rs.getString("Id")),wsdBean);
	    }
	    rs.close();
    }
    catch(SQLException sqle){
      sqle.printStackTrace();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(pstm);
    }
		return tm;
	}
	
	/**
	 * Dialect hook that returns an insert whose 13 placeholders take the values in the order
	 * addSiteDefine binds them. No ID value is bound.
	 */
	protected abstract String getAddSiteDefineSql();
/**
 * @param wsdBean
 * @return
 * param---站点的条件 WebSiteDefineBean
 * 释要---增加站点
 */	
  public int addSiteDefine(WebSiteDefineBean wsdBean){
    PreparedStatement pstm = null;
    try
    {
      // The statement text comes from the subclass, so its placeholder count and order must match
      // the thirteen set calls below.
      pstm=conn.prepareStatement(getAddSiteDefineSql());
      pstm.setString(1,wsdBean.getFtpName());
      pstm.setString(2,wsdBean.getFtpAddress());
      pstm.setString(3,wsdBean.getFtpType());
      pstm.setString(4,wsdBean.getFtpPath());
      pstm.setString(5,wsdBean.getFtpUser());
      pstm.setString(6,wsdBean.getFtpPWD());
      pstm.setInt(7,wsdBean.getTimeIssue());
      pstm.setInt(8,wsdBean.getAutoIssue());
      pstm.setInt(9,wsdBean.getHoureGap());
      pstm.setInt(10,wsdBean.getMinuteGap());
      pstm.setString(11,wsdBean.getHomePageTemplate());
      pstm.setString(12,wsdBean.getHomePageFileName());
      pstm.setString(13,wsdBean.getHomePageImagePath());
      pstm.executeUpdate();
				return 1;
    }
    catch(Exception e){
      e.printStackTrace();
      return 0;
    }
    finally{
      ConnectionManager.close(pstm);

    }
  }
/**
 * @param wsdBean
 * @return
 * param---站点的条件 WebSiteDefineBean
 * 释要---更新站点数据
 */
  public int modifySiteDefine(WebSiteDefineBean wsdBean){
    PreparedStatement pstm = null;
    try
    {
      // Binds the same thirteen values as addSiteDefine in the same order, and uses the id as the
      // fourteenth to pick the row.
      pstm=conn.prepareStatement("update WebSiteDefine set FTPNAME=?,FTPADDRESS=?, FTPTYPE = ?, FTPPATH = ?,FTPUSER = ?,FTPPWD = ?,TIMEISSUE = ?,AUTOISSUE = ?,HOUREGAP = ? ,MINUTEGAP =? ,HomePageTemplate = ?,HomePageFileName = ?,HomePageImagePath = ? where ID = ?");
      pstm.setString(1,wsdBean.getFtpName());
      pstm.setString(2,wsdBean.getFtpAddress());
      pstm.setString(3,wsdBean.getFtpType());
      pstm.setString(4,wsdBean.getFtpPath());
      pstm.setString(5,wsdBean.getFtpUser());
      pstm.setString(6,wsdBean.getFtpPWD());
      pstm.setInt(7,wsdBean.getTimeIssue());
      pstm.setInt(8,wsdBean.getAutoIssue());
      pstm.setInt(9,wsdBean.getHoureGap());
      pstm.setInt(10,wsdBean.getMinuteGap());
      pstm.setString(11,wsdBean.getHomePageTemplate());
      pstm.setString(12,wsdBean.getHomePageFileName());
      pstm.setString(13,wsdBean.getHomePageImagePath());
      pstm.setInt(14,wsdBean.getId());
      pstm.execute();
			return 1;
	  }
    catch(Exception e){
      e.printStackTrace();
			return 0;
    }
		finally{
			ConnectionManager.close(pstm);
	  }
	  
  }
  /**
   * Accepts one id or a comma-separated list. For example, "3, 7" parses to {3,7} and runs with
   * "in (?,?)". A non-numeric entry, an empty string or null throws before the delete runs, and
   * the method returns 0.
   */
  public int delSite(String id){
    PreparedStatement pstm = null;
    try
    {
      int[] ids = parseIdList(id);
      pstm=conn.prepareStatement("delete from WebSiteDefine where ID in ("+idPlaceholders(ids.length)+") ");
      for(int i = 0; i < ids.length; i++){
        pstm.setInt(i + 1, ids[i]);
      }
      pstm.execute();
			return 1;
    }
    catch(Exception e){
      e.printStackTrace();
			return 0;
    }
	  finally{
		  ConnectionManager.close(pstm);
	  }  
  }
/**
 * 
 * @param pageNum
 * @param siteId
 * @return
 * param--- 当前位置
 * 释要-----get page manager
 */
  
  public PageObjectBean getToolKitPage(int pageNum,int siteId) {
    int curPageNum = pageNum;
    int curPageSize = 12;//默认每页显示的记录数目
    // Only page 0 is remapped. Any other value, including a negative one, is passed unchanged to
    // the dialect query with a page size of 12.
    if(curPageNum==0)
      curPageNum = 1;
    return getToolKitPage(curPageNum,curPageSize,siteId);
  }
  /**
   * @param rs
   * @return
   * param --- 当前的结果集
   * 释要-----取当前的Toolkit对象
   */	
  public ToolkitDefineBean getToolkitDefineBean(ResultSet rs){
    // Maps the current row without moving the cursor, so the caller must already have positioned
    // rs with next(). A read failure is printed and the partly filled bean is still returned.
    ToolkitDefineBean tdBean = new ToolkitDefineBean();
  	try{
  		tdBean.setId(Integer.parseInt(rs.getString("ID")));
      tdBean.setToolKitName(rs.getString("TOOLKITNAME"));
	  	tdBean.setSiteId(rs.getInt("SiteId"));
	  	tdBean.setQueryURL(rs.getString("QUERYURL"));
  		tdBean.setCondition(rs.getString("CONDITION"));
  	}catch(Exception ex){
  		ex.printStackTrace();
  	}
    return tdBean;
  }
/**
 * 
 * @return
 * 释要-----取全部工具包定义, 没有记录时返回null
 */	
	public ToolkitDefineBean[] getAllToolKit() {
		PreparedStatement pstmt = null;
		String sql = "";
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		ToolkitDefineBean[] tdb = null;
	try {
           
           sql = "select * from PublishToolkitDefine";
           pstmt = conn.prepareStatement(sql);
           rs = pstmt.executeQuery();
           while (rs.next()) {
		      // getToolkitDefineBean catches its own exceptions, so a bad row adds a partly filled
		      // bean instead of ending the loop.
		      list.add(getToolkitDefineBean(rs));
           }

		}catch( SQLException ex)
		{
		  ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstmt);
		}
		
		 // Returns null rather than an empty array when there are no rows or the query failed, so
		 // callers must check for null.
		 if (list.size() > 0) {
                   tdb = new ToolkitDefineBean[list.size()];
		   tdb = (ToolkitDefineBean[]) list.toArray(tdb);
                 }
             return tdb;
	}
	protected abstract String getAddToolKitSql();
  public int addToolKit(ToolkitDefineBean tdBean){
    PreparedStatement pstm = null;
    try
    {
      // The subclass statement needs four placeholders, filled in this order: name, site id, query
      // URL and condition.
      pstm=conn.prepareStatement(getAddToolKitSql());
			pstm.setString(1,tdBean.getToolKitName());
			pstm.setInt(2,tdBean.getSiteId());
      pstm.setString(3,tdBean.getQueryURL());
      pstm.setString(4,tdBean.getCondition());
  		pstm.execute();
				return 1;
    }
    catch(Exception e){
      e.printStackTrace();
			return 0;
    }
	  finally{
		  ConnectionManager.close(pstm);
	  }  
  }
  
/**
 * 判断输入的工具包名称在系统存在的唯一性
 * @return 已存在的工具包Id, 不存在时为0
 */	
       public int isToolKitName(String tkName) {
		PreparedStatement pstmt = null;
		String sql = "";
		ResultSet rs = null;
		int id=0;

		try {
           // When a name is duplicated, the descending order makes the highest Id win. A result of
           // 0 means no match or a SQL failure, so a stored Id of 0 would be read as absence.
           sql = "select Id from PublishToolkitDefine where toolKitName=? order by id desc";
           pstmt = conn.prepareStatement(sql);
           pstmt.setString(1,tkName);
           rs = pstmt.executeQuery();
           if(rs.next())
		 	 id=rs.getInt(1);
		   } catch (SQLException ex) {
		   	 ex.printStackTrace();
		   }finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(pstmt);
			}
		return id;
	}

/**
 * @param id
 * @return
 * param---工具包id
 * 释要-----获得工具包对象
 */	
	public ToolkitDefineBean getToolKit(int id){
	  ResultSet rs = null;
    PreparedStatement pstm = null;
    ToolkitDefineBean tdBean=null;
    try
    {
      // Returns null when no row matches, a bean with id -1 after a SQLException, and null after
      // any other exception thrown before the row is mapped.
      pstm=conn.prepareStatement("select * from PublishToolkitDefine where id ="+id);
	    rs = pstm.executeQuery();
	    if (rs.next())
	    	tdBean=getToolkitDefineBean(rs); 
    }
    catch(SQLException sqle){
      if(tdBean==null)
        tdBean=new ToolkitDefineBean();
      tdBean.setId(-1);
      sqle.printStackTrace();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(pstm);
    }
    return tdBean;
  }
/**
 * @param tdBean
 * @return
 * param---当前的工具包bean
 * 释要-----更新工具包
 */
  public int modifyToolKit(ToolkitDefineBean tdBean){
    PreparedStatement pstm = null;
    try
    {
      // CONDITION is quoted with backticks, the MySQL identifier quote, unlike the other column
      // names.
      pstm=conn.prepareStatement("update PublishToolkitDefine set TOOLKITNAME=?,SiteId=?,QUERYURL=?, `CONDITION` = ? where ID = ?");
    	pstm.setString(1,tdBean.getToolKitName());
			pstm.setInt(2,tdBean.getSiteId());
			pstm.setString(3,tdBean.getQueryURL());
      pstm.setString(4,tdBean.getCondition());
      pstm.setInt(5,tdBean.getId());
      pstm.execute();
			return 1;
	  }
    catch(Exception e){
      e.printStackTrace();
			return 0;
    }
		finally{
			ConnectionManager.close(pstm);
	  }
		
  }
  
/**
 * @param id --- toolKit  id
 * @return 
 * 释要-----删除当前的toolkit
 */	  
  public int delToolKit(String id){
    PreparedStatement pstm = null;
    try
    {
      // Uses the same id-list rules as delSite, so "5" deletes one toolkit and "5,6" deletes two
      // with a single statement.
      int[] ids = parseIdList(id);
      pstm=conn.prepareStatement("delete from PublishToolkitDefine where Id in ("+idPlaceholders(ids.length)+") ");
      for(int i = 0; i < ids.length; i++){
        pstm.setInt(i + 1, ids[i]);
      }
      pstm.execute();
			return 1;
    }
    catch(Exception e){
      e.printStackTrace();
			return 0;
    }
	  finally{
		  ConnectionManager.close(pstm);
	  }  
  }
  /**
   * Splits on commas and trims each part. String.split drops trailing empty parts, so "4,5," gives
   * {4,5}, while an empty inner part such as "4,,5" throws NumberFormatException.
   */
  private static int[] parseIdList(String id){
    String[] parts = id.split(",");
    int[] ids = new int[parts.length];
    for(int i = 0; i < parts.length; i++){
      ids[i] = Integer.parseInt(parts[i].trim());
    }
    return ids;
  }

  /**
   * Joins count question marks with commas. For example, 3 gives "?,?,?" and 0 gives an empty
   * string.
   */
  private static String idPlaceholders(int count){
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < count; i++){
      if(i > 0) sb.append(',');
      sb.append('?');
    }
    return sb.toString();
  }
/*
* 更新每个栏目所属数据表的最后发布时间
* 参数：
 	HashMap <String ,ItemExtesion> itemDefine_ext
*/
	public void updateItemLastUploadTime(HashMap itemDefine_ext)
	{
		// One statement is reused and executed once per map entry. The first failure ends the
		// loop, and which entries were already written depends on HashMap iteration order, which
		// is unspecified.
		PreparedStatement pstm = null;
		try
        {
			pstm=conn.prepareStatement("Update ResourceDefine_ext set LastIssueTime=? where Id=?");		
			Set ids = itemDefine_ext.keySet();
			Iterator its = ids.iterator();
			while(its.hasNext())
			{
				 // Keys are cast to String and values to ItemExtesion. Any other type throws
				 // ClassCastException, which the catch below prints.
				 String id = (String) its.next();
				 ItemExtesion ext = (ItemExtesion) itemDefine_ext.get(id);
				 // The row is chosen by the value's getId(), not by the map key. A null
				 // LastIssueTime throws here and stops the remaining updates.
				 pstm.setTimestamp(1,new Timestamp(ext.getLastIssueTime().getTime()));
				 pstm.setInt(2,ext.getId());
				 pstm.execute();
			}
      
	    }
        catch(Exception e){
            e.printStackTrace();
	    }
        finally{
            ConnectionManager.close(pstm);
        }
	}
 }
