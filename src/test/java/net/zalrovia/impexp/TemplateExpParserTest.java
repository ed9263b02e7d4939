/*
 * Checks that TemplateExpParser, given template ids, gathers each object those templates depend on
 * into separate export lists. Before each test, fixtures insert a small graph at ids n to n+2
 * across the definition tables. afterwards every row from n to n+9 is deleted. The tests parse
 * both templates and compare id sets. The two ids helpers turn parser lists, and offsets from n,
 * into sorted string sets, so the comparisons ignore order.
 */
package net.zalrovia.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;

/**
 * Export of a template class tree: the templates of a class and everything they rest on (their
 * class chain, HTML units and unit classes, query lists and list classes, business tables).
 */
class TemplateExpParserTest extends ConnectionTestSupport
{
    Statement s;
    /**
     * n is a multiple of 100 between 910,000,000 and 1,009,999,900, so ids n..n+9 stay inside int
     * and a run reserves its own block. A clock residue of 123456 gives n=922345600.
     */
    int n=910000000+(int)(System.nanoTime()%1000000L)*100;
    /**
     * The clock value modulo 46000 needs at most three base-36 digits, because 36^3 is 46656.
     */
    String aliasSuffix=Long.toString(System.nanoTime()%46000L,36);
    // numeric codes high in the range, so other code still numbers new siblings after them
    String h1=String.format("9%02d",n/100%100), h2=String.format("9%02d",n/10000%100);

    @BeforeEach
    void fixtures() throws Exception
    {
        // The same statement is used again in cleanUp.
        s=conn.createStatement();
        // template classes A > B, list classes C > D, unit classes under type root 1: U1 > U2
        s.execute("insert into TemplateClassDefine_sys(Id,ParentId,Name,Hierarchy) values("+n+",0,'A','"+h1+"'),("+(n+1)+","+n+",'B','"+h1+h2+"')");
        s.execute("insert into QueryListClassDefine_sys(Id,ParentId,Name,Hierarchy) values("+n+",0,'C','"+h1+"'),("+(n+1)+","+n+",'D','"+h1+h2+"')");
        s.execute("insert into HtmlUnitClassDefine_sys(Id,ParentId,Type,Name,Hierarchy) values("+n+",1,1,'U1','001"+h1+"'),("+(n+1)+","+n+",1,'U2','001"+h1+h2+"')");
        // Unit n sits in U2, while unit n+1 sits in class 2, which is outside the fixture. The
        // expected unit-class set still holds only U1 and U2.
        s.execute("insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type) values("+n+","+(n+1)+",'列表单元',1),("+(n+1)+",2,'分页样式',2)");
        s.execute("insert into QueryListDefine_sys(Id,Class_Id,ListName) values("+n+","+(n+1)+",'人员列表')");
        s.execute("insert into UserTableDefine_sys(Id,DbTableName,BusinessName,Alias,TabType) values("+n+",'t_person','人员','p"+aliasSuffix+"',0),("
                +(n+1)+",'t_dept','部门','d"+aliasSuffix+"',0),("+(n+2)+",'t_addr','地址','a"+aliasSuffix+"',0)");
        // The component text names unit n, page style n+1 and list n, and its select uses the p
        // and d aliases. These links tie template n to the units, the query list and the t_person
        // and t_dept tables.
        String component="[数据列表]\r\n12\r\nlist1\r\n{unitId:\""+n+"\",pagePara:\""+(n+1)+"\",listId:\""+n+",1\"}\r\n"
                +"select p"+aliasSuffix+".name,d"+aliasSuffix+".title from t_person p"+aliasSuffix+" left outer join t_dept d"+aliasSuffix+" on p"+aliasSuffix+".dept=d"+aliasSuffix+".id";
        s.execute("insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod,ComponentDefine) values("
                +n+","+(n+1)+",'人员表单','a','"+component+"'),("+(n+1)+","+(n+1)+",'人员查询','q','')");
        // The field alias a.city pulls in the third table, t_addr, through its alias.
        s.execute("insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,FieldAlias,UseMethod) values("+n+",1,5,'a"+aliasSuffix+".city','a')");
        // Links list n to template n+1 as well.
        s.execute("insert into ListTemplate_sys(ListId,Temp_Id) values("+n+","+(n+1)+")");
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // The range covers n through n+9, which includes the id probed by
        // aMissingTemplateExportsNothing.
        String range=" between "+n+" and "+(n+9);
        for(String sql:new String[]{"TemplateClassDefine_sys where Id","QueryListClassDefine_sys where Id","HtmlUnitClassDefine_sys where Id",
                "HtmlUnit_sys where Id","QueryListDefine_sys where Id","UserTableDefine_sys where Id","TemplateDefine_sys where Temp_Id",
                "TemplateFieldDefine_sys where Temp_Id","ListTemplate_sys where Temp_Id"})
            s.execute("delete from "+sql+range);
    }

    private static Set<String> ids(ArrayList list)
    {
        Set<String> set=new TreeSet<>();
        for(Object o:list)
            set.add(((ExportObject)o).getId());
        return set;
    }

    private Set<String> ids(int... offsets)
    {
        Set<String> set=new TreeSet<>();
        for(int o:offsets)
            set.add(""+(n+o));
        return set;
    }

    @Test
    void exportsAClassTreeWithEverythingItsTemplatesUse()
    {
        TemplateExpParser parser=new TemplateExpParser(conn);
        parser.parseResources(n);
        parser.parseResources(n+1);

        // Both templates sit in class B, and its ancestor A is exported with it.
        assertEquals(ids(0,1),ids(parser.getTemplateClass()));
        assertEquals(ids(0,1),ids(parser.getUnitList()));
        assertEquals(ids(0,1),ids(parser.getUnitClassList()));
        assertEquals(ids(0),ids(parser.getQueryList()));
        // The query list's parent is its class D, at n+1.
        assertEquals(""+(n+1),((ExportObject)parser.getQueryList().get(0)).getParentId());
        assertEquals(ids(0,1),ids(parser.getQueryClassList()));
        assertEquals(ids(0,1,2),ids(parser.getDbList()));
        // Exported table names take the form "business(table)".
        assertTrue(parser.getDbList().stream().anyMatch(o->((ExportObject)o).getName().equals("人员(t_person)")));
    }

    @Test
    void aMissingTemplateExportsNothing()
    {
        TemplateExpParser parser=new TemplateExpParser(conn);
        // n+9 matches no template, so every list stays empty.
        parser.parseResources(n+9);
        assertEquals(0,parser.getTemplateClass().size()+parser.getUnitList().size()+parser.getQueryList().size()
                +parser.getQueryClassList().size()+parser.getDbList().size());
    }
}
