<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine,net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %>
<%
// Posted by the attachment component's hidden form frm_Del_<name>: upFileURLdefine, fileName, componentName, clallwin
UpLoadResult ur = DataEngine.getInstance().removeUploadFile(application, request, response);
%>
<html><head><title>删除上载文件</title></head>
<body>
<p id="message" code="<%= ur.getCode() %>"><%= StringTools.toHtmlString(StringTools.ifNull(ur.getMessage())) %></p>
</body></html>
