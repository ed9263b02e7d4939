<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%
ListItem[] lis=(ListItem[])request.getAttribute("lis");
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
%>
<html><head><title>设置列宽</title>
<script>
// 保存结果页(下方隐藏框架)调用：0 成功，-1 失败
function doActionByCode(c){if(c==0&&parent!=window&&parent.doRefresh)parent.doRefresh('w');}
function doSubmit(f){
  var idInputs=document.getElementsByName("fid"),widthInputs=document.getElementsByName("width"),fieldIds=[],widths=[];
  for(var i=0;i<idInputs.length;i++){fieldIds.push(idInputs[i].value);widths.push(widthInputs[i].value.replace(/,/g,""));}
  f.listFieldId.value=fieldIds.join(",");f.columnWidth.value=widths.join(",");
  return true;
}
</script></head>
<body>
<h3>设置列宽</h3>
<form action="SaveListFieldColumnWidth.pfm" method="post" target="widthResult" onsubmit="return doSubmit(this)">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="listFieldId"><input type="hidden" name="columnWidth">
<table>
<tr><th>标题</th><th>列宽（如 80 或 20%）</th></tr>
<% for(int i=0;lis!=null&&i<lis.length;i++){ %>
<tr><td><%= StringTools.toHtmlElementValue(lis[i].getListItemName()) %><input type="hidden" name="fid" value="<%= lis[i].getListFieldId() %>"></td>
  <td><input name="width" value="<%= StringTools.toHtmlElementValue(lis[i].getColumnWidth()) %>"></td></tr>
<% } %>
</table>
<input type="submit" value="保存">
</form>
<iframe name="widthResult" width="400" height="80"></iframe>
</body></html>
