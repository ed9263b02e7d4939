<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?id=<Base64 owner, '+' sent as '|'> : the owner's personal signature image
TemplateEngine.showPictureSign(request, response);
%>
