// 附件部件(AttachmentComponent)编辑方式的页面脚本。
// uploadfile.jsp上载后回调addUploadFile(部件名, 上载列表)；"移除"按钮调用removeFile；
// 表单提交前的校验脚本调用setDeleteSeqIds，把已保存而被移除的附件序号写入oriSeqIds_<部件名>。
// 上载列表的条目以空行分隔，每条为"本地文件名\r\n地址,大小,类型,上载人"，提交时放在txt_<部件名>中。

function addUploadFile(name, fileList)
{
    var list = document.getElementById(name + "_attachmentList");
    var txt = document.getElementById("txt_" + name);
    var entries = fileList.split("\r\n\r\n");
    for (var i = 0; i < entries.length; i++)
    {
        var pos = entries[i].indexOf("\r\n");
        if (pos == -1) continue;
        var url = entries[i].substring(pos + 2).split(",")[0];
        list.options[list.options.length] = new Option(entries[i].substring(0, pos), "new," + url);
    }
    if (txt != null) txt.value += (txt.value == "" ? "" : "\r\n\r\n") + fileList;
    var form = document.forms["frm_Attachment_" + name];
    if (form != null) form.reset();
}

function removeFile(list, delForm, name)
{
    if (list == null || list.selectedIndex == -1)
    {
        alert("请选择需要移除的附件");
        return;
    }
    var value = list.options[list.selectedIndex].value;
    list.remove(list.selectedIndex);
    if (value.indexOf("new,") != 0) return;
    // 尚未保存的上载文件：从上载列表中去掉，并删除服务器上的临时文件
    var url = value.substring(4);
    var txt = document.getElementById("txt_" + name);
    if (txt != null)
    {
        var entries = txt.value.split("\r\n\r\n");
        var kept = [];
        for (var i = 0; i < entries.length; i++)
            if (entries[i] != "" && entries[i].indexOf("\r\n" + url + ",") == -1) kept[kept.length] = entries[i];
        txt.value = kept.join("\r\n\r\n");
    }
    delForm.fileName.value = url;
    delForm.submit();
}

function setDeleteSeqIds(hiddenId, listId, oriSeqIds)
{
    var hidden = document.getElementById(hiddenId);
    var list = document.getElementById(listId);
    if (hidden == null || list == null || oriSeqIds == "") return true;
    var seqs = oriSeqIds.split(",");
    var deleted = [];
    for (var i = 0; i < seqs.length; i++)
    {
        var found = false;
        for (var j = 0; j < list.options.length; j++)
            if (list.options[j].value.split(",")[2] == seqs[i]) found = true;
        if (!found) deleted[deleted.length] = seqs[i];
    }
    hidden.value = deleted.join(",");
    return true;
}
