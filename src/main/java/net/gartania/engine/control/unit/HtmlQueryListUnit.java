/*
 * Static-output variant of the query unit in which only the page bar changes: it shows the record
 * count and page position, with no links or script.
 */
package net.gartania.engine.control.unit;

import net.gartania.engine.control.DataListComponent;
import net.sylaria.common.I_ValuesObject;

/**
 * 非HTTP请求（静态输出，参数为MapObject）时的查询输出单元：输出同QueryListUnit，
 * 但不生成依赖浏览器地址的翻页链接与脚本。
 */
public class HtmlQueryListUnit extends QueryListUnit {
	public HtmlQueryListUnit(I_ValuesObject request, DataListComponent component) {
		super(request, component);
	}

	protected String getPageBar() {
		int pages = listResult.getTotalPage();
		// A total of 0 pages is shown as 1.
		if (pages < 1) {
			pages = 1;
		}
		return "<div class=\"pagebar\">共" + listResult.getTotalRecord() + "条&nbsp;第" + para.getCurrentPage() + "/"
				+ pages + "页</div>";
	}
}
