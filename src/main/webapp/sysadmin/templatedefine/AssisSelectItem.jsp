<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择资源</title><script src="../tree.js"></script>
<script>
var resourceTree=<%= request.getAttribute("orgTree") %>;
function pick(id){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(id);window.close();}
</script></head>
<body>
<h3>选择资源</h3>
<div id="tree"></div>
<script>
drawTree(resourceTree,"tree",function(r){return r[1]==-1?esc(r[2]):'<a href="#" onclick="pick(\''+r[0]+'\');return false;">'+esc(r[2])+'</a>';});
</script>
</body></html>
