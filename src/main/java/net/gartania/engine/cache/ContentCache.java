/*
 * Base class for the page content cache. getInstance hands out one lazily created, process-wide
 * memory cache for type 2 and null for any other type. Subclasses store and look up ContentObject
 * entries per request and application, and clear them per application. showContent writes an
 * entry's content to the servlet response.
 */
package net.gartania.engine.cache;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sylaria.util.Configuration;

/**
 * 页面内容缓存：类型2为内存缓存(ContentCacheMemory)
 */
public abstract class ContentCache {
    /** 内存缓存 */
    public static final int CACHE_MEMORY = 2;
    /**
     * Created on the first getInstance(2) call under the class lock, then shared by all callers.
     */
    private static ContentCache memoryCache = null;

    /**
     * 取得缓存实例，目前只有类型2(内存)有实现，其它类型返回null
     */
    public static synchronized ContentCache getInstance(int type) {
        if (type == CACHE_MEMORY) {
            if (memoryCache == null) {
                memoryCache = new ContentCacheMemory();
            }
            return memoryCache;
        }
        return null;
    }

    /**
     * 清除应用中的页面缓存
     */
    public static void removeCache(ServletContext application) {
        if (application == null) {
            return;
        }
        // Always clears the memory cache, because that is the only type getInstance creates.
        ContentCache cache = getInstance(CACHE_MEMORY);
        cache.clearCache(application);
    }

    /**
     * 取缓存的内容，超过interval毫秒或没有缓存时返回null
     */
    public abstract ContentObject getContent(HttpServletRequest request, ServletContext application, long interval);

    public abstract void setContent(HttpServletRequest request, ServletContext application, Object content);

    protected abstract void clearCache(ServletContext application);

    /**
     * 把缓存内容输出到响应：字符串按页面编码写出，字节数组原样写出
     */
    public void showContent(HttpServletRequest request, HttpServletResponse response, ContentObject co) throws Exception {
        if (co == null || co.getContent() == null) {
            return;
        }
        Object content = co.getContent();
        String encoding = Configuration.getInstance().getContentEncoding();
        // A content type that is already set is kept; otherwise HTML with the configured encoding
        // is used.
        if (response.getContentType() == null) {
            response.setContentType("text/html; charset=" + encoding);
        }
        // Byte arrays go to the output stream unchanged, and anything else is written through
        // toString on the writer. Only one of the two is obtained per call, as servlet responses
        // refuse to mix them.
        if (content instanceof byte[]) {
            OutputStream out = response.getOutputStream();
            out.write((byte[]) content);
            out.flush();
        } else {
            PrintWriter out = response.getWriter();
            out.print(content.toString());
            out.flush();
        }
    }
}
