<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<% ListItem[] items=(ListItem[])request.getAttribute("items"); %>
<html><head><title>不定长数据表字段</title>
<script>
// 返回所选列Id(逗号分隔)
function pick(){
  var boxes=document.getElementsByName("listFieldId"),ids=[];
  for(var i=0;i<boxes.length;i++)if(boxes[i].checked)ids.push(boxes[i].value);
  if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(ids.join(","));
  window.close();
}
</script></head>
<body>
<h3>不定长数据表字段</h3>
<table border="1"><tr><th></th><th>列名</th><th>字段</th><th>类型</th></tr>
<% for(int i=0;items!=null&&i<items.length;i++){ %>
<tr><td><input type="checkbox" name="listFieldId" value="<%= items[i].getListFieldId() %>"></td><td><%= StringTools.toHtmlElementValue(items[i].getListItemName()) %></td><td><%= StringTools.toHtmlElementValue(items[i].getFieldAlias()) %></td><td><%= StringTools.toHtmlElementValue(items[i].getFieldType()) %></td></tr>
<% } %>
</table>
<input type="button" value="确定" onclick="pick()">
</body></html>
