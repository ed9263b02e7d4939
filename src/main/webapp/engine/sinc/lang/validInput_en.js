// 语言设置为en时编译页面载入的脚本：函数与提示同sinc/validInput.js，载入该文件。
document.write("<script language=\"javascript\" src=\"" + document.currentScript.src.replace(/lang\/(\w+)_en\.js$/, "$1.js") + "\"></script>");
