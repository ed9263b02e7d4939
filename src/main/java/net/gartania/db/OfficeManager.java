/*
 * Keeps office documents as files on disk, with one row each in OfficeControl_sys, and keeps
 * electronic stamps and picture signatures as blobs in the database. Saving and uploading write
 * the file into a directory named after the user, then insert or update the row through
 * updateTable. Showing and loading look up the row or a template name, then copy the file to the
 * response. Directory paths live in instance fields that init rewrites from GlobalParameter, so
 * every method that builds a path calls init first. Stamp and signature writes go through the
 * ElecStampManager singleton, which each caller first hands a fresh connection that it closes
 * afterwards.
 */
package net.gartania.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.db.eo.ElecStamp;
import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.SingleFileUpload;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class OfficeManager {

	/**
	 * Key read from GlobalParameter for the root directory of office files.
	 */
	public static final String FILEROOTPATH = "fileRootPath";

	/**
	 * Root directory, always ending with a separator once init has run; null before that.
	 */
	private String basePath = null;

	/**
	 * Subdirectory of basePath that holds the templates loadTemplateFile serves; the
	 * "userTemplatePath" global parameter replaces it only when that parameter is non-null.
	 */
	private String userTemplatePath = "模板文件";

	/**
	 * Directory for saved documents; each user gets a subdirectory below it.
	 */
	private String absoluteOfficeFileDir = null;

	/**
	 * Fills the three path fields from global settings. For example, fileRootPath "/data" gives
	 * basePath "/data/office/" and absoluteOfficeFileDir "/data/office/uploadOfficeFile/". With no
	 * root set, the web application's real path of /temp/ is used instead.
	 */
	private void init(HttpServletRequest request) {
		GlobalParameter parameter = GlobalParameter.getInstance();
		basePath = parameter.getParameter(FILEROOTPATH);
		String templatePath = parameter.getParameter("userTemplatePath");
		if (templatePath != null) {
			userTemplatePath = templatePath;
		}
		if (basePath == null || basePath.equals("")) {
			basePath = request.getSession().getServletContext().getRealPath("/temp/");
		} else {
			// A separator is added before "office" only when the root lacks one, so "/data/" and
			// "/data" give the same result.
			basePath += (basePath.endsWith(File.separator) ? "" : File.separator) + "office";
		}
		// Both branches can end without a separator, because getRealPath may return one without
		// it, so it is added here once.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		absoluteOfficeFileDir = basePath + "uploadOfficeFile" + File.separator;
	}

	/**
	 * Uses checkStatus true, so only rows whose FileStatus is '0' can be removed.
	 */
	public boolean deleteFile(HttpServletRequest request) {
		return deleteFile(request, true);
	}

	/**
	 * Deletes the file and then the row named by the "guid" request parameter. Returns true only
	 * when a matching row was found. It returns false when no row matches or on any exception. The
	 * row is deleted even when the file is already gone, and the result of File.delete is ignored.
	 */
	public boolean deleteFile(HttpServletRequest request, boolean checkStatus) {
		String guid = request.getParameter("guid");
		String officeFileNameDel = "";
		File officeFileDel = null;
		ResultSet rs = null;
		Statement smt = null;
		boolean deleted = false;

		Connection conn = null;
		try {
			// The guid goes through Tools.checkKeyword before it is put into the SQL text; if that
			// call throws, the catch returns false.
			Tools.checkKeyword(guid);
			String sqlStr = "select DocumentFileName,UserId from OfficeControl_sys where guid='" + guid + "'";
			if (checkStatus) {
				sqlStr = sqlStr + " and FileStatus='0'";
			}
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlStr);
			if (rs.next()) {
				officeFileNameDel = rs.getString("DocumentFileName");
				String userId = rs.getString("UserId");

				// Paths are needed only once a row exists, so init runs here rather than at the
				// start.
				init(request);

				if (officeFileNameDel != null && !officeFileNameDel.equals("")) {
					officeFileDel = new File(absoluteOfficeFileDir + File.separator + userId + File.separator + officeFileNameDel);
					if (officeFileDel.exists()) {
						officeFileDel.delete();
					}
				}
				// DocumentFileName and UserId were already read from rs, which matters because
				// executing again on the same Statement closes its open ResultSet.
				smt.execute("Delete from OfficeControl_sys where guid='" + guid + "'");
				deleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
		return deleted;
	}

	/**
	 * Monitor taken while the cached tag is written onto a shared Template.
	 */
	private static String LOCKED = "lock";

	/**
	 * Builds the descriptor "guid,<column>,<table>" for the template whose id is tagId. The
	 * instance field name comes from the template's "_instanceField_" tag, or, failing that, from
	 * the "instancefield" attribute of the component with id "wflow". Example: alias "t1.inst_id",
	 * where the cache maps "t1" to "doc_main", gives "guid,inst_id,doc_main". Returns null when
	 * the template or the field name is absent. A tagId that is not numeric makes new Integer
	 * throw.
	 */
	private String getTagString(String tagId) {
		ObjectCache cache = ObjectCache.getInstance(null, null);
		Template template = cache.getTemplate(new Integer(tagId));
		if (template == null)
			return null;
		String wfInstanceField = (String) template.getTag("_instanceField_");
		if (wfInstanceField == null) {
			ComponentData cData = null;
			Enumeration enums = template.getComponentIds();
			while (enums.hasMoreElements()) {
				String id = (String) enums.nextElement();
				ComponentData candidate = template.getComponent(id);
				if (candidate.getId().equals("wflow")) {
					cData = candidate;
					break;
				}
			}
			if (cData != null) {
				ComponentParser cp = new ComponentParser();
				Map attributes = cp.parseAttribute(cData.getAttr());
				wfInstanceField = (String) attributes.get("instancefield");
				// The parsed name is cached on the template only outside debug mode, so in debug
				// mode the attribute is parsed again on each call.
				if (Configuration.getInstance().isDebug() == false) {
					synchronized (LOCKED) {
						template.setTag("_instanceField_", wfInstanceField);
					}
				}
			}
		}
		if (wfInstanceField != null) {
			TemplateField field = template.getFieldByName(wfInstanceField);
			String fieldAlias = field.getFieldAlias();
			// The alias must have the form alias.column; it is split at the first dot into the
			// table alias and the column.
			int pos = fieldAlias.indexOf(".");
			String tableName = cache.getTableNameByAlias(fieldAlias.substring(0, pos));
			return "guid," + fieldAlias.substring(pos + 1) + "," + tableName;
		}
		return null;
	}

	/**
	 * Writes the OfficeContol_sys row for a saved document. A non-empty guid updates the existing
	 * row; otherwise a new GUID is made and a full row is inserted with the tag descriptor and the
	 * current time. Only a connection borrowed here is closed. Any failure is rethrown as a
	 * RuntimeException.
	 */
	private void updateTable(Connection conn, String guid, String pGuid, String title, String fileName, String fileType, int size,
			String userName, String tagId) {
		Connection _conn = conn;
		try {
			int i = 1;
			if (conn == null) {
				_conn = ConnectionManager.getInstance().getConnection();
			}
			String sql = null;
			if (guid != null && !guid.equals("")) {
				sql = null;
				boolean isUpdateTitle = false;
				// An empty title, or either of the two listed titles, updates the size alone, so
				// it never replaces the stored title.
				if (title != null && !title.equals("") && !title.equals("新电子表") && !title.equals("新文档")) {
					sql = "Update OfficeControl_sys set DocumentTitle=?,DocumentFileSize=? where guid=?";
					isUpdateTitle = true;
				} else {
					sql = "Update OfficeControl_sys set DocumentFileSize=? where guid=?";
				}

				// Placeholder numbering follows the branch: with a title it is title 1, size 2,
				// guid 3; without one it is size 1, guid 2.
				PreparedStatement ps = _conn.prepareStatement(sql);
				if (isUpdateTitle)
					ps.setString(i++, title);
				ps.setInt(i++, size);
				ps.setString(i, guid);
				ps.execute();
			} else {
				// The generated guid stays local and is not returned to the caller.
				guid = new GUID().toString();

				sql = "Insert into OfficeControl_sys(Guid,PGuid,DocumentTitle,DocumentType,DocumentFileName,DocumentFileSize,UserId,tagId,SubmitTime) values(?,?,?,?,?,?,?,?,?)";
				PreparedStatement ps = _conn.prepareStatement(sql);
				ps.setString(i++, guid);
				ps.setString(i++, pGuid);
				ps.setString(i++, title);
				ps.setString(i++, fileType);
				ps.setString(i++, fileName);
				ps.setInt(i++, size);
				ps.setString(i++, userName);
				// getTagString runs inside this try, so its failures also surface as the
				// RuntimeException.
				ps.setString(i++, getTagString(tagId));
				ps.setTimestamp(i, new Timestamp(new Date().getTime()));
				ps.execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			if (conn == null)
				ConnectionManager.close(_conn);
		}
	}

	/**
	 * Returns {DocumentFileName, UserId} for the guid. It returns null when no row matches or when
	 * any exception is printed.
	 */
	private String[] getFileValuesByGuid(Connection conn, String guid) {
		try {
			String sql = "Select DocumentFileName,UserId from OfficeControl_sys where guid=?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, guid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			String[] temp = new String[2];
			temp[0] = rs.getString("DocumentFileName");
			temp[1] = rs.getString("UserId");
			return temp;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores one uploaded document, parsed as UTF-8 multipart data. An empty upload returns "". An
	 * existing row keeps its stored file name and its owner's directory; otherwise a unique
	 * time-based name is made. The file is then written and updateTable records it on the same
	 * connection, which is closed only in the finally block. Exceptions are printed and rethrown.
	 */
	public String saveOfficeFile(HttpServletRequest request, ServletContext application) throws Exception {
		init(request);

		FileUpLoad upload = new FileUpLoad(request, "utf-8");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0) {
			return "";
		}

		// The uploaded name decides the extension and the default title; only the first uploaded
		// file is used.
		String uploadName = files.getUpFile(0).getFileName();
		int pos = uploadName.lastIndexOf(".");

		String oriFileName = _request.getParameter("fileName");
		String fileName = null;
		String fileType = _request.getParameter("fileType");

		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		String userName = "";
		if (op != null)
			userName = op.getUserName();
		// The size is the length of the bytes held in memory, not the on-disk size.
		int size = files.getUpFile(0).getBytes().length;

		String guid = _request.getQueryString("guid");
		String tagId = _request.getQueryString("tid");
		String[] stored = null;
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			// The lookup runs even when guid is null.
			stored = getFileValuesByGuid(conn, guid);
			if (guid != null && stored != null) {
				fileName = stored[0];
			}
			if (fileName == null) {
				fileName = getUniqueFileName();
			}
			// Example: upload "report.docx" with no guid gives fileName "<timestamp>_7.docx" and
			// title "report". When a guid is given, the stored name already carries its extension
			// and is left alone.
			if (pos != -1) {
				if (guid == null || guid.equals(""))
					fileName = fileName + uploadName.substring(pos);
				if (oriFileName == null || oriFileName.equals(""))
					oriFileName = uploadName.substring(0, pos);
			} else {
				// With no dot in the upload name, fileType must be non-null, since equals is
				// called on it. "Excel.Sheet" turns "x" into "x.xls"; a name already ending in
				// ".xls" is left unchanged.
				if (oriFileName == null || oriFileName.equals(""))
					oriFileName = fileName;
				if (fileType.equals("Word.Document")) {
					fileName = fileName + (fileName.toLowerCase().endsWith(".doc") ? "" : ".doc");
				} else if (fileType.equals("Excel.Sheet")) {
					fileName = fileName + (fileName.toLowerCase().endsWith(".xls") ? "" : ".xls");
				}
			}
			// New documents go into the uploader's own directory, created if needed. An existing
			// document is rewritten in its original owner's directory, and that owner then goes
			// into updateTable.
			if (stored == null) {
				// Files are stored in a directory per user name
				File fileDir = new File(absoluteOfficeFileDir + userName + File.separator);
				fileDir.mkdirs();
			} else {
				userName = stored[1];
			}

			files.getUpFile(0).saveAs(absoluteOfficeFileDir + userName + File.separator, fileName);
			String pGuid = _request.getQueryString("pguid");
			// Passing conn makes updateTable reuse it and leave closing to this method.
			updateTable(conn, guid, pGuid, oriFileName, fileName, fileType, size, userName, tagId);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}

		return "成功保存文档";
	}

	/**
	 * Saves a single uploaded file into the session user's directory and always inserts a new row,
	 * with the file name as both title and stored name. A session user must be present. Returns
	 * null on success, or the exception message converted by StringTools.toJavaScript when typing
	 * or the insert fails. Failures of the upload itself happen before the try, so they propagate.
	 */
	public String uploadFile(HttpServletRequest request) throws Exception {
		init(request);
		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		File fileDir = new File(absoluteOfficeFileDir + op.getUserName() + File.separator);
		fileDir.mkdirs();
		SingleFileUpload upload = new SingleFileUpload(absoluteOfficeFileDir + op.getUserName() + File.separator);
		upload.doUpload(request);
		String fileName = upload.getFileName();
		String pGuid = upload.getQueryString("pguid");
		String tagId = upload.getQueryString("tid");
		try {
			String fileType = upload.getContentType();
			// A content type containing "ms-excel", or an .xls/.xlsx name, gives "Excel.Sheet",
			// and a .doc/.docx name gives "Word.Document". Anything else stores the raw content
			// type, which showFile later sends back as the response content type.
			if (fileType.indexOf("ms-excel") != -1 || fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xls")) {
				fileType = "Excel.Sheet";
			} else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
				fileType = "Word.Document";
			}

			updateTable(null, null, pGuid, fileName, fileName, fileType, (int) upload.getFileSize(), op.getUserName(), tagId);
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return StringTools.toJavaScript(ex.getMessage());
		}
	}

	/**
	 * Counter shared by the whole class; it is appended to each name so that two names made in the
	 * same second still differ.
	 */
	private static final AtomicInteger NAME_SEQUENCE = new AtomicInteger();

	// Builds a yyyyMMddHHmmss name from the current time plus a sequence number
	private static String getUniqueFileName() {
		// Each part below two digits gets a leading zero, giving a fixed 14-digit prefix; for
		// example month 3 becomes "03", and counter value 12 ends the name with "_12".
		Calendar calendar = Calendar.getInstance();
		String _year = "";
		String _month = "";
		String _day = "";
		String _hour = "";
		String _min = "";
		String _sec = "";

		int year = calendar.get(Calendar.YEAR);
		_year = "" + year;
		// Calendar.MONTH counts from 0, hence the +1.
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10)
			_month = "0" + month;
		else
			_month = "" + month;
		int day = calendar.get(Calendar.DATE);
		if (day < 10)
			_day = "0" + day;
		else
			_day = "" + day;

		// HOUR_OF_DAY is 0–23, so names made within one day sort by time.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
			_hour = "0" + hour;
		else
			_hour = "" + hour;
		int min = calendar.get(Calendar.MINUTE);
		if (min < 10)
			_min = "0" + min;
		else
			_min = "" + min;
		int sec = calendar.get(Calendar.SECOND);
		if (sec < 10)
			_sec = "0" + sec;
		else
			_sec = "" + sec;

		return _year + _month + _day + _hour + _min + _sec + "_" + NAME_SEQUENCE.incrementAndGet();
	}

	/**
	 * Lists the file names in basePath plus the template subdirectory. When both subDir and
	 * userTemplatePath are null, it returns a one-element array holding a message instead.
	 */
	public String[] listTemplateFiles(HttpServletRequest request, String subDir) {
		init(request);
		if (subDir == null && userTemplatePath == null)
			return new String[] { "模板文件对应的目录不存在" };
		if (userTemplatePath == null)
			userTemplatePath = subDir;
		String filePath = basePath + userTemplatePath;
		File dirs = new File(filePath);
		// File.list returns null when the directory does not exist or cannot be read.
		return dirs.list();
	}

	public String[] listTemplateFiles(HttpServletRequest request) {
		return listTemplateFiles(request, null);
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The trailing separator is added so
	 * that "/a/tpl" does not accept a file under "/a/tplx".
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Streams the template named by parameter "f" to the response. A missing name, or one not
	 * ending in .doc, .docx, .xls or .xlsx, falls back to newWordTemplate.doc in templateFile. A
	 * missing file forwards to the message page. Errors during copying are swallowed.
	 */
	public void loadTemplateFile(HttpServletRequest request, HttpServletResponse response) {
		init(request);
		String filePath = "";
		String fileName = request.getParameter("f");
		if (fileName == null
				|| fileName.trim().equals("")
				|| !(fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")
						|| fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx"))) {
			fileName = "newWordTemplate.doc";
			filePath = basePath + "templateFile" + File.separator;
		} else {
			if (userTemplatePath == null)
				userTemplatePath = "templateFile";
			filePath = basePath + userTemplatePath + File.separator;
		}
		try {
			byte[] bt = new byte[10000];
			int readLength = 0;
			File file = new File(filePath + fileName);
			// A name such as "../x.doc", whose canonical path leaves filePath, is treated like a
			// missing file.
			if (!file.exists() || !isInsideDir(filePath, file)) {
				response.setContentType("text/html");
				request.setAttribute("message", "打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp").forward(request, response);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
				return;
			}
			ServletOutputStream stream = response.getOutputStream();
			InputStream in = new FileInputStream(filePath + fileName);
			try {
				// read returns -1 at end of stream; the inner test skips the write for that call,
				// and the loop condition then ends the loop.
				while (readLength != -1) {
					if ((readLength = in.read(bt)) != -1) {
						stream.write(bt, 0, readLength);
					}
				}
			} finally {
				in.close();
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * With no guid, sends a blank template chosen by the "fileType" parameter (excel, word or ppt;
	 * anything else means word), without setting a content type. With a guid, the row supplies the
	 * content type, the owner's directory and the file name. When no row matches, path and name
	 * stay empty, the file is not found, and the request is forwarded to the message page.
	 */
	public void showFile(HttpServletRequest request, HttpServletResponse response) {
		init(request);
		String filePath = "";
		boolean isNewFile = true;
		String filetype = "";
		String guid = "";
		String fileName = "";

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		guid = (request.getParameter("guid") == null ? "" : request.getParameter("guid").trim());

		if (guid.equals("")) {
			isNewFile = true;
		} else
			isNewFile = false;

		if (isNewFile) {
			filetype = (request.getParameter("fileType") == null ? "" : request.getParameter("fileType").trim());
			if (filetype.equalsIgnoreCase("excel")) {
				fileName = "newExcelTemplate.xls";
			} else if (filetype.equalsIgnoreCase("word")) {
				fileName = "newWordTemplate.doc";
			} else if (filetype.equalsIgnoreCase("ppt")) {
				fileName = "newPptTemplate.ppt";
			} else {
				filetype = "word";
				fileName = "newWordTemplate.doc";
			}
			filePath = basePath + "templateFile" + File.separator;
		} else {
			try {
				Tools.checkKeyword(guid);
				conn = ConnectionManager.getInstance().getConnection();
				stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				rs = stmt.executeQuery("select * from OfficeControl_sys where guid='" + guid + "'");
				if (rs.next()) {
					filetype = rs.getString("DocumentType");

					String userId = rs.getString("UserId");

					// Only the two known document types are mapped to MIME types; any other stored
					// value is used as the content type as it stands.
					if (filetype.equalsIgnoreCase("Word.Document")) {
						response.setContentType("application/msword");
						filetype = "word";

					} else if (filetype.equalsIgnoreCase("Excel.Sheet")) {
						response.setContentType("application/vnd.ms-excel");
						filetype = "excel";

					} else {
						response.setContentType(filetype);
					}

					// Documents are kept apart per user
					filePath = absoluteOfficeFileDir + userId + File.separator;
					fileName = rs.getString("DocumentFileName");
					// The stored name is passed through StringTools.u2a before it goes into the
					// Content-Disposition header.
					response.addHeader("Content-Disposition", "filename=\"" + StringTools.u2a(fileName) + "\"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ConnectionManager.close(conn);
			}
		}

		try {
			// Same 10000-byte copy loop as loadTemplateFile; exceptions after this point are
			// swallowed.
			byte[] bt = new byte[10000];
			int readLength = 0;
			File file = new File(filePath + fileName);
			if (!file.exists()) {
				response.setContentType("text/html");
				request.setAttribute("message", "打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp").forward(request, response);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
				return;
			}
			ServletOutputStream stream = response.getOutputStream();
			InputStream in = new FileInputStream(filePath + fileName);
			try {
				while (readLength != -1) {
					if ((readLength = in.read(bt)) != -1) {
						stream.write(bt, 0, readLength);
					}
				}
			} finally {
				in.close();
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Six messages, indexed 0 to 5; the stamp and signature save methods return codes in the same
	 * range, as strings.
	 */
	private static String[] STAMP_MESSAGE = { "印章文件为空", "系统超时，请重新登录访问", "当前用户不能添加印章", "指定的印章不存在", "只能是印章拥有者才能修改密码", "成功保存电子印章" };

	/**
	 * Saves a stamp from a GBK-decoded multipart upload and returns a code. "0" means no file, "1"
	 * no session user, "2" a non-super-admin adding a stamp, "3" the guid's stamp not found, "4"
	 * the user not the owner, "5" saved. A null guid adds a stamp, and any other value updates
	 * one.
	 */
	public String saveStampFile(HttpServletRequest request, ServletContext application) throws Exception {
		init(request);

		FileUpLoad upload = new FileUpLoad(request, "gbk");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0) {
			return "0";
		}

		Operator op = (Operator) request.getSession().getAttribute("user_Info");

		String guid = _request.getQueryString("guid");
		if (op == null) {
			return "1";
		} else {
			if (guid == null) {
				if (!op.isSuperAdminUser()) {
					return "2";
				}
			} else {
				// Passing null lets getElecStamp open and close its own connection.
				ElecStamp es = getElecStamp(guid, null);
				if (es == null) {
					return "3";
				}
				if (!es.getOwner().equals(op.getUserId())) {
					return "4";
				}
			}
		}

		// The owner comes from the query string, not from the stored stamp, so an update writes
		// whatever owner is sent.
		String owner = _request.getQueryString("owner");
		String elecStampName = _request.getQueryString("name");
		String creator = "";
		// op is always non-null here, because a null op already returned "1".
		if (op != null)
			creator = op.getUserId();

		Connection conn = null;
		try {
			ElecStamp es = new ElecStamp();
			es.setGuid(guid);
			es.setOwner(owner);
			es.setStampName(elecStampName);
			es.setCreator(creator);
			es.setFileContent(files.getUpFile(0).getBytes());
			conn = ConnectionManager.getInstance().getConnection();
			ElecStampManager esm = ElecStampManager.getInstance();
			// The singleton is given this connection before each call; the finally block closes it
			// once the add or update returns.
			esm.setConnection(conn);
			if (guid == null)
				esm.addElecStamp(es);
			else
				esm.updateElecStamp(es);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}

		return "5";
	}

	/**
	 * Reads one stamp, including its blob bytes. Returns null when none matches or when an
	 * exception is printed. Only a connection opened here is closed.
	 */
	public ElecStamp getElecStamp(String guid, Connection conn) {
		Connection _conn = conn;
		ElecStamp es = null;
		try {
			if (conn == null)
				_conn = ConnectionManager.getInstance().getConnection();
			String sql = "Select * from ElectronicStamp_sys where guid=?";
			PreparedStatement ps = _conn.prepareStatement(sql);
			ps.setString(1, guid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				es = new ElecStamp();
				es.setGuid(rs.getString("Guid"));
				es.setStampName(rs.getString("StampName"));
				es.setCreator(rs.getString("Creator"));
				es.setOwner(rs.getString("Owner"));
				es.setSubmitTime(rs.getTimestamp("SubmitTime"));
				es.setFileContent(net.sylaria.util.Tools.readBytesFromBlob(rs.getBlob("FileContent")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn == null)
				ConnectionManager.close(_conn);
		}

		return es;
	}

	/**
	 * Returns 1 when the session user is not a super admin, and 0 otherwise. The 0 comes back even
	 * when the delete fails or matches no row, so it does not confirm a deletion. A session user
	 * must be present.
	 */
	public int removeElecStamp(HttpServletRequest request) {
		Connection conn = null;

		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		if (!op.isSuperAdminUser())
			return 1;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			String sql = "Delete from ElectronicStamp_sys where guid=?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, request.getParameter("guid"));
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			ConnectionManager.close(conn);
		}
		return 0;
	}

	/**
	 * Delegates paging to ElecStampManager on a fresh connection that is closed as soon as the
	 * call returns. Returns null on any exception.
	 */
	public PageObjectBean searchElecStamp(String owner, int pageNum, int pageSize) {
		Connection conn = null;

		try {
			ElecStampManager esm = ElecStampManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			esm.setConnection(conn);
			return esm.searchElecStamp(owner, pageNum, pageSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}

		return null;
	}

	public ArrayList getElecStampByOwner(String owner) {
		return getElecStampByOwner(owner, null);
	}

	/**
	 * Returns {Guid, StampName} pairs for the owner's stamps with Status 1. Returns an empty list,
	 * never null, when none match or on error.
	 */
	public ArrayList getElecStampByOwner(String owner, Connection conn) {
		Connection _conn = conn;
		ArrayList list = new ArrayList();
		try {
			if (conn == null)
				_conn = ConnectionManager.getInstance().getConnection();
			PreparedStatement ps = _conn.prepareStatement("Select Guid,StampName from ElectronicStamp_sys where Owner=? and Status=1");
			ps.setString(1, owner);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(new String[] { rs.getString("Guid"), rs.getString("StampName") });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn == null)
				ConnectionManager.close(_conn);
		}
		return list;
	}

	/**
	 * Writes the stamp's raw bytes to the response without setting a content type. An unknown guid
	 * forwards to the message page, and other exceptions are swallowed.
	 */
	public void showStampFile(HttpServletRequest request, HttpServletResponse response) {
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			ElecStamp es = getElecStamp(request.getParameter("guid"), conn);
			if (es == null) {
				response.setContentType("text/html");
				request.setAttribute("message", "打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp").forward(request, response);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
				return;
			}
			ServletOutputStream stream = response.getOutputStream();
			stream.write(es.getFileContent());
			stream.close();
		} catch (Exception e) {
		} finally {
			ConnectionManager.close(conn);
		}
	}

	public ElecStamp getPicuteSign(HttpServletRequest request) throws Exception {
		return getPicuteSign(request, null);
	}

	/**
	 * Reads the picture signature of the session user, with SignName stored in the stamp-name
	 * field. The first matching row wins. With no session user, the null op fails inside the try,
	 * so null is returned, as it is when no row matches.
	 */
	public ElecStamp getPicuteSign(HttpServletRequest request, Connection conn) throws Exception {
		Connection _conn = conn;
		ElecStamp es = null;
		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		try {
			if (conn == null)
				_conn = ConnectionManager.getInstance().getConnection();
			String sql = "Select * from PictureSign_sys where Owner=?";
			PreparedStatement ps = _conn.prepareStatement(sql);
			ps.setString(1, op.getUserId());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				es = new ElecStamp();
				es.setGuid(rs.getString("Guid"));
				es.setStampName(rs.getString("SignName"));
				es.setCreator(rs.getString("Creator"));
				es.setOwner(rs.getString("Owner"));
				es.setSubmitTime(rs.getTimestamp("SubmitTime"));
				es.setFileContent(net.sylaria.util.Tools.readBytesFromBlob(rs.getBlob("FileContent")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conn == null)
				ConnectionManager.close(_conn);
		}

		return es;
	}

	/**
	 * Saves the session user's picture signature as a blob and returns "0" for no file, "1" for no
	 * user and "5" when saved. Unlike saveStampFile, the guid comes from the form parameters, and
	 * an empty guid also means add. No path is built, so init is not needed.
	 */
	public String savePicuteSign(HttpServletRequest request) throws Exception {
		FileUpLoad upload = new FileUpLoad(request, "gbk");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0) {
			return "0";
		}

		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		String guid = _request.getParameter("guid");
		if (op == null) {
			return "1";
		}

		String name = _request.getParameter("signName");
		String creator = "";
		if (op != null)
			creator = op.getUserId();

		Connection conn = null;
		try {
			ElecStamp es = new ElecStamp();
			es.setGuid(guid);
			// Owner and creator are both the current user, so a signature always belongs to
			// whoever uploads it.
			es.setOwner(creator);
			es.setStampName(name);
			es.setCreator(creator);
			es.setFileContent(files.getUpFile(0).getBytes());
			conn = ConnectionManager.getInstance().getConnection();
			ElecStampManager esm = ElecStampManager.getInstance();
			esm.setConnection(conn);
			if (guid == null || guid.equals(""))
				esm.addPicturesign(es);
			else
				esm.updatePicturesign(es);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}

		return "5";
	}
}
