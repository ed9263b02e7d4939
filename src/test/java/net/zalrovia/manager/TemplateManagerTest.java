/*
 * Checks TemplateManager's deletion and resource lookup on a template that the StoredDefinitions
 * extension defines for each test, going through the inherited connection. Deletion must refuse an
 * id string that contains SQL, remove the template row with its field and list rows, and leave the
 * connection auto-committing. getRelateResources must report the lists, HTML units, tables and
 * field verify pairs that the template refers to.
 */
package net.zalrovia.manager;

import static net.gartania.engine.StoredDefinitions.template;
import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import net.gartania.engine.StoredDefinitions;
import net.sylaria.common.ConnectionTestSupport;
import net.zalrovia.eo.TemplateResource;

/** Templates (TemplateDefine_sys and the rows that hang on them) on the stored template of StoredDefinitions. */
class TemplateManagerTest extends ConnectionTestSupport
{
    /**
     * Registered as an extension, so the ids it provides (tempId, listId, tableId) are set up
     * fresh for each test.
     */
    @RegisterExtension
    final StoredDefinitions d=new StoredDefinitions();
    TemplateManager tm;

    @BeforeEach
    void open() throws Exception
    {
        tm=TemplateManager.getInstance();
        tm.setConnection(conn);
    }

    @Test
    void deleteTemplateRemovesItsRowsAndLeavesTheConnectionAutoCommitting() throws Exception
    {
        template(d.tempId,"删除","e",null);
        // Any id string that is not a plain id list is refused with -1.
        assertEquals(-1,tm.deleteTemplate(d.tempId+" or 1=1"));
        assertEquals(0,tm.deleteTemplate(""+d.tempId));
        assertTrue(conn.getAutoCommit());
        assertEquals(0,intOf("select count(*) from TemplateDefine_sys where Temp_Id=?",d.tempId));
        assertEquals(0,intOf("select count(*) from TemplateFieldDefine_sys where Temp_Id=?",d.tempId));
        assertEquals(0,intOf("select count(*) from ListTemplate_sys where Temp_Id=?",d.tempId));
    }

    @Test
    void relateResourcesNameTheListsUnitsTablesAndVerifyRules() throws Exception
    {
        // The ComponentDefine text declares a list component whose listId value holds an id and a
        // display name separated by a comma, plus a unitId of 7; both come back exactly as given.
        template(d.tempId,"导出","e",null,"ComponentDefine","[列表]\r\nlist\r\nlist1\r\n{listId:\""+d.listId+",资源列表\",unitId:\"7\"}\r\n");
        // Setting PrintCell on field 2 is what makes getFieldVerifyId return the single pair
        // {2,2}.
        exec("update TemplateFieldDefine_sys set PrintCell='2' where Temp_Id=? and Id=2",d.tempId);
        TemplateResource res=tm.getRelateResources(d.tempId);
        assertArrayEquals(new String[]{d.listId+",资源列表"},res.getListId());
        assertArrayEquals(new String[]{"7"},res.getHtmlUnit());
        assertArrayEquals(new String[]{"7"},res.getComponentParser().getHtmlUnitId());
        assertArrayEquals(new String[]{""+d.tableId},res.getTableId());
        assertArrayEquals(new String[][]{{"2","2"}},res.getFieldVerifyId());
    }
}
