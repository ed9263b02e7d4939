/*
 * Drives the business-table field pages through the front controller and checks the field
 * definitions in UserTableField_sys, along with the physical MariaDB table that BuildTable and
 * AddFieldToTable make from them. createTable logs in as admin and adds a table definition under a
 * clock-based name, and dropTables hands that name to StoredDefinitions after each test. addField
 * posts a full field form with only name, type, length, precision and the system flag varying, and
 * fieldId looks the definition up again by name. The tests check how type and length are joined
 * and split, ordering and deletion, building and altering the table, copying fields and syncing
 * template references.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.gartania.engine.StoredDefinitions;
import net.sylaria.core.ControllerTestSupport;
import net.zalrovia.eo.dbtable.FieldDefine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Fields of a business table through the front controller: definitions and the built MariaDB table. */
class TableFieldManagerActionTest extends ControllerTestSupport
{
    /**
     * The name is "fld_" plus the clock in base 36, e.g. 123456789 % 100000000 = 23456789 gives
     * "fld_dyrdh"; it serves as table name and alias.
     */
    private final String name="fld_"+Long.toString(System.nanoTime()%100000000L,36);
    private String tableId;

    @BeforeEach
    void createTable() throws Exception
    {
        login("admin","admin");
        // The pages take the id as text, so it is kept as a string.
        tableId=""+newTable(name);
    }

    @AfterEach
    void dropTables() throws Exception
    {
        StoredDefinitions.removeTables(name);
    }

    private int newTable(String egl) throws Exception
    {
        // The new id is read back by DbTableName, since the add page only returns a view.
        call("/sysadmin/AddNewTable.pfm","eglName",egl,"cnnName","字段测试","alias",egl,"describle","","tabType","0");
        return intOf("select Id from UserTableDefine_sys where DbTableName='"+egl+"'");
    }

    /**
     * isMayNull is "1" only when sys is "0", so every system field is added as not nullable; the
     * system field code becomes the primary key once built.
     */
    private String addField(String table,String field,String type,String length,String precision,String sys) throws Exception
    {
        return call("/sysadmin/AddNewTableField.pfm","tableId",table,"eglFieldName",field,"cnFieldName","中"+field,
                "fieldType",type,"fieldLength",length,"precision",precision,"isMayNull","0".equals(sys)?"1":"0",
                "isSysField",sys,"defaultValue","","checkStr","","codeItem","");
    }

    private int fieldId(String table,String field) throws Exception
    {
        // Gives -1 when no such field exists, as the check after a delete expects.
        return intOf("select Id from UserTableField_sys where TableId="+table+" and FieldName='"+field+"'");
    }

    @Test
    void addBuildsTheTypeAndRefusesADuplicateName() throws Exception
    {
        assertEquals("/sysadmin/AddTableField.jsp",call("/sysadmin/ShowAddTableField.pfm","tableId",tableId));
        assertEquals(tableId,attr("tableId"));
        assertEquals("/sysadmin/Message.jsp",addField(tableId,"code","VARCHAR","20","0","1"));
        assertEquals("parent.doRefresh('a')",attr("javascript"));
        // Type and length are stored joined: VARCHAR with 20 becomes "VARCHAR(20)", and a new
        // field gets display order 999.
        assertEquals("VARCHAR(20)",text("select FieldType from UserTableField_sys where Id="+fieldId(tableId,"code")));
        assertEquals(999,intOf("select DisplayOrder from UserTableField_sys where Id="+fieldId(tableId,"code")));
        // Reusing the name code is refused, and back_url leads back to the add page.
        addField(tableId,"code","INT","0","0","0");
        assertEquals("该字段名已经存在，新增业务表字段失败",attr("message"));
        assertEquals("ShowAddTableField.pfm?tableId="+tableId,attr("back_url"));
    }

    @Test
    void modifySplitsAndRejoinsTheType() throws Exception
    {
        addField(tableId,"amount","VARCHAR","20","0","0");
        addField(tableId,"other","INT","0","0","0");
        int id=fieldId(tableId,"amount");
        assertEquals("/sysadmin/ModifyTableField.jsp",call("/sysadmin/GetModTableField.pfm","id",""+id,"tableId",tableId));
        FieldDefine f=(FieldDefine)attr("field");
        // The modify page splits "VARCHAR(20)" back into the type and the length 20.
        assertEquals("VARCHAR",f.getFieldType());
        assertEquals(20,f.getFieldLength());
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/ModifyTableField.pfm","id",""+id,"tableId",tableId,
                "eglFieldName","amount","cnFieldName","金额","fieldType","NUMBER","fieldLength","10","precision","2",
                "isMayNull","1","isSysField","0","defaultValue","0","checkStr","","codeItem",""));
        assertEquals("parent.doRefresh('m')",attr("javascript"));
        // NUMBER with length 10 and precision 2 is stored as "NUMBER(10,2)", and defaultValue "0"
        // lands in AddRule.
        assertEquals("NUMBER(10,2)",text("select FieldType from UserTableField_sys where Id="+id));
        assertEquals("0",text("select AddRule from UserTableField_sys where Id="+id));
        // a type without a length, its length left empty
        call("/sysadmin/ModifyTableField.pfm","id",""+id,"tableId",tableId,"eglFieldName","amount","cnFieldName","金额","fieldType","DATE",
                "fieldLength","","precision","","isMayNull","1","isSysField","0");
        // An empty length leaves the type without parentheses.
        assertEquals("DATE",text("select FieldType from UserTableField_sys where Id="+id));
        call("/sysadmin/ModifyTableField.pfm","id",""+id,"tableId",tableId,"eglFieldName","other","cnFieldName","x",
                "fieldType","INT","fieldLength","0","precision","0","isMayNull","1","isSysField","0");
        // Renaming amount to other, a name already in the table, is refused with the duplicate
        // message.
        assertEquals("错误操作，存在重复的字段[other]",attr("message"));
    }

    @Test
    void reorderAndDelete() throws Exception
    {
        addField(tableId,"a","INT","0","0","0");
        addField(tableId,"b","INT","0","0","0");
        int a=fieldId(tableId,"a"),b=fieldId(tableId,"b");
        // Ids and orders pair by position: b gets order 1 and a gets order 2, so b is listed
        // first.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/OrderTableField.pfm","tableId",tableId,"id",b+","+a,"order","1,2"));
        assertEquals("parent.doRefresh('s')",attr("javascript"));
        assertEquals("/sysadmin/OrderTableField.jsp",call("/sysadmin/GetOrderTableField.pfm","tableId",tableId));
        FieldDefine[] fields=(FieldDefine[])attr("fields");
        assertEquals("b",fields[0].getEglFieldName());
        assertEquals("a",fields[1].getEglFieldName());
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/DeleteTableField.pfm","id",""+a,"tableId",tableId));
        assertEquals("parent.doRefresh('d')",attr("javascript"));
        assertEquals(-1,fieldId(tableId,"a"));
    }

    @Test
    void buildTheTableThenAddAFieldToIt() throws Exception
    {
        addField(tableId,"code","VARCHAR","20","0","1");
        // The BLOB field pic also yields a pic_ext column in the built table.
        addField(tableId,"pic","BLOB","0","0","0");
        assertEquals("/sysadmin/ListTableField.jsp",call("/sysadmin/ListTableField.pfm","tableId",tableId));
        assertEquals(name,attr("tableName"));
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/BuildTable.pfm","tableId",tableId));
        assertEquals("业务表生成成功",attr("message"));
        assertEquals("ListTableField.pfm?tableId="+tableId,attr("back_url"));
        assertEquals("PRI",text("select column_key from information_schema.columns where table_schema=database() and table_name='"+name+"' and column_name='code'"));
        assertEquals(1,intOf("select count(*) from information_schema.columns where table_schema=database() and table_name='"+name+"' and column_name='pic_ext'"));

        call("/sysadmin/ListTableField.pfm","tableId",tableId);
        // state is 0 while every defined field is in the built table; adding price makes it 1,
        // with price the last field and not yet in the table.
        assertEquals(0,attr("state"));
        addField(tableId,"price","FLOAT","10","2","0");
        call("/sysadmin/ListTableField.pfm","tableId",tableId);
        assertEquals(1,attr("state"));
        FieldDefine[] fields=(FieldDefine[])attr("fields");
        assertFalse(fields[fields.length-1].isInTable());
        // Altering the table adds price as a float column and brings state back to 0.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/AddFieldToTable.pfm","tableId",tableId));
        assertEquals("修改表结构成功",attr("message"));
        assertEquals("float",text("select data_type from information_schema.columns where table_schema=database() and table_name='"+name+"' and column_name='price'"));
        call("/sysadmin/ListTableField.pfm","tableId",tableId);
        assertEquals(0,attr("state"));
    }

    @Test
    void aBuiltTableWithoutFieldDefinitionsIsStillNamed() throws Exception
    {
        // The physical table is created directly, with no field definitions behind it.
        exec("create table "+name+" (x int)");
        assertEquals("/sysadmin/ListTableField.jsp",call("/sysadmin/ListTableField.pfm","tableId",tableId));
        assertEquals(null,attr("fields"));
        assertEquals(name,attr("tableName"));
        assertEquals(0,attr("state"));
    }

    @Test
    void copyFieldsToAnotherTableAndIntoItself() throws Exception
    {
        addField(tableId,"code","VARCHAR","20","0","1");
        String other=""+newTable(name+"b");
        int code=fieldId(tableId,"code");
        // Copying into another table keeps the name code; copying into the same table gives
        // copy_code.
        assertEquals("/sysadmin/ListTableField.jsp",call("/sysadmin/CopyFieldToTable.pfm","tableId",other,"fieldIds",""+code));
        assertEquals("code",((FieldDefine[])attr("fields"))[0].getEglFieldName());
        call("/sysadmin/CopyFieldToTable.pfm","tableId",tableId,"fieldIds",""+code);
        assertTrue(fieldId(tableId,"copy_code")>0);
        // An id list that is not plain numbers is refused with the copy-failure message.
        call("/sysadmin/CopyFieldToTable.pfm","tableId",tableId,"fieldIds","1;drop table x");
        assertEquals("复制业务表字段失败！",attr("message"));
    }

    @Test
    void syncPointsTemplateFieldsAtTheFieldIds() throws Exception
    {
        addField(tableId,"code","VARCHAR","20","0","1");
        // Same scheme as the table name: 4000000 plus the clock modulo 900000, e.g. 4334567.
        int tempId=4000000+(int)(System.nanoTime()%900000);
        // The template field starts with Field_Id 0 and only the alias name.code; the sync should
        // set Field_Id to the id of code.
        exec("insert into TemplateFieldDefine_sys (Temp_Id,Id,Field_Id,FieldAlias,UseMethod) values("+tempId+",1,0,'"+name+".code','2')");
        try{
            assertEquals("/sysadmin/Message.jsp",call("/sysadmin/SynFieldReference.pfm","tableId",tableId));
            assertEquals("成功进行字段引用同步！",attr("message"));
            assertEquals(fieldId(tableId,"code"),intOf("select Field_Id from TemplateFieldDefine_sys where Temp_Id="+tempId));
        }finally{
            // The template row is removed even when an assert fails, since dropTables only handles
            // the table name.
            exec("delete from TemplateFieldDefine_sys where Temp_Id="+tempId);
        }
    }
}
