/*
 * Keeps the fields of one result row in column order. CommonDataProcess adds one field per column,
 * so get(i) returns column i+1 and length() equals the query's column count.
 */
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

	/**
	 * Throws IndexOutOfBoundsException for any index outside 0 to length()-1.
	 */
	public FieldDataObject get(int index) {
		return (FieldDataObject) fields.get(index);
	}

	public int length() {
		return fields.size();
	}
}
