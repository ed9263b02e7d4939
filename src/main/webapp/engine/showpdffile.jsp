<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?temp_Id=&querystring= : the PDF form template/<temp_Id>.pdf beside this page, filled with the record
TemplateEngine.getInstance().showPdfFile(application, request, response);
%>
