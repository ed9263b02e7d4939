/*
 * Builds the same scratch table in the main database and in the second test database, and fills
 * the source table with five rows that cover null text, decimals, datetimes and binary data. It
 * then checks that DataBaseTransfer.transfer copies every row with every value unchanged. It also
 * checks that an unknown table name stops the transfer with an exception. Each DataBaseTransfer
 * handle comes from getInstance and is bound with setConnection: from to the source, to to the
 * target. After each test both tables are dropped and both connections closed.
 */
package net.gartania.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.TestDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Copies scratch tables of the database formengine into formengine_other on this machine. */
class DataBaseTransferTest
{
    /**
     * Both databases get this one column list, so the target accepts the source rows as they are.
     */
    private static final String DDL = " (Id int not null, Name varchar(50), Amount decimal(10,2), Made datetime, Content longblob, primary key (Id))";
    private final String table = "xfer_" + System.nanoTime();
    private Connection source;
    private Connection target;
    private DataBaseTransfer from, to;

    @BeforeEach
    void createTables() throws Exception
    {
        source = ConnectionManager.getInstance().getConnection();
        target = TestDatabase.otherDatabase();
        source.createStatement().execute("create table " + table + DDL);
        target.createStatement().execute("create table " + table + DDL);
        from = DataBaseTransfer.getInstance();
        from.setConnection(source);
        to = DataBaseTransfer.getInstance();
        to.setConnection(target);
        PreparedStatement ps = source.prepareStatement("insert into " + table + " values(?,?,?,?,?)");
        for (int i = 1; i <= 5; i++) {
            ps.setInt(1, i);
            // Row 3 leaves Name null, which checks that a null is copied as null and not as an
            // empty string.
            ps.setString(2, i == 3 ? null : "名称" + i);
            // The amounts run 1.25 to 5.25, and the timestamps are 1700000001000 to 1700000005000,
            // one second apart.
            ps.setBigDecimal(3, new java.math.BigDecimal(i + ".25"));
            ps.setTimestamp(4, new Timestamp(1700000000000L + i * 1000L));
            // The bytes include 0 and 255, which read back as -1, so any text conversion of the
            // blob would show.
            ps.setBytes(5, new byte[] { (byte) i, 0, (byte) 255 });
            ps.execute();
        }
    }

    @AfterEach
    void dropTables() throws Exception
    {
        source.createStatement().execute("drop table if exists " + table);
        target.createStatement().execute("drop table if exists " + table);
        ConnectionManager.close(source);
        ConnectionManager.close(target);
    }

    @Test
    void copiesTheRowsOfATableIntoTheOtherDatabasePageByPage() throws Exception
    {
        assertTrue(Arrays.asList(from.getDatabaseTableNames()).contains(table));

        // The 2 sets the page size the test name refers to, so five rows go across in pages of 2,
        // 2 and 1; transfer returns the total of 5.
        assertEquals(5, from.transfer(to, new String[] { table }, 2));

        ResultSet rs = target.createStatement().executeQuery("select * from " + table + " order by Id");
        for (int i = 1; i <= 5; i++) {
            assertTrue(rs.next());
            assertEquals(i == 3 ? null : "名称" + i, rs.getString("Name"));
            // Comparing through toString also checks the scale: 1.25 must come back as "1.25".
            assertEquals(i + ".25", rs.getBigDecimal("Amount").toString());
            assertEquals(1700000000000L + i * 1000L, rs.getTimestamp("Made").getTime());
            assertArrayEquals(new byte[] { (byte) i, 0, (byte) 255 }, rs.getBytes("Content"));
        }
    }

    @Test
    void aMissingTableStopsTheTransfer() throws Exception
    {
        // For an unknown table, createTableObjectByName gives null, and transfer throws with a
        // message that names the table.
        assertNull(from.createTableObjectByName(table + "_none"));
        Exception ex = assertThrows(Exception.class, () -> from.transfer(to, new String[] { table + "_none" }, 2));
        assertEquals("数据表[" + table + "_none]不存在", ex.getMessage());
    }
}
