/*
 * Describes one file or directory as a tree node with an id and a parent id; the name, size, time
 * and directory flag are read from the wrapped File on each call, with fallback values when none
 * is set.
 */
package net.zalrovia.templatedefine.eo;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 资源文件（目录或文件）的描述，用于资源文件管理及资源选择页面的目录树和文件列表。
 */
public class ResourceFile implements Serializable
{
	private static final long serialVersionUID = -1L;

	//节点ID
	private int id;
	
	//父节点ID
	private int parentId;
	
	//对应的文件或目录
	private File file;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * 文件或目录名称，没有文件时返回""
	 */
	public String getName()
	{
		return file == null ? "" : file.getName();
	}

	/**
	 * 文件大小（字节），目录为0
	 */
	public long getSize()
	{
		// A directory reports 0 instead of File.length.
		return (file == null || file.isDirectory()) ? 0 : file.length();
	}

	/**
	 * 最后修改时间
	 */
	public Date getLastModified()
	{
		// Without a file this returns null rather than a date.
		return file == null ? null : new Date(file.lastModified());
	}

	public boolean isDirectory()
	{
		return file != null && file.isDirectory();
	}
}
