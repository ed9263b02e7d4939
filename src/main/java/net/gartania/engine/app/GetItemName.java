/*
 * Resolves a display name for the "guid" request parameter by reading the stored distinguished
 * name from the database and keeping only the value of its first component. The result is memoized
 * as a request attribute keyed by the guid. setParameter must run before doView, which reads the
 * stored request and expects a Connection in the "connection_save" request attribute.
 */
package net.gartania.engine.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ExecObject;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class GetItemName implements I_ExecObject {

	HttpServletRequest request = null;

	public GetItemName() {

	}

	public void setParameter(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public String doView() throws Exception {
		String infoguid = request.getParameter("guid");
		String infoname = "";
		Connection conn = (Connection) request.getAttribute("connection_save");
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";

		// A missing guid is replaced by a fixed placeholder, so it can still serve as both the
		// attribute key and the query parameter.
		if (infoguid == null) {
			infoguid = "--guid--";
		}

		// A repeated lookup for the same guid within one request returns the memoized name without
		// querying the database.
		if (request.getAttribute(infoguid) != null) {

			return (String) request.getAttribute(infoguid);

		}

		try {

			// ROWNUM<2 is an Oracle-style limit to at most one row.
			sql = "SELECT t.info_dn FROM t_info_nds_service_info t WHERE t.Info_Guid=?  AND ROWNUM<2 ";
			PreparedStatement pstmt = conn.prepareStatement(sql);
			stmt = pstmt;
			pstmt.setString(1, infoguid);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				int begPos = -1;
				int endPos = -1;
				infoname = rs.getString("info_dn");
				if (infoname != null && !infoname.trim().equals("")) {
					// take the value of the first RDN, between '=' and the next ','
					begPos = infoname.indexOf("=");
					if (begPos != -1) {
						endPos = infoname.indexOf(",", begPos);
					}
					// Example: "cn=Sales,ou=Org" gives begPos 2 and endPos 8, so substring(3, 8)
					// yields "Sales". "cn=Sales" has no comma, so the whole DN is kept.
					if (begPos != -1 && endPos != -1 && endPos > begPos)
						infoname = infoname.substring(begPos + 1, endPos);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Only the statement is closed; the connection from the request attribute is left
			// open.
			ConnectionManager.close(stmt);
		}

		if (request.getAttribute(infoguid) == null) {

			// When no row matches, the empty string is stored, so a miss is memoized too.
			request.setAttribute(infoguid, infoname);
		}

		return StringTools.ifNull(infoname);
	}

	public void doPost() throws Exception {

	}

	public I_Component getComponent() {
		return null;
	}

}
