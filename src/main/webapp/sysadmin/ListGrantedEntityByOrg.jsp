<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>已授权实体</title><script src="tree.js"></script></head>
<body>
<div id="entityTree"></div>
<script>
// ["identifier", "parent", "name", type]: type 3 organisation, 1 user, 0 the root
drawTree(<%= request.getAttribute("entity") %>, "entityTree", function (r) {
  if (r[3] == 0) return esc(r[2]);
  var key = r[3] + ":" + r[0];
  var held = parent.describe ? parent.describe(key) : "";
  return '<label><input type="checkbox" name="entity" value="' + esc(key) + '">' + esc(r[2])
    + (r[3] == 3 ? "（组织）" : "（" + esc(r[0]) + "）") + '</label>' + (held ? " [" + esc(held) + "]" : "");
});
</script>
</body></html>
