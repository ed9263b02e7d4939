package net.gartania.engine.control;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

/** A before-save action as a workflow step sets it: the context's __ACTION_NAME__ names the step taken. */
public class ActionNameAction implements I_TemplateAction
{
    public int execute(TemplateContext context)
    {
        context.put("__ACTION_NAME__", "提交");
        return 0;
    }

    public String getErrorMessage()
    {
        return null;
    }
}
