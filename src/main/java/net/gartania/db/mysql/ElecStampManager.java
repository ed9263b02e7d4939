/*
 * Stores and lists electronic stamps and picture signs on MySQL. Inserts give each row a new GUID,
 * the server time from now(), status 1 and the file bytes, while updates replace only FileContent
 * by guid. The write methods use the inherited connection and throw on failure. searchElecStamp
 * instead takes its own connection from ConnectionManager, catches every error and returns a page
 * bean that holds whatever it had filled in.
 */
package net.gartania.db.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;

public class ElecStampManager extends net.gartania.db.ElecStampManager {
     /**
      * A new GUID is generated for every call and is not written back to slecStamp, so a guid
      * already on the object is ignored.
      */
     public void addElecStamp(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
         String sql = "Insert into ElectronicStamp_sys(Guid,StampName,Owner,Creator,SubmitTime,Status,FileContent) values(?,?,?,?,now(),1,?)";
         int i = 1;
         PreparedStatement ps = conn.prepareStatement(sql);
         try {
         ps.setString(i++, new GUID().toString());
         ps.setString(i++, slecStamp.getStampName());
         ps.setString(i++, slecStamp.getOwner());
         ps.setString(i++, slecStamp.getCreator());
         // i is 5 here; it is not incremented because this is the last parameter.
         ps.setBytes(i, slecStamp.getFileContent());
         ps.execute();
         } finally {
             ps.close();
         }
    }

     /**
      * Only FileContent changes; the affected row count is not checked, so an unknown guid updates
      * nothing without an error.
      */
     public void updateElecStamp(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
        String sql = "Update ElectronicStamp_sys set FileContent=?  where guid=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
        ps.setBytes(1, slecStamp.getFileContent());
        ps.setString(2, slecStamp.getGuid());
        ps.execute();
        } finally {
            ps.close();
        }
    }

     /**
      * pageSize defaults to 12 when it is zero or less, and a pageNum below 1 means the first
      * page; pageNum 3 with pageSize 10 gives startPos 20, which is "limit 20,10".
      */
     public PageObjectBean searchElecStamp(String owner, int pageNum, int pageSize) {
         ElecStamp[] ess = null;
         PageObjectBean pob = new PageObjectBean();
         // This local conn hides the inherited field, so the search runs on its own connection and
         // closes it in finally.
         Connection conn = null;
         int startPos = 0;
         ResultSet rs = null;
         ArrayList list = new ArrayList();
         if (pageSize <= 0) {//条数
             pageSize = 12;
         }
         if (pageNum >= 1) {//页号
             startPos = (pageNum - 1) * pageSize;//mysql数据库下标是0开始
         }
         // Catches a product that overflows to a negative number for very large inputs and resets
         // it to the start.
         if (startPos < 0) {
        	 startPos = 0;
         }
         try {            
             conn = ConnectionManager.getInstance().getConnection();
             String sql = "Select * from ElectronicStamp_sys";
             if (owner!=null && !"".equals(owner)) {
            	 sql = new StringBuilder(sql).append(" where owner=?").toString();
             }
             // Sorting by SubmitTime and then Guid gives a stable order, so pages do not overlap
             // or skip rows; the offset and count are bound as the last two parameters.
             PreparedStatement ps = conn.prepareStatement(sql + " order by SubmitTime,Guid limit ?,?");
             int p = 1;
             if (owner!=null && !"".equals(owner)) {
            	 ps.setString(p++, owner);
             }
             ps.setInt(p++, startPos);
             ps.setInt(p, pageSize);
             rs = ps.executeQuery();
             // FileContent is not read, so the listed beans carry metadata only.
             while (rs.next()) {
                 net.gartania.db.eo.ElecStamp es = new net.gartania.db.eo.ElecStamp();
                 es.setGuid(rs.getString("Guid"));
                 es.setStampName(rs.getString("StampName"));
                 es.setCreator(rs.getString("Creator"));
                 es.setOwner(rs.getString("Owner"));
                 es.setSubmitTime(rs.getTimestamp("SubmitTime"));
                 list.add(es);
             }
             // The list object stays null when the page has no rows.
             if (list.size() > 0) {
                 ess = new ElecStamp[list.size()];
                 ess = (ElecStamp[]) list.toArray(ess);
             }
             pob.setListObject(ess);
             pob.setCurrentPage(pageNum >= 1 ? pageNum : 1);
             pob.setPageSize(pageSize);
             // The count uses the same owner filter, so the total matches the rows being paged.
             String sqlCount = "Select count(*) from ElectronicStamp_sys";
             if (owner!=null && !"".equals(owner)) {
            	 sqlCount = new StringBuilder(sqlCount).append(" where owner=?").toString();
             }
             PreparedStatement smt = conn.prepareStatement(sqlCount);
             if (owner!=null && !"".equals(owner)) {
            	 smt.setString(1, owner);
             }
             rs = smt.executeQuery();
             if (rs.next()) {
            	 pob.setTotalRecordCount(rs.getInt(1));
             }
         } catch (Exception ex) {
             ex.printStackTrace();
         } finally {
             ConnectionManager.close(conn);
         }
         return pob;
     }
     
     
     /**
      * Works like addElecStamp but writes to PictureSign_sys, where the stamp name is stored as
      * SignName.
      */
     public void addPicturesign(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
    	 String sql = "Insert into PictureSign_sys(Guid,SignName,Owner,Creator,SubmitTime,Status,FileContent) values(?,?,?,?,now(),1,?)";
        int i = 1;
        PreparedStatement ps = conn.prepareStatement(sql);        
        try {
        ps.setString(i++, new GUID().toString());
        ps.setString(i++, slecStamp.getStampName());
        ps.setString(i++, slecStamp.getOwner());
        ps.setString(i++, slecStamp.getCreator());
        ps.setBytes(i, slecStamp.getFileContent());    
        ps.execute();
        } finally {
            ps.close();
        }
    }

     /**
      * Works like updateElecStamp on PictureSign_sys, with the same silent no-op for an unknown
      * guid.
      */
     public void updatePicturesign(net.gartania.db.eo.ElecStamp slecStamp) throws Exception {
        String sql = "Update PictureSign_sys set FileContent=?  where guid=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
        ps.setBytes(1, slecStamp.getFileContent());
        ps.setString(2, slecStamp.getGuid());
        ps.execute();
        } finally {
            ps.close();
        }
    }
}
