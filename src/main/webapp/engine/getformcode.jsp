<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" import="net.gartania.engine.TemplateEngine" %><%
// ?tid=&cid= : the code items of the code-edit component cid of template tid as "code,name" lines (sinc/formcode.js)
out.print(TemplateEngine.getInstance().getComponentCode(request));
%>
