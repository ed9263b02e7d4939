package net.gartania.engine.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;

/** The engine's data calls that no page of this code makes. */
class UserDataManagerTest extends ConnectionTestSupport
{
    String guid="elecstamp_"+System.nanoTime();

    @AfterEach
    void cleanUp() throws Exception
    {
        exec("delete from ElecStampData_sys where Guid=?",guid);
    }

    /** A second save of the same stamp replaces its data and adds its description to the memo. */
    @Test
    void saveElecStampDataInsertsThenUpdates() throws Exception
    {
        UserDataManager udm=UserDataManager.getInstance();
        udm.setConnection(conn);
        udm.saveElecStampData(guid,"a".getBytes(),"公章");
        udm.saveElecStampData(guid,"b".getBytes(),"合同章");
        assertArrayEquals(new String[]{"b","公章,合同章"},row("select FileContent,Memo from ElecStampData_sys where Guid=?",guid));
    }
}
