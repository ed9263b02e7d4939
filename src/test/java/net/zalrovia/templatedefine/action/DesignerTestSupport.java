package net.zalrovia.templatedefine.action;

import static net.sylaria.common.TestDatabase.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.gartania.engine.StoredDefinitions;
import net.sylaria.core.ControllerTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Designer jobs through the controller, logged in as the super user, on rows each test creates:
 * business tables (UserTableDefine_sys/UserTableField_sys), template rows, query lists. Everything
 * created is deleted after the test.
 */
abstract class DesignerTestSupport extends ControllerTestSupport
{
    private static int nextId=9_000_000+ThreadLocalRandom.current().nextInt(800_000);
    private final List<Integer> tables=new ArrayList<>(),templates=new ArrayList<>(),lists=new ArrayList<>();
    private final List<Object[]> deletes=new ArrayList<>();
    /** "alias.FieldName" to UserTableField_sys.Id */
    protected final Map<String,Integer> fieldIds=new HashMap<>();

    @BeforeEach
    void loginAsSuperUser() throws Exception
    {
        login("admin","admin");
    }

    @AfterEach
    void removeCreatedRows() throws Exception
    {
        for(Object[] d:deletes)
            exec((String)d[0],d[1]);
        for(int t:templates)
            StoredDefinitions.removeTemplate(t);
        for(int l:lists)
            StoredDefinitions.removeQueryList(l);
        for(int t:tables)
            StoredDefinitions.removeTable(t);
    }

    /** Runs deleteSql with the id after the test. */
    protected void deleteAfter(String deleteSql,Object id)
    {
        deletes.add(new Object[]{deleteSql,id});
    }

    protected static synchronized int newId()
    {
        return nextId++;
    }

    /** A business table with alias "designer_<id>"; fields "Name:TYPE" or "Name:TYPE:sys" (a system field). Returns the alias. */
    protected String table(String businessName,String... fields) throws Exception
    {
        int id=newId();
        String alias="designer_"+id;
        String[][] defs=new String[fields.length][];
        for(int i=0;i<fields.length;i++){
            String[] p=fields[i].split(":");
            defs[i]=new String[]{p[0],p[0]+"名",p[1],p.length>2?"1":"0",null};
            fieldIds.put(alias+"."+p[0],newId());
        }
        StoredDefinitions.table(id,"T_"+alias,businessName,alias,id+1,defs);
        tables.add(id);
        return alias;
    }

    /** A template row as the README's insert makes it, with the markup already saved. */
    protected int template(String accessMethod,String html) throws Exception
    {
        int id=newId();
        StoredDefinitions.template(id,"设计器测试"+id,accessMethod,html,"Class_Id",0);
        templates.add(id);
        return id;
    }

    /** One add line of SaveTemplateDefine's fieldDefine: the field bound to column alias.name for view/edit and add. */
    protected String fieldLine(String column,String ctrlName,String ctrlType,String useMethod)
    {
        int fid=fieldIds.get(column);
        return ","+column+","+ctrlName+"名,"+fid+","+ctrlName+","+ctrlType+",,,"+useMethod+",,0,0,,"+column+","+fid+",0,";
    }

    /** Saves field lines through SaveTemplateDefine.pfm as the designer page does. */
    protected String saveFields(int tempId,String... addLines) throws Exception
    {
        return call("/sysadmin/templatedefine/SaveTemplateDefine.pfm","temp_Id",""+tempId,
                "fieldDefine","[add]\r\n"+String.join("\r\n",addLines)+"[update]\r\n[delete]\r\n","componentValues","");
    }

    /** A query list over the given columns ("alias.Field"). */
    protected int queryList(String... columns) throws Exception
    {
        int id=newId();
        StoredDefinitions.queryList(id,"设计器测试列表"+id,10,null,"Class_Id",0);
        lists.add(id);
        for(int i=0;i<columns.length;i++)
            StoredDefinitions.listItem(id,i+1,fieldIds.get(columns[i]),columns[i],columns[i]+"列",i+1);
        return id;
    }
}
