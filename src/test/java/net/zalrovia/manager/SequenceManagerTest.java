/*
 * Checks against a live connection that SequenceManager answers -1 for a plain table name, a name
 * with SQL punctuation and a null connection alike. It also checks that EngineTools' day, month,
 * year and plain serials read and advance the SerialNumber column of Sequence_sys rows. Before
 * each test, four rows with a null SerialNumber are inserted at id..id+3. After each test, a
 * delete removes id..id+9, so id+9 is a row that never exists.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.EngineTools;

/** Id sequences (SequenceManager) and the serial numbers EngineTools draws from Sequence_sys. */
class SequenceManagerTest extends ConnectionTestSupport
{
    /**
     * Base of a block of ten ids: the nanoTime remainder times 10 is a multiple of ten, so
     * separate runs mostly get disjoint blocks, and cleanUp removes the whole block id..id+9.
     */
    int id=900000000+(int)(System.nanoTime()%10000000L)*10;
    EngineTools tools=new EngineTools();

    @BeforeEach
    void open() throws Exception
    {
        // The rows start with a null SerialNumber, and the first assertions below expect each kind
        // of serial to begin counting at 1.
        for(int i=0;i<4;i++)
            conn.createStatement().execute("insert into Sequence_sys(Id,SerialNumber,Description) values("+(id+i)+",null,'')");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        conn.createStatement().execute("delete from Sequence_sys where Id between "+id+" and "+(id+9));
    }

    private String stored(int row) throws Exception
    {
        return text("select SerialNumber from Sequence_sys where Id=?",row);
    }

    private static String today(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    void mariaDbHasNoIdSequencesSoCallersNumberByMaxPlusOne() throws Exception
    {
        // SequenceManager never hands out an id here, so callers have to number rows themselves.
        assertEquals(-1,new SequenceManager("template",conn).getNextSequence());
        assertEquals(-1,new SequenceManager("x;drop",conn).getNextSequence());
        assertEquals(-1,new SequenceManager("tclass",null).getNextSequence());
    }

    @Test
    void dateMonthAndYearSerialsCountUpUnderTodaysPrefix() throws Exception
    {
        String day=today("yyyyMMdd");
        // A day serial is today's yyyyMMdd followed by the counter zero-padded to the given width:
        // width 4 gives 0001 and then 0002, and the row keeps the last value handed out.
        assertEquals(day+"0001",tools.dateSerial(conn,id,4));
        assertEquals(day+"0002",tools.dateSerial(conn,id,4));
        assertEquals(day+"0002",stored(id));

        String month=today("yyyyMM");
        assertEquals(month+"001",tools.monthSerial(conn,id+1,3));
        assertEquals(month+"002",tools.monthSerial(conn,id+1,3));

        String year=today("yyyy");
        assertEquals(year+"00001",tools.yearSerial(conn,id+2,5));
        // This overload takes no connection, yet it continues from the value written through conn,
        // so it reads the same Sequence_sys row.
        assertEquals(year+"00002",tools.yearSerial(id+2,5));
        assertEquals(year+"00002",stored(id+2));
    }

    @Test
    void serialsRestartOnANewPeriodOrLengthAndAMissingRowGivesNull() throws Exception
    {
        // A stored value under an old date prefix restarts the counter, so the next day serial is
        // 0001 and not 0042.
        conn.createStatement().execute("update Sequence_sys set SerialNumber='199901010041' where Id="+id);
        assertEquals(today("yyyyMMdd")+"0001",tools.dateSerial(conn,id,4));
        conn.createStatement().execute("update Sequence_sys set SerialNumber='"+today("yyyy")+"0041' where Id="+(id+2));
        // The year prefix matches, but the stored counter is 4 wide and 6 is requested, so the
        // counter restarts at 000001.
        assertEquals(today("yyyy")+"000001",tools.yearSerial(conn,id+2,6));

        assertEquals("001",tools.getIncreaseSerial(conn,id+3,3));
        assertEquals("002",tools.getIncreaseSerial(conn,id+3,3));
        // Without a width, the counter continues from the padded value (002 becomes 3) and is
        // returned unpadded.
        assertEquals("3",tools.getIncreaseSerial(conn,id+3));
        assertEquals("4",tools.getIncreaseSerial(conn,id+3));

        // No row was inserted for id+9, so both draws return null.
        assertNull(tools.dateSerial(conn,id+9,4));
        assertNull(tools.getIncreaseSerial(conn,id+9,4));
    }
}
