<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<% String tempId=StringTools.ifNull(request.getParameter("temp_Id")); %>
<html><head><title>模板预览</title></head>
<body>
<% if(StringTools.isInteger(tempId)){ String url=request.getContextPath()+"/engine/gettemplate.jsp?temp_Id="+tempId; %>
<p><a href="<%= url %>" target="_blank"><%= url %></a></p>
<iframe src="<%= url %>" width="100%" height="600"></iframe>
<% }else{ %><p id="message">非法的模板ID号</p><% } %>
</body></html>
