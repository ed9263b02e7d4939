/*
 * Exercises the column pages of a query list through the front controller as the super user,
 * checking forwarded views, request attributes and the rows in ListItemDefine_sys,
 * ListItemExpression_sys and RightMappingDefine_sys. setUp stores a query list and a two-field
 * business table through StoredDefinitions, deriving both ids, the field ids and the alias from
 * one clock-based number. tearDown removes the list, the right mappings keyed by its id and the
 * table. addColumn, modify and saveScript post fixed forms so that each test varies only what it
 * checks, and mappings reads the right-mapping rows back as pipe-joined strings.
 */
package net.zalrovia.action;

import static net.sylaria.common.TestDatabase.column;
import static net.sylaria.common.TestDatabase.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.gartania.engine.StoredDefinitions;
import net.zalrovia.eo.ListItem;
import net.sylaria.core.ControllerTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The column jobs of a query list (ListItemManagerAction) through the front controller, as the super user. */
class ListItemManagerActionTest extends ControllerTestSupport
{
    /**
     * The same number as tableId, as a string, because the pages take listId as a parameter.
     */
    private String listId;
    private int tableId;
    private int[] fieldIds;
    private String alias;

    @BeforeEach
    void setUp() throws Exception
    {
        login("admin","admin");
        // a query list, and a business table with two fields for the field picker and the field type
        tableId=5000000+(int)(System.nanoTime()%900000);
        listId=""+tableId;
        StoredDefinitions.queryList(tableId,"listitem-"+tableId,10,null,"Class_Id",0);
        alias="qa"+tableId;
        // The tests rely on amount having id tableId and memo tableId+1;
        // createColumnsFromTableFields reads them back in that order.
        fieldIds=new int[]{tableId,tableId+1};
        // amount's type INT(10) is what the list later reports as the column's field type, and
        // memo is a CLOB.
        StoredDefinitions.table(tableId,alias,"列表测试表",alias,tableId,new String[]{"amount","金额","INT(10)","0",null},new String[]{"memo","备注","CLOB","0",null});
    }

    @AfterEach
    void tearDown() throws Exception
    {
        StoredDefinitions.removeQueryList(tableId);
        // modifyColumnWithViewAndLinkRightMappings writes mappings under MappingKey listId, which
        // removing the list alone does not clear.
        exec("delete from RightMappingDefine_sys where MappingKey=?",listId);
        StoredDefinitions.removeTable(tableId);
    }

    @Test
    void addColumnThenListShowsItWithDuplicateTitlesFlagged() throws Exception
    {
        // classId 7 is echoed back by the pages and goes into the return link after a delete.
        assertEquals("/sysadmin/AddListItem.jsp",call("/sysadmin/GetAddListItem.pfm","listId",listId,"classId","7"));
        assertEquals(listId,attr("listId"));
        // This column is bound to a real field; the one added next has fieldId 0 and alias "1",
        // yet also carries the title 金额.
        assertEquals("/sysadmin/Message.jsp",addColumn("金额",fieldIds[0],alias+".amount"));
        assertEquals("parent.doRefresh('s')",attr("javascript"));
        addColumn("金额",0,"1");
        assertEquals("/sysadmin/ListListItem.jsp",call("/sysadmin/ListListItem.pfm","listId",listId,"classId","7"));
        ListItem[] lis=(ListItem[])attr("lis");
        assertEquals(2,lis.length);
        assertEquals(alias+".amount",lis[0].getFieldAlias());
        assertEquals("INT(10)",lis[0].getFieldType());
        // A column added one at a time gets display order 999.
        assertEquals(999,lis[0].getDisplayOrder());
        // Both columns carry the duplicate-title message because they share one title.
        assertEquals("标题名称重复",lis[0].getErrMessage());
        assertEquals("标题名称重复",lis[1].getErrMessage());
        // maps stays empty because no output script has been saved.
        assertTrue(((Map)attr("maps")).isEmpty());
        assertEquals("7",attr("classId"));
    }

    @Test
    void createColumnsFromTableFields() throws Exception
    {
        // The ids are sent comma-separated; the columns get ListFieldId 1 and 2, the field titles
        // as names and display orders 100 and 101.
        assertEquals("/sysadmin/AddListItemByField.jsp",call("/sysadmin/CreateListItemByField.pfm",
                "fieldIds",fieldIds[0]+","+fieldIds[1],"listId",listId,"classId","7"));
        assertEquals(listId,attr("listId"));
        List<String> rows=column("select concat(ListFieldId,'|',FieldAlias,'|',ListItemName,'|',DisplayOrder) from ListItemDefine_sys where List_Id=? order by ListFieldId",listId);
        assertEquals(List.of("1|"+alias+".amount|金额|100","2|"+alias+".memo|备注|101"),rows);
    }

    @Test
    void modifyColumnWithViewAndLinkRightMappings() throws Exception
    {
        addColumn("金额",fieldIds[0],alias+".amount");
        addColumn("备注",fieldIds[1],alias+".memo");
        assertEquals("/sysadmin/ModifyListItem.jsp",call("/sysadmin/GetModifyListItem.pfm","listId",listId,"classId","7","listFieldId","1"));
        assertEquals("金额",((ListItem)attr("listItem")).getListItemName());
        // The INT(10) field is reported as fieldType 1, and expression is empty with no script
        // saved.
        assertEquals(1,attr("fieldType"));
        assertEquals("",attr("expression"));
        String links=(String)attr("lis");
        // The link helpers use the alias with "." replaced by "_": doValue for amount and
        // doTextValue for the CLOB memo.
        assertTrue(links.contains("doValue('"+alias+"_amount')"),links);
        assertTrue(links.contains("doTextValue('"+alias+"_memo')"),links);

        // With empty guids and original keys, "item1,4" is stored as a view mapping and "item2,8"
        // as a link mapping, each key being ItemId,RightBit.
        assertEquals("/sysadmin/DialogMessage.jsp",modify("guidView","","viewKey","item1,4","oriViewKey","","guidLink","","linkKey","item2,8","oriLinkKey",""));
        assertEquals("成功修改列表项",attr("message"));
        assertEquals("1000",attr("autoclosedialog"));
        // The new name, URL, target and display order 3 from modify's fixed form are stored on
        // column 1.
        assertEquals(List.of("新金额|http://x/?a=1|_blank|3"),
                column("select concat(ListItemName,'|',Url,'|',LinkTarget,'|',DisplayOrder) from ListItemDefine_sys where List_Id=? and ListFieldId=1",listId));
        // Each row reads ItemId|RightBit|MappingType|MappingKey1: view mappings carry type 2, link
        // mappings type 3, and MappingKey1 is the column's ListFieldId 1.
        assertEquals(List.of("item1|4|2|1","item2|8|3|1"),mappings());

        String guidView=column("select Guid from RightMappingDefine_sys where MappingKey=? and ItemId='item1'",listId).get(0);
        String guidLink=column("select Guid from RightMappingDefine_sys where MappingKey=? and ItemId='item2'",listId).get(0);
        // Passing the stored guids and original keys changes the view mapping to item3 with bit
        // 16; the empty linkKey with its original key set removes the link mapping, leaving one
        // row.
        modify("guidView",guidView,"viewKey","item3,16","oriViewKey","item1,4","guidLink",guidLink,"linkKey","","oriLinkKey","item2,8");
        assertEquals(List.of("item3|16|2|1"),mappings());
    }

    @Test
    void sortColumns() throws Exception
    {
        addColumn("甲",0,"1");
        addColumn("乙",0,"2");
        addColumn("丙",0,"3");
        assertEquals("/sysadmin/SortListItem.jsp",call("/sysadmin/GetSortListItem.pfm","listId",listId,"classId","7"));
        assertEquals(3,((ListItem[])attr("lis")).length);
        // Display order follows each id's place in the list, so "3,1,2" gives the order 丙, 甲, 乙.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/SortListItem.pfm","listId",listId,"classId","7","listFieldId","3,1,2"));
        assertEquals("parent.doRefresh('s')",attr("javascript"));
        assertEquals(List.of("丙","甲","乙"),column("select ListItemName from ListItemDefine_sys where List_Id=? order by DisplayOrder",listId));
    }

    @Test
    void setColumnWidths() throws Exception
    {
        addColumn("甲",0,"1");
        addColumn("乙",0,"2");
        assertEquals("/sysadmin/ShowSetListFieldColumnWidth.jsp",call("/sysadmin/ShowSetListFieldColumnWidth.pfm","listId",listId));
        assertEquals(2,((ListItem[])attr("lis")).length);
        // Widths pair with ids by position: column 1 gets "80" and column 2 gets "20%", both
        // stored as text.
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/SaveListFieldColumnWidth.pfm","listId",listId,"listFieldId","1,2","columnWidth","80,20%"));
        assertEquals("alert(\"成功设置\"); parent.doActionByCode(0)",attr("javascript"));
        assertEquals(List.of("80","20%"),column("select ColumnWidth from ListItemDefine_sys where List_Id=? order by ListFieldId",listId));
    }

    @Test
    void selectColumnPicker() throws Exception
    {
        addColumn("甲",0,"1");
        // This page takes list_Id, not listId.
        assertEquals("/sysadmin/SelectQueryListField.jsp",call("/sysadmin/SelectQueryListField.pfm","list_Id",listId,"classId","7"));
        assertEquals("甲",((ListItem[])attr("lis"))[0].getListItemName());
        assertEquals(listId,attr("listId"));
    }

    @Test
    void deleteColumns() throws Exception
    {
        addColumn("甲",0,"1");
        addColumn("乙",0,"2");
        addColumn("丙",0,"3");
        // The script is attached to column 2 so that the delete below has to remove it with the
        // column.
        call("/sysadmin/SaveListFieldExpression.pfm","scriptContent","print(value(甲))","listId",listId,"listFieldId","2");
        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/DelListItem.pfm","listId",listId,"classId","7","listFieldId","1,2"));
        assertEquals("删除成功",attr("message"));
        assertEquals("location=\"ListListItem.pfm?listId="+listId+"&classId=7\"",attr("javascript"));
        assertEquals(List.of("丙"),column("select ListItemName from ListItemDefine_sys where List_Id=?",listId));
        assertEquals(List.of(),column("select Expression from ListItemExpression_sys where List_Id=?",listId));
    }

    @Test
    void saveShowAndRemoveColumnScript() throws Exception
    {
        addColumn("单价",0,"1");
        addColumn("数量",0,"2");
        addColumn("金额",0,"3");
        // The script names columns by their titles; 单价 and 数量 must exist for it to compile.
        String script="if(value(单价)*value(数量) > 100){print(\"<b>\"+value(单价)+\"</b>\")}else{print(value(数量))}";
        assertEquals("/sysadmin/DialogMessage.jsp",saveScript(script,"3"));
        assertEquals("成功编译保存条件输出脚本定义",attr("message"));
        assertEquals("1000",attr("autoclosedialog"));
        assertEquals(List.of(script),column("select Expression from ListItemExpression_sys where List_Id=? and ListFieldId=3",listId));

        call("/sysadmin/ListListItem.pfm","listId",listId,"classId","7");
        // maps is keyed by the integer ListFieldId, here 3.
        assertEquals(script,((Map)attr("maps")).get(3));
        call("/sysadmin/GetModifyListItem.pfm","listId",listId,"classId","7","listFieldId","3");
        // The modify page gets the script with <, > and " escaped as HTML entities.
        assertEquals(script.replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"),attr("expression"));

        assertEquals("/sysadmin/Message.jsp",call("/sysadmin/RemoveListFieldEspression.pfm","listId",listId,"listFieldId","3","classId","7"));
        assertEquals("成功移除保存条件输出脚本定义",attr("message"));
        assertEquals(List.of(),column("select Expression from ListItemExpression_sys where List_Id=?",listId));
    }

    @Test
    void badScriptsAreRefusedWithTheParserMessage() throws Exception
    {
        addColumn("单价",0,"1");
        addColumn("金额",0,"2");
        // Each case pairs a bad script with a fragment that the compiler's message must contain.
        String[][] cases={
            {"print(value(价格))","引用的名称[价格]不存在"},
            {"print(value(qx_price))","qx_price对应的查询列表字段不存在"},
            {"if(value(单价) > ){print(1)}","错误的元素 \")\""},
            {"print()","print括弧内打印内容不能为空"},
            {"print(1)}print(2)","错误的语法 \"}\""},
            {"print(\"a)","缺少结束引号"},
        };
        for(String[] c:cases){
            assertEquals("/sysadmin/DialogMessage.jsp",saveScript(c[0],"2"),c[0]);
            String message=(String)attr("message");
            assertTrue(message.startsWith("编译条件输出脚本定义错误!<br>")&&message.contains(c[1]),c[0]+" -> "+message);
            // An error leaves out autoclosedialog, so the dialog stays open.
            assertNull(attr("autoclosedialog"));
        }
        // Column 99 does not exist; the full message then names the list by id.
        assertEquals("/sysadmin/DialogMessage.jsp",saveScript("print(value(价格))","99"));
        assertEquals("编译条件输出脚本定义错误!<br>查询列表[ID:"+listId+"]引用的名称[价格]不存在",attr("message"));
        // None of the refused scripts was stored.
        assertEquals(List.of(),column("select Expression from ListItemExpression_sys where List_Id=?",listId));
    }

    /**
     * fieldId 0 with an alias like "1" adds a column bound to no table field; the other form
     * values are fixed.
     */
    private String addColumn(String name,int fieldId,String fieldAlias) throws Exception
    {
        return call("/sysadmin/AddListItem.pfm","listId",listId,"classId","7","fieldId",String.valueOf(fieldId),"fieldAlias",fieldAlias,
                "listItemName",name,"formControl","0","noWrap","1","showZeroValue","","url","","linkTarget","","roleId","","linkRoleId","","statMethod","0");
    }

    /**
     * rights are appended after the fixed form, so a test supplies only the guid and key
     * parameters for the mappings.
     */
    private String modify(String... rights) throws Exception
    {
        List<String> p=new ArrayList<>(List.of("listFieldId","1","listId",listId,"classId","7","fieldId",String.valueOf(fieldIds[0]),
                "fieldAlias",alias+".amount","listItemName","新金额","formControl","0","noWrap","0","showZeroValue","1","url","http://x/?a=1",
                "linkTarget","_blank","roleId","","linkRoleId","","statMethod","1","displayOrder","3"));
        p.addAll(List.of(rights));
        return call("/sysadmin/ModifyListItem.pfm",p.toArray(new String[0]));
    }

    private String saveScript(String script,String listFieldId) throws Exception
    {
        return call("/sysadmin/SaveListFieldExpression.pfm","scriptContent",script,"listId",listId,"listFieldId",listFieldId);
    }

    private List<String> mappings() throws Exception
    {
        return column("select concat(ItemId,'|',RightBit,'|',MappingType,'|',MappingKey1) from RightMappingDefine_sys where MappingKey=? order by ItemId",listId);
    }
}
