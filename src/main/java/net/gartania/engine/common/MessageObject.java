/*
 * An immutable pair of a result code and a message or output text, both set once in the
 * constructor.
 */
package net.gartania.engine.common;

/**
 * 处理结果：code为-1表示出错，message为错误信息或输出内容。
 */
public class MessageObject {
	private int code = 0;
	private String message = null;

	public MessageObject(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
