package com.cyvovia.io;

/**
 * 	生成md5 File name generator
 * 
 */
public class Md5UriFileNameGenerator implements IUriFileNameGenerator {

}
