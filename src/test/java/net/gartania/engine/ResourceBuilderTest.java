/*
 * Checks how ResourceBuilder builds TableObject and ListObject models from the rows that the
 * StoredDefinitions extension stores before each test. Each test reads those rows through the conn
 * supplied by ConnectionTestSupport. Every id comes from the extension instance d, so each test
 * works on its own set of rows, which are removed after it.
 */
package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sylaria.common.ConnectionTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** ResourceBuilder turning stored business-table, template-field and query-list definitions into the model. */
class ResourceBuilderTest extends ConnectionTestSupport
{
    /**
     * Registered as an extension on an instance field, so its beforeEach stores one full set of
     * definitions and its afterEach removes them around every test.
     */
    @RegisterExtension
    final StoredDefinitions d=new StoredDefinitions();

    @Test
    void tableObjectsSplitKeyAndNormalFieldsAndLeaveFilesOutUnlessAsked() throws Exception
    {
        ResourceBuilder rb=new ResourceBuilder();
        // The template's fields all bind one business table, so exactly one table object comes
        // back.
        TableObject[] add=rb.createAddTableObject(conn,d.tempId);
        assertEquals(1,add.length);
        TableObject t=add[0];
        assertEquals(d.tableName,t.getTableName());
        assertEquals(d.alias,t.getAlias());
        assertEquals(d.tableId,t.getId());
        // The key field code is stored with IsSystemField 1, so it lands among the sys fields with
        // its check string and its IsMustInput flag.
        assertEquals(1,t.sysLength());
        TableField key=t.getSysField(0);
        assertEquals("code",key.getFieldName());
        assertEquals(2,key.getFieldType());
        assertEquals("guid",key.getCheckString());
        assertTrue(key.isMustInput());
        // Only amount is a normal field here: pic is bound to a file control and is left out by
        // default.
        assertEquals(1,t.length());
        assertEquals(256,t.get(0).getFieldType());
        // Each field points back to the table object that holds it.
        assertSame(t,t.getFieldByName("amount").getTableObject());

        // The true argument takes in the file-control field pic as well, which also sets the blob
        // flag checked below.
        TableObject withFile=rb.createAddTableObject(conn,d.tempId,true)[0];
        assertEquals(2,withFile.length());
        assertEquals(64,withFile.getFieldByName("pic").getFieldType());
        assertTrue(withFile.isHaveBlobField());
        assertEquals(1,rb.createTableObject(conn,d.tempId,false)[0].length());
        // The query variant copies each template field's stored Operator, ">=" for amount.
        assertEquals(">=",rb.createQueryTableObject(conn,d.tempId)[0].getFieldByName("amount").getOperator());
        // A negated id matches no template, and the result is null rather than an empty array.
        assertNull(rb.createAddTableObject(conn,-d.tempId));
    }

    @Test
    void listObjectsCarryColumnsInDisplayOrderWithTheirLinks() throws Exception
    {
        ListObject list=new ResourceBuilder().createListObject(conn,d.tempId,true);
        assertEquals(d.listId,list.getId());
        assertEquals(d.tempId,list.getTemp_Id());
        // Page size and order fields come from the PageSize and SortFields of the stored query
        // list.
        assertEquals(5,list.getPageSize());
        assertEquals(d.alias+".code desc",list.getOrderFields());
        // Columns come in DisplayOrder: amount is stored with order 1 and code with order 2, so
        // amount is first although its ListFieldId is 2.
        assertEquals(2,list.length());
        assertEquals("金额",list.get(0).getListItemName());
        assertEquals(256,list.get(0).getFieldType());
        ListField code=list.get(1);
        assertTrue(code.isSystemField());
        assertSame(list,code.getListObject());
        // The code column carries the one ListLinkItem_sys row stored for ListFieldId 1.
        assertEquals(1,code.length());
        assertEquals(d.alias+".code",code.get(0).getFieldAlias());
        assertEquals(3,list.getStatMethod());

        // Built from the list id with false: no template id is set (-1) and no columns are loaded.
        ListObject bare=new ResourceBuilder().createListObject1(conn,d.listId,false);
        assertEquals(-1,bare.getTemp_Id());
        assertEquals(0,bare.length());
    }
}
