// 系统校验规则的函数库：规则2(电子邮件)调用isEmail(值)，空值不校验。
function isEmail(value)
{
    return value == null || value == "" || /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(value);
}
