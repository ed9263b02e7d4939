/*
 * Caches page content in memory, keyed by request URI plus query string. Entries live in a static
 * map that setContent publishes as the "cache_data_2" application attribute. getContent reads only
 * through that attribute, so nothing is found before the first setContent. clearCache removes the
 * attribute and starts a fresh map.
 */
package net.gartania.engine.cache;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Title: 业务工程系统(交易数据、网站内容管理)
 * </p>
 * <p>
 * Description: 采用HashMap内存缓存解决页面缓存
 * </p>
 */

public class ContentCacheMemory extends ContentCache {

	private static HashMap indexes = new HashMap();

	public ContentCacheMemory() {

	}

	public ContentObject getContent(HttpServletRequest request,
			ServletContext application, long interval) {
		// Example key: URI "/page.jsp" with query "id=5" becomes "/page.jsp?id=5"; without a query
		// it is just the URI.
		String uri = request.getRequestURI()
				+ (request.getQueryString() == null ? "" : "?"
						+ request.getQueryString());

		ContentObject co = null;
		HashMap _index = null;

		if (application.getAttribute("cache_data_2") != null) {

			_index = (HashMap) application.getAttribute("cache_data_2");
			synchronized (_index) {
				co = (ContentObject) _index.get(uri);
			}

			if (co != null) {

				// An entry stored at time T is returned only while T + interval is not before now.
				// With interval 60000 it stops being returned after one minute but stays in the
				// map.
				if ((co.getCacheTime() + interval) < System.currentTimeMillis()) {
					return null;
				}

			}

		} else {
			return null;
		}

		return co;
	}

	protected void clearCache(ServletContext application) {
		if (application.getAttribute("cache_data_2") != null) {

			synchronized (application.getAttribute("cache_data_2")) {

				application.removeAttribute("cache_data_2");
				// The old entries are no longer reachable through the attribute; the next
				// setContent publishes this new, empty map.
				indexes = new HashMap();
			}
		}
	}

	public void setContent(HttpServletRequest request,
			ServletContext application, Object content) {
		String uri = request.getRequestURI()
				+ (request.getQueryString() == null ? "" : "?"
						+ request.getQueryString());

		synchronized (indexes) {
			ContentObject co = (ContentObject) indexes.get(uri);
			// The map is published lazily, which also re-publishes it after clearCache removed it.
			if (application.getAttribute("cache_data_2") == null)
				application.setAttribute("cache_data_2", indexes);

			if (co == null) {

				co = new ContentObject();
				co.setName(uri);
				co.setType(CACHE_MEMORY);
				indexes.put(co.getName(), co);

			}

			// An existing entry is updated in place, so re-storing a URI refreshes its content and
			// timestamp.
			co.setContent(content);
			co.setCacheTime(System.currentTimeMillis());
		}
	}

}
