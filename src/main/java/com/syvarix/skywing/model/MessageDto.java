/*
 * Plain holder for one message: numeric id and type, a string mark, title, summary, conten text,
 * images and a creation time stored as a long. There is no behaviour beyond get and set, and
 * nothing is checked on the way in.
 */
package com.syvarix.skywing.model;

public class MessageDto {

	private String conten;
	private int id;
	private int type;
	private String imgs;
	/**
	 * Although its codes are digits, the field is a String, so comparisons need string equality
	 * such as "1".equals(mark), not int comparison.
	 */
	private String mark; // 标记阅读类型，1-系统消息，2-好友邀请，3-系统邀请
	private long messagCreateDate;
	private String summary;
	private String title;

	public String getConten() {
		return conten;
	}

	public int getId() {
		return id;
	}

	public String getImgs() {
		return imgs;
	}

	public String getMark() {
		return mark;
	}

	public long getMessagCreateDate() {
		return messagCreateDate;
	}

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public void setConten(String conten) {
		this.conten = conten;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImgs(String imgs) {
		this.imgs = imgs;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setMessagCreateDate(long messagCreateDate) {
		this.messagCreateDate = messagCreateDate;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

}
