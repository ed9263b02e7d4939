/*
 * Tests the /sysadmin configuration actions while keeping the real configuration intact. keep
 * stores the bytes of the main file and its class-path copy, works out the backup name a switch
 * would use and logs in as admin; restore writes those bytes back, deletes this test's files and
 * reloads Configuration if a switch changed the main file. save posts a full form built from the
 * main configuration, so only the named changes differ. A switch moves the old main file to the
 * backup name and the chosen file into its place, which is why the backup name must not be taken
 * beforehand.
 */
package net.sylaria.common.action;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.sylaria.core.ControllerTestSupport;
import net.sylaria.core.MockRequests;
import net.sylaria.util.Configuration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The configuration console through the controller. It works on configuration.xml_<ext> files it writes in WEB-INF;
 * the switch test puts the main file (WEB-INF and class-path copies) back byte for byte.
 */
class ConfigManagerActionTest extends ControllerTestSupport
{
    /**
     * ext is the saveExt, so SaveConfigAs writes configuration.xml_ext; name lets the test find
     * that file in the listed configurations.
     */
    String ext="cfgtest"+System.nanoTime()%1000000, name="测试配置"+ext;
    File webInf=new File("src/main/webapp/WEB-INF"), main=new File(webInf,Configuration.CONFIG_FILE), mine=new File(webInf,"configuration.xml_"+ext);
    /**
     * The class-path copy may be absent, in which case classBytes stays null and restore leaves it
     * alone.
     */
    File classMain=new File(Configuration.getRootPath(ConfigManagerAction.class)+Configuration.CONFIG_FILE);
    byte[] mainBytes, classBytes;
    File backup;

    @BeforeEach
    void keep() throws Exception
    {
        mainBytes=Files.readAllBytes(main.toPath());
        // The backup name comes from the main file's own saveExt; an existing file there would be
        // overwritten by a switch and then deleted by restore.
        File b=new File(webInf,"configuration.xml_"+Configuration.getConfigFromFile(main.getPath()).getSaveExt());
        assertFalse(b.exists(),"a file "+b+" would be replaced by a switch");
        backup=b;
        classBytes=classMain.exists()?Files.readAllBytes(classMain.toPath()):null;
        login("admin","admin");
    }

    @AfterEach
    void restore() throws Exception
    {
        // backup is set only after the check above passes, so a failed keep leaves nothing to
        // undo.
        if(backup==null)
            return;
        // Differing bytes show the main file was switched, and only then does Configuration need a
        // refresh.
        boolean switched=!java.util.Arrays.equals(mainBytes,Files.readAllBytes(main.toPath()));
        Files.write(main.toPath(),mainBytes);
        if(classBytes!=null)
            Files.write(classMain.toPath(),classBytes);
        mine.delete();
        backup.delete();
        if(switched)
            Configuration.refresh();
    }

    /** Every parameter SaveConfig reads, as ShowCurrentConfig.jsp posts them, from the current configuration. */
    String save(String action,String fileName,String... changes) throws Exception
    {
        Configuration c=Configuration.getConfigFromFile(main.getPath());
        java.util.LinkedHashMap<String,String> p=new java.util.LinkedHashMap<>();
        // Insertion order keeps each parameter in its place when a change later replaces its
        // value.
        p.put("fileName",fileName);p.put("configName",name);p.put("saveExt",ext);p.put("mobile","");
        p.put("saveEncoding",c.getSaveEncoding());p.put("contentEncoding",c.getContentEncoding());p.put("debug","false");
        p.put("organizeName",c.getRootOrganizeName());p.put("codePath",c.getCodePath());p.put("webServer",c.getWebServer());
        p.put("contentLength",""+c.getContentLength());p.put("appSubDir",c.getAppUrl());p.put("dateFormat",c.getDateFormat());
        p.put("bindingMode","false");p.put("permissionClass",c.getPermissionClass());p.put("dataBase_Type",c.getDb_Type());
        p.put("dbVersion",""+c.getDbVersion());p.put("connection_Type",""+c.getConnectionType());p.put("jndi",c.getJndi());
        p.put("dataBase_Driver",c.getDb_Driver());p.put("dataBase_Url",c.getDB_Url());p.put("dataBase_User",c.getDb_User());
        // The password is sent masked, as the page shows it; savesAndSavesAs expects the stored
        // password to be kept.
        p.put("dataBase_Password","********");p.put("language","zh_cn");
        // Changes come in name and value pairs; a trailing name without a value is ignored.
        for(int i=0;i+1<changes.length;i+=2)
            p.put(changes[i],changes[i+1]);
        ArrayList<String> list=new ArrayList<>();
        p.forEach((k,v)->{list.add(k);list.add(v);});
        return call("/sysadmin/"+action,list.toArray(new String[0]));
    }

    @Test
    void showsTheCurrentAndANamedConfiguration() throws Exception
    {
        assertEquals("/sysadmin/ShowCurrentConfig.jsp",call("/sysadmin/ShowCurrentConfig.pfm"));
        Configuration conf=(Configuration)attr("conf");
        assertEquals(Configuration.getInstance().getDB_Url(),conf.getDB_Url());
        ArrayList list=(ArrayList)attr("list");
        // Each list entry is a String array holding the configuration name and its file name.
        assertTrue(list.stream().anyMatch(o->((String[])o)[1].equals(Configuration.CONFIG_FILE)));

        // Saving as from the main file writes mine, which ShowSpecifyConfig can then load by its
        // file name.
        save("SaveConfigAs.pfm",Configuration.CONFIG_FILE);
        assertEquals("/sysadmin/ShowCurrentConfig.jsp",call("/sysadmin/ShowSpecifyConfig.pfm","fileName",mine.getName()));
        assertEquals(name,((Configuration)attr("conf")).getName());
        assertTrue(((ArrayList)attr("list")).stream().anyMatch(o->((String[])o)[0].equals(name)&&((String[])o)[1].equals(mine.getName())));

        // A name that leads out of WEB-INF is refused with a message rather than read.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ShowSpecifyConfig.pfm","fileName","../web.xml"));
        assertEquals("系统在WEB-INF目录下找不到配置文件../web.xml",attr("message"));
    }

    @Test
    void testsTheDatabaseConnection() throws Exception
    {
        // Parameter f names the file whose connection settings are tried.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/TestDataBaseConnection.pfm","f",Configuration.CONFIG_FILE));
        assertEquals("测试数据库连接成功",attr("message"));
        save("SaveConfigAs.pfm",Configuration.CONFIG_FILE,"dataBase_Password","wrong");
        call("/sysadmin/TestDataBaseConnection.pfm","f",mine.getName());
        assertTrue(((String)attr("message")).startsWith("测试数据库连接失败!<br>"),(String)attr("message"));
        // connection type 4 with the pool flag is saved as 5 and still tested through its connector class
        save("SaveConfigAs.pfm",Configuration.CONFIG_FILE,"connection_Type","4","_dbpool","true","dataBase_Driver","no.such.Connector");
        // The saved file is read as GBK to find the stored connection type.
        assertTrue(new String(Files.readAllBytes(mine.toPath()),"GBK").contains("<Connection-Type>5</Connection-Type>"));
        call("/sysadmin/TestDataBaseConnection.pfm","f",mine.getName());
        assertTrue(((String)attr("message")).startsWith("测试数据库连接失败!<br>"),(String)attr("message"));
    }

    @Test
    void savesAndSavesAs() throws Exception
    {
        assertEquals("/sysadmin/Message.jsp",save("SaveConfigAs.pfm",Configuration.CONFIG_FILE));
        assertEquals("成功保存配置文件",attr("message"));
        assertEquals("ShowSpecifyConfig.pfm?fileName="+mine.getName(),attr("back_url"));
        Configuration saved=Configuration.getConfigFromFile(mine.getPath());
        assertEquals(name,saved.getName());
        assertEquals(ext,saved.getSaveExt());
        // the masked password keeps the one stored in the file being edited
        assertEquals(Configuration.getInstance().getDb_Password(),saved.getDb_Password());
        // Saving as must not touch the main file.
        assertArrayEquals(mainBytes,Files.readAllBytes(main.toPath()));

        save("SaveConfig.pfm",mine.getName(),"configName","改名"+ext,"debug","true");
        saved=Configuration.getConfigFromFile(mine.getPath());
        assertEquals("改名"+ext,saved.getName());
        assertTrue(saved.isDebug());
        assertEquals(Configuration.getInstance().getDb_Password(),saved.getDb_Password());
    }

    @Test
    void switchesToAnotherConfigurationAndBack() throws Exception
    {
        // debug true makes the switched-in configuration visible through isDebug.
        save("SaveConfigAs.pfm",Configuration.CONFIG_FILE,"debug","true");
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/RefreshConfig.pfm","fileName",mine.getName()));
        assertEquals("成功启用指定的配制文件",attr("message"));
        assertEquals(name,Configuration.getInstance().getName());
        assertTrue(Configuration.getInstance().isDebug());
        // The old main file now sits at the backup name, and mine has been moved into place.
        assertArrayEquals(mainBytes,Files.readAllBytes(backup.toPath()));
        assertFalse(mine.exists());

        // a file named like the backup of the active one (saveExt ext) is still the one switched to
        save("SaveConfigAs.pfm",Configuration.CONFIG_FILE,"configName",name+"2");
        call("/sysadmin/RefreshConfig.pfm","fileName",mine.getName());
        assertEquals("成功启用指定的配制文件",attr("message"));
        assertEquals(name+"2",Configuration.getInstance().getName());

        // Switching to the backup brings back the original bytes and consumes the backup file.
        call("/sysadmin/RefreshConfig.pfm","fileName",backup.getName());
        assertEquals("成功启用指定的配制文件",attr("message"));
        assertArrayEquals(mainBytes,Files.readAllBytes(main.toPath()));
        assertFalse(backup.exists());
        assertFalse(Configuration.getInstance().isDebug());
        assertEquals(Configuration.getConfigFromFile(main.getPath()).getName(),Configuration.getInstance().getName());
    }

    @Test
    void refusesAUserWhoIsNotTheSuperUser() throws Exception
    {
        // The session is for a user other than admin; the refusal must leave no file behind.
        session=MockRequests.session(context,"cfgtestadmin",null,1,null);
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/SaveConfigAs.pfm","fileName",Configuration.CONFIG_FILE,"saveExt",ext));
        assertEquals("只有超级用户才有该权限",attr("message"));
        assertFalse(mine.exists());
        session.invalidate();
        // A fresh session with no login gets the timeout message.
        session=new org.springframework.mock.web.MockHttpSession(context);
        call("/sysadmin/ShowCurrentConfig.pfm");
        assertEquals("系统超时，请重新登录！",attr("message"));
    }
}
