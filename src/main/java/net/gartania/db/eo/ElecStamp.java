/*
 * Serializable bean that carries a stamp or picture signature, including its image bytes, between
 * the per-database ElecStampManager subclasses and their callers. It holds state only, through
 * accessor pairs.
 */
package net.gartania.db.eo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An electronic stamp (ElectronicStamp_sys) or picture signature (PictureSign_sys) with its image
 * bytes; for a signature stampName holds SignName.
 */
public class ElecStamp implements Serializable {
	private String guid = null;
	private String stampName = null;
	private String owner = null;
	private String creator = null;
	/**
	 * Only a setter is provided here, so callers of this class cannot read this value back.
	 */
	private Timestamp submitTime = null;
	/**
	 * The setter keeps the caller's array itself and the getter returns that same array, so
	 * changes made to it on either side show up in the bean.
	 */
	private byte[] fileContent = null;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getStampName() {
		return stampName;
	}

	public void setStampName(String stampName) {
		this.stampName = stampName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setSubmitTime(Timestamp submitTime) {
		this.submitTime = submitTime;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}
}
