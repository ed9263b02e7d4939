<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择模板分类</title><script src="../tree.js"></script>
<script>
var classTree=<%= request.getAttribute("orgTree") %>;
var check="<%= request.getAttribute("check") %>";
function pick(id){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(id);window.close();}
</script></head>
<body>
<h3>选择模板分类</h3>
<div id="tree"></div>
<script>
drawTree(classTree,"tree",function(r){return r[1]==-1?esc(r[2]):'<a href="#" onclick="pick(\''+r[0]+'\');return false;">'+esc(r[2])+'</a>';});
</script>
</body></html>
