// Office文档部件(OfficeControl)的页面脚本：在新窗口中打开文档编辑页(office/editoffice.jsp)或上载页(office/showupload.jsp)。
function showFileEditPage(url, width, height)
{
    window.open(url, "_blank", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
}

function iframeEdit(url, width, height, isScroll)
{
    window.open(url, "_blank", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=" + (isScroll ? "yes" : "no"));
}
