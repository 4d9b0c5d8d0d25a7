/*
 * Bean for one advertisement record: int codes for id, type, status, placement and resource, plus
 * text for placement name, images, link, expiry, remark and resource name. It holds no logic, and
 * each getter returns what its setter stored. The int fields default to 0 until set, and for type,
 * status and advPid that default is itself one of the listed codes.
 */
package com.syvarix.skywing.model;

/**
 * @协助天使模块实体
 */
public class JsonAdvertiseMentInfo {

	private int id;
	private int type; // 0-图片，1-视频,2-文字
	private int status; // 0-下线，1-上线
	private int advPid; // 广告位置 0 首页滚动广告 1校验天使预览视频 2打招呼天使预览
						// 3 其它天使预览视频4 推荐天使预览视频 5个人 6设置
	private String advPostionName;
	/**
	 * A single string; no splitting or checking of image entries happens here.
	 */
	private String imgs;
	private String link;
	/**
	 * Held as plain text; nothing in this class parses it as a date or checks for expiry.
	 */
	private String outTime;
	private String remark;
	private int resourceId;
	private String resourceName;

	public int getAdvPid() {
		return advPid;
	}

	public String getAdvPostionName() {
		return advPostionName;
	}

	public int getId() {
		return id;
	}

	public String getImgs() {
		return imgs;
	}

	public String getLink() {
		return link;
	}

	public String getOutTime() {
		return outTime;
	}

	public String getRemark() {
		return remark;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public void setAdvPid(int advPid) {
		this.advPid = advPid;
	}

	public void setAdvPostionName(String advPostionName) {
		this.advPostionName = advPostionName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImgs(String imgs) {
		this.imgs = imgs;
	}

	public void setLink(String link) {
		this.link = link;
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

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// The output starts with "AdvertiseMentInfo" rather than the class name, and lists fields
		// alphabetically rather than in declaration order.
		return "AdvertiseMentInfo [advPid=" + advPid + ", advPostionName="
				+ advPostionName + ", id=" + id + ", imgs=" + imgs + ", link="
				+ link + ", outTime=" + outTime + ", remark=" + remark
				+ ", resourceId=" + resourceId + ", resourceName="
				+ resourceName + ", status=" + status + ", type=" + type + "]";
	}

}
