<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<%
PageObjectBean pob=(PageObjectBean)request.getAttribute("tableList");
TableDefine[] tables=pob==null?null:(TableDefine[])pob.getListObject();
String fileName=StringTools.toHtmlElementValue((String)request.getAttribute("fileName"));
%>
<html><head><title>导入业务表定义</title>
<script>
function goPage(n){var f=document.forms["searchForm"];f.pageNumber.value=n;f.submit();}
function doImport(){
  var f=document.forms["importForm"],boxes=document.getElementsByName("tableIds"),ids=[];
  for(var i=0;i<boxes.length;i++)if(boxes[i].checked)ids.push(boxes[i].value);
  if(ids.length==0){alert("请选择要导入的表");return false;}
  f.ids.value=ids.join(",");
  return true;
}
</script></head>
<body>
<h3>导入业务表定义（<%= fileName %>）</h3>
<form name="searchForm" action="ListImpTable.pfm" method="post">
  <input type="hidden" name="fileName" value="<%= fileName %>">
  别名<input name="alias" value="<%= StringTools.toHtmlElementValue(request.getParameter("alias")) %>">
  中文名<input name="cnName" value="<%= StringTools.toHtmlElementValue(request.getParameter("cnName")) %>">
  英文名<input name="enName" value="<%= StringTools.toHtmlElementValue(request.getParameter("enName")) %>">
  <input type="hidden" name="pageNumber" value="<%= pob==null?1:pob.getCurrentPage() %>">
  <input type="submit" value="查询" onclick="this.form.pageNumber.value=1">
</form>
<form name="importForm" action="ImportTableDefine.pfm" method="post" onsubmit="return doImport()">
<input type="hidden" name="fileName" value="<%= fileName %>">
<input type="hidden" name="ids">
<table border="1">
<tr><th></th><th>Id</th><th>英文名</th><th>中文名</th><th>别名</th><th>说明</th></tr>
<% for(int i=0;tables!=null&&i<tables.length;i++){ TableDefine t=tables[i]; %>
<tr><td><input type="checkbox" name="tableIds" value="<%= t.getId() %>"></td><td><%= t.getId() %></td>
  <td><%= StringTools.toHtmlElementValue(t.getEglName()) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getCnnName()) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getAlias()) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getDescrible()) %></td></tr>
<% } %>
</table>
<label><input type="checkbox" name="importMethod" value="1">保持原表Id（先删除本系统中相同Id的表定义）</label>
<input type="submit" value="导入">
</form>
<% if(pob!=null){ %>
<p>共<%= pob.getTotalRecordCount() %>条 第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页
  <%= pob.getFirstPageHtml("首页","goPage(#ID)") %> <%= pob.getPreviousPageHtml("上一页","goPage(#ID)") %>
  <%= pob.getNextPageHtml("下一页","goPage(#ID)") %> <%= pob.getLastPageHtml("末页","goPage(#ID)") %></p>
<% } %>
<p><a href="ListTable.pfm">返回业务表定义</a></p>
</body></html>
