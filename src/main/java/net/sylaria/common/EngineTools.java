/*
 * Supplies helper calls for form templates: it builds objects by class name and can cache them in
 * the template context, hands out persistent serial numbers from the Sequence_sys table, turns
 * stored attachment paths into showfile.jsp links, maps file names to MIME types, and answers
 * context, permission, selector and online-status queries. Each serial generator reads a row by
 * Id, computes the next value, appends the current template's id to the row's Description and
 * writes both back. It uses the caller's connection, or takes a pooled one and closes it itself.
 * Links for paths outside the built-in attachment folder depend on a static prefix-to-id map that
 * getSaveUrl later reads back, so one map serves both directions.
 */
package net.sylaria.common;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.node.context.TemplateContext;
import net.risesoft.y9.util.Y9Base64;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class EngineTools implements I_SeqTools {
	private static String saveEncoding=Configuration.getInstance().getSaveEncoding();
	/**
	 * Template context shared by the context-aware helpers; it may be null, in which case serial
	 * descriptions, warning prefixes and object caching are skipped.
	 */
	private TemplateContext context = null;
	// 定义序列号类型,-1:没有指定，1:显示模板时的计算域，2:数据提交时的计算域
	private int type = -1;
	
	/**
	 * Selects which prefix getPrefixMsg puts on serial warnings; values other than 1 and 2 give no
	 * prefix.
	 */
	public void setType(int type){
		this.type=type;
	}	

	// 是否是抛PDF
	private boolean showPdf;

	// 缓存的在线判断方法
	private static Method onlineMethod = null;

	public EngineTools(){
		
	}
	
	// 非模板时抛成PDF
	public EngineTools(boolean isTemplate){
		// A non-template call is treated as PDF output, so urlEncoding puts the /engine/ prefix on
		// its links.
		this.showPdf = !isTemplate;
	}
	
	/**
	 * PDF mode is on when no request can be reached through the context, or when the request
	 * carries a SHOW_PDF attribute; only the attribute's presence is checked, not its value.
	 */
	public EngineTools(TemplateContext context) {
		this.context = context;
		HttpServletRequest request = null;
		if(context != null) {
			if(context.getTemplatePara().getContext() != null) {
				request = context.getTemplatePara().getContext().getRequest();
			}
		}
		if(request == null || request.getAttribute("SHOW_PDF") != null) {
			showPdf = true;
		}
	}

	public String guid() {
		return new GUID().toString();
	}

	/**
	 * 生成一个新的对象
	 * 
	 * @param className
	 *            类名称
	 * @return Object 返回一个新的类实例对象
	 */
	public Object newObject(String className) {
		Object obj = null;
		try {
			// Any failure, such as an unknown class or no public no-argument constructor, is
			// printed and null is returned. A new EngineTools gets this instance's context, so
			// nested helpers see the same template.
			obj = Class.forName(className).newInstance();
			if (obj instanceof EngineTools) {
				((EngineTools) obj).context = this.context;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * 生成一个新的对象,如果模板上下文中已存在,返回已存在的对象;如果模板上下文不存在,产生新的对象，并不保存
	 * 
	 * @param className
	 *            类名称
	 * @return Object 返回一个新的类实例对象
	 */
	public Object getObject(String className) {
		Object o = null;
		try {
			// Objects are cached under their class name, so every call with the same name within
			// one context returns the same instance.
			if(context != null) {
				o = context.get(className);
			}
			if(o == null) {
				o = Class.forName(className).newInstance();
				if(context != null) {
					// 把模板上下文设置到新对象中
					try {
						// The object receives the context only if it has a public
						// setTemplateContext(TemplateContext). When it does not, the lookup fails,
						// the trace is printed, and the object is still cached.
						Method method = o.getClass().getMethod("setTemplateContext",new Class[] { TemplateContext.class });
						method.invoke(o, new Object[] { context });
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					context.put(className, o);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return o;
	}

	/**
	 * Both lock fields hold the literal "1", which Java interns, so they are the same monitor and
	 * all four serial generators run one at a time within this JVM.
	 */
	private static String dateSerialLock = "1";// 静态变量锁

	private static String increaseSerialLock = "1";

	/**
	 * Paths starting with this prefix are internal attachments and get the reserved id "0" in
	 * urlEncoding and getSaveUrl.
	 */
	private static final String DEFAULT_ATTACHMENT_PATH = "/WEB-INF/attachment/";

	/**
	 * 生成一个序列号,包括年月日+循环序列号
	 * 
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String dateSerial(int number, int len) {
		return dateSerial(null, number, len);
	}

	/**
	 * 生成一个指定长度的序列号,该序列号为递增方式(1.......),不包括年月日.
	 * 
	 * @param number
	 *            序列号的编号
	 * @return String 返回一个字符串序列号
	 */
	public String getIncreaseSerial(int number) {
		// A length of 0 means no padding, so the value comes back as plain digits.
		return getIncreaseSerial(null,number, 0);
	}

	/**
	 * 生成一个指定长度的序列号,该序列号为递增方式(1.......),不包括年月日.
	 * @param conn 连接
	 * @param number
	 *            序列号的编号
	 * @return String 返回一个字符串序列号
	 */
	public String getIncreaseSerial(Connection conn,int number) {
		return getIncreaseSerial(conn,number, 0);
	}

	/**
	 * 生成一个指定长度的序列号,该序列号为递增方式(000001)
	 * 
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String getIncreaseSerial(int number, int len) {
		return getIncreaseSerial(null,number, len);
	}

	/**
	 * 生成一个指定长度的序列号,该序列号为递增方式(000001)
	 * 
	 * @param conn 连接
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String getIncreaseSerial(Connection conn,int number, int len) {
		synchronized (increaseSerialLock) {
			String serialNumber = null;
			int currentNumber = 0;
			Connection _conn = conn;
			int digits=1;
			// 获得到一个连接,通过它存取数据
			try {
				// A connection passed in by the caller stays open; only a connection taken here is
				// closed in finally.
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}
				Statement smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);
				if (rs.next()) {
					// 如果存在,读取其序列号的值
					String desc=rs.getString("Description");
					// The current template id is merged into Description so the row records which
					// templates have used this sequence.
					String tid=(context!=null? (context.getTemplatePara().getTemplate().getTemp_Id())+"":null);
					desc=setDescription(desc,tid);
					serialNumber = rs.getString("num");
					// 如果指定了长度且长度和数据库中的不一致,则重置序列号
					if (!StringTools.isBlankStr(serialNumber) && len > 0 && serialNumber.length() != len) {
						serialNumber = "0";
						System.out.println(
								getPrefixMsg() + "序列号生成警告:"+"存在的序列号[ID:" + number + "]被重置为1,引用过模板ID[" + desc + "]");
					}
					if (StringTools.isBlankStr(serialNumber)) {
						serialNumber = "0";
					}
					currentNumber = Integer.parseInt(serialNumber)+ 1;

					// 定义长度
					if (len > 0) {
					// Example: len 4 and stored "0042" give 43, which has two digits, so two zeros
					// are added for "0043".
					digits=(currentNumber+"").length();
					serialNumber = StringTools.repeatString("0",len-digits) + (currentNumber);

					} else {
						// With len 0 no padding is applied, e.g. "42" becomes "43".
						serialNumber = currentNumber + "";
					}
					// The new value and merged description are written back before returning, so
					// the next call continues from this value.
					PreparedStatement pstmt = _conn.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					pstmt.setString(1, serialNumber);
					pstmt.setString(2, desc);
					pstmt.execute();
					
				} else {
					// 不存在该序列号
					System.out.println(getPrefixMsg() + "序列号生成错误:定义的序列号[ID:" + number + "]不存在");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			// Returns null when the Id has no row or when reading fails before a value is
			// computed.
			return serialNumber;
		}
	}

	public String dateSerial(Connection conn,int number, int len) {
		// Calendar.getInstance uses the JVM's default time zone, so the day boundary follows the
		// server clock.
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			Connection _conn = conn;
			// Month and day are zero-padded, so a four-digit year gives an eight-character prefix,
			// matching the 8 in the length check and substring(8) below.
			String strData = year+ (month < 10 ? "0" + month : month + "")+ (day < 10 ? "0" + day : day + "");
			String serialNumber = null;
			int currentNumber = 0;
			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}
				Statement smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);
				if (rs.next()) {
					String storedSerial = rs.getString("num");
					String desc=rs.getString("Description");
					String tid=(context!=null? (context.getTemplatePara().getTemplate().getTemp_Id())+"":null);
					desc=setDescription(desc,tid);
					// 如果存在,读取其序列号的值,按年月日作为前缀+序列号的值
					if (StringTools.isBlankStr(storedSerial) || !storedSerial.startsWith(strData)|| storedSerial.length() != (8 + len)) {
						if (!StringTools.isBlankStr(storedSerial) && storedSerial.length() != (8 + len)) {
							System.out.println(getPrefixMsg() + "序列号生成警告:" + "存在的序列号[ID:" + number + "]被重置,引用过的模板ID[" + desc + "]");
						}
						// Example: with len 3 the first value of a day is the prefix followed by
						// "001".
						serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
					} else {
						serialNumber = rs.getString("num");
						// Example: with len 3 and a stored value of today's prefix plus "007", the
						// suffix parses to 7 and the result is the prefix plus "008".
						currentNumber = Integer.parseInt(serialNumber.substring(8)) + 1;
						serialNumber = strData+ StringTools.repeatString("0",len-(""+currentNumber).length()) + currentNumber;
					}
					PreparedStatement pstmt = _conn.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					pstmt.setString(1, serialNumber);
					pstmt.setString(2, desc);
					pstmt.execute();
				} else {
					// 不存在该序列号
					System.out.println(getPrefixMsg() +"序列号生成错误:定义的序列号[ID:" + number + "]不存在");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}

	}

	/**
	 * Returns the comma-separated list of template ids with tid appended once. Both sides are
	 * wrapped in commas so that, for example, desc "5,12" and tid "1" are not taken as a match and
	 * give "5,12,1", while tid "12" leaves the list unchanged. A null tid returns desc, with null
	 * turned into an empty string.
	 */
	private static String setDescription(String desc, String tid) {
		if(tid==null){
			return (desc==null?"":desc);
		}
		if(desc==null || desc.equals("")){
			return tid;
		}
		if(("," + desc + ",").indexOf("," + tid + ",")==-1){
			return desc + "," + tid;
		}else{
			return desc;
		}
		
	}

	private String getPrefixMsg() {
		if(context==null){
			return "";
		}
		if(type==1){
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id()+ "]显示时";
		}else if(type==2){
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id()+ "]数据提交时";
		}else{
			return "";
		}
	}

	/**
	 * 生成一个序列号,包括年月+循环序列号
	 * 
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String monthSerial(int number, int len) {
		return monthSerial(null,number, len);
	}

	public String monthSerial(Connection conn,int number, int len) {
		// Same scheme as dateSerial but with a six-character yyyyMM prefix, so the count restarts
		// each month and the numeric suffix starts at index 6.
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			Connection _conn = conn;
			String strData = year
					+ (month < 10 ? "0" + month : month + "");
			String serialNumber = null;
			int currentNumber = 0;
			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}
				Statement smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id="+ number);
				if (rs.next()) {
					String storedSerial = rs.getString("num");
					String desc=rs.getString("Description");
					String tid=(context!=null? (context.getTemplatePara().getTemplate().getTemp_Id())+"":null);
					desc=setDescription(desc,tid);
					// 如果存在,读取其序列号的值,按年月作为前缀+序列号的值
					if (StringTools.isBlankStr(storedSerial) || !storedSerial.startsWith(strData)
							|| storedSerial.length() != (6 + len)) {
						if (!StringTools.isBlankStr(storedSerial) &&storedSerial.length() != (6 + len)) {
							System.out.println(getPrefixMsg()+ "序列号生成警告:存在的序列号[ID:" + number+"]被重置,引用过模板ID["+desc+"]");
						}
						serialNumber = strData
								+ StringTools.repeatString("0", len - 1)
								+ "1";
					} else {
						serialNumber = rs.getString("num");
						currentNumber = Integer.parseInt(serialNumber
								.substring(6)) + 1;
						serialNumber = strData + StringTools.repeatString("0",len-(""+currentNumber).length())+ currentNumber;
					}
					PreparedStatement pstmt = _conn.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					pstmt.setString(1, serialNumber);
					pstmt.setString(2, desc);
					pstmt.execute();
				} else {
					// 不存在该序列号
					System.out.println(getPrefixMsg()	+ "序列号错误:定义序列号["+ number+ "]不存在");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}

	}

	/**
	 * 生成一个序列号,包括年+循环序列号
	 * 
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String yearSerial(int number, int len) {
		return yearSerial(null,number, len);
	}

	/**
	 * 生成一个序列号,包括年+循环序列号
	 * 
	 * @param conn
	 * @param number
	 *            序列号的编号
	 * @param len
	 *            序列号长度
	 * @return String 返回一个字符串序列号
	 */
	public String yearSerial(Connection conn,int number, int len) {
		// Uses a four-character year prefix; the count restarts each calendar year and the numeric
		// suffix starts at index 4.
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			Connection _conn = conn;
			String strData = year+ "";
			String serialNumber = null;
			int currentNumber = 0;
			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}
				Statement smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id="+ number);
				if (rs.next()) {
					String storedSerial = rs.getString("num");
					String desc=rs.getString("Description");
					String tid=(context!=null? (context.getTemplatePara().getTemplate().getTemp_Id())+"":null);
					desc=setDescription(desc,tid);
					// 如果存在,读取其序列号的值,按年作为前缀+序列号的值
					if (StringTools.isBlankStr(storedSerial) || !storedSerial.startsWith(strData)|| storedSerial.length() != (4 + len)) {
						if (!StringTools.isBlankStr(storedSerial) &&storedSerial.length() != (4 + len)) {
							System.out.println(getPrefixMsg()+ "序列号生成警告:"+"存在的序列号[ID:" + number+"]被重置,引用过模板ID[" + desc + "]");
						}
						serialNumber = strData+ StringTools.repeatString("0", len - 1)+ "1";
					} else {
						serialNumber = rs.getString("num");
						currentNumber = Integer.parseInt(serialNumber.substring(4)) + 1;
						serialNumber = strData+ StringTools.repeatString("0",len-(""+currentNumber).length())+ currentNumber;
					}
					PreparedStatement pstmt = _conn.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					pstmt.setString(1, serialNumber);
					pstmt.setString(2, desc);
					pstmt.execute();
				} else {
					// 不存在该序列号
					System.out.println(getPrefixMsg()	+ "序列号错误:定义序列号["+ number+ "]不存在");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}

	}

	/**
	 * 对字符串进行URL编码
	 * @param s 需要编码的字符串
	 * @return String 返回编码后的字符串
	 * @throws Exception 编码出错时抛出
	 */
	public String urlEncoding(String s) throws Exception {
		// A null path yields an empty link.
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		int pos = -1;// 路径分割符的位置

		// Internal attachments use the reserved id 0 and carry only the part after the folder
		// prefix. Base64 '+' is replaced by '|' because a raw '+' in a query string decodes to a
		// space.
		if (s != null && s.startsWith(DEFAULT_ATTACHMENT_PATH)) { // 内部附件
			pos = DEFAULT_ATTACHMENT_PATH.length();
			// In PDF mode the link is made absolute under /engine/; otherwise it stays relative to
			// the current page.
			if(showPdf) {
				sb.append("/engine/");
			}
			sb.append("showfile.jsp?t=0&f=").append(Y9Base64.encode(s.substring(pos)).replace('+', '|'));
			return sb.toString();
		} else { // 外部附件
			// External paths are split at the last '/': the folder prefix is replaced by a numeric
			// id and the file name is encoded as f. A path with no '/' gives an empty string.
			pos = s.lastIndexOf("/");
			if (pos != -1) {
				String prefix = s.substring(0, pos + 1); // 路径前缀
				String id = null;
				// Each new prefix is stored both as prefix to id and as id to prefix, so the map
				// grows by two per prefix and ids are not consecutive. With only the built-in
				// entry present, the first prefix gets "1" and the next gets "3".
				if ((id = (String) saveUrl.get(prefix)) == null) { // 如果没有,放到内存里
					synchronized (saveUrl) {
						id = saveUrl.size() + "";
						saveUrl.put(prefix, id);
						saveUrl.put(id, prefix);
					}
				}
				if(showPdf) {
					sb.append("/engine/");
				}
				sb.append("showfile.jsp?t=").append(id).append("&f=")
						.append(Y9Base64.encode(s.substring(pos + 1))
								.replace('+', '|'));
			}
		}
		return sb.toString();
	}

	// 路径前缀与ID的双向映射,通过getSaveUrl("ID")取得文件保存路径
	private static HashMap saveUrl = new HashMap();
	static {
		// Id "0" maps to the built-in folder so getSaveUrl("0") resolves internal links; it needs
		// no reverse entry because urlEncoding handles that prefix before consulting the map.
		saveUrl.put("0", DEFAULT_ATTACHMENT_PATH); // "0"是系统内置的附件路径
	}

	// 定义MIME类型
	private static final String CONTENT_TYPE[][] = {
		{ "doc", "application/msword" }, 
		{ "xls", "application/msexcel" },
		{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
		{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
		{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
		{"jar","application/x-java-archive"},
		{"jnlp","application/x-java-jnlp-file"},
		{"pdf","application/pdf"},
		{"jar","application/x-java-archive"},
		{"ppt", "application/vnd.ms-powerpoint"}
		};

	/**
	 * 取得某个文件类型对应的存放路径
	 * 
	 * @param id
	 *            文件类型
	 * @return String 文件存放路径
	 */
	public static String getSaveUrl(String id) {
		// Returns null for an id never registered; the map lives only in memory, so ids from
		// urlEncoding resolve only within the same running process.
		return (String) saveUrl.get(id);
	}

	/**
	 * 根据文件名称,得到在Http协议中的ContentType
	 * 
	 * @param fileName
	 *            文件名
	 * @return String 返回conttyp
	 */
	public static String getContentTypeByFileName(String fileName) {
		// The extension after the last dot is lower-cased and matched against CONTENT_TYPE in
		// order, so "Report.PDF" gives "application/pdf". A null name, a name without a dot, or an
		// unlisted extension gives application/octet-stream.
		int pos = -1;
		if (fileName != null)
			pos = fileName.lastIndexOf("."); // 取尾扩展名
		if (pos == -1) {
			return "application/octet-stream"; // 返回二进制
		}

		String ext = fileName.substring(pos + 1).toLowerCase();
		for (int i = 0; i < CONTENT_TYPE.length; i++) {
			if (ext.equals(CONTENT_TYPE[i][0]))
				return CONTENT_TYPE[i][1];
		}
		return "application/octet-stream";
	}

	private static final String[] IMAGEFILE_EXT = {".gif",".jpg",".bmp",".png"};
	
	/**
	 * 得到文件类型,0:不是url地址,1图片类型文件,2:其它文件
	 * @param url
	 * @return int 返回类型
	 */
	public int getFileType(String url){
		// Only the ending is checked, ignoring case, so "a/B.PNG" gives 1 and "x.jpeg" gives 2.
		if(url==null || url.equals("")){
			return 0;
		}else{
			String _url=url.toLowerCase();
			for(int i=0;i<IMAGEFILE_EXT.length;i++){
				if(_url.endsWith(IMAGEFILE_EXT[i])){
					return 1;
				}
			}
			return 2;
		}
	}
	
	/**
	 * 根据全路径返回文件名称
	 * @param url
	 * @return String 返回文件名称
	 */
	public String getFileName(String url){
		if(url==null || url.equals("")){
			return "";
		}else{
			// With no '/' lastIndexOf gives -1, so the whole string is returned.
			int pos=url.lastIndexOf("/");
			return url.substring(pos+1);
		}
	}
	
	
	/**
	 * 判断某个计算域是否不存在
	 * 
	 * @param key
	 *            定义的是计算域名
	 * @return boolean 如果不存在,返回true,否则返回false
	 */
	public boolean isNull(String key) {
		// Any exception, including one from a null context, makes both isNull and isNotNull return
		// false, so the two are not always opposites.
		try {
			if (context.get(key) == null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断某个计算域是否存在
	 * @param key
	 *            定义的是计算域名
	 * @return boolean 如果存在,返回true,否则返回false
	 */
	public boolean isNotNull(String key) {
		try {
			if (context.get(key) != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断当前用户是否有某个权限表达式的权限
	 * 
	 * @param expression
	 *            权限表达式
	 * @return int 如果有,返回1;否则返回0.
	 */
	public int isPermit(String expression) {
		try {
			// The permission checker is looked up in the context under a fixed key and given the
			// current template parameters before the check; any failure, such as a missing
			// checker, yields 0.
			PermissionValid permit = (PermissionValid)this.context.get("per_smartform_permit");
			if (context != null) {
				permit.setTemplatePara(context.getTemplatePara());
			}
			return permit.isValidAccess(expression) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 通过全局变量名字获取选择器的URL
	 * @param name
	 *            选择器的名称
	 * @return String 返回URL
	 * @throws Exception
	 *             返回异常
	 */
	public String getSelectorUrl(String name) throws Exception {
		// The parameter is read as "type,url": type 0 returns the url as is, and type 1 treats the
		// url as the name of a class implementing I_UrlSelector and asks it for the URL with this
		// context. Any other type, or a missing parameter, returns null.
		String para = GlobalParameter.getInstance().getParameter(name);
		if (para == null) {
			return null;
		}
		// A value without a comma makes substring throw StringIndexOutOfBoundsException, which
		// reaches the caller.
		int pos = para.indexOf(",");
		
		
		String type = para.substring(0, pos);
		String url = para.substring(pos + 1);
		if ("0".equals(type)) {
			return url;
		} else if ("1".equals(type)) {
			I_UrlSelector selctor = (I_UrlSelector) Class.forName(url).newInstance();
			return selctor.getUrlSelector(context);
		}
		return null;
	}

	/**
	 * 判断某个用户是否在线
	 * @param loginId
	 *            用户登录代码
	 * @return int 返回在线1,非在线0,如果出错,返回-1
	 */
	public static int getOnline(String loginId) {
		// The static getOnline method is resolved by reflection once and cached. If the class or
		// method cannot be found, the lookup is retried on each later call and -1 is returned.
		if(onlineMethod==null) {
			synchronized (saveEncoding) {
				try {
					Class[] paramTypes = new Class[1];
					paramTypes[0] = String.class;
					@SuppressWarnings("rawtypes")
					Class clazz = Class.forName("net.sysplat.access.external.UserOnlineJudge");
					onlineMethod = clazz.getMethod("getOnline", paramTypes);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if(onlineMethod != null) {
			try {
				// invoke gets a null target, which works only for a static method; a null result
				// or any invocation error gives -1.
				Integer status = (Integer)onlineMethod.invoke(null, loginId);
				return status.intValue();
			} catch (Exception e) {
				return -1;
			}
			
		}
		return -1;
	}

	/**
	 * 得到全局winmode的模式
	 * @return int 如果定义了winmode参数,返回1,否则返回0
	 */
	public int getWinMode(){
		// Only whether winmode is defined matters; its value is ignored.
		String para=GlobalParameter.getInstance().getParameter("winmode");
		return (para==null?0:1);
	}

	
}
