/*
 * Serializable bean for one publishing toolkit, filled and read through plain accessors. The MySQL
 * publish manager binds name, site id, query URL and condition in that order when it inserts a
 * toolkit, and it computes the id itself as max(Id)+1.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * A publishing toolkit of a site, a row of PublishToolkitDefine: name, query URL and condition.
 */
public class ToolkitDefineBean implements Serializable {
	private int id = 0;
	private String toolKitName = null;
	/**
	 * Matches the SiteId column, which the toolkit page query filters on when the id is positive.
	 */
	private int siteId = 0;
	private String queryURL = null;
	private String condition = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToolKitName() {
		return toolKitName;
	}

	public void setToolKitName(String toolKitName) {
		this.toolKitName = toolKitName;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public String getQueryURL() {
		return queryURL;
	}

	public void setQueryURL(String queryURL) {
		this.queryURL = queryURL;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
