<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择业务表字段</title>
<script>
<%= session.getAttribute("tableArray")==null?"var tables = new Array(0);":session.getAttribute("tableArray") %>
// 字段项："中文名(((字段名)))[*主键|+必填],字段Id,[*],代码项,类型"
function showFields(){
  var s=document.getElementById("tableSel"),list=document.getElementById("fieldList");
  list.options.length=0;
  if(s.selectedIndex<0)return;
  var items=tables[s.options[s.selectedIndex].text]||[];
  for(var i=0;i<items.length;i++){
    var head=items[i].split(",")[0];
    list.options[list.options.length]=new Option(head.replace("(((","(").replace(")))",")"),items[i]);
  }
}
// 把选中的字段交给打开本页的窗口(或上层页面)的 selectFields(表, 字段项数组)
function doSelect(){
  var s=document.getElementById("tableSel"),list=document.getElementById("fieldList"),items=[];
  for(var i=0;i<list.options.length;i++)if(list.options[i].selected)items.push(list.options[i].value);
  if(items.length==0){alert("请选择字段");return;}
  var target=window.opener||(window.parent!=window?window.parent:null),table=s.options[s.selectedIndex].text;
  window.returnValue=items;
  if(target&&target.selectFields)target.selectFields(table,items);
  if(window.opener)window.close();
}
</script></head>
<body onload="showFields()">
<h3>选择业务表字段（单选）</h3>
<select id="tableSel" onchange="showFields()"><%= session.getAttribute("tableMap")==null?"":session.getAttribute("tableMap") %></select><br>
<select id="fieldList" size="12"></select><br>
<input type="button" value="确定" onclick="doSelect()">
</body></html>
