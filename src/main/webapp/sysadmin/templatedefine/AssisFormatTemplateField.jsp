<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>字段格式</title>
<script>
function pick(){var v=document.getElementById("format").value;if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(v);window.close();}
</script></head>
<body>
<h3>字段格式（类型 <%= request.getAttribute("type") %>）</h3>
<select id="format"><%= request.getAttribute("list")==null?"":request.getAttribute("list") %></select>
<input type="button" value="确定" onclick="pick()">
</body></html>
