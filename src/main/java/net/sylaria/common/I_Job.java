package net.sylaria.common;

import javax.servlet.ServletContext;

/**
 * 后台任务接口，由 Scheduler 按 /WEB-INF/task.xml 创建、初始化和销毁。
 */
public interface I_Job
{
    public void setJobName(String name);

    /**
     * 设置触发器文本（task.xml 中 trigger 元素的内容）
     */
    public void setTrigger(String trigger);

    /**
     * 启动任务
     */
    public void init(ServletContext context) throws Exception;

    public void destroy();
}
