<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.DataEngine" %>
<%
// The edit/mixed forms post here (temp_Id, action_Type or action_<table>_user, the controls, multipart files);
// the engine saves the record and forwards to message.jsp (message, querystring, temp_Id).
DataEngine.getInstance().postData(application, request, response);
%>
