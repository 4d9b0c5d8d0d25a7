package com.syvarix.skywing.util;

/**
 * How a file category query is ordered.
 */
public class FileSortHelper {
	public enum SortMethod {
		size
	}
}
