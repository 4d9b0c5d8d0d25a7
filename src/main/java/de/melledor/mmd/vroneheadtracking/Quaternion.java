/*
 * Represents a rotation as four doubles: the vector part x, y, z and the scalar w. Values are
 * built from components, a copied quaternion, an array, or an axis and angle. Static helpers find
 * the shortest rotation between two vectors, interpolate between two quaternions, and rotate a
 * vector by q·v·q*, all through mul. Most operations return new instances; normalize, set and
 * setEulerAnglesRad change this one in place.
 */
package de.melledor.mmd.vroneheadtracking;

public class Quaternion {
	
	Quaternion(){
	}
	
	Quaternion(double x, double y, double z, double w){
		set(x,y,z,w);
	}
	
	Quaternion(Quaternion quat){
		set(quat.x, quat.y, quat.z, quat.w);
	}
	
    /**
     * A three-element array is read as the vector part of a unit quaternion, and w is rebuilt as
     * sqrt(1 - x² - y² - z²), clamped at 0 so rounding cannot give NaN; (0.6, 0, 0) gives w = 0.8.
     * Otherwise the first four elements are used as given.
     */
    Quaternion(float[] rotation) {
		if (rotation.length == 3) {
			set(rotation[0], rotation[1], rotation[2],
					Math.sqrt(Math.max(1 - rotation[0] * rotation[0] - rotation[1]
							* rotation[1] - rotation[2] * rotation[2], 0)));
		} else {
			set(rotation[0], rotation[1], rotation[2], rotation[3]);
		}
    }
	
	/**
	 * This uses the half-angle form, so the result has unit length only when the axis does; axis
	 * (0,0,1) with rad = π gives about (0, 0, 1, 0).
	 */
	static Quaternion AxisAngle(double rad, Vector3 axis) {
		double rsin = Math.sin(rad/2);
		return new Quaternion(axis.x*rsin, axis.y*rsin, axis.z*rsin, Math.cos(rad/2));
	}
	
	static Quaternion AxisAngle(double rad, double[] axis) {
		double rsin = Math.sin(rad/2);
		return new Quaternion(axis[0] * rsin, axis[1] * rsin, axis[2] * rsin, Math.cos(rad/2));
	}
	
	/**
	 * Array elements past index 2 are ignored.
	 */
	static Quaternion AxisAngle(double rad, float[] axis) {
		return AxisAngle(rad, new double[] { axis[0], axis[1], axis[2] });
	}
	
	protected static Quaternion getRotationBetweenVectors(Vector3 start, Vector3 dest){
		start.normalize();
		dest.normalize();
		
		double c = Vector3.dot(start,dest);
		
		Quaternion q;
		
		if ( c < -1 + 0.000001 ){
			// special case when vectors in opposite directions:
			// there is no "ideal" rotation axis
			// So guess one; any will do as long as it's perpendicular to start
			Vector3 tmpvec3 = Vector3.cross(new Vector3(1.0, 0, 0), start);
			// When start lies along x, the cross with x is near zero, so y is crossed instead.
			if (tmpvec3.length() < 0.000001)
				tmpvec3 = Vector3.cross(new Vector3(0, 1.0, 0), start);
			q = Quaternion.AxisAngle(Math.PI, tmpvec3);
		}else if(c > 1 - 0.000001){
			// Nearly equal directions give the identity rotation.
			q = new Quaternion(0,0,0,1);
		}else{
			// For start (1,0,0) and dest (0,1,0), c = 0, the axis is (0,0,1) and the angle is π/2,
			// giving about (0, 0, 0.707, 0.707).
			Vector3 tmpvec3 = Vector3.cross(start,dest);
			tmpvec3.normalize();
			q = Quaternion.AxisAngle(Math.acos(c), tmpvec3.getValues());
		}
		q.normalize();
		return q;
	}
	
	static public Quaternion interpolate(Quaternion q1, Quaternion q2, float t) {
		double rCos = q1.x * q2.x + q1.y * q2.y + q1.z * q2.z + q1.w * q2.w;
		// Within 0.01 of ±1, sin(theta) is near zero, so plain linear weights replace the
		// spherical ones to avoid dividing by it.
		boolean nearlyParallel = 1 - Math.abs(rCos) < 0.01;
		double alphaA, alphaB;
		if (nearlyParallel) {
			alphaA = 1 - t;
			alphaB = t;
		} else {

			double theta = Math.acos(Math.abs(rCos));

			double rSin = Math.sin(theta);

			alphaA = Math.sin((1 - t) * theta) / rSin;
			alphaB = Math.sin(t * theta) / rSin;

		}
		// q and -q are the same rotation, so flipping q1's weight on a negative dot product makes
		// the blend take the shorter arc.
		if (rCos < 0) {
			alphaA = -alphaA;
		}
		return new Quaternion(q1.x * alphaA + q2.x * alphaB, q1.y * alphaA + q2.y * alphaB, q1.z * alphaA + q2.z
				* alphaB, alphaA * q1.w + alphaB * q2.w);
	}
	
	/**
	 * The vector is embedded with w = 0; the conjugate acts as the inverse only when q is unit
	 * length.
	 */
	public static Vector3 rotateVector(Vector3 vec, Quaternion q){
		Quaternion vq = new Quaternion(vec.x,vec.y,vec.z,0);
		Quaternion newq = q.conjugate();
		Quaternion resvq = q.mul(vq).mul(newq);
		return new Vector3(resvq.x, resvq.y, resvq.z);
	}
	
	/** Returns the angles around the X, Y, and Z axes in RAD */
	Vector3 ToPitchRollYaw() {
		double pitch = Math.atan2(2.0 * (w * x + y * z), 1.0 - 2.0 * (x * x + y * y));
		// asin needs an argument in [-1, 1]; a non-unit quaternion can push it outside and give
		// NaN.
		double roll = Math.asin(2.0 * (w * y - z * x));
		double yaw = Math.atan2(2.0 * (w * z + x * y), 1.0 - 2.0 * (y * y + z * z));

		return new Vector3(pitch, roll, yaw);
	}

	/** Returns the roll, pitch and yaw angles around the X, Y, and Z axes in RAD */
	Vector3 ToRPY(){
		// Same three formulas and order as ToPitchRollYaw.
		return new Vector3(Math.atan2(2.0 * (w*x + y*z), 1.0 - 2.0 * (x*x + y*y)),
		Math.asin(2.0 * (w*y - z*x)),
		Math.atan2(2.0 * (w*z + x*y), 1.0 - 2.0 * (y*y + z*z)));
	}
	
	public Quaternion conjugate(){
		Quaternion quat = new Quaternion();
		quat.x = -x;
		quat.y = -y;
		quat.z = -z;
		quat.w = w;
		return quat;
	}
	
	/*********************** Getter ***********************/
	
	/** return the values of this quaternion */
	public double[] getValues() {
		return new double[] { x, y, z, w };
	}
	
	/*********************** Other Methods  ***********************/
	
	/** multiply with a Quaternion */
	public Quaternion mul(Quaternion Q) {
		Quaternion prod = new Quaternion();
		// Hamilton product this·Q, which is order-dependent: this = (1,0,0,0) times Q = (0,1,0,0)
		// gives z = 1, while the reverse gives z = -1.
		prod.x = w * Q.x + x * Q.w + y * Q.z - z * Q.y;
		prod.y = w * Q.y + y * Q.w + z * Q.x - x * Q.z;
		prod.z = w * Q.z + z * Q.w + x * Q.y - y * Q.x;
		prod.w = w * Q.w - x * Q.x - y * Q.y - z * Q.z;

		return prod;
	}
	
	/** normalize the quaternion */
	public void normalize() {
		// An all-zero quaternion makes n zero and every component NaN.
		double n = Math.sqrt(w * w + x * x + y * y + z * z);
		w /= n;
		x /= n;
		y /= n;
		z /= n;
	}
	
	/*********************** Setter ***********************/
	
	/** set the quaternion components */
	void set(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** sets the quaternion to an euler rotation in RAD */
	public Quaternion setEulerAnglesRad(float roll, float pitch, float yaw) {
		float fHalfYaw = yaw * 0.5f;
		float fCosYaw = (float) Math.cos(fHalfYaw);
		float fSinYaw = (float) Math.sin(fHalfYaw);
		float fHalfPitch = pitch * 0.5f;
		float fCosPitch = (float) Math.cos(fHalfPitch);
		float fSinPitch = (float) Math.sin(fHalfPitch);
		float fHalfRoll = roll * 0.5f;
		float fCosRoll = (float) Math.cos(fHalfRoll);
		float fSinRoll = (float) Math.sin(fHalfRoll);
		float m1 = fCosRoll * fSinPitch;
		float m2 = fSinRoll * fCosPitch;
		float m3 = fCosPitch * fCosRoll;
		float m4 = fSinPitch * fSinRoll;
		x = m1 * fCosYaw + m2 * fSinYaw;
		y = m2 * fCosYaw - m1 * fSinYaw;
		z = m3 * fSinYaw - m4 * fCosYaw;
		// The float results overwrite all four fields, and this is returned for chaining.
		w = m3 * fCosYaw + m4 * fSinYaw;

		return this;
	}
	
	/*********************** CONVERSIONS ***********************/
	

	@Override
	public String toString() {
		return String.format("%f %f %f %f", x, y, z, w);
	}
	
	/**
	 * The no-argument constructor leaves all four at zero, which is not a rotation until set.
	 */
	protected double x,y,z,w;
}
