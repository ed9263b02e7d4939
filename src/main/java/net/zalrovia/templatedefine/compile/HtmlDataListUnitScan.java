/*
 * Compiles the text of an HTML unit into line-per-node index text. getTargetContent first runs
 * scan to split the content into text items and <$name$> items, each with a line number.
 * splitSections then cuts those items at the loop marks into head, loop and tail, and addTokens
 * checks each section and turns its items into UnitTokens. appendLine and escape then write the
 * result out. setContent must be called first, because null or blank content makes scan throw;
 * non-text tokens from the latest successful compile can be read through getToken.
 */
package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;
import java.util.Collection;

import net.gartania.engine.node.NodeUnit;

/**
 * 数据列表单元（类型1）及不定长数据编辑单元（类型3）的编译器。
 * <p>
 * 单元语法（标记名不区分大小写）：
 * <ul>
 * <li>&lt;$LOOP$&gt; ... &lt;$/LOOP$&gt;：每行数据循环输出的区域，之前为头部、之后为尾部；没有时整个内容为循环区域</li>
 * <li>&lt;$F$&gt;：当前行的下一列；&lt;$Fn$&gt;：当前行第n列（n从1开始）。只能用于循环区域</li>
 * <li>&lt;$NEXT$&gt;：在一次循环中取下一行数据（一次循环输出多行）。只能用于循环区域</li>
 * <li>&lt;$名称$&gt;：变量，如 v_no（序号）、v_title、V_C_部件名，由运行时按名称取值</li>
 * </ul>
 * 编译结果（IndexArea，由 net.gartania.engine.node.NodeUnit.parseIndexArea 读取）每行一个节点：
 * <pre>
 * &lt;区段&gt;|&lt;类型&gt;|&lt;列序号&gt;|&lt;值&gt;
 * </pre>
 * 区段 F 头部、L 循环区域、T 尾部；类型 0 文本、4 字段（列序号从0开始，-1 表示顺序取下一列）、6 变量（值为变量名）、
 * 99 取下一行；值中的 "\"、回车、换行分别写作 "\\"、"\r"、"\n"，行以 "\n" 分隔。
 */
public class HtmlDataListUnitScan implements I_HtmlUnitScan
{
	/**
	 * Section codes, written as the first field of each output line.
	 */
	public static final String PART_FIRST = "F";
	public static final String PART_LOOP = "L";
	public static final String PART_LAST = "T";
	
	/**
	 * Matched case-insensitively against the trimmed text between "<$" and "$>".
	 */
	private static final String LOOP_START = "LOOP";
	private static final String LOOP_END = "/LOOP";
	private static final String NEXT_ROW = "NEXT";
	
	/**
	 * 单元中的一个标记或文本
	 */
	public static class UnitToken
	{
		private String part;
		private int type;
		private int index;
		private String value;
		
		public UnitToken(String part, int type, int index, String value)
		{
			this.part = part;
			this.type = type;
			this.index = index;
			// A null value becomes "", so later concatenation and escape never see null.
			this.value = value == null ? "" : value;
		}
		
		public String getPart()
		{
			return part;
		}
		
		public int getType()
		{
			return type;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		public String getValue()
		{
			return value;
		}
	}
	
	protected int type = 1;
	
	protected String content = null;
	
	/**
	 * Holds only the non-text UnitTokens of the latest compile.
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
		ArrayList items = scan(content);
		ArrayList[] sections = splitSections(items, true);
		ArrayList head = sections[0];
		ArrayList loop = sections[1];
		ArrayList tail = sections[2];
		
		// Cleared only after scan and splitSections succeed, so a content error leaves the
		// previous tokens in place.
		tokens.clear();
		
		StringBuffer target = new StringBuffer();
		ArrayList unitTokens = new ArrayList();
		// Only the loop section gets isLoop true, so a field or NEXT tag in the head or tail
		// throws.
		addTokens(head, PART_FIRST, unitTokens, false);
		addTokens(loop, PART_LOOP, unitTokens, true);
		addTokens(tail, PART_LAST, unitTokens, false);
		
		for (int i = 0; i < unitTokens.size(); i++)
		{
			UnitToken token = (UnitToken) unitTokens.get(i);
			appendLine(target, token.getPart(), token.getType(), token.getIndex(), token.getValue());
			// Text nodes are written to the output but are not collected.
			if (token.getType() != NodeUnit.TEXT)
			{
				tokens.add(token);
			}
		}
		return target.toString();
	}
	
	/**
	 * 转换一个区域的标记
	 */
	private void addTokens(ArrayList items, String part, ArrayList unitTokens, boolean isLoop) throws Exception
	{
		for (int i = 0; i < items.size(); i++)
		{
			String[] item = (String[]) items.get(i);
			String name = item[0];
			if (name == null)
			{
				//合并相邻的文本
				if (unitTokens.size() > 0)
				{
					// Consecutive text items are merged only within the same section, so text
					// never joins across a head, loop or tail boundary.
					UnitToken last = (UnitToken) unitTokens.get(unitTokens.size() - 1);
					if (last.getType() == NodeUnit.TEXT && last.getPart().equals(part))
					{
						unitTokens.set(unitTokens.size() - 1, new UnitToken(part, NodeUnit.TEXT, 0, last.getValue() + item[1]));
						continue;
					}
				}
				unitTokens.add(new UnitToken(part, NodeUnit.TEXT, 0, item[1]));
			}
			else if (name.equalsIgnoreCase(NEXT_ROW))
			{
				if (!isLoop)
				{
					throw new Exception("HTML单元第" + item[2] + "行：<$NEXT$>只能用于循环区域");
				}
				unitTokens.add(new UnitToken(part, NodeUnit.NEXT_ROW, 0, ""));
			}
			else if (isFieldToken(name))
			{
				if (!isLoop)
				{
					throw new Exception("HTML单元第" + item[2] + "行：字段标记<$" + name + "$>只能用于循环区域");
				}
				// -1 means the next column in order. For example, <$F3$> gives index 2 and <$F$>
				// gives -1, while <$F0$> gives -1 from parsing and is rejected. Digits beyond the
				// int range make parseInt throw NumberFormatException.
				int index = -1;
				if (name.length() > 1)
				{
					index = Integer.parseInt(name.substring(1), 10) - 1;
					if (index < 0)
					{
						throw new Exception("HTML单元第" + item[2] + "行：字段标记<$" + name + "$>的列序号从1开始");
					}
				}
				unitTokens.add(new UnitToken(part, NodeUnit.FIELD, index, ""));
			}
			else
			{
				// Names that are F followed by only digits have already been taken as fields, so a
				// variable cannot have a name such as f2.
				if (!isVariableName(name))
				{
					throw new Exception("HTML单元第" + item[2] + "行：非法的标记<$" + name + "$>");
				}
				unitTokens.add(new UnitToken(part, NodeUnit.VARIABLE, 0, name));
			}
		}
	}
	
	/**
	 * Splits the items at &lt;$LOOP$&gt; and &lt;$/LOOP$&gt; into {head, loop, tail}. Without loop marks
	 * everything goes to the loop (noMarkIsLoop) or to the head.
	 */
	static ArrayList[] splitSections(ArrayList items, boolean noMarkIsLoop) throws Exception
	{
		ArrayList head = new ArrayList();
		ArrayList loop = new ArrayList();
		ArrayList tail = new ArrayList();
		// These are the positions of the mark items, which fall into no section because the loop
		// below uses strict comparisons.
		int loopStart = -1;
		int loopEnd = -1;
		
		//查找循环区域
		for (int i = 0; i < items.size(); i++)
		{
			String[] item = (String[]) items.get(i);
			if (item[0] == null)
			{
				continue;
			}
			if (item[0].equalsIgnoreCase(LOOP_START))
			{
				if (loopStart != -1)
				{
					throw new Exception("HTML单元第" + item[2] + "行：循环标记<$LOOP$>重复");
				}
				loopStart = i;
			}
			else if (item[0].equalsIgnoreCase(LOOP_END))
			{
				// A /LOOP before any LOOP, or a second /LOOP, is rejected.
				if (loopStart == -1 || loopEnd != -1)
				{
					throw new Exception("HTML单元第" + item[2] + "行：循环结束标记<$/LOOP$>没有对应的<$LOOP$>");
				}
				loopEnd = i;
			}
		}
		if (loopStart != -1 && loopEnd == -1)
		{
			throw new Exception("HTML单元缺少循环结束标记<$/LOOP$>");
		}
		
		for (int i = 0; i < items.size(); i++)
		{
			// For example, items [text, LOOP, F, /LOOP, text] give loopStart 1 and loopEnd 3, so
			// head is [text], loop is [F] and tail is [text].
			if (loopStart == -1)
			{
				(noMarkIsLoop ? loop : head).add(items.get(i));
			}
			else if (i > loopStart && i < loopEnd)
			{
				loop.add(items.get(i));
			}
			else if (i < loopStart)
			{
				head.add(items.get(i));
			}
			else if (i > loopEnd)
			{
				tail.add(items.get(i));
			}
		}
		return new ArrayList[]{head, loop, tail};
	}
	
	private static boolean isFieldToken(String name)
	{
		// A bare "F" or "f" counts as a field, and so does F followed by any number of digits.
		if (name.length() == 0 || (name.charAt(0) != 'F' && name.charAt(0) != 'f'))
		{
			return false;
		}
		for (int i = 1; i < name.length(); i++)
		{
			if (!Character.isDigit(name.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
	
	static boolean isVariableName(String name)
	{
		// Character.isLetter accepts non-ASCII letters, so a name like V_C_部件名 passes; a dot is
		// allowed only after the first character.
		if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
		{
			return false;
		}
		for (int i = 1; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.'))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 把内容分解为文本及标记：每项为 {标记名(文本为null), 文本, 行号}
	 */
	static ArrayList scan(String content) throws Exception
	{
		ArrayList items = new ArrayList();
		int pos = 0;
		int start = 0;
		int end = 0;
		
		if (content == null || content.trim().length() == 0)
		{
			throw new Exception("HTML单元内容为空");
		}
		
		// For example, "a<$F1$>b" gives {null,"a","1"}, {"F1","","1"} and {null,"b","1"}. A text
		// item carries the line where the following tag starts, not where the text starts.
		while ((start = content.indexOf("<$", pos)) != -1)
		{
			String line = String.valueOf(getLineNumber(content, start));
			// The search starts after "<$", so "<$$>" gives an empty name, and a name containing
			// "<$" means a tag was opened again before it was closed; both are rejected.
			end = content.indexOf("$>", start + 2);
			if (end == -1)
			{
				throw new Exception("HTML单元第" + line + "行：标记未结束，缺少\"$>\"");
			}
			if (start > pos)
			{
				items.add(new String[]{null, content.substring(pos, start), line});
			}
			String name = content.substring(start + 2, end).trim();
			if (name.length() == 0 || name.indexOf("<$") != -1)
			{
				throw new Exception("HTML单元第" + line + "行：非法的标记" + content.substring(start, end + 2));
			}
			items.add(new String[]{name, "", line});
			pos = end + 2;
		}
		if (pos < content.length())
		{
			// Trailing text carries the line of its own first character.
			items.add(new String[]{null, content.substring(pos), String.valueOf(getLineNumber(content, pos))});
		}
		return items;
	}
	
	private static int getLineNumber(String content, int pos)
	{
		// The line number is the count of '\n' before pos, plus one; a lone '\r' does not start a
		// new line.
		int line = 1;
		for (int i = 0; i < pos && i < content.length(); i++)
		{
			if (content.charAt(i) == '\n')
			{
				line++;
			}
		}
		return line;
	}
	
	static void appendLine(StringBuffer target, String part, int type, int index, String value)
	{
		// Lines are separated by '\n', with none after the last line.
		if (target.length() > 0)
		{
			target.append('\n');
		}
		target.append(part).append('|').append(type).append('|').append(index).append('|').append(escape(value));
	}
	
	/**
	 * "\\"、回车、换行转义，使每个节点占一行
	 */
	static String escape(String value)
	{
		// Each character is escaped in a single pass, so a real backslash followed by 'n' becomes
		// "\\\\n", which stays distinct from an escaped newline "\\n".
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\':
					sb.append("\\\\");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\n':
					sb.append("\\n");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
