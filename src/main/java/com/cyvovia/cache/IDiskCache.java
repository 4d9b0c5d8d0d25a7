/*
 * Marker interface for disk-backed caches, extending ICache with no members.
 */
package com.cyvovia.cache;

public interface IDiskCache extends ICache {

}
