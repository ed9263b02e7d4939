<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.eo.ListItem,net.gartania.call.eo.RightMappingBean,net.sylaria.util.StringTools" %>
<%
ListItem li=(ListItem)request.getAttribute("listItem");
String listId=StringTools.toHtmlElementValue((String)request.getAttribute("listId"));
String classId=StringTools.toHtmlElementValue((String)request.getAttribute("classId"));
String expression=(String)request.getAttribute("expression");   // 已转义为HTML文本
String lis=(String)request.getAttribute("lis");                 // 引用链接HTML，双引号已写作 \"
Integer fieldType=(Integer)request.getAttribute("fieldType");
RightMappingBean viewBean=(RightMappingBean)request.getAttribute("viewBean");
RightMappingBean linkBean=(RightMappingBean)request.getAttribute("linkBean");
boolean rightBind=net.sylaria.util.Tools.isEnableItemRightBind();
%>
<html><head><title>修改列表项</title>
<script>
function insertRef(text){
  var box=document.getElementById("scriptContent");
  if(box.selectionStart!=null){
    var s=box.selectionStart;box.value=box.value.substring(0,s)+text+box.value.substring(box.selectionEnd);
    box.selectionStart=box.selectionEnd=s+text.length;
  }else box.value+=text;
  box.focus();
}
// 引用列表项：显示值、单元格输出、链接地址、去掉HTML的文本
function doValue(a){insertRef("value("+a+")");}
function doField(a){insertRef("field("+a+")");}
function doUrl(a){insertRef("url("+a+")");}
function doTextValue(a){insertRef("tvalue("+a+")");}
window.onload=function(){document.getElementById("refs").innerHTML="<%= lis==null?"":lis %>";};
</script></head>
<body>
<h3>修改列表项</h3>
<form action="ModifyListItem.pfm" method="post">
<input type="hidden" name="listFieldId" value="<%= li.getListFieldId() %>">
<input type="hidden" name="listId" value="<%= listId %>"><input type="hidden" name="classId" value="<%= classId %>">
<table>
<tr><td>标题</td><td><input name="listItemName" value="<%= StringTools.toHtmlElementValue(li.getListItemName()) %>"></td></tr>
<tr><td>字段Id</td><td><input name="fieldId" value="<%= li.getFieldId() %>"><%= fieldType==null?"":"（字段类型代码 "+fieldType+"）" %></td></tr>
<tr><td>字段别名</td><td><input name="fieldAlias" value="<%= StringTools.toHtmlElementValue(li.getFieldAlias()) %>"></td></tr>
<tr><td>显示控件</td><td><input name="formControl" value="<%= li.getFormControl() %>"></td></tr>
<tr><td>不换行</td><td><select name="noWrap"><option value="0">否</option><option value="1"<%= li.getNoWrap()==1?" selected":"" %>>是</option></select></td></tr>
<tr><td>显示零值</td><td><select name="showZeroValue"><option value="0">否</option><option value="1"<%= li.getShowZeroValue()==1?" selected":"" %>>是</option></select></td></tr>
<tr><td>链接地址</td><td><input name="url" size="50" value="<%= StringTools.toHtmlElementValue(li.getUrl()) %>">（操作定制：&lt;%$del:表.字段=值;…%&gt;）</td></tr>
<tr><td>链接目标</td><td><input name="linkTarget" value="<%= StringTools.toHtmlElementValue(li.getLinkTarget()) %>"></td></tr>
<tr><td>查看角色</td><td><input name="roleId" value="<%= StringTools.toHtmlElementValue(li.getRoleId()) %>"></td></tr>
<tr><td>链接角色</td><td><input name="linkRoleId" value="<%= StringTools.toHtmlElementValue(li.getLinkRoleId()) %>"></td></tr>
<tr><td>统计方式</td><td><input name="statMethod" value="<%= li.getStatMethod() %>"></td></tr>
<tr><td>显示顺序</td><td><input name="displayOrder" value="<%= li.getDisplayOrder() %>"></td></tr>
<% if(rightBind){ String vk=viewBean==null?"":viewBean.getItemId()+","+viewBean.getRightBit(), lk=linkBean==null?"":linkBean.getItemId()+","+linkBean.getRightBit(); %>
<tr><td>查看权限绑定</td><td><input type="hidden" name="guidView" value="<%= viewBean==null?"":StringTools.toHtmlElementValue(viewBean.getGuid()) %>">
  <input type="hidden" name="oriViewKey" value="<%= StringTools.toHtmlElementValue(vk) %>">
  <input name="viewKey" value="<%= StringTools.toHtmlElementValue(vk) %>">（权限项,权限位）</td></tr>
<tr><td>链接权限绑定</td><td><input type="hidden" name="guidLink" value="<%= linkBean==null?"":StringTools.toHtmlElementValue(linkBean.getGuid()) %>">
  <input type="hidden" name="oriLinkKey" value="<%= StringTools.toHtmlElementValue(lk) %>">
  <input name="linkKey" value="<%= StringTools.toHtmlElementValue(lk) %>">（权限项,权限位）</td></tr>
<% } %>
</table>
<input type="submit" value="保存">
</form>
<h4>条件输出脚本</h4>
<div id="refs"></div>
<form action="SaveListFieldExpression.pfm" method="post">
<input type="hidden" name="listId" value="<%= listId %>"><input type="hidden" name="listFieldId" value="<%= li.getListFieldId() %>">
<textarea id="scriptContent" name="scriptContent" rows="10" cols="80"><%= expression==null?"":expression %></textarea><br>
<input type="submit" value="编译保存">
<a href="RemoveListFieldEspression.pfm?listId=<%= listId %>&listFieldId=<%= li.getListFieldId() %>&classId=<%= classId %>" onclick="return confirm('移除该列的脚本？')">移除脚本</a>
</form>
</body></html>
