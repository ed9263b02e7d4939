<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<% String type=StringTools.ifNull(request.getParameter("type")); %>
<html><head><title>新增HTML单元分类</title></head>
<body>
<h3>新增<%= HtmlUnit.getHtmlUnitTypeName(type) %>分类</h3>
<form action="AddHtmlUnitClass.pfm" method="post">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
上级分类 <select name="parentId" id="parentId"></select><br>
名称 <input name="name" size="40"><br>
<input type="submit" value="保存"> <a href="ListHtmlUnit.pfm?type=<%= StringTools.toHtmlElementValue(type) %>&classId=<%= StringTools.toHtmlElementValue(type) %>">返回</a>
</form>
<script>
var rows=<%= StringTools.isBlankStr((String)request.getAttribute("orgTree"))?"null":request.getAttribute("orgTree") %>,depthOf={},s=document.getElementById("parentId");
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  s.options.add(new Option(new Array(depth+1).join("　")+rows[i][2],rows[i][0]));}
</script>
</body></html>
