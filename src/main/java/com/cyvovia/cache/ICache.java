package com.cyvovia.cache;

/**
 * 	缓存的操作接口
 */
public interface ICache {

}
