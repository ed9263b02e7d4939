package net.bradevo.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * MySQL/MariaDB variant of the publishing manager: toolkit paging with limit, and inserts that
 * number new sites and toolkits with max(Id)+1.
 */
public class PublishManager extends net.bradevo.manager.PublishManager {

	/**
	 * One page of the toolkits of the site (of all sites when siteId is 0 or less), ordered by Id;
	 * listObject is a ToolkitDefineBean[] or null when the page is empty.
	 */
	protected PageObjectBean getToolKitPage(int curPageNum, int curPageSize, int siteId) {
		PageObjectBean pob = new PageObjectBean();
		ArrayList list = new ArrayList();
		ToolkitDefineBean[] tdbs = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int startPos = 0;
		String condition = siteId > 0 ? " where SiteId=?" : "";

		if (curPageSize <= 0) {
			curPageSize = 12;
		}
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		try {
			ps = conn.prepareStatement("select count(*) from PublishToolkitDefine" + condition);
			if (siteId > 0) {
				ps.setInt(1, siteId);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

			ps = conn.prepareStatement("select * from PublishToolkitDefine" + condition + " order by Id limit ?,?");
			int i = 1;
			if (siteId > 0) {
				ps.setInt(i++, siteId);
			}
			ps.setInt(i++, startPos);
			ps.setInt(i, curPageSize);
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(getToolkitDefineBean(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		if (list.size() > 0) {
			tdbs = new ToolkitDefineBean[list.size()];
			tdbs = (ToolkitDefineBean[]) list.toArray(tdbs);
		}
		pob.setListObject(tdbs);
		return pob;
	}

	/**
	 * Thirteen placeholders in the order of modifySiteDefine's SET list; the Id is max(Id)+1.
	 */
	protected String getAddSiteDefineSql() {
		return "insert into WebSiteDefine(Id,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,"
				+ "HomePageTemplate,HomePageFileName,HomePageImagePath)"
				+ " select IFNULL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}

	/**
	 * Placeholders: name, site id, query URL, condition (a reserved word in MySQL, so quoted).
	 */
	protected String getAddToolKitSql() {
		return "insert into PublishToolkitDefine(Id,TOOLKITNAME,SiteId,QUERYURL,`CONDITION`)"
				+ " select IFNULL(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
	}
}
