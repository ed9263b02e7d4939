<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%
String type=StringTools.ifNull(request.getParameter("type"));
String fileName=StringTools.ifNull((String)request.getAttribute("fileName"));
%>
<html><head><title>导入HTML单元</title></head>
<body>
<h3>导入<%= HtmlUnit.getHtmlUnitTypeName(type) %>：选择来源数据库（<%= StringTools.toHtmlElementValue(fileName) %>）中的分类</h3>
<div id="classTree"></div>
<script>
var rows=<%= StringTools.isBlankStr((String)request.getAttribute("orgTree"))?"null":request.getAttribute("orgTree") %>,depthOf={},h="";
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  h+=new Array(depth+1).join("　")+"<a href=\"ListImpHtmlUnitItem.pfm?type=<%= type %>&classId="+rows[i][0]+"&fileName="+encodeURIComponent("<%= fileName.replace("\\","\\\\").replace("\"","\\\"") %>")+"\">"+rows[i][2]+"</a><br>";}
document.getElementById("classTree").innerHTML=h||"（没有分类）";
</script>
<p><a href="ListHtmlUnit.pfm?type=<%= type %>&classId=<%= type %>">返回</a></p>
</body></html>
