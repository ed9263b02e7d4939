/*
 * A process-wide registry, reached through one static instance, that holds template engines, data
 * engines and object caches in a single map keyed by configuration name. Each kind has its own key
 * prefix, so one conf name can hold one object of each kind. Every method synchronizes on the
 * instance.
 */
package net.gartania.engine.cache;

import java.util.HashMap;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;

/**
 * <p>
 * Title: 业务工程系统(交易数据、网站内容管理)
 * </p>
 * <p>
 * Description: 组件对象缓存管理器
 * </p>
 */

public class MultiObjectCache {

	private static MultiObjectCache cache = new MultiObjectCache();

	private HashMap objects = new HashMap();

	public static MultiObjectCache getInstance() {

		return cache;

	}

	public synchronized TemplateEngine getTemplateEngine(String conf) {

		// Returns null when nothing was stored for conf. The prefix keeps the cast matched to what
		// putTemplateEngine stored.
		return (TemplateEngine) objects.get("#t_" + conf);

	}

	public synchronized void putTemplateEngine(String conf, TemplateEngine tEngine) {

		objects.put("#t_" + conf, tEngine);

	}

	public synchronized DataEngine getDataEngine(String conf) {

		return (DataEngine) objects.get("#d_" + conf);

	}

	public synchronized void putDataEngine(String conf, DataEngine dEngine) {

		objects.put("#d_" + conf, dEngine);

	}

	public synchronized ObjectCache getObjectCache(String conf) {
		return (ObjectCache) objects.get("#o_" + conf);

	}

	public synchronized void putObjectCache(String conf, ObjectCache cache) {

		objects.put("#o_" + conf, cache);

	}

	/**
	 * Clears all three kinds at once, so every getter returns null until callers put objects
	 * again.
	 */
	public synchronized void refresh() {

		if (objects.size() > 0) {

			objects.clear();
		}

	}
}
