/*
 * Serializable value object for one attachment record. Each getter returns exactly what its setter
 * stored, with no checks or conversion.
 */
package net.gartania.engine.eo;

/**
 * 附件条目：附件表中一行（记录Id、表Id、序号、文件名、存放地址、类型、大小）
 */
public class Attachment implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Numeric fields default to 0 and text fields to null until their setters are called.
     */
    private int id = 0;
    private int tableId = 0;
    private int seqId = 0;
    private String fileName = null;
    private String url = null;
    private String contentType = null;
    /**
     * Stored as an int, so the size cannot exceed Integer.MAX_VALUE.
     */
    private int size = 0;
    private String redact = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getRedact() {
        return redact;
    }

    public void setRedact(String redact) {
        this.redact = redact;
    }
}
