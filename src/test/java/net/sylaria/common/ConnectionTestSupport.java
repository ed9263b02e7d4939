package net.sylaria.common;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Tests that hand the program's managers a connection: opened before each test, closed after the test's own clean-up. */
public abstract class ConnectionTestSupport
{
    protected Connection conn;

    @BeforeEach
    protected void openConnection() throws Exception
    {
        conn=ConnectionManager.getInstance().getConnection();
    }

    @AfterEach
    protected void closeConnection()
    {
        ConnectionManager.close(conn);
    }
}
