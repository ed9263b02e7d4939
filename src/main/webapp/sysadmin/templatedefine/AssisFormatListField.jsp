<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools,net.sylaria.util.Tools" %>
<%
ListItem[] items=(ListItem[])request.getAttribute("items");
Integer num=(Integer)request.getAttribute("num");
String list=StringTools.ifNull((String)request.getAttribute("list"));
%>
<html><head><title>列表字段格式</title>
<script>
// 部件显示格式："行数;列Id,格式;列Id,格式…"
function build(){
  var parts=[document.getElementById("rows").value],selects=document.getElementsByTagName("select");
  for(var i=0;i<selects.length;i++)if(selects[i].value!="")parts.push(selects[i].name+","+selects[i].value);
  if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(parts.join(";"));
  window.close();
}
</script></head>
<body>
<h3>列表字段格式（可格式化字段 <%= num %> 个）</h3>
显示行数：<input type="text" id="rows" size="4"><br>
<table border="1"><tr><th>列</th><th>字段</th><th>格式</th></tr>
<% for(int i=0;items!=null&&i<items.length;i++){ if(!Tools.isDate(items[i].getFieldType())&&!Tools.isCharacter(items[i].getFieldType())) continue; %>
<tr><td><%= StringTools.toHtmlElementValue(items[i].getListItemName()) %></td><td><%= StringTools.toHtmlElementValue(items[i].getFieldAlias()) %></td>
<td><select name="<%= items[i].getListFieldId() %>"><option value=""></option><%= list %></select></td></tr>
<% } %>
</table>
<input type="button" value="确定" onclick="build()">
</body></html>
