<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<% TableDefine t=(TableDefine)request.getAttribute("table"); %>
<html><head><title>修改业务表</title></head>
<body>
<h3>修改业务表</h3>
<form action="ModifyTable.pfm" method="post">
<input type="hidden" name="tableId" value="<%= t.getId() %>">
<table>
<tr><td>英文名(数据库表名)</td><td><input name="eglName" value="<%= StringTools.toHtmlElementValue(t.getEglName()) %>"></td></tr>
<tr><td>中文名</td><td><input name="cnnName" value="<%= StringTools.toHtmlElementValue(t.getCnnName()) %>"></td></tr>
<tr><td>别名</td><td><input name="alias" value="<%= StringTools.toHtmlElementValue(t.getAlias()) %>"></td></tr>
<tr><td>类型</td><td><select name="tabType"><option value="0">普通表</option><option value="1"<%= t.getTabType()!=0?" selected":"" %>>自定义表</option></select></td></tr>
<tr><td>说明</td><td><textarea name="describle"><%= StringTools.toHtmlElementValue(t.getDescrible()) %></textarea></td></tr>
</table>
<input type="submit" value="保存"> <input type="button" value="关闭" onclick="top.DIALOG_WIN.close()">
</form>
</body></html>
