/*
 * Caches definition objects read from the template database, with one instance per pair of
 * template and data configuration. Instances live in MultiObjectCache and are also appended to a
 * static list, so removeUserTable can reset every instance. Each getter checks its map under that
 * map's lock; on a miss it opens a connection, loads through TemplateManager, ResourceBuilder or
 * direct SQL, stores the result and closes the connection. Null results and failures are not
 * cached, except for resource URLs. Field verifies, user tables and code tables are loaded whole
 * on first use under the instance lock, and refresh empties everything.
 */
package net.gartania.engine.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 定义对象缓存：按配置文件缓存模板、表别名、代码表、校验规则、HTML单元、查询列表和整数序列
 */
public class ObjectCache {
    /** 全部实例，用于清除表别名缓存 */
    private static ArrayList instances = new ArrayList();

    /**
     * Null means the default connection and a null database type for TemplateManager; dataConfig
     * is used only in the instance key and is not stored.
     */
    private String tempConfig = null;

    private HashMap templates = new HashMap();
    private HashMap listObjects = new HashMap();
    private HashMap htmlUnits = new HashMap();
    /**
     * These three stay null until first loaded; setting them back to null forces a full reload on
     * the next lookup.
     */
    private HashMap fieldVerifies = null;
    private HashMap userTables = null;
    private HashMap codeTables = null;
    private HashMap sequences = new HashMap();
    private HashMap resourceUrls = new HashMap();

    private ObjectCache(String tempConfig) {
        this.tempConfig = tempConfig;
    }

    public static ObjectCache getInstance() {
        return getInstance(null, null);
    }

    /**
     * @param tempConfig 模板定义所在数据源的配置文件，null为系统默认
     * @param dataConfig 业务数据所在数据源的配置文件，null为系统默认
     */
    public static ObjectCache getInstance(String tempConfig, String dataConfig) {
        // String.valueOf turns null into "null", so getInstance() and getInstance(null, null)
        // share the key "null|null".
        String conf = String.valueOf(tempConfig) + "|" + String.valueOf(dataConfig);
        MultiObjectCache mCache = MultiObjectCache.getInstance();
        // The lookup and creation happen under one class lock, so two callers with the same key
        // cannot each create an instance through this method.
        synchronized (ObjectCache.class) {
            ObjectCache cache = mCache.getObjectCache(conf);
            if (cache == null) {
                cache = new ObjectCache(tempConfig);
                mCache.putObjectCache(conf, cache);
                synchronized (instances) {
                    instances.add(cache);
                }
            }
            return cache;
        }
    }

    private Connection getConnection() throws Exception {
        if (tempConfig != null) {
            return ConnectionManager.getInstance().getConnection(tempConfig);
        }
        return ConnectionManager.getInstance().getConnection();
    }

    /**
     * The database type is taken from the configuration only when tempConfig is set and has a
     * configuration; otherwise null is passed. The manager is bound to the caller's connection,
     * and the caller closes it.
     */
    private TemplateManager getTemplateManager(Connection conn) {
        String dbType = null;
        if (tempConfig != null) {
            Configuration conf = ConnectionManager.getInstance().getConfiguration(tempConfig);
            if (conf != null) {
                dbType = conf.getDb_Type();
            }
        }
        TemplateManager tm = TemplateManager.getInstance(dbType);
        tm.setConnection(conn);
        return tm;
    }

    /**
     * Integers are used as they are; other objects are trimmed and parsed, so " 12 " gives 12 and
     * "abc" gives null.
     */
    private static Integer toKey(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof Integer) {
            return (Integer) id;
        }
        String s = String.valueOf(id).trim();
        return StringTools.isInteger(s) ? Integer.valueOf(s) : null;
    }

    // ---------------------------------------------------------------- 模板

    /**
     * 取模板，不在缓存中时从数据库装载(定义、字段、动作类、字段权限)；模板不存在时返回null
     */
    public Template getTemplate(Integer id) {
        if (id == null) {
            return null;
        }
        // The whole database load runs while holding the map lock, so concurrent misses wait
        // instead of loading twice, but lookups of other ids also wait.
        synchronized (templates) {
            Template template = (Template) templates.get(id);
            if (template != null) {
                return template;
            }
            Connection conn = null;
            try {
                conn = getConnection();
                TemplateManager tm = getTemplateManager(conn);
                // The template is put in the map only after its fields, action class, permissions
                // and configuration are set, so no half-built template is ever returned from the
                // cache.
                template = tm.makeTemplate(id.intValue());
                if (template == null) {
                    // A missing template is not cached, so each later call queries the database
                    // again.
                    return null;
                }
                TemplateField[] fields = tm.makeTempFields(id.intValue());
                for (int i = 0; fields != null && i < fields.length; i++) {
                    template.add(fields[i]);
                }
                template.setActionClass(tm.getTemplateActionClass(template));
                template.setFieldPermission(tm.getTemplateFieldPermission(id.intValue()));
                template.setTempConfig(tempConfig);
                template.setNewLoaded(true);
                templates.put(id, template);
                return template;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                ConnectionManager.close(conn);
            }
        }
    }

    public void removeTemplate(Object id) {
        Integer key = toKey(id);
        synchronized (templates) {
            // A null or non-numeric id clears every cached template.
            if (key == null) {
                templates.clear();
            } else {
                templates.remove(key);
            }
        }
    }

    // ---------------------------------------------------------------- 提交用表映像

    /**
     * 提交用的表映像不缓存（每次提交由ResourceBuilder重新生成），没有需要清除的内容
     */
    public void removeDataObject(Object id) {
    }

    // ---------------------------------------------------------------- 查询列表

    /**
     * 按查询列表Id取查询列表(含列)，不存在时返回null
     */
    public ListObject getListObject1(int listId) {
        Integer key = Integer.valueOf(listId);
        synchronized (listObjects) {
            ListObject list = (ListObject) listObjects.get(key);
            if (list != null) {
                return list;
            }
            Connection conn = null;
            try {
                conn = getConnection();
                // Null is not cached, so a missing list is looked up again on each call.
                list = new ResourceBuilder().createListObject1(conn, listId, true);
                if (list != null) {
                    listObjects.put(key, list);
                }
                return list;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                ConnectionManager.close(conn);
            }
        }
    }

    /**
     * 清除查询列表缓存(模板编译后调用；列表与模板的对应可能变化，所以全部清除)
     */
    public void removeListObject(Object id) {
        // The id is ignored and every list is dropped.
        synchronized (listObjects) {
            listObjects.clear();
        }
    }

    // ---------------------------------------------------------------- HTML单元

    public I_HtmlUnit getHtmlUnit(int id) {
        Integer key = Integer.valueOf(id);
        synchronized (htmlUnits) {
            I_HtmlUnit unit = (I_HtmlUnit) htmlUnits.get(key);
            if (unit != null) {
                return unit;
            }
            Connection conn = null;
            try {
                conn = getConnection();
                unit = getTemplateManager(conn).getHtmlUnit(id);
                if (unit != null) {
                    htmlUnits.put(key, unit);
                }
                return unit;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                ConnectionManager.close(conn);
            }
        }
    }

    public void removeHtmlUnit(Integer id) {
        synchronized (htmlUnits) {
            if (id == null) {
                htmlUnits.clear();
            } else {
                htmlUnits.remove(id);
            }
        }
    }

    // ---------------------------------------------------------------- 校验规则

    /**
     * 字段校验规则，不存在时返回null
     */
    public FieldVerify getFieldVerify(int id) {
        // The instance lock is the same one taken by removeUserTable and refresh, so a reset
        // cannot interleave with a load. The map is assigned only after a complete read, so a
        // failure leaves it null and the next call retries.
        synchronized (this) {
            if (fieldVerifies == null) {
                HashMap map = new HashMap();
                Connection conn = null;
                try {
                    conn = getConnection();
                    ArrayList list = getTemplateManager(conn).getFieldVerifyDefine();
                    for (int i = 0; i < list.size(); i++) {
                        FieldVerify fv = (FieldVerify) list.get(i);
                        map.put(Integer.valueOf(fv.getId()), fv);
                    }
                    fieldVerifies = map;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                } finally {
                    ConnectionManager.close(conn);
                }
            }
            return (FieldVerify) fieldVerifies.get(Integer.valueOf(id));
        }
    }

    // ---------------------------------------------------------------- 业务表别名

    private synchronized HashMap getUserTables() {
        if (userTables == null) {
            HashMap map = new HashMap();
            // Only rows with Id > 0 are read. On failure the partial map is returned but not
            // stored, so the next call reads the table again.
            if (!readAliasTable("select Alias,DbTableName,BusinessName from UserTableDefine_sys where Id>0", map)) {
                return map;
            }
            userTables = map;
        }
        return userTables;
    }

    /**
     * 读取别名对照表到map：查询的第一列为别名，map的值为{第二列, 第三列}；出错时返回false，map中为已读取的部分
     */
    private boolean readAliasTable(String sql, HashMap map) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            // Rows with a null alias are skipped, keys are trimmed, and a later row with the same
            // alias replaces the earlier one.
            while (rs.next()) {
                String alias = rs.getString(1);
                if (alias != null) {
                    map.put(alias.trim(), new String[]{rs.getString(2), rs.getString(3)});
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(conn);
        }
    }

    /**
     * 表别名对应的数据库表名，没有时返回null
     */
    public String getTableNameByAlias(String alias) {
        String[] table = getTableByAlias(alias);
        return table == null ? null : table[0];
    }

    /**
     * 表别名对应的 {数据库表名, 业务名称}，没有时返回null
     */
    public String[] getTableByAlias(String alias) {
        if (alias == null) {
            return null;
        }
        // The alias is trimmed to match the trimmed keys; the lookup is case-sensitive, so "Emp"
        // and "emp" are different aliases.
        return (String[]) getUserTables().get(alias.trim());
    }

    /**
     * 清除全部缓存实例中的业务表别名和代码表信息(业务表定义改变后调用)
     */
    public static void removeUserTable() {
        // The list lock is taken before each instance's lock, and the instance lock is the one
        // getUserTables and getCodeTables synchronize on.
        synchronized (instances) {
            for (Iterator it = instances.iterator(); it.hasNext(); ) {
                ObjectCache cache = (ObjectCache) it.next();
                synchronized (cache) {
                    cache.userTables = null;
                    cache.codeTables = null;
                }
            }
        }
    }

    // ---------------------------------------------------------------- 代码表

    private synchronized HashMap getCodeTables() {
        if (codeTables == null) {
            HashMap map = new HashMap();
            // As with user tables, a failed read returns the partial map without storing it, so
            // the next call retries.
            if (!readAliasTable("select Alias,TableName,ItemTableName from AssisInputRegister_sys", map)) {
                return map;
            }
            codeTables = map;
        }
        return codeTables;
    }

    /**
     * 代码别名对应的代码定义表，没有时返回null
     */
    public String getCodeMainTable(String mainAlias) {
        // The stored pair is {TableName, ItemTableName}, so index 0 is the definition table and
        // getCodeItemTable uses index 1.
        String[] t = mainAlias == null ? null : (String[]) getCodeTables().get(mainAlias.trim());
        return t == null ? null : t[0];
    }

    /**
     * 代码别名对应的代码项表，没有时返回null
     */
    public String getCodeItemTable(String mainAlias) {
        String[] t = mainAlias == null ? null : (String[]) getCodeTables().get(mainAlias.trim());
        return t == null ? null : t[1];
    }

    // ---------------------------------------------------------------- 序列与资源

    /**
     * 表字段的整数序列(每个表和字段一个)
     */
    public IntegerSequence getIntegerSequence(String tableName, String fieldName) {
        // Both names must be non-null; they are lower-cased, so ("Emp", "ID") and ("emp", "id")
        // share one sequence.
        String key = tableName.toLowerCase() + "." + fieldName.toLowerCase();
        synchronized (sequences) {
            IntegerSequence seq = (IntegerSequence) sequences.get(key);
            if (seq == null) {
                seq = new IntegerSequence(tableName, fieldName);
                sequences.put(key, seq);
            }
            return seq;
        }
    }

    /**
     * 系统资源(ResourceDefine)的地址：参数为整数时按Id查找，否则按名称查找；没有时返回null
     */
    public String getResourceUrl(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        synchronized (resourceUrls) {
            // containsKey tells a cached "no such resource" (stored as null) apart from a name not
            // yet looked up, so misses are not queried again until refresh.
            if (resourceUrls.containsKey(key)) {
                return (String) resourceUrls.get(key);
            }
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            String url = null;
            try {
                conn = getConnection();
                // Integer text looks up by Id and anything else by Name; for example, "15" matches
                // Id 15, while "home" matches Name "home".
                if (StringTools.isInteger(key)) {
                    ps = conn.prepareStatement("select Url from ResourceDefine where Id=?");
                    ps.setInt(1, Integer.parseInt(key));
                } else {
                    ps = conn.prepareStatement("select Url from ResourceDefine where Name=?");
                    ps.setString(1, key);
                }
                rs = ps.executeQuery();
                if (rs.next()) {
                    url = rs.getString("Url");
                }
                resourceUrls.put(key, url);
            } catch (Exception ex) {
                // After an exception nothing is stored, so the name is queried again on the next
                // call.
                ex.printStackTrace();
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
                ConnectionManager.close(conn);
            }
            return url;
        }
    }

    /**
     * 清除全部缓存
     */
    public void refresh() {
        // Each map is cleared under its own lock, so the reset is not atomic as a whole; a reader
        // may briefly see some caches emptied and others not.
        synchronized (templates) {
            templates.clear();
        }
        synchronized (listObjects) {
            listObjects.clear();
        }
        synchronized (htmlUnits) {
            htmlUnits.clear();
        }
        synchronized (sequences) {
            // Clearing sequences means later getIntegerSequence calls create new IntegerSequence
            // objects.
            sequences.clear();
        }
        synchronized (resourceUrls) {
            resourceUrls.clear();
        }
        synchronized (this) {
            fieldVerifies = null;
            userTables = null;
            codeTables = null;
        }
        net.gartania.engine.ComponentData.refresh();
    }
}
