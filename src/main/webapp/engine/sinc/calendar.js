// 日历：系统代码日期/长日期/时间字段点击时调用showCalendar(控件, 格式)，格式为yyyy-MM-dd、yyyy-MM-dd HH:mm:ss或HH:mm:ss。
function showCalendar(input, format)
{
    var two = function(n){ return (n < 10 ? "0" : "") + n; };
    var now = new Date();
    // 只有时间时，空控件填入当前时间
    if(format.indexOf("yyyy") == -1)
    {
        if(input.value == "") input.value = two(now.getHours()) + ":" + two(now.getMinutes()) + ":" + two(now.getSeconds());
        return;
    }
    var m = /^(\d{4})-(\d{1,2})-(\d{1,2})\s*(.*)$/.exec(input.value);
    var month = m ? new Date(m[1], m[2] - 1, 1) : new Date(now.getFullYear(), now.getMonth(), 1);
    var time = m && m[4] != "" ? m[4] : "00:00:00";
    var div = document.getElementById("calendar_div");
    if(div == null)
    {
        div = document.createElement("div");
        div.id = "calendar_div";
        div.style.position = "absolute";
        div.style.background = "#FFFFFF";
        div.style.border = "1px solid #000000";
        document.body.appendChild(div);
    }
    var r = input.getBoundingClientRect();
    div.style.left = (r.left + window.pageXOffset) + "px";
    div.style.top = (r.bottom + window.pageYOffset) + "px";
    var draw = function()
    {
        var first = month.getDay(), days = new Date(month.getFullYear(), month.getMonth() + 1, 0).getDate();
        var html = "<table><tr><td><a href=\"#\" m=\"-1\">&lt;</a></td><td colspan=\"5\" align=\"center\">"
            + month.getFullYear() + "-" + two(month.getMonth() + 1) + "</td><td><a href=\"#\" m=\"1\">&gt;</a></td></tr>"
            + "<tr><td>日</td><td>一</td><td>二</td><td>三</td><td>四</td><td>五</td><td>六</td></tr><tr>";
        for(var i = 0; i < first; i++) html += "<td></td>";
        for(var d = 1; d <= days; d++)
        {
            html += "<td><a href=\"#\" d=\"" + d + "\">" + d + "</a></td>";
            if((first + d) % 7 == 0 && d < days) html += "</tr><tr>";
        }
        div.innerHTML = html + "</tr></table><a href=\"#\" c=\"1\">关闭</a>";
    };
    div.onclick = function(e)
    {
        var a = e.target;
        if(a.getAttribute("m") != null)
        {
            month = new Date(month.getFullYear(), month.getMonth() + parseInt(a.getAttribute("m"), 10), 1);
            draw();
        }
        else if(a.getAttribute("d") != null)
        {
            input.value = month.getFullYear() + "-" + two(month.getMonth() + 1) + "-" + two(parseInt(a.getAttribute("d"), 10))
                + (format.indexOf("HH") != -1 ? " " + time : "");
            div.style.display = "none";
            input.dispatchEvent(new Event("change"));
        }
        else if(a.getAttribute("c") != null)
        {
            div.style.display = "none";
        }
        return false;
    };
    draw();
    div.style.display = "";
}
