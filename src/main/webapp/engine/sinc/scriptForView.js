// 视图模板(ViewTemplateParser、其中的数据列表)的页面脚本：框架模板(FrameTemplateParser)的按钮调用框架中视图页面的
// validSave()/saveAction()、validDelete()/deleteAction()及initPrint()。视图页面由模板自带的表单(页面的第一个表单，
// 如数据明细的录入行)提交保存，删除时表单的action_Type为2。
function getViewForm()
{
    return document.forms.length == 0 ? null : document.forms[0];
}

function validSave()
{
    if (getViewForm() != null) return true;
    alert("当前页面没有可保存的数据");
    return false;
}

function saveAction()
{
    getViewForm().submit();
}

function validDelete()
{
    var form = getViewForm();
    if (form != null && form.action_Type != null) return true;
    alert("当前页面没有可删除的数据");
    return false;
}

function deleteAction()
{
    var form = getViewForm();
    form.action_Type.value = "2";
    form.submit();
}

// 模板中有_doPrint()时页面载入了sinc/pageprint.js，按其方式打印
function initPrint()
{
    if (typeof(_doPrint) == "function") _doPrint();
    else window.print();
}
