<%@ page trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?temp_Id=&querystring= : a view template exported as PDF (font file from the template variable pdfFonts)
TemplateEngine.getInstance().createPdfByTemplate(request, response);
%>
