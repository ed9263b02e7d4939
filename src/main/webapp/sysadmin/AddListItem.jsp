<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<%
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
String classId=StringTools.toHtmlElementValue((String)request.getAttribute("classId"));
%>
<html><head><title>新增列表项</title></head>
<body>
<h3>新增列表项</h3>
<form action="AddListItem.pfm" method="post">
<input type="hidden" name="listId" value="<%= listId %>"><input type="hidden" name="classId" value="<%= classId %>">
<table>
<tr><td>标题</td><td><input name="listItemName"></td></tr>
<tr><td>字段Id</td><td><input name="fieldId" value="0">（0 表示常量或表达式）</td></tr>
<tr><td>字段别名</td><td><input name="fieldAlias">（别名.字段）</td></tr>
<tr><td>显示控件</td><td><input name="formControl" value="0"></td></tr>
<tr><td>不换行</td><td><select name="noWrap"><option value="0">否</option><option value="1">是</option></select></td></tr>
<tr><td>显示零值</td><td><select name="showZeroValue"><option value="0">否</option><option value="1">是</option></select></td></tr>
<tr><td>链接地址</td><td><input name="url" size="50"></td></tr>
<tr><td>链接目标</td><td><input name="linkTarget"></td></tr>
<tr><td>查看角色</td><td><input name="roleId"></td></tr>
<tr><td>链接角色</td><td><input name="linkRoleId"></td></tr>
<tr><td>统计方式</td><td><input name="statMethod" value="0"></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body></html>
