<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.Operator" %>
<% Operator op=(Operator)session.getAttribute("user_Info"); %>
<html><head><title>系统管理</title></head>
<body>
<h3>系统管理</h3>
<p>当前用户：<%= op==null?"":op.getUserName() %>（<%= op==null?"":op.getUserId() %>）　<a href="Logout.pfm">退出</a></p>
<ul>
  <li><a href="UserManager.pfm">用户管理</a></li>
  <li><a href="ResourceRightTypeManage.pfm">资源权限类型</a></li>
  <li><a href="GrantResourceRight.pfm">资源授权</a></li>
  <li><a href="ListTable.pfm">业务表定义</a></li>
  <li><a href="templatedefine/ListHtmlUnit.pfm?type=1&classId=1">HTML 单元</a></li>
  <li><a href="templatedefine/ListResFileMain.pfm">资源文件</a></li>
  <li><a href="ShowCurrentConfig.pfm">系统配置</a></li>
</ul>
</body></html>
