// Draws the tree rows the console actions build ([id, parentId, name, ...], root parent -1)
// as nested lists. label(row) gives the HTML of one node.
function drawTree(rows, containerId, label) {
  var box = document.getElementById(containerId);
  if (!rows) { box.innerHTML = "（无）"; return; }
  var kids = {};
  for (var i = 0; i < rows.length; i++) {
    var p = String(rows[i][1]);
    (kids[p] = kids[p] || []).push(rows[i]);
  }
  var done = {};
  function branch(pid) {
    var list = kids[pid];
    if (!list) return "";
    var html = "<ul>";
    for (var j = 0; j < list.length; j++) {
      var id = String(list[j][0]);
      html += "<li>" + label(list[j]);
      if (!done[id]) { done[id] = true; html += branch(id); }
      html += "</li>";
    }
    return html + "</ul>";
  }
  box.innerHTML = branch("-1");
}

function esc(s) {
  return String(s).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
}

// The AdminRights text setEntityResourceRights.pfm saves: one Right per [type, identifier, rightbit, inheritRightBit].
function rightsXml(resId, list) {
  var xml = "<AdminRights>";
  for (var i = 0; i < list.length; i++) {
    xml += "<Right><resourceId>" + resId + "</resourceId><systemmark>smartcms</systemmark>"
      + "<entityidentifier>" + esc(list[i][1]) + "</entityidentifier><entitytype>" + list[i][0] + "</entitytype>"
      + "<rightbit>" + list[i][2] + "</rightbit><inheritRightBit>" + list[i][3] + "</inheritRightBit></Right>";
  }
  return xml + "</AdminRights>";
}
