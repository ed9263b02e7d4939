package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.ConnectionManager;

/**
 * Hands out the next value of a named id sequence (tclass, template, htmlunit, hclass, list, lclass,
 * field, table, assis). A value above 0 is used as the new id; 0 or less tells the caller to fall
 * back to max(Id)+1.
 */
public class SequenceManager {
  private String name = null;
  private Connection conn = null;

  public SequenceManager(String name, Connection conn) {
    this.name = name;
    this.conn = conn;
  }

  /**
   * Only an Oracle database keeps id sequences (named "<name>_seq"); MySQL/MariaDB and any database
   * where the sequence cannot be read give -1, so the caller numbers the row with max(Id)+1.
   */
  public int getNextSequence() {
    int seq = -1;
    Statement smt = null;
    ResultSet rs = null;
    try {
      if (conn == null || name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
        return -1;
      }
      String product = conn.getMetaData().getDatabaseProductName();
      if (product == null || product.toLowerCase().indexOf("oracle") == -1) {
        return -1;
      }
      smt = conn.createStatement();
      rs = smt.executeQuery("select " + name + "_seq.nextval from dual");
      if (rs.next()) {
        seq = rs.getInt(1);
      }
    }
    catch (Exception ex) {
      seq = -1;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return seq;
  }
}
