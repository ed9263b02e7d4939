/*
 * Reads and writes rows of an attachment table (Attachment_User unless setTableName picks another)
 * through the conn field inherited from A_DbManager, and maps attachment URLs to files under a
 * directory. getInstance loads a dialect subclass by package name; subclasses supply the insert
 * SQL and the BLOB upload. Table names are concatenated into SQL, so setTableName limits them to
 * identifier characters, while row values are bound as parameters.
 */
package net.gartania.engine.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 附件数据管理器：附件表(默认Attachment_User)的登记、删除、列表和BLOB内容读取，方言子类给出插入语句和BLOB写入方式
 */
public abstract class AppDataManager extends A_DbManager {
    protected String storageTable = "Attachment_User";

    protected AppDataManager() {
    }

    public static AppDataManager getInstance() {
        return getInstance(null);
    }

    public static AppDataManager getInstance(String db_Type) {
        AppDataManager adm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            // Loads net.gartania.engine.manager.<type>.AppDataManager; on any failure the stack
            // trace is printed and null is returned.
            adm = (AppDataManager) Class.forName("net.gartania.engine.manager." + pkName + ".AppDataManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adm;
    }

    /**
     * 设置附件表名，只接受字母、数字和下划线组成的表名
     */
    public void setTableName(String tableName) throws Exception {
        // The name is trimmed, then must start with a letter or underscore followed by letters,
        // digits or underscores: "Attach_2" passes, while "att-1" and "2att" throw.
        if (tableName == null || !tableName.trim().matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new Exception("非法的附件表名称");
        }
        this.storageTable = tableName.trim();
    }

    /**
     * 取附件的二进制内容，结果集中包含ContentType,FileName,Content；使用者负责关闭结果集
     */
    public ResultSet getBlobContent(String id, String tId, String seqId) throws Exception {
        // The ids arrive as strings and are trimmed and parsed. A non-number throws, and the
        // statement is closed before the exception is rethrown.
        PreparedStatement ps = conn.prepareStatement("select ContentType,FileName,Content from " + storageTable +
                " where Id=? and TableId=? and SeqId=?");
        try {
            ps.setInt(1, Integer.parseInt(id.trim()));
            ps.setInt(2, Integer.parseInt(tId.trim()));
            ps.setInt(3, Integer.parseInt(seqId.trim()));
            // closeOnCompletion makes closing the returned ResultSet also close the statement,
            // which is why the caller closes only the result set.
            ps.closeOnCompletion();
            return ps.executeQuery();
        } catch (Exception ex) {
            ConnectionManager.close(ps);
            throw ex;
        }
    }

    /**
     * 取附件对应的文件内容，文件为附件地址中的文件名，位于fileDir目录下；文件不存在时返回null
     */
    protected InputStream getContent(Attachment atta, String fileDir) {
        // Returns null both when there is no such file and when it cannot be opened; the open
        // failure is only printed.
        File file = getFile(atta, fileDir);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 附件地址对应的物理文件(fileDir加上地址中的文件名)
     */
    public File getFile(Attachment atta, String fileDir) {
        if (atta == null || StringTools.isBlankStr(atta.getUrl()) || fileDir == null) {
            return null;
        }
        // Only the last path segment of the URL is joined to fileDir; its directory part is
        // ignored.
        return new File(fileDir, getUrlFileName(atta.getUrl()));
    }

    /**
     * 地址中最后一个'/'之后的文件名
     */
    public static String getUrlFileName(String url) {
        // Backslashes count as separators, so "files\2\a.doc" and "/up/a.doc" both give "a.doc"; a
        // URL with no separator is returned whole.
        String name = url.replace('\\', '/');
        int pos = name.lastIndexOf('/');
        return pos == -1 ? name : name.substring(pos + 1);
    }

    /**
     * 插入附件条目，每条的序号为该记录已有最大序号加1；saveBlob为真时同时把文件内容写入Content字段
     */
    public void addAttachments(Attachment[] attas, String fileDir, boolean saveBlob) throws Exception {
        PreparedStatement ps = null;
        try {
            // Parameters 8 and 9 repeat Id and TableId so the dialect SQL can derive the next
            // SeqId from that record's existing rows.
            ps = conn.prepareStatement(getAddAttachmentSql());
            // One insert is executed per attachment in array order, so each insert sees the
            // sequence number taken by the previous one.
            for (int i = 0; i < attas.length; i++) {
                ps.setInt(1, attas[i].getId());
                ps.setInt(2, attas[i].getTableId());
                ps.setString(3, attas[i].getFileName());
                ps.setString(4, attas[i].getUrl());
                ps.setString(5, attas[i].getContentType());
                ps.setInt(6, attas[i].getSize());
                ps.setString(7, attas[i].getRedact());
                ps.setInt(8, attas[i].getId());
                ps.setInt(9, attas[i].getTableId());
                ps.executeUpdate();
            }
        } finally {
            ConnectionManager.close(ps);
        }
        // The BLOB write runs after the insert statement is closed and needs both the inserted
        // rows and the files present in fileDir.
        if (saveBlob) {
            addFileContentToBlob(attas, fileDir);
        }
    }

    /**
     * 记录已有附件的数目
     */
    public int getAttachmentCount(int recId, int tableId) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select count(*) from " + storageTable + " where Id=? and TableId=?");
            ps.setInt(1, recId);
            ps.setInt(2, tableId);
            rs = ps.executeQuery();
            // Gives 0 if count(*) returns no row.
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    /**
     * 记录的附件列表(按序号排列)，没有附件时返回null
     */
    public Attachment[] getAttachments(int recId, int tableId) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        try {
            ps = conn.prepareStatement("select Id,TableId,SeqId,FileName,Url,ContentType,FSize,Redact from " +
                    storageTable + " where Id=? and TableId=? order by SeqId");
            ps.setInt(1, recId);
            ps.setInt(2, tableId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Attachment atta = new Attachment();
                atta.setId(rs.getInt("Id"));
                atta.setTableId(rs.getInt("TableId"));
                atta.setSeqId(rs.getInt("SeqId"));
                atta.setFileName(rs.getString("FileName"));
                atta.setUrl(rs.getString("Url"));
                atta.setContentType(rs.getString("ContentType"));
                atta.setSize(rs.getInt("FSize"));
                atta.setRedact(rs.getString("Redact"));
                list.add(atta);
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        // An empty result gives null, not an empty array, so callers must check for null.
        if (list.size() == 0) {
            return null;
        }
        return (Attachment[]) list.toArray(new Attachment[list.size()]);
    }

    /**
     * 删除记录的附件条目；seqIds为逗号分隔的序号，为null时删除该记录的全部附件
     */
    public void deleteAttachments(int recId, int tableId, int[] seqIds) throws Exception {
        PreparedStatement ps = null;
        try {
            // null deletes every row of the record; an empty array deletes nothing, because the
            // loop below never runs.
            if (seqIds == null) {
                ps = conn.prepareStatement("delete from " + storageTable + " where Id=? and TableId=?");
                ps.setInt(1, recId);
                ps.setInt(2, tableId);
                ps.executeUpdate();
            } else {
                ps = conn.prepareStatement("delete from " + storageTable + " where Id=? and TableId=? and SeqId=?");
                for (int i = 0; i < seqIds.length; i++) {
                    ps.setInt(1, recId);
                    ps.setInt(2, tableId);
                    ps.setInt(3, seqIds[i]);
                    ps.executeUpdate();
                }
            }
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * 获得向附件数据表插入附件条目的Sql，参数依次为 Id,TableId,FileName,Url,ContentType,FSize,Redact,Id,TableId
     */
    protected abstract String getAddAttachmentSql();

    /**
     * 将文件内容保存到数据库BLOB字段中
     */
    protected abstract void addFileContentToBlob(Attachment[] atta, String fileDir) throws Exception;
}
