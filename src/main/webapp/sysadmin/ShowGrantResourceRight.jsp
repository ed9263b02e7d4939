<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>资源授权</title><script src="tree.js"></script></head>
<body>
<h3>资源授权</h3>
<table width="100%"><tr><td valign="top" width="30%">
<b>资源</b><div id="resTree"></div>
<b>组织</b><div id="orgTree"></div>
</td><td valign="top">
<iframe name="grantFrame" width="100%" height="600"></iframe>
</td></tr></table>
<script>
var res = <%= request.getAttribute("resource") %>;
if (res) res.unshift([0, -1, "资源列表"]);
drawTree(res, "resTree", function (r) {
  if (r[1] == -1) return esc(r[2]);
  return '<a href="GrantResRightByResource.pfm?resId=' + r[0] + '" target="grantFrame">' + esc(r[2]) + '</a>';
});
drawTree(<%= request.getAttribute("organize") %>, "orgTree", function (r) { return esc(r[2]); });
</script>
</body></html>
