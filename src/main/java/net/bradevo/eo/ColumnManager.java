/*
 * Serializable bean that holds one column's publishing settings in plain get and set pairs, with
 * no checks in any setter. Each int field starts at 0 and each String field starts at null until
 * its setter runs, so a bean that was never filled gives back zeros and nulls rather than an
 * error.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * Publishing settings of one column (resource), a row of ResourceDefine_ext: info view, style,
 * item template, output file, records per page, pages and publish times.
 */
public class ColumnManager implements Serializable {
	private int id = 0;
	private int infoView_id = 0;
	private String stylePath = null;
	private String itemTemplateUrl = null;
	private String fileName = null;
	/**
	 * Records per page. It is stored as given, and nothing here rejects 0 or a negative count.
	 */
	private int recordNumber = 0;
	/**
	 * Stored as given, with the same lack of range checks as recordNumber.
	 */
	private int pageNumber = 0;
	/**
	 * Publish times kept as one raw string; this class neither splits nor validates it.
	 */
	private String times = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getInfoView_id() {
		return infoView_id;
	}

	public void setInfoView_id(int infoView_id) {
		this.infoView_id = infoView_id;
	}

	public String getStylePath() {
		return stylePath;
	}

	public void setStylePath(String stylePath) {
		this.stylePath = stylePath;
	}

	public String getItemTemplateUrl() {
		return itemTemplateUrl;
	}

	public void setItemTemplateUrl(String itemTemplateUrl) {
		this.itemTemplateUrl = itemTemplateUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getRecordNumber() {
		return recordNumber;
	}

	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getTimes() {
		return times;
	}

	public void setTimes(String times) {
		this.times = times;
	}
}
