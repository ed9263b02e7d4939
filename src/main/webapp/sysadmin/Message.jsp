<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>系统信息</title></head>
<body>
<p id="message"><%= request.getAttribute("message")==null?"":request.getAttribute("message") %></p>
<% if(request.getAttribute("javascript")!=null){ %><script><%= request.getAttribute("javascript") %></script><% } %>
<% if("yes".equals(request.getAttribute("refresh"))){ %><script>if(window.opener)window.opener.location.reload();else if(window.parent!=window)window.parent.location.reload();</script><% } %>
<% if(request.getAttribute("autoclosedialog")!=null){ %><script>setTimeout(function(){window.close();},<%= request.getAttribute("autoclosedialog") %>);</script><% } %>
<% if(request.getAttribute("back_url")!=null){ %><a href="<%= request.getAttribute("back_url") %>">返回</a><% } %>
</body></html>
