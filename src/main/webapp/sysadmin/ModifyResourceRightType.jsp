<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%
ResourceRightType rt = (ResourceRightType) request.getAttribute("rightType");
String resId = StringTools.toHtmlElementValue((String) request.getAttribute("resId"));
%>
<html><head><title>修改权限类型</title></head>
<body>
<h3>修改权限类型：<%= StringTools.toHtmlElementValue((String) request.getAttribute("name")) %></h3>
<form method="post" action="ModifyResourceRightType.pfm">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="sequenceId" value="<%= rt.getSequenceId() %>">
权限名称：<input type="text" name="rightName" value="<%= StringTools.toHtmlElementValue(rt.getRightName()) %>"><br>
权限类别：<input type="text" name="rightClass" value="<%= rt.getRightClass() %>"><br>
权限位：<%= rt.getRightBit() %><br>
<input type="submit" value="保存">
</form>
<a href="ListRightType.pfm?resId=<%= resId %>">返回列表</a>
</body></html>
