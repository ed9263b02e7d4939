<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?fieldalias=alias.field&querystring=alias.key=value : the BLOB field of a record (content type and name from field_ext)
TemplateEngine.getInstance().showBinaryContent(application, request, response);
%>
