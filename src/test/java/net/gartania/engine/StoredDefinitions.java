package net.gartania.engine;

import java.sql.Connection;
import java.sql.Statement;

import net.sylaria.common.ConnectionManager;

/**
 * Rows of one business table (code key VARCHAR(20), amount FLOAT(10,2), pic BLOB), a template using
 * its fields (pic as a file control) and a query list of the template with two columns, one link.
 * Ids are random above 4000000 so that parallel runs and other rows do not collide.
 */
public class StoredDefinitions
{
    public final int id=4000000+(int)(System.nanoTime()%900000);
    public final int tableId=id,code=id,amount=id+1,pic=id+2,tempId=id,listId=id;
    public final String alias="rb"+id,tableName="rbt"+id;

    public StoredDefinitions create() throws Exception
    {
        run("insert into UserTableDefine_sys (Id,DbTableName,BusinessName,Alias,TabType) values("+tableId+",'"+tableName+"','资源表','"+alias+"',0)",
            "insert into UserTableField_sys (Id,FieldName,CnFieldName,TableId,FieldType,IsSystemField,CheckString,FieldLength,IsMayNull,DisplayOrder) values"
                +"("+code+",'code','编号',"+tableId+",'VARCHAR(20)',1,'guid',20,0,1),"
                +"("+amount+",'amount','金额',"+tableId+",'FLOAT(10,2)',0,'',10,1,2),"
                +"("+pic+",'pic','图片',"+tableId+",'BLOB',0,'',0,1,3)",
            "insert into TemplateFieldDefine_sys (Temp_Id,Id,Field_Id,Add_Field_Id,DisChinaName,FormCtrlType,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput) values"
                +"("+tempId+",1,"+code+","+code+",'编号','hidden','code','"+alias+".code','"+alias+".code','2','=',1),"
                +"("+tempId+",2,"+amount+","+amount+",'金额','text','amount','"+alias+".amount','"+alias+".amount','2','>=',0),"
                +"("+tempId+",3,"+pic+","+pic+",'图片','file','pic','"+alias+".pic','"+alias+".pic','2','',0)",
            "insert into QueryListDefine_sys (Id,ListName,PageSize,SortFields,Style,PaginationId) values("+listId+",'资源列表',5,'"+alias+".code desc',1,0)",
            "insert into ListTemplate_sys (ListId,Temp_Id) values("+listId+","+tempId+")",
            "insert into ListItemDefine_sys (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,StatMethod,DisplayOrder) values"
                +"("+listId+",1,"+code+",'"+alias+".code','编号',1,2),("+listId+",2,"+amount+",'"+alias+".amount','金额',2,1)",
            "insert into ListLinkItem_sys (List_Id,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType) values("+listId+",1,1,"+code+",'"+alias+".code','id',0)");
        return this;
    }

    public void drop() throws Exception
    {
        run("delete from ListLinkItem_sys where List_Id="+listId,
            "delete from ListItemDefine_sys where List_Id="+listId,
            "delete from ListTemplate_sys where ListId="+listId,
            "delete from QueryListDefine_sys where Id="+listId,
            "delete from TemplateFieldDefine_sys where Temp_Id="+tempId,
            "delete from UserTableField_sys where TableId="+tableId,
            "delete from UserTableDefine_sys where Id="+tableId);
    }

    public void run(String... sql) throws Exception
    {
        try(Connection c=ConnectionManager.getInstance().getConnection();Statement s=c.createStatement()){
            for(String q:sql)
                s.execute(q);
        }
    }
}
