package net.sylaria.common;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sylaria.util.Configuration;

/**
 * SQL the tests run on the program's database: each call takes a connection of its own from ConnectionManager
 * (exec can be given one, e.g. of the second database) and binds args to the ? marks in order.
 */
public final class TestDatabase
{
    private TestDatabase()
    {
    }

    public static void exec(String sql,Object... args) throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try{
            exec(c,sql,args);
        }finally{
            ConnectionManager.close(c);
        }
    }

    public static void exec(Connection c,String sql,Object... args) throws Exception
    {
        try(PreparedStatement ps=prepare(c,sql,args)){
            ps.execute();
        }
    }

    /** A connection to the second database on this machine, through the file WEB-INF/formengine_other.xml the import jobs name. */
    public static Connection otherDatabase() throws Exception
    {
        return ConnectionManager.getInstance().getConnection(Configuration.getConfigFromFile("src/main/webapp/WEB-INF/formengine_other.xml"));
    }

    /** One row of table; columnsAndValues alternate a column name and its value. */
    public static void insert(String table,Object... columnsAndValues) throws Exception
    {
        StringBuilder columns=new StringBuilder(),marks=new StringBuilder();
        Object[] values=new Object[columnsAndValues.length/2];
        for(int i=0;i<values.length;i++){
            columns.append(i>0?",":"").append(columnsAndValues[2*i]);
            marks.append(i>0?",?":"?");
            values[i]=columnsAndValues[2*i+1];
        }
        exec("insert into "+table+"("+columns+") values("+marks+")",values);
    }

    /** Every row, each column read as a string. */
    public static List<String[]> rows(String sql,Object... args) throws Exception
    {
        return query(sql,args,rs->{
            List<String[]> list=new ArrayList<>();
            while(rs.next()){
                String[] row=new String[rs.getMetaData().getColumnCount()];
                for(int i=0;i<row.length;i++)
                    row[i]=rs.getString(i+1);
                list.add(row);
            }
            return list;
        });
    }

    /** The first row, or null. */
    public static String[] row(String sql,Object... args) throws Exception
    {
        List<String[]> list=rows(sql,args);
        return list.isEmpty()?null:list.get(0);
    }

    /** The first column of every row. */
    public static List<String> column(String sql,Object... args) throws Exception
    {
        List<String> list=new ArrayList<>();
        for(String[] row:rows(sql,args))
            list.add(row[0]);
        return list;
    }

    /** The first column of the first row as the driver gives it, or null. */
    public static Object value(String sql,Object... args) throws Exception
    {
        return query(sql,args,rs->rs.next()?rs.getObject(1):null);
    }

    /** value as text, a BLOB's bytes read as UTF-8; null without a row. */
    public static String text(String sql,Object... args) throws Exception
    {
        Object v=value(sql,args);
        return v==null?null:v instanceof byte[]?new String((byte[])v,StandardCharsets.UTF_8):v.toString();
    }

    /** The first column of the first row as an int; -1 without a row. */
    public static int intOf(String sql,Object... args) throws Exception
    {
        return query(sql,args,rs->rs.next()?rs.getInt(1):-1);
    }

    private interface Reader<T>
    {
        T read(ResultSet rs) throws Exception;
    }

    private static <T> T query(String sql,Object[] args,Reader<T> reader) throws Exception
    {
        Connection c=ConnectionManager.getInstance().getConnection();
        try(PreparedStatement ps=prepare(c,sql,args);ResultSet rs=ps.executeQuery()){
            return reader.read(rs);
        }finally{
            ConnectionManager.close(c);
        }
    }

    private static PreparedStatement prepare(Connection c,String sql,Object... args) throws Exception
    {
        PreparedStatement ps=c.prepareStatement(sql);
        for(int i=0;i<args.length;i++)
            ps.setObject(i+1,args[i]);
        return ps;
    }
}
