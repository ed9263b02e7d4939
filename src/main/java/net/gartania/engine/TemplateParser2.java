/*
 * Runs version 2.x compiled templates entirely through OutputParser's behaviour, passing the
 * constructor arguments on.
 */
package net.gartania.engine;

/**
 * 版本2.x编译模板的运行解析器。编译页面的脚本语法与3.0版本相同，由OutputParser执行。
 */
public class TemplateParser2 extends OutputParser {

    public TemplateParser2(Template template, int editType) {
        super(template, editType);
    }
}
