<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%
PageObjectBean pob=(PageObjectBean)request.getAttribute("html");
HtmlUnit[] units=(HtmlUnit[])pob.getListObject();
String type=StringTools.ifNull(request.getParameter("type"));
String classId=StringTools.ifNull(request.getParameter("classId"));
String classes=HtmlUnit.createJsArray(type);
%>
<html><head><title>HTML单元</title>
<script>
var removed=0;
function goPage(n){var f=document.forms["query"];f.pageNumber.value=n;f.submit();}
function refresh(){goPage(<%= pob.getCurrentPage() %>);}
function goLastPage(isAdd){var total=<%= pob.getTotalRecordCount() %>+(isAdd?1:-removed);goPage(Math.max(1,Math.ceil(total/<%= pob.getPageSize() %>)));}
function openDialog(url){
  var d=document.getElementById("dialog");
  d.src=url;d.style.display="block";
  top.DIALOG_WIN={_caller:window,close:function(){d.style.display="none";d.src="about:blank";}};
}
function deleteUnits(){
  var ids=[],boxes=document.getElementsByName("sel");
  for(var i=0;i<boxes.length;i++)if(boxes[i].checked)ids.push(boxes[i].value);
  if(ids.length==0||!confirm("删除选中的HTML单元？"))return;
  removed=ids.length;
  var f=document.forms["remove"];f.id.value=ids.join(",");f.submit();
}
function treeRows(rows){var info={},out=[];for(var i=0;rows&&i<rows.length;i++){var p=info[String(rows[i][1])],d=p?p.depth+1:0;info[String(rows[i][0])]={depth:d};out.push([rows[i],d]);}return out;}
</script></head>
<body>
<h3>HTML单元：<%= HtmlUnit.getHtmlUnitTypeName(type) %></h3>
<p><% for(int t=1;t<=5;t++){ %><a href="ListHtmlUnit.pfm?type=<%= t %>&classId=<%= t %>"><%= HtmlUnit.getHtmlUnitTypeName(""+t) %></a> <% } %></p>
<div id="classTree"></div>
<p><a href="GetAddHtmlUnitClass.pfm?type=<%= type %>">新增分类</a></p>
<script>
var rows=treeRows(<%= StringTools.isBlankStr(classes)?"null":classes %>),h="";
for(var i=0;i<rows.length;i++){var r=rows[i][0];
  h+=new Array(rows[i][1]+1).join("　")+"<a href=\"ListHtmlUnit.pfm?type=<%= type %>&classId="+r[0]+"\">"+r[2]+"</a>"
   +(rows[i][1]>0?" <a href=\"GetModHtmlUnitClass.pfm?type=<%= type %>&id="+r[0]+"\">修改</a>":"")+"<br>";}
document.getElementById("classTree").innerHTML=h;
</script>
<form name="query" action="ListHtmlUnit.pfm" method="get">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<input type="hidden" name="pageNumber" value="1">
编号 <input name="t1" size="6" value="<%= StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("t1"))) %>">
名称 <input name="t2" value="<%= StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("t2"))) %>">
<input type="submit" value="查询">
</form>
<table border="1" cellspacing="0">
<tr><th></th><th>编号</th><th>名称</th><th>状态</th><th>说明</th></tr>
<% for(int i=0;units!=null&&i<units.length;i++){ HtmlUnit u=units[i]; %>
<tr><td><input type="checkbox" name="sel" value="<%= u.getId() %>"></td><td><%= u.getId() %></td>
<td><a href="#" onclick="openDialog('ShowHtmlUnit.pfm?id=<%= u.getId() %>&type=<%= u.getType() %>');return false;"><%= StringTools.toHtmlElementValue(u.getUnitName()) %></a></td>
<td><%= u.getState()==1?"已编译":"未编译" %></td><td><%= StringTools.toHtmlElementValue(u.getDescription()) %></td></tr>
<% } %>
</table>
<p><%= pob.getFirstPageHtml("首页","goPage(#ID)") %> <%= pob.getPreviousPageHtml("上一页","goPage(#ID)") %>
<%= pob.getNextPageHtml("下一页","goPage(#ID)") %> <%= pob.getLastPageHtml("末页","goPage(#ID)") %>
第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页 共<%= pob.getTotalRecordCount() %>条</p>
<p><input type="button" value="新增" onclick="openDialog('ShowAddHtmlUnit.view?type=<%= type %>&classId=<%= StringTools.toHtmlElementValue(classId) %>')">
<input type="button" value="删除" onclick="deleteUnits()"></p>
<form name="remove" action="DeleteHtmlUnit.pfm" method="post" target="hiddenFrame">
<input type="hidden" name="id"><input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>"><input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
</form>
<form action="SelectImpHtmlUnitClass.pfm" method="get">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
从其他数据库导入，配置文件（WEB-INF下） <input name="fileName" value="formengine_other.xml"> <input type="submit" value="导入">
</form>
<iframe id="dialog" name="dialog" style="display:none;width:100%;height:460px"></iframe>
<iframe name="hiddenFrame" style="display:none"></iframe>
</body></html>
