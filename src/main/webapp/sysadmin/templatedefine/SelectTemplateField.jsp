<%@ page contentType="text/html; charset=UTF-8" %>
<%
String[][] fields=(String[][])request.getAttribute("fields");
StringBuffer rows=new StringBuffer();
for(int i=0;fields!=null&&i<fields.length;i++){
  if(i>0)rows.append(",");
  rows.append("[\"").append(fields[i][0]).append("\",\"").append(fields[i][1].replace("\\","\\\\").replace("\"","\\\"").replace("<","\\x3c")).append("\"]");
}
%>
<html><head><title>选择模板字段</title><script src="../tree.js"></script>
<script>
var fields=[<%= rows %>];
function pick(i){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(fields[i][1]);window.close();}
</script></head>
<body>
<h3>选择模板字段</h3>
<ul id="fieldList"></ul>
<script>
var h="";
for(var i=0;i<fields.length;i++)h+='<li><a href="#" onclick="pick('+i+');return false;">'+esc(fields[i][1])+'</a></li>';
document.getElementById("fieldList").innerHTML=h||"<li>没有定义模板字段</li>";
</script>
</body></html>
