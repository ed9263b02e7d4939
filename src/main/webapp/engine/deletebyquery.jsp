<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine" %>
<%
// temp_Id, fieldalias (optional alias.field), querystring (alias.key=value joined by @@); forwards to message.jsp
DataEngine.getInstance().deleteByQuery(application, request, response);
%>
