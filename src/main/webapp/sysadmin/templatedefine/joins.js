// Join editor of the compile pages: tables [["alias","DbTableName","BusinessName"],...],
// fields tableArr["alias"] = [["FieldName","CnFieldName","FieldType"],...], the relations as
// <option value="a.x=b.y">…</option> and the outer-join flag. getRelations() gives the CRLF
// lines posted as theRelations/theAddRelations.
function drawJoinEditor(boxId, tables, fields, relationHtml, outer) {
  var opts = "";
  for (var i = 0; tables && i < tables.length; i++) {
    var f = fields[tables[i][0]] || [];
    for (var j = 0; j < f.length; j++)
      opts += '<option value="' + tables[i][0] + '.' + f[j][0] + '">' + esc(tables[i][2] + '.' + f[j][1]) + '</option>';
  }
  document.getElementById(boxId).innerHTML =
    '<select id="joinLeft">' + opts + '</select> = <select id="joinRight">' + opts + '</select> '
    + '<input type="button" value="加入" onclick="addJoin()"><br>'
    + '或条件：<input type="text" id="joinText" size="40"> <input type="button" value="加入" onclick="addJoinText()"><br>'
    + '<select id="joinList" size="6" style="min-width:400px">' + (relationHtml || "") + '</select> '
    + '<input type="button" value="删除" onclick="removeJoin()"><br>'
    + '<label><input type="checkbox" id="joinOuter"' + (outer ? " checked" : "") + '>外连接</label>';
}
function addJoinOption(v, text) {
  var o = document.createElement("option");
  o.value = v; o.text = text;
  document.getElementById("joinList").add(o);
}
function addJoin() {
  var l = document.getElementById("joinLeft"), r = document.getElementById("joinRight");
  if (l.selectedIndex < 0 || r.selectedIndex < 0 || l.value == r.value) return;
  addJoinOption(l.value + "=" + r.value, l.options[l.selectedIndex].text + "=" + r.options[r.selectedIndex].text);
}
function addJoinText() {
  var t = document.getElementById("joinText");
  if (t.value.indexOf("=") > 0) addJoinOption(t.value, t.value);
  t.value = "";
}
function removeJoin() {
  var s = document.getElementById("joinList");
  if (s.selectedIndex >= 0) s.remove(s.selectedIndex);
}
function getRelations() {
  var s = document.getElementById("joinList"), v = [];
  for (var i = 0; s && i < s.options.length; i++) v.push(s.options[i].value);
  return v.join("\r\n");
}
function isOuterJoin() {
  var c = document.getElementById("joinOuter");
  return c != null && c.checked;
}
