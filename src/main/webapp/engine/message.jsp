<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.sylaria.util.StringTools" %>
<%
// The engine's message (request attribute message); after a save also temp_Id and querystring of the record
Object tempId = request.getAttribute("temp_Id");
Object queryString = request.getAttribute("querystring");
%>
<html><head><title>提示信息</title></head>
<body>
<p id="message"><%= StringTools.toHtmlString(StringTools.ifNull((String) request.getAttribute("message"))) %></p>
<% if (tempId != null && queryString != null) { %>
<a href="gettemplate.jsp?temp_Id=<%= tempId %>&edittype=1&querystring=<%= java.net.URLEncoder.encode(queryString.toString(), "UTF-8") %>">查看</a>
<% } %>
</body></html>
