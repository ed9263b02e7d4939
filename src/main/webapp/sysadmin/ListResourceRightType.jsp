<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%
ResourceRightType[] rrts = (ResourceRightType[]) request.getAttribute("rrts");
String resId = StringTools.toHtmlElementValue((String) request.getAttribute("resId"));
%>
<html><head><title>权限类型列表</title></head>
<body>
<p><a href="GetAddResourceRightType.pfm?resId=<%= resId %>">新增权限类型</a></p>
<form name="listForm" method="post" action="DelResourceRightType.pfm" onsubmit="return collect(this);">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="sequenceId" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>序号</th><th>权限名称</th><th>权限类别</th><th>权限位</th><th>操作</th></tr>
<% if (rrts != null) for (int i = 0; i < rrts.length; i++) { %>
<tr>
  <td><input type="checkbox" name="seq" value="<%= rrts[i].getSequenceId() %>"></td>
  <td><%= rrts[i].getSequenceId() %></td>
  <td><%= StringTools.toHtmlElementValue(rrts[i].getRightName()) %></td>
  <td><%= rrts[i].getRightClass() %></td>
  <td><%= rrts[i].getRightBit() %></td>
  <td><a href="GetModifyResourceRightType.pfm?resId=<%= resId %>&sequenceId=<%= rrts[i].getSequenceId() %>">修改</a></td>
</tr>
<% } %>
</table>
<% if (rrts == null) { %><p>该资源没有自定义权限类型</p><% } %>
<input type="submit" value="删除所选">
</form>
<script>
function collect(f) {
  var ids = [], boxes = document.getElementsByName("seq");
  for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) ids.push(boxes[i].value);
  if (ids.length == 0) { alert("请选择权限类型"); return false; }
  f.sequenceId.value = ids.join(",");
  return confirm("删除所选权限类型？");
}
</script>
</body></html>
