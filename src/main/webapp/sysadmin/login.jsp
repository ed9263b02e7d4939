<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>系统登录</title></head>
<body>
<h3>系统登录</h3>
<form method="post" action="Login.pfm">
  登录名：<input type="text" name="loginId"><br>
  密码：<input type="password" name="password"><br>
  <input type="submit" value="登录">
</form>
</body></html>
