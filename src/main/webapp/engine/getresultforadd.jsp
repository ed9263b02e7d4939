<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine" %><%
// ?temp_Id=&querystring= : the record of the add rule as <root><record>...</record></root>
out.print(DataEngine.getInstance().getResultForAdd(application, request, response));
%>
