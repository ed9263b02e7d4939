<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<%
String subDir=StringTools.ifNull((String)request.getAttribute("subDir"));
Object msg=request.getAttribute("message");
String url="ListResourceFile.pfm?selectedDir="+java.net.URLEncoder.encode(subDir,"UTF-8");
%>
<html><head><title>文件上载</title></head>
<body>
<% if(msg!=null){ %>
<p id="message"><%= msg %></p><a href="<%= url %>">返回</a>
<% }else{ %>
<script>location.replace("<%= url %>");</script>
<% } %>
</body></html>
