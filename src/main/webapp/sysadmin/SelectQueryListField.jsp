<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%
ListItem[] lis=(ListItem[])request.getAttribute("lis");
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
%>
<html><head><title>选择查询列表项</title>
<script>
// 把选中的列表项（Id、标题、字段别名）交给打开本页的窗口的 selectListField，并作为对话框的返回值
function doSelect(){
  var s=document.getElementById("itemList");
  if(s.selectedIndex<0){alert("请选择列表项");return;}
  var o=s.options[s.selectedIndex],item=[o.value,o.getAttribute("data-name"),o.getAttribute("data-alias")];
  window.returnValue=item;
  var target=window.opener||(window.parent!=window?window.parent:null);
  if(target&&target.selectListField)target.selectListField(item[0],item[1],item[2]);
  if(window.opener)window.close();
}
</script></head>
<body>
<h3>选择查询列表项（列表Id：<%= listId %>）</h3>
<select id="itemList" size="12" ondblclick="doSelect()">
<% for(int i=0;lis!=null&&i<lis.length;i++){ String n=StringTools.toHtmlElementValue(lis[i].getListItemName()),a=StringTools.toHtmlElementValue(lis[i].getFieldAlias()); %><option value="<%= lis[i].getListFieldId() %>" data-name="<%= n %>" data-alias="<%= a %>"><%= n %>(<%= a %>)</option>
<% } %>
</select><br>
<input type="button" value="确定" onclick="doSelect()">
</body></html>
