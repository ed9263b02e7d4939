// 数据列表部件(DataListComponent)数据明细的行公式与汇总行，列表之后生成的脚本调用：
// new LineFormula("目标=表达式", 精度, "事件")：名称为列表各行录入元素的name，表达式按行计算写入同一行的目标元素；
//   精度为null时不取舍，事件(如onchange)为表达式中的元素触发重新计算的事件，"null"时为onchange。
// new sumFormula(汇总的元素name, 显示合计的元素id, 精度)：addSum加入行公式，该列的合计写入显示元素。
// init()绑定事件，calculateAll()计算全部行及合计。
function LineFormula(formula, precision, eventName)
{
    var pos = formula.indexOf("=");
    this.target = formula.substring(0, pos).replace(/^\s+|\s+$/g, "");
    this.precision = precision;
    this.eventName = (eventName == null || eventName == "null" || eventName == "") ? "change" : eventName.replace(/^on/, "");
    this.sums = [];
    this.names = [];
    var words = formula.substring(pos + 1).match(/[A-Za-z_]\w*/g) || [];
    for (var i = 0; i < words.length; i++)
        if (document.getElementsByName(words[i]).length > 0 && this.names.indexOf(words[i]) == -1) this.names.push(words[i]);
    // 表达式中的元素名作为参数，按行传入数值
    this.expression = new Function(this.names.join(","), "return (" + formula.substring(pos + 1) + ");");
}

LineFormula.prototype.init = function()
{
    var self = this;
    for (var i = 0; i < this.names.length; i++)
    {
        var list = document.getElementsByName(this.names[i]);
        for (var row = 0; row < list.length; row++)
            list[row].addEventListener(this.eventName, (function(r){ return function(){ self.calculate(r); self.sumAll(); }; })(row));
    }
};

LineFormula.prototype.calculate = function(row)
{
    var target = document.getElementsByName(this.target)[row];
    if (target == null) return;
    var values = [];
    for (var i = 0; i < this.names.length; i++)
        values.push(getLineNumber(document.getElementsByName(this.names[i])[row]));
    setLineValue(target, this.expression.apply(null, values), this.precision);
};

LineFormula.prototype.addSum = function(sum)
{
    var self = this, list = document.getElementsByName(sum.field);
    this.sums.push(sum);
    for (var row = 0; row < list.length; row++)
        list[row].addEventListener(this.eventName, function(){ self.sumAll(); });
};

LineFormula.prototype.sumAll = function()
{
    for (var i = 0; i < this.sums.length; i++) this.sums[i].calculate();
};

LineFormula.prototype.calculateAll = function()
{
    for (var row = 0; row < document.getElementsByName(this.target).length; row++) this.calculate(row);
    this.sumAll();
};

function sumFormula(field, target, precision)
{
    this.field = field;
    this.target = target;
    this.precision = precision;
}

sumFormula.prototype.calculate = function()
{
    var list = document.getElementsByName(this.field), total = 0;
    for (var i = 0; i < list.length; i++) total += getLineNumber(list[i]);
    var target = document.getElementById(this.target);
    if (target != null) setLineValue(target, total, this.precision);
};

function getLineNumber(element)
{
    var value = element == null ? NaN : parseFloat(element.value);
    return isNaN(value) ? 0 : value;
}

// 录入框写入value，其它元素写入内容；精度为null时不取舍
function setLineValue(element, value, precision)
{
    var text = isNaN(value) || !isFinite(value) ? "" : (precision == null ? String(value) : value.toFixed(precision));
    if (element.tagName == "INPUT" || element.tagName == "TEXTAREA") element.value = text;
    else element.innerHTML = text;
}
