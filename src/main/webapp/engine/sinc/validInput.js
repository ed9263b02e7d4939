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
    var x = new XMLHttpRequest();
    x.open("GET", "uniquecheck.jsp?tid=" + tempId + "&fid=" + fieldId + "&v=" + encodeURIComponent(ctrl.value), false);
    x.send(null);
    var message = x.responseText.replace(/^\s+|\s+$/g, "");
    if(message != "")
    {
        alert(cnName + message);
        try{ctrl.focus();}catch(e){;}
    }
}
