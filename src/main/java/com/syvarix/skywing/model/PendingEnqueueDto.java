/*
 * Record bound through the ORM's TATableName annotation and holding four strings: display name,
 * file MD5, title and url. Every accessor only stores or returns its field.
 */
package com.syvarix.skywing.model;

import com.syvarix.framework.orm.TATableName;

/**
 * Changing this string changes the table the annotation names, so it must keep its exact spelling.
 */
@TATableName(name = "pending_equeue")
public class PendingEnqueueDto {
	private String displayName;
	private String fileMd5;
	private String title;
	private String url;

	public String getDisplayName() {
		return displayName;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
