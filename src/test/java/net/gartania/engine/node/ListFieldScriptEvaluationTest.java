/*
 * Makes a fresh query list for each test, runs a column script on four fixed rows and compares
 * what the script column shows in each row. setUp adds five columns, with a link from the price
 * column to view.jsp carrying param id, and records listId for run and tearDown. run saves the
 * script, builds the list, fills a ListResult with a cell per column from ROWS, gives a
 * QueryListContext the result and the connection, and then reads the script column. Each test
 * states the expected output per row, in ROWS order.
 */
package net.gartania.engine.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.node.context.QueryListContext;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.RequestObject;
import net.sylaria.core.MockRequests;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A column script saved for a query list, evaluated on the rows of that list as the data list does:
 * the list is built by ResourceBuilder (which parses the saved scripts), then a QueryListContext gets the
 * result rows and the connection, and each scripted cell shows the script's output.
 */
class ListFieldScriptEvaluationTest extends ConnectionTestSupport
{
    /** columns: 名称, 单价 (with a link), 数量, 状态 (alias t1.state), 结果 (the scripted column) */
    private static final String[][] ROWS={
        {"苹果","12.5","4","<i>好</i>&nbsp;吃"},
        {"梨","3","10","一般"},
        {"桃","7","0",""},
        {"枣","0","2","差"}};

    /**
     * Shared by run and tearDown; listId is set once setUp finds the new list.
     */
    private QueryListManager qlm;
    private String listId;

    @BeforeEach
    void setUp() throws Exception
    {
        qlm=QueryListManager.getInstance();
        qlm.setConnection(conn);
        // The nanoTime suffix makes the name unique, which is how setUp finds the new list's id
        // among the class-0 lists afterwards.
        String name="listeval-"+System.nanoTime();
        QueryList ql=new QueryList();
        ql.setListName(name);
        qlm.addQueryList(ql);
        for(QueryList q:qlm.searchOneClassQueryList(0))
            if(name.equals(q.getListName()))
                listId=String.valueOf(q.getId());
        // Each entry holds a label, a field alias and a URL; only 单价 has a URL, so it alone gets
        // target _blank. 结果 has no alias and shows only what the script prints.
        String[][] columns={{"名称","x.name",""},{"单价","x.price","view.jsp"},{"数量","x.amount",""},{"状态","t1.state",""},{"结果","",""}};
        for(int i=0;i<columns.length;i++){
            ListItem item=new ListItem();
            item.setListId(Integer.parseInt(listId));
            item.setListItemName(columns[i][0]);
            item.setFieldAlias(columns[i][1]);
            item.setUrl(columns[i][2]);
            item.setLinkTarget(columns[i][2].isEmpty()?"":"_blank");
            // Display order 0 to 4 is the column index that run uses to fill cells and read
            // results.
            item.setDisplayOrder(i);
            assertEquals(0,qlm.addListItem(item));
        }
        // The param id takes its value from the cell's link value, which run sets to r plus the
        // row index, giving view.jsp?id=r0 for the first row.
        ListLinkItem link=new ListLinkItem();
        link.setListId(Integer.parseInt(listId));
        link.setListFieldId(2);
        link.setFieldAlias("x.id");
        link.setListParamName("id");
        assertEquals(0,qlm.addListLinkItem(link));
    }

    @AfterEach
    void tearDown() throws Exception
    {
        qlm.deleteQueryList(listId);
    }

    @Test
    void arithmetic() throws Exception
    {
        // First row: a = 12.5*4 - 10/4 + 4%3 = 50 - 2.5 + 1 = 48.5, b = (12.5+1)*2 = 27.0, c =
        // 12.5/4 = 3.125. Whole numbers stay whole (8 in row 2), and dividing by a quantity of 0
        // (row 3) prints nothing.
        assertEquals(List.of("48.5|27.0|3.125","28.5|8|0.3","-2.5|16|","-0.5|2|0"),run(
            "a = value(单价)*value(数量) - 10/4 + value(数量)%3\n"
            +"b = (value(单价)+1)*2\n"
            +"c = value(单价)/value(数量)\n"
            +"print(a+\"|\"+b+\"|\"+c)"));
    }

    @Test
    void comparisons() throws Exception
    {
        // "10" < "9" is false in every row, so numeric text is compared as numbers; names are
        // compared as text, making 苹果 >= 梨 true and 桃 >= 梨 false.
        assertEquals(List.of("true,true,false,false,false,true","false,false,true,true,false,true",
                             "true,false,true,false,false,false","false,false,true,true,false,false"),run(
            "gt = value(单价) > value(数量)\n"
            +"eq = value(名称) == \"苹果\"\n"
            +"ne = value(数量) != 4\n"
            +"le = value(单价) <= 3\n"
            +"lt = \"10\" < \"9\"\n"
            +"ge = value(名称) >= \"梨\"\n"
            +"print(gt+\",\"+eq+\",\"+ne+\",\"+le+\",\"+lt+\",\"+ge)"));
    }

    @Test
    void andOrNot() throws Exception
    {
        // "!" negates the whole expression after it: !a==4 && b>10 is !(a==4 && b>10)
        assertEquals(List.of("true,true,false,true","false,true,true,false","false,false,true,true","false,false,true,true"),run(
            "a = value(单价) > 10 && value(数量) == 4\n"
            +"b = value(单价) > 10 || value(数量) > 5 || value(名称) == \"\"\n"
            +"c = !value(数量) == 4 && value(单价) > 10\n"
            +"d = !(value(数量) > 5)\n"
            +"print(a+\",\"+b+\",\"+c+\",\"+d)"));
    }

    @Test
    void ifElseIfElse() throws Exception
    {
        // else if and elseif both work; the first row prints 贵 and then the nested 4-quantity
        // branch's !.
        assertEquals(List.of("贵!","平","中","免"),run(
            "if(value(单价) > 10){print(\"贵\") if(value(数量)==4){print(\"!\")}}"
            +" else if(value(单价) > 5){print(\"中\")}"
            +" elseif(value(单价) > 1){print(\"平\")}"
            +" else {print(\"免\")}"));
        // an empty text, a zero number and false are false conditions
        assertEquals(List.of("ab","ab","","ab"),run("if(tvalue(状态)){print(\"a\")} if(value(数量)*1){print(\"b\")} if(false){print(\"c\")}"));
    }

    @Test
    void assignmentAndConcatenation() throws Exception
    {
        List<String> names=new ArrayList<>();
        // + concatenates when one side is a name (苹果4) and adds when both are numbers (12.5+4 =
        // 16.5); t1_state reaches the column aliased t1.state, and assigning L_名称 replaces the 名称
        // cell that run collects into names.
        assertEquals(List.of("苹果4/16.5","梨10/13","桃0/7","枣2/2"),run(
            "s = value(名称) + value(数量)\n"
            +"n = value(单价) + value(数量)\n"
            +"L_名称 = value(名称) + \"(\" + value(t1_state) + \")\"\n"
            +"print(s + \"/\" + n)",names));
        assertEquals(List.of("苹果(<i>好</i>&nbsp;吃)","梨(一般)","桃()","枣(差)"),names);
    }

    @Test
    void methodCallsAndOutput() throws Exception
    {
        // tvalue drops the tags and turns &nbsp; into a space; field gives the link markup and url
        // only the address; user(UserName) returns the session user that run puts in place.
        assertEquals(List.of("2|苹|苹子|好 吃|<a href=\"view.jsp?id=r0\" target=\"_blank\">12.5</a>|view.jsp?id=r0|管理员",
                             "1|梨|梨|一般|<a href=\"view.jsp?id=r1\" target=\"_blank\">3</a>|view.jsp?id=r1|管理员"),
            run("n = value(名称)\n"
                +"print(n.length() + \"|\" + n.substring(0, 1) + \"|\" + n.replace(\"果\", \"子\") + \"|\" + tvalue(状态)"
                +" + \"|\" + field(单价) + \"|\" + url(单价) + \"|\" + user(UserName))").subList(0,2));
    }

    @Test
    void aRuntimeErrorShowsInItsCell() throws Exception
    {
        // A failing script does not throw: its cell gets the message in red instead.
        assertEquals("<font color=\"red\">ERROR: 运算符-的操作数[苹果]不是数字</font>",run("x = value(名称) - 1 print(x)").get(0));
        assertEquals("<font color=\"red\">ERROR: 对象[java.lang.String]没有可调用的方法nosuch(0个参数)</font>",
                run("n = value(名称) print(n.nosuch())").get(1));
    }

    /** Saves the script for column 结果, evaluates it on all rows and returns that column's cells. */
    private List<String> run(String script) throws Exception
    {
        return run(script,null);
    }

    private List<String> run(String script,List<String> names) throws Exception
    {
        // Saving again replaces the script for the same column, so each test can call run more
        // than once.
        assertEquals(0,qlm.saveListFieldEspression(listId,"5",script));
        ListObject list=new ResourceBuilder().createListObject1(conn,Integer.parseInt(listId),true);
        ListResult result=new ListResult();
        for(int r=0;r<ROWS.length;r++){
            ListObjectBean row=new ListObjectBean(r);
            for(int c=0;c<list.length();c++){
                ListFieldBean cell=ListFieldBean.getInstance(list.get(c),null);
                // ROWS has four values, so the script column starts empty.
                cell.setListFieldValue(c<ROWS[r].length?ROWS[r][c]:"");
                // Only the price column, the one with the link, gets a link value.
                if(c==1)
                    cell.setLinkValue(new String[]{"r"+r});
                row.add(cell);
            }
            result.add(row);
        }
        MockHttpServletRequest request=new MockHttpServletRequest();
        // The session user is 管理员, which user(UserName) prints.
        request.setSession(MockRequests.session(request.getServletContext(),null,"管理员",0,null));
        QueryListContext context=new QueryListContext(list,new RequestObject(request),null);
        context.setListResult(result);
        context.setConnection(conn);
        List<String> cells=new ArrayList<>();
        for(int r=0;r<result.length();r++){
            // Column 4 holds the script's output; column 0 is read to see assignments to L_名称.
            cells.add(result.get(r).get(4).getListFieldValue());
            if(names!=null)
                names.add(result.get(r).get(0).getListFieldValue());
        }
        return cells;
    }
}
