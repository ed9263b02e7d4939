<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine,net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %>
<%
// Posted (multipart) by the attachment component's form frm_Attachment_<name> into its hidden frame:
// upFileURLdefine, clallwin, componentName, remainCount and the files. The list goes back to the calling window.
UpLoadResult ur = TemplateEngine.getInstance().uploadFile(application, request, response);
%>
<html><head><title>上载文件</title></head>
<body>
<% if (ur == null) { %>
<p id="message" code="-1">没有上载的文件</p>
<% } else { %>
<p id="message" code="<%= ur.getCode() %>"><%= StringTools.toHtmlString(StringTools.ifNull(ur.getMessage())) %></p>
<script language="javascript">
var callWin = window["<%= StringTools.toJavaScript(StringTools.ifNull(ur.getCallWindow())) %>"] || parent;
var fileList = "<%= StringTools.ifNull(ur.getFileList()).replace("\"", "\\\"").replace("<", "\\x3c") %>";
if (<%= ur.getCode() %> == 0 && fileList != "" && typeof(callWin.addUploadFile) == "function")
    callWin.addUploadFile("<%= StringTools.toJavaScript(StringTools.ifNull(ur.getComponentName())) %>", fileList);
else
    alert(document.getElementById("message").innerText);
</script>
<% } %>
</body></html>
