<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<% String resId = StringTools.toHtmlElementValue((String) request.getAttribute("resId")); %>
<html><head><title>新增权限类型</title></head>
<body>
<h3>新增权限类型：<%= StringTools.toHtmlElementValue((String) request.getAttribute("name")) %></h3>
<form method="post" action="AddResourceRightType.pfm">
<input type="hidden" name="resId" value="<%= resId %>">
权限名称：<input type="text" name="rightName"><br>
权限类别：<input type="text" name="rightClass" value="0"><br>
<input type="submit" value="保存">
</form>
<a href="ListRightType.pfm?resId=<%= resId %>">返回列表</a>
</body></html>
