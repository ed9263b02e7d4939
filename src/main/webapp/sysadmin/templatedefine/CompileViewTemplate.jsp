<%@ page contentType="text/html; charset=UTF-8" %>
<% Object tempId=request.getAttribute("temp_Id"); %>
<html><head><title>编译显示模板</title><script src="../tree.js"></script><script src="joins.js"></script>
<script>
var tables=<%= request.getAttribute("tableName") %>;
<%= request.getAttribute("tableArr") %>
function doSubmit(f){
  f.theRelations.value=getRelations();
  f.isOuterJoin.value=isOuterJoin()?"true":"false";
  return true;
}
</script></head>
<body>
<h3>编译显示模板[ID:<%= tempId %>]：定义数据表关联</h3>
<select id="rel" style="display:none"><%= request.getAttribute("relationHtml")==null?"":request.getAttribute("relationHtml") %></select>
<div id="joinEditor"></div>
<script>
drawJoinEditor("joinEditor",tables,tableArr,document.getElementById("rel").innerHTML,<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) %>);
</script>
<form action="CompileViewTemplate.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="theRelations"><input type="hidden" name="isOuterJoin">
<input type="submit" value="编译">
</form>
</body></html>
