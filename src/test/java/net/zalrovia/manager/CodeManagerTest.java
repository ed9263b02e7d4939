/*
 * Integration tests that drive CodeManager and CodeManagerController on the shared test
 * connection, covering code classes, dictionary definitions, their items, per-department native
 * items and the XML export of a dictionary. Every row a test makes is named or keyed by the
 * per-instance alias, so the @AfterEach step can find and delete it. Before each test the
 * singleton manager is pointed at this test's connection. Items are linked to their definition by
 * the definition's id, which is why cleanup deletes items before the definitions they hang on.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.manager.business.CodeManagerController;

/** Code dictionaries on the registered pair code = CommonCodeDefine_sys / CommonCodeItem_sys. */
class CodeManagerTest extends ConnectionTestSupport
{
    /**
     * Table names passed to the manager on every call; the register entry with alias "code" is
     * expected to name DEFINE as its table.
     */
    static final String DEFINE="CommonCodeDefine_sys", ITEMS="CommonCodeItem_sys";
    CodeManager cm;
    /**
     * nanoTime modulo 100000000 in base 36 is at most six characters, because 36^5 < 10^8 < 36^6.
     * That gives a suffix of up to six characters after the fixed prefix, so runs rarely collide
     * and cleanup can match on it.
     */
    String alias="codedict_"+Long.toString(System.nanoTime()%100000000L,36);

    @BeforeEach
    void open() throws Exception
    {
        // The manager is a shared instance, so the connection is set again before every test
        // rather than kept from an earlier one.
        cm=CodeManager.getInstance();
        cm.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Runs first because its subquery finds item ids through the definitions. With the
        // definitions gone, it would match nothing and the items would stay.
        conn.createStatement().execute("delete from CommonCodeItem_sys where Id in(select Id from CommonCodeDefine_sys where Alias='"+alias+"')");
        // Native items carry the alias as their department code in
        // nativeItemsAreNumberedPerDepartment.
        conn.createStatement().execute("delete from NativeCodeItem_sys where DeptCode='"+alias+"'");
        conn.createStatement().execute("delete from CommonCodeDefine_sys where Alias='"+alias+"'");
        // Class names are alias plus a suffix, so a prefix LIKE match catches both the original
        // and the renamed class.
        conn.createStatement().execute("delete from CodeClassDefine_sys where ClassName like '"+alias+"%'");
    }

    /**
     * Adds a definition under main alias "code" and reads it back by alias, so callers get the
     * stored row with the id the later item and lookup calls need.
     */
    private CodeDefine addDefine(int codeType,String classGuid)
    {
        CodeDefine cd=new CodeDefine();
        cd.setCnName("测试代码");
        cd.setCodeType(codeType);
        cd.setAlias(alias);
        cd.setMainAlias("code");
        cd.setClassGuid(classGuid);
        cm.addMainCode(DEFINE,cd);
        return cm.getMainCodeByAlias(DEFINE,alias);
    }

    /**
     * The item's id is the owning definition's id, not an id of its own.
     */
    private void addItem(int id,String code,String name) throws Exception
    {
        CodeItem item=new CodeItem();
        item.setId(id);
        item.setCode(code);
        item.setItemname(name);
        cm.addCodeItem(ITEMS,item);
    }

    @Test
    void codeClassesAddModifyLookUpDelete() throws Exception
    {
        CodeClassBean cls=new CodeClassBean();
        cls.setAlias("code");
        cls.setClassName(alias+"分类");
        cls.setDisplayOrder(3);
        cm.addCodeClass(cls);
        CodeClassBean found=null;
        for(CodeClassBean b:cm.getCodeClassByAlias("code"))
            if(b.getClassName().equals(alias+"分类"))
                found=b;
        assertNotNull(found);
        // The class guid is generated on insert and expected to be 32 characters long.
        assertEquals(32,found.getGuid().length());

        found.setClassName(alias+"改名");
        // DisplayOrder is changed to 0 here, but the assertion below expects updateCodeClass to
        // keep 3, so only the name is taken from the update.
        found.setDisplayOrder(0);
        cm.updateCodeClass(found);
        CodeClassBean changed=cm.getCodeClassByGuid(found.getGuid());
        assertEquals(alias+"改名",changed.getClassName());
        assertEquals(3,changed.getDisplayOrder());

        cm.deleteCodeClass(found.getGuid());
        assertNull(cm.getCodeClassByGuid(found.getGuid()));
    }

    @Test
    void definitionsAndItemsAddModifyLookUpDelete() throws Exception
    {
        CodeClassBean cls=new CodeClassBean();
        cls.setAlias("code");
        cls.setClassName(alias+"分类");
        cm.addCodeClass(cls);
        // The first class's guid is only a fallback; the loop replaces it with the guid of the
        // class this test added.
        String guid=cm.getCodeClassByAlias("code")[0].getGuid();
        for(CodeClassBean b:cm.getCodeClassByAlias("code"))
            if(b.getClassName().equals(alias+"分类"))
                guid=b.getGuid();

        CodeDefine cd=addDefine(1,guid);
        assertNotNull(cd);
        assertEquals("code",cd.getMainAlias());
        // isExistCode is expected to report the duplicate by naming the alias in its message.
        assertTrue(cm.isExistCode(DEFINE,cd).contains(alias));
        CodeDefine[] listed=cm.getAllCommCodeDefine(DEFINE,"code",guid);
        assertEquals(1,listed.length);
        // The listing gives the full "code.alias" form, while the definition itself stores the
        // bare alias.
        assertEquals("code."+alias,listed[0].getAlias());
        assertEquals(alias+"分类",listed[0].getClassName());

        cd.setCnName("改过的代码");
        cd.setModiStatus(1);
        cm.modifyMainCode(DEFINE,cd);
        assertEquals("改过的代码",cm.getMainCode(DEFINE,""+cd.getId()).getCnName());
        assertEquals("code."+alias,cm.getFullAliasById(DEFINE,""+cd.getId()));

        // The lookup is keyed by full alias. Each row is expected to hold the definition id, the
        // item table (trimmed, since it may come back padded) and "0".
        Hashtable info=cm.getInfoByAssisAlias(new String[]{"code."+alias});
        String[] row=(String[])info.get("code."+alias);
        assertEquals(""+cd.getId(),row[0]);
        assertEquals(ITEMS,row[1].trim());
        assertEquals("0",row[2]);

        // Adds fourteen items with codes "01" to "14".
        for(int i=1;i<=14;i++)
            addItem(cd.getId(),String.format("%02d",i),"项"+i);
        // Page 2 at 12 per page: 14 records leave 14 - 12 = 2 on the second page, starting at code
        // "13".
        PageObjectBean page=cm.getCodeItem(ITEMS,""+cd.getId(),2,12);
        assertEquals(14,page.getTotalRecordCount());
        CodeItem[] second=(CodeItem[])page.getListObject();
        assertEquals(2,second.length);
        assertEquals("13",second[0].getCode());

        CodeItem item=new CodeItem();
        item.setId(cd.getId());
        item.setCode("99");
        item.setItemname("改名项");
        // The old code "01" picks the row; the item carries the new code and name.
        cm.modifyCodeItem(ITEMS,item,"01");
        // Several codes are passed in one string separated by CRLF. Removing "02" and "03" leaves
        // 14 - 2 = 12 items, and the renamed "99" sorts last.
        cm.deleteCodeItem(ITEMS,cd.getId(),"02\r\n03");
        CodeItem[] items=cm.getCodeItemByTabAndId(ITEMS,cd.getId());
        assertEquals(12,items.length);
        assertEquals("改名项",items[items.length-1].getItemName());

        cm.deleteMainCode(cd);
        assertNull(cm.getMainCodeByAlias(DEFINE,alias));
        assertNull(cm.getCodeItemByTabAndId(ITEMS,cd.getId()));
        // The delete must leave the connection in auto-commit mode for later tests.
        assertTrue(conn.getAutoCommit());
    }

    @Test
    void registerAndDefinitionsOfATableAreRead() throws Exception
    {
        AssInputRegister code=null;
        // Searches the full register for the entry with alias "code".
        for(AssInputRegister r:cm.getAllAssInputRegister())
            if(r.getAlias().equals("code"))
                code=r;
        assertEquals("通用代码",code.getCnTableName());
        assertEquals(DEFINE,code.getTableName());

        CodeDefine cd=addDefine(1,null);
        AssInputRegister mine=null;
        for(AssInputRegister r:cm.getCertainDefine(DEFINE))
            if(r.getAlias().equals(alias))
                mine=r;
        assertEquals("测试代码",mine.getCnName());
        assertEquals(""+cd.getId(),mine.getId());
        // A table name with SQL appended is expected to return null rather than rows.
        assertNull(cm.getCertainDefine(DEFINE+" union select 1,2,3"));
    }

    @Test
    void makeXmlFileWritesTheListAndStoresItsUrl(@TempDir File dir) throws Exception
    {
        CodeDefine cd=addDefine(1,null);
        addItem(cd.getId(),"2","女");
        // Inserted out of order so the export can be seen to sort by code.
        addItem(cd.getId(),"1","男");

        // makeXmlFile returns an empty string on success. It writes "<full alias>.xml" into the
        // directory and stores the given URL on the definition.
        String msg=new CodeManagerController(conn).makeXmlFile("code."+alias,dir.getPath(),"/codes/"+alias+".xml",null);
        assertEquals("",msg);
        Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir,"code."+alias+".xml"));
        assertEquals(alias,doc.getDocumentElement().getTagName());
        NodeList els=doc.getElementsByTagName("Element");
        assertEquals(2,els.getLength());
        // Code "1" comes first although it was inserted second.
        assertEquals("1",((Element)els.item(0)).getAttribute("code"));
        assertEquals("男",els.item(0).getTextContent());
        assertEquals("女",els.item(1).getTextContent());
        assertEquals("/codes/"+alias+".xml",cm.getMainCodeByAlias(DEFINE,alias).getXmlUrl());
    }

    @Test
    void anItemNameWithAnAmpersandStillGivesAWellFormedFile(@TempDir File dir) throws Exception
    {
        CodeDefine cd=addDefine(1,null);
        // The ampersand must be escaped in the output, or the parse below fails.
        addItem(cd.getId(),"1","研发&测试");
        assertEquals("",new CodeManagerController(conn).makeXmlFile("code."+alias,dir.getPath(),"u",null));
        Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir,"code."+alias+".xml"));
        assertEquals("研发&测试",doc.getElementsByTagName("Element").item(0).getTextContent());
    }

    @Test
    void levelledCodesAreGroupedUnderTheirClassNode(@TempDir File dir) throws Exception
    {
        // Code type 12 is expected to make the export level-grouped: two-character top codes "01"
        // and "02", with the four-character codes under their prefix.
        CodeDefine cd=addDefine(12,null);
        addItem(cd.getId(),"01","华北");
        addItem(cd.getId(),"0101","北京");
        addItem(cd.getId(),"0102","天津");
        addItem(cd.getId(),"02","华东");

        // Uses the three-argument overload of makeXmlFile.
        new CodeManagerController(conn).makeXmlFile("code."+alias,dir.getPath(),"u");
        Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir,"code."+alias+".xml"));
        assertEquals("2",doc.getDocumentElement().getAttribute("levelLen"));
        NodeList nodes=doc.getElementsByTagName("Node");
        assertEquals(2,nodes.getLength());
        assertEquals("华北",((Element)nodes.item(0)).getAttribute("itemName"));
        // getElementsByTagName counts all descendants, so this counts every Element nested
        // anywhere under the first Node.
        assertEquals(3,((Element)nodes.item(0)).getElementsByTagName("Element").getLength());
    }

    @Test
    void makeXmlFileRefusesAMissingDirectoryAndAnUnknownDictionary(@TempDir File dir) throws Exception
    {
        addDefine(1,null);
        File missing=new File(dir,"none");
        // A missing directory gives the message, creates nothing and leaves XmlUrl as it was.
        assertEquals("file path do not exist!",new CodeManagerController(conn).makeXmlFile("code."+alias,missing.getPath(),"u",null));
        assertTrue(!missing.exists());
        // The URL is expected to stay an empty string, not null.
        assertEquals("",cm.getMainCodeByAlias(DEFINE,alias).getXmlUrl());
        // An alias whose prefix has no register entry yields a message, not an exception.
        assertTrue(cm.generateXML("nosuch."+alias,null).contains("没有对应的字典存放数据库表"));
    }

    @Test
    void nativeItemsAreNumberedPerDepartment() throws Exception
    {
        String table="NativeCodeItem_sys";
        CodeItem item=new CodeItem();
        item.setId(7);
        item.setDeptCode(alias);
        item.setItemname("甲");
        // The same item object is added twice; the manager numbers codes within the department, so
        // the second one gets "2".
        assertEquals(0,cm.addNativeCodeItem(item,table));
        item.setItemname("乙");
        assertEquals(0,cm.addNativeCodeItem(item,table));
        CodeItem[] items=cm.getNativeCodeItems(table,"7",alias);
        assertEquals(2,items.length);
        assertEquals("2",cm.getNativeCodeItem(table,"7",alias,"2").getCode());

        item.setCode("2");
        item.setItemname("丙");
        assertEquals(0,cm.updateNativeCodeItem(item,table));
        assertEquals("丙",cm.getNativeCodeItem(table,"7",alias,"2").getItemName());

        // The code field here holds a quoted, comma-separated list, so one delete removes both
        // items.
        item.setCode("'1','2'");
        assertEquals(0,cm.deleteNativeCodeItem(item,table));
        assertNull(cm.getNativeCodeItems(table,"7",alias));
        assertEquals(0,intOf("select count(*) from NativeCodeItem_sys where DeptCode=?",alias));
    }
}
