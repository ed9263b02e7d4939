<%@ page contentType="text/html; charset=UTF-8" %>
<% Object tempId=request.getAttribute("temp_Id"); %>
<html><head><title>编译框架模板</title>
<script>
// 框架地址 arrFrame[框架名]；按钮动作 arrButton[按钮名]，每项 ButtonSettingClass(动作,目标类型,目标)
var arrFrame={},arrButton={},arrFrameName=[],arrButtonName=[],tempButtonAttr=null;
function ButtonClass(){this.items=[];this.add=function(s){this.items.push(s);};}
function ButtonSettingClass(action,targetType,target){this.action=action;this.targetType=targetType;this.target=target;}
<%= request.getAttribute("defineScript")==null?"":request.getAttribute("defineScript") %>
function addRow(id,values){
  var r=document.getElementById(id).insertRow(-1);
  for(var i=0;i<values.length;i++)r.insertCell(-1).innerHTML='<input type="text" size="'+(id=="frames"&&i==1?60:16)+'">';
  for(var i=0;i<values.length;i++)r.cells[i].firstChild.value=values[i];
}
function initDefine(){
  for(var i=0;i<arrFrameName.length;i++)addRow("frames",[arrFrameName[i],arrFrame[arrFrameName[i]]||""]);
  for(var i=0;i<arrButtonName.length;i++){
    var items=arrButton[arrButtonName[i]].items;
    if(items.length==0)addRow("buttons",[arrButtonName[i],"","",""]);
    for(var j=0;j<items.length;j++)addRow("buttons",[arrButtonName[i],items[j].action,items[j].targetType,items[j].target]);
  }
  addRow("frames",["",""]);
  addRow("buttons",["","","",""]);
}
function values(r){var v=[];for(var i=0;i<r.cells.length;i++)v.push(r.cells[i].firstChild.value.replace(/^\s+|\s+$/g,""));return v;}
// 首行为分隔行，其后每块：分隔行、[frame,框架名]或[button,按钮名]、各值行
function doSubmit(f){
  var s="--FRAMEDEFINE--\r\n",blocks=[],buttons={},t=document.getElementById("frames");
  for(var i=1;i<t.rows.length;i++){var v=values(t.rows[i]);if(v[0]!="")blocks.push("[frame,"+v[0]+"]\r\n"+v[1]+"\r\n");}
  t=document.getElementById("buttons");
  for(var i=1;i<t.rows.length;i++){
    var v=values(t.rows[i]);
    if(v[0]=="")continue;
    if(buttons[v[0]]==null){buttons[v[0]]=blocks.length;blocks.push("[button,"+v[0]+"]\r\n");}
    if(v[1]!="")blocks[buttons[v[0]]]+='"'+v[1]+'","'+v[2]+'","'+v[3]+'"\r\n';
  }
  f.tableActionValue.value=blocks.length==0?"":s+blocks.join(s);
  return true;
}
</script></head>
<body onload="initDefine()">
<h3>编译框架模板[ID:<%= tempId %>]：<%= Boolean.TRUE.equals(request.getAttribute("isNewDefine"))?"定义":"修改" %>框架和按钮</h3>
<table border="1" id="frames"><tr><th>框架名</th><th>地址(加上本页的querystring参数)</th></tr></table>
<input type="button" value="增加框架" onclick="addRow('frames',['',''])">
<table border="1" id="buttons"><tr><th>按钮名</th><th>动作(save、delete、print；enabled、disabled)</th><th>目标类型(frame；button)</th><th>目标(框架名；按钮名)</th></tr></table>
<input type="button" value="增加按钮动作" onclick="addRow('buttons',['','','',''])">
<form action="CompileFrameTemplate.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="tableActionValue">
<input type="submit" value="编译">
</form>
</body></html>
