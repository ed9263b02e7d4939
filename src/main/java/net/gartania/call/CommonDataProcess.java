/*
 * Runs a caller-built SQL query on a connection taken from ConnectionManager and returns one page
 * of the result. Each row becomes a DataLineObject holding one FieldDataObject per column. Paging
 * happens in memory: every row is read, and only those inside the page are kept. Because of that,
 * the total count is exact, but large results cost a full scan.
 */
package net.gartania.call;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 通用数据查询：在系统数据库上执行SQL，按页取出结果行（DataLineObject的ArrayList）。
 */
public class CommonDataProcess {
	private CommonDataProcess() {
	}

	/**
	 * 执行查询SQL（由调用方拼成，值须已转义）。
	 * @param sql 查询语句
	 * @param pageSize 每页行数，-1为全部
	 * @param currentPage 页号，从1开始
	 * @return 结果：listObject为本页的行，另有总记录数、页数；出错时code为-1
	 */
	public static PageObjectBean getQueryResultBySql(String sql, int pageSize, int currentPage) throws Exception {
		PageObjectBean pob = new PageObjectBean();
		ArrayList lines = new ArrayList();
		Connection conn = null;
		Statement smt = null;
		ResultSet rs = null;
		// Page numbers below 1 are treated as page 1, so the start offset can never go negative.
		if (currentPage < 1) {
			currentPage = 1;
		}
		try {
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int columns = meta.getColumnCount();
			// Zero-based index of the first row to keep. With pageSize 10 and page 3 it is 20;
			// with pageSize -1 it is 0.
			int start = (pageSize > 0 ? (currentPage - 1) * pageSize : 0);
			int count = 0;
			while (rs.next()) {
				// With pageSize 10 and page 3, rows 20 to 29 are kept. When pageSize is 0 or less,
				// every row is kept. Rows outside the page are still counted.
				if (count >= start && (pageSize <= 0 || count < start + pageSize)) {
					DataLineObject line = new DataLineObject();
					for (int i = 1; i <= columns; i++) {
						line.add(new FieldDataObject(meta.getColumnLabel(i), getValue(rs, i), line));
					}
					lines.add(line);
				}
				count++;
			}
			// When there is no paging, the page size is set to the row count, so everything fits
			// on one page. It becomes 1 when there are no rows, which keeps the page size from
			// being 0.
			pob.setPageSize(pageSize > 0 ? pageSize : (count > 0 ? count : 1));
			pob.setTotalRecordCount(count);
			pob.setCurrentPage(currentPage);
			pob.setListObject(lines);
		} catch (Exception ex) {
			ex.printStackTrace();
			pob.setMessage(-1, "查询出错：" + ex.getMessage());
			pob.setListObject(lines);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
		return pob;
	}

	private static Object getValue(ResultSet rs, int index) throws Exception {
		// A Clob is read into a String and a Blob into a byte[], so each value stays usable after
		// the result set closes. Lengths are cast to int.
		Object o = rs.getObject(index);
		if (o instanceof Clob) {
			Clob clob = (Clob) o;
			return clob.getSubString(1, (int) clob.length());
		}
		if (o instanceof Blob) {
			Blob blob = (Blob) o;
			return blob.getBytes(1, (int) blob.length());
		}
		return o;
	}
}
