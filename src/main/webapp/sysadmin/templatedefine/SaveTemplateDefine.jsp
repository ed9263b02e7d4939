<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>保存模板定制</title></head>
<body>
<% if(request.getAttribute("errorMsg")!=null){ %><p id="message" style="color:red"><%= request.getAttribute("errorMsg") %></p>
<% }else{ %><p id="message">成功保存模板定制</p>
<script>
if(parent!=window&&parent.loadFields)parent.loadFields();
<% if(request.getAttribute("autoclosedialog")!=null){ %>setTimeout(function(){window.close();},<%= request.getAttribute("autoclosedialog") %>);<% } %>
</script>
<% } %>
</body></html>
