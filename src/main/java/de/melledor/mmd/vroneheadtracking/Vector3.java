package de.melledor.mmd.vroneheadtracking;

public class Vector3 {
	
	double x;
	double y;
	double z;
	
	Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** takes the first three values of a sensor reading */
	Vector3(float[] values) {
		this(values[0], values[1], values[2]);
	}
	
	static double dot(Vector3 a, Vector3 b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}
	
	static Vector3 cross(Vector3 a, Vector3 b) {
		return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}
	
	double length() {
		return Math.sqrt(dot(this, this));
	}
	
	/** scales this vector to length 1 in place */
	void normalize() {
		double n = length();
		x /= n;
		y /= n;
		z /= n;
	}
	
	double[] getValues() {
		return new double[] { x, y, z };
	}
}
