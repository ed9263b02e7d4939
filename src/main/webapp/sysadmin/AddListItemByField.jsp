<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<%
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
String classId=StringTools.toHtmlElementValue((String)request.getAttribute("classId"));
%>
<html><head><title>按字段新增列表项</title></head>
<body>
<p>已按所选字段新增列表项。</p>
<script>
if(parent!=window&&parent.doRefresh)parent.doRefresh('a');
else location.href="ListListItem.pfm?listId=<%= listId %>&classId=<%= classId %>";
</script>
</body></html>
