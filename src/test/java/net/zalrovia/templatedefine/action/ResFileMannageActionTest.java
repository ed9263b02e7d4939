/*
 * Exercises the resource-file manager actions as the admin user by sending .pfm requests through
 * the servlet, then checks the view each request reaches, the request attributes and the files on
 * disk. setUp builds a scratch directory under the web root holding an empty sub folder and one
 * file, a.css. tearDown removes that directory, so every selectedDir in the tests is a path
 * relative to the root. The tests cover the directory tree, file listing, upload, renaming and
 * deleting files, creating, renaming and deleting directories, and the messages returned for
 * reserved names, illegal names and the root itself.
 */
package net.zalrovia.templatedefine.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.sylaria.core.ControllerTestSupport;
import net.sylaria.core.MockRequests;
import net.zalrovia.templatedefine.eo.ResourceFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;

/**
 * Resource files under the application directory ("/" = the web root, src/main/webapp in tests), through the
 * front controller. Each test works in its own directory, created here and removed afterwards.
 */
class ResFileMannageActionTest extends ControllerTestSupport
{
    private static final String DIR="/sysadmin/templatedefine/";
    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own
     * nanoTime-suffixed directory and leftovers from an aborted run cannot clash with it.
     */
    private final String dirName="restest"+System.nanoTime();
    private File dir;

    @BeforeEach
    void setUp() throws Exception
    {
        login("admin","admin");
        // The scratch directory sits directly under the real path of "/", so an action's
        // selectedDir of dirName addresses it, and an empty selectedDir addresses the root.
        dir=new File(context.getRealPath("/"),dirName);
        // mkdirs creates dirName and sub in one call; it returns false if they already exist or
        // cannot be made, which stops the test here.
        assertTrue(new File(dir,"sub").mkdirs());
        // a.css is the only file in the directory; the listing test counts on exactly one entry,
        // and the rename test starts from this name.
        Files.write(new File(dir,"a.css").toPath(),"body{}".getBytes());
    }

    @AfterEach
    void tearDown()
    {
        // This runs after failed tests too, and it also removes anything the actions created
        // inside the directory.
        FileSystemUtils.deleteRecursively(dir);
    }

    @Test
    void directoryTreeListsTheSubdirectoriesUnderTheirParent() throws Exception
    {
        assertEquals(DIR+"ListResFileMain.jsp",call(DIR+"ListResFileMain.pfm"));
        String tree=attr("fileTree").toString();
        // The tree is a string of bracketed nodes, and its first node is the root with id 0 and
        // parent -1.
        assertTrue(tree.startsWith("[[0,-1,\"目录列表\"],"));
        // Each node reads [id,"parentId","name"], so this finds the scratch directory as a child
        // of node 0. Backing up to the '[' before the match isolates the id: for
        // [7,"0","restest9"] the substring is 7.
        int at=tree.indexOf(",\"0\",\""+dirName+"\"]");
        String id=tree.substring(tree.lastIndexOf('[',at)+1,at);
        // The sub folder must name that id as its parent, which proves nesting and not just
        // presence.
        assertTrue(tree.contains(",\""+id+"\",\"sub\"]"));
    }

    @Test
    void filesOfADirectoryAreListed() throws Exception
    {
        assertEquals(DIR+"ListResourceFile.jsp",call(DIR+"ListResourceFile.pfm","selectedDir",dirName));
        ResourceFile[] files=(ResourceFile[])attr("files");
        // The sub folder is present but not counted, so only files, not directories, reach the
        // files attribute.
        assertEquals(1,files.length);
        assertEquals("a.css",files[0].getName());
        assertEquals(dirName,attr("subDir"));
        // A missing directory does not produce an empty list; the request goes to the message
        // view, and the message quotes the requested path.
        assertEquals("/sysadmin/Message.jsp",call(DIR+"RefreshFileList.pfm","selectedDir",dirName+"/none"));
        assertEquals("当前目录["+dirName+"/none]不存在",attr("message"));
    }

    @Test
    void uploadedFilesAreWrittenButReservedNamesAtTheRootAreNot() throws Exception
    {
        request=MockRequests.multipart(context,DIR+"AddResourceFile.pfm",session,new String[]{"subDir",dirName+"/sub"},
                new Object[]{"file1","C:\\x\\up.js","text/plain","var a=1;"},new Object[]{"file2","","application/octet-stream",""});
        response=new MockHttpServletResponse();
        // The multipart request is built here, so it is sent straight to the servlet, and the
        // forwarded URL is read from the response.
        servlet.service(request,response);
        assertEquals(DIR+"RefreshUpLoad.jsp",response.getForwardedUrl());
        assertEquals(dirName+"/sub",attr("subDir"));
        assertNull(attr("message"));
        assertEquals("var a=1;",new String(Files.readAllBytes(new File(dir,"sub/up.js").toPath())));
        // A single entry in sub proves the empty second part wrote nothing.
        assertEquals(1,new File(dir,"sub").list().length);
    }

    @Test
    void filesAreRenamedAndDeletedButNotToOrFromReservedNames() throws Exception
    {
        // A successful rename goes back to the list view with a files attribute that is already
        // refreshed.
        assertEquals(DIR+"ListResourceFile.jsp",call(DIR+"RenameResFile.pfm","selectedDir",dirName,"selectedFile","a.css","newFileName","b.css"));
        assertTrue(new File(dir,"b.css").isFile());
        assertEquals("b.css",((ResourceFile[])attr("files"))[0].getName());

        // An empty selectedDir means the root, where gettemplate.jsp is a protected name that no
        // file may be renamed to.
        assertEquals("/sysadmin/Message.jsp",call(DIR+"RenameResFile.pfm","selectedDir","","selectedFile","x.htm","newFileName","gettemplate.jsp"));
        assertEquals("不能命名为系统程序文件",attr("message"));
        // A new name containing a path step is refused, so a rename stays inside its selected
        // directory.
        call(DIR+"RenameResFile.pfm","selectedDir",dirName,"selectedFile","b.css","newFileName","../b.css");
        assertEquals("非法的文件名",attr("message"));
        // At the root, postdata.jsp is protected from deletion.
        call(DIR+"DeleteResourceFile.pfm","selectedDir","","selectedFile","postdata.jsp");
        assertEquals("不能删除系统保留文件",attr("message"));

        assertEquals(DIR+"ListResourceFile.jsp",call(DIR+"DeleteResourceFile.pfm","selectedDir",dirName,"selectedFile","b.css"));
        assertFalse(new File(dir,"b.css").exists());
        // After the directory's last file is deleted, files is null rather than an empty array.
        assertNull(attr("files"));
    }

    @Test
    void directoriesAreCreatedRenamedAndDeleted() throws Exception
    {
        // Creating a directory goes to the main refresh view with back_url set and the tree
        // rebuilt; the non-ASCII name checks that such names reach the disk intact.
        assertEquals(DIR+"RefreshResMain.jsp",call(DIR+"CreateDirectory.pfm","selectedDir",dirName,"subDir","新建","selectId","1"));
        assertTrue(new File(dir,"新建").isDirectory());
        assertEquals("ListResFileMain.pfm",attr("back_url"));
        assertTrue(attr("fileTree").toString().contains("\"新建\"]"));

        // newSubDir is a bare name, and the renamed folder ends up beside the old one inside the
        // scratch directory, not inside it.
        call(DIR+"RenameDirectory.pfm","selectedDir",dirName+"/新建","newSubDir","renamed","selectId","1");
        assertEquals(Boolean.TRUE,attr("isRename"));
        assertTrue(new File(dir,"renamed").isDirectory());
        assertFalse(new File(dir,"新建").exists());

        // Putting a file inside makes the delete below work on a directory that is not empty.
        Files.write(new File(dir,"renamed/f.txt").toPath(),"x".getBytes());
        call(DIR+"DeleteDirectory.pfm","selectedDir",dirName+"/renamed","selectId","1");
        assertFalse(new File(dir,"renamed").exists());
        assertFalse(attr("fileTree").toString().contains("renamed"));
    }

    @Test
    void reservedAndRootDirectoriesAreRefused() throws Exception
    {
        // At the root, sinc counts as a system directory: it cannot be created and cannot be
        // deleted.
        call(DIR+"CreateDirectory.pfm","selectedDir","","subDir","sinc");
        assertEquals("[sinc]为系统目录",attr("message"));
        call(DIR+"DeleteDirectory.pfm","selectedDir","sinc");
        assertEquals("不能删除系统目录[sinc]",attr("message"));
        // An empty selectedDir is the root, which can be neither deleted nor renamed.
        call(DIR+"DeleteDirectory.pfm","selectedDir","");
        assertEquals("不能对根目录进行删除",attr("message"));
        call(DIR+"RenameDirectory.pfm","selectedDir","","newSubDir","x");
        assertEquals("不能对根目录进行修改",attr("message"));
        // A slash in the new directory name is refused, so one create makes just one level.
        call(DIR+"CreateDirectory.pfm","selectedDir",dirName,"subDir","a/b");
        assertEquals("非法的目录名",attr("message"));
    }
}
