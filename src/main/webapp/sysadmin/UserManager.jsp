<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>用户管理</title><script src="tree.js"></script></head>
<body>
<h3>用户管理</h3>
<table width="100%"><tr><td valign="top" width="30%">
<div id="orgTree"></div>
<p><a href="#" onclick="userFrame.location='ShowAddUser.pfm?orgId='+currentOrg;return false;">新增用户</a></p>
<form method="post" action="SearchUser.pfm" target="userFrame" onsubmit="this.orgId.value=currentOrg;">
  <input type="hidden" name="orgId" value="0">
  姓名：<input type="text" name="userName"><br>
  登录名：<input type="text" name="loginId"><br>
  用户类型：<select name="userTypeValue"><option value="-1">全部</option><option value="1">管理员</option><option value="2">匿名用户</option></select><br>
  状态：<select name="userState"><option value="">全部</option><option value="1">正常</option><option value="0">禁用</option><option value="-1">已过期</option></select><br>
  <label><input type="checkbox" name="isAnonymouse" value="1">不含匿名用户</label><br>
  <input type="submit" value="查询">
</form>
</td><td valign="top">
<iframe name="userFrame" src="ListUser.pfm?orgId=0" width="100%" height="600"></iframe>
</td></tr></table>
<script>
var currentOrg = "0";
function showOrg(id) { currentOrg = id; userFrame.location = "ListUser.pfm?orgId=" + id; }
drawTree(<%= request.getAttribute("organize") %>, "orgTree", function (r) {
  return '<a href="#" onclick="showOrg(\'' + r[0] + '\');return false;">' + esc(r[2]) + '</a>';
});
</script>
</body></html>
