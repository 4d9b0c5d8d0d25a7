/*
 * Callbacks: one receives an added FileInfo, the other signals an update without data.
 */
package com.syvarix.skywing.model;

public interface ContactCacheListener {
	void onAdded(FileInfo fileInfo);
	void onUpdate();
}
