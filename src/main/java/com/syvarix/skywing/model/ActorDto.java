/*
 * Row type for the cardActors table, mapped through the framework's ORM annotations, holding an
 * asset URL, title, description, a download status and two byte counters for download progress.
 */
package com.syvarix.skywing.model;

import com.syvarix.framework.orm.TAPrimaryKey;
import com.syvarix.framework.orm.TATableName;

@TATableName(name = "cardActors")
public class ActorDto {
	public int getIdentity() {
		return identity;
	}
	public void setIdentity(int identity) {
		this.identity = identity;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The String fields start as empty strings, not null, until a setter replaces them.
	 */
	private String assetsUrl = "";
	public int getDownStatus() {
		return downStatus;
	}
	public void setDownStatus(int downStatus) {
		this.downStatus = downStatus;
	}

	/**
	 * Marked as an auto-increment primary key, so the ORM gives each row its own id.
	 */
	@TAPrimaryKey(autoIncrement=true)
	private int id;
	private int identity;
	private int downStatus;
 
	private String title = "";
	private String description = "";
	/**
	 * Only stored here; nothing in this class relates current_bytes to total_bytes.
	 */
	private long total_bytes;
	private long current_bytes;
 
	public long getTotal_bytes() {
		return total_bytes;
	}
	public void setTotal_bytes(long total_bytes) {
		this.total_bytes = total_bytes;
	}
	public long getCurrent_bytes() {
		return current_bytes;
	}
	public void setCurrent_bytes(long current_bytes) {
		this.current_bytes = current_bytes;
	}
	public String getAssetsUrl() {
		return assetsUrl;
	}
	public void setAssetsUrl(String assetsUrl) {
		this.assetsUrl = assetsUrl;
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
	 
}
