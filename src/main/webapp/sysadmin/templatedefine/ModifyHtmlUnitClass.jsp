<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.HtmlUnitClass,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<% HtmlUnitClass huc=(HtmlUnitClass)request.getAttribute("huc"); %>
<html><head><title>修改HTML单元分类</title></head>
<body>
<h3>修改<%= HtmlUnit.getHtmlUnitTypeName(huc.getType()) %>分类</h3>
<form action="ModifyHtmlUnitClass.pfm" method="post">
<input type="hidden" name="id" value="<%= huc.getId() %>">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(huc.getType()) %>">
<input type="hidden" name="hierarchy" value="<%= StringTools.toHtmlElementValue(huc.getHierarchy()) %>">
上级分类 <select name="parentId" id="parentId"></select><br>
名称 <input name="name" size="40" value="<%= StringTools.toHtmlElementValue(huc.getName()) %>"><br>
<input type="submit" value="保存">
<a href="ListHtmlUnit.pfm?type=<%= StringTools.toHtmlElementValue(huc.getType()) %>&classId=<%= huc.getId() %>">返回</a>
</form>
<form action="DelHtmlUnitClass.pfm" method="post" onsubmit="return confirm('删除该分类及其下级分类？')">
<input type="hidden" name="id" value="<%= huc.getId() %>"><input type="submit" value="删除分类">
</form>
<script>
var rows=<%= StringTools.isBlankStr((String)request.getAttribute("orgTree"))?"null":request.getAttribute("orgTree") %>,depthOf={},s=document.getElementById("parentId");
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  var o=new Option(new Array(depth+1).join("　")+rows[i][2],rows[i][0]);if(rows[i][0]==<%= huc.getParentId() %>)o.selected=true;s.options.add(o);}
</script>
</body></html>
