/*
 * A serializable bean for the calculation expression of one query list column, holding both the
 * source text and a compiled form, with no logic.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询列表列的计算公式（ListItemExpression_sys 的一行）。
 */
public class ListFieldExpression implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * With listFieldId this identifies the column, the same pair that ListItem uses.
   */
  private int list_Id;
  private int listFieldId;
  private String expression;
  /**
   * Stored next to the source expression; nothing here recompiles it or keeps the two in step.
   */
  private String compileExpression;

  public void setList_Id(int list_Id)
  {
    this.list_Id = list_Id;
  }

  public int getList_Id()
  {
    return list_Id;
  }

  public void setListFieldId(int listFieldId)
  {
    this.listFieldId = listFieldId;
  }

  public int getListFieldId()
  {
    return listFieldId;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setCompileExpression(String compileExpression)
  {
    this.compileExpression = compileExpression;
  }

  public String getCompileExpression()
  {
    return compileExpression;
  }
}
