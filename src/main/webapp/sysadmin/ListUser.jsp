<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<%
PageObjectBean pob = (PageObjectBean) request.getAttribute("userList");
User[] users = pob == null ? null : (User[]) pob.getListObject();
String fields = (String) request.getAttribute("fields");
if (fields == null) fields = "";
Object orgAttr = request.getAttribute("orgId");
String orgId = orgAttr == null ? "0" : StringTools.toHtmlElementValue(orgAttr.toString());
int pageNumber = pob == null ? 1 : pob.getCurrentPage();
%>
<html><head><title>用户列表</title></head>
<body>
<form name="listForm" method="post" action="DeleteUser.pfm" onsubmit="return collect(this);">
<input type="hidden" name="id" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>登录名</th><th>姓名</th><th>所在组织</th><th>用户类型</th><th>状态</th><th>终止日期</th><th>操作</th></tr>
<% if (users != null) for (int i = 0; i < users.length; i++) { User u = users[i]; %>
<tr>
  <td><input type="checkbox" name="loginid" value="<%= StringTools.toHtmlElementValue(u.getLoginid()) %>"></td>
  <td><%= StringTools.toHtmlElementValue(u.getLoginid()) %></td>
  <td><%= StringTools.toHtmlElementValue(u.getName()) %></td>
  <td><%= StringTools.toHtmlElementValue(u.getOrganizeFullName()) %></td>
  <td><%= u.getUserType() == -1 ? "超级管理员" : ((u.getUserType() & 1) == 1 ? "管理员" : ((u.getUserType() & 2) == 2 ? "匿名用户" : "普通用户")) %></td>
  <td><%= u.getState() == 0 ? "禁用" : "正常" %></td>
  <td><%= StringTools.toHtmlElementValue(u.getExpireDate()) %></td>
  <td><a href="ShowUserInfo.pfm?id=<%= u.getUserid() %>">查看</a>
      <a href="#" onclick="modify(<%= u.getUserid() %>);return false;">修改</a>
      <a href="EmptyPassword.pfm?id=<%= u.getUserid() %>" onclick="return confirm('重置该用户的密码为000000？');">重置密码</a></td>
</tr>
<% } %>
</table>
<% if (users == null) { %><p>没有用户</p><% } %>
<input type="submit" value="删除所选用户">
</form>
<% if (pob != null) { %>
<form name="pageForm" method="post" action="<%= fields.length() > 0 ? "SearchUser.pfm" : "ListUser.pfm" %>">
<%= fields %>
<input type="hidden" name="orgId" value="<%= orgId %>">
第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页，共<%= pob.getTotalRecordCount() %>人
<% if (!pob.isFirstPage()) { %><a href="#" onclick="goPage(<%= pob.getCurrentPage() - 1 %>);return false;">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="#" onclick="goPage(<%= pob.getCurrentPage() + 1 %>);return false;">下一页</a><% } %>
转到<input type="text" name="pageNumber" size="3" value="<%= pob.getCurrentPage() %>"><input type="submit" value="GO">
</form>
<% } %>
<form name="modifyForm" method="post" action="ShowModifyUser.pfm">
<%= fields %>
<input type="hidden" name="id" value="">
<input type="hidden" name="orgId" value="<%= orgId %>">
<input type="hidden" name="pageNumber" value="<%= pageNumber %>">
</form>
<script>
function goPage(n) { document.pageForm.pageNumber.value = n; document.pageForm.submit(); }
function modify(id) { document.modifyForm.id.value = id; document.modifyForm.submit(); }
function collect(f) {
  var ids = [], boxes = document.getElementsByName("loginid");
  for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) ids.push(boxes[i].value);
  if (ids.length == 0) { alert("请选择用户"); return false; }
  f.id.value = ids.join(",");
  return confirm("删除所选用户？");
}
</script>
</body></html>
