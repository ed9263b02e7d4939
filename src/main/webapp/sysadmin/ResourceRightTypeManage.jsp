<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>资源权限类型</title><script src="tree.js"></script></head>
<body>
<h3>资源权限类型</h3>
<table width="100%"><tr><td valign="top" width="30%">
<div id="resTree"></div>
</td><td valign="top">
<iframe name="rightFrame" width="100%" height="500"></iframe>
</td></tr></table>
<script>
var check = "<%= request.getAttribute("check") == null ? "" : request.getAttribute("check") %>";
drawTree(<%= request.getAttribute("orgTree") %>, "resTree", function (r) {
  if (r[1] == -1) return esc(r[2]);
  var name = check.indexOf("," + r[0] + ",") >= 0 ? "<b>" + esc(r[2]) + "</b>" : esc(r[2]);
  return '<a href="ListRightType.pfm?resId=' + r[0] + '" target="rightFrame">' + name + '</a>';
});
</script>
</body></html>
