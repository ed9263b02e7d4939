/*
 * A serializable bean for one query list definition, with plain setters and getters and no logic.
 * It holds the list's class, paging, title and sequence switches, sort fields, style and attached
 * HTML and stylesheet text. Only pageSize starts at a value other than the Java default.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 查询列表（QueryListDefine_sys 的一行）。
 */
public class QueryList implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int id;
  /**
   * Same kind of value as QueryListClass's id.
   */
  private int classId;
  private String listName;
  /**
   * Starts at 10 when never set, while the other ints start at 0; the setter accepts any value,
   * including 0 or negative ones, without a check.
   */
  private int pageSize = 10;
  /**
   * isShowTitleName and showSequence are int switches with no range check.
   */
  private int isShowTitleName;
  private int showSequence;
  /**
   * One string, with any separators left to whoever builds the query.
   */
  private String sortFields;
  private int style;
  /**
   * Raw HTML and stylesheet text stored as given; nothing here escapes or checks them.
   */
  private String attachHtml;
  private String styleSheet;
  private String memo;
  /**
   * Plain int id, 0 when never set.
   */
  private int paginationId;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public void setClassId(int classId)
  {
    this.classId = classId;
  }

  public int getClassId()
  {
    return classId;
  }

  public void setListName(String listName)
  {
    this.listName = listName;
  }

  public String getListName()
  {
    return listName;
  }

  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  public int getPageSize()
  {
    return pageSize;
  }

  public void setIsShowTitleName(int isShowTitleName)
  {
    this.isShowTitleName = isShowTitleName;
  }

  public int getIsShowTitleName()
  {
    return isShowTitleName;
  }

  public void setShowSequence(int showSequence)
  {
    this.showSequence = showSequence;
  }

  public int getShowSequence()
  {
    return showSequence;
  }

  public void setSortFields(String sortFields)
  {
    this.sortFields = sortFields;
  }

  public String getSortFields()
  {
    return sortFields;
  }

  public void setStyle(int style)
  {
    this.style = style;
  }

  public int getStyle()
  {
    return style;
  }

  public void setAttachHtml(String attachHtml)
  {
    this.attachHtml = attachHtml;
  }

  public String getAttachHtml()
  {
    return attachHtml;
  }

  public void setStyleSheet(String styleSheet)
  {
    this.styleSheet = styleSheet;
  }

  public String getStyleSheet()
  {
    return styleSheet;
  }

  public void setMemo(String memo)
  {
    this.memo = memo;
  }

  public String getMemo()
  {
    return memo;
  }

  public void setPaginationId(int paginationId)
  {
    this.paginationId = paginationId;
  }

  public int getPaginationId()
  {
    return paginationId;
  }
}
