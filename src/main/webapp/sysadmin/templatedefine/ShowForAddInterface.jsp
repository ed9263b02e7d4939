<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>新增数据表关联</title><script src="../tree.js"></script><script src="joins.js"></script>
<script>
var tables=<%= request.getAttribute("tableName") %>;
<%= request.getAttribute("tableArr") %>
</script></head>
<body>
<b>新增数据表关联</b>
<select id="rel" style="display:none"><%= request.getAttribute("relationHtml")==null?"":request.getAttribute("relationHtml") %></select>
<div id="joinEditor"></div>
<script>
drawJoinEditor("joinEditor",tables,tableArr,document.getElementById("rel").innerHTML,<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) %>);
</script>
</body></html>
