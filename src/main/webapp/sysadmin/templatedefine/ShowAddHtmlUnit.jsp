<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%
String type=StringTools.ifNull(request.getParameter("type"));
String classId=StringTools.ifNull(request.getParameter("classId"));
String classes=HtmlUnit.createJsArray(type);
%>
<html><head><title>新增HTML单元</title></head>
<body>
<h3>新增<%= HtmlUnit.getHtmlUnitTypeName(type) %></h3>
<form action="AddHtmlUnit.pfm" method="post">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
名称 <input name="unitName" size="40"><br>
分类 <select name="classId" id="classId"></select><br>
说明 <input name="description" size="60"><br>
内容<br><textarea name="unitContent" rows="14" cols="90"></textarea><br>
<input type="submit" value="保存"> <input type="button" value="取消" onclick="if(top.DIALOG_WIN)top.DIALOG_WIN.close();">
</form>
<script>
var rows=<%= StringTools.isBlankStr(classes)?"null":classes %>,depthOf={},s=document.getElementById("classId");
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  var o=new Option(new Array(depth+1).join("　")+rows[i][2],rows[i][0]);if(String(rows[i][0])=="<%= StringTools.toHtmlElementValue(classId) %>")o.selected=true;s.options.add(o);}
</script>
</body></html>
