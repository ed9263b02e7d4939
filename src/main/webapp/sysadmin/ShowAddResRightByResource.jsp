<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.EntityResourceRight,net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%
EntityResourceRight err = (EntityResourceRight) request.getAttribute("rightTypes");
ResourceRightType[] types = err.getRightTypes();
String resId = StringTools.toHtmlElementValue(request.getParameter("resId"));
%>
<html><head><title>添加授权实体</title><script src="tree.js"></script></head>
<body>
<h3>添加授权实体</h3>
<p>权限：<% for (int i = 0; i < types.length; i++) { %>
<label><input type="checkbox" name="right" value="<%= types[i].getRightBit() %>"><%= StringTools.toHtmlElementValue(types[i].getRightName()) %></label>
<% } %></p>
<table width="100%"><tr><td valign="top" width="40%">
<div id="orgTree"></div>
</td><td valign="top">
<iframe name="entityFrame" width="100%" height="400"></iframe>
</td></tr></table>
<form name="saveForm" method="post" action="setEntityResourceRights.pfm">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="action" value="1">
<input type="hidden" name="state" value="1">
<input type="hidden" name="adminRightDefine" value="">
<input type="button" value="保存" onclick="save(1)">
<input type="button" value="保存并完成" onclick="save(0)">
</form>
<script>
var resId = "<%= resId %>";
// organisations having users: [id, parentId, name, granted, 0 = may be listed / -1 = not]
drawTree(<%= request.getAttribute("orgList") %>, "orgTree", function (r) {
  if (r[4] == -1) return esc(r[2]);
  return '<a href="ListUnGrantedEntityByOrg.pfm?resId=' + resId + '&orgId=' + r[0] + '" target="entityFrame">' + esc(r[2]) + '</a>';
});
function save(state) {
  var bit = 0, list = [], i, boxes = document.getElementsByName("right");
  for (i = 0; i < boxes.length; i++) if (boxes[i].checked) bit |= parseInt(boxes[i].value, 10);
  if (bit == 0) { alert("请选择权限"); return; }
  boxes = entityFrame.document.getElementsByName("entity");
  for (i = 0; i < boxes.length; i++) {
    if (!boxes[i].checked) continue;
    var key = boxes[i].value, p = key.indexOf(":");
    list.push([key.substring(0, p), key.substring(p + 1), bit, 0]);
  }
  if (list.length == 0) { alert("请选择实体"); return; }
  var f = document.saveForm;
  f.state.value = state;
  f.adminRightDefine.value = rightsXml(resId, list);
  f.submit();
}
</script>
</body></html>
