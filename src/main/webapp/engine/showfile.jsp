<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?t=<save path id>&f=<Base64 file name, '+' sent as '|'> : an attached file by path (links built by EngineTools.urlEncoding)
TemplateEngine.getInstance().showBinaryContent(application, request, response);
%>
