<%@ page contentType="text/html; charset=UTF-8" %>
<% Object tempId=request.getAttribute("temp_Id"); %>
<html><head><title>编译编辑模板</title>
<script>
// 从两个关联框架读取关联关系后提交
function doSubmit(f){
  var viewFrame=frames["viewFrame"],addFrame=frames["addFrame"];
  f.theRelations.value=viewFrame.getRelations();
  f.theAddRelations.value=addFrame.getRelations();
  f.isOuterJoin.value=viewFrame.isOuterJoin()?"true":"false";
  return true;
}
</script></head>
<body>
<h3>编译编辑模板[ID:<%= tempId %>]：定义数据表关联</h3>
<iframe name="viewFrame" src="ShowForEditInterface.pfm?temp_Id=<%= tempId %>" width="800" height="220"></iframe><br>
<iframe name="addFrame" src="ShowForAddInterface.pfm?temp_Id=<%= tempId %>" width="800" height="220"></iframe>
<form action="CompileEditTemplate.pfm" method="post" onsubmit="return doSubmit(this)">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="theRelations"><input type="hidden" name="theAddRelations"><input type="hidden" name="isOuterJoin">
<input type="submit" value="编译">
</form>
</body></html>
