/*
 * Serializable holder for one cached page: its name, type, content and cache time in milliseconds.
 * The content may be a byte array or any other object, which ContentCache.showContent writes out
 * as raw bytes or as text.
 */
package net.gartania.engine.cache;

/**
 * 页面缓存条目：名称(请求地址)、类型、内容和缓存时刻(毫秒)
 */
public class ContentObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name = null;
    private int type = 0;
    private Object content = null;
    /**
     * Stays 0 until set; cache expiry compares against this value.
     */
    private long cacheTime = 0;

    public ContentObject() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
}
