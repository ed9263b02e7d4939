/*
 * Holds the cells of one result row in column order, tagged with its row index; cells are appended
 * with add and read back by position.
 */
package net.gartania.engine;

import java.util.ArrayList;

/**
 * 查询结果中的一行
 */
public class ListObjectBean implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private int rowIndex = 0;
    private ArrayList cells = new ArrayList();

    public ListObjectBean(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void add(ListFieldBean bean) {
        cells.add(bean);
    }

    public ListFieldBean get(int index) {
        return (ListFieldBean) cells.get(index);
    }

    public int length() {
        return cells.size();
    }
}
