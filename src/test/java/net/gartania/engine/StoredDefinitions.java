package net.gartania.engine;

import static net.sylaria.common.TestDatabase.exec;
import static net.sylaria.common.TestDatabase.insert;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;

import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.ConnectionManager;
import net.zalrovia.templatedefine.eo.CompileTemplate;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Definitions stored as the console and the designer store them: business tables (UserTableDefine_sys,
 * UserTableField_sys), templates and their fields, query lists and their columns, code dictionaries; templates
 * compiled through the designer's CompileTemplate. The static calls make and remove them for the tests of every
 * part; a remove also takes the rows that hang on the id.
 *
 * An instance, registered as an extension of a model test, stores one set before each test and removes it after:
 * a business table (code key VARCHAR(20), amount FLOAT(10,2), pic BLOB), template fields using it (pic as a file
 * control) and a query list of that template with two columns, one link. Ids are random above 4000000 so that other
 * rows do not collide.
 */
public class StoredDefinitions implements BeforeEachCallback,AfterEachCallback
{
    public final int id=4000000+(int)(System.nanoTime()%900000);
    public final int tableId=id,code=id,amount=id+1,pic=id+2,tempId=id,listId=id;
    public final String alias="rb"+id,tableName="rbt"+id;

    @Override
    public void beforeEach(ExtensionContext context) throws Exception
    {
        table(tableId,tableName,"资源表",alias,code,new String[]{"code","编号","VARCHAR(20)","1","guid","FieldLength","20","IsMayNull","0"},
            new String[]{"amount","金额","FLOAT(10,2)","0","","FieldLength","10"},new String[]{"pic","图片","BLOB","0",""});
        templateField(tempId,1,code,alias+".code","code","hidden","2","编号","Operator","=","IsMustInput",1);
        templateField(tempId,2,amount,alias+".amount","amount","text","2","金额","Operator",">=");
        templateField(tempId,3,pic,alias+".pic","pic","file","2","图片","Operator","");
        queryList(listId,"资源列表",5,alias+".code desc","Style",1);
        insert("ListTemplate_sys","ListId",listId,"Temp_Id",tempId);
        listItem(listId,1,code,alias+".code","编号",2,"StatMethod",1);
        listItem(listId,2,amount,alias+".amount","金额",1,"StatMethod",2);
        insert("ListLinkItem_sys","List_Id",listId,"ListFieldId",1,"LinkId",1,"Field_Id",code,"FieldAlias",alias+".code","ListParamName","id","ParaType",0);
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception
    {
        removeQueryList(listId);
        removeTemplate(tempId);
        removeTable(tableId);
    }

    /**
     * A business table and its fields {name, cnName, type, isSystem "1"/"0", checkString[, column, value, ...]},
     * numbered from firstFieldId in display order and marked built; the engine's cached tables are dropped.
     */
    public static void table(int id,String dbTableName,String businessName,String alias,int firstFieldId,String[]... fields) throws Exception
    {
        insert("UserTableDefine_sys","Id",id,"DbTableName",dbTableName,"BusinessName",businessName,"Alias",alias);
        for(int i=0;i<fields.length;i++){
            String[] f=fields[i];
            insert("UserTableField_sys",concat(new Object[]{"Id",firstFieldId+i,"FieldName",f[0],"CnFieldName",f[1],"TableId",id,"FieldType",f[2],
                "IsSystemField",Integer.parseInt(f[3]),"CheckString",f[4],"DisplayOrder",i+1,"State",1},Arrays.copyOfRange(f,5,f.length)));
        }
        ObjectCache.removeUserTable();
    }

    public static void removeTable(int id) throws Exception
    {
        exec("delete from UserTableField_sys where TableId=?",id);
        exec("delete from UserTableDefine_sys where Id=?",id);
    }

    /** The built table dbTableName, and the definitions of every business table whose name starts with it. */
    public static void removeTables(String dbTableName) throws Exception
    {
        exec("drop table if exists "+dbTableName);
        exec("delete from UserTableField_sys where TableId in (select Id from UserTableDefine_sys where DbTableName like ?)",dbTableName+"%");
        exec("delete from UserTableDefine_sys where DbTableName like ?",dbTableName+"%");
    }

    /** A template row with its markup (null: none yet); more: further column/value pairs. */
    public static void template(int id,String name,String accessMethod,String html,Object... more) throws Exception
    {
        insert("TemplateDefine_sys",concat(new Object[]{"Temp_Id",id,"TemplateName",name,"AccessMethod",accessMethod,
            "HtmlContent",html==null?null:html.getBytes(StandardCharsets.UTF_8)},more));
    }

    /** Field id of template tempId, bound to column fieldAlias (0 and "": none) for view/edit and add, shown in order id. */
    public static void templateField(int tempId,int id,int fieldId,String fieldAlias,String ctrlName,String ctrlType,String useMethod,String cnName,
        Object... more) throws Exception
    {
        insert("TemplateFieldDefine_sys",concat(new Object[]{"Temp_Id",tempId,"Id",id,"Field_Id",fieldId,"Add_Field_Id",fieldId,"FieldAlias",fieldAlias,
            "Add_FieldAlias",fieldAlias,"FormCtrlName",ctrlName,"FormCtrlType",ctrlType,"UseMethod",useMethod,"DisChinaName",cnName,"DisplayOrder",id},more));
    }

    /**
     * Compiles a template as the designer does (join: the relation of its tables for view/edit and add, or null)
     * and drops the engine's cached copy; returns the compiler's alert message.
     */
    public static String compile(int tempId,String join) throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            CompileTemplate ct=new CompileTemplate(c,tempId);
            if(join!=null){
                ct.setJoinString(join);
                ct.setAddJoinString(join);
            }
            ct.generateSystem();
            ObjectCache.getInstance().removeTemplate(tempId);
            return ct.getCompileAlertMessage();
        }finally{
            ConnectionManager.close(c);
        }
    }

    public static void removeTemplate(int id) throws Exception
    {
        for(String table:new String[]{"TemplateDefine_sys","TemplateFieldDefine_sys","TemplateCompile_sys","TemplateActionDefine_sys","ListTemplate_sys"})
            exec("delete from "+table+" where Temp_Id=?",id);
    }

    /** A query list (sortFields may be null); more: further column/value pairs. */
    public static void queryList(int id,String name,int pageSize,String sortFields,Object... more) throws Exception
    {
        insert("QueryListDefine_sys",concat(new Object[]{"Id",id,"ListName",name,"PageSize",pageSize,"SortFields",sortFields},more));
    }

    /** Column listFieldId of list listId, showing column fieldAlias. */
    public static void listItem(int listId,int listFieldId,int fieldId,String fieldAlias,String name,int displayOrder,Object... more) throws Exception
    {
        insert("ListItemDefine_sys",concat(new Object[]{"List_Id",listId,"ListFieldId",listFieldId,"Field_Id",fieldId,"FieldAlias",fieldAlias,
            "ListItemName",name,"DisplayOrder",displayOrder},more));
    }

    /** The list with its columns, their links and scripts, and its links to templates. */
    public static void removeQueryList(int id) throws Exception
    {
        exec("delete from QueryListDefine_sys where Id=?",id);
        for(String table:new String[]{"ListItemDefine_sys","ListLinkItem_sys","ListItemExpression_sys"})
            exec("delete from "+table+" where List_Id=?",id);
        exec("delete from ListTemplate_sys where ListId=?",id);
    }

    /** Code dictionary code.alias with its items {code, name}. */
    public static void codes(int id,String cnName,String alias,String[]... items) throws Exception
    {
        insert("CommonCodeDefine_sys","Id",id,"CnName",cnName,"Alias",alias,"MainAlias","code");
        for(String[] item:items)
            insert("CommonCodeItem_sys","Id",id,"Code",item[0],"ItemName",item[1]);
    }

    public static void removeCodes(int id) throws Exception
    {
        exec("delete from CommonCodeItem_sys where Id=?",id);
        exec("delete from CommonCodeDefine_sys where Id=?",id);
    }

    private static Object[] concat(Object[] a,Object[] b)
    {
        Object[] all=Arrays.copyOf(a,a.length+b.length);
        System.arraycopy(b,0,all,a.length,b.length);
        return all;
    }
}
