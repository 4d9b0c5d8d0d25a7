package com.syvarix.skywing.model;

/**
 * A user's comment on a game or video. time is in seconds since the epoch.
 */
public class Comment {

	private String comment;
	private String nickName;
	private float score;
	private long time;

	public String getComment() {
		return comment;
	}

	public String getNickName() {
		return nickName;
	}

	public float getScore() {
		return score;
	}

	public long getTime() {
		return time;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
