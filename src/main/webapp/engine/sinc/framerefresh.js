// 框架模板(FrameTemplateParser)页面的脚本。页面在本文件之后生成的脚本载入各框架，并以theFrameTop、theFrameBottom记下
// 框架frametop、framebottom的地址：其中一个框架提交了数据(显示postdata.jsp的结果)后，另一个按其地址重新载入，显示保存后的数据。
window.addEventListener("load", function()
{
    refreshOnSubmit("frametop", "framebottom");
    refreshOnSubmit("framebottom", "frametop");
});

function refreshOnSubmit(name, other)
{
    var frame = document.getElementsByName(name)[0];
    if (frame == null || frames[other] == null) return;
    frame.addEventListener("load", function()
    {
        var url = other == "frametop" ? window.theFrameTop : window.theFrameBottom;
        if (url != null && /postdata\.jsp$/.test(frame.contentWindow.location.pathname)) frames[other].location = url;
    });
}
