// 代码编辑部件(CodeEditListComponent)辅助录入方式的代码列表：new Assistance(对象名, 选中时调用的函数名[, 宽, 高])，
// setBasePara("tid=模板Id&cid=部件名")，createMenu(存储字段的id)。点击存储字段时从getformcode.jsp取部件的"代码,名称"行，
// 列在字段下方，选中一项时调用 函数(名称, 代码)。代码行由sinc/inputassistance.js的getCodeItems读取(编辑、查询页面都载入该文件)。
function Assistance(objName, fnName, width, height)
{
    this.obj = objName;
    this.fn = fnName;
    this.width = width;
    this.height = height;
    this.para = "";
    this.items = null;
}

Assistance.prototype.setBasePara = function(para)
{
    this.para = para;
};

Assistance.prototype.createMenu = function(fieldId)
{
    var self = this, field = document.getElementById(fieldId);
    if (field == null) return;
    this.menu = document.createElement("div");
    this.menu.style.cssText = "position:absolute;display:none;overflow:auto;background:#FFFFFF;border:1px solid #000000";
    if (this.width != null) this.menu.style.width = this.width + "px";
    if (this.height != null) this.menu.style.height = this.height + "px";
    document.body.appendChild(this.menu);
    field.onclick = function(){ self.showMenu(field); };
    field.onblur = function(){ setTimeout(function(){ self.menu.style.display = "none"; }, 300); };
};

Assistance.prototype.showMenu = function(field)
{
    var self = this;
    if (this.items == null) this.items = getCodeItems("getformcode.jsp?" + this.para);
    this.menu.innerHTML = "";
    for (var i = 0; i < this.items.length; i++)
    {
        var a = document.createElement("a");
        a.href = "#";
        a.style.display = "block";
        a.appendChild(document.createTextNode(this.items[i][1]));
        a.onmousedown = (function(item){ return function()
        {
            self.menu.style.display = "none";
            window[self.fn](item[1], item[0]);
            return false;
        }; })(this.items[i]);
        this.menu.appendChild(a);
    }
    var r = field.getBoundingClientRect();
    this.menu.style.left = (r.left + window.pageXOffset) + "px";
    this.menu.style.top = (r.bottom + window.pageYOffset) + "px";
    this.menu.style.display = "";
};
