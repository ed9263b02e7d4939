<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?fn= : a temp file <AppUrl>/temp/_<fn>, shown once and then deleted (PicTextManager)
TemplateEngine.getInstance().showFileContent(application, request, response);
%>
