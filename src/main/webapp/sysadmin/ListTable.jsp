<%@ page contentType="text/html; charset=UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<%
PageObjectBean pob=(PageObjectBean)request.getAttribute("tableList");
TableDefine[] tables=pob==null?null:(TableDefine[])pob.getListObject();
%>
<html><head><title>业务表定义</title>
<script>
// 对话框：页面内的iframe，对话框页面用 top.DIALOG_WIN._caller / top.DIALOG_WIN.close()
if(!top.DIALOG_WIN||top.DIALOG_WIN._listTable){
  top.DIALOG_WIN={_caller:null,_listTable:true,
    open:function(url,caller){this._caller=caller;var f=document.getElementById("dialogFrame");f.style.display="";f.src=url;},
    close:function(){var f=document.getElementById("dialogFrame");f.style.display="none";f.src="about:blank";}};
}
function goPage(n){var f=document.forms["searchForm"];f.pageNumber.value=n;f.submit();}
function refresh(){document.forms["searchForm"].submit();}
function openDialog(url){top.DIALOG_WIN.open(url,window);}
function delTable(id,oldName){if(confirm("删除业务表定义及已生成的数据库表？"))openDialog("DeleteTable.pfm?tableId="+id+"&oldTableName="+encodeURIComponent(oldName));}
</script></head>
<body>
<h3>业务表定义</h3>
<form name="searchForm" action="ListTable.pfm" method="post">
  别名<input name="alias" value="<%= StringTools.toHtmlElementValue(request.getParameter("alias")) %>">
  中文名<input name="cnName" value="<%= StringTools.toHtmlElementValue(request.getParameter("cnName")) %>">
  英文名<input name="enName" value="<%= StringTools.toHtmlElementValue(request.getParameter("enName")) %>">
  <input type="hidden" name="pageNumber" value="<%= pob==null?1:pob.getCurrentPage() %>">
  <input type="submit" value="查询" onclick="this.form.pageNumber.value=1">
</form>
<p>
  <button onclick="openDialog('ShowAddTable.pfm')">新增业务表</button>
  <a href="RefreshDefineInSession.pfm">刷新表定义</a>
  <form action="ListImpTable.pfm" method="post" style="display:inline">导入表定义，配置文件(WEB-INF下)<input name="fileName" value="formengine_other.xml"><input type="submit" value="列出"></form>
</p>
<table border="1">
<tr><th>序号</th><th>英文名</th><th>中文名</th><th>别名</th><th>类型</th><th>说明</th><th>数据库表</th><th>操作</th></tr>
<% for(int i=0;tables!=null&&i<tables.length;i++){ TableDefine t=tables[i]; %>
<tr><td><%= pob.getSequence(i+1) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getEglName()) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getCnnName()) %></td>
  <td><%= StringTools.toHtmlElementValue(t.getAlias()) %></td>
  <td><%= t.getTabType()==0?"普通表":"自定义表" %></td>
  <td><%= StringTools.toHtmlElementValue(t.getDescrible()) %></td>
  <td><%= t.isExistTable()?"已生成":"未生成" %></td>
  <td><a href="#" onclick="openDialog('GetModTable.pfm?tableId=<%= t.getId() %>');return false;">修改</a>
    <a href="#" onclick="delTable(<%= t.getId() %>,'<%= StringTools.toHtmlElementValue(t.getOldTableName()) %>');return false;">删除</a>
    <a href="ListTableField.pfm?tableId=<%= t.getId() %>">字段</a></td></tr>
<% } %>
</table>
<% if(pob!=null){ %>
<p>共<%= pob.getTotalRecordCount() %>条 第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页
  <%= pob.getFirstPageHtml("首页","goPage(#ID)") %> <%= pob.getPreviousPageHtml("上一页","goPage(#ID)") %>
  <%= pob.getNextPageHtml("下一页","goPage(#ID)") %> <%= pob.getLastPageHtml("末页","goPage(#ID)") %></p>
<% } %>
<iframe id="dialogFrame" style="display:none" width="600" height="300"></iframe>
</body></html>
