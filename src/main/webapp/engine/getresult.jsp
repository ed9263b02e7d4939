<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine" %><%
// ?temp_Id=&querystring= : the record of the update rule as <root><record>...</record></root>
out.print(DataEngine.getInstance().getResult(application, request, response));
%>
