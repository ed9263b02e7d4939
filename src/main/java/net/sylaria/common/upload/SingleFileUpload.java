/*
 * Parses a multipart request body with BaseIOInput and writes the first part that names a file
 * into saveDir, recording its name, content type and byte count for the getters. Each part is read
 * in turn: headers up to a blank line, then the body up to the next boundary, then the rest of the
 * boundary line. Header text and query values are decoded with the content encoding read from
 * Configuration when the object is created.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.util.Configuration;

/**
 * 单个文件的上载：把请求（multipart/form-data）中的文件保存到指定目录，并提供文件名、类型、大小及URL查询串参数。
 */
public class SingleFileUpload
{
    private static final byte[] CRLF = { 13, 10 };
    private String saveDir = null;
    private String fileName = null;
    private String contentType = null;
    private long fileSize = 0;
    private String queryString = null;
    private String encoding = Configuration.getInstance().getContentEncoding();

    /**
     * @param saveDir 文件保存的目录
     */
    public SingleFileUpload(String saveDir)
    {
        this.saveDir = saveDir;
    }

    /**
     * 读取请求内容，把第一个选择了文件的文件项保存到保存目录
     */
    public void doUpload(HttpServletRequest request) throws Exception
    {
        queryString = request.getQueryString();
        BaseIOInput bio = new BaseIOInput(request.getInputStream());
        // The first line of a multipart body is the boundary itself, which is reused to find the
        // end of every part.
        byte[] boundary = bio.readLine();
        if (boundary == null)
        {
            throw new Exception("没有上载的内容");
        }
        while (!bio.eof())
        {
            String disposition = null;
            String type = null;
            byte[] line = null;
            // 读取内容项的头部，直到空行
            while ((line = bio.readLine()) != null && line.length > 0)
            {
                String header = new String(line, encoding);
                if (header.toLowerCase().startsWith("content-disposition:"))
                {
                    disposition = header;
                }
                else if (header.toLowerCase().startsWith("content-type:"))
                {
                    // "content-type:" is 13 characters long, so this keeps just the value, e.g.
                    // "image/png".
                    type = header.substring(13).trim();
                }
            }
            // End of input inside the headers means no body follows, so parsing stops.
            if (line == null)
            {
                break;
            }
            byte[] content = bio.readByDelimiter2(boundary);
            // Consumes the rest of the boundary line: nothing before CRLF when another part
            // follows, or "--" for the closing boundary, after which eof is true.
            bio.discardToDelimiter(CRLF);

            String name = getFileNameFromHeader(disposition);
            // Only the first part with a non-empty filename is saved. Ordinary fields carry no
            // filename, an unselected file field sends an empty one, and later file parts are read
            // and dropped.
            if (fileName == null && name != null && !name.equals(""))
            {
                File dir = new File(saveDir);
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(new File(dir, name));
                try
                {
                    out.write(content);
                }
                finally
                {
                    out.close();
                }
                fileName = name;
                contentType = type;
                fileSize = content.length;
            }
        }
        // Reached when no part carried a file name, including a body with only form fields.
        if (fileName == null)
        {
            throw new Exception("没有选择上载的文件");
        }
    }

    /**
     * 取出头部中的 filename 值，并去掉客户端的路径
     */
    private String getFileNameFromHeader(String disposition)
    {
        if (disposition == null)
        {
            return null;
        }
        int pos = disposition.indexOf("filename=\"");
        if (pos == -1)
        {
            return null;
        }
        // The marker filename=" is 10 characters, so pos + 10 starts the name. For example,
        // filename="C:\docs\a.txt" yields a.txt once everything up to the last slash or backslash
        // is removed.
        int pos2 = disposition.indexOf("\"", pos + 10);
        if (pos2 == -1)
        {
            return null;
        }
        String name = disposition.substring(pos + 10, pos2);
        int p = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
        return p == -1 ? name : name.substring(p + 1);
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * 从请求URL的查询串中取指定参数的值
     */
    public String getQueryString(String name)
    {
        // Hands the query string saved in doUpload and the configured encoding to UpRequest;
        // before doUpload runs, the stored query string is null.
        return UpRequest.getQueryValue(queryString, name, encoding);
    }
}
