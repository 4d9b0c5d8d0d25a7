// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): the head's orientation for a
// frame (no head tracking here: the head looks straight ahead).
package com.google.vrtoolkit.cardboard;

public class HeadTransform {

	/** Writes pitch, yaw and roll, in radians, at offset: all 0 for a head looking ahead. */
	public void getEulerAngles(float[] eulerAngles, int offset) {
		eulerAngles[offset] = 0f;
		eulerAngles[offset + 1] = 0f;
		eulerAngles[offset + 2] = 0f;
	}
}
