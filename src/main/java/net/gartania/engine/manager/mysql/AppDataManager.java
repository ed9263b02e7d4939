/*
 * Stores attachment rows in MySQL. getAddAttachmentSql builds the insert that numbers each new
 * attachment, and addFileContentToBlob then writes each file's bytes into the Content column of
 * rows that were already inserted. Rows are matched by Id, TableId and Url, so the insert must run
 * before the content update.
 */
package net.gartania.engine.manager.mysql;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sylaria.util.StringTools;

/**
 * 注意附件数据库保存的方法是往系统的附件表里插入相应的附件记录，而附件内容被 Blob。
 * 如果不存在该表或该表结构不对，将会抛出异常！
 */
public class AppDataManager extends net.gartania.engine.manager.AppDataManager {

    /**
     * 获得向附件数据表插入附件条目的Sql
     *
     * @return The sql used for insert one linked attachment to database
     */
    protected String getAddAttachmentSql() {
        // The select aggregates over the rows that share Id and tableId, so it returns exactly one
        // row even when none exist; the first attachment gets SeqId 1 and the next gets 2.
        // Placeholders bind in this order: Id, tableId, FileName, Url, ContentType, FSize, Redact,
        // then Id and tableId again for the where clause.
        StringBuilder sql = new StringBuilder();
        //通过子查询，求得对应主表中关联附联项ID最大序号
        sql.
                append("insert into ").append(storageTable).
                append("(Id,tableId,SeqId,FileName,Url,ContentType,").
                append("FSize,Redact,SubmitTime) select ?,?,IfNull(max(SeqId),0)" +
                "+1,?,?,?,?,?,SysDate() from ").
                append(storageTable).
                append(" where Id=? and tableId=?");
        return sql.toString();
    }

    /**
     * 将文件内容保存到数据库BLOB字段中
     *
     * @param atta    Attachment[]
     * @param fileDir String
     * @throws Exception
     */
    protected void addFileContentToBlob(Attachment[] atta, String fileDir) throws
            Exception {
        String sql = "update " + storageTable + " set Content=? " +
                "where Id=? and TableId=? and Url=?";
        PreparedStatement ps = null;
        InputStream file = null;
        ps = conn.prepareStatement(sql);
        try {
        for (int i = 0; i < atta.length; i++) {
            // Entries with a blank file name or Url are skipped, and so are those for which
            // getContent returns no stream.
            if (StringTools.isBlankStr(atta[i].getFileName()) ||
                    StringTools.isBlankStr(atta[i].getUrl())) {
                continue;
            }
            file = getContent(atta[i], fileDir);
            if (file != null) {
                ps.setBinaryStream(1, file, file.available());
                ps.setInt(2, atta[i].getId());
                ps.setInt(3, atta[i].getTableId());
                ps.setString(4, atta[i].getUrl());
                ps.execute();
                if (file != null){
                	file.close();
                }
            }
        }
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } finally {
                ps.close();
            }
        }
    }
}
