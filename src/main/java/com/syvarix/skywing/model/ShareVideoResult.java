/*
 * Video listing entry built on FileInfo, adding counters, uploader details, cover, keyword,
 * category and timestamps. Most members are plain get/set, but two setters also write to the
 * parent: setId forwards the id to the inherited setVid, and setTitle forwards the title to
 * setName. The parent's view stays in step only when values go through these setters. The getters
 * here return the local copies, not the inherited ones.
 */
package com.syvarix.skywing.model;

public class ShareVideoResult extends FileInfo {

	private static final long serialVersionUID = -5174869625903443359L;
	private int categoryId; // 分类id
	private int countComment; // 评论个数
	private int countDownload; // 下载次数
	private int countPlay; // 播放次数
	private int countReady; // 点赞次数
	private String coverUrl; // 封面图片url
	private int id;
	private String keyword; // 搜索关键字
	private long lastUpdateTime; // 文件更新时间
	private String nickName; // 用户昵称
	private int status;
	private String title; // 视频标题
	private long upTime; // 上传时间(时间戳)
	private int upUserId; // 用户id
	private String userIconUrl; // 用户头像
	
	public int getCategoryId() {
		return categoryId;
	}
	public int getCountComment() {
		return countComment;
	}
	public int getCountDownload() {
		return countDownload;
	}
	public int getCountPlay() {
		return countPlay;
	}
	public int getCountReady() {
		return countReady;
	}
	public String getCoverUrl() {
		return coverUrl;
	}
	public int getId() {
		return id;
	}
	public String getKeyword() {
		return keyword;
	}
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public String getNickName() {
		return nickName;
	}
	public int getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public long getUpTime() {
		return upTime;
	}
	public int getUpUserId() {
		return upUserId;
	}
	public String getUserIconUrl() {
		return userIconUrl;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public void setCountComment(int countComment) {
		this.countComment = countComment;
	}
	public void setCountDownload(int countDownload) {
		this.countDownload = countDownload;
	}
	public void setCountPlay(int countPlay) {
		this.countPlay = countPlay;
	}
	public void setCountReady(int countReady) {
		this.countReady = countReady;
	}
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	/**
	 * Passes the same id to setVid, so after setId(42) both getId() and the parent's vid value
	 * come from 42.
	 */
	public void setId(int id) {
		this.id = id;
		setVid(id);
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Also calls the inherited setName with the same text, so a title of "Intro" becomes the
	 * parent's name too. A null title is forwarded as null.
	 */
	public void setTitle(String title) {
		this.title = title;
		setName(title);
	}
	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}
	public void setUpUserId(int upUserId) {
		this.upUserId = upUserId;
	}
	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

}
