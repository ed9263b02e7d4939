package net.gartania.engine.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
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
 * 定义对象缓存：按配置文件缓存模板、表别名、代码表、校验规则、HTML单元、查询列表、提交用表映像和整数序列
 */
public class ObjectCache {
    /** 全部实例，用于清除表别名缓存 */
    private static ArrayList instances = new ArrayList();

    private String tempConfig = null;
    private String dataConfig = null;

    private HashMap templates = new HashMap();
    private HashMap dataObjects = new HashMap();
    private HashMap listObjects = new HashMap();
    private HashMap htmlUnits = new HashMap();
    private HashMap fieldVerifies = null;
    private HashMap userTables = null;
    private HashMap codeTables = null;
    private HashMap sequences = new HashMap();
    private HashMap resourceUrls = new HashMap();

    private ObjectCache(String tempConfig, String dataConfig) {
        this.tempConfig = tempConfig;
        this.dataConfig = dataConfig;
    }

    public static ObjectCache getInstance() {
        return getInstance(null, null);
    }

    /**
     * @param tempConfig 模板定义所在数据源的配置文件，null为系统默认
     * @param dataConfig 业务数据所在数据源的配置文件，null为系统默认
     */
    public static ObjectCache getInstance(String tempConfig, String dataConfig) {
        String conf = String.valueOf(tempConfig) + "|" + String.valueOf(dataConfig);
        MultiObjectCache mCache = MultiObjectCache.getInstance();
        synchronized (ObjectCache.class) {
            ObjectCache cache = mCache.getObjectCache(conf);
            if (cache == null) {
                cache = new ObjectCache(tempConfig, dataConfig);
                mCache.putObjectCache(conf, cache);
                synchronized (instances) {
                    instances.add(cache);
                }
            }
            return cache;
        }
    }

    public String getTempConfig() {
        return tempConfig;
    }

    public String getDataConfig() {
        return dataConfig;
    }

    private Connection getConnection() throws Exception {
        if (tempConfig != null) {
            return ConnectionManager.getInstance().getConnection(tempConfig);
        }
        return ConnectionManager.getInstance().getConnection();
    }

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
        synchronized (templates) {
            Template template = (Template) templates.get(id);
            if (template != null) {
                return template;
            }
            Connection conn = null;
            try {
                conn = getConnection();
                TemplateManager tm = getTemplateManager(conn);
                template = tm.makeTemplate(id.intValue());
                if (template == null) {
                    return null;
                }
                TemplateField[] fields = tm.makeTempFields(id.intValue());
                for (int i = 0; fields != null && i < fields.length; i++) {
                    template.add(fields[i]);
                }
                template.setActionClass(tm.getTemplateActionClass(template));
                template.setFieldPermission(tm.getTemplateFieldPermission(id.intValue()));
                loadOtherSetting(conn, template);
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

    /**
     * 读取TemplateManager.makeTemplate未保存的设置：访问条件、计算公式和入口标志
     */
    private void loadOtherSetting(Connection conn, Template template) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select AccessCondition,Formular,isEntrance from TemplateDefine_sys where Temp_Id=?");
            ps.setInt(1, template.getTemp_Id());
            rs = ps.executeQuery();
            if (rs.next()) {
                template.setAccessCondition(rs.getString("AccessCondition"));
                template.setFormular(rs.getString("Formular"));
                template.setIsEntrance(rs.getInt("isEntrance"));
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    public void removeTemplate(Object id) {
        Integer key = toKey(id);
        synchronized (templates) {
            if (key == null) {
                templates.clear();
            } else {
                templates.remove(key);
            }
        }
    }

    // ---------------------------------------------------------------- 提交用表映像

    /**
     * 模板提交用的表映像(每次返回克隆)：actionType为0时是新增表，否则为修改表，均包含文件字段；没有表时返回null
     */
    public TableObject[] getDataObject(Integer tempId, int actionType) throws Exception {
        String key = tempId + (actionType == 0 ? "_0" : "_1");
        TableObject[] tables = null;
        synchronized (dataObjects) {
            tables = (TableObject[]) dataObjects.get(key);
            if (tables == null) {
                Connection conn = null;
                try {
                    conn = getConnection();
                    ResourceBuilder rb = new ResourceBuilder();
                    if (actionType == 0) {
                        tables = rb.createAddTableObject(conn, tempId.intValue(), true);
                    } else {
                        tables = rb.createTableObject(conn, tempId.intValue(), true);
                    }
                } finally {
                    ConnectionManager.close(conn);
                }
                if (tables == null) {
                    return null;
                }
                dataObjects.put(key, tables);
            }
        }
        return TableObject.cloneTables(tables);
    }

    public void removeDataObject(Object id) {
        Integer key = toKey(id);
        synchronized (dataObjects) {
            if (key == null) {
                dataObjects.clear();
            } else {
                dataObjects.remove(key + "_0");
                dataObjects.remove(key + "_1");
            }
        }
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
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                ps = conn.prepareStatement("select Alias,DbTableName,BusinessName from UserTableDefine_sys where Id>0");
                rs = ps.executeQuery();
                while (rs.next()) {
                    String alias = rs.getString("Alias");
                    if (alias != null) {
                        map.put(alias.trim(), new String[]{rs.getString("DbTableName"), rs.getString("BusinessName")});
                    }
                }
                userTables = map;
            } catch (Exception ex) {
                ex.printStackTrace();
                return map;
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
                ConnectionManager.close(conn);
            }
        }
        return userTables;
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
        return (String[]) getUserTables().get(alias.trim());
    }

    /**
     * 清除全部缓存实例中的业务表别名和代码表信息(业务表定义改变后调用)
     */
    public static void removeUserTable() {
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
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = getConnection();
                ps = conn.prepareStatement("select Alias,TableName,ItemTableName from AssisInputRegister_sys");
                rs = ps.executeQuery();
                while (rs.next()) {
                    String alias = rs.getString("Alias");
                    if (alias != null) {
                        map.put(alias.trim(), new String[]{rs.getString("TableName"), rs.getString("ItemTableName")});
                    }
                }
                codeTables = map;
            } catch (Exception ex) {
                ex.printStackTrace();
                return map;
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
                ConnectionManager.close(conn);
            }
        }
        return codeTables;
    }

    /**
     * 代码别名对应的代码定义表，没有时返回null
     */
    public String getCodeMainTable(String mainAlias) {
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
            if (resourceUrls.containsKey(key)) {
                return (String) resourceUrls.get(key);
            }
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            String url = null;
            try {
                conn = getConnection();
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
        synchronized (templates) {
            templates.clear();
        }
        synchronized (dataObjects) {
            dataObjects.clear();
        }
        synchronized (listObjects) {
            listObjects.clear();
        }
        synchronized (htmlUnits) {
            htmlUnits.clear();
        }
        synchronized (sequences) {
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
