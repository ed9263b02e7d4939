<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择数据表</title><script src="../tree.js"></script>
<script>
<%= request.getAttribute("tableArray") %>;
// 返回所选表的别名给打开本窗口的页面
function pick(i){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(tab[i][2]);window.close();}
</script></head>
<body>
<h3>选择数据表</h3>
<table border="1" id="tables"><tr><th>业务名称</th><th>数据表</th><th>别名</th></tr></table>
<script>
var t=document.getElementById("tables");
for(var i=0;tab!=null&&i<tab.length;i++){
  var r=t.insertRow(-1);
  r.innerHTML='<td><a href="#" onclick="pick('+i+');return false;">'+esc(tab[i][0])+'</a></td><td>'+esc(tab[i][1])+'</td><td>'+esc(tab[i][2])+'</td>';
}
</script>
</body></html>
