<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%
FieldDefine f=(FieldDefine)request.getAttribute("field");
String tableId=StringTools.toHtmlElementValue((String)request.getAttribute("tableId"));
String[] types={"VARCHAR","INT","FLOAT","NUMBER","DATE","LONGDATE","BLOB","CLOB"};
String[] checks={"","addone","guid"};
%>
<html><head><title>修改字段</title></head>
<body>
<h3>修改字段</h3>
<form action="ModifyTableField.pfm" method="post">
<input type="hidden" name="tableId" value="<%= tableId %>">
<input type="hidden" name="id" value="<%= f.getId() %>">
<table>
<tr><td>字段名</td><td><input name="eglFieldName" value="<%= StringTools.toHtmlElementValue(f.getEglFieldName()) %>"></td></tr>
<tr><td>中文名</td><td><input name="cnFieldName" value="<%= StringTools.toHtmlElementValue(f.getCnFieldName()) %>"></td></tr>
<tr><td>类型</td><td><select name="fieldType">
<% boolean found=false; for(int i=0;i<types.length;i++){ boolean sel=types[i].equalsIgnoreCase(f.getFieldType()); found|=sel; %><option<%= sel?" selected":"" %>><%= types[i] %></option><% } %>
<% if(!found){ %><option selected><%= StringTools.toHtmlElementValue(f.getFieldType()) %></option><% } %>
</select></td></tr>
<tr><td>长度(0为不指定)</td><td><input name="fieldLength" value="<%= f.getFieldLength() %>"></td></tr>
<tr><td>小数位</td><td><input name="precision" value="<%= f.getPrecision() %>"></td></tr>
<tr><td>可为空</td><td><select name="isMayNull"><option value="1">是</option><option value="0"<%= f.getIsMayNull()==0?" selected":"" %>>否</option></select></td></tr>
<tr><td>主键</td><td><select name="isSysField"><option value="0">否</option><option value="1"<%= "1".equals(f.getIsSysField())?" selected":"" %>>是</option></select></td></tr>
<tr><td>主键生成</td><td><select name="checkStr"><% for(int i=0;i<checks.length;i++){ %><option value="<%= checks[i] %>"<%= checks[i].equals(StringTools.ifNull(f.getCheckStr()))?" selected":"" %>><%= checks[i] %></option><% } %></select></td></tr>
<tr><td>缺省值</td><td><input name="defaultValue" value="<%= StringTools.toHtmlElementValue(f.getAddRule()) %>"></td></tr>
<tr><td>代码项</td><td><input name="codeItem" value="<%= StringTools.toHtmlElementValue(f.getCodeItem()) %>"></td></tr>
</table>
<input type="submit" value="保存" onclick="if(!/^\d+$/.test(this.form.fieldLength.value)){alert('长度须为数字');return false;}">
<a href="DeleteTableField.pfm?id=<%= f.getId() %>&tableId=<%= tableId %>" onclick="return confirm('删除该字段定义？')">删除</a>
</form>
</body></html>
