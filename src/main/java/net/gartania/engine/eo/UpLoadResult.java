/*
 * Carries the result returned to an upload page (code, message, file list, calling window,
 * component) and turns the uploaded file list into attachment rows. addAttachement parses
 * fileList, checks the count limit and renames temp files in fileDir. It then inserts rows through
 * an AppDataManager built per call from the given connection and optional table name;
 * deleteAttachFromDb and getAttachment use the same manager setup. saveMethod is read as bit
 * flags: bit 1 keeps the file on disk and bit 2 stores its content as a BLOB.
 */
package net.gartania.engine.eo;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import net.gartania.engine.manager.AppDataManager;
import net.sylaria.util.StringTools;

/**
 * 文件上载结果(返回给上载页面的代码、消息和文件列表)，并负责把上载列表登记为附件、删除和列出附件
 */
public class UpLoadResult {
    /** 上载文件的临时名前缀，登记附件后去掉 */
    public static final String TEMP_PREFIX = "smartcms_";

    private int code = 0;
    private String message = null;
    private String fileList = null;
    private String callWindow = null;
    private String componentName = null;
    private String tableName = null;
    /**
     * Bit flags: 1 keeps the file and 2 writes the BLOB, so the default 1 stores files only and 3
     * does both.
     */
    private int saveMethod = 1;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFileList() {
        return fileList;
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    public String getCallWindow() {
        return callWindow;
    }

    public void setCallWindow(String callWindow) {
        this.callWindow = callWindow;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * 附件表名称，为空时使用系统默认附件表
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 存储方式：1 文件，2 数据库BLOB，3 两者
     */
    public void setSaveMethod(int saveMethod) {
        this.saveMethod = saveMethod;
    }

    /**
     * Each call gets a new dialect manager from AppDataManager.getInstance, so a blank tableName
     * leaves that manager's default table; a non-blank name that fails the manager's identifier
     * check throws here.
     */
    private AppDataManager getManager(Connection conn) throws Exception {
        AppDataManager adm = AppDataManager.getInstance();
        adm.setConnection(conn);
        if (!StringTools.isBlankStr(tableName)) {
            adm.setTableName(tableName);
        }
        return adm;
    }

    /**
     * 解析上载列表：条目间以空行分隔，每条为 "本地文件名\r\n地址,大小,类型,上载人"
     */
    private Attachment[] parseFileList(int recId, int tableId) throws Exception {
        ArrayList list = new ArrayList();
        // The two-character text sequence \r\n, as sent escaped by the page, is first turned into
        // a real CRLF; entries are then split on a blank line (two CRLFs).
        String[] entries = fileList.replace("\\r\\n", "\r\n").split("\r\n\r\n");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            if (entry.equals("")) {
                continue;
            }
            int pos = entry.indexOf("\r\n");
            if (pos == -1) {
                throw new Exception("上载文件列表格式错误");
            }
            Attachment atta = new Attachment();
            atta.setId(recId);
            atta.setTableId(tableId);
            atta.setFileName(entry.substring(0, pos).trim());
            // 地址中可能含有逗号，所以从右边拆出大小、类型和上载人
            String rest = entry.substring(pos + 2);
            String[] parts = new String[4];
            // Peels the three rightmost comma fields into parts[3], parts[2] and parts[1]. For
            // example, rest "/f/a,b.doc,2048,text/plain,admin" gives redact admin, type
            // text/plain, size 2048 and url /f/a,b.doc. Fewer than three commas is a format error.
            for (int k = 3; k > 0; k--) {
                int p = rest.lastIndexOf(",");
                if (p == -1) {
                    throw new Exception("上载文件列表格式错误");
                }
                parts[k] = rest.substring(p + 1).trim();
                rest = rest.substring(0, p);
            }
            parts[0] = rest.trim();
            atta.setUrl(parts[0]);
            // A size that is not an integer is stored as -1 rather than failing the whole list.
            atta.setSize(StringTools.isInteger(parts[1]) ? Integer.parseInt(parts[1]) : -1);
            atta.setContentType(parts[2]);
            atta.setRedact(parts[3]);
            list.add(atta);
        }
        return (Attachment[]) list.toArray(new Attachment[list.size()]);
    }

    /**
     * 把上载列表中的文件登记为记录的附件：临时文件smartcms_<名称>改名为<名称>，插入附件条目，
     * 存储方式含BLOB时把文件内容写入数据库（仅BLOB方式时随后删除文件）
     *
     * @param limitCount 附件数目上限，小于等于0时不限
     */
    public void addAttachement(int recId, int tableId, int limitCount, String fileDir, Connection conn) throws Exception {
        // An empty or blank list returns before any database access.
        if (StringTools.isBlankStr(fileList)) {
            return;
        }
        Attachment[] attas = parseFileList(recId, tableId);
        if (attas.length == 0) {
            return;
        }
        AppDataManager adm = getManager(conn);
        // The limit counts stored rows plus the new ones. With 3 stored, 2 new and a limit of 4,
        // the call fails before any file is renamed or row inserted.
        if (limitCount > 0 && adm.getAttachmentCount(recId, tableId) + attas.length > limitCount) {
            throw new Exception("附件数目超过了限制(" + limitCount + "个)");
        }
        for (int i = 0; i < attas.length; i++) {
            String name = AppDataManager.getUrlFileName(attas[i].getUrl());
            // A name containing ".." is rejected before it is joined with fileDir.
            if (name.indexOf("..") != -1) {
                throw new Exception("非法的附件地址");
            }
            File temp = new File(fileDir, TEMP_PREFIX + name);
            File target = new File(fileDir, name);
            // Renames only when the temp file exists and the target does not. A missing temp file
            // or an existing target is skipped without error; only a failed rename throws.
            if (temp.isFile() && !target.exists() && !temp.renameTo(target)) {
                throw new Exception("附件文件[" + attas[i].getFileName() + "]保存失败");
            }
        }
        // Files must already carry their final names here, because with bit 2 set the manager
        // reads them from fileDir into the BLOB column.
        adm.addAttachments(attas, fileDir, (saveMethod & 2) == 2);
        // Without bit 1 (saveMethod 2), each file is deleted once its content is in the database.
        if ((saveMethod & 1) == 0) {
            for (int i = 0; i < attas.length; i++) {
                File f = adm.getFile(attas[i], fileDir);
                if (f != null && f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 删除记录的附件及其文件
     *
     * @param seqIds 逗号分隔的序号，为null时删除全部附件
     */
    public void deleteAttachFromDb(int recId, int tableId, String seqIds, String fileDir, Connection conn) throws Exception {
        AppDataManager adm = getManager(conn);
        int[] seqs = null;
        // Entries that are not integers are skipped. If none are valid the method returns and
        // deletes nothing, unlike null, which deletes every attachment of the record.
        if (seqIds != null) {
            String[] arr = seqIds.split(",");
            ArrayList list = new ArrayList();
            for (int i = 0; i < arr.length; i++) {
                if (StringTools.isInteger(arr[i].trim())) {
                    list.add(Integer.valueOf(arr[i].trim()));
                }
            }
            if (list.size() == 0) {
                return;
            }
            seqs = new int[list.size()];
            for (int i = 0; i < seqs.length; i++) {
                seqs[i] = ((Integer) list.get(i)).intValue();
            }
        }
        // The rows are read before deletion so that their URLs, and hence the file names, are
        // still known afterwards.
        Attachment[] attas = adm.getAttachments(recId, tableId);
        adm.deleteAttachments(recId, tableId, seqs);
        // With a null fileDir only the rows are deleted and the files stay.
        if (attas != null && fileDir != null) {
            for (int i = 0; i < attas.length; i++) {
                // With a sequence list only the files of matching rows are removed; with null,
                // every file of the record is removed.
                if (seqs != null && !contains(seqs, attas[i].getSeqId())) {
                    continue;
                }
                File f = adm.getFile(attas[i], fileDir);
                if (f != null && f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * A linear scan is enough for the short sequence lists parsed above.
     */
    private static boolean contains(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * 记录的附件列表，没有附件时返回null
     */
    public Attachment[] getAttachment(int recId, int tableId, Connection conn) throws Exception {
        // Returns null, not an empty array, when the record has no attachments.
        return getManager(conn).getAttachments(recId, tableId);
    }
}
