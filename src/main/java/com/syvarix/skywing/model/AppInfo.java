/*
 * FileInfo subtype that adds no members, only its own serialization id.
 */
package com.syvarix.skywing.model;

public class AppInfo extends FileInfo {

	private static final long serialVersionUID = 6419713887229898763L;
	
}
