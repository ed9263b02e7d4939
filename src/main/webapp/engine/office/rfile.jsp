<%@ page contentType="text/html; charset=UTF-8" import="net.gartania.db.OfficeManager" %>
<%
// Opened by OfficeControl's 删除 link: ?guid=..; an archived document (FileStatus '1') is not deleted.
boolean deleted = new OfficeManager().deleteFile(request);
%>
<html><head><title>删除文档</title></head>
<body>
<p id="message"><%= deleted ? "成功删除文档" : "文档已归档或不存在，不能删除" %></p>
<script>alert("<%= deleted ? "成功删除文档" : "文档已归档或不存在，不能删除" %>"); if (window.opener) window.opener.location.reload(); window.close();</script>
</body></html>
