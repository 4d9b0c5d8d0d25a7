// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): the head's orientation for a
// frame, as a 4x4 column-major head-view matrix (no head tracking here: the head looks ahead).
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
	final float[] headView = new float[16];

	HeadTransform() {
		Matrix.setIdentityM(headView, 0);
	}

	/** Writes pitch, yaw and roll, in radians, at offset. */
	public void getEulerAngles(float[] eulerAngles, int offset) {
		float pitch = (float) Math.asin(Math.max(-1f, Math.min(1f, headView[6])));
		float yaw;
		float roll;
		if (Math.abs(headView[6]) < 0.9999f) {
			yaw = (float) Math.atan2(-headView[2], headView[10]);
			roll = (float) Math.atan2(-headView[4], headView[5]);
		} else {
			yaw = 0f;
			roll = (float) Math.atan2(headView[1], headView[0]);
		}
		eulerAngles[offset] = -pitch;
		eulerAngles[offset + 1] = -yaw;
		eulerAngles[offset + 2] = -roll;
	}
}
