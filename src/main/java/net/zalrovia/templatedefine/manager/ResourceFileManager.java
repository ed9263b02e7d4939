/*
 * Walks a template's resource folder on disk and maintains the IncludeUrlDefine_sys table of
 * system include URLs. getDirectory recurses through subfolders and numbers each one with a
 * running counter kept in dirId, so that every child row points at its parent's id. getFiles lists
 * the plain files of one folder, and both methods hide reserved names only at the root index. The
 * database methods use the inherited conn and close their statement in finally. getSysResource
 * returns a flat tree of class nodes followed by item rows, and getInstance builds a
 * database-specific subclass chosen by package name.
 */
package net.zalrovia.templatedefine.manager;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * ResourceFileManager is used for managing all resource file for a template.
 * Included directory which is image,css,..., and js file ,images, vbScript file etc.
 *
 */

public class ResourceFileManager extends A_DbManager {

    /**
     * Shared by every getDirectory call on this instance: the first call seeds it with rootIndex
     * and it is never reset, so a second top-level walk keeps counting from the last id handed
     * out.
     */
    private int dirId = -1;
    // a list of system preserving directory.
    private static final String[] SYTEM_DIRECTORY = {"scss", "simg", "sinc", "assistance", "cvs", "fckeditor"};
    // a list of system preserving file
    private static final String[] SYSTEM_FILE = {"blank.htm", "framecontent.htm", "getresult.jsp","getresultforadd.jsp",
            "gettemplate.jsp", "message.jsp","postdata.jsp", "procedure.jsp", "deletelinedata.jsp",
            "deletebyquery.jsp","removeuploadfile.jsp", "showbinarycontent.jsp",
            "showblobfield.jsp", "showfilecontent.jsp",
            "uploadfile.jsp", "systemquery.jsp", "showpdffile.jsp",
            "showbinarycontent0.jsp","showbinarycontent0.jsp","publishlist.jsp"
    };
    /**
     * Index callers pass to mean the template root; reserved names are filtered only at this
     * index.
     */
    public static final int ROOT_DIRECTORY_INDEX = 0;

    public static ResourceFileManager getInstance() {
        return getInstance(null);
    }

    /**
     * Loads net.zalrovia.templatedefine.manager.<db_Type>.ResourceFileManager, using
     * DEFAULT_DATABASE when db_Type is null; "oracle" gives ...manager.oracle.ResourceFileManager.
     * Any failure is printed and null is returned, so callers must check the result.
     */
    public static ResourceFileManager getInstance(String db_Type) {
        ResourceFileManager rfm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) pkName = DEFAULT_DATABASE;
            rfm = (ResourceFileManager) Class.forName("net.zalrovia.templatedefine.manager." + pkName + ".ResourceFileManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rfm;
    }

    /**
     * check whether parameters dirName is a reserver directory;
     *
     * @param dirName String
     * @return boolean
     */
    public static boolean isReserveDir(String dirName) {
        for (int i = 0; i < SYTEM_DIRECTORY.length; i++) {
            // A null dirName throws NullPointerException here.
            if (dirName.toLowerCase().equals(SYTEM_DIRECTORY[i])) return true;
        }
        return false;
    }

    public static boolean isReserveFile(String fileName) {
        for (int i = 0; i < SYSTEM_FILE.length; i++) {
            if (fileName.equalsIgnoreCase(SYSTEM_FILE[i])) return true;
        }
        return false;
    }

    /**
     * Depth-first, so each directory is followed by all its descendants. With root index 0,
     * folders a (containing x) and b give a id 1 parent 0, x id 2 parent 1, b id 3 parent 0. It
     * returns null, not an empty array, when no directories are found.
     */
    public ResourceFile[] getDirectory(File aFile, int rootIndex) {
        ArrayList dirList = new ArrayList();
        int currentIndex = 0;
        ResourceFile[] allDirs = null;
        File dir = new File(aFile, "");
        File[] dirs = dir.listFiles();
        if (dirId == -1) dirId = rootIndex;
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                // Only top-level folders are checked against the reserved list; nested folders
                // with the same names are kept.
                if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveDir(dirs[i].getName())) continue;
                ResourceFile rf = new ResourceFile();
                // The counter is pre-incremented, so ids stay unique across the whole walk. The
                // recursive call receives this id as its rootIndex, which makes the children point
                // back to this folder.
                currentIndex = ++dirId;
                rf.setId(currentIndex);
                rf.setParentId(rootIndex);
                rf.setFile(dirs[i]);
                dirList.add(rf);
                ResourceFile[] tempFiles = getDirectory(dirs[i], currentIndex);
                if (tempFiles != null) {
                    for (int j = 0; j < tempFiles.length; j++) {
                        dirList.add(tempFiles[j]);
                    }
                }
            }
        }
        if (dirList.size() > 0) {
            allDirs = new ResourceFile[dirList.size()];
            allDirs = (ResourceFile[]) dirList.toArray(allDirs);
        }
        return allDirs;
    }

    /**
     * Ids are the positions in the listFiles array rather than a counter, so they are unique only
     * within this folder and skip the slots held by subfolders or reserved files. Returns null
     * when the folder holds no plain files.
     */
    public ResourceFile[] getFiles(File subDir, int rootIndex) {
        ArrayList dirList = new ArrayList();
        ResourceFile[] allFiles = null;
        File[] dirs = subDir.listFiles();
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isFile()) {
                if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveFile(dirs[i].getName())) continue;
                ResourceFile rf = new ResourceFile();
                rf.setId(i);
                rf.setParentId(rootIndex);
                rf.setFile(dirs[i]);
                dirList.add(rf);
            }
        }
        if (dirList.size() > 0) {
            allFiles = new ResourceFile[dirList.size()];
            allFiles = (ResourceFile[]) dirList.toArray(allFiles);
        }
        return allFiles;
    }

    /**
     * This method delete files or directory only.
     * Files will be delete directly,
     * and directory will be delete recursively.
     *
     * @param aFile the file or directory to deleting.
     */
    public void deleteResource(File aFile) {
        // Null input is ignored.
        if (aFile == null) return;
        if (aFile.isDirectory()) { //是目录级,删除目录下文件
            File[] dirs = aFile.listFiles();
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isFile())
                    dirs[i].delete();
                else if (dirs[i].isDirectory())
                    deleteResource(dirs[i]);
            }
        }
        // Runs after the children are gone, because File.delete removes only empty directories;
        // for a plain file this is the only delete.
        aFile.delete();
    }

    public static void renResource(File oldFile, File newFile) {
        oldFile.renameTo(newFile);
    }

    public static void addResource(File parent, String child) {
        File newFile = new File(parent, child);
        // Creates one level only, and only when the parent already exists as a directory;
        // otherwise nothing happens.
        if (parent.exists() && parent.isDirectory()) newFile.mkdir();
    }

    /**
     * Each row is {id, parentId, label, url}. Pass one adds a class node per distinct non-blank
     * ClassName, with ids c1, c2… and parent "0". Pass two adds the items under their class node;
     * for example, Inc_Id 7 in the second class becomes {"7","c2",UrlName,Url}.
     */
    public ArrayList getSysResource() throws Exception {
        Statement smt = null;
        ResultSet rs = null;
        String sql = "select distinct(ClassName) as Class from IncludeUrlDefine_sys";
        HashMap classMap = new HashMap();
        int classId = 1;
        ArrayList treeList = new ArrayList();
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                String className = rs.getString("Class");
                if (StringTools.isBlankStr(className)) continue;
                treeList.add(new String[]{"c" + classId, "0", className, ""});
                // The post-increment runs after this id is read, so classNode[0] equals the id of
                // the row just added.
                String[] classNode = {"c" + classId++, className};
                // Blank class names never enter the map, so their items are dropped in pass two.
                classMap.put(rs.getString("Class"), classNode);
            }
            rs.close();
            // The second query runs only when at least one class was found.
            if (classMap.size() > 0) {
                sql = "select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys order by ClassName";
                rs = smt.executeQuery(sql);
                while (rs.next()) {
                    String className = rs.getString("ClassName");
                    String[] classNode = (String[]) classMap.get(className);
                    if (classNode == null) continue;
                    // A null Url becomes an empty string through ifNull, and double quotes are
                    // stripped from it.
                    treeList.add(new String[]{rs.getInt("Inc_Id") + "", classNode[0], rs.getString("UrlName"), StringTools.ifNull(rs.getString("Url")).replaceAll("\"", "")});
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure yields null rather than a partial tree.
            treeList = null;
        } finally {
            // Closing the statement also closes its open result set, as JDBC specifies.
            ConnectionManager.close(smt);
        }
        return treeList;
    }

    /**
     * Returns {Inc_Id, UrlName, ClassName, Url} with Url left as stored. It returns null when no
     * row matches, and also on error, since this method swallows the exception.
     */
    public String[] getSysResDetail(String id) throws Exception {
        PreparedStatement smt = null;
        ResultSet rs = null;
        String sql = "select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys where Inc_Id=?";
        String[] values = null;
        try {
            smt = conn.prepareStatement(sql);
            smt.setString(1, id);
            rs = smt.executeQuery();
            if (rs.next()) {
                values = new String[]{rs.getInt("Inc_Id") + "", rs.getString("UrlName"), rs.getString("ClassName"), rs.getString("Url")};
            }
            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
        return values;
    }

    /**
     * values[0..2] are UrlName, ClassName and Url. Because i++ runs after the index is read,
     * parameter 1 takes values[0], parameter 2 takes values[1] and so on. Errors are rethrown
     * after printing.
     */
    public void addSysResource(String[] values) throws Exception {
        PreparedStatement smt = null;
        String sql = this.getAddSql();
        int i = 0;
        try {
            smt = conn.prepareStatement(this.getAddSql());
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
    }

    public void updateSysResource(String id, String[] values) throws Exception {
        PreparedStatement smt = null;
        String sql = "update IncludeUrlDefine_sys set UrlName=?,ClassName=?,Url=? where Inc_Id=?";
        int i = 0;
        try {
            smt = conn.prepareStatement(sql);
            // Uses the same indexing scheme as the insert, and the id is bound as the fourth
            // parameter for the where clause.
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.setString(i + 1, StringTools.ifNull(values[i++]));
            smt.setString(i + 1, id);
            smt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
    }

    public void deleteSysResource(String id) throws Exception {
        PreparedStatement smt = null;
        String sql = "delete from IncludeUrlDefine_sys where Inc_Id=?";
        int i = 1;
        try {
            smt = conn.prepareStatement(sql);
            smt.setString(1, id);
            smt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * The new Inc_Id is computed inside the insert as max plus one, so an empty table starts at 1.
     * Oracle gets NVL in place of ifNull, chosen from the inherited DEFAULT_DATABASE.
     */
    private String getAddSql() {
        String dbType = DEFAULT_DATABASE;
        String sql = "insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select ifNull(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";
        if (dbType.equals("oracle")) {
            sql = "insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select NVL(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";
        }
            return sql;
    }

    /**
     * Returns only the distinct non-blank class names as plain strings, or null on error.
     */
    public ArrayList getSysResourceClass() throws Exception {
        Statement smt = null;
        ResultSet rs = null;
        String sql = "select distinct(ClassName) as Class from IncludeUrlDefine_sys";
        HashMap classMap = new HashMap();
        int classId = 1;
        ArrayList treeList = new ArrayList();
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                String className = rs.getString("Class");
                if (StringTools.isBlankStr(className)) continue;
                treeList.add(className);
            }
            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            treeList = null;
        } finally {
            ConnectionManager.close(smt);
        }
        return treeList;
    }
}
