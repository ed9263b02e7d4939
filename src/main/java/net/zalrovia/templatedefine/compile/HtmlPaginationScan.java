/*
 * Compiles a pagination-style unit into the line format written by
 * HtmlDataListUnitScan.appendLine. The scanned content is split into sections, and each section is
 * paired by index with the first, loop or last part. Within a section, runs of text become text
 * lines, and each mark becomes a variable line plus a recorded token. getTargetContent must run
 * before getToken.
 */
package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;
import java.util.Collection;

import net.gartania.engine.node.NodeUnit;

/**
 * 分页样式单元（类型2）的编译器。
 * <p>
 * 单元中的标记为变量（不区分大小写），运行时按名称取值，常用的有：&lt;$FIRST$&gt;、&lt;$PREV$&gt;、&lt;$NEXT$&gt;、&lt;$LAST$&gt;
 * （首页、上一页、下一页、末页的链接地址），&lt;$CURRENT$&gt;（当前页）、&lt;$PAGES$&gt;（总页数）、&lt;$RECORDS$&gt;（总记录数）、
 * &lt;$SIZE$&gt;（每页记录数）；&lt;$LOOP$&gt; ... &lt;$/LOOP$&gt; 之间为逐个页码重复输出的部分，其中 &lt;$PAGE$&gt; 为页码、
 * &lt;$URL$&gt; 为该页的链接地址。
 * <p>
 * 运行时只读取编译结果（IndexArea），格式与数据列表单元相同（见 HtmlDataListUnitScan）：
 * 每行 "区段|类型|0|值"，区段 F 头部、L 页码循环部分、T 尾部（没有循环标记时全部为头部），类型 0 文本、6 变量。
 */
public class HtmlPaginationScan implements I_HtmlUnitScan
{
	protected int type = 2;
	
	protected String content = null;
	
	/**
	 * Cleared at the start of each getTargetContent, so it holds only the marks of the latest
	 * compile.
	 */
	protected ArrayList tokens = new ArrayList();

	public void setType(int type)
	{
		this.type = type;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public Collection getToken()
	{
		return tokens;
	}

	public String getTargetContent() throws Exception
	{
		ArrayList[] sections = HtmlDataListUnitScan.splitSections(HtmlDataListUnitScan.scan(content), false);
		String[] parts = {HtmlDataListUnitScan.PART_FIRST, HtmlDataListUnitScan.PART_LOOP, HtmlDataListUnitScan.PART_LAST};
		StringBuffer target = new StringBuffer();
		
		tokens.clear();
		for (int s = 0; s < sections.length; s++)
		{
			// Adjacent text items collect here and are written as one line: text a, text b, then
			// mark X gives a text line ab followed by a variable line X.
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < sections[s].size(); i++)
			{
				String[] item = (String[]) sections[s].get(i);
				if (item[0] == null)
				{
					text.append(item[1]);
					continue;
				}
				if (!HtmlDataListUnitScan.isVariableName(item[0]))
				{
					// item[2] carries the source line number shown to the user.
					throw new Exception("分页样式第" + item[2] + "行：非法的标记<$" + item[0] + "$>");
				}
				if (text.length() > 0)
				{
					HtmlDataListUnitScan.appendLine(target, parts[s], NodeUnit.TEXT, 0, text.toString());
					text.setLength(0);
				}
				HtmlDataListUnitScan.appendLine(target, parts[s], NodeUnit.VARIABLE, 0, item[0]);
				tokens.add(new HtmlDataListUnitScan.UnitToken(parts[s], NodeUnit.VARIABLE, 0, item[0]));
			}
			if (text.length() > 0)
			{
				HtmlDataListUnitScan.appendLine(target, parts[s], NodeUnit.TEXT, 0, text.toString());
			}
		}
		// A unit that yields no variable marks is rejected, even if text lines were written.
		if (tokens.size() == 0)
		{
			throw new Exception("分页样式中没有任何分页标记");
		}
		return target.toString();
	}
}
