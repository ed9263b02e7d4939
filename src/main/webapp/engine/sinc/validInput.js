// 编辑、混合、查询表单的校验与提交函数：生成的validInput(mv_)、唯一性校验及保存/删除/查询按钮调用。
function confirmSubmit(form)
{
    if(typeof(validInput) == "function" && !validInput(form)) return;
    if(typeof(__changeElementValues) == "function") __changeElementValues();
    form.submit();
}

function confirmDelete(form)
{
    if(!confirm("确定要删除当前数据吗？")) return;
    form.action_Type.value = "2";
    form.submit();
}

// 框架模板(FrameTemplateParser)的按钮调用框架中编辑页面的validSave()/saveAction()、validDelete()/deleteAction()及
// initPrint()：保存、删除页面的编辑表单frm_Edit_<模板Id>，只有修改状态(action_Type为1)的记录可以删除。
function getEditForm()
{
    for(var i = 0; i < document.forms.length; i++)
    {
        if(document.forms[i].name.indexOf("frm_Edit_") == 0) return document.forms[i];
    }
    return null;
}

function validSave()
{
    var form = getEditForm();
    return form != null && (typeof(validInput) != "function" || validInput(form));
}

function saveAction()
{
    if(typeof(__changeElementValues) == "function") __changeElementValues();
    getEditForm().submit();
}

function validDelete()
{
    var form = getEditForm();
    if(form != null && form.action_Type != null && form.action_Type.value == "1") return true;
    alert("当前数据尚未保存，不能删除");
    return false;
}

function deleteAction()
{
    var form = getEditForm();
    form.action_Type.value = "2";
    form.submit();
}

// 模板中有_doPrint()时页面载入了sinc/pageprint.js，按其方式打印
function initPrint()
{
    if(typeof(_doPrint) == "function") _doPrint();
    else window.print();
}

function querySubmit(button)
{
    var form = button.form || document.forms["frm_Edit_" + button.id.substring("button_query_".length)];
    if(doQueryAction()) form.submit();
}

function doQueryAction()
{
    return typeof(validInput) != "function" || validInput();
}

function enabledButton(tempId)
{
    var button = document.getElementById("button_query_" + tempId);
    if(button != null) button.disabled = false;
}

// 必选：单选、复选框组至少选中一项
function isChecked(cnName, ctrl)
{
    if(ctrl == null) return true;
    var list = ctrl.length == null ? [ctrl] : ctrl;
    for(var i = 0; i < list.length; i++)
    {
        if(list[i].checked) return true;
    }
    alert(cnName + "必须选择");
    try{list[0].focus();}catch(e){;}
    return false;
}

// 必输：codeCtrl为代码项的代码控件（非代码项时即ctrl）
function isNotBlank(cnName, codeCtrl, ctrl)
{
    var c = codeCtrl != null ? codeCtrl : ctrl;
    if(c == null || c.value.replace(/^\s+|\s+$/g, "") != "") return true;
    alert(cnName + "不能为空");
    try{ctrl.focus();}catch(e){;}
    return false;
}

function limitStringLenth(cnName, codeCtrl, ctrl, maxLength)
{
    var c = codeCtrl != null ? codeCtrl : ctrl;
    if(c == null || c.value.length <= maxLength) return true;
    alert(cnName + "长度不能超过" + maxLength + "个字符");
    try{ctrl.focus();}catch(e){;}
    return false;
}

// isFloat为1时可带小数，intLength为整数部分的最大位数
function isNumber(cnName, codeCtrl, ctrl, isFloat, intLength)
{
    var c = codeCtrl != null ? codeCtrl : ctrl;
    if(c == null) return true;
    var v = c.value.replace(/^\s+|\s+$/g, "");
    if(v == "") return true;
    var message = null;
    if(isFloat == 1 ? !/^[-+]?(\d+(\.\d*)?|\.\d+)$/.test(v) : !/^[-+]?\d+$/.test(v))
        message = cnName + (isFloat == 1 ? "必须为数值" : "必须为整数");
    else if(v.replace(/^[-+]/, "").split(".")[0].replace(/^0+(?=\d)/, "").length > intLength)
        message = cnName + "整数部分不能超过" + intLength + "位";
    if(message == null) return true;
    alert(message);
    try{ctrl.focus();}catch(e){;}
    return false;
}

// 日期：yyyy-MM-dd[ HH:mm[:ss]]
function isDateFormat(cnName, codeCtrl, ctrl)
{
    var c = codeCtrl != null ? codeCtrl : ctrl;
    if(c == null) return true;
    var v = c.value.replace(/^\s+|\s+$/g, "");
    if(v == "") return true;
    var m = /^(\d{4})-(\d{1,2})-(\d{1,2})(\s+(\d{1,2}):(\d{1,2})(:(\d{1,2}))?)?$/.exec(v);
    if(m != null)
    {
        var d = new Date(m[1], m[2] - 1, m[3]);
        if(d.getFullYear() == m[1] && d.getMonth() == m[2] - 1 && d.getDate() == m[3]
            && (m[4] == null || (m[5] < 24 && m[6] < 60 && (m[8] == null || m[8] < 60)))) return true;
    }
    alert(cnName + "必须为日期格式(yyyy-MM-dd)");
    try{ctrl.focus();}catch(e){;}
    return false;
}

function getSelectValue(select)
{
    return select.selectedIndex < 0 ? "" : select.options[select.selectedIndex].value;
}

// 单选、复选框组选中项的值，多项以","分隔
function getRadioCheckedValue(ctrl)
{
    var list = ctrl.length == null ? [ctrl] : ctrl, values = [];
    for(var i = 0; i < list.length; i++)
    {
        if(list[i].checked) values.push(list[i].value);
    }
    return values.join(",");
}

// 当前事件的源控件（唯一性校验的失焦事件）
function __getEvent()
{
    var e = window.event;
    return e ? (e.srcElement || e.target) : null;
}

// 唯一性校验：uniquecheck.jsp在已存在相同值时返回提示
function uniquecheck(ctrl, tempId, fieldId, cnName)
{
    var req = new XMLHttpRequest();
    req.open("GET", "uniquecheck.jsp?tid=" + tempId + "&fid=" + fieldId + "&v=" + encodeURIComponent(ctrl.value), false);
    req.send(null);
    var message = req.responseText.replace(/^\s+|\s+$/g, "");
    if(message != "")
    {
        alert(cnName + message);
        try{ctrl.focus();}catch(e){;}
    }
}

// 数据绑定模式(configuration.xml的DataBind或模板的BindingMode为1)编译的编辑页面调用的函数。这些页面为以<xml src>数据岛
// 填充dataFld绑定元素的浏览器所写，现在的浏览器不做这种绑定：bindDataIslands是它的替代。
var __hiddenSubmitButtons = [];

// 页面解析时调用：绑定完成前隐藏默认的保存按钮，以免保存尚未填入记录的表单
function hideSubmitButton()
{
    var inputs = document.getElementsByTagName("input");
    for(var i = 0; i < inputs.length; i++)
    {
        if(inputs[i].id != "button" || String(inputs[i].getAttribute("onclick")).indexOf("confirmSubmit") == -1) continue;
        inputs[i].style.display = "none";
        __hiddenSubmitButtons.push(inputs[i]);
    }
}

// 页面载入、各字段的dataFld设好后调用：绑定页面的数据岛，再显示保存按钮
function initPage()
{
    bindDataIslands();
    for(var i = 0; i < __hiddenSubmitButtons.length; i++) __hiddenSubmitButtons[i].style.display = "";
}

// document.onclick的处理函数：调用处未表明它应做什么，这里不做任何事
function doClick()
{
}

// 下拉框select绑定到数据岛bindSrc("#bind_<模板Id>")的字段fld；有代码源元素source(Assias_<别名>)时以其src所给的"代码,名称"行
// 添加选项，同引擎的下拉框：没有选项时先加空项，isCode时选项值为代码，否则为名称
function initSelElement(source, select, bindSrc, fld, isCode)
{
    if(source != null)
    {
        if(select.options.length == 0) select.options.add(new Option("", ""));
        var items = getCodeItems(source.getAttribute("src"));
        for(var i = 0; i < items.length; i++) select.options.add(new Option(items[i][1], isCode ? items[i][0] : items[i][1]));
    }
    select.dataSrc = bindSrc;
    select.dataFld = fld;
}

// 数据绑定的替代：读出每个bind_<模板Id>数据岛的src（其中没有记录条件querystring时加上页面地址中的，同框架页面的
// getQueryString）所给的XML，把<record>的每个值填入dataFld为其名称、dataSrc为空或指向该数据岛的元素：单选、复选框按值
// 勾选（多个值以","分隔），其余元素（下拉框按值选中，代码控件_code也是）设为该值
function bindDataIslands()
{
    var islands = document.getElementsByTagName("xml");
    var queryString = /[?&]querystring=[^&]*/.exec(window.location.search);
    for(var i = 0; i < islands.length; i++)
    {
        if(islands[i].id.indexOf("bind_") != 0) continue;
        var url = islands[i].getAttribute("src");
        if(url.indexOf("querystring=") == -1 && queryString != null) url += "&" + queryString[0].substring(1);
        var req = new XMLHttpRequest();
        req.open("GET", url, false);
        req.send(null);
        var record = req.responseXML == null ? null : req.responseXML.getElementsByTagName("record")[0];
        for(var node = record == null ? null : record.firstChild; node != null; node = node.nextSibling)
        {
            if(node.nodeType == 1) bindValue("#" + islands[i].id, node.nodeName, node.textContent);
        }
    }
}

function bindValue(dataSrc, dataFld, value)
{
    var elements = document.getElementsByTagName("*");
    for(var i = 0; i < elements.length; i++)
    {
        var e = elements[i], src = e.dataSrc || e.getAttribute("datasrc");
        if((e.dataFld || e.getAttribute("datafld")) != dataFld || (src != null && src != dataSrc)) continue;
        if(e.type == "checkbox" || e.type == "radio") e.checked = ("," + value + ",").indexOf("," + e.value + ",") != -1;
        else e.value = value;
    }
}
