<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.User,net.zalrovia.eo.SystemFunction,net.zalrovia.common.SystemData,net.sylaria.util.StringTools" %>
<%
User u = (User) request.getAttribute("userInfo");
if (u == null) u = new User();
String fields = (String) request.getAttribute("fields");
if (fields == null) fields = "";
String orgId = StringTools.ifNull(request.getParameter("orgId"));
String pageNumber = StringTools.ifNull(request.getParameter("pageNumber"));
String selOrg = request.getAttribute("userInfo") != null ? String.valueOf(u.getOrganizeid()) : orgId;
SystemFunction[] funs = SystemData.getSystemFunction();
%>
<html><head><title>新增用户</title><script src="tree.js"></script></head>
<body>
<h3>新增用户</h3>
<% if (request.getAttribute("message") != null) { %><p id="message" style="color:red"><%= request.getAttribute("message") %></p><% } %>
<form name="userForm" method="post" action="AddNewUser.pfm" onsubmit="return beforeSave(this);">
<input type="hidden" name="adminBit" value="0">
<input type="hidden" name="adminRange" value="">
登录名：<input type="text" name="loginId" value="<%= StringTools.toHtmlElementValue(u.getLoginid()) %>"><br>
密码：<input type="password" name="passWord">（为空时为000000）<br>
姓名：<input type="text" name="userName" value="<%= StringTools.toHtmlElementValue(u.getName()) %>"><br>
性别：<select name="sex"><option value="0">男</option><option value="1" <%= u.getSex() == 1 ? "selected" : "" %>>女</option></select><br>
用户类型：<select name="userTypeValue"><option value="0">普通用户</option><option value="1" <%= (u.getUserType() & 1) == 1 ? "selected" : "" %>>管理员</option><option value="2" <%= u.getUserType() == 2 ? "selected" : "" %>>匿名用户</option></select><br>
终止日期：<input type="text" name="expireDate" value="<%= StringTools.toHtmlElementValue(u.getExpireDate()) %>">（yyyy-MM-dd，为空时不过期）<br>
电子邮箱：<input type="text" name="mailAddress" value="<%= StringTools.toHtmlElementValue(u.getEmail()) %>"><br>
联系方式：<input type="text" name="contact" value="<%= StringTools.toHtmlElementValue(u.getContact()) %>"><br>
办公电话：<input type="text" name="officePhone" value="<%= StringTools.toHtmlElementValue(u.getOfficePhone()) %>"><br>
移动电话：<input type="text" name="mobilePhone" value="<%= StringTools.toHtmlElementValue(u.getMobile()) %>"><br>
描述：<input type="text" name="description" value="<%= StringTools.toHtmlElementValue(u.getDescription()) %>"><br>
所在组织：<div id="orgTree"></div>
管理权限（管理员）：<% for (int i = 0; i < funs.length; i++) { %>
<label><input type="checkbox" name="fun" value="<%= funs[i].getBitValue() %>" <%= (u.getAdminRightBit() & funs[i].getBitValue()) == funs[i].getBitValue() && u.getAdminRightBit() != 0 ? "checked" : "" %>><%= StringTools.toHtmlElementValue(funs[i].getName()) %></label>
<% } %><br>
管理范围（管理员）：<div id="rangeTree"></div>
<input type="submit" value="保存">
</form>
<form name="backForm" method="post" action="<%= fields.length() > 0 ? "SearchUser.pfm" : "ListUser.pfm" %>">
<%= fields %>
<input type="hidden" name="orgId" value="<%= StringTools.toHtmlElementValue(orgId) %>">
<input type="hidden" name="pageNumber" value="<%= StringTools.toHtmlElementValue(pageNumber) %>">
<input type="submit" value="返回列表">
</form>
<script>
var orgs = <%= request.getAttribute("organize") %>;
var selOrg = "<%= StringTools.toHtmlElementValue(selOrg) %>";
var range = ",<%= StringTools.toHtmlElementValue(u.getAdminRange()) %>,";
drawTree(orgs, "orgTree", function (r) {
  return '<label><input type="radio" name="orgId" value="' + r[0] + '"' + (String(r[0]) == selOrg ? " checked" : "") + '>' + esc(r[2]) + '</label>';
});
drawTree(orgs, "rangeTree", function (r) {
  if (r[1] == -1) return esc(r[2]);
  return '<label><input type="checkbox" name="range" value="' + r[0] + '"' + (range.indexOf("," + r[0] + ",") >= 0 ? " checked" : "") + '>' + esc(r[2]) + '</label>';
});
function beforeSave(f) {
  var bit = 0, ids = [], i, boxes = document.getElementsByName("fun");
  for (i = 0; i < boxes.length; i++) if (boxes[i].checked) bit += parseInt(boxes[i].value, 10);
  boxes = document.getElementsByName("range");
  for (i = 0; i < boxes.length; i++) if (boxes[i].checked) ids.push(boxes[i].value);
  f.adminBit.value = bit;
  f.adminRange.value = ids.join(",");
  if (f.loginId.value == "") { alert("请输入登录名"); return false; }
  var radios = document.getElementsByName("orgId"), picked = false;
  for (i = 0; i < radios.length; i++) if (radios[i].checked) picked = true;
  if (!picked) { alert("请选择所在组织"); return false; }
  return true;
}
</script>
</body></html>
