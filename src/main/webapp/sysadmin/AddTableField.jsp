<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<% String tableId=StringTools.toHtmlElementValue((String)request.getAttribute("tableId")); %>
<html><head><title>新增字段</title></head>
<body>
<h3>新增字段</h3>
<form action="AddNewTableField.pfm" method="post">
<input type="hidden" name="tableId" value="<%= tableId %>">
<table>
<tr><td>字段名</td><td><input name="eglFieldName"></td></tr>
<tr><td>中文名</td><td><input name="cnFieldName"></td></tr>
<tr><td>类型</td><td><select name="fieldType"><option>VARCHAR</option><option>INT</option><option>FLOAT</option><option>NUMBER</option><option>DATE</option><option>LONGDATE</option><option>BLOB</option><option>CLOB</option></select></td></tr>
<tr><td>长度(0为不指定)</td><td><input name="fieldLength" value="0"></td></tr>
<tr><td>小数位</td><td><input name="precision" value="0"></td></tr>
<tr><td>可为空</td><td><select name="isMayNull"><option value="1">是</option><option value="0">否</option></select></td></tr>
<tr><td>主键</td><td><select name="isSysField"><option value="0">否</option><option value="1">是</option></select></td></tr>
<tr><td>主键生成</td><td><select name="checkStr"><option value=""></option><option value="addone">addone</option><option value="guid">guid</option></select></td></tr>
<tr><td>缺省值</td><td><input name="defaultValue"></td></tr>
<tr><td>代码项</td><td><input name="codeItem"></td></tr>
</table>
<input type="submit" value="保存" onclick="if(!/^\d+$/.test(this.form.fieldLength.value)){alert('长度须为数字');return false;}">
</form>
</body></html>
