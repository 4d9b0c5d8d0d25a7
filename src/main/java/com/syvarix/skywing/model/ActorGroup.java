/*
 * Serializable holder for a named group of VirtualActor entries, with a count, cover and image
 * URLs and an enableDouble flag, exposed only through plain getters and setters.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;
import java.util.List;

public class ActorGroup implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 6482223019592447104L;

	private String coverurl;
	 
	private String groupName;
	 
	/**
	 * Set on its own; nothing here keeps it equal to the size of groups.
	 */
	private int count;
	 
	private int enableDouble;
	 
	private List<VirtualActor> groups;
	 
	private String imageUrl;

	public int getCount() {
		return count;
	}

	public String getCoverurl() {
		return coverurl;
	}

	public int getEnableDouble() {
		return enableDouble;
	}

	public String getGroupName() {
		return groupName;
	}

	public List<VirtualActor> getGroups() {
		return groups;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCoverurl(String coverurl) {
		this.coverurl = coverurl;
	}

	public void setEnableDouble(int enableDouble) {
		this.enableDouble = enableDouble;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroups(List<VirtualActor> groups) {
		this.groups = groups;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	 
}
