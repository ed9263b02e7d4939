<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<% User u = (User) request.getAttribute("userInfo"); %>
<html><head><title>用户信息</title></head>
<body>
<h3>用户信息</h3>
<table border="1" cellspacing="0">
<tr><td>用户ID</td><td><%= u.getUserid() %></td></tr>
<tr><td>登录名</td><td><%= StringTools.toHtmlElementValue(u.getLoginid()) %></td></tr>
<tr><td>姓名</td><td><%= StringTools.toHtmlElementValue(u.getName()) %></td></tr>
<tr><td>性别</td><td><%= u.getSex() == 1 ? "女" : "男" %></td></tr>
<tr><td>所在组织</td><td><%= StringTools.toHtmlElementValue(u.getOrganizeFullName()) %></td></tr>
<tr><td>用户类型</td><td><%= u.getUserType() %></td></tr>
<tr><td>状态</td><td><%= u.getState() == 0 ? "禁用" : "正常" %></td></tr>
<tr><td>终止日期</td><td><%= StringTools.toHtmlElementValue(u.getExpireDate()) %></td></tr>
<tr><td>电子邮箱</td><td><%= StringTools.toHtmlElementValue(u.getEmail()) %></td></tr>
<tr><td>联系方式</td><td><%= StringTools.toHtmlElementValue(u.getContact()) %></td></tr>
<tr><td>办公电话</td><td><%= StringTools.toHtmlElementValue(u.getOfficePhone()) %></td></tr>
<tr><td>移动电话</td><td><%= StringTools.toHtmlElementValue(u.getMobile()) %></td></tr>
<tr><td>管理权限位</td><td><%= u.getAdminRightBit() %></td></tr>
<tr><td>管理范围</td><td><%= StringTools.toHtmlElementValue(u.getAdminRange()) %></td></tr>
<tr><td>创建者</td><td><%= StringTools.toHtmlElementValue(u.getCreator()) %></td></tr>
<tr><td>创建时间</td><td><%= StringTools.toHtmlElementValue(u.getCreateTime()) %></td></tr>
<tr><td>最后登录时间</td><td><%= StringTools.toHtmlElementValue(u.getLastlogintime()) %></td></tr>
<tr><td>描述</td><td><%= StringTools.toHtmlElementValue(u.getDescription()) %></td></tr>
</table>
<a href="javascript:history.back()">返回</a>
</body></html>
