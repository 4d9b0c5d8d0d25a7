package com.cyvovia.net.http;

/**
 * 	HTTP请求响应Response
 */
public class LauHttpResponse {
	
}
