<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<%
String[][] fields=(String[][])request.getAttribute("fields");
String tempId=StringTools.toHtmlElementValue((String)request.getAttribute("temp_Id"));
%>
<html><head><title>模板字段排序</title>
<script>
// 排序结果页(下方框架)调用 top.DIALOG_WIN._caller.refresh() 和 top.DIALOG_WIN.close()
var DIALOG_WIN={_caller:{refresh:function(){if(window.opener&&window.opener.loadFields)window.opener.loadFields();}},close:function(){window.close();}};
function move(d){
  var s=document.getElementById("fieldList"),i=s.selectedIndex,j=i+d;
  if(i<0||j<0||j>=s.options.length)return;
  var o=s.options[i];s.removeChild(o);s.insertBefore(o,s.options[j]||null);s.selectedIndex=j;
}
function doSubmit(f){
  var s=document.getElementById("fieldList"),ids=[];
  for(var i=0;i<s.options.length;i++)ids.push(s.options[i].value);
  f.sortFields.value=ids.join(",");
  return true;
}
</script></head>
<body>
<h3>模板字段排序</h3>
<form action="SortTemplateField.pfm" method="post" target="sortResult" onsubmit="return doSubmit(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="sortFields">
<select id="fieldList" size="12">
<% for(int i=0;fields!=null&&i<fields.length;i++){ %><option value="<%= fields[i][0] %>"><%= StringTools.toHtmlElementValue(fields[i][1]) %></option>
<% } %>
</select>
<input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)">
<input type="submit" value="保存">
</form>
<iframe name="sortResult" width="400" height="80"></iframe>
</body></html>
