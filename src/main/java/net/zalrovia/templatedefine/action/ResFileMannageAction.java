/*
 * Manages resource files and directories under the application's configured root URL, for
 * super-admin users only. perform checks the session operator, then dispatches on the action name
 * to handlers that list, upload, rename and delete files and create, rename and delete
 * directories. Each handler joins the configured app URL with a relative directory from the
 * request, maps it to disk with ServletContext.getRealPath, and uses hasParentSegment and
 * isDenyAccess to reject ".." segments and reserved names before touching the file system. Errors
 * go into the "message" request attribute and a view name is returned; file handlers finish by
 * calling listResFiles, and directory handlers return a refresh view.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class ResFileMannageAction extends Action
{

	private static final String rootClassName ="目录列表";
	private static final String REGEX_FILENAME = "[A-Za-z0-9_\u4e00-\u9fa5][A-Za-z0-9.\\s_\u4e00-\u9fa5]*$";//文件命名规则


	/**
	 * The super-admin check runs before dispatch, so every action, including plain listing, is
	 * refused when no operator is in the session or the operator is not a super admin. Action
	 * names are compared ignoring case, ListResourceFile and RefreshFileList share one handler,
	 * and an unknown name returns null.
	 */
	@Override
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		if(opt == null || !opt.isSuperAdminUser()){
			next = "Message.view";
			request.setAttribute("message", "当前用户没有操作权限");
			return next;
		}
		if (actionName.equalsIgnoreCase("ListResFileMain.pfm"))
			return listResFileMain(application, request);
		if (actionName.equalsIgnoreCase("ListResourceFile.pfm"))
			return listResFiles(application, request);
		if (actionName.equalsIgnoreCase("AddResourceFile.pfm"))
			return uploadFile(application, request);
		if (actionName.equalsIgnoreCase("RefreshFileList.pfm"))
			return listResFiles(application, request);
		if (actionName.equalsIgnoreCase("RenameResFile.pfm"))
			return renameFile(application, request);
		if (actionName.equalsIgnoreCase("DeleteResourceFile.pfm"))
			return deleteFile(application, request);
		if (actionName.equalsIgnoreCase("CreateDirectory.pfm"))
			return createDir(application, request);
		if (actionName.equalsIgnoreCase("RenameDirectory.pfm"))
			return renameDir(application, request);
		if (actionName.equalsIgnoreCase("DeleteDirectory.pfm"))
			return deleteDir(application, request);
		return next;
	}

	// 判断是否允许访问此资源
	//name: 目录名或文件名
	//subDirectory:上一级目录，为空表示是一级目录（非一级目录一律允许）
	//type:0，目录；1，文件
	//返回true:禁止访问/操作，false:允许访问/操作
	private boolean isDenyAccess(String name, String subDirectory, int type)
	{
		int rootIndex = 1;
		// Any non-blank parent directory returns false at once, so reserved names are enforced
		// only for entries directly under the root. Type 0 is checked against reserved directories
		// and every other type against reserved files.
		if(subDirectory != null && !subDirectory.trim().equals("") ) {
			return false;
		}
		rootIndex = 0;
		if(type == 0){//目录
			return ResourceFileManager.isReserveDir(name);
		}
		return ResourceFileManager.isReserveFile(name);
	}

	// 判断路径中是否含有上级目录段
	private boolean hasParentSegment(String path)
	{
		if(path == null)
			return false;
		// Splits on both slash kinds, so "a/../b" and "a\..\b" are both caught. Segments are
		// trimmed, so " .. " also counts. A null path returns false, and callers substitute "" for
		// null separately.
		String[] parts = path.split("[/\\\\]");
		for(int i = 0; i < parts.length; i++){
			if(parts[i].trim().equals(".."))
				return true;
		}
		return false;
	}

	// 根据相对路径原读取实际的路径
	private String getRealPath(ServletContext application,String dirName)
	{
		String trimmedDir = null;
		if(dirName == null)
			return "";
		trimmedDir = dirName.trim();
		// A leading "/" is added because ServletContext.getRealPath takes a context-relative path;
		// for example, "img" becomes "/img". A null name yields "" without calling the context.
		if(!trimmedDir.startsWith("/"))
			trimmedDir = new StringBuilder("/").append(trimmedDir).toString();
		return  application.getRealPath(trimmedDir);
	}

	/**
	 * Builds a JavaScript array literal for the directory tree: the root node [0,-1,"目录列表"]
	 * followed by one [id,"parentId","name"] per entry from getDirectory. For example, one
	 * directory with id 1, parent 0 and name "img" gives [[0,-1,"目录列表"],[1,"0","img"]]. On any
	 * exception the exception text becomes the message and null is returned, so callers store a
	 * null "fileTree".
	 */
	private StringBuffer getDirListJs(ServletContext application, HttpServletRequest request)
	{
		StringBuffer bufQlcJsTree = new StringBuffer();
		String rootPath = Configuration.getInstance().getAppUrl();
		ResourceFileManager rfm = null;
		ResourceFile[]arrFiles = null;
		// A blank app URL falls back to "/", and a missing leading slash is added, so "res"
		// becomes "/res".
		if(rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if(!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		try
		{
			// 得到资源目录
			File selectRoot = new File(application.getRealPath(rootPath));
			if(selectRoot == null || !selectRoot.exists()){
				throw new Exception("当前目录不存在");
			}
			rfm = new ResourceFileManager();
			arrFiles = rfm.getDirectory(selectRoot,ResourceFileManager.ROOT_DIRECTORY_INDEX);
			//加上根目录
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\"目录列表\"");
			bufQlcJsTree.append("]");
			if(arrFiles !=null && arrFiles.length>0){
				for(int i=0;i<arrFiles.length;i++){
					// The root node is already in the buffer, so this test always holds and a
					// comma precedes every entry.
					if(bufQlcJsTree.length()>0){
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[");
					bufQlcJsTree.append(arrFiles[i].getId()+",");
					bufQlcJsTree.append("\"" + arrFiles[i].getParentId() + "\",");
					bufQlcJsTree.append("\"" + arrFiles[i].getName() + "\"");
					bufQlcJsTree.append("]");
				}
			}
			// Wraps the node list in the outer brackets that make it an array of arrays.
			if (bufQlcJsTree.length() > 0)
				 bufQlcJsTree.insert(0, "[").append("]");
		}catch (Exception ex) {
			request.setAttribute("message", ex.getMessage());
			bufQlcJsTree = null;
		}
		return bufQlcJsTree;
	}
	// 列出资源文件菜单
	private String listResFileMain(ServletContext application, HttpServletRequest request)
	{
		String next = "ListResFileMain.view";
		request.setAttribute("fileTree", getDirListJs(application,request));
		return next;
	}

	// 列出资源文件
	private String listResFiles(ServletContext application, HttpServletRequest request)
	{
		String next = "ListResourceFile.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String subDir = request.getParameter("selectedDir");
		request.getParameter("orderField");
		ResourceFileManager rfm = null;
		ResourceFile[]arrFiles = null;
		if(subDir == null)
			subDir = "";
		if(rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if(!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		// The trailing slash is ensured before appending the subdirectory. For example, app URL
		// "res" with selectedDir "img" gives "/res/img", and with an empty selectedDir gives
		// "/res/".
		if(!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath =new StringBuilder(rootPath).append(subDir).toString();
		try
		{
			// 得到资源目录
			File selectRoot = new File(application.getRealPath(rootPath));
			// The ".." test runs before any listing, and the echoed directory name is
			// HTML-escaped. A blank subDir lists the root.
			if(selectRoot == null || !selectRoot.exists() || hasParentSegment(subDir)){
				next = "Message.view";
				request.setAttribute("message", new StringBuilder("当前目录[").append(StringTools.toHtmlString(subDir)).append("]不存在").toString());
				return next;
			}

			rfm = new ResourceFileManager();
			// The root listing passes ROOT_DIRECTORY_INDEX to getFiles, and any subdirectory
			// passes 1.
			if(subDir.equals("")){	//一级目录
				arrFiles = rfm.getFiles(selectRoot, ResourceFileManager.ROOT_DIRECTORY_INDEX);
			}else{	//下级目录
				arrFiles = rfm.getFiles(selectRoot, 1);
			}
			// subDir is also stored so the view knows which directory the listing belongs to.
			request.setAttribute("files", arrFiles);
			// 传资源主目录
			request.setAttribute("subDir", subDir);
		}catch (Exception ex) {
			request.setAttribute("message", "读取文件目录不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	// 重命名文件
	private String renameFile(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String subDir = request.getParameter("selectedDir");
		String fileName = request.getParameter("selectedFile");
		String newFileName = request.getParameter("newFileName");
		String msg = null;
		// Each later check runs only while msg is still null, so the first failure wins. The order
		// is: blank name, pattern, reserved target name, ".." in the directory or file, then
		// reserved source name.
		if(StringTools.isBlankStr(newFileName))
			msg = "未输入新文件名";
		if(msg == null && ! Pattern.matches(REGEX_FILENAME, newFileName))//判断文件名是否非法
			msg = "非法的文件名";
		// Trailing dots and whitespace are stripped before the reserved-name test, so a name typed
		// with trailing dots or spaces is compared in the same form it will be saved under.
		if(msg == null && isDenyAccess(newFileName.replaceAll("[.\\s]+$",""), subDir, 1)) {
			msg = "不能命名为系统程序文件";
		}
		if(msg == null && (hasParentSegment(subDir) || hasParentSegment(fileName)))
			msg = "非法的文件名";
		if(msg == null && isDenyAccess(fileName, subDir, 1))
			msg = "不能重命名系统保留文件";
		if(msg != null){
			request.setAttribute("message", msg);
			return "Message.view";
		}
		// Dots are stripped first and whitespace second. For example, "a.txt .." becomes "a.txt "
		// and then "a.txt"; but "a.txt.. " only loses the space and stays "a.txt..".
		newFileName = newFileName.replaceAll("\\.+$","").replaceAll("\\s+$","");
		if (subDir == null)
			subDir = "";
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if (!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath = new StringBuilder(rootPath).append(subDir).toString();

		dirPath = application.getRealPath(rootPath);
		// Ensures a separator so the file name is appended as a child; for example, "/srv/res/img"
		// plus "a.png" gives "/srv/res/img/a.png".
		if (!dirPath.endsWith(File.separator))
			dirPath = new StringBuilder(dirPath).append(File.separator).toString();
		File oldFile = new File(new StringBuilder(dirPath).append(fileName).toString());
		if (!oldFile.exists())
		{
			request.setAttribute("message", new StringBuilder("文件[").append(fileName).append("]不存在").toString());
			return "Message.view";
		}
		File newFile = new File(new StringBuilder(dirPath).append(newFileName).toString());
		ResourceFileManager.renResource(oldFile, newFile);
		// listResFiles reads the same selectedDir parameter, so the directory just changed is
		// shown again.
		return listResFiles(application, request);
	}

	// 重命名资源目录
	private String renameDir(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String newDirPath = null;
		String oldSubDir = request.getParameter("selectedDir");
		String newSubDir = request.getParameter("newSubDir");
		request.getParameter("selectId");
		String msg = null;
		int index = 0;
		// back_url is set before validation, so every return path carries it to the refresh view.
		request.setAttribute("back_url", "ListResFileMain.pfm");
		if(StringTools.isBlankStr(oldSubDir))
			msg = "不能对根目录进行修改" ;
		// A null parent makes isDenyAccess treat the whole selectedDir value as a root-level
		// directory name.
		if(msg == null && isDenyAccess(oldSubDir, null, 0))
			msg = new StringBuilder("不能修改系统目录[").append(oldSubDir).append("]").toString();
		if(msg == null && hasParentSegment(oldSubDir))
			msg = "非法的目录名";
		if(msg == null && StringTools.isBlankStr(newSubDir))
			msg = "未输入新目录名";
		if(msg == null && !Pattern.matches(REGEX_FILENAME, newSubDir) )//判断是否非法
			msg = "非法的目录名";
		if(msg != null){
			request.setAttribute("message", msg);
			return next;
		}
		// The same trailing dot and whitespace stripping as for files is applied to the new
		// directory name.
		newSubDir = newSubDir.replaceAll("\\.+$","").replaceAll("\\s+$","");
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if (!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath = new StringBuilder(rootPath).append(oldSubDir).toString();

		dirPath = application.getRealPath(rootPath);
		//生成新的目录
		if(dirPath.endsWith(File.separator)){
			index = dirPath.length()-2;
		}else{
			index = dirPath.length()-1;
		}
		index = dirPath.lastIndexOf(File.separator,index);
		newDirPath = new StringBuilder(dirPath.substring(0,index+1)).append(newSubDir).toString();
		if (!dirPath.endsWith(File.separator))
			dirPath = new StringBuilder(dirPath).append(File.separator).toString();
		File oldFile = new File(dirPath);
		if (!oldFile.exists())
		{
			request.setAttribute("message", new StringBuilder("目录[").append(StringTools.toHtmlString(oldSubDir)).append("]不存在").toString());
			return next;
		}
		File newFile = new File(newDirPath);
		ResourceFileManager.renResource(oldFile, newFile);
		// isRename tells the refresh view that a rename, rather than a create or delete, took
		// place.
		request.setAttribute("isRename", new Boolean(true));
		return next;
	}


	// 创建资源目录
	private String createDir(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String parentSubDir = request.getParameter("selectedDir");
		String subDir = request.getParameter("subDir");
		request.getParameter("selectId");
		String msg = null;
		request.setAttribute("back_url", "ListResFileMain.pfm");
		// A null parent means creating under the root, where the new name is checked against
		// reserved directories.
		if(parentSubDir == null)
			parentSubDir = "";
		// These checks are not guarded by msg == null, so each failing check overwrites the
		// previous message and the last failure is the one reported.
		if(subDir == null || !Pattern.matches(REGEX_FILENAME, subDir) )//判断是否非法
			msg = "非法的目录名";
		if(isDenyAccess(subDir, parentSubDir, 0))
			msg = new StringBuilder("[").append(subDir).append("]为系统目录").toString();
		if(hasParentSegment(parentSubDir))
			msg = "非法的目录名";
		if(msg != null){
			request.setAttribute("message", msg);
			return next;
		}
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if (!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath = new StringBuilder(rootPath).append(parentSubDir).toString();

		dirPath = application.getRealPath(rootPath);
		if (!dirPath.endsWith(File.separator))
			dirPath = new StringBuilder(dirPath).append(File.separator).toString();
		File parentDir = new File(dirPath);
		if (!parentDir.exists())
		{
			request.setAttribute("message", new StringBuilder("目录[").append(StringTools.toHtmlString(parentSubDir)).append("]不存在").toString());
			return next;
		}
		ResourceFileManager rfm = new ResourceFileManager();
		// The tree is rebuilt after addResource, so the refresh view receives a fileTree that
		// already includes the new directory.
		rfm.addResource(parentDir, subDir);
		request.setAttribute("fileTree", getDirListJs(application,request));
		return next;
	}

	// 删除目录
	private String deleteDir(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String next = "RefreshResMain.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String subDir = request.getParameter("selectedDir");
		request.getParameter("selectId");
		String msg = null;
		request.setAttribute("back_url", "ListResFileMain.pfm");
		// The blank-root message can be replaced by the reserved-directory message, because the
		// next check does not test msg first.
		if(StringTools.isBlankStr(subDir)){
			msg = "不能对根目录进行删除";
		}
		// A null parent makes this a root-level reserved-name check on the whole selectedDir
		// value.
		if(isDenyAccess(subDir, null, 0))
			msg = new StringBuilder("不能删除系统目录[").append(subDir).append("]").toString();
		if(msg == null && hasParentSegment(subDir))
			msg = "非法的目录名";

		if(msg != null){
			request.setAttribute("message", msg);
			return next;
		}
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if (!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath =new StringBuilder(rootPath).append(subDir).toString();

		dirPath = application.getRealPath(rootPath);
		if (!dirPath.endsWith(File.separator))
			dirPath = new StringBuilder(dirPath).append(File.separator).toString();
		File dir = new File(dirPath);

		if (!dir.exists())
		{
			request.setAttribute("message", new StringBuilder("目录[").append(StringTools.toHtmlString(subDir)).append("]不存在").toString());
			return next;
		}
		ResourceFileManager rfm = new ResourceFileManager();
		// After deleteResource the tree is rebuilt, the same as after creating a directory, so the
		// view shows the current state.
		rfm.deleteResource(dir);
		request.setAttribute("fileTree", getDirListJs(application,request));
		return next;
	}

	// 删除文件
	private String deleteFile(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String rootPath = Configuration.getInstance().getAppUrl();
		String dirPath = null;
		String subDir = request.getParameter("selectedDir");
		String fileName = request.getParameter("selectedFile");
		// Both checks run before null parameters are defaulted; hasParentSegment returns false for
		// null, and isDenyAccess enforces reserved file names only when selectedDir is blank.
		if(hasParentSegment(subDir) || hasParentSegment(fileName)){
			request.setAttribute("message", "非法的文件名");
			return "Message.view";
		}
		if(isDenyAccess(fileName, subDir, 1)){
			request.setAttribute("message", "不能删除系统保留文件");
			return "Message.view";
		}

		if (subDir == null)
			subDir = "";
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if (!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath = new StringBuilder(rootPath).append(subDir).toString();

		dirPath = application.getRealPath(rootPath);
		if (!dirPath.endsWith(File.separator))
			dirPath = new StringBuilder(dirPath).append(File.separator).toString();
		File fileDelete = new File(new StringBuilder(dirPath).append(fileName).toString());
		if (!fileDelete.exists())
		{
			request.setAttribute("message", new StringBuilder("文件[").append(fileName).append("]不存在").toString());
			return "Message.view";
		}
		fileDelete.delete();

		// Re-lists the same selectedDir, so the user stays in the directory they deleted from.
		return listResFiles(application, request);
	}

	// 资源文件上传
	private String uploadFile(ServletContext application, HttpServletRequest request)
			throws Exception
	{
		String next = "RefreshUpLoad.view";
		String rootPath = Configuration.getInstance().getAppUrl();
		// The request is parsed as multipart, and subDir is read through fUp.getRequest() instead
		// of the original request.
		FileUpLoad fUp = new FileUpLoad(request);
		String subDir = fUp.getRequest().getParameter("subDir");
		UpFiles  files = fUp.getFiles();
		if (subDir == null)
			subDir = "";
		if (rootPath == null || rootPath.trim().equals(""))
			rootPath = "/";
		rootPath = rootPath.trim();
		if(!rootPath.startsWith("/"))
			rootPath = new StringBuilder("/").append(rootPath).toString();
		if(!rootPath.endsWith("/"))
			rootPath = new StringBuilder(rootPath).append("/").toString();
		rootPath = new StringBuilder(rootPath).append(subDir).toString();
		try
		{
			// This check sits inside the try block so that the finally clause still closes fUp on
			// this early return.
			if(hasParentSegment(subDir)){
				request.setAttribute("message", "非法的目录名");
				return next;
			}
			String dirPath = application.getRealPath(rootPath);
			File selectRoot = new File(dirPath);
			if(selectRoot == null || !selectRoot.exists()){
				request.setAttribute("message", new StringBuilder("当前目录[").append(StringTools.toHtmlString(subDir)).append("]不存在").toString());
				return next;
			}
			if(!dirPath.endsWith(File.separator))
				dirPath = new StringBuilder(dirPath).append(File.separator).toString();
			// Each uploaded file is checked by name; reserved names are enforced only when
			// uploading to the root, and zero-length uploads are skipped.
			for (int i = 0; i <fUp.fileCount();i++ ) {
				if(!isDenyAccess(files.getUpFile(i).getFileName(), subDir, 1))
				{
					if(files.getUpFile(i).getBytes().length == 0) continue;
					// FileOutputStream truncates an existing file of the same name, so an upload
					// replaces it. The stream is closed in finally even when write fails.
					FileOutputStream _file = new FileOutputStream(new StringBuilder(dirPath).append(files.getUpFile(i).getFileName()).toString());
					try {
						_file.write(files.getUpFile(i).getBytes());
					} finally {
						_file.close();
					}
				}
			}
			// subDir is set only on success, and any failure sets a single generic message. The
			// view returned is RefreshUpLoad.view either way.
			request.setAttribute("subDir", subDir);
		}catch (Exception ex)
		{
			request.setAttribute("message", "文件上载失败");
			ex.printStackTrace();
		}finally{
			fUp.close();
		}
		return next;
	}
}
