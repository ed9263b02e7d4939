<%@ page contentType="text/javascript; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine" %><%
// ?querystring=&fieldalias=&imageid= : sets the src of the image element imageid
out.print(DataEngine.getInstance().getImageJs(application, request, response));
%>
