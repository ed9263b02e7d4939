<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>选择资源文件</title><script src="../tree.js"></script>
<script>
var sysResource=<%= request.getAttribute("sysResource") %>;
var fileTree=<%= request.getAttribute("fileTree") %>;
function pick(v){if(window.opener&&window.opener.setAssisValue)window.opener.setAssisValue(v);window.close();}
// 目录路径为各级上级目录名用"/"连接
function dirPath(id){
  var names=[];
  while(id!="0"){
    for(var i=0;i<fileTree.length;i++)if(String(fileTree[i][0])==id){names.unshift(fileTree[i][2]);id=String(fileTree[i][1]);break;}
    if(i==fileTree.length)break;
  }
  return names.join("/");
}
function listDir(id){document.getElementById("fileFrame").src="AssisListResFile.pfm?selectedDir="+encodeURIComponent(dirPath(String(id)));return false;}
</script></head>
<body>
<h3>选择资源文件</h3>
<table><tr valign="top"><td>
<div id="resTree"></div>
<div id="dirTree"></div>
</td><td><iframe id="fileFrame" src="AssisListResFile.pfm?selectedDir=" width="480" height="400"></iframe></td></tr></table>
<script>
drawTree(sysResource,"resTree",function(r){return r[3]?'<a href="#" onclick="pick(sysUrl(\''+r[0]+'\'));return false;">'+esc(r[2])+'</a>':esc(r[2]);});
function sysUrl(id){for(var i=0;i<sysResource.length;i++)if(String(sysResource[i][0])==id)return sysResource[i][3];}
if(fileTree)drawTree(fileTree,"dirTree",function(r){return '<a href="#" onclick="return listDir(\''+r[0]+'\')">'+esc(r[2])+'</a>';});
else document.getElementById("dirTree").innerHTML="目录不存在";
</script>
</body></html>
