/*
 * Stores and lists electronic stamps and picture signs on Oracle. Each insert writes the row with
 * EMPTY_BLOB() first, then selects that row "for update" and writes the bytes through
 * Tools.saveOracleBlob. Updates do only the second step. Both steps run on the inherited
 * connection, so the row lock lasts until that connection's transaction ends. searchElecStamp
 * pages in Java by skipping rows while reading, because the query has no row limit.
 */
package net.gartania.db.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.Tools;

public class ElecStampManager extends net.gartania.db.ElecStampManager {

	/**
	 * Read once when the class loads and passed to every saveOracleBlob call.
	 */
	private static int oraConnState = Configuration.getInstance().getDataBaseConnType();
	/**
	 * The GUID is kept in a local so the second query can find and lock the row that was just
	 * inserted.
	 */
	public void addElecStamp(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
		// EMPTY_BLOB() gives the new row an empty blob that the follow-up select can lock and
		// fill, and sysdate stamps it with the database server time.
		String sql = "Insert into ElectronicStamp_sys(Guid,StampName,Owner,Creator,SubmitTime,Status,FileContent) values(?,?,?,?,sysdate,1,EMPTY_BLOB())";
		int i = 1;
		String guid = new GUID().toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(i++, guid);
		ps.setString(i++, slecStamp.getStampName());
		ps.setString(i++, slecStamp.getOwner());
		ps.setString(i++, slecStamp.getCreator());
		try {
			ps.execute();
		} finally {
			ps.close();
		}

		sql = "select FileContent from ElectronicStamp_sys  where guid=? for update";
		ps = conn.prepareStatement(sql);
		ps.setString(1, guid);
		ResultSet rs = ps.executeQuery();
		try {
			// When no row comes back, nothing is written and no error is raised.
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * Writes into the existing blob of the row with this guid; an unknown guid leaves the table
	 * unchanged without an error.
	 */
	public void updateElecStamp(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
		String sql = "select FileContent from ElectronicStamp_sys  where guid=? for update";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, slecStamp.getGuid());
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * Uses the same defaults as the MySQL search, but the SQL has no ORDER BY or offset; with
	 * pageNum 3 and pageSize 12 the loop skips 24 rows, keeps the next 12 and stops when it reads
	 * the 13th.
	 */
	public PageObjectBean searchElecStamp(String owner, int pageNum, int pageSize) {
		ElecStamp[] ess = null;
		PageObjectBean pob = new PageObjectBean();
		Connection conn = null;
		int startPos = 0;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		if (pageSize <= 0) {// 条数
			pageSize = 12;
		}
		if (pageNum >= 1) {// 页号
			startPos = (pageNum - 1) * pageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		try {
			conn = ConnectionManager.getInstance().getConnection();
			String sql = "Select * from ElectronicStamp_sys";
			if (owner != null && !"".equals(owner)) {
				sql = new StringBuilder(sql).append(" where owner=?").toString();
			}
			PreparedStatement ps = conn.prepareStatement(sql);
			if (owner != null && !"".equals(owner)) {
				ps.setString(1, owner);
			}
			rs = ps.executeQuery();
			int row = 0;
			while (rs.next()) {
				// row counts every row read, skipped ones included, so it is compared with
				// startPos before any object is built.
				if (row++ < startPos) {
					continue;
				}
				// The check comes before a bean is built, so at most pageSize rows are collected.
				if (list.size() >= pageSize) {
					break;
				}
				net.gartania.db.eo.ElecStamp es = new net.gartania.db.eo.ElecStamp();
				es.setGuid(rs.getString("Guid"));
				es.setStampName(rs.getString("StampName"));
				es.setCreator(rs.getString("Creator"));
				es.setOwner(rs.getString("Owner"));
				es.setSubmitTime(rs.getTimestamp("SubmitTime"));
				list.add(es);
			}
			if (list.size() > 0) {
				ess = new ElecStamp[list.size()];
				ess = (ElecStamp[]) list.toArray(ess);
			}
			pob.setListObject(ess);
			pob.setCurrentPage(pageNum >= 1 ? pageNum : 1);
			pob.setPageSize(pageSize);
			// The page query is closed before the count query runs on the same connection.
			rs.close();
			ps.close();
			// The count applies the same owner filter, so the total agrees with the paged rows.
			String sqlCount = "Select count(*) from ElectronicStamp_sys";
			if (owner != null && !"".equals(owner)) {
				sqlCount = new StringBuilder(sqlCount).append(" where owner=?").toString();
			}
			PreparedStatement smt = conn.prepareStatement(sqlCount);
			if (owner != null && !"".equals(owner)) {
				smt.setString(1, owner);
			}
			rs = smt.executeQuery();
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			rs.close();
			smt.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return pob;
	}
	
	
	
	/**
	 * Same two-step blob insert as addElecStamp, aimed at PictureSign_sys with the stamp name
	 * stored as SignName.
	 */
	public void addPicturesign(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
        String sql = "Insert into PictureSign_sys(Guid,SignName,Owner,Creator,SubmitTime,Status,FileContent) values(?,?,?,?,sysdate,1,EMPTY_BLOB())";
		int i = 1;
		String guid = new GUID().toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(i++, guid);
		ps.setString(i++, slecStamp.getStampName());
		ps.setString(i++, slecStamp.getOwner());
		ps.setString(i++, slecStamp.getCreator());
		try {
			ps.execute();
		} finally {
			ps.close();
		}

		sql = "select FileContent from PictureSign_sys  where guid=? for update";
		ps = conn.prepareStatement(sql);
		ps.setString(1, guid);
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}

	/**
	 * Same locked blob rewrite as updateElecStamp, aimed at PictureSign_sys.
	 */
	public void updatePicturesign(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
		String sql = "select FileContent from PictureSign_sys  where guid=? for update";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, slecStamp.getGuid());
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
			}
		} finally {
			rs.close();
			ps.close();
		}
	}
}
