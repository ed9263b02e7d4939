// 页面打印：模板中调用_doPrint()(如打印按钮的onclick)时编译页面载入本文件；打印时隐藏页面中的按钮，打印后恢复。
function _doPrint()
{
    var buttons = document.querySelectorAll("input[type=button],input[type=submit],input[type=reset],button");
    var hidden = [];
    for (var i = 0; i < buttons.length; i++)
    {
        if (buttons[i].style.visibility == "hidden") continue;
        buttons[i].style.visibility = "hidden";
        hidden.push(buttons[i]);
    }
    window.print();
    for (var i = 0; i < hidden.length; i++) hidden[i].style.visibility = "";
}
