package com.cyvovia.io;

/**
 * 	生成Uri file name generator
 * 
 */
public interface IUriFileNameGenerator {

}
