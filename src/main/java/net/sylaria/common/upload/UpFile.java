/*
 * Holds one uploaded file part in memory: field name, client file name, extension, content type
 * and bytes. The client name is kept as sent, while getFileName strips any path, and save writes
 * the bytes under that stripped name. changeFileName replaces the name and recomputes the
 * extension together.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上载的一个文件项：表单域名称、文件名、扩展名、内容类型及文件内容。
 */
public class UpFile
{
    private String name = null;
    private String fileName = null;
    /**
     * Never null: it defaults to empty, and setFileExtName maps null to empty.
     */
    private String fileExtName = "";
    private String contentType = null;
    private String savePath = null;
    private byte[] bytes = null;

    public UpFile()
    {
    }

    public UpFile(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * 表单域名称
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * 设置客户端提交的文件名（可能带有客户端路径）
     */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * 文件名，去掉了客户端的路径
     */
    public String getFileName()
    {
        if (fileName == null)
        {
            return null;
        }
        // Cuts at whichever separator comes last, so both backslash and slash paths work, e.g.
        // "C:\x\a.doc" gives "a.doc".
        int pos = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
        return pos == -1 ? fileName : fileName.substring(pos + 1);
    }

    /**
     * 客户端提交的原始文件名
     */
    public String getFullFileName()
    {
        return fileName;
    }

    public String getFileExtName()
    {
        return fileExtName;
    }

    public void setFileExtName(String fileExtName)
    {
        this.fileExtName = fileExtName == null ? "" : fileExtName;
    }

    public void setFileCntentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    /**
     * 没有文件名或内容为空时为空文件
     */
    public boolean isEmpty()
    {
        return fileName == null || fileName.equals("") || bytes == null || bytes.length == 0;
    }

    public void setSavePath(String savePath)
    {
        this.savePath = savePath;
    }

    /**
     * 改变保存时使用的文件名，扩展名随之改变
     */
    public void changeFileName(String newFileName)
    {
        this.fileName = newFileName;
        int pos = newFileName.lastIndexOf('.');
        // The extension is the text after the last dot: "report.v2.pdf" gives "pdf" and "README"
        // gives an empty string. newFileName must not be null.
        this.fileExtName = pos == -1 ? "" : newFileName.substring(pos + 1);
    }

    /**
     * 以当前文件名保存到指定目录
     */
    public void save(String dir) throws IOException
    {
        saveAs(dir, getFileName());
    }

    /**
     * 以指定的文件名保存到指定目录
     */
    public void saveAs(String dir, String fileName) throws IOException
    {
        File path = new File(dir);
        if (!path.exists())
        {
            path.mkdirs();
        }
        // Creates or overwrites the target. With null bytes an empty file is still written, and
        // the stream is closed even if writing fails.
        FileOutputStream out = new FileOutputStream(new File(path, fileName));
        try
        {
            if (bytes != null)
            {
                out.write(bytes);
            }
        }
        finally
        {
            out.close();
        }
    }
}
