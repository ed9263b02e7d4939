<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%
FieldDefine[] fields=(FieldDefine[])request.getAttribute("fields");
String tableId=StringTools.toHtmlElementValue(String.valueOf(request.getAttribute("tableId")==null?request.getParameter("tableId"):request.getAttribute("tableId")));
Integer state=(Integer)request.getAttribute("state");
String tableName=StringTools.toHtmlElementValue((String)request.getAttribute("tableName"));
%>
<html><head><title>业务表字段</title>
<script>
// 字段对话框(下方iframe)完成后调用：a 新增 m 修改 d 删除 s 排序
function doRefresh(c){location.href="ListTableField.pfm?tableId=<%= tableId %>";}
function openFrame(url){document.getElementById("fieldFrame").src=url;}
function delField(id){if(confirm("删除该字段定义？"))openFrame("DeleteTableField.pfm?id="+id+"&tableId=<%= tableId %>");}
// 字段选择页(SelectTableFields)选中后调用：items 为 "中文名(((字段名)))标记,字段Id,..." 列表
function selectFields(tableText,items){
  var ids=[];
  for(var i=0;i<items.length;i++)ids.push(items[i].split(",")[1]);
  var f=document.forms["copyForm"];f.fieldIds.value=ids.join(",");f.submit();
}
</script></head>
<body>
<h3>业务表字段：<%= tableName %></h3>
<% if(request.getAttribute("message")!=null){ %><p><%= request.getAttribute("message") %></p><% } %>
<% if(state!=null&&state.intValue()==1){ %><p>字段定义已改变，尚未同步到数据库表，请修改表结构。</p><% } %>
<% if(state!=null&&state.intValue()==99){ %><p>自定义表</p><% } %>
<% if(state!=null&&state.intValue()==-1){ %><p>读取字段状态出错</p><% } %>
<p>
  <a href="#" onclick="openFrame('ShowAddTableField.pfm?tableId=<%= tableId %>');return false;">新增字段</a>
  <a href="#" onclick="openFrame('GetOrderTableField.pfm?tableId=<%= tableId %>');return false;">字段排序</a>
  <a href="#" onclick="openFrame('SelectTableFields.pfm');return false;">从其他表复制字段</a>
  <a href="BuildTable.pfm?tableId=<%= tableId %>" onclick="return confirm('生成数据库表将删除原有的表及数据，继续？')">生成数据库表</a>
  <a href="AddFieldToTable.pfm?tableId=<%= tableId %>">修改表结构(增加新字段)</a>
  <a href="SynFieldReference.pfm?tableId=<%= tableId %>">同步字段引用</a>
  <a href="ListTable.pfm">返回</a>
</p>
<form name="copyForm" action="CopyFieldToTable.pfm" method="post">
  <input type="hidden" name="tableId" value="<%= tableId %>">
  复制字段(字段Id,逗号分隔)<input name="fieldIds"><input type="submit" value="复制">
</form>
<table border="1">
<tr><th>字段名</th><th>中文名</th><th>类型</th><th>长度</th><th>可空</th><th>主键</th><th>代码</th><th>顺序</th><th>数据库表中</th><th>操作</th></tr>
<% for(int i=0;fields!=null&&i<fields.length;i++){ FieldDefine f=fields[i]; %>
<tr><td><%= StringTools.toHtmlElementValue(f.getEglFieldName()) %></td>
  <td><%= StringTools.toHtmlElementValue(f.getCnFieldName()) %></td>
  <td><%= StringTools.toHtmlElementValue(f.getFieldType()) %></td>
  <td><%= f.getFieldLength() %></td>
  <td><%= f.getIsMayNull()==1?"是":"否" %></td>
  <td><%= "1".equals(f.getIsSysField())?"是":"" %></td>
  <td><%= StringTools.toHtmlElementValue(f.getCodeItem()) %></td>
  <td><%= f.getDisplayOrder() %></td>
  <td><%= f.isInTable()?"":"<b>未生成</b>" %></td>
  <td><a href="#" onclick="openFrame('GetModTableField.pfm?id=<%= f.getId() %>&tableId=<%= tableId %>');return false;">修改</a>
    <a href="#" onclick="delField(<%= f.getId() %>);return false;">删除</a> Id:<%= f.getId() %></td></tr>
<% } %>
</table>
<iframe id="fieldFrame" name="fieldFrame" width="700" height="360"></iframe>
</body></html>
