<%@ page contentType="text/html; charset=UTF-8" %>
<% String back=(String)request.getAttribute("back_url"); Object msg=request.getAttribute("message"); %>
<html><head><title>资源文件</title></head>
<body>
<% if(msg!=null){ %>
<p id="message"><%= msg %></p><a href="<%= back %>">返回</a>
<% }else{ %>
<p><%= Boolean.TRUE.equals(request.getAttribute("isRename"))?"目录已改名":"操作成功" %></p>
<script>location.replace("<%= back %>");</script>
<% } %>
</body></html>
