/*
 * Turns a component definition text into one ordered map per component, and parses the
 * JS-object-like attribute text that BaseComponent also uses. parseDefinition splits the text into
 * blocks and readLines takes the first five lines of each. parseAttribute and readToken then scan
 * the attributes with a character cursor, unquoting and unescaping quoted tokens. The constructor
 * flag decides whether keys are lowercased.
 */
package net.gartania.engine.common;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 部件定义(TemplateDefine_sys.ComponentDefine)及部件属性的解析。
 * 定义以"\r\n\r\n"分隔部件，每个部件5行：[中文名]、部件类型Id、页面元素名、属性（JS对象文本，如
 * {listId:"12,x",unitId:"3"}）、数据提取SQL（换行写作--n--e--w--l--i--n--e--）。
 */
public class ComponentParser {
	/**
	 * replaceAll treats this as a regex. It contains no special characters, so it matches
	 * literally.
	 */
	public static final String CRLF_MARK = "--n--e--w--l--i--n--e--";

	/** 属性名是否转为小写 */
	private boolean isLowerCaseKey = true;

	public ComponentParser() {
	}

	public ComponentParser(boolean isLowerCaseKey) {
		this.isLowerCaseKey = isLowerCaseKey;
	}

	/**
	 * 解析部件定义，每个部件为一个LinkedHashMap：属性（小写键时为小写），
	 * 另加"name"、"id"、"htmlelement"、"tagdata"（区分大小写时为"name"、"id"、"htmlElement"、"tagData"）。
	 */
	public ArrayList parseDefinition(String componentDefine) {
		ArrayList list = new ArrayList();
		if (componentDefine == null || componentDefine.trim().length() == 0) {
			return list;
		}
		// Only a CRLF blank line separates blocks; text that uses bare \n stays a single block.
		String[] blocks = componentDefine.split("\r\n\r\n");
		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i].trim().length() == 0) {
				continue;
			}
			String[] lines = readLines(blocks[i]);
			LinkedHashMap values = new LinkedHashMap();
			String name = lines[0];
			if (name != null) {
				name = name.trim();
				// For example, "[List]" becomes "List"; a name without brackets is kept as-is
				// after trimming.
				if (name.startsWith("[") && name.endsWith("]") && name.length() >= 2) {
					name = name.substring(1, name.length() - 1);
				}
			}
			// Attributes are added first, so the fixed keys name, id and htmlelement written
			// afterwards override any attribute with the same key.
			values.putAll(parseAttribute(lines[3]));
			values.put("name", name);
			// A missing id line becomes "", while a missing element line becomes null.
			values.put("id", lines[1] == null ? "" : lines[1].trim());
			values.put(isLowerCaseKey ? "htmlelement" : "htmlElement", lines[2] == null ? null : lines[2].trim());
			String tagData = lines[4];
			// The tagdata key is added only when the fifth line has non-blank text.
			if (tagData != null && tagData.trim().length() > 0) {
				values.put(isLowerCaseKey ? "tagdata" : "tagData", tagData.replaceAll(CRLF_MARK, "\r\n"));
			}
			list.add(values);
		}
		return list;
	}

	/** 读出部件的5行，不足的为null */
	static String[] readLines(String block) {
		// Blocks shorter than five lines leave the remaining entries null; lines after the fifth
		// are ignored.
		String[] lines = new String[5];
		try {
			BufferedReader br = new BufferedReader(new StringReader(block));
			for (int i = 0; i < lines.length; i++) {
				lines[i] = br.readLine();
			}
		} catch (java.io.IOException ex) {
			// StringReader不会出现IO异常
		}
		return lines;
	}

	/**
	 * 解析属性文本{name:"value",name2:'value2',name3:12}，键可加引号，值中的\"、\\、\n等按JS转义处理。
	 */
	public Map parseAttribute(String attr) {
		LinkedHashMap map = new LinkedHashMap();
		if (attr == null) {
			return map;
		}
		String s = attr.trim();
		// The braces are stripped independently, so text with only one of them is also accepted.
		if (s.startsWith("{")) {
			s = s.substring(1);
		}
		if (s.endsWith("}")) {
			s = s.substring(0, s.length() - 1);
		}
		int len = s.length();
		int i = 0;
		while (i < len) {
			// 键
			while (i < len && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) {
				i++;
			}
			if (i >= len) {
				break;
			}
			StringBuffer key = new StringBuffer();
			// A quoted key reads up to its closing quote; an unquoted key reads up to ':' and is
			// trimmed.
			i = readToken(s, i, key, ':');
			while (i < len && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			// Without a colon after a key, parsing stops and keeps the pairs read so far. For
			// example, "{a:1,b}" yields only a.
			if (i >= len || s.charAt(i) != ':') {
				break;
			}
			i++;
			while (i < len && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			// 值
			StringBuffer value = new StringBuffer();
			boolean isNull = false;
			if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
				i = readToken(s, i, value, ',');
			} else {
				i = readToken(s, i, value, ',');
				// The bare word null is stored as a Java null, while a quoted "null" stays a
				// string.
				if (value.toString().trim().equals("null")) {
					isNull = true;
				}
			}
			String k = key.toString().trim();
			// Blank keys are dropped. A repeated key keeps its last value but stays at its first
			// position in the LinkedHashMap.
			if (k.length() > 0) {
				map.put(isLowerCaseKey ? k.toLowerCase() : k, isNull ? null : value.toString());
			}
		}
		return map;
	}

	/**
	 * 读一个带引号的串或读到结束符为止的不带引号的串，返回下一个位置
	 */
	private static int readToken(String s, int i, StringBuffer buf, char end) {
		int len = s.length();
		if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
			char quote = s.charAt(i++);
			while (i < len && s.charAt(i) != quote) {
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < len) {
					char n = s.charAt(++i);
					switch (n) {
					case 'n':
						buf.append('\n');
						break;
					case 'r':
						buf.append('\r');
						break;
					case 't':
						buf.append('\t');
						break;
					case 'u':
						if (i + 4 < len) {
							try {
								buf.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
								i += 4;
							} catch (NumberFormatException ex) {
								buf.append(n);
							}
						} else {
							buf.append(n);
						}
						break;
					default:
						// Any other escape, such as \" or \\, keeps the escaped character itself.
						buf.append(n);
					}
				} else {
					buf.append(c);
				}
				i++;
			}
			// Skips past the closing quote. An unterminated string simply runs to the end of the
			// text.
			return i + 1;
		}
		while (i < len && s.charAt(i) != end) {
			buf.append(s.charAt(i++));
		}
		// Unquoted tokens are trimmed in place in the buffer. The returned cursor rests on the end
		// character for the caller to skip.
		String t = buf.toString().trim();
		buf.setLength(0);
		buf.append(t);
		return i;
	}
}
