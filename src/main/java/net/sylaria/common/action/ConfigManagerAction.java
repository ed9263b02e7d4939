/*
 * Serves a super-user-only admin page that lists, shows, tests, saves and activates the XML
 * configuration files kept in the web application's WEB-INF folder. perform checks the session's
 * Operator and then dispatches on the action name to one private handler. The handler fills
 * request attributes such as "message", "conf", "list" and "back_url" and returns a view name,
 * usually Message.view. File names taken from the request are resolved against WEB-INF and checked
 * with isInsideFolder before they are loaded or written. Activation backs up the main file under a
 * suffix, renames the chosen file into its place, copies it to the class-path directory when that
 * differs, and then reloads the configuration, default database, connection pool and engine
 * caches.
 */
package net.sylaria.common.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.FileTool;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**************************************************
 * 功能：配置文件的管理，目前也能给予查看和保存配置文件
* 增加了只有超级用户拥有的权限控制
* 使用了Operator类获取当前登录用户，如果超级用户值不是true，
* 就显示权限不足，不能继续操作
****************************************************/
public class ConfigManagerAction extends Action
{
    /**
     * 处理用户请求
     * @param application ServletContext - ServletContext对象
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param response HttpServletResponse - HttpServletResponse对象
     * @throws Exception
     * @return String - 返回用户指定的JSP网面
     */
    public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        // next starts as Message.view, so every early return and any unmatched action name ends on
        // the message page; actionName is what the dispatch below compares, ignoring case.
        String next="Message.view",actionName=getName();
        HttpSession session=request.getSession();
        // The logged-in Operator is kept in the session under "user_Info"; a missing one is
        // treated as an expired session.
        Operator opt=(Operator)session.getAttribute("user_Info");
        String message=null;
        if(opt==null){
        	message="系统超时，请重新登录！";
        	request.setAttribute("message",message);
        	return next;
        }
        // Only super admins get past this point; everyone else sees the message page before any
        // file is read or written.
        if(!opt.isSuperAdminUser())
        {
        	message="只有超级用户才有该权限";
        	request.setAttribute("message",message);
        	return next;
        }
        // An action name that matches none of these branches falls through and returns
        // Message.view with no message set.
        if(actionName.equalsIgnoreCase("ShowCurrentConfig.pfm")){
            next=showConfiguration(request,application);
        }else if(actionName.equalsIgnoreCase("ShowSpecifyConfig.pfm")){
            next=showSpecifyConfig(request,application);
        }else if(actionName.equalsIgnoreCase("TestDataBaseConnection.pfm")){
            next=testDataBaseConnection(request,application);
        }else if(actionName.equalsIgnoreCase("SaveConfig.pfm")){
            //参数中强制是用户直接修改当前使用的主配置文件
            next=saveToConfigFile(request,application);
        }else if(actionName.equalsIgnoreCase("SaveConfigAs.pfm")){
            //参数中强制是用户用户另存为一个配置文件
            next=saveToConfigFile(request,application,true);
        }else if(actionName.equalsIgnoreCase("RefreshConfig.pfm")){
            //启用指定的配置文件
            next=refreshConfigFile(request,application);
        }
        return next;
    }
    /**
     * 测试当前所选配置文件中对应数据库配置信息是否正确
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     * @return String  - 返回用户指定的JSP网面
     */
    private String testDataBaseConnection(HttpServletRequest request,
    									  ServletContext application){
        // The failure path and the success path both return Message.view; only the message text
        // differs.
        String next="Message.view";
        try{
        String fileName=request.getParameter("f");
        Configuration conf=null;
        // getRealPath gives the file-system path of WEB-INF; a trailing separator is added so that
        // path+fileName forms a child path.
        String path=application.getRealPath("/WEB-INF");
        if(!path.endsWith(File.separator)) path+=File.separator;
        // A null name, or one such as "../x" that resolves outside WEB-INF, raises
        // FileNotFoundException, which the catch below reports as a failed connection test.
        if(!isInsideFolder(path,fileName)) throw new FileNotFoundException(fileName);
        conf=Configuration.getConfigFromFile(path+fileName);
        // Any exception from loading the file or connecting lands in the catch; its message is
        // HTML-escaped before it is shown.
        ConnectionManager.getInstance().testConnection(conf);
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message","测试数据库连接失败!<br>"+StringTools.toHtmlElementValue(ex.getMessage()));
            return next;
        }
        request.setAttribute("message","测试数据库连接成功");
        return next;
    }
    private String refreshConfigFile(HttpServletRequest request,
            ServletContext application) throws Exception {
                // Activates the file named by the "fileName" parameter. The current main file and
                // the chosen file are loaded, and the chosen settings are tested against the
                // database. Only then are the files renamed on disk and the runtime configuration
                // reloaded, so a failure before the swap leaves disk and memory unchanged.
                String next = "Message.view";
                Configuration currentConf=null;
                Configuration usingConf = null;
                String fileName=request.getParameter("fileName");
                String path=application.getRealPath("/WEB-INF");
                if(!path.endsWith(File.separator)) path+=File.separator;
                if(fileName==null){
                	request.setAttribute("message", "指定的配置文件名称不存在");
                    return next;
                }
                //先读出当前使用的配置信息
                try {
                	// The current main file is read first so that it can be backed up; if it is
                	// missing, currentConf stays null and activation goes on without a backup.
                	currentConf=Configuration.getConfigFromFile(path+Configuration.CONFIG_FILE);
                }catch(FileNotFoundException ex0){
                	//配置文件不存在就使用当前配置
                	ex0.printStackTrace();
                }catch (Exception ex) {
                    ex.printStackTrace();
                    next = "Message.view";
                    request.setAttribute("message", ex.getMessage());
                    return next;
                }
                // Choosing the main file itself reuses the object already loaded, so
                // usingConf==currentConf and both the backup and the rename below are skipped.
                if(Configuration.CONFIG_FILE.equals(fileName)&&currentConf!=null){
                    usingConf=currentConf;
                }else{
                    try {
                        if(!path.endsWith(File.separator)) path+=File.separator;
                            if(!isInsideFolder(path,fileName)) throw new FileNotFoundException(fileName);
                            usingConf=Configuration.getConfigFromFile(path+fileName);
                    }catch(FileNotFoundException ex0){
                        ex0.printStackTrace();
                        request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + StringTools.toHtmlElementValue(fileName));
                        request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName="+StringTools.toHtmlElementValue(fileName));
                        return next;
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        request.setAttribute("message", ex.getMessage());
                        request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName="+StringTools.toHtmlElementValue(fileName));
                        return next;
                    }
                }
                if(usingConf==null){
                	request.setAttribute("message","指定配置文件不存在");
                    return next;
                }
                try {
                         // The candidate is tested before any rename, so a bad database setting
                         // stops here with the files and the running configuration untouched.
                         ConnectionManager.getInstance().testConnection(usingConf);
                 }catch(Exception ex){
                 request.setAttribute("message","数据库连接失败");
                 return next;
                 }
                //先把当前的主配置文件备份为带后缀名的配置文件
               if(currentConf!=null&&usingConf!=currentConf){
                     // The backup name is CONFIG_FILE plus "_" plus the current saveExt, for
                     // example saveExt "old" gives CONFIG_FILE+"_old"; a blank suffix would give a
                     // bare trailing "_", so the operation stops instead.
                     if(StringTools.isBlankStr(currentConf.getSaveExt()))
                     {
                        request.setAttribute("message","当前配置文件的文件存储备份的后缀名为空，不能被备份。请设置并保存后再进行该操作");
                        return next;
                     }
                     File currentFile=new File(path+Configuration.CONFIG_FILE);
                     File backupFile=new File(path+Configuration.CONFIG_FILE+"_"+currentConf.getSaveExt());
                     // The chosen file may carry the backup name itself; it is moved aside first so that
                     // the backup does not delete it.
                     if(backupFile.getCanonicalFile().equals(new File(path+fileName).getCanonicalFile())){
                         // Example: if the backup name is CONFIG_FILE+"_old" and that file was
                         // chosen, it becomes CONFIG_FILE+"_old_" followed by the current
                         // milliseconds, and fileName now points at that copy for the rename
                         // further down.
                         fileName=backupFile.getName()+"_"+System.currentTimeMillis();
                         backupFile.renameTo(new File(path+fileName));
                     }
                     // An older backup with the same suffix is removed so that the main file can
                     // be renamed onto that name.
                     if(backupFile.exists()) backupFile.delete();
                     currentFile.renameTo(new File(path+Configuration.CONFIG_FILE+"_"+
                                                              currentConf.getSaveExt()));
                 }
                //然后把指定的配置文件改名为当前主配置文件
                if(usingConf!=null&&!Configuration.CONFIG_FILE.equals(fileName))
                {
                    // The chosen file takes the main name; when a current file existed, it was
                    // moved to its backup name just above, which frees the target name.
                    File selectedFile=new File(path+fileName);
                    selectedFile.renameTo(new File(path+Configuration.CONFIG_FILE));
                }
                //在此拷贝配置文件
                String configDir=getConfigDirecory();
               // isTheSamePath compares canonical paths, so the copy of the main file and
               // syscomponent.xml into the class-path directory is skipped when that directory is
               // WEB-INF itself.
               if(!isTheSamePath(configDir,path))
                {
                    FileTool fileTool=new FileTool();
                    fileTool.copyFile(path+Configuration.CONFIG_FILE,
                             configDir+Configuration.CONFIG_FILE);
                    fileTool.copyFile(path+"syscomponent.xml",
                             configDir+"syscomponent.xml");
                }
                // Configuration is reloaded first because the default database type on the next
                // lines is read from the freshly loaded instance.
                Configuration.refresh();
 		        //更新默认数据库
 		        synchronized(A_DbManager.DEFAULT_DATABASE){
 			       A_DbManager.DEFAULT_DATABASE=Configuration.getInstance().getDb_Type();
 		        }
 		        // The pool, object cache, data engine and template engine are refreshed only after
 		        // the configuration and default database have been updated.
 		        ConnectionManager.refreshDbPool();
                ObjectCache.getInstance().refresh();
                DataEngine.getInstance().refresh();
                TemplateEngine.getInstance().refresh();
                request.setAttribute("message", "成功启用指定的配制文件");
                request.setAttribute("back_url", "ShowCurrentConfig.pfm");
                return next;
    }   
 /**
 * 判断指定的两个路径是否是相同的路径
 * @param path1 String - 路径名称
 * @param path2 String - 路径名称
 * @return boolean - 如果两个路径指向同一路径返回true
 */
 private boolean isTheSamePath(String path1,String path2)
{
    // Canonical paths resolve ".", ".." and links, so "/a/b" and "/a/x/../b" compare equal; any
    // I/O error while resolving counts as different paths.
    File firstFile=new File(path1);
    File secondFile=new File(path2);
    if(firstFile==null||secondFile==null) return false;
    try{
        return firstFile.getCanonicalPath().equals(secondFile.getCanonicalPath());
    }
    catch(Exception ex){
        ex.printStackTrace();
        return false;
    }
}

    /**
     * Returns true only when fileName, resolved against folder and made canonical, lies under
     * folder. Example: folder "/app/WEB-INF/" with "conf.xml" gives "/app/WEB-INF/conf.xml", which
     * is true; with "../web.xml" it gives "/app/web.xml", which is false. A null name or an I/O
     * error also gives false.
     */
    private boolean isInsideFolder(String folder, String fileName)
    {
        if(fileName==null) return false;
        try{
            String base=new File(folder).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/app/WEB-INF2/x" from matching the
            // prefix "/app/WEB-INF".
            if(!base.endsWith(File.separator)) base+=File.separator;
            String target=new File(folder,fileName).getCanonicalPath();
            return target.startsWith(base);
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * Turns the class-path root URL string from Configuration.getRootPath into a directory path
     * that plain file names can be appended to.
     */
    private String getConfigDirecory() throws Exception {
        String rootClassPath = Configuration.getRootPath(this);
        if (rootClassPath.startsWith("file:/")){
            // Strips the "file:" prefix. Where the separator is '/', substring(5) keeps the
            // leading slash ("file:/opt/app" gives "/opt/app"); elsewhere substring(6) drops it
            // too ("file:/C:/app" gives "C:/app").
            rootClassPath = rootClassPath.substring(File.separatorChar == '/' ? 5 : 6);
        }
        // Only "%20" is turned back into a space; other percent escapes stay as they are.
        rootClassPath = rootClassPath.replaceAll("%20", " ");
        // Backslashes are replaced by the platform separator only when the path also contains a
        // '/'.
        if(rootClassPath.indexOf("/")!=-1)
            rootClassPath=filterChar(rootClassPath,'\\');
        return rootClassPath;
    }
    /**
     * Copies text one character at a time, writing File.separator in place of each occurrence of
     * target; for example "a\b" with '\\' becomes "a/b" where the separator is '/'.
     */
    public String filterChar(String text, char target)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++){
            if ( text.charAt(i) == target){
                sb.append(File.separator);
            }else{
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }
     /**
     * 获取指定配置文件中的配置文件中<Config>标签中的name属性值
     * @param fileName String - 配置文件名称
     * @return String - 获取指定配置文件中配置名称
     */
    private String getConfigName(String fileName)
    {
         FileInputStream file = null;
         try {
	            file = new FileInputStream(fileName);
	            InputSource xmlInp = new InputSource(file);
                DocumentBuilderFactory docBuilderFactory=
                    DocumentBuilderFactory.newInstance();
                //不解析外部实体
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Entity references are also left unexpanded, in addition to the two
                // external-entity features turned off above.
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder parser= docBuilderFactory.newDocumentBuilder();
                Document doc = parser.parse(xmlInp);
                Element root=doc.getDocumentElement();
                return root.getAttribute("name");
         }catch (Exception ex) {
                ex.printStackTrace();
                return null;
         } finally {
	            if (file != null){
		                try {file.close();}
		                catch (Exception e) { }
                    }
          }
    }
    /**
     * 显示指定配置文件中的配置项
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     * @return String - 返回用户指定的JSP网面
     */
    private  String showSpecifyConfig(HttpServletRequest request,ServletContext application){
        // Loads the file named by the "fileName" parameter into "conf" and fills "list" for
        // ShowCurrentConfig.view. On failure it switches to Message.view and sets a back_url whose
        // file name is HTML-escaped.
        String next="ShowCurrentConfig.view",fileName=
                                               request.getParameter("fileName");
        Configuration conf=null;
        try{
            String path=application.getRealPath("/WEB-INF");
            if(!path.endsWith(File.separator)) path+=File.separator;
            if(!isInsideFolder(path,fileName)) throw new FileNotFoundException(fileName);
            conf=Configuration.getConfigFromFile(path+fileName);
        }catch(FileNotFoundException ex0){
            ex0.printStackTrace();
            next="Message.view";
            request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + StringTools.toHtmlElementValue(fileName));
            request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName="+StringTools.toHtmlElementValue(fileName));
            return next;
        }catch(Exception ex){
            ex.printStackTrace();
            next="Message.view";
            request.setAttribute("message",ex.getMessage());
            request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName="+StringTools.toHtmlElementValue(fileName));
            return next;
        }
        request.setAttribute("conf",conf);
        //获取WEB-INF目录下所有的配置文件
        getAllConfigFile(request,application,true);
        return next;
    }

    /**
     * 显示当前使用的配置信息
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     * @return String - 弹回用户指定的JSP网面
     */
    private String showConfiguration(HttpServletRequest request,ServletContext application)
    {
        // isIncConf stays true when the main file on disk was read; when it is missing, the page
        // falls back to the in-memory Configuration.getInstance() and the list gets an extra first
        // entry for it.
        boolean isIncConf=true;
        String next="ShowCurrentConfig.view";
        Configuration conf=null;
        try{
            String path=application.getRealPath("/WEB-INF");
            if(!path.endsWith(File.separator)) path+=File.separator;
            conf=Configuration.getConfigFromFile(path+Configuration.CONFIG_FILE);
            request.setAttribute("conf",conf);
        }catch(FileNotFoundException ex0){
            ex0.printStackTrace();
            request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件configuration.xml，使用当前正在使用的配置文件");
            request.setAttribute("conf", Configuration.getInstance());
            isIncConf=false;
        }catch(Exception ex){
            ex.printStackTrace();
            next="Message.view";
            request.setAttribute("message",ex.getMessage());
            return next;
        }
        //获取WEB-INF目录下所有的配置文件
        getAllConfigFile(request,application,isIncConf);
        return next;
    }
    /**
     * 获取所有配置文件
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     */
    private void getAllConfigFile(HttpServletRequest request,ServletContext application,boolean isIncConf)
    {
        // Builds a list of String[]{display name, file name} pairs for every WEB-INF file whose
        // name starts with CONFIG_FILE, which also matches backups such as CONFIG_FILE+"_old".
        ArrayList configFiles=new ArrayList();
        String path=application.getRealPath("/WEB-INF");
        if(!path.endsWith(File.separator)) path+=File.separator;
        File file=new File(path);
        // This entry points at the main file name even though it was not found on disk, and labels
        // it as the configuration in use.
        if(!isIncConf) configFiles.add(new String[]{"当前使用配制",Configuration.CONFIG_FILE});
        if(file.exists()){
            // The list order follows File.list, which gives no defined order.
            String[] fileNames=file.list();
            // j numbers only unnamed files: the first file with no name attribute gets the unnamed
            // label followed by 1, the next one followed by 2, and so on.
            int j=1;
            for(int i=0;i<fileNames.length;i++){
                if(fileNames[i].startsWith(Configuration.CONFIG_FILE)){
                    String name=getConfigName(path+fileNames[i]);
                    if(name==null||name.equals("")) name="无名称"+j++;
                    configFiles.add(new String[]{name,fileNames[i]});
                }
            }
         }
        request.setAttribute("list", configFiles);
    }
    /**
     * 保存配置文件,将配置保存到参数中指定的配置文件中
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     */
    private String saveToConfigFile(HttpServletRequest request,ServletContext application){
        // SaveConfig writes over the file named by the "fileName" form parameter rather than
        // creating a new one.
        return saveToConfigFile(request, application, false);
    }
    /**
     * 保存配置文件
     * @param request HttpServletRequest - HttpServletRequest对象
     * @param application ServletContext - ServletContext对象
     * @param isSaveAs boolean - (true 另存为一个新文件
     * 							  false 修改当前文件)
     */
    private String saveToConfigFile(HttpServletRequest request,
            ServletContext application,boolean isSaveAs){
        // Rebuilds the whole XML document from the form fields and writes it into WEB-INF,
        // replacing any existing file of that name. Success and failure both return Message.view
        // with a back_url to ShowSpecifyConfig.pfm for the target file.
        String next="Message.view";
        StringBuffer buf=new StringBuffer();
        String fileName=null;
        // Most fields go through StringTools.toHtmlElementValue; webServer, contentLength,
        // dateFormat, dataBase_Type, dbVersion, connection_Type, dataBase_Url and language are
        // written as received, the URL inside CDATA.
        String ccurrentFileName=StringTools.toHtmlElementValue(request.getParameter("fileName"));
        String name=StringTools.toHtmlElementValue(request.getParameter("configName"));
        String saveExt=StringTools.toHtmlElementValue(request.getParameter("saveExt"));
        String mobile=StringTools.toHtmlElementValue(request.getParameter("mobile"));
        String saveEncoding=StringTools.toHtmlElementValue(request.getParameter("saveEncoding"));
        String contentEncoding=StringTools.toHtmlElementValue(request.getParameter("contentEncoding"));
        // Save As names the file CONFIG_FILE+"_"+saveExt, for example saveExt "test" gives
        // CONFIG_FILE+"_test", so the new file matches the prefix that getAllConfigFile lists.
        if(isSaveAs)
            fileName=Configuration.CONFIG_FILE+"_"+saveExt;
        else
            fileName=ccurrentFileName;
        //系统全局配置
        String debug=Boolean.valueOf(request.getParameter("debug")).booleanValue()?"true":"false";
        String organizeName=StringTools.toHtmlElementValue(request.getParameter("organizeName"));
        String codePath=StringTools.toHtmlElementValue(request.getParameter("codePath"));
        if(!StringTools.isBlankStr(codePath)) codePath=Tools.replacePathchar(codePath);
        String webServer=request.getParameter("webServer");
        String contentLength=request.getParameter("contentLength");
        String appSubDir=StringTools.toHtmlElementValue(request.getParameter("appSubDir"));
        // The value "engine" is stored as "/".
        if(appSubDir.equals("engine")) appSubDir="/";
        String dateFormat=request.getParameter("dateFormat");
        String dataBind=Boolean.valueOf(request.getParameter("bindingMode")).booleanValue()?"true":"false";
        String permissionClass=StringTools.toHtmlElementValue(request.getParameter("permissionClass"));
        String dataBase_Type=request.getParameter("dataBase_Type");
        String dbVersion=request.getParameter("dbVersion");
        String connection_Type=request.getParameter("connection_Type");
        String jndi=StringTools.toHtmlElementValue(request.getParameter("jndi"));
        String dataBase_Driver=StringTools.toHtmlElementValue(request.getParameter("dataBase_Driver"));
        String dataBase_Url=request.getParameter("dataBase_Url");
        String dataBase_User=StringTools.toHtmlElementValue(request.getParameter("dataBase_User"));
        String dataBase_Password=StringTools.toHtmlElementValue(request.getParameter("dataBase_Password"));
        String language=request.getParameter("language");
        // The form shows a stored password as eight asterisks; when that mask comes back
        // unchanged, the real password is read from the file being edited so that saving keeps it
        // instead of writing the mask.
        if(dataBase_Password.equals("********")){
                Configuration conf=null;
                String path=application.getRealPath("/WEB-INF");
                if(ccurrentFileName==null){
                	request.setAttribute("message", "指定的配置文件不存在");
                    return next;
                }
                try {
                     if(!path.endsWith(File.separator)) path+=File.separator;
                     if(!isInsideFolder(path,ccurrentFileName)) throw new FileNotFoundException(ccurrentFileName);
                     conf=Configuration.getConfigFromFile(path+ccurrentFileName);
                     dataBase_Password=conf.getDb_Password();
                }catch(FileNotFoundException ex0){
                    ex0.printStackTrace();
                    next="Message.view";
                    request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + ccurrentFileName);
                    request.setAttribute("back_url", "ShowCurrentConfig.pfm");
                    return next;
                }catch (Exception ex) {
                    ex.printStackTrace();
                    request.setAttribute("message", "保存配置文件失败<br>"+ex.getMessage());
                    request.setAttribute("back_url", "ShowSpecifyConfig.pfm?fileName="+ccurrentFileName);
                    return next;
                }
        }
        // Connection type 4 with "_dbpool" set to true becomes 4|1 = 5; other values pass
        // unchanged. A missing or non-numeric connection_Type makes parseInt throw
        // NumberFormatException, which propagates out of this method.
        if(Integer.parseInt(connection_Type)==4&&
               Boolean.valueOf(request.getParameter("_dbpool"))){
            connection_Type=String.valueOf(Integer.parseInt(connection_Type)|1);
        }
        buf.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?>\r\n");
        buf.append("<!--系统全局配置文件-->\r\n");
        buf.append("<Config name=\"").append(name)
        .append("\" saveExt=\"").append(saveExt).append("\"");
        // The encoding attributes are written only when they are neither "gbk" nor empty, so gbk
        // is left implicit in the file.
        if(!"gbk".equalsIgnoreCase(saveEncoding)&&!"".equals(saveEncoding)){
        	buf.append(" saveEncoding=\"").append(saveEncoding).append("\"");
        }
        if(!"gbk".equalsIgnoreCase(contentEncoding)&&!"".equals(contentEncoding)){
        	buf.append(" contentEncoding=\"").append(contentEncoding).append("\"");
        }
        // The mobile attribute appears only when the parameter is exactly "true".
        if("true".equals(mobile)){
        	buf.append(" mobile=\"true\"");
        }
        buf.append(">\r\n");
        buf.append(" <Debug>").append(debug).append("</Debug>\r\n");
        buf.append(" <OrganizeName>").append(organizeName).append("</OrganizeName>\r\n");
        buf.append(" <!--通用代码的存储位置-->\r\n");
        buf.append(" <CodePath>").append(codePath).append("</CodePath>\r\n");
        buf.append(" <WebServer>").append(webServer).append("</WebServer>\r\n");
        buf.append(" <ContentLength>").append(contentLength).append("</ContentLength>\r\n");
        buf.append(" <AppSubDir>").append(appSubDir).append("</AppSubDir>\r\n");
        buf.append(" <!--时间格式定义-->\r\n");
        buf.append(" <DateFormat>").append(dateFormat).append("</DateFormat>\r\n");
        buf.append(" <!--权限接口实现类-->\r\n");
        buf.append(" <RoleClass>").append(permissionClass).append("</RoleClass>\r\n");
        buf.append(" <!--模板采用数据绑定方式-->\r\n");
        buf.append(" <DataBind>").append(dataBind).append("</DataBind>\r\n");
        buf.append(" <!--数据库的配置-->\r\n");
        buf.append(" <DataBase>\r\n");
        buf.append("   <DataBase-Type");
		// The version attribute is added only for a non-blank dbVersion.
		if(dbVersion!=null && !dbVersion.trim().equals("")){
			buf.append(" version=\"").append(dbVersion).append("\"");
		}
		buf.append(">").append(dataBase_Type).append("</DataBase-Type>\r\n");
        buf.append("   <Connection-Type>").append(connection_Type).append("</Connection-Type>\r\n");
        buf.append("   <Jndi>").append(jndi).append("</Jndi>\r\n");
        buf.append("   <DataBase-Driver>").append(dataBase_Driver).append("</DataBase-Driver>\r\n");
        buf.append("   <DataBase-Url><![CDATA[").append(dataBase_Url).append("]]></DataBase-Url>\r\n");
        buf.append("   <DataBase-User>").append(dataBase_User).append("</DataBase-User>\r\n");
        buf.append("   <DataBase-Password>").append(dataBase_Password).append("</DataBase-Password>\r\n");
        buf.append(" </DataBase>\r\n");
        // The Language element is left out for a blank value or "zh_cn".
        if(language!=null && !language.trim().equals("")
					&& !"zh_cn".equals(language))
			buf.append("  <Language>")
										.append(language)
										.append("</Language>\r\n");
        buf.append("</Config>\r\n");
        try{
            String path=application.getRealPath("/WEB-INF");
            if(!path.endsWith(File.separator)) path+=File.separator;
            // For Save As the name comes from saveExt, so this check also rejects a suffix that
            // would place the file outside WEB-INF; the rejection is reported through the catch
            // below.
            if(!isInsideFolder(path,fileName)) throw new FileNotFoundException(fileName);
            Tools.writerTextFile(path+fileName,buf.toString());
            request.setAttribute("message","成功保存配置文件");
            request.setAttribute("back_url","ShowSpecifyConfig.pfm?fileName="+fileName);
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message","保存配置文件失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ShowSpecifyConfig.pfm?fileName="+fileName);
        }
        return next;
    }
}
