/*
 * Integration tests for QueryListManager on the shared connection, covering list classes, lists
 * with their columns, link parameters, expressions and templates, copying and deletion. Each
 * created class and list id is recorded. After each test, lists are removed through the manager
 * and classes by SQL. Names carry a per-instance tag built from the full nanoTime, so id lookups
 * by name find only this test's rows.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.eo.QueryListClass;
import net.sylaria.common.ConnectionTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The QueryListManager groups no action calls yet: list classes, lists (add, update, delete, copy) and link parameters. */
class QueryListManagerTest extends ConnectionTestSupport
{
    private QueryListManager qlm;
    private final String tag="querylist-"+System.nanoTime();
    /**
     * Filled by addClass and addList, and by tests for rows they create another way, so tearDown
     * can remove them.
     */
    private final List<Integer> classIds=new ArrayList<>();
    private final List<Integer> listIds=new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception
    {
        qlm=QueryListManager.getInstance();
        qlm.setConnection(conn);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Lists are deleted through the manager, which also clears their dependent rows, before
        // the classes they belong to. Lists that a test has already deleted go through the call
        // again.
        for(int id:listIds)
            qlm.deleteQueryList(String.valueOf(id));
        for(int id:classIds)
            exec("delete from QueryListClassDefine_sys where Id=?",id);
    }

    @Test
    void listClassesAddMoveAndDeleteWithTheirLists() throws Exception
    {
        int a=addClass(0,"A");
        int b=addClass(0,"B");
        int child=addClass(a,"A1");
        String ha=qlm.getQueryListClassByKey(a).getHierarchy();
        String hb=qlm.getQueryListClassByKey(b).getHierarchy();
        // A top-level class gets a three-character hierarchy, and each child adds "001"-style
        // segments.
        assertEquals(3,ha.length());
        assertEquals(ha+"001",qlm.getQueryListClassByKey(child).getHierarchy());

        QueryListClass c=qlm.getQueryListClassByKey(child);
        c.setParentId(b);
        c.setName(tag+"B1");
        assertEquals(0,qlm.updateQueryListClass(c));
        QueryListClass moved=qlm.getQueryListClassByKey(child);
        assertEquals(tag+"B1",moved.getName());
        assertEquals(b,moved.getParentId());
        // Moving the child under b recodes it to b's hierarchy + "001".
        assertEquals(hb+"001",moved.getHierarchy());

        int list=addList(child,"L");
        assertEquals(1,qlm.getQueryListCountByClass(String.valueOf(child)));
        // Deleting a class that still has a list is expected to succeed and to delete the list
        // too.
        assertEquals(0,qlm.deleteQueryListClass(String.valueOf(child)));
        assertNull(qlm.getQueryListClassByKey(child));
        assertNull(qlm.getQueryListByKey(list));
    }

    @Test
    void listsAddUpdateCopyAndDelete() throws Exception
    {
        int cls=addClass(0,"C");
        int list=addList(cls,"L");
        QueryList ql=qlm.getQueryListByKey(list);
        // A new list is expected to default to a page size of 10.
        assertEquals(10,ql.getPageSize());
        ql.setPageSize(25);
        ql.setSortFields("x.a desc");
        ql.setMemo("备注");
        assertEquals(0,qlm.updateQueryList(ql));
        ql=qlm.getQueryListByKey(list);
        assertEquals(25,ql.getPageSize());
        assertEquals("x.a desc",ql.getSortFields());
        assertEquals(cls,qlm.searchOneClassQueryList(cls)[0].getClassId());

        ListItem item=new ListItem();
        item.setListId(list);
        item.setListItemName("列一");
        item.setFieldAlias("x.a");
        assertEquals(0,qlm.addListItem(item));
        assertEquals(0,qlm.addListLinkItem(link(list,"id")));
        // Stores an expression for column "1", which is the column added just before.
        assertEquals(0,qlm.saveListFieldEspression(String.valueOf(list),"1","print(value(列一))"));
        // A negative template id keeps this row apart from real templates; the delete check below
        // counts it.
        exec("insert into ListTemplate_sys(ListId,Temp_Id) values(?,?)",list,-list);

        // Copies the list into the same class, so the copy is the one list in the class whose id
        // differs from the original.
        assertEquals(0,qlm.copyQueryList(String.valueOf(list),cls,qlm,false));
        QueryList copy=null;
        for(QueryList q:qlm.searchOneClassQueryList(cls))
            if(q.getId()!=list)
                copy=q;
        assertNotNull(copy);
        // Recorded so tearDown deletes the copy as well.
        listIds.add(copy.getId());
        // The copy's name is the original name plus a fixed suffix, and its settings, columns,
        // links and expressions come along.
        assertEquals(tag+"L_复制",copy.getListName());
        assertEquals(25,copy.getPageSize());
        assertEquals("列一",qlm.getListItemByKey(String.valueOf(copy.getId()),"1").getListItemName());
        assertEquals("id",qlm.getListLinkItemByKey(copy.getId(),1,1).getListParamName());
        assertEquals("print(value(列一))",qlm.getListFieldExpression(copy.getId()).get(1));

        // tooLong is the same object as ql, so this also changes ql's name.
        QueryList tooLong=ql;
        tooLong.setListName("长".repeat(201));
        // 201 characters is expected to make the database refuse the insert, and importQueryList
        // must pass that on as an exception.
        assertThrows(Exception.class,()->qlm.importQueryList(tooLong),"an import the database refuses fails");

        assertEquals(0,qlm.deleteQueryList(String.valueOf(list)));
        assertNull(qlm.getQueryListByKey(list));
        // Each string is a table and its list-id column; the query adds "=?", and the table name
        // is the assertion message.
        for(String table:new String[]{"ListItemDefine_sys where List_Id","ListLinkItem_sys where List_Id","ListItemExpression_sys where List_Id","ListTemplate_sys where ListId"})
            assertEquals(0,intOf("select count(*) from "+table+"=?",list),table);
        // Deleting the original must leave the copy's rows in place.
        assertNotNull(qlm.getListItemByKey(String.valueOf(copy.getId()),"1"));
    }

    @Test
    void linkParametersOfAColumn() throws Exception
    {
        // Class id 0, with no class row made for it.
        int list=addList(0,"L");
        ListItem item=new ListItem();
        item.setListId(list);
        item.setListItemName("列一");
        qlm.addListItem(item);
        // Computes the next free id inside the insert, since the insert gives the column no value
        // of its own.
        exec("insert into UserTableField_sys(Id,FieldName,CnFieldName,FieldType) select IFNULL(max(Id),0)+1,?,'编号','VARCHAR(20)' from UserTableField_sys",tag);
        int fieldId=intOf("select Id from UserTableField_sys where FieldName=?",tag);
        ListLinkItem first=link(list,"id");
        first.setFieldId(fieldId);
        assertEquals(0,qlm.addListLinkItem(first));
        assertEquals(0,qlm.addListLinkItem(link(list,"name")));
        // Links are numbered in order of addition within a list column, so the second link gets id
        // 2.
        ListLinkItem[] links=qlm.searchOneListLinkItems(list,1);
        assertEquals(2,links.length);
        assertEquals(2,links[1].getLinkId());

        ListLinkItem second=qlm.getListLinkItemByKey(list,1,2);
        second.setListParamName("title");
        second.setParaType(1);
        assertEquals(0,qlm.updateListLinkItem(second));
        assertEquals("title",qlm.getListLinkItemByKey(list,1,2).getListParamName());
        assertEquals(1,qlm.getListLinkItemByKey(list,1,2).getParaType());

        List<String> params=new ArrayList<>();
        // Each entry is a string array, joined with "|" so the whole result can be compared at
        // once.
        for(Iterator it=qlm.getListParameterField(String.valueOf(list),"1").iterator();it.hasNext();)
            params.add(String.join("|",(String[])it.next()));
        // The field row is removed before the assertion, so it is gone even if the assertion
        // fails.
        exec("delete from UserTableField_sys where Id=?",fieldId);
        // Only the first link has a field, so the second shows "null" for the field name and a
        // different trailing value.
        assertEquals(List.of("编号|x.id|2","null|x.id|-1"),params);

        // Arguments are list id, column id and link id.
        assertEquals(0,qlm.deleteListLinkItem(String.valueOf(list),"1","1"));
        assertEquals(1,qlm.getListLinkItemByListId(list).length);
        assertTrue(qlm.getListLinkItemByKey(list,1,1)==null);
    }

    private int addClass(int parentId,String name) throws Exception
    {
        QueryListClass c=new QueryListClass();
        c.setParentId(parentId);
        c.setName(tag+name);
        assertEquals(0,qlm.addQueryListClass(c));
        int id=intOf("select Id from QueryListClassDefine_sys where Name=?",tag+name);
        classIds.add(id);
        return id;
    }

    private int addList(int classId,String name) throws Exception
    {
        QueryList ql=new QueryList();
        ql.setClassId(classId);
        ql.setListName(tag+name);
        assertEquals(0,qlm.addQueryList(ql));
        int id=intOf("select Id from QueryListDefine_sys where ListName=?",tag+name);
        listIds.add(id);
        return id;
    }

    /**
     * Builds a link on column 1 of the list with alias "x.id" and the given parameter name.
     */
    private static ListLinkItem link(int listId,String param)
    {
        ListLinkItem link=new ListLinkItem();
        link.setListId(listId);
        link.setListFieldId(1);
        link.setFieldAlias("x.id");
        link.setListParamName(param);
        return link;
    }
}
