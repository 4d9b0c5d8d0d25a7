// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): one eye of a stereo frame.
package com.google.vrtoolkit.cardboard;

public class Eye {
	static final int LEFT = 1;
	static final int RIGHT = 2;

	final int type;

	Eye(int type) {
		this.type = type;
	}
}
