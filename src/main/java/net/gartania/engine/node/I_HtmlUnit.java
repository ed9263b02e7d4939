package net.gartania.engine.node;

/**
 * 运行时HTML单元（HtmlUnit_sys的一条记录）：数据列表单元、分页样式单元、栏目列表单元等
 */
public interface I_HtmlUnit {

    public void setId(int id);

    public void setType(int type);

    public void setUnitName(String unitName);

    public String getUnitName();

    /**
     * 设置单元内容
     * @param content 单元的HTML内容（Content列），未编译或不需要时为null
     * @param indexArea 编译结果（IndexArea列），未编译时为null
     * @param state 1已编译，0未编译
     */
    public void setContent(String content, String indexArea, int state) throws Exception;

    public int getState();
}
