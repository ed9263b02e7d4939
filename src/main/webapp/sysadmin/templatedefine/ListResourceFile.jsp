<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.ResourceFile,net.sylaria.util.StringTools" %>
<%
ResourceFile[] files=(ResourceFile[])request.getAttribute("files");
String subDir=StringTools.toHtmlElementValue(StringTools.ifNull((String)request.getAttribute("subDir")));
java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
%>
<html><head><title>资源文件列表</title></head>
<body>
<p>目录：<%= subDir.length()==0?"（根目录）":subDir %></p>
<form action="ListResourceFile.pfm" method="post">
<input type="hidden" name="selectedDir" value="<%= subDir %>">
<table border="1" cellspacing="0">
<tr><th></th><th>文件名</th><th>大小（字节）</th><th>修改时间</th></tr>
<% for(int i=0;files!=null&&i<files.length;i++){ String name=StringTools.toHtmlElementValue(files[i].getName()); %>
<tr><td><input type="radio" name="selectedFile" value="<%= name %>"></td><td><%= name %></td>
<td><%= files[i].getSize() %></td><td><%= df.format(files[i].getLastModified()) %></td></tr>
<% } %>
</table>
新文件名 <input name="newFileName">
<input type="submit" value="改名" formaction="RenameResFile.pfm">
<input type="submit" value="删除" formaction="DeleteResourceFile.pfm" onclick="return confirm('删除选中的文件？')">
排序 <select name="orderField"><option value="name">文件名</option><option value="size">大小</option><option value="date">修改时间</option></select>
<input type="submit" value="刷新" formaction="RefreshFileList.pfm">
</form>
<form action="AddResourceFile.pfm" method="post" enctype="multipart/form-data">
<input type="hidden" name="subDir" value="<%= subDir %>">
上载文件 <input type="file" name="file1"> <input type="file" name="file2"> <input type="file" name="file3">
<input type="submit" value="上载">
</form>
</body></html>
