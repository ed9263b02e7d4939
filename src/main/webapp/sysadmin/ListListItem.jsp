<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%
ListItem[] lis=(ListItem[])request.getAttribute("lis");
Map maps=(Map)request.getAttribute("maps");
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
String classId=StringTools.toHtmlElementValue((String)request.getAttribute("classId"));
String q="listId="+listId+"&classId="+classId;
%>
<html><head><title>查询列表项</title>
<script>
// 下方iframe中的页面完成后调用：s 新增/排序 a 按字段新增 w 列宽
function doRefresh(c){location.href="ListListItem.pfm?<%= q %>";}
function openFrame(url){document.getElementById("itemFrame").src=url;}
function openDialog(url){window.open(url,"listItemDialog","width=760,height=600,resizable=yes,scrollbars=yes");}
function checkedIds(){
  var boxes=document.getElementsByName("itemId"),ids=[];
  for(var i=0;i<boxes.length;i++)if(boxes[i].checked)ids.push(boxes[i].value);
  return ids.join(",");
}
function delItems(){
  var ids=checkedIds();
  if(ids==""){alert("请选择要删除的列表项");return;}
  if(confirm("删除选中的列表项？"))location.href="DelListItem.pfm?<%= q %>&listFieldId="+ids;
}
// 字段选择页(SelectTableFields)选中后调用：items 为 "中文名(((字段名)))标记,字段Id,..." 列表
function selectFields(tableText,items){
  var ids=[];
  for(var i=0;i<items.length;i++)ids.push(items[i].split(",")[1]);
  var f=document.forms["fieldForm"];f.fieldIds.value=ids.join(",");f.submit();
}
</script></head>
<body>
<h3>查询列表项（列表Id：<%= listId %>）</h3>
<p>
  <a href="#" onclick="openFrame('GetAddListItem.pfm?<%= q %>');return false;">新增列表项</a>
  <a href="#" onclick="openFrame('SelectTableFields.pfm');return false;">按业务表字段新增</a>
  <a href="#" onclick="openFrame('GetSortListItem.pfm?<%= q %>');return false;">排序</a>
  <a href="#" onclick="openFrame('ShowSetListFieldColumnWidth.pfm?listId=<%= listId %>');return false;">设置列宽</a>
  <a href="#" onclick="openDialog('SelectQueryListField.pfm?list_Id=<%= listId %>&classId=<%= classId %>');return false;">选择列表项</a>
  <a href="#" onclick="delItems();return false;">删除选中项</a>
</p>
<form name="fieldForm" action="CreateListItemByField.pfm" method="post" target="itemFrame">
  <input type="hidden" name="listId" value="<%= listId %>"><input type="hidden" name="classId" value="<%= classId %>">
  按字段新增(字段Id,逗号分隔)<input name="fieldIds"><input type="submit" value="新增">
</form>
<table border="1">
<tr><th></th><th>Id</th><th>标题</th><th>字段别名</th><th>字段类型</th><th>控件</th><th>顺序</th><th>链接</th><th>列宽</th><th>脚本</th><th>操作</th></tr>
<% for(int i=0;lis!=null&&i<lis.length;i++){ ListItem li=lis[i]; %>
<tr><td><input type="checkbox" name="itemId" value="<%= li.getListFieldId() %>"></td>
  <td><%= li.getListFieldId() %></td>
  <td><%= StringTools.toHtmlElementValue(li.getListItemName()) %><% if(li.getErrMessage()!=null){ %> <font color="red"><%= li.getErrMessage() %></font><% } %></td>
  <td><%= StringTools.toHtmlElementValue(li.getFieldAlias()) %></td>
  <td><%= StringTools.toHtmlElementValue(li.getFieldType()) %></td>
  <td><%= li.getFormControl() %></td>
  <td><%= li.getDisplayOrder() %></td>
  <td><%= StringTools.toHtmlElementValue(li.getUrl()) %></td>
  <td><%= StringTools.toHtmlElementValue(li.getColumnWidth()) %></td>
  <td><%= maps!=null&&maps.containsKey(Integer.valueOf(li.getListFieldId()))?"有":"" %></td>
  <td><a href="#" onclick="openDialog('GetModifyListItem.pfm?<%= q %>&listFieldId=<%= li.getListFieldId() %>');return false;">修改</a>
    <a href="DelListItem.pfm?<%= q %>&listFieldId=<%= li.getListFieldId() %>" onclick="return confirm('删除该列表项？')">删除</a></td></tr>
<% } %>
</table>
<iframe id="itemFrame" name="itemFrame" width="760" height="400"></iframe>
</body></html>
