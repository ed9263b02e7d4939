/*
 * Serializable bean for one publishing site, made only of accessor pairs with no validation. In
 * the MySQL publish manager's insert, the thirteen placeholders follow this class's field order
 * from ftpName through homePageImagePath. That insert has no placeholder for the id, because it
 * computes the id as max(Id)+1. Any reordering of the fields here has to be matched wherever those
 * placeholders are bound.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * A publishing site, a row of WebSiteDefine: FTP target, timed/automatic publishing and home page.
 */
public class WebSiteDefineBean implements Serializable {
	/**
	 * The MySQL insert statement takes no value for this field, so a value set before that insert
	 * does not decide the stored Id.
	 */
	private int id = 0;
	private String ftpName = null;
	private String ftpAddress = null;
	private String ftpType = null;
	private String ftpPath = null;
	private String ftpUser = null;
	/**
	 * Held as an ordinary string and returned unchanged by its getter.
	 */
	private String ftpPWD = null;
	/**
	 * This int and autoIssue both default to 0 and are stored exactly as passed.
	 */
	private int timeIssue = 0;
	private int autoIssue = 0;
	/**
	 * Paired with minuteGap. Both are stored as given, with no range check here, so for example 25
	 * or -1 is kept as is.
	 */
	private int houreGap = 0;
	private int minuteGap = 0;
	/**
	 * The three home page fields are the last three placeholders of the site insert, in this
	 * order.
	 */
	private String homePageTemplate = null;
	private String homePageFileName = null;
	private String homePageImagePath = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFtpName() {
		return ftpName;
	}

	public void setFtpName(String ftpName) {
		this.ftpName = ftpName;
	}

	public String getFtpAddress() {
		return ftpAddress;
	}

	public void setFtpAddress(String ftpAddress) {
		this.ftpAddress = ftpAddress;
	}

	public String getFtpType() {
		return ftpType;
	}

	public void setFtpType(String ftpType) {
		this.ftpType = ftpType;
	}

	public String getFtpPath() {
		return ftpPath;
	}

	public void setFtpPath(String ftpPath) {
		this.ftpPath = ftpPath;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPWD() {
		return ftpPWD;
	}

	public void setFtpPWD(String ftpPWD) {
		this.ftpPWD = ftpPWD;
	}

	public int getTimeIssue() {
		return timeIssue;
	}

	public void setTimeIssue(int timeIssue) {
		this.timeIssue = timeIssue;
	}

	public int getAutoIssue() {
		return autoIssue;
	}

	public void setAutoIssue(int autoIssue) {
		this.autoIssue = autoIssue;
	}

	public int getHoureGap() {
		return houreGap;
	}

	public void setHoureGap(int houreGap) {
		this.houreGap = houreGap;
	}

	public int getMinuteGap() {
		return minuteGap;
	}

	public void setMinuteGap(int minuteGap) {
		this.minuteGap = minuteGap;
	}

	public String getHomePageTemplate() {
		return homePageTemplate;
	}

	public void setHomePageTemplate(String homePageTemplate) {
		this.homePageTemplate = homePageTemplate;
	}

	public String getHomePageFileName() {
		return homePageFileName;
	}

	public void setHomePageFileName(String homePageFileName) {
		this.homePageFileName = homePageFileName;
	}

	public String getHomePageImagePath() {
		return homePageImagePath;
	}

	public void setHomePageImagePath(String homePageImagePath) {
		this.homePageImagePath = homePageImagePath;
	}
}
