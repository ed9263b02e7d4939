/*
 * Collects the rows of one result page together with the paging figures and the template Id. The
 * figures are plain values set by the caller; nothing here computes them from the rows.
 */
package net.gartania.engine;

import java.util.ArrayList;

/**
 * 一页查询结果及分页信息
 */
public class ListResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList rows = new ArrayList();
    private int temp_Id = 0;
    /**
     * Pages are counted from 1, which is the default.
     */
    private int currentPage = 1;
    private int pageSize = 0;
    private int totalRecord = 0;
    private int totalPage = 0;

    public ListResult() {
    }

    public void add(ListObjectBean bean) {
        rows.add(bean);
    }

    public ListObjectBean get(int index) {
        return (ListObjectBean) rows.get(index);
    }

    public int length() {
        return rows.size();
    }

    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
