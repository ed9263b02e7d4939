/*
 * Holds the files of one upload in two independent lists: add fills one with files that have
 * content, and addByNull fills the other with every file field in form order, empty ones included.
 * A file reaches both lists only if both methods are called for it. Lookups by index return null
 * outside the list, and lookup by name returns the first content file whose name matches.
 */
package net.sylaria.common.upload;

import java.util.ArrayList;

/**
 * 一次上载中的文件集合：有内容的文件，以及按表单顺序包括空文件域在内的全部文件项。
 */
public class UpFiles
{
    private ArrayList files = new ArrayList();
    private ArrayList allFiles = new ArrayList();

    public UpFiles()
    {
    }

    /**
     * 加入一个有内容的文件
     */
    public void add(UpFile file)
    {
        files.add(file);
    }

    /**
     * 加入一个文件项（包括没有选择文件的文件域）
     */
    public void addByNull(UpFile file)
    {
        allFiles.add(file);
    }

    /**
     * 有内容的文件个数
     */
    public int length()
    {
        return files.size();
    }

    public UpFile getUpFile(int index)
    {
        if (index < 0 || index >= files.size())
        {
            return null;
        }
        return (UpFile) files.get(index);
    }

    /**
     * 按表单域名称取文件，没有时返回null
     */
    public UpFile getUpFile(String name)
    {
        for (int i = 0; i < files.size(); i++)
        {
            UpFile file = (UpFile) files.get(i);
            if (name != null && name.equals(file.getName()))
            {
                return file;
            }
        }
        return null;
    }

    /**
     * 全部文件项的个数（包括空文件域）
     */
    public int getAllFileIncNull()
    {
        return allFiles.size();
    }

    public UpFile getUpFileIncNull(int index)
    {
        if (index < 0 || index >= allFiles.size())
        {
            return null;
        }
        return (UpFile) allFiles.get(index);
    }
}
