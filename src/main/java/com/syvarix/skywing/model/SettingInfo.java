/*
 * Serializable description of one settings row: an int type, a label text, and int ids for a label
 * image and a content image. The ints default to 0 and the text to null, and nothing here checks
 * that the ids are valid.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;

public class SettingInfo implements Serializable {
	/**
	 * Fixed serialization id. If it changes, copies stored earlier no longer deserialize.
	 */
	private static final long serialVersionUID = -5908176057568094553L;
	private int type;
	private String labelText;
	private int labelImageId;
	private int contentImageId;
	public int getContentImageId() {
		return contentImageId;
	}
	public int getLabelImageId() {
		return labelImageId;
	}
	public String getLabelText() {
		return labelText;
	}
	public int getType() {
		return type;
	}
	public void setContentImageId(int contentImageId) {
		this.contentImageId = contentImageId;
	}
	public void setLabelImageId(int labelImageId) {
		this.labelImageId = labelImageId;
	}
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}
	public void setType(int type) {
		this.type = type;
	}
	
}
