<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%
ListItem[] lis=(ListItem[])request.getAttribute("lis");
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
String classId=StringTools.toHtmlElementValue((String)request.getAttribute("classId"));
%>
<html><head><title>列表项排序</title>
<script>
// 排序结果页(下方隐藏框架)调用，转给列表项页
function doRefresh(c){if(parent!=window&&parent.doRefresh)parent.doRefresh(c);else location.reload();}
function move(d){
  var s=document.getElementById("itemList"),i=s.selectedIndex,j=i+d;
  if(i<0||j<0||j>=s.options.length)return;
  var o=s.options[i];s.removeChild(o);s.insertBefore(o,s.options[j]||null);s.selectedIndex=j;
}
function doSubmit(f){
  var s=document.getElementById("itemList"),ids=[];
  for(var i=0;i<s.options.length;i++)ids.push(s.options[i].value);
  f.listFieldId.value=ids.join(",");
  return true;
}
</script></head>
<body>
<h3>列表项排序</h3>
<form action="SortListItem.pfm" method="post" target="sortResult" onsubmit="return doSubmit(this)">
<input type="hidden" name="listId" value="<%= listId %>"><input type="hidden" name="classId" value="<%= classId %>">
<input type="hidden" name="listFieldId">
<select id="itemList" size="12">
<% for(int i=0;lis!=null&&i<lis.length;i++){ %><option value="<%= lis[i].getListFieldId() %>"><%= StringTools.toHtmlElementValue(lis[i].getListItemName()) %>(<%= StringTools.toHtmlElementValue(lis[i].getFieldAlias()) %>)</option>
<% } %>
</select>
<input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)">
<input type="submit" value="保存">
</form>
<iframe name="sortResult" width="400" height="80"></iframe>
</body></html>
