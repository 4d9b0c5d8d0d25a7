/*
 * Serializable holder for a main command, a sub-command and a free-form body string. Each field is
 * set and read on its own, with no validation or defaults beyond null.
 */
package com.syvarix.skywing.model;

import java.io.Serializable;

public class IntentCommon implements Serializable{
	/**
	 * Fixed serialization id. If it changes, copies serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8379490052535150619L;
	private String mainCommand;
	private String subCommand;
	private String body;
	
	public String getBody() {
		return body;
	}
	public String getMainCommand() {
		return mainCommand;
	}
	public String getSubCommand() {
		return subCommand;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public void setMainCommand(String mainCommand) {
		this.mainCommand = mainCommand;
	}
	public void setSubCommand(String subCommand) {
		this.subCommand = subCommand;
	}
	/**
	 * Uses string concatenation, so unset fields print as the text "null" rather than failing.
	 */
	@Override
	public String toString() {
		return "IntentCommon [mainCommand=" + mainCommand + ", subCommand="
				+ subCommand + ", body=" + body + "]";
	}
	
}
