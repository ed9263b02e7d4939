/*
 * Checks unit text for balanced script tags and variable tags in one pass over the whole input. On
 * a problem it throws an Exception whose message carries the line of the offending tag. Inside a
 * variable tag each character must be a letter, digit, underscore or dot until the closing tag, so
 * a newline there is rejected too. Inside a script tag anything is allowed except another opening
 * tag.
 */
package net.gartania.engine.control.unit;

import java.io.Reader;

/**
 * 栏目列表/工作流样式单元内容的语法检查：脚本标记&lt;% %&gt;与变量标记&lt;$名称$&gt;须成对且不嵌套，
 * 变量名只能由字母、数字、下划线及"."组成。有错误时抛出带行号的异常。
 */
public class ItemUnitParser {
	public ItemUnitParser() {
	}

	public void parse(Reader reader) throws Exception {
		StringBuffer buf = new StringBuffer();
		char[] cbuf = new char[4096];
		int n = 0;
		while ((n = reader.read(cbuf)) != -1) {
			buf.append(cbuf, 0, n);
		}
		String text = buf.toString();
		int line = 1;
		int scriptLine = -1;
		int varLine = -1;
		StringBuffer varName = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A zero lookahead at the end of the text means a final '<', '%' or '$' never opens or
			// closes a tag.
			char next = (i + 1 < text.length() ? text.charAt(i + 1) : 0);
			if (c == '\n') {
				line++;
			}
			if (varLine != -1) {
				if (c == '$' && next == '>') {
					// "<$$>" fails here, while "<$a.b$>" passes.
					if (varName.length() == 0) {
						throw new Exception("第" + varLine + "行：变量标记中缺少变量名");
					}
					varLine = -1;
					i++;
				} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
					varName.append(c);
				} else {
					throw new Exception("第" + varLine + "行：变量标记<$" + varName + "中含有非法字符[" + c + "]");
				}
				continue;
			}
			if (scriptLine != -1) {
				if (c == '%' && next == '>') {
					scriptLine = -1;
					i++;
				} else if (c == '<' && next == '%') {
					throw new Exception("第" + line + "行：脚本标记<%不能嵌套，第" + scriptLine + "行的<%未结束");
				}
				continue;
			}
			if (c == '<' && next == '%') {
				scriptLine = line;
				i++;
			} else if (c == '<' && next == '$') {
				varLine = line;
				varName = new StringBuffer();
				i++;
			} else if (c == '%' && next == '>') {
				throw new Exception("第" + line + "行：%>没有对应的<%");
			} else if (c == '$' && next == '>') {
				throw new Exception("第" + line + "行：$>没有对应的<$");
			}
		}
		if (scriptLine != -1) {
			throw new Exception("第" + scriptLine + "行：脚本标记<%没有结束");
		}
		if (varLine != -1) {
			throw new Exception("第" + varLine + "行：变量标记<$没有结束");
		}
	}
}
