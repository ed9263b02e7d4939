<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?temp_Id=&edittype=(0 add, 1 show/update)&querystring=alias.field=value[@@...] : the compiled template as a page;
// a missing template, a login needed or no right forwards to message.jsp
TemplateEngine.getInstance().showTemplate(application, request, response);
%>
