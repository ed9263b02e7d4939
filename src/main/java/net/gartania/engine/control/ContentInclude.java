/*
 * Renders an include tag by resolving a configured URL, deciding what kind of resource it names,
 * and returning that resource's content or an img tag. doInitAttribute reads the tag attributes
 * and trims the application directory. doView then calls init, which expands resource-config
 * references, splices in a filter segment and picks a resource type by testing regexes in a fixed
 * order. Local files are read from the web application's real path and kept inside its root.
 * Internet URLs and same-server JSP pages are fetched over HTTP, the latter with the caller's
 * session cookie. All bodies are decoded by readContent.
 */
package net.gartania.engine.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 标记名称：资源文件包含标记
 * 
 * 标记说明：将本地HTML文件、本服务器JSP页面、其它服务器资源或图片包含到标记所在的页面中。
 * 本标记可配置的参数：includeUrl[包含资源的URL]；appendPara[增加请求参数]；contentFilter[选择性包含的区分标记]。
 * 
 * 配置解释：
 * 1）includeUrl有以下几种格式：
 * 	a、资源配置路径：形式如：$resource# 或者 $resource，从资源配置中取URL；以#结束时在文件扩展名前插入用户语言。
 * 	b、跨服务器资源路径：如 http://host:port/xxx/resource.htm
 * 	c、本地文件路径：如 /xxx/resource.htm，不以/开头时相对于appURL配置的目录
 * 	d、本服务器JSP页面：如 /xxx/resource.jsp?para1=value1，通过HTTP请求取得生成的内容
 * 	e、以.bmp .gif .jpg .png结尾的图片：输出img标签
 * 	其它格式按本地文件处理。
 * 
 * 2）appendPara 如果其取值为0，表示要将当前的页面请求参数追加到包含资源的URL中
 * 
 * 3）contentFilter 插入到includeUrl的文件扩展名之前（无扩展名时追加到末尾），用于选择包含不同的文件。
 * 以form.开头时取form表单域的值，以session.开头时取session中的值，否则直接使用配置的字符。
 */
public class ContentInclude extends BaseComponent{
	/**
	 * Used only to turn a "$name" reference into a URL through getResourceUrl.
	 */
	ObjectCache cache = ObjectCache.getInstance();
	private final static int RESOURCE_ERROR = -1; //URL资源类型错误
	private final static int RESOURCE_INTERNET = 0; //跨服务器包含资源
	private final static int RESOURCE_LOCAL_TXT = 1; //同一服务器本地文件包含资源
	private final static int RESOURCE_LOCAL_PRG = 2; //同一服务器动态包含资源
	private final static int RESOURCE_URL_IMAGE = 3; //图片类资源
	private String appendPara = null; //是否增加参数到URL
	
	/**
	 * init tests these patterns on a lower-cased copy of url in the order internet, HTML, JSP,
	 * image, and the first match wins, so "/a/b.htm" is a local text file even though later
	 * patterns are never tried.
	 */
	private final static String REG_URL_INTERNET="http://([A-Za-z0-9_]+\\.*)+:*[0-9]*((/.*)+)*"; //跨服务器包含资源正则表达式
	private final static String REG_URL_LOCAL_HTM="/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.htm|(html))"; //本地HTML包含资源正则表达式
	private final static String REG_URL_LOCAL_PRG="/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.jsp)(\\?.+)*"; //本地JSP包含资源正则表达式
	private final static String REG_URL_IMAGE=".+((.bmp)|(.gif)|(.jpg)|(.png))$"; //图片类资源正则表达式
	
	/**
	 * Read when the instance is built; doInitAttribute strips one leading and one trailing slash,
	 * so "/app/" becomes "app" and the join code can add exactly one "/".
	 */
	private String confDir = Configuration.getInstance().getAppUrl(); //项目容器名
	
	/**
	 * Stays RESOURCE_ERROR only when url is null, because init maps every non-null url to some
	 * type.
	 */
	private int incResType = RESOURCE_ERROR; //资源文件包含类型
	private String url = null; //包含资源的URL
	private boolean isAppendPara = false; //是否增加参数到URL
	
	private String contentFilter = null; //判断选择性包含功能的唯一区分标记；
	
	/* (non-Javadoc)
	 * @see net.gartania.engine.common.BaseComponent#doInitAttribute(java.lang.String)
	 */
	protected void doInitAttribute(String matchContent) throws Exception {
		this.url = this.getAttribute("includeUrl");
		this.appendPara = this.getAttribute("appendPara");
		
		this.contentFilter = this.getAttribute("contentFilter");
		
		if (confDir.startsWith("/")){
			confDir = confDir.substring(1);
		}
		if (confDir.endsWith("/")){
			confDir = confDir.substring(0,confDir.length() - 1);
		}
	}
	
	/**
	 * 解析包含资源的URL并确定资源类型
	 */
	private void init(){
		// With a trailing "#", the language value is spliced before the last dot of the resolved
		// URL: "$help#" resolving to "help/page.htm" with language "en" gives "help/pageen.htm".
		// Without a dot it is appended.
		if (this.url != null && this.url.startsWith("$")){
			if( url.endsWith("#")){
				int pos = -1;
				String lg = Tools.getUserLnaguage(templatePara.getContext().getRequest());
				// substring(1, length-1) drops both the leading "$" and the trailing "#" before
				// the lookup.
				url =cache.getResourceUrl(url.substring(1, url.length() - 1));
				pos = url.lastIndexOf(".");
				if (pos != -1){
					url = url.substring(0, pos) +lg +url.substring(pos);
				}else{
					url = url +lg;
				}
			}else{
				this.url =cache.getResourceUrl(url.substring(1));
			}
		}
		
		//判断选择性包含功能
		if(!StringTools.isBlankStr(contentFilter)) {
			TemplateContext context = this.getTemplatePara().getContext();
			if(context!=null) {
				if(contentFilter.startsWith("form.")) {
					contentFilter = StringTools.getFormValue(context.getRequest(), contentFilter);
				}
				
				else if (contentFilter.startsWith("session.")) {
					contentFilter=StringTools.getSessionValue(context.getRequest(),contentFilter) ;
				}
				//再次判断contentFilter是否合法
				if(!StringTools.isBlankStr(contentFilter) && isFilterSegment(contentFilter)){
					int pos = -1;
					pos = url.lastIndexOf(".");
					if(pos!=-1){
						url = url.substring(0,pos)+contentFilter+url.substring(pos);
					}else{
						url = url +contentFilter;
					}
				}
			}
		}
				
		// Only the copy used for matching is lower-cased; url keeps its case for fetching and file
		// lookup.
		if(this.url!=null) {
			url = url.trim();
			
			if (Pattern.matches(REG_URL_INTERNET,url.toLowerCase())){
				this.incResType = RESOURCE_INTERNET;
			} 
			else if (Pattern.matches(REG_URL_LOCAL_HTM,url.toLowerCase())){
				this.incResType = RESOURCE_LOCAL_TXT;
			}
			else if (Pattern.matches(REG_URL_LOCAL_PRG,url.toLowerCase())){
				this.incResType = RESOURCE_LOCAL_PRG;
			}
			else if (Pattern.matches(REG_URL_IMAGE,url.toLowerCase())){
				this.incResType = RESOURCE_URL_IMAGE;
			}else{
                // Anything no pattern matches is treated as a local file.
                this.incResType = RESOURCE_LOCAL_TXT;
			}
		}
		else {
			// A null url becomes "" with type RESOURCE_ERROR, so doView throws with an empty URL
			// in the message.
			url="";
		}
		
		// Only the exact value "0" turns on parameter appending.
		if (!StringTools.isBlankStr(this.appendPara) && this.appendPara.equals("0")){
			this.isAppendPara = true;
		}
		
	}
	
	/**
	 * Rejects "..", forward and back slashes, ':', '@', '?' and '#', so an accepted value stays
	 * within the file-name segment it is spliced into; a single '.' is still allowed.
	 */
	private static boolean isFilterSegment(String value){
		return value.indexOf("..") == -1 && value.indexOf('/') == -1 && value.indexOf('\\') == -1
				&& value.indexOf(':') == -1 && value.indexOf('@') == -1 && value.indexOf('?') == -1
				&& value.indexOf('#') == -1;
	}
	
	/**
	 * Post请求的处理函数，本标记不做处理
	 * 
	 * @param request
	 * 			当前的请求对象
	 * @param response
	 * 			当前的响应对象
	 */
	public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		
	}
	
	/**
	 * Compile的HTML生成函数，即执行本标记
	 * 
	 * @param request
	 * 			当前的请求对象
	 * @param response
	 * 			当前的响应对象
	 * @return
	 * 			返回页面流字符串，请求为空或无访问权限时返回null
	 */
	public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		ServletContext _application = null;
		HttpServletRequest _request = null;
		I_ValuesObject values = null;
		if (request == null){
			values = new MapObject(this.parameterValues);
			_request = ((MapObject)values).getServletRequest();
			_application = ((MapObject)values).getServletContext();
		}else{
			_request = request;
			_application = application;
		}
		
		// Returns before init runs, so nothing is resolved or fetched when there is no request or
		// permission is 0.
		if (request == null || this.getPermitAccess(request) == 0){
			return null;
		}
		
		// Runs on each render because it needs this request's language, form and session values.
		this.init();
		
		if (this.incResType == RESOURCE_ERROR){
			throw new Exception("不正确的资源包含："+this.url);
		}
		// The current query string is added for internet, JSP and image URLs but never for local
		// files; "/a/b.jsp?x=1" with query "y=2" becomes "/a/b.jsp?x=1&y=2".
		if (this.isAppendPara && this.incResType != RESOURCE_LOCAL_TXT){
			String queryString = net.gartania.engine.common.Tools.getQueryString(_request);
			if (queryString.length() > 0){
				if (this.url.indexOf("?") != -1){
					this.url +="&"+queryString;
				}else{
					this.url +="?"+queryString;
				}
			}
		}
		if (this.incResType == RESOURCE_LOCAL_TXT){
			// Both text paths pass through cutHtmlContent; the image path returns its tag
			// directly.
			return StringTools.cutHtmlContent(getLocalPlanText(_application)); //获得本地包含资源
		
		}else if (this.incResType == RESOURCE_URL_IMAGE){
			// "&" is escaped first so the entities added by the later replacements are not escaped
			// again.
			String src = this.url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
			return "<img src=\""+src+"\" border=\"0\">";
			
		}else{
			return StringTools.cutHtmlContent(this.getHtmlByWebConn(_application,_request));
		}
	}
	
	private String getLocalPlanText(ServletContext application) throws Exception{
		String content = null;
		// A relative url is joined to the trimmed application directory, "app" plus "inc/a.htm"
		// giving "app/inc/a.htm"; a url starting with "/" is used unchanged.
		String newUrl = this.confDir;
		String fileFullPath = null;
		FileInputStream file = null;
		
		if (! url.startsWith("/")){
			newUrl += (url.startsWith("/")?"":"/") + this.url;
		}else{
			newUrl = this.url;
		}
		try{
			// Any exception from getRealPath is ignored, leaving the path null and reported as a
			// missing resource.
			fileFullPath = application.getRealPath(newUrl);
		}catch(Exception ex){
			
		}
		if (fileFullPath == null){
			throw new Exception("包含的资源["+this.url+"]不存在");
		}
		// Canonical paths resolve ".." and links; the file must equal the root or start with the
		// root plus a separator, so root "/web/app" rejects "/web/app2/x".
		String basePath = application.getRealPath("/");
		if (basePath != null){
			String canonicalBase = new File(basePath).getCanonicalPath();
			String canonicalFile = new File(fileFullPath).getCanonicalPath();
			String basePrefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
			if (!canonicalFile.equals(canonicalBase) && !canonicalFile.startsWith(basePrefix)){
				throw new Exception("包含的资源["+this.url+"]不存在");
			}
		}
		try{
			file = new FileInputStream(fileFullPath);
		}catch(Exception ex){
			throw new Exception("包含的资源["+this.url+"]不存在");
		}
		
		// The finally block closes the file even when reading or decoding fails.
		try{
			content = readContent(file);
		}finally{
			file.close();
		}
		return content;
	}
	
	private String getHtmlByWebConn(ServletContext application,HttpServletRequest request) throws Exception{
		String content = null;
		URL netUrl = null;
		InputStream stream = null;
		String newUrl = null;
		
		if (this.incResType == RESOURCE_INTERNET){
			netUrl = new URL(this.url);
		}else if (this.incResType == RESOURCE_LOCAL_PRG){
			newUrl = request.getScheme()+"://localhost"+(request.getServerPort() == 80?"":(":"+ request.getServerPort()))+request.getContextPath()+(request.getContextPath().endsWith("/")?"":"/");
			if (this.url.startsWith("/")){
				newUrl += this.url.substring(1);
			}else{
				newUrl += this.confDir+"/"+this.url;
			}
			
			// This query string is added to JSP requests whatever appendPara says.
			String queryString = net.gartania.engine.common.Tools.getQueryString(request,true);
			if (! StringTools.isBlankStr(queryString)){
				if (newUrl.indexOf("?") != -1){
					newUrl +="&"+queryString;
				}else{
					newUrl +="?"+queryString;
				}
			}
			netUrl = new URL(newUrl);
		}
		
		HttpURLConnection hConn = null;
		try{
			hConn = (HttpURLConnection) netUrl.openConnection(); 
			hConn.setRequestMethod("GET");
			hConn.setDoOutput(true);
			// For pages on this server, sends the caller's session id so the included page runs in
			// the same session. getSession() creates a session if none exists.
			if (this.incResType == RESOURCE_LOCAL_PRG){
				hConn.setRequestProperty("Cookie","JSESSIONID="+request.getSession().getId());
			}
			stream = hConn.getInputStream(); 
			content = readContent(stream);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new Exception("包含的资源["+this.url+"]不存在");
		}finally{
			// Close errors are ignored so they cannot hide the result or the earlier exception.
			if (stream != null){
				try{
					stream.close();
				}catch(Exception ex){
				}
			}
			if (hConn != null){
				hConn.disconnect();
			}
		}
		return content;
	}
	
	/**
	 * All bytes are collected first and decoded in one step, so a multi-byte character split
	 * across two reads still decodes correctly.
	 */
	private String readContent(InputStream input) throws Exception{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] readBuffer = new byte[50000];
		int readBytes = 0;
		
		while((readBytes = input.read(readBuffer)) != -1){
			stream.write(readBuffer,0,readBytes);
		}
		// A template-level "encoding" variable takes precedence over the configured content
		// encoding.
		String encoding = this.templatePara.getTemplate().getVariable("encoding");
		if (encoding == null){
			encoding = Configuration.getInstance().getContentEncoding();
		}
		return stream.toString(encoding);
	}
}
