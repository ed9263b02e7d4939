<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%
PageObjectBean pob=(PageObjectBean)request.getAttribute("html");
HtmlUnit[] units=(HtmlUnit[])pob.getListObject();
String type=StringTools.ifNull(request.getParameter("type"));
String classId=StringTools.ifNull(request.getParameter("classId"));
String fileName=StringTools.ifNull((String)request.getAttribute("fileName"));
String classes=HtmlUnit.createJsArray(type);
%>
<html><head><title>导入HTML单元</title>
<script>
function goPage(n){location.href="ListImpHtmlUnitItem.pfm?type=<%= type %>&classId=<%= StringTools.toHtmlElementValue(classId) %>&fileName="
  +encodeURIComponent(document.forms["imp"].fileName.value)+"&pageNumber="+n;}
function doImport(){
  var ids=[],boxes=document.getElementsByName("sel");
  for(var i=0;i<boxes.length;i++)if(boxes[i].checked)ids.push(boxes[i].value);
  if(ids.length==0){alert("请选择要导入的HTML单元");return false;}
  document.forms["imp"].id.value=ids.join(",");return true;
}
</script></head>
<body>
<h3>导入<%= HtmlUnit.getHtmlUnitTypeName(type) %>（来源：<%= StringTools.toHtmlElementValue(fileName) %>）</h3>
<form name="imp" action="ImportHtmlUnit.pfm" method="post" onsubmit="return doImport()">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<input type="hidden" name="id">
<table border="1" cellspacing="0">
<tr><th></th><th>编号</th><th>名称</th><th>状态</th><th>说明</th></tr>
<% for(int i=0;units!=null&&i<units.length;i++){ HtmlUnit u=units[i]; %>
<tr><td><input type="checkbox" name="sel" value="<%= u.getId() %>"></td><td><%= u.getId() %></td>
<td><%= StringTools.toHtmlElementValue(u.getUnitName()) %></td><td><%= u.getState()==1?"已编译":"未编译" %></td>
<td><%= StringTools.toHtmlElementValue(u.getDescription()) %></td></tr>
<% } %>
</table>
<p><%= pob.getFirstPageHtml("首页","goPage(#ID)") %> <%= pob.getPreviousPageHtml("上一页","goPage(#ID)") %>
<%= pob.getNextPageHtml("下一页","goPage(#ID)") %> <%= pob.getLastPageHtml("末页","goPage(#ID)") %>
第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页 共<%= pob.getTotalRecordCount() %>条</p>
导入到分类 <select name="classId" id="classId"></select>
<label><input type="checkbox" name="importMethod" value="1">保留原编号（先删除本库中相同编号的单元）</label>
<input type="submit" value="导入">
</form>
<p><a href="SelectImpHtmlUnitClass.pfm?type=<%= type %>&fileName=<%= java.net.URLEncoder.encode(fileName,"UTF-8") %>">返回</a></p>
<script>
var rows=<%= StringTools.isBlankStr(classes)?"null":classes %>,depthOf={},s=document.getElementById("classId");
for(var i=0;rows&&i<rows.length;i++){var parentDepth=depthOf[String(rows[i][1])],depth=parentDepth==null?0:parentDepth+1;depthOf[String(rows[i][0])]=depth;
  s.options.add(new Option(new Array(depth+1).join("　")+rows[i][2],rows[i][0]));}
</script>
</body></html>
