/*
 * Lets an edit form hand over its upload object and defer file work until after the database
 * transaction commits.
 */
package net.gartania.engine.common;

import net.sylaria.common.upload.FileUpLoad;

/**
 * 编辑表单的附加处理：上传对象的设置及事务提交后的文件处理。
 */
public interface I_EditOperator {
	public void setUploadObject(FileUpLoad upload);

	/** 事务提交后执行（保存新文件、删除旧文件） */
	public void doAfterCommit();
}
