<%@ page contentType="text/html; charset=UTF-8" import="net.zalrovia.templatedefine.eo.TemplateData,net.zalrovia.templatedefine.eo.ControlCustomerParser,net.zalrovia.eo.SystemFunction,net.sylaria.util.StringTools" %>
<%
TemplateData td=(TemplateData)request.getAttribute("templateDefine");
SystemFunction[] funs=(SystemFunction[])request.getAttribute("permitFunction");
if(td==null){
%><html><body><p id="message">模板不存在</p></body></html><%
  return;
}
int tempId=td.getTemp_Id();
ControlCustomerParser ccp=new ControlCustomerParser(td.getTemplateType());
String classId=StringTools.ifNull(request.getParameter("classId"));
%>
<html><head><title>模板定制[<%= tempId %>]</title>
<script>
var tempId=<%= tempId %>;
// 页面内容编辑时被屏蔽的标记(form、link、脚本、只读等)在保存前恢复
function restoreMarkup(s){
  var lt="<"+"%",gt="%"+">";
  return s.replace(/<!--%/g,lt).replace(/%-->/g,gt)
    .replace(/t_visibility:hidden/g,"visibility:hidden").replace(/t_display:none/g,"display:none")
    .replace(/ t_disabled="true"/g," disabled").replace(/ t_readonly="true"/g," readonly")
    .replace(/<tr rp="1"><td>(<button[\s\S]*?<\/button>)<\/td><\/tr>/gi,"$1")
    .replace(/<!--\/form-->/g,"</form>").replace(/<!--form([\s\S]*?)-->/g,"<form$1>")
    .replace(/<!--link ([\s\S]*?)-->/g,"<link $1>")
    .replace(/\{script_lt\}/g,lt+"=").replace(/\{script_lg\}/g,gt).replace(/\{quot\}/g,"\"");
}
function saveContent(f){
  f.templateContent.value=restoreMarkup(f.templateContent.value);
  return true;
}
// 字段定义(GetTemplateFieldDefine.pfm的XML)转为保存格式：[add]、[update]、[delete]三段，每行17项
function loadFields(){
  var req=new XMLHttpRequest();
  req.open("GET","GetTemplateFieldDefine.pfm?temp_Id="+tempId+"&r="+Math.random(),true);
  req.onload=function(){
    var doc=new DOMParser().parseFromString(req.responseText,"text/xml");
    var els=doc.getElementsByTagName("Element"),lines=[],perms=[];
    var names=["id","fieldAlias","disChinaName","fieldId","formCtrlName","formCtrlType","operator","displayStyle","useMethod","assisAlias","isMustInput","isparameter","example","add_FieldAlias","add_Field_Id","isCodeItem","fieldVerify"];
    for(var i=0;i<els.length;i++){
      var v=[];
      for(var j=0;j<names.length;j++){var n=els[i].getElementsByTagName(names[j])[0];v.push(n?n.textContent:"");}
      lines.push(v.join(","));
      var p=els[i].getElementsByTagName("permission")[0];
      if(p&&p.textContent!="")perms.push(v[4]+" "+p.textContent);
    }
    document.defineForm.fieldDefine.value="[add]\r\n[update]\r\n"+lines.join("\r\n")+(lines.length?"\r\n":"")+"[delete]\r\n";
    document.contentForm.permission.value=perms.join("\r\n");
  };
  req.send();
}
// 部件面板(ControlCustomerParser)点击：加入一个部件定义块
function setControl(id,name){
  var f=document.defineForm.componentValues;
  f.value=(f.value==""||f.value=="NONE"?"":f.value+"\r\n\r\n")+"["+name+"]\r\n"+id+"\r\n元素名\r\n{}";
}
// 已定制部件(getComponentInitScript)
function Component(){}
var c_Item={items:[],add:function(c){this.items.push(c);}};
<%= ccp.getComponentInitScript(td.getComponentData()) %>
// 保存页面内容后由结果页调用
function refreshTempFile(url){document.getElementById("tempFile").innerHTML=url;}
// 部件SQL(CompileComponentSQL.pfm、GetComponentRelationSQL.pfm)的结果
function setSql(s){document.sqlForm.sql.value=s;document.getElementById("sqlError").innerHTML="";}
function setError(s){document.getElementById("sqlError").innerHTML=s;}
// 辅助窗口选择的值
function setAssisValue(v){document.getElementById("assisValue").value=v;}
function openWin(url){window.open(url,"_blank","width=760,height=560,resizable=yes,scrollbars=yes");return false;}
</script></head>
<body onload="loadFields()">
<h3>模板定制 [ID:<%= tempId %>，类型:<%= td.getTemplateType() %>]</h3>
<p>
<a href="#" onclick="return openWin('GetTemplateFieldForSort.pfm?temp_Id=<%= tempId %>')">字段排序</a> |
<a href="#" onclick="return openWin('SelectTemplateField.pfm?temp_Id=<%= tempId %>')">选择字段</a> |
<a href="#" onclick="return openWin('GenerateSystem.pfm?temp_Id=<%= tempId %>')">编译生成</a> |
<a href="#" onclick="return openWin('TemplatePreview.pfm?temp_Id=<%= tempId %>')">预览</a> |
<a href="RemoveTemplateDefine.pfm?temp_Id=<%= tempId %>&classId=<%= StringTools.toHtmlElementValue(classId) %>" onclick="return confirm('移除模板定制？')">移除定制</a>
</p>
<% if(funs!=null&&funs.length>0){ %><p>可用功能：<% for(int i=0;i<funs.length;i++){ %><%= StringTools.toHtmlElementValue(funs[i].getName()) %> <% } %></p><% } %>

<h4>页面内容</h4>
<form name="contentForm" action="SaveTemplateContent.pfm" method="post" target="result" onsubmit="return saveContent(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<textarea name="templateContent" rows="20" cols="120"><%= td.getFileContent().replaceAll("&(?!lt;|gt;)","&amp;") %></textarea><br>
字段权限(每行"控件名 1{[读]}2{[写]}")：<br>
<textarea name="permission" rows="3" cols="120"></textarea><br>
<label><input type="checkbox" name="refresh" value="1">刷新临时文件</label> <span id="tempFile"></span>
<input type="submit" value="保存页面内容">
</form>

<h4>字段及部件</h4>
<form name="defineForm" action="SaveTemplateDefine.pfm" method="post" target="result">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
字段(每行：Id,字段,中文名,字段Id,控件名,控件类型,运算符,显示样式,使用方式,辅助录入,必输,参数,示例,新增字段,新增字段Id,代码项,校验)：<br>
<textarea name="fieldDefine" rows="8" cols="120"></textarea><br>
部件(块间空行；[名称]、类型、页面元素、属性；NONE 清除)：<br>
<textarea name="componentValues" rows="6" cols="120"><%= StringTools.toHtmlElementValue(StringTools.ifNull(td.getComponentData())) %></textarea><br>
<input type="submit" value="保存字段及部件">
</form>
<table border="1"><tr><th>部件(<%= ccp.getComponentCount() %>)</th></tr><%= ccp.getControlInterface() %></table>

<h4>查询列表</h4>
<form action="SetTemplateQueryList.pfm" method="post" target="result">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
查询列表ID：<input type="text" name="list_Id"> <input type="submit" value="设置">
</form>

<h4>部件SQL</h4>
<form name="sqlForm" action="CompileComponentSQL.pfm" method="post" target="sqlFrame">
查询列表ID：<input type="text" name="listId"> 查询条件：<input type="text" name="queryField">
<label><input type="checkbox" name="isIncludeCode" value="true">包含代码</label><br>
原SQL：<input type="text" name="oldSql" size="100"><br>
<input type="submit" value="生成SQL"><br>
<textarea name="sql" rows="3" cols="120"></textarea> <span id="sqlError" style="color:red"></span>
</form>
<iframe name="sqlFrame" width="800" height="160"></iframe>

<h4>辅助</h4>
<a href="#" onclick="return openWin('AssisSelectTable.pfm')">选择表</a> |
<a href="#" onclick="return openWin('AssisSelectField.pfm')">选择字段</a> |
<a href="#" onclick="return openWin('AssisSelectTemplate.pfm')">选择模板</a> |
<a href="#" onclick="return openWin('AssisSelectResMain.pfm')">选择资源文件</a> |
<a href="#" onclick="return openWin('AssisSelectItem.pfm')">选择资源</a> |
<a href="#" onclick="return openWin('AssisFormatTemplateField.pfm?fieldDataType='+document.getElementById('fieldDataType').value)">字段格式</a>
<select id="fieldDataType"><option value="2">字符</option><option value="8">日期</option><option value="256">小数</option></select><br>
查询列表ID：<input type="text" id="assisListId" size="6">
<a href="#" onclick="return openWin('AssisFormatListField.pfm?listId='+document.getElementById('assisListId').value)">列表字段格式</a> |
<a href="#" onclick="return openWin('AssisDataItemsList.pfm?listId='+document.getElementById('assisListId').value)">列表字段</a> |
<a href="#" onclick="return openWin('AssisDataUnfItemsList.pfm?listId='+document.getElementById('assisListId').value)">不定长列表字段</a> |
<a href="#" onclick="return openWin('UnfixTableFieldList.pfm?listId='+document.getElementById('assisListId').value+'&sequenceId='+document.getElementById('assisSeqId').value)">不定长数据字段</a>
(顺序字段ID：<input type="text" id="assisSeqId" size="4">)<br>
选择结果：<input type="text" id="assisValue" size="80">

<h4>结果</h4>
<iframe name="result" width="800" height="120"></iframe>
</body></html>
