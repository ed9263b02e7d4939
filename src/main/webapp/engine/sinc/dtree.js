// 目录树(代码编辑部件的目录树方式)：add(id, 父id, 节点HTML)加入节点，document.write(树)输出嵌套列表。
function dTree(objName, imgPath)
{
    this.obj = objName;
    this.nodes = [];
}

dTree.prototype.add = function(id, pid, html)
{
    this.nodes[this.nodes.length] = {id: id, pid: pid, html: html};
};

dTree.prototype.children = function(pid, depth)
{
    var s = "";
    for (var i = 0; depth < 100 && i < this.nodes.length; i++)
        if (this.nodes[i].pid == pid && this.nodes[i].id != pid)
            s += "<li>" + this.nodes[i].html + this.children(this.nodes[i].id, depth + 1) + "</li>";
    return s == "" ? "" : "<ul>" + s + "</ul>";
};

dTree.prototype.toString = function()
{
    return "<div class=\"dtree\">" + this.children(-1, 0) + "</div>";
};
