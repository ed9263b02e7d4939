// 图片字段(A_TemplateParser.generateImage)下方的"前进"(→)、"后退"(←)按钮：picForward(控件名)、picBackward(控件名)
// 把id为控件名的图片顺时针、逆时针转90度。
function picForward(name)
{
    turnPicture(name, 90);
}

function picBackward(name)
{
    turnPicture(name, 270);
}

function turnPicture(name, degree)
{
    var img = document.getElementById(name);
    if (img == null) return;
    img.turnDegree = ((img.turnDegree || 0) + degree) % 360;
    img.style.transform = "rotate(" + img.turnDegree + "deg)";
}
