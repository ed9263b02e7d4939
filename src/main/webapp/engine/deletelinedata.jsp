<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine,net.sylaria.util.StringTools" %>
<%
// temp_Id, fieldalias (alias.key), ids (1,2 or 'a','b')
int state = DataEngine.getInstance().deleteLineData(application, request, response);
%>
<html><head><title>删除数据</title></head>
<body>
<p id="message" state="<%= state %>"><%= StringTools.toHtmlString((String) request.getAttribute("message")) %></p>
</body></html>
