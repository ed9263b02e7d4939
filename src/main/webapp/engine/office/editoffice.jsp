<%@ page contentType="text/html; charset=UTF-8" import="net.gartania.db.OfficeManager,net.sylaria.util.StringTools" %>
<%
// Opened by OfficeControl: ?fileType=word|excel&pguid=..&tid=.. for a new document, ?guid=.. for a stored one.
// The document is saved by posting it (multipart) back to this page with the same query string.
OfficeManager om = new OfficeManager();
String message = null;
if ("POST".equalsIgnoreCase(request.getMethod()))
  message = om.saveOfficeFile(request, application);
String guid = StringTools.ifNull(request.getParameter("guid"));
String fileType = StringTools.ifNull(request.getParameter("fileType"));
String query = StringTools.ifNull(request.getQueryString());
String[] templates = om.listTemplateFiles(request);
%>
<html><head><title>编辑文档</title></head>
<body>
<% if (message != null) { %><p id="message"><%= StringTools.toHtmlString(message) %></p><% } %>
<p><a href="showfile.jsp?<%= guid.equals("") ? "fileType=" + StringTools.toHtmlElementValue(fileType) : "guid=" + StringTools.toHtmlElementValue(guid) %>" target="_blank">打开文档</a></p>
<% if (templates != null && templates.length > 0) { %>
<p>模板文件：
<% for (int i = 0; i < templates.length; i++) { %>
<a href="showfile.jsp?f=<%= java.net.URLEncoder.encode(templates[i], "UTF-8") %>" target="_blank"><%= StringTools.toHtmlString(templates[i]) %></a>
<% } %>
</p>
<% } %>
<form method="post" enctype="multipart/form-data" action="editoffice.jsp?<%= StringTools.toHtmlElementValue(query) %>">
  文档名称：<input type="text" name="fileName"><br>
  <input type="hidden" name="fileType" value="<%= fileType.equalsIgnoreCase("excel") ? "Excel.Sheet" : "Word.Document" %>">
  文档：<input type="file" name="file"><br>
  <input type="submit" value="保存文档">
</form>
</body></html>
