/*
 * Exercises TemplateClassManager and TemplateCopyManager against the test connection. It covers
 * adding, renaming, reparenting and deleting template classes together with their hierarchy codes,
 * importing a class under a fixed id, and copying templates with their field and action rows,
 * either within one database or from a second one. Every class and template name a test creates
 * starts with a random prefix, and templates inserted with explicit ids use a ten-id block at tid,
 * so cleanUp removes exactly what a test made. Each test hands its connection to a manager before
 * calling it.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.otherDatabase;
import static net.sylaria.common.TestDatabase.row;
import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionTestSupport;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateClass;

/** Template classes (TemplateClassManager) and template copies between classes (TemplateCopyManager). */
class TemplateClassManagerTest extends ConnectionTestSupport
{
    TemplateClassManager tcm;
    /**
     * A base-36 suffix from nanoTime; every class and template name starts with it, and cleanUp's
     * like patterns match on it.
     */
    String name="tplclass_"+Long.toString(System.nanoTime()%100000000L,36);
    /**
     * A ten-id block for templates inserted with an explicit Temp_Id; cleanUp deletes tid..tid+9
     * from each template table.
     */
    int tid=800000000+(int)(System.nanoTime()%10000000L)*10;

    @BeforeEach
    void open() throws Exception
    {
        tcm=TemplateClassManager.getInstance();
        tcm.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Auto-commit is turned back on before cleaning, so the deletes below are committed even
        // if a test left a transaction open.
        conn.setAutoCommit(true);
        Statement s=conn.createStatement();
        String mine="select Temp_Id from TemplateDefine_sys where TemplateName like '"+name+"%'";
        // Field and action rows are deleted first, while the TemplateDefine_sys rows that the name
        // subquery selects still exist; the second delete catches rows keyed by the tid block
        // whose template carries no prefixed name.
        for(String t:new String[]{"TemplateFieldDefine_sys","TemplateActionDefine_sys"}){
            s.execute("delete from "+t+" where Temp_Id in("+mine+")");
            s.execute("delete from "+t+" where Temp_Id between "+tid+" and "+(tid+9));
        }
        s.execute("delete from TemplateDefine_sys where TemplateName like '"+name+"%' or Temp_Id between "+tid+" and "+(tid+9));
        s.execute("delete from TemplateClassDefine_sys where Name like '"+name+"%'");
    }

    /**
     * Adds a class, then finds it again by name among all classes, because only that object
     * carries the id and hierarchy the manager assigned; a return of 0 from addTemplateClass means
     * the add succeeded.
     */
    private TemplateClass add(int parentId,String suffix)
    {
        TemplateClass tc=new TemplateClass();
        tc.setParentId(parentId);
        tc.setName(name+suffix);
        assertEquals(0,tcm.addTemplateClass(tc));
        for(Iterator it=tcm.getAllTemplateClass().values().iterator();it.hasNext();){
            TemplateClass c=(TemplateClass)it.next();
            if(c.getName().equals(name+suffix))
                return c;
        }
        throw new AssertionError("class not added: "+suffix);
    }

    /** A template with two fields and one action, html content bound to its own id. */
    static void addTemplate(Statement s,int id,int classId,String templateName) throws Exception
    {
        // HtmlContent embeds the template's own id in a bind_ control name, and the copy test
        // checks that this id is rewritten to the new one.
        s.execute("insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,ComponentDefine,Status)"
                +" values("+id+","+classId+",'"+templateName+"','a','<input name=\"bind_"+id+"\">','',0)");
        // Two field rows (Id 1 and 2) go in with one insert; the copy tests expect exactly two
        // field rows on the target.
        s.execute("insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,DisChinaName,FieldAlias,UseMethod,DisplayOrder)"
                +" values("+id+",1,0,'姓名','p.name','a',1),("+id+",2,0,'年龄','p.age','a',2)");
        s.execute("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values("+id+",1,1,'x.Action')");
    }

    @Test
    void classesAddModifyMoveDelete() throws Exception
    {
        TemplateClass top=add(0,"顶");
        // A top-level class gets a three-character hierarchy code, and each child appends a
        // three-digit ordinal among its siblings: a is top+001, b is top+002, and c, b's first
        // child, is b+001.
        assertEquals(3,top.getHierarchy().length());
        TemplateClass a=add(top.getId(),"甲");
        TemplateClass b=add(top.getId(),"乙");
        TemplateClass c=add(b.getId(),"丙");
        assertEquals(top.getHierarchy()+"001",a.getHierarchy());
        assertEquals(top.getHierarchy()+"002",b.getHierarchy());
        assertEquals(b.getHierarchy()+"001",c.getHierarchy());

        // Renaming a class leaves its hierarchy code unchanged.
        String topHierarchy=top.getHierarchy();
        top.setName(name+"顶改");
        assertEquals(0,tcm.updateTemplateClass(top));
        TemplateClass topNow=tcm.getTemplateClassByKey(top.getId());
        assertEquals(name+"顶改",topNow.getName());
        assertEquals(topHierarchy,topNow.getHierarchy());

        // Moving b under a recodes it as a's first child (a+001), and its child c follows it as
        // a+001001.
        b.setParentId(a.getId());
        assertEquals(0,tcm.updateTemplateClass(b));
        assertEquals(a.getHierarchy()+"001",tcm.getTemplateClassByKey(b.getId()).getHierarchy());
        assertEquals(a.getHierarchy()+"001001",tcm.getTemplateClassByKey(c.getId()).getHierarchy());

        // Deletion takes a comma-separated id list; a string holding anything else returns -1, and
        // class a survives.
        assertEquals(0,tcm.deleteTemplateClass(b.getId()+","+c.getId()));
        assertNull(tcm.getTemplateClassByKey(b.getId()));
        assertNull(tcm.getTemplateClassByKey(c.getId()));
        assertEquals(-1,tcm.deleteTemplateClass("1 or 1=1"));
        assertEquals(name+"甲",tcm.getTemplateClassByKey(a.getId()).getName());
    }

    @Test
    void importTemplateClassInsertsWithItsIdThenUpdates() throws Exception
    {
        TemplateClass top=add(0,"顶");
        TemplateClass tc=new TemplateClass();
        // An imported class keeps the id and hierarchy it is given instead of ones the manager
        // would assign.
        tc.setId(tid);
        tc.setParentId(top.getId());
        tc.setName(name+"导入");
        tc.setHierarchy(top.getHierarchy()+"009");
        // The second argument picks the mode: 0 inserts under the given id and returns -1 once
        // that id exists, 1 updates the existing row, and 2 on an existing id returns 1.
        assertEquals(0,tcm.importTemplateClass(tc,0));
        tc.setName(name+"导入改");
        assertEquals(0,tcm.importTemplateClass(tc,1));
        assertEquals(name+"导入改",tcm.getTemplateClassByKey(tid).getName());
        assertEquals(-1,tcm.importTemplateClass(tc,0));
        assertEquals(1,tcm.importTemplateClass(tc,2));
    }

    @Test
    void copyTemplatesIntoAnotherClassWithNewIds() throws Exception
    {
        TemplateClass from=add(0,"源"), to=add(0,"目标");
        addTemplate(conn.createStatement(),tid,from.getId(),name+"表单");
        TemplateCopyManager copy=TemplateCopyManager.getInstance();
        copy.setConnection(conn);
        Template[] temps=copy.getTemplateByIds(""+tid);

        // A same-database copy (last argument false) gives the template a fresh id and writes it
        // back into the passed Template array, which is where newId is read from.
        assertEquals(0,copy.copyTemplate(""+tid,to.getId(),temps,copy,false));
        int newId=temps[0].getTemp_Id();
        assertTrue(newId>tid);
        String[] copied=row("select Class_Id,TemplateName,HtmlContent from TemplateDefine_sys where Temp_Id=?",newId);
        assertEquals(""+to.getId(),copied[0]);
        // The copy's name gains the _复制 suffix, and the bind_ id inside its HTML is changed to the
        // new id.
        assertEquals(name+"表单_复制",copied[1]);
        assertEquals("<input name=\"bind_"+newId+"\">",copied[2]);
        assertEquals(2,intOf("select count(*) from TemplateFieldDefine_sys where Temp_Id="+newId));
        // Field rows are copied but action rows are not, and the source template stays in its own
        // class.
        assertEquals(0,intOf("select count(*) from TemplateActionDefine_sys where Temp_Id="+newId));
        TemplateManager tm=TemplateManager.getInstance();
        tm.setConnection(conn);
        assertEquals(1,tm.getTemplateCountByClass(to.getId()));
        assertEquals(1,tm.getTemplateCountByClass(from.getId()));
    }

    /**
     * Clears the tid block from the second database and closes that connection; it is called from
     * finally, so it runs even after a failed assertion.
     */
    private void dropFromOther(Connection o) throws Exception
    {
        for(String t:new String[]{"TemplateDefine_sys","TemplateFieldDefine_sys","TemplateActionDefine_sys"})
            o.createStatement().execute("delete from "+t+" where Temp_Id between "+tid+" and "+(tid+9));
        o.close();
    }

    @Test
    void importTemplatesFromAnotherDatabaseKeepsTheirIdsAndActions() throws Exception
    {
        TemplateClass to=add(0,"目标");
        // A second connection that holds the source templates; it must be emptied and closed in
        // finally.
        Connection o=otherDatabase();
        try{
            // Class id 77 exists only as the source's Class_Id; the import replaces it with the
            // target class.
            addTemplate(o.createStatement(),tid,77,name+"外来");
            TemplateCopyManager src=TemplateCopyManager.getInstance();
            src.setConnection(o);
            TemplateCopyManager copy=TemplateCopyManager.getInstance();
            copy.setConnection(conn);
            // ImportSource is stored as this name followed by an underscore and the source
            // template id, for example other_<tid>.
            copy.setImportSource("other");

            // Importing (last argument true) keeps the source id tid and brings the action row
            // along as well.
            assertEquals(0,copy.copyTemplate(""+tid,to.getId(),src.getTemplateByIds(""+tid),src,true));
            String[] imported=row("select Class_Id,TemplateName,ImportSource from TemplateDefine_sys where Temp_Id=?",tid);
            assertEquals(""+to.getId(),imported[0]);
            assertEquals(name+"外来",imported[1]);
            assertEquals("other_"+tid,imported[2]);
            assertEquals(2,intOf("select count(*) from TemplateFieldDefine_sys where Temp_Id="+tid));
            assertEquals(1,intOf("select count(*) from TemplateActionDefine_sys where Temp_Id="+tid));
        }finally{
            dropFromOther(o);
        }
    }

    @Test
    void aFailedImportRemovesTheTemplatesItAlreadyCopied() throws Exception
    {
        TemplateClass to=add(0,"目标");
        Connection o=otherDatabase();
        try{
            Statement s=o.createStatement();
            for(int i=0;i<3;i++)
                addTemplate(s,tid+i,77,name+"外来"+i);
            // Occupies tid+2 in the target database, so the third of the three imports collides
            // with it.
            conn.createStatement().execute("insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod) values("
                    +(tid+2)+",0,'"+name+"占用','a')");
            TemplateCopyManager src=TemplateCopyManager.getInstance();
            src.setConnection(o);
            TemplateCopyManager copy=TemplateCopyManager.getInstance();
            copy.setConnection(conn);

            String ids=tid+","+(tid+1)+","+(tid+2);
            // The collision makes the whole copy return -1: the first two templates already
            // inserted are removed with their field and action rows, auto-commit is back on, and
            // the occupying row is left as it was.
            assertEquals(-1,copy.copyTemplate(ids,to.getId(),src.getTemplateByIds(ids),src,true));
            assertTrue(conn.getAutoCommit());
            assertEquals(0,intOf("select count(*) from TemplateDefine_sys where Temp_Id in("+tid+","+(tid+1)+")"));
            assertEquals(0,intOf("select count(*) from TemplateFieldDefine_sys where Temp_Id in("+tid+","+(tid+1)+")"));
            assertEquals(0,intOf("select count(*) from TemplateActionDefine_sys where Temp_Id in("+tid+","+(tid+1)+")"));
            assertEquals(name+"占用",text("select TemplateName from TemplateDefine_sys where Temp_Id=?",tid+2));
        }finally{
            dropFromOther(o);
        }
    }
}
