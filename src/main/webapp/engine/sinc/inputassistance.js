// 文本框的代码辅助录入：获得焦点时setInputAssis、按键时getInputAssis(代码源元素Assias_<别名>, 文本框, 代码控件或null)。
// 代码源为元素src所指地址返回的"代码,名称"行（如getcommoncode.jsp?id=）；列表显示在页面的textInputAssistance层中，
// 选中后文本框为名称、代码控件为代码；输入的名称与某项相同时也写入其代码。
function setInputAssis(source, input, codeCtrl)
{
    if(source == null) return;
    if(source.items == null) source.items = getCodeItems(source.getAttribute("src"));
    input.onblur = function(){ setTimeout(function(){ showInputAssis(null); }, 300); };
    getInputAssis(source, input, codeCtrl);
}

// 地址返回的"代码,名称"行，为[代码, 名称]的数组（代码编辑部件的sinc/formcode.js也调用）
function getCodeItems(url)
{
    var items = [];
    var req = new XMLHttpRequest();
    req.open("GET", url, false);
    req.send(null);
    var lines = req.responseText.split(/\r?\n/);
    for(var i = 0; i < lines.length; i++)
    {
        var pos = lines[i].indexOf(",");
        if(pos > 0) items.push([lines[i].substring(0, pos), lines[i].substring(pos + 1)]);
    }
    return items;
}

function getInputAssis(source, input, codeCtrl)
{
    if(source == null || source.items == null) return;
    var text = input.value, found = [];
    if(codeCtrl != null) codeCtrl.value = "";
    for(var i = 0; i < source.items.length; i++)
    {
        var item = source.items[i];
        if(codeCtrl != null && item[1] == text) codeCtrl.value = item[0];
        if(text == "" || item[1].indexOf(text) != -1 || item[0].indexOf(text) == 0) found.push(item);
    }
    showInputAssis(found.length == 0 ? null : found, input, codeCtrl);
}

// 显示（items为null时隐藏）候选列表
function showInputAssis(items, input, codeCtrl)
{
    var div = document.getElementById("textInputAssistance");
    if(div == null) return;
    if(items == null)
    {
        div.style.display = "none";
        return;
    }
    div.innerHTML = "";
    for(var i = 0; i < items.length; i++)
    {
        var a = document.createElement("a");
        a.href = "#";
        a.appendChild(document.createTextNode(items[i][1]));
        a.onmousedown = (function(item){ return function()
        {
            input.value = item[1];
            if(codeCtrl != null) codeCtrl.value = item[0];
            div.style.display = "none";
            return false;
        }; })(items[i]);
        div.appendChild(a);
        div.appendChild(document.createElement("br"));
    }
    var r = input.getBoundingClientRect();
    div.style.left = (r.left + window.pageXOffset) + "px";
    div.style.top = (r.bottom + window.pageYOffset) + "px";
    div.style.display = "";
}
