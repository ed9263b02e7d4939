<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.util.StringTools" %>
<% String resId = StringTools.toHtmlElementValue(request.getParameter("resId")); %>
<html><head><title>已授权组织</title><script src="tree.js"></script></head>
<body>
<div id="orgTree"></div>
<script>
// [id, parentId, name, granted, 0 = may be listed / -1 = not]
drawTree(<%= request.getAttribute("organize") %>, "orgTree", function (r) {
  var name = r[3] ? "<b>" + esc(r[2]) + "</b>" : esc(r[2]);
  if (r[4] == -1) return name;
  return '<a href="ListGrantedEntityByOrg.pfm?resId=<%= resId %>&orgId=' + r[0] + '" target="entityFrame">' + name + '</a>';
});
</script>
</body></html>
