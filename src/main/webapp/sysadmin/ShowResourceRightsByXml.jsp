<%@ page trimDirectiveWhitespaces="true" import="net.sylaria.util.Configuration" %><%
response.setContentType("text/xml; charset=" + Configuration.getInstance().getSaveEncoding());
out.print(request.getAttribute("adminRight"));
%>
