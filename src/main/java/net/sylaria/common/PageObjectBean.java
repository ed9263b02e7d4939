/*
 * Carries one page of a list result, together with the paging state and a status code and message.
 * setTotalRecordCount derives totalPage from pageSize, so the page size has to be set first. The
 * four link helpers use currentPage and totalPage to decide whether to wrap the given html in an
 * anchor. That anchor's onclick is fnName with "#ID" replaced by the target page number.
 */
package net.sylaria.common;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class PageObjectBean
    implements Serializable
{
  private static final long serialVersionUID = 1L;
  private int currentPage = 1;
  private int totalPage;
  private int pageSize = 12;
  private Object listObject;

  private int code = 0;
  private String message = null;

  int totalCount = 0;

  public PageObjectBean()
  {
  }

  public int getCurrentPage()
  {
    return currentPage;
  }

  public void setCurrentPage(int currentPage)
  {
    this.currentPage = currentPage;
  }

  /**
   * With pageSize 12 on page 2, currentSeq 3 gives 15 and then "15"; on page 1 it gives 3, which
   * is padded to "03".
   */
  public String getSequence(int currentSeq)
  {
    int intSeq = pageSize * (currentPage - 1) + currentSeq;
    String finalSeq = null;
    if (intSeq < 10)
    {
      finalSeq = "0" + intSeq;
    }
    else
    {
      finalSeq = intSeq + "";
    }
    return finalSeq;
  }

  public String getFirstPageHtml(String html, String fnName)
  {
    if (currentPage <= 1)
    {
      return html;
    }
    // replaceAll replaces every "#ID", so "goPage(#ID)" becomes "goPage(1)".
    return "<a href=\"#\" onclick=\"" + fnName.replaceAll("#ID", "1") +
        "; return false;\">" + html + "</a>";
  }

  public String getPreviousPageHtml(String html, String fnName)
  {
    if (currentPage <= 1)
    {
      return html;
    }
    return "<a href=\"#\" onclick=\"" + fnName.replaceAll("#ID", (currentPage - 1) + "") +
        "; return false;\">" + html + "</a>";
  }

  public String getNextPageHtml(String html, String fnName)
  {
    // Until setTotalRecordCount runs, totalPage is 0, so the next and last links stay plain text.
    if (currentPage >= totalPage)
    {
      return html;
    }
    return "<a href=\"#\" onclick=\"" + fnName.replaceAll("#ID", (currentPage + 1) + "") +
        "; return false;\">" + html + "</a>";
  }

  public String getLastPageHtml(String html, String fnName)
  {
    if (currentPage >= totalPage)
    {
      return html;
    }
    return "<a href=\"#\" onclick=\"" + fnName.replaceAll("#ID", totalPage + "") +
        "; return false;\">" + html + "</a>";
  }

  public boolean isLastPage()
  {
    if (totalPage <= currentPage)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isFirstPage()
  {
    if (currentPage <= 1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public int getTotalPage()
  {
    return totalPage;
  }

  public int getTotalRecordCount()
  {
    return totalCount;
  }

  public void setTotalRecordCount(int count)
  {
    this.totalCount = count;
    // For 25 records at 12 per page, 25/12 is 2 and the remainder 1 adds a page, giving 3. For 24
    // records the result is exactly 2, and 0 records give 1, so there is always at least one page.
    int totalPageNum = totalCount / pageSize;
    if (totalPageNum == 0 || totalCount % pageSize != 0)
    {
      totalPageNum++;
    }

    this.totalPage = totalPageNum;
  }

  /**
   * totalPage is not recomputed here, so call this before setTotalRecordCount.
   */
  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  public void setMessage(int code, String message)
  {
    this.code = code;
    this.message = message;
  }

  public int getCode()
  {
    return this.code;
  }

  public String getMessage()
  {
    return StringTools.ifNull(message);
  }

  public int getPageSize()
  {
    return pageSize;
  }

  public Object getListObject()
  {
    return listObject;
  }

  public void setListObject(Object listObject)
  {
    this.listObject = listObject;
  }
}
