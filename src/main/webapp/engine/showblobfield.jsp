<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?id=&tid=&seq=[&tab=<Base64 table name>] : one attachment row (AttachmentComponent's links)
TemplateEngine.getInstance().showBlobContent(application, request, response);
%>
