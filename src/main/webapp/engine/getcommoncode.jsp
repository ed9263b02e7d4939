<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?id=[&code=] : the common code items as "code,name" lines
out.print(TemplateEngine.getCommonCode(request));
%>
