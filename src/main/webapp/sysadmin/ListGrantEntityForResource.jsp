<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.EntityResourceRight,net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%
EntityResourceRight err = (EntityResourceRight) request.getAttribute("rightTypes");
ResourceRightType[] types = err.getRightTypes();
String resId = StringTools.toHtmlElementValue(request.getParameter("resId"));
%>
<html><head><title>资源授权</title><script src="tree.js"></script></head>
<body>
<p>已授权的组织和用户。选中实体与权限后修改或移除；
<a href="#" onclick="window.open('ShowAddResRightByResource.pfm?resId=<%= resId %>','addRight');return false;">添加授权实体</a></p>
<p>权限：<% for (int i = 0; i < types.length; i++) { %>
<label><input type="checkbox" name="right" value="<%= types[i].getRightBit() %>"><%= StringTools.toHtmlElementValue(types[i].getRightName()) %></label>
<% } %></p>
<table width="100%"><tr><td valign="top" width="40%">
<iframe name="orgFrame" src="ListGrantedOrgByResource.pfm?resId=<%= resId %>" width="100%" height="400"></iframe>
</td><td valign="top">
<iframe name="entityFrame" width="100%" height="400"></iframe>
</td></tr></table>
<form name="saveForm" method="post" action="setEntityResourceRights.pfm">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="action" value="2">
<input type="hidden" name="state" value="0">
<input type="hidden" name="adminRightDefine" value="">
<input type="button" value="修改所选实体的权限" onclick="save(2)">
<input type="button" value="移除所选实体的权限" onclick="save(3)">
</form>
<script>
var resId = "<%= resId %>", mask = <%= err.getRightBit() %>, grants = {}, names = {};
<% for (int i = 0; i < types.length; i++) { %>names[<%= types[i].getRightBit() %>] = "<%= StringTools.toHtmlElementValue(types[i].getRightName()) %>";
<% } %>
// current grants, read from GetGrantResourceRightsDefine.pfm
var req = new XMLHttpRequest();
req.open("GET", "GetGrantResourceRightsDefine.pfm?resId=" + resId, false);
req.send(null);
var rights = req.responseXML ? req.responseXML.getElementsByTagName("Right") : [];
for (var i = 0; i < rights.length; i++) {
  var g = function (n) { return rights[i].getElementsByTagName(n)[0].textContent; };
  grants[g("entitytype") + ":" + g("entityidentifier")] = [parseInt(g("rightbit"), 10), parseInt(g("inheritRightBit"), 10)];
}
// names of the rights an entity holds, for the entity lists
function describe(key) {
  var g = grants[key], s = [];
  if (!g) return "";
  for (var b in names) if ((g[0] & b) == b) s.push(names[b]);
  return s.join("，");
}
function save(action) {
  var bit = 0, list = [], i, boxes = document.getElementsByName("right");
  for (i = 0; i < boxes.length; i++) if (boxes[i].checked) bit |= parseInt(boxes[i].value, 10);
  boxes = entityFrame.document.getElementsByName("entity");
  for (i = 0; i < boxes.length; i++) {
    if (!boxes[i].checked) continue;
    var key = boxes[i].value, p = key.indexOf(":"), old = grants[key] || [0, 0];
    var keep = old[0] & ~mask;
    list.push([key.substring(0, p), key.substring(p + 1), action == 3 ? keep : (keep | bit), action == 3 ? 0 : old[1]]);
  }
  if (list.length == 0) { alert("请选择实体"); return; }
  var f = document.saveForm;
  f.action.value = action;
  f.adminRightDefine.value = rightsXml(resId, list);
  f.submit();
}
</script>
</body></html>
