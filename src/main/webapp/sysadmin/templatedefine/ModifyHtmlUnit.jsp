<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<% HtmlUnit u=(HtmlUnit)request.getAttribute("html"); String classes=HtmlUnit.createJsArray(""+u.getType()); %>
<html><head><title>HTML单元</title></head>
<body>
<h3><%= HtmlUnit.getHtmlUnitTypeName(""+u.getType()) %>（编号<%= u.getId() %>，<%= u.getState()==1?"已编译":"未编译" %>）</h3>
<form name="unit" action="ModifyHtmlUnit.pfm" method="post">
<input type="hidden" name="id" value="<%= u.getId() %>"><input type="hidden" name="type" value="<%= u.getType() %>">
名称 <input name="unitName" size="40" value="<%= StringTools.toHtmlElementValue(u.getUnitName()) %>"><br>
分类 <select name="classId" id="classId"></select><br>
说明 <input name="description" size="60" value="<%= StringTools.toHtmlElementValue(u.getDescription()) %>"><br>
内容<br><textarea name="unitContent" rows="14" cols="90"><%= u.getContent() %></textarea><br>
<input type="submit" value="保存">
<% if(u.getType()<=3){ %>
<input type="button" value="编译（已保存的内容）" onclick="document.forms['compile'].submit()">
<% }else{ %>
<input type="button" value="检查并编译" onclick="var f=document.forms['compile'];f.unitContent.value=document.forms['unit'].unitContent.value;f.submit()">
<% } %>
<input type="button" value="关闭" onclick="if(top.DIALOG_WIN)top.DIALOG_WIN.close();">
</form>
<form name="compile" action="<%= u.getType()<=3?"CompileHtmlUnit.pfm":"CompileItemHtmlUnit.pfm" %>" method="post" target="result">
<input type="hidden" name="id" value="<%= u.getId() %>"><input type="hidden" name="unitContent">
</form>
<iframe name="result" style="width:100%;height:80px"></iframe>
<script>
var rows=<%= StringTools.isBlankStr(classes)?"null":classes %>,depthOf={},s=document.getElementById("classId");
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  var o=new Option(new Array(depth+1).join("　")+rows[i][2],rows[i][0]);if(rows[i][0]==<%= u.getClassId() %>)o.selected=true;s.options.add(o);}
</script>
</body></html>
