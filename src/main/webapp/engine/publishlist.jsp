<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,java.util.Enumeration,net.gartania.engine.*,net.gartania.engine.node.context.QueryListContext,net.sylaria.util.StringTools" %><%
// The query form of a template with an issue component posts here (temp_Id, its condition controls, currentPage).
ListResult lr = null;
try {
  lr = DataEngine.getInstance().doPublishList(application, request, response);
} catch (Exception ex) {
  request.setAttribute("message", ex.getMessage());
%><jsp:forward page="message.jsp"/><%
  return;
}
QueryListContext lc = (QueryListContext) request.getAttribute("list_context");
ListObject lo = lc.getListObject();
%>
<html><head><title>发布列表</title></head>
<body>
<table border="1" id="list_result">
<tr><% for (int c = 0; c < lo.length(); c++) { %><th><%= StringTools.ifNull(lo.get(c).getListItemName()) %></th><% } %></tr>
<% for (int r = 0; r < lr.length(); r++) { ListObjectBean row = lr.get(r); %>
<tr><% for (int c = 0; c < row.length(); c++) {
  ListFieldBean cell = row.get(c);
  ListField f = lo.get(c);
  String url = f.getUrl();
  if (!StringTools.isBlankStr(url)) {
    StringBuffer href = new StringBuffer(url);
    for (int k = 0; k < f.length(); k++) {
      href.append(href.indexOf("?") == -1 ? "?" : "&").append(f.get(k).getListParamName()).append("=")
          .append(URLEncoder.encode(StringTools.ifNull(cell.getLinkValue(k)), "UTF-8"));
    }
%><td><a href="<%= href %>"<%= StringTools.isBlankStr(f.getLinkTarget()) ? "" : " target=\"" + f.getLinkTarget() + "\"" %>><%= cell.getListFieldValue() %></a></td><%
  } else {
%><td><%= cell.getListFieldValue() %></td><%
  }
} %></tr>
<% } %>
</table>
<form name="frm_Page" method="post" action="<%= request.getRequestURI().substring(request.getRequestURI().lastIndexOf('/') + 1) %>">
<% for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
  String name = (String) e.nextElement();
  if (name.equals("currentPage")) continue;
  String[] values = request.getParameterValues(name);
  for (int i = 0; i < values.length; i++) { %><input type="hidden" name="<%= StringTools.toHtmlElementValue(name) %>" value="<%= StringTools.toHtmlElementValue(values[i]) %>">
<% } } %>
<input type="hidden" name="currentPage" value="<%= lr.getCurrentPage() %>">
共<%= lr.getTotalRecord() %>条 第<%= lr.getCurrentPage() %>/<%= lr.getTotalPage() %>页
<% if (lr.getCurrentPage() > 1) { %><a href="javascript:document.frm_Page.currentPage.value=1;document.frm_Page.submit()">首页</a> <a href="javascript:document.frm_Page.currentPage.value=<%= lr.getCurrentPage() - 1 %>;document.frm_Page.submit()">上一页</a><% } %>
<% if (lr.getCurrentPage() < lr.getTotalPage()) { %><a href="javascript:document.frm_Page.currentPage.value=<%= lr.getCurrentPage() + 1 %>;document.frm_Page.submit()">下一页</a> <a href="javascript:document.frm_Page.currentPage.value=<%= lr.getTotalPage() %>;document.frm_Page.submit()">末页</a><% } %>
</form>
</body></html>
