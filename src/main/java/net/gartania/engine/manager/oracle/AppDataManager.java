/*
 * Stores attachment rows in Oracle. getAddAttachmentSql builds the numbering insert, and
 * addFileContentToBlob later streams each file into the Content BLOB of the matching row. Each
 * attachment's BLOB is written in three steps on one updatable statement: reset Content to an
 * empty BLOB, select it back, and hand the row to Tools.saveOracleBlob.
 */
package net.gartania.engine.manager.oracle;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 注意附件数据库保存的方法是往系统的附件表里插入相应的附件记录，而附件内容被 Blob。
 * 如果不存在该表或该表结构不对，将会抛出异常！
 */
public class AppDataManager extends net.gartania.engine.manager.AppDataManager {
    //判断是ORACLE哪种数据库的连接
    private static int oraConnState = Configuration.getInstance().
            getDataBaseConnType();

    /**
     * 获得向附件数据表插入附件条目的Sql
     *
     * @return The sql used for insert one linked attachment to database
     */
    protected String getAddAttachmentSql() {
        // Nvl and SysDate are the Oracle forms. The aggregate select yields one row even when no
        // attachments exist, so the first one gets SeqId 1.
        StringBuilder sql = new StringBuilder();
        //通过子查询，求得对应主表中关联附联项ID最大序号
        sql.
        append("insert into ").append(storageTable).
        append("(Id,tableId,SeqId,FileName,Url,ContentType,").
        append("FSize,Redact,SubmitTime) select ?,?,Nvl(max(SeqId),0)" +
               "+1,?,?,?,?,?,SysDate from ").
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
        String sql = "select Content from " + storageTable;
        Statement smt = null;
        ResultSet rs = null;
        InputStream file = null;
        // CONCUR_UPDATABLE lets the selected Content locator be written through the result set;
        // the same statement runs the update, the select and the work for each later attachment.
        smt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                   ResultSet.CONCUR_UPDATABLE);
        try {
        for (int i = 0; i < atta.length; i++) {
            if (StringTools.isBlankStr(atta[i].getFileName()) ||
                    StringTools.isBlankStr(atta[i].getUrl())) {
                continue;
            }

            file = getContent(atta[i], fileDir);
            if (file != null) {
                //单引号转义后再拼入SQL
                String url = atta[i].getUrl().replace("'", "''");
                //先用EMPTY_BLOB()内容初始
                smt.execute("update " + storageTable +
                            " set Content=Empty_Blob() where Id=" +
                            atta[i].getId() + " and TableId=" +
                            atta[i].getTableId() + " and Url='" +
                            url + "'");
                // Executing the select reuses smt, and rs is closed after each attachment. Setting
                // file to null after closing it keeps the finally block from closing it again.
                rs = smt.executeQuery(sql + " where Id=" + atta[i].getId() +
                                      " and TableId=" + atta[i].getTableId() +
                                      " and Url='" + url + "'");
                if (rs.next()) {
                    Tools.saveOracleBlob(rs, "Content", file, oraConnState);
                }
                ConnectionManager.close(rs);
                if (file != null){
                	file.close();
                	file = null;
                }
            }
        }
        } finally {
            ConnectionManager.close(rs);
            try {
                if (file != null) {
                    file.close();
                }
            } finally {
                smt.close();
            }
        }
    }
}
