/*
 * Hands out increasing integer ids for one table and field. The first call asks
 * UserDataManager.getNextId for the database value; later calls add one in memory, and
 * synchronization keeps concurrent callers from receiving the same id.
 */
package net.gartania.engine.manager;

/**
 * 变长行数据表的内存整数序列：首次取值时从数据库取最大值加1，之后在内存中递增（由ObjectCache按表和字段各保存一个）
 */
public class IntegerSequence {
    private String tableName = null;
    private String fieldName = null;
    private int currentId = 0;
    private boolean initialized = false;

    public IntegerSequence(String tableName, String fieldName) {
        this.tableName = tableName;
        this.fieldName = fieldName;
    }

    public synchronized int getNextId(UserDataManager udm) throws Exception {
        if (!initialized) {
            currentId = udm.getNextId(fieldName, new StringBuffer(" from " + tableName));
            initialized = true;
        } else {
            currentId++;
        }
        return currentId;
    }
}
