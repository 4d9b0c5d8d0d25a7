/*
 * Serializable bean whose five fields match the columns of SQLite's sqlite_master table: type,
 * name, tbl_name, rootpage and sql.
 */
package com.syvarix.framework.orm;

import java.io.Serializable;

public class TADBMasterEntity implements Serializable {
	private static final long serialVersionUID = 4511697615195446516L;
	/**
	 * Field names keep the column spelling, including the underscore in tbl_name, and the getters
	 * and setters follow it.
	 */
	private String type;
	private String name;
	private String tbl_name;
	private int rootpage;
	private String sql;

	public String getName() {
		return name;
	}

	public int getRootpage() {
		return rootpage;
	}

	public String getSql() {
		return sql;
	}

	public String getTbl_name() {
		return tbl_name;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRootpage(int rootpage) {
		this.rootpage = rootpage;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setTbl_name(String tbl_name) {
		this.tbl_name = tbl_name;
	}

	public void setType(String type) {
		this.type = type;
	}

}
