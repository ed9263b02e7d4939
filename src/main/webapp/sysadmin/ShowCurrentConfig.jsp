<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.net.URLEncoder,net.sylaria.common.ConnectionManager,net.sylaria.util.Configuration,net.sylaria.util.StringTools" %><%
Configuration conf = (Configuration) request.getAttribute("conf");
ArrayList list = (ArrayList) request.getAttribute("list");
String fileName = request.getParameter("fileName");
if (StringTools.isBlankStr(fileName)) fileName = Configuration.CONFIG_FILE;
int connType = conf.getConnectionType();
%>
<html><head><title>系统配置</title></head>
<body>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= request.getAttribute("message") %></p><% } %>
<form name="frm_Config" method="post" action="SaveConfig.pfm">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<table>
<tr><td>配置文件</td><td><%= StringTools.toHtmlElementValue(fileName) %> <a href="TestDataBaseConnection.pfm?f=<%= URLEncoder.encode(fileName, "UTF-8") %>">测试数据库连接</a></td></tr>
<tr><td>配置名称</td><td><input type="text" name="configName" value="<%= StringTools.toHtmlElementValue(conf.getName()) %>"></td></tr>
<tr><td>备份后缀</td><td><input type="text" name="saveExt" value="<%= StringTools.toHtmlElementValue(conf.getSaveExt()) %>"></td></tr>
<tr><td>移动模板</td><td><input type="checkbox" name="mobile" value="true"<%= conf.isMobile() ? " checked" : "" %>></td></tr>
<tr><td>保存编码</td><td><input type="text" name="saveEncoding" value="<%= StringTools.toHtmlElementValue(conf.getSaveEncoding()) %>"></td></tr>
<tr><td>页面编码</td><td><input type="text" name="contentEncoding" value="<%= StringTools.toHtmlElementValue(conf.getContentEncoding()) %>"></td></tr>
<tr><td>调试</td><td><input type="checkbox" name="debug" value="true"<%= conf.isDebug() ? " checked" : "" %>></td></tr>
<tr><td>机构名称</td><td><input type="text" name="organizeName" value="<%= StringTools.toHtmlElementValue(conf.getRootOrganizeName()) %>"></td></tr>
<tr><td>通用代码位置</td><td><input type="text" name="codePath" value="<%= StringTools.toHtmlElementValue(conf.getCodePath()) %>"></td></tr>
<tr><td>Web服务器</td><td><select name="webServer"><option value="tomcat"<%= ConnectionManager.WEB_SERVER_TOMCAT.equals(conf.getWebServer()) ? " selected" : "" %>>tomcat</option><option value="weblogic"<%= ConnectionManager.WEB_SERVER_WEBLOGIC.equals(conf.getWebServer()) ? " selected" : "" %>>weblogic</option></select></td></tr>
<tr><td>上载最大字节数</td><td><input type="text" name="contentLength" value="<%= conf.getContentLength() %>"></td></tr>
<tr><td>应用子目录</td><td><input type="text" name="appSubDir" value="<%= StringTools.toHtmlElementValue(conf.getAppUrl()) %>"></td></tr>
<tr><td>时间格式</td><td><input type="text" name="dateFormat" value="<%= StringTools.toHtmlElementValue(conf.getDateFormat()) %>"></td></tr>
<tr><td>数据绑定</td><td><input type="checkbox" name="bindingMode" value="true"<%= conf.isDataBind() ? " checked" : "" %>></td></tr>
<tr><td>权限接口类</td><td><input type="text" name="permissionClass" value="<%= StringTools.toHtmlElementValue(conf.getPermissionClass()) %>"></td></tr>
<tr><td>数据库类型</td><td><select name="dataBase_Type"><% String[] types = {"mysql", "oracle", "sqlserver"}; for (int i = 0; i < types.length; i++) { %><option value="<%= types[i] %>"<%= types[i].equals(conf.getDb_Type()) ? " selected" : "" %>><%= types[i] %></option><% } %></select>
 版本<input type="text" name="dbVersion" value="<%= conf.getDbVersion() > 0 ? String.valueOf(conf.getDbVersion()) : "" %>"></td></tr>
<tr><td>连接方式</td><td><select name="connection_Type"><option value="1"<%= connType == 1 ? " selected" : "" %>>JNDI连接池</option><option value="2"<%= connType == 2 ? " selected" : "" %>>JDBC驱动</option><option value="4"<%= (connType & 4) != 0 ? " selected" : "" %>>外部连接类</option></select>
 <input type="checkbox" name="_dbpool" value="true"<%= connType == 5 ? " checked" : "" %>>连接池</td></tr>
<tr><td>JNDI名称</td><td><input type="text" name="jndi" value="<%= StringTools.toHtmlElementValue(conf.getJndi()) %>"></td></tr>
<tr><td>驱动程序</td><td><input type="text" name="dataBase_Driver" value="<%= StringTools.toHtmlElementValue(conf.getDb_Driver()) %>"></td></tr>
<tr><td>数据库URL</td><td><input type="text" name="dataBase_Url" size="80" value="<%= StringTools.toHtmlElementValue(conf.getDB_Url()) %>"></td></tr>
<tr><td>用户</td><td><input type="text" name="dataBase_User" value="<%= StringTools.toHtmlElementValue(conf.getDb_User()) %>"></td></tr>
<tr><td>密码</td><td><input type="password" name="dataBase_Password" value="********"></td></tr>
<tr><td>语言</td><td><select name="language"><option value="zh_cn">中文</option><option value="en"<%= "en".equals(conf.getLanguage()) ? " selected" : "" %>>English</option></select></td></tr>
</table>
<input type="submit" value="保存"> <input type="button" value="另存为" onclick="this.form.action='SaveConfigAs.pfm';this.form.submit()">
</form>
<table border="1" id="config_list">
<tr><th>配置名称</th><th>文件</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { String[] item = (String[]) list.get(i); String f = URLEncoder.encode(item[1], "UTF-8"); %>
<tr><td><%= StringTools.toHtmlElementValue(item[0]) %></td><td><a href="ShowSpecifyConfig.pfm?fileName=<%= f %>"><%= StringTools.toHtmlElementValue(item[1]) %></a></td><td><% if (!Configuration.CONFIG_FILE.equals(item[1])) { %><a href="RefreshConfig.pfm?fileName=<%= f %>">启用</a><% } %></td></tr>
<% } %>
</table>
</body></html>
