/*
 * Keeps the named values of a template run together with the run's parameters. get and put ignore
 * a null name, so it reads as null and is never stored.
 */
package net.gartania.engine.node.context;

import java.util.HashMap;

import net.gartania.engine.common.I_TemplatePara;

/**
 * 模板运行上下文的基础类：保存计算域等命名值，并持有当前模板的运行参数(I_TemplatePara)。
 * 引擎公共包中的TemplateContext继承本类。
 */
public class TemplateContext {

    /**
     * 上下文中的命名值
     */
    protected HashMap contextMap = new HashMap();

    /**
     * 当前模板的运行参数
     */
    protected I_TemplatePara templatePara = null;

    public TemplateContext(I_TemplatePara templatePara) {
        this.templatePara = templatePara;
    }

    /**
     * 取得上下文中的值，不存在时返回null
     * @param name String
     * @return Object
     */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        return contextMap.get(name);
    }

    /**
     * 保存值到上下文中
     * @param name String
     * @param value Object
     */
    public void put(String name, Object value) {
        if (name == null) {
            return;
        }
        // A null value is stored as it is, so get cannot tell an absent name from one set to null.
        contextMap.put(name, value);
    }

    public I_TemplatePara getTemplatePara() {
        return templatePara;
    }
}
