/*
 * Exercises AssistantManager directly on the test connection. It covers query assistants, their
 * per-template conditions, and field verify rules, where user rules are expected to get Ids of 30
 * or more. Each test names its rows with a run-unique prefix and uses tid as its template and list
 * id, and cleanUp deletes by both after turning auto-commit back on. open() hands the connection
 * to the instance from getInstance, so every call in a test runs on it.
 */
package net.zalrovia.manager;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.intOf;
import static net.sylaria.common.TestDatabase.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.gartania.engine.StoredDefinitions;
import net.sylaria.common.ConnectionTestSupport;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;

/** Query assistants (QueryAssisDefine_sys / QueryAssisInput_sys) and field verify rules. */
class AssistantManagerTest extends ConnectionTestSupport
{
    AssistantManager am;
    String name="assistant_"+Long.toString(System.nanoTime()%100000000L,36);
    /**
     * tid serves as both the template id and the query list id, which cleanUp removes through
     * StoredDefinitions.
     */
    int tid=900000000+(int)(System.nanoTime()%10000000L);

    @BeforeEach
    void open() throws Exception
    {
        am=AssistantManager.getInstance();
        am.setConnection(conn);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        // Turned back on before the deletes, so they take effect even if a test failed while
        // auto-commit was off.
        conn.setAutoCommit(true);
        // The inputs go first because the subquery finds their Ids through definition rows that
        // the next delete removes.
        exec("delete from QueryAssisInput_sys where Id in(select Id from QueryAssisDefine_sys where AssisName like '"+name+"%')");
        exec("delete from QueryAssisDefine_sys where AssisName like '"+name+"%'");
        exec("delete from FieldVerifyDefine_sys where RuleName like '"+name+"%'");
        StoredDefinitions.removeTemplate(tid);
        StoredDefinitions.removeQueryList(tid);
    }

    private int addAssistant(String assisName) throws Exception
    {
        QueryAssisBean qab=new QueryAssisBean();
        qab.setAssisName(assisName);
        qab.setDescription("说明");
        assertEquals(0,am.addQueryAssistant(qab));
        // 0 means success. The Id is read back by name and then loaded through getQueryAssistant.
        return am.getQueryAssistant(""+intOf("select Id from QueryAssisDefine_sys where AssisName=?",assisName)).getId();
    }

    private FieldVerifyBean rule(String ruleName,int applyType)
    {
        FieldVerifyBean fv=new FieldVerifyBean();
        fv.setRuleName(ruleName);
        fv.setRuleType(2);
        fv.setErrorAlertMsg("格式不对");
        fv.setApplyFieldType(applyType);
        fv.setExpression("^[A-Z]+$");
        fv.setParameterNames("");
        fv.setGrammar("");
        return fv;
    }

    @Test
    void queryAssistantsAddModifyListWithPagingDelete() throws Exception
    {
        int id1=addAssistant(name+"a");
        int id2=addAssistant(name+"b");
        // Two adds in a row get consecutive Ids.
        assertEquals(id1+1,id2);

        QueryAssisBean qab=am.getQueryAssistant(""+id1);
        qab.setAssisName(name+"改");
        qab.setDescription("新说明");
        assertEquals(0,am.modifyQueryAssistant(qab));
        assertEquals("新说明",am.getQueryAssistant(""+id1).getDescription());

        int total=intOf("select count(*) from QueryAssisDefine_sys");
        // The first argument is the page number and the second the page size, so page "total" of
        // size 1 holds exactly one row, expected to be id2. The page after it has no rows.
        PageObjectBean last=am.getQueryAssistant(total,1);
        assertEquals(total,last.getTotalRecordCount());
        QueryAssisBean[] rows=(QueryAssisBean[])last.getListObject();
        assertEquals(1,rows.length);
        assertEquals(id2,rows[0].getId());
        assertNull(am.getQueryAssistant(total+1,1).getListObject());

        assertEquals(0,am.deleteQueryAssistant(new String[]{""+id1,""+id2}));
        assertEquals(0,intOf("select count(*) from QueryAssisDefine_sys where AssisName like ?",name+"%"));
    }

    @Test
    void templateConditionsAndTheTemplatesAssistantString() throws Exception
    {
        exec("insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod) values("+tid+",0,'查询模板','a')");
        exec("insert into TemplateFieldDefine_sys(Temp_Id,Id,DisChinaName,UseMethod) values("+tid+",1,'姓名','a')");
        exec("insert into QueryListDefine_sys(Id,Class_Id,ListName) values("+tid+",0,'人员列表')");
        exec("insert into ListItemDefine_sys(List_Id,ListFieldId,ListItemName) values("+tid+",1,'姓名列')");
        int id=addAssistant(name);
        // Binds the assistant to the template so it can be found by template id.
        am.setAssisTemplateId(""+id,""+tid);
        assertEquals(tid,am.getQueryAssistantByTemplate(tid).getTempId());

        CustomTempQueryBean c=new CustomTempQueryBean();
        c.setTemp_Id(tid);
        c.setTempField_Id(1);
        c.setList_Id(tid);
        c.setListField_Id(1);
        // The same bean given twice yields two rows whose SeqIds are consecutive, and auto-commit
        // is back on afterwards.
        assertEquals(0,am.addCustomTempQuery(new CustomTempQueryBean[]{c,c},id));
        assertTrue(conn.getAutoCommit());
        CustomTempQueryBean[] cs=am.getCustomTempQuery(id);
        assertEquals(2,cs.length);
        assertEquals(cs[0].getSeqId()+1,cs[1].getSeqId());
        // Each condition is joined to the template, template field, query list and list item names
        // inserted above.
        assertEquals("姓名",cs[0].getTempFieldName());
        assertEquals("姓名列",cs[0].getListFieldName());
        assertEquals("查询模板",cs[0].getTemplateName());
        assertEquals("人员列表",cs[0].getQueryListName());
        assertEquals(2,am.getCustomTempQuery1(id).size());

        ArrayList assis=am.getAssisString(""+tid);
        assertEquals(1,assis.size());
        // Each entry of the assistant list is {assistant name, template id, assistant id}.
        assertArrayEquals(new String[]{name,""+tid,""+id},(String[])assis.get(0));

        assertEquals(0,am.deleteQueryAssistantItem(id,cs[0].getSeqId()));
        assertEquals(1,am.getCustomTempQuery(id).length);
        // false clears the conditions but keeps the assistant; true also removes it and its
        // template binding.
        assertEquals(0,am.deleteQueryAssistant(id,false));
        assertNull(am.getCustomTempQuery(id));
        assertEquals(name,am.getQueryAssistant(""+id).getAssisName());
        assertEquals(0,am.deleteQueryAssistant(id,true));
        assertNull(am.getQueryAssistantByTemplate(tid));
    }

    @Test
    void verifyRulesAddModifyListDelete() throws Exception
    {
        assertEquals(0,am.addFieldVerify(rule(name,2)));
        int id=intOf("select Id from FieldVerifyDefine_sys where RuleName=?",name);
        // A new rule takes the highest Id in the table.
        assertEquals(intOf("select max(Id) from FieldVerifyDefine_sys"),id);
        assertTrue(id>=30);

        FieldVerifyBean fv=am.getFieldVerify(""+id);
        assertEquals("^[A-Z]+$",fv.getExpression());
        fv.setRuleName(name+"改");
        fv.setExpression("^[a-z]+$");
        assertEquals(0,am.modifyFieldVerify(fv));
        assertEquals("^[a-z]+$",am.getFieldVerify(""+id).getExpression());

        // Page 1 with size 1000 lists only non-system rules, and the total is the count of
        // IsSystemRule=0 rows.
        PageObjectBean page=am.getQueryFieldVerify(1,1000);
        assertEquals(intOf("select count(*) from FieldVerifyDefine_sys where IsSystemRule=0"),page.getTotalRecordCount());
        boolean listed=false;
        for(FieldVerifyBean b:(FieldVerifyBean[])page.getListObject()){
            assertTrue(!b.isSystemRule());
            listed|=b.getId()==id;
        }
        assertTrue(listed);
        // Apply type 2 brings back this rule and system rule 1, while type 4 leaves this rule out.
        ArrayList forChar=am.getFieldVerifyDefine("2");
        assertTrue(forChar.stream().anyMatch(o->((FieldVerifyBean)o).getId()==id));
        assertTrue(forChar.stream().anyMatch(o->((FieldVerifyBean)o).getId()==1&&((FieldVerifyBean)o).isSystemRule()));
        assertTrue(am.getFieldVerifyDefine("4").stream().noneMatch(o->((FieldVerifyBean)o).getId()==id));

        am.deleteFieldVerifyByIds(""+id);
        assertNull(am.getFieldVerify(""+id));
    }

    @Test
    void systemRulesKeepTheirIdsAndStayOutOfUserListsAndImports() throws Exception
    {
        assertTrue(am.getFieldVerify("1").isSystemRule());
        // Apply type -1 is a value of its own; this test relies only on the Id and the import
        // path.
        assertEquals(0,am.addFieldVerify(rule(name,-1)));
        int id=intOf("select Id from FieldVerifyDefine_sys where RuleName=?",name);
        assertTrue(id>=30);
        // System rules 1 and 2 are dropped from the pick, and only the user rule comes back.
        FieldVerifyBean[] picked=am.getFieldVerifyBeanByIds("1,2,"+id);
        assertEquals(1,picked.length);
        assertEquals(id,picked[0].getId());
        assertTrue(am.queryFieldVerifyValues().stream().noneMatch(o->((FieldVerifyBean)o).getId()<30));

        // The source works on the same connection, so the import copies rules from this database
        // back into it.
        AssistantManager source=AssistantManager.getInstance();
        source.setConnection(conn);
        am.setImportSource("src");
        am.importFieldVerify("1,"+id,source,false);
        int copy=intOf("select max(Id) from FieldVerifyDefine_sys where RuleName=?",name);
        assertTrue(copy>id);
        // The copy gets a new Id and records ImportSource as the source prefix plus "_" plus the
        // original Id. System rule 1 is skipped, so it still exists only once.
        assertEquals("src_"+id,text("select ImportSource from FieldVerifyDefine_sys where Id=?",copy));
        assertEquals(1,intOf("select count(*) from FieldVerifyDefine_sys where Id=1"));
    }
}
