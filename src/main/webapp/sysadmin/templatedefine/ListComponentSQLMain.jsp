<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<html><head><title>部件SQL关联</title><script src="../tree.js"></script><script src="joins.js"></script>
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
<b>部件SQL：定义数据表关联</b>
<select id="rel" style="display:none"><%= request.getAttribute("relationHtml")==null?"":request.getAttribute("relationHtml") %></select>
<div id="joinEditor"></div>
<script>
drawJoinEditor("joinEditor",tables,tableArr,document.getElementById("rel").innerHTML,<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) %>);
</script>
<form action="GetComponentRelationSQL.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="listId" value="<%= StringTools.toHtmlElementValue((String)request.getAttribute("listId")) %>">
<input type="hidden" name="queryField" value="<%= StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("queryField"))) %>">
<input type="hidden" name="isIncludeCode" value="<%= StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("isIncludeCode"))) %>">
<input type="hidden" name="theRelations"><input type="hidden" name="isOuterJoin">
<input type="submit" value="生成SQL">
</form>
</body></html>
