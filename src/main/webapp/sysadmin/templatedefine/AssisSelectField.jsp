<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择字段</title><script src="../tree.js"></script>
<script>
<%= session.getAttribute("tableArray") %>
// tables["业务名(别名)"] 每项 "中文名(((字段名)))[*|+],字段Id,[*],代码项,类型"；*系统字段，+不能为空
function showFields(){
  var s=document.getElementById("table"),key=s.options[s.selectedIndex].text,list=tables[key]||[],h="";
  for(var i=0;i<list.length;i++){
    var p=list[i].split(","),m=/^(.*)\(\(\((.*)\)\)\)([*+]?)$/.exec(p[0]);
    h+='<li><a href="#" onclick="pick(\''+s.value+'.'+m[2]+'\',\''+p[1]+'\');return false;">'+esc(m[1])+'('+esc(m[2])+')</a>'+m[3]+'</li>';
  }
  document.getElementById("fields").innerHTML=h;
}
// 返回 "别名.字段名,字段Id"
function pick(alias,id){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(alias+","+id);window.close();}
</script></head>
<body onload="showFields()">
<h3>选择字段</h3>
数据表：<select id="table" onchange="showFields()"><%= session.getAttribute("tableMap") %></select>
<ul id="fields"></ul>
</body></html>
