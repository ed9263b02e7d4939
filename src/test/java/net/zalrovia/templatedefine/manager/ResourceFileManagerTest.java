/*
 * Runs one add, read, update and delete cycle on IncludeUrlDefine_sys through the
 * ResourceFileManager that getInstance returns, using the test connection. Every row uses a class
 * name unique to the test instance, and cleanup deletes by that prefix afterwards.
 */
package net.zalrovia.templatedefine.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;

/** The system resources (IncludeUrlDefine_sys) through the dialect class ResourceFileManager.getInstance loads. */
class ResourceFileManagerTest extends ConnectionTestSupport
{
    /**
     * nanoTime modulo 10^8, written in base 36, keeps the suffix to at most six characters while
     * still varying between runs.
     */
    String cls="resclass_"+Long.toString(System.nanoTime()%100000000L,36);

    @AfterEach
    void cleanUp() throws Exception
    {
        // A prefix match also catches the class name with the suffix added by the update, so a
        // test that fails halfway still leaves no rows.
        exec("delete from IncludeUrlDefine_sys where ClassName like ?",cls+"%");
    }

    @Test
    void systemResourcesAddReadUpdateDelete() throws Exception
    {
        ResourceFileManager rfm=ResourceFileManager.getInstance();
        rfm.setConnection(conn);
        // The array holds the display name, the class name and the URL, in that order.
        rfm.addSysResource(new String[]{"日历脚本",cls,"sinc/calendar.js"});
        String id=""+intOf("select Inc_Id from IncludeUrlDefine_sys where ClassName=?",cls);
        // The detail array is the Id followed by the three values that were added.
        assertArrayEquals(new String[]{id,"日历脚本",cls,"sinc/calendar.js"},rfm.getSysResDetail(id));
        assertTrue(rfm.getSysResourceClass().contains(cls));
        rfm.updateSysResource(id,new String[]{"校验脚本",cls+"改","sinc/validInput.js"});
        assertEquals(cls+"改",rfm.getSysResDetail(id)[2]);
        rfm.deleteSysResource(id);
        // Once the row is deleted, the detail lookup returns null instead of throwing.
        assertNull(rfm.getSysResDetail(id));
    }
}
