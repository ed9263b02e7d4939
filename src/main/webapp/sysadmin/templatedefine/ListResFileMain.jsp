<%@ page contentType="text/html; charset=UTF-8" %>
<% Object tree=request.getAttribute("fileTree"); %>
<html><head><title>资源文件</title>
<script>
function selectDir(path,id){
  var forms=["create","rename","remove"];
  for(var i=0;i<forms.length;i++){var f=document.forms[forms[i]];f.selectedDir.value=path;f.selectId.value=id;}
  document.getElementById("current").innerHTML=path==""?"（根目录）":path.replace(/&/g,"&amp;").replace(/</g,"&lt;");
  document.getElementById("files").src="ListResourceFile.pfm?selectedDir="+encodeURIComponent(path);
}
</script></head>
<body>
<h3>资源文件</h3>
<% if(request.getAttribute("message")!=null){ %><p><%= request.getAttribute("message") %></p><% } %>
<div id="dirTree"></div>
<script>
var rows=<%= tree==null?"null":tree.toString() %>,paths={},h="";
for(var i=0;rows&&i<rows.length;i++){
  var r=rows[i],p=paths[String(r[1])],path=p==null?"":(p==""?"":p+"/")+r[2],d=path==""?0:path.split("/").length;
  paths[String(r[0])]=path;
  h+=new Array(d+1).join("　")+"<a href=\"#\" onclick=\"selectDir(decodeURIComponent('"+encodeURIComponent(path).replace(/'/g,"%27")+"'),"+r[0]+");return false;\">"+r[2]+"</a><br>";
}
document.getElementById("dirTree").innerHTML=h;
</script>
<p>当前目录：<span id="current">（根目录）</span></p>
<form name="create" action="CreateDirectory.pfm" method="post">
<input type="hidden" name="selectedDir"><input type="hidden" name="selectId">
新建下级目录 <input name="subDir"> <input type="submit" value="创建">
</form>
<form name="rename" action="RenameDirectory.pfm" method="post">
<input type="hidden" name="selectedDir"><input type="hidden" name="selectId">
目录改名为 <input name="newSubDir"> <input type="submit" value="改名">
</form>
<form name="remove" action="DeleteDirectory.pfm" method="post" onsubmit="return confirm('删除当前目录及其中的所有文件？')">
<input type="hidden" name="selectedDir"><input type="hidden" name="selectId">
<input type="submit" value="删除当前目录">
</form>
<iframe id="files" name="files" src="ListResourceFile.pfm?selectedDir=" style="width:100%;height:420px"></iframe>
</body></html>
