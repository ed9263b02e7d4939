<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%
FieldDefine[] fields=(FieldDefine[])request.getAttribute("fields");
String tableId=StringTools.toHtmlElementValue(String.valueOf(request.getAttribute("tableId")));
%>
<html><head><title>字段排序</title>
<script>
function move(d){
  var s=document.getElementById("fieldList"),i=s.selectedIndex,j=i+d;
  if(i<0||j<0||j>=s.options.length)return;
  var o=s.options[i];s.removeChild(o);s.insertBefore(o,s.options[j]||null);s.selectedIndex=j;
}
function doSubmit(f){
  var s=document.getElementById("fieldList"),ids=[],order=[];
  for(var i=0;i<s.options.length;i++){ids.push(s.options[i].value);order.push(i+1);}
  f.id.value=ids.join(",");f.order.value=order.join(",");
  return true;
}
</script></head>
<body>
<h3>字段排序</h3>
<form action="OrderTableField.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="tableId" value="<%= tableId %>">
<input type="hidden" name="id"><input type="hidden" name="order">
<select id="fieldList" size="12">
<% for(int i=0;fields!=null&&i<fields.length;i++){ %><option value="<%= fields[i].getId() %>"><%= StringTools.toHtmlElementValue(fields[i].getCnFieldName()) %>(<%= StringTools.toHtmlElementValue(fields[i].getEglFieldName()) %>)</option>
<% } %>
</select>
<input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)">
<input type="submit" value="保存">
</form>
</body></html>
