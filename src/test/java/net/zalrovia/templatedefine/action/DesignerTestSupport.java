package net.zalrovia.templatedefine.action;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.sylaria.common.ConnectionManager;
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
        for(int t:templates){
            exec("delete from TemplateFieldDefine_sys where Temp_Id=?",t);
            exec("delete from TemplateCompile_sys where Temp_Id=?",t);
            exec("delete from ListTemplate_sys where Temp_Id=?",t);
            exec("delete from TemplateDefine_sys where Temp_Id=?",t);
        }
        for(int l:lists){
            exec("delete from ListItemDefine_sys where List_Id=?",l);
            exec("delete from QueryListDefine_sys where Id=?",l);
        }
        for(int t:tables){
            exec("delete from UserTableField_sys where TableId=?",t);
            exec("delete from UserTableDefine_sys where Id=?",t);
        }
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

    /** A business table with alias "i6_<id>"; fields "Name:TYPE" or "Name:TYPE:sys" (a system field). Returns the alias. */
    protected String table(String businessName,String... fields) throws Exception
    {
        int id=newId();
        String alias="i6_"+id;
        exec("insert into UserTableDefine_sys (Id,DbTableName,BusinessName,Alias,TabType) values (?,?,?,?,0)",id,"T_"+alias,businessName,alias);
        tables.add(id);
        int order=1;
        for(String f:fields){
            String[] p=f.split(":");
            int fid=newId();
            exec("insert into UserTableField_sys (Id,FieldName,CnFieldName,TableId,FieldType,IsSystemField,IsMayNull,DisplayOrder,State) values (?,?,?,?,?,?,1,?,1)",
                    fid,p[0],p[0]+"名",id,p[1],p.length>2?1:0,order++);
            fieldIds.put(alias+"."+p[0],fid);
        }
        return alias;
    }

    /** A template row as the README's insert makes it, with the markup already saved. */
    protected int template(String accessMethod,String html) throws Exception
    {
        int id=newId();
        exec("insert into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,Status,BindingMode) values (?,0,?,?,0,0)",id,"设计器测试"+id,accessMethod);
        templates.add(id);
        if(html!=null)
            exec("update TemplateDefine_sys set HtmlContent=? where Temp_Id=?",html.getBytes(StandardCharsets.UTF_8),id);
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
        exec("insert into QueryListDefine_sys (Id,Class_Id,ListName,PageSize) values (?,0,?,10)",id,"设计器测试列表"+id);
        lists.add(id);
        for(int i=0;i<columns.length;i++)
            exec("insert into ListItemDefine_sys (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) values (?,?,?,?,?,?)",
                    id,i+1,fieldIds.get(columns[i]),columns[i],columns[i]+"列",i+1);
        return id;
    }

    protected static void exec(String sql,Object... args) throws Exception
    {
        Connection conn=ConnectionManager.getInstance().getConnection();
        PreparedStatement ps=null;
        try{
            ps=conn.prepareStatement(sql);
            for(int i=0;i<args.length;i++)
                ps.setObject(i+1,args[i]);
            ps.execute();
        }finally{
            ConnectionManager.close(ps);
            ConnectionManager.close(conn);
        }
    }

    /** First column of the first row, or null. */
    protected static Object value(String sql,Object... args) throws Exception
    {
        Connection conn=ConnectionManager.getInstance().getConnection();
        PreparedStatement ps=null;
        try{
            ps=conn.prepareStatement(sql);
            for(int i=0;i<args.length;i++)
                ps.setObject(i+1,args[i]);
            ResultSet rs=ps.executeQuery();
            return rs.next()?rs.getObject(1):null;
        }finally{
            ConnectionManager.close(ps);
            ConnectionManager.close(conn);
        }
    }

    protected static String text(String sql,Object... args) throws Exception
    {
        Object v=value(sql,args);
        return v==null?null:v instanceof byte[]?new String((byte[])v,StandardCharsets.UTF_8):v.toString();
    }
}
