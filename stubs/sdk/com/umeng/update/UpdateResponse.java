// Stand-in for the Umeng update SDK (com.umeng.update): a newer version's details. The stand-in
// never reports a newer version, so none is ever made.
package com.umeng.update;

public class UpdateResponse {
	private UpdateResponse() {
	}
}
