package net.gartania.call.eo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 查询结果的一行，按列的顺序保存FieldDataObject。
 */
public class DataLineObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList fields = new ArrayList();

	public DataLineObject() {
	}

	public void add(FieldDataObject field) {
		fields.add(field);
	}

	public FieldDataObject get(int index) {
		return (FieldDataObject) fields.get(index);
	}

	/** 按列标签取字段（不区分大小写），无时为null */
	public FieldDataObject get(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			FieldDataObject f = (FieldDataObject) fields.get(i);
			if (f.getFieldName().equalsIgnoreCase(fieldName)) {
				return f;
			}
		}
		return null;
	}

	public int length() {
		return fields.size();
	}
}
