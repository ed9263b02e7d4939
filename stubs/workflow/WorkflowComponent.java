package workflow;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * Stand-in for the workflow module, an outside system that is not part of this code: 工作流部件（syscomponent.xml中的wflow）。
 * 保存记录时把工作流表单提交的动作名称（参数__ACTION_NAME__）放入模板上下文的__ACTION_NAME__，
 * 其后提交的Office文档部件据此把文档标为归档；没有动作名称时不放。流程的流转不在此处理，页面上不输出内容。
 */
public class WorkflowComponent extends BaseComponent
{
    protected void doInitAttribute(String attrs)
    {
    }

    public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    {
        return "";
    }

    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
    {
        TemplateContext context = templatePara.getContext();
        String actionName = ((I_ValuesObject) context.get("request")).getParameter("__ACTION_NAME__");
        if (!StringTools.isBlankStr(actionName))
        {
            context.put("__ACTION_NAME__", actionName);
        }
    }
}
