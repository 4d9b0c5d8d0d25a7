/*
 * A runnable HTTP request type holding a nested static executor class.
 */
package com.cyvovia.net.http;

public class LauHttpRequest implements Runnable {
	
	@Override
	public void run() {
		
	}
	
	static class LauHttpRequestPoolExecutor{
		
		public LauHttpRequestPoolExecutor(){
		}
	}
}
