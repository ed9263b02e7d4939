<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.ResourceFile,net.sylaria.util.StringTools" %>
<%
ResourceFile[] files=(ResourceFile[])request.getAttribute("files");
String subDir=StringTools.ifNull((String)request.getAttribute("subDir"));
%>
<html><head><title>资源文件</title>
<script>
// 返回相对资源根目录的文件路径给选择窗口的打开者
function pick(a){var w=top.opener;if(w&&w.setAssisValue)w.setAssisValue(a.getAttribute("data-path"));top.close();return false;}
</script></head>
<body>
<p>目录：/<%= StringTools.toHtmlElementValue(subDir) %></p>
<table border="1"><tr><th>文件</th><th>大小</th></tr>
<% for(int i=0;files!=null&&i<files.length;i++){ if(files[i].isDirectory()) continue; String path=(subDir.length()>0?subDir+"/":"")+files[i].getName(); %>
<tr><td><a href="#" data-path="<%= StringTools.toHtmlElementValue(path) %>" onclick="return pick(this)"><%= StringTools.toHtmlElementValue(files[i].getName()) %></a></td><td><%= files[i].getSize() %></td></tr>
<% } %>
</table>
</body></html>
