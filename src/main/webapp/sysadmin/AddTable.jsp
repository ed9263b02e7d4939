<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>新增业务表</title></head>
<body>
<h3>新增业务表</h3>
<form action="AddNewTable.pfm" method="post">
<table>
<tr><td>英文名(数据库表名)</td><td><input name="eglName"></td></tr>
<tr><td>中文名</td><td><input name="cnnName"></td></tr>
<tr><td>别名</td><td><input name="alias"></td></tr>
<tr><td>类型</td><td><select name="tabType"><option value="0">普通表</option><option value="1">自定义表</option></select></td></tr>
<tr><td>说明</td><td><textarea name="describle"></textarea></td></tr>
</table>
<input type="submit" value="保存"> <input type="button" value="关闭" onclick="top.DIALOG_WIN.close()">
</form>
</body></html>
