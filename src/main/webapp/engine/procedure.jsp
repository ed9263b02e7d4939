<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="java.sql.Connection,java.util.Enumeration,net.gartania.engine.*,net.gartania.engine.common.*,net.sylaria.common.RequestObject,net.sylaria.util.Configuration" %>
<%
// Posted by execute templates (access method r) and by the change password component (temp_Id, oldPassword,
// password, confirmPassword, url): each component of the template handles the post; the change password
// component forwards to url with the request attribute message itself.
request.setCharacterEncoding(Configuration.getInstance().getContentEncoding());
TemplateEngine engine = TemplateEngine.getInstance();
Template template = engine.getTemplate(request);
int state = engine.validTemplate(request, template);
String message = state == 0 ? "提交成功" : engine.getErrorMessage(state);
if (state == 0) {
    Connection conn = TemplateEngine.getConnection(template);
    try {
        I_TemplatePara para = Tools.getTemplatePara(template, true);
        TemplateContext ctx = new TemplateContext(request, response, application, para);
        ctx.setTemplate(template);
        ctx.setConn(conn);
        ctx.put("request", new RequestObject(request));
        para.setTemplateContext(ctx);
        for (Enumeration ids = template.getComponentIds(); ids.hasMoreElements() && !response.isCommitted();) {
            String name = (String) ids.nextElement();
            ComponentData cd = template.getComponent(name);
            if (cd == null || cd.getClassName() == null)
                continue;
            I_Component component = (I_Component) Class.forName(cd.getClassName()).newInstance();
            component.setTemplatePara(para, null);
            component.setName(name);
            component.setCnName(cd.getName());
            component.setConnection(conn);
            if (cd.getAttr() != null)
                component.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
            component.doPost(application, request, response);
        }
    } catch (Exception ex) {
        message = ex.getMessage();
    } finally {
        TemplateEngine.closeConnection(conn);
    }
}
if (!response.isCommitted()) {
    request.setAttribute("message", message);
    request.getRequestDispatcher("message.jsp").forward(request, response);
}
%>
