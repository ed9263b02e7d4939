<%@ page trimDirectiveWhitespaces="true" import="net.gartania.db.OfficeManager" %>
<%
// ?guid=.. a stored document; ?fileType=word|excel|ppt a blank one; ?f=name a file of the user template directory.
OfficeManager om = new OfficeManager();
if (request.getParameter("f") != null)
  om.loadTemplateFile(request, response);
else
  om.showFile(request, response);
%>
