package com.syvarix.skywing.model;

/**
 * The number of the user's orders in one status (1 awaiting payment, 2 awaiting delivery).
 */
public class OrderNum {

	private int status;
	private int count;

	public int getCount() {
		return count;
	}

	public int getStatus() {
		return status;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
