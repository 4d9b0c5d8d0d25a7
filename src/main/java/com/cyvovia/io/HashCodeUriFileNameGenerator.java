package com.cyvovia.io;

/**
 * 	生成HashCode File name generator
 */
public class HashCodeUriFileNameGenerator implements IUriFileNameGenerator {

}
