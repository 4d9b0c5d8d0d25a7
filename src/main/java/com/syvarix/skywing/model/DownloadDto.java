/*
 * Plain data holder for one download record, tied by its annotation to the downloads table of the
 * ORM framework in use. It keeps the raw status code, and getTranslateStatus turns that code into
 * the 1/2/4/8/16 scale through the AllFileList instance, which FileInfo.newFileInfo relies on.
 */
package com.syvarix.skywing.model;

import com.syvarix.framework.orm.TATableName;

@TATableName(name = "downloads")
public class DownloadDto {
	/**
	 * Row id; FileInfo.newFileInfo copies it into downloadId.
	 */
	private long _id;
	private String uri;
	private String mimetype;
	private String _data;
	private String title;
	private String description;
	private long total_bytes;
	private int status;
	private long current_bytes;
	
	
	public long getCurrent_bytes() {
		return current_bytes;
	}
	public void setCurrent_bytes(long current_bytes) {
		this.current_bytes = current_bytes;
	}
	public long getTotal_bytes() {
		return total_bytes;
	}
	public void setTotal_bytes(long total_bytes) {
		this.total_bytes = total_bytes;
	}
	/**
	 * A second accessor pair for the same current_bytes field; both spellings read and write one
	 * value, as the total_bytes pairs do.
	 */
	public long getCurrent_Bytes() {
		return current_bytes;
	}
	public void setCurrent_Bytes(long current_bytes) {
		this.current_bytes = current_bytes;
	}
	public long getTotal_Bytes() {
		return total_bytes;
	}
	public void setTotal_Bytes(long total_bytes) {
		this.total_bytes = total_bytes;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getMimetype() {
		return mimetype;
	}
	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}
	public String get_data() {
		return _data;
	}
	public void set_data(String _data) {
		this._data = _data;
	}
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Delegates to translateStatus, so an unknown code comes back as 16.
	 */
	public int getTranslateStatus() {
		return AllFileList.getIns().translateStatus(this.status);
	}
}
