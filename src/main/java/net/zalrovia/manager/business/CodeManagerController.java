/*
 * Writes a code set, chosen by alias, to an XML file and records the file's URL, using the
 * CodeManager instance shared through getInstance. It also passes lookups of common code tables
 * and definitions through to that instance. Each method first hands the constructor's connection
 * to the instance before calling it.
 */
package net.zalrovia.manager.business;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;

import net.zalrovia.eo.CodeDefine;
import net.zalrovia.manager.CodeManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.Tools;

/**
 * <p>Title: 系统采集模块</p>
 *
 * <p>Description: 系统采集控制类</p>
 *
 * @remark 与数据库交互采用Connection独立操作方式
 */
public class CodeManagerController implements Serializable
{

    private Connection conn = null;    //保存数据库连接

    public CodeManagerController(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * 根据别名及XML文件路径产生代码库xml文件
     *
     * @param alias 要生成XML文件的代码别名
     * @param path  生成的xml文件所在目录,文件名为alias加.xml(注意区分大小写)
     * @param url 用于记录XML文件入库路径
     * @throws IOException
     * @throws Exception
     */
    public void makeXmlFile(String alias,String path,String url) throws IOException,Exception{
        // Passes null as deptCode and turns any non-empty error message from the four-argument
        // form into an exception.
        String message = makeXmlFile(alias,path,url,null);
        if (message != null && !message.equals("")) {
            throw new Exception(message);
        }
    }



    /**
     * 根据别名及XML文件路径产生代码库xml文件
     *
     * @param alias 要生成XML文件的代码别名
     * @param path  生成的xml文件所在目录,文件名为alias加.xml(注意区分大小写)
     * @param url 用于记录XML文件入库路径
     * @param deptCode 定制的部门代码
     * @return 生成的错误信息,成功,则返回空
     */
    public String makeXmlFile(String alias, String path, String url,String deptCode) throws Exception
    {
        String strFileName = "";
        String strXmlContent = "";
        String message = "";

        java.io.File fsPath = new File(path);
        // When the directory is missing, the message is returned and nothing is written.
        if (fsPath.exists() == false)
        {
            message = "file path do not exist!";
            return message;
        }
        else
        {

            strFileName = path;
            String fileSeparator = System.getProperty("file.separator");
            // The separator is added only when it is missing. For example, path "/data/xml" and
            // alias "Sex" give "/data/xml/Sex.xml".
            if (!path.trim().endsWith(fileSeparator))
            {
                strFileName = path.trim() + fileSeparator;
            }
            strFileName += alias + ".xml";

        }


        /** 创建对象实例，用于创建xml信息 */
        CodeManager codeManager = CodeManager.getInstance();
        codeManager.setConnection(conn);


        //产生xml
        strXmlContent = codeManager.generateXML(alias,deptCode);

        // Empty XML content ends the call with an empty message. No file is written, no URL is
        // recorded, and the caller sees success.
        if (strXmlContent.trim().equals("")){
            return "";
        }


        //设置编码格式
        System.setProperty("file.encoding", "GBK");

        //写xml文件到目录,用xml头声明的编码(SaveEncoding)
        Tools.writerBinaryFile(strFileName, strXmlContent.getBytes(Configuration.getInstance().getSaveEncoding()));
        //写XML文件路径到表中
        try{
           // The URL is recorded only after the file has been written. If recording fails, the
           // error is logged and returned as a message, but the file stays on disk.
           codeManager.writeUrlToField(alias,url);
        }catch(Exception ex){
            message = "代码生成失败";
            ex.printStackTrace();
        }

        // An empty string means success.
        return message;

    }



      /**
       * 获取到所有通用简码的主表名
       *
       * @return String[]
       */
      public String[] getAllCommonTables()
      {
          /**  创建分录对象实例 */
          CodeManager codeManager = CodeManager.getInstance();
          // The shared instance is given this controller's connection before every call.
          codeManager.setConnection(conn);

          return codeManager.getAllCommonTables();
      }


      /**
       * 依据别名获取所有类型的通用代码
       *
       * @param tableName String
       * @param alias String
       * @throws Exception
       */
      public CodeDefine[] getAllCommCodeDefine(String tableName, String alias) throws
              Exception
      {
          /**  创建分录对象实例 */
          CodeManager codeManager = CodeManager.getInstance();
          codeManager.setConnection(conn);

          return codeManager.getAllCommCodeDefine(tableName, alias,null);
      }
}
