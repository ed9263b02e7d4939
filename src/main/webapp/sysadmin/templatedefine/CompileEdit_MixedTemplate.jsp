<%@ page contentType="text/html; charset=UTF-8" %>
<% Object tempId=request.getAttribute("temp_Id"); %>
<html><head><title>编译混合模板</title>
<script>
// 各表 ["业务名","表名","0|1"]，1为有字段的表
var tableInfo=<%= request.getAttribute("strTableInfo")==null||request.getAttribute("strTableInfo").toString().length()==0?"[]":request.getAttribute("strTableInfo") %>;
// 原有表操作定义写入各 t_表名 输入框
function initActions(obj){
<%= request.getAttribute("actionScript")==null?"":request.getAttribute("actionScript") %>
}
// 表操作提交为 "表名,操作" 各行
function doSubmit(f){
  var actions=[];
  for(var i=0;i<tableInfo.length;i++){
    var t=document.getElementById("t_"+tableInfo[i][1]);
    if(t.value!="")actions.push(t.value.indexOf(",")>0?t.value:tableInfo[i][1]+","+t.value);
  }
  f.tableActionValue.value=actions.join("\r\n");
  var addFrame=frames["addFrame"];
  f.theAddRelations.value=addFrame.getRelations();
  f.theRelations.value=f.theAddRelations.value;
  f.isOuterJoin.value=addFrame.isOuterJoin()?"true":"false";
  return true;
}
</script></head>
<body>
<h3>编译混合模板[ID:<%= tempId %>]</h3>
<table border="1" id="tables"><tr><th>数据表</th><th>表名</th><th>操作(表名,类型)</th></tr></table>
<script>
var t=document.getElementById("tables");
for(var i=0;i<tableInfo.length;i++){
  var r=t.insertRow(-1);
  r.insertCell(-1).innerText=tableInfo[i][0];
  r.insertCell(-1).innerText=tableInfo[i][1];
  r.insertCell(-1).innerHTML='<input type="text" id="t_'+tableInfo[i][1]+'">';
}
initActions(window);
</script>
<iframe name="addFrame" src="ShowForAddInterface.pfm?temp_Id=<%= tempId %>&isMixed=1" width="800" height="220"></iframe>
<form action="CompileEdit_MixedTemplate.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="theRelations"><input type="hidden" name="theAddRelations">
<input type="hidden" name="tableActionValue"><input type="hidden" name="isOuterJoin">
<input type="submit" value="编译">
</form>
</body></html>
