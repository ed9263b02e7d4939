<%@ page contentType="text/html; charset=UTF-8" import="net.gartania.db.OfficeManager,net.sylaria.util.StringTools" %>
<%
// Opened by OfficeControl in a frame: ?pguid=..&tid=..; the chosen file is posted back to this page.
String error = null;
boolean posted = "POST".equalsIgnoreCase(request.getMethod());
if (posted) {
  try {
    error = new OfficeManager().uploadFile(request);
  } catch (Exception ex) {
    error = StringTools.toJavaScript(ex.getMessage());
  }
}
%>
<html><head><title>上载文件</title></head>
<body>
<% if (posted) { %><script>alert("<%= error == null ? "文件上载成功" : error %>");</script><% } %>
<form method="post" enctype="multipart/form-data" action="showupload.jsp?<%= StringTools.toHtmlElementValue(StringTools.ifNull(request.getQueryString())) %>">
  文件：<input type="file" name="file">
  <input type="submit" value="上载">
</form>
</body></html>
