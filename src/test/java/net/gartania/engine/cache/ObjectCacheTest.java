/*
 * Checks that ObjectCache answers alias and list lookups from memory. A direct database update
 * stays unseen until removeUserTable or refresh drops the cached entries, and the next lookup then
 * reads the new rows.
 */
package net.gartania.engine.cache;

import static net.sylaria.common.TestDatabase.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.gartania.engine.ListObject;
import net.gartania.engine.StoredDefinitions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** ObjectCache keeps definitions until removeUserTable/refresh drops them. */
class ObjectCacheTest
{
    @RegisterExtension
    final StoredDefinitions d=new StoredDefinitions();

    @Test
    void tableAliasesStayUntilRemoveUserTable() throws Exception
    {
        ObjectCache cache=ObjectCache.getInstance();
        assertEquals(d.tableName,cache.getTableNameByAlias(d.alias));
        assertEquals("资源表",cache.getTableByAlias(d.alias)[1]);
        exec("update UserTableDefine_sys set DbTableName='renamed' where Id="+d.tableId);
        // The row is already renamed, but the old name still comes back, so this lookup does not
        // reread the table.
        assertEquals(d.tableName,cache.getTableNameByAlias(d.alias));
        ObjectCache.removeUserTable();
        assertEquals("renamed",cache.getTableNameByAlias(d.alias));
        // An unknown alias gives null rather than an exception.
        assertNull(cache.getTableNameByAlias(d.alias+"x"));
    }

    @Test
    void refreshReloadsCachedListObjects() throws Exception
    {
        ObjectCache cache=ObjectCache.getInstance();
        ListObject list=cache.getListObject1(d.listId);
        assertEquals(2,list.length());
        // The second call returns the same instance, which proves the list object is cached.
        assertSame(list,cache.getListObject1(d.listId));
        exec("update QueryListDefine_sys set ListName='新名' where Id="+d.listId);
        cache.refresh();
        ListObject again=cache.getListObject1(d.listId);
        // After refresh a new object is built, and it carries the updated name.
        assertNotSame(list,again);
        assertEquals("新名",again.getListName());
    }
}
