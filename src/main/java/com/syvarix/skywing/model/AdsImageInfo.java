/*
 * Serializable record for one advertisement image: expiry time, caption text, resource id, a
 * resource type matching one of the TYPE_ constants, and a link URL.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;

public class AdsImageInfo implements Serializable {

	private static final long serialVersionUID = -396230676151235756L;

	/**
	 * Kept as a String; this class does no date parsing or expiry check.
	 */
	private String outTime; // 过期时间
	private String remark; // 图片介绍文字
	private int resourceId; // 资源id
	private int resourceType; // 类型(见 TYPE_ 常量)
	private String url; // 访问链接

	/**
	 * resourceType is a plain int, and nothing here rejects values outside 1 to 6.
	 */
	public static final int TYPE_GAME = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_CUSTOM = 4;
	public static final int TYPE_VIRTUAL_ACTOR = 5;
	public static final int TYPE_SHARE_VIDEO = 6;

	/**
	 * String markers, not used anywhere within this class.
	 */
	public static final String EMPTY_INFO = "empty_info";
	public static final String VIRTUAL_ACTOR = "virtual_actor";

 

	public String getOutTime() {
		return outTime;
	}

	public String getRemark() {
		return remark;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getResourceType() {
		return resourceType;
	}

	public String getUrl() {
		return url;
	}

	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
