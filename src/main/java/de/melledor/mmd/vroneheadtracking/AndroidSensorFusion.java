package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidSensorFusion implements SensorEventListener {
	
	protected final static boolean dev = false;
	
	// set the gain for sensor fusion
	protected static float gain = 0.05f;
	protected static float extrapolationTime = 0.035f;
	
	// Number of calibration samples
	protected final static int calibration_samples = 100;
	
	// Do calibration
	protected final static boolean do_calibration_at_app_start = true;
	
	// This flag reports the calibration status
	protected static boolean calibrated = true;
	
	// bias in the X','Y' and 'Z' axes
	protected static float[] gyro_offset;
	
	// latest bias-corrected gyroscope reading
	protected static float[] gyrodata;
	
	// time of the last gyroscope readout in seconds
	protected static double timestamp;
	
	// This represents rotation in quaternion mode
	protected static float[] rotation;
	
	// latest gravity sensor reading
	protected static Vector3 v_acc_gravity;
	
	// gravity direction estimated from the fused orientation
	protected static Vector3 v_estimated_gravity;
	
	// This gives the gravity direction at zero rotation
	protected static Vector3 v_zero_rotation_gravity = new Vector3(1.0, 0, 0);
	
	// this marks that initialize() has run
	protected final static AtomicBoolean initialized = new AtomicBoolean(false);
	
	// This represents the final output
	protected static Quaternion output;
	
	// This represents an intermediate output
	protected static Quaternion fused_orientation;
	
	// This represents the calibration progress
	protected static float i_calib_samples = 0;
	
	/**
	 * When true, gravity is not registered, gyro calibration is skipped and Unity_X_90 is not
	 * applied.
	 */
	protected static boolean game_rotation_available;
	
	/**
	 * A -90 degree turn about X, applied to the output only in gravity mode.
	 */
	protected static Quaternion Unity_X_90 = Quaternion.AxisAngle(Math.toRadians(-90.0),new Vector3(1.0,0,0)); 
	
	// Time when configuration current values were set
	protected static long configurationTimestamp;
	
	/****************************** SENSOR FUSION CODE *******************************/
	
	/** Function called when a new sensor readout is available */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] sensordata = event.values;

		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			if (AndroidSensorFusion.calibrated == true) {
				// Process gyro data
				for (int j = 0; j < 3; j++) {
					gyrodata[j] = (sensordata[j] - gyro_offset[j]);
				}
			} else {
				// Calibration
				for (int j = 0; j < 3; j++) {
					// While uncalibrated, raw readings are summed into gyro_offset and gyrodata
					// stays zero, so calibration samples add no rotation.
					gyro_offset[j] += sensordata[j];
					gyrodata[j] = 0;
				}
				i_calib_samples++;
			}
			// convert the current time from nano seconds to seconds
			double dT = System.nanoTime() / 1000000000.0;
			// dT is absolute time in seconds, so dT - timestamp is the time since the previous
			// gyro event. The first event only records its time, and nothing is integrated until
			// initialize sets fused_orientation.
			if (timestamp != 0f && fused_orientation != null) {
				Quaternion qGyro = Quaternion.AxisAngle((float) (dT - timestamp), gyrodata);

				fused_orientation = fused_orientation.mul(fixAxes(qGyro));
			}
			timestamp = dT;

		} else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR && game_rotation_available) {
			AndroidSensorFusion.rotation = sensordata;
		} else if (event.sensor.getType() == Sensor.TYPE_GRAVITY && !game_rotation_available) {
			AndroidSensorFusion.v_acc_gravity = new Vector3(sensordata);
		}
	}
	
	/** Dont care if it's changed */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/************************** CALIBRATION CODE ***************************/
	
	/**
	 * Blocks until gyroscope calibration is finished.
	 */
	public static void calibrateGyro() {
		for (int i = 0; i < 3; i++) {
			gyro_offset[i] = 0;
		}

		i_calib_samples = 0;
		calibrated = false;

		// wait for calibration to finish;
		while (i_calib_samples < calibration_samples) {
			SystemClock.sleep(10);
		}
		calibrated = true;

		for (int i = 0; i < 3; i++) {
			// Turns the sum into a mean: 100 samples summing to 0.5 rad/s give an offset of 0.005.
			gyro_offset[i] /= i_calib_samples;
		}
	}
	
	/************************** UTIL CODE ***************************/
	
	protected static Quaternion fixAxes(Quaternion input) {
		// Maps the axes (x, y, z) to (y, -x, z), a quarter turn about Z.
		return new Quaternion(input.y, -input.x, input.z, input.w);
	}
	
	protected static Quaternion fixAxesGravity(Quaternion input) {
		// Same remap with w negated; for a unit quaternion this is the inverse rotation of
		// fixAxes(input).
		return new Quaternion(input.y, -input.x, input.z, -input.w);
	}
	
	protected static Quaternion reFixAxesGravity(Quaternion input){
		// Exactly undoes fixAxesGravity: reFixAxesGravity(fixAxesGravity(q)) gives back q's
		// components.
		return new Quaternion(-input.y, input.x, input.z, -input.w);
	}
	
	protected static void test(boolean bad, String err) {
		if (bad) {
			Log.w("AndroidSensorFusion",err);
			throw new RuntimeException(err);
		}
	}
	
	protected static void initialize(Context context) {
		
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		Sensor ss = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		Sensor sg = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		AndroidSensorFusion sensorfusion = new AndroidSensorFusion();

		// Allocated before any listener is registered because onSensorChanged indexes both arrays
		// on the first gyro event.
		gyro_offset = new float[] { 0, 0, 0 };
		gyrodata = new float[3];
		gyrodata[0] = gyrodata[1] = gyrodata[2] = 0;

		if (sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
			sensorManager.registerListener(sensorfusion, sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
			game_rotation_available = true;
		} else {
			Sensor grav_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
			// Without a game rotation vector, gravity and gyroscope sensors are both required; a
			// missing one throws RuntimeException.
			test(grav_sensor == null, "No gravity sensor provided");
			sensorManager.registerListener(sensorfusion, grav_sensor, SensorManager.SENSOR_DELAY_FASTEST);
			game_rotation_available = false;
		}

		Sensor gyro_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		test(gyro_sensor == null, "No gyroscope provided");
		sensorManager.registerListener(sensorfusion, gyro_sensor, SensorManager.SENSOR_DELAY_FASTEST);

		if (do_calibration_at_app_start) {
			while (gyrodata == null) {
				SystemClock.sleep(10);
			}

			SystemClock.sleep(500);

			if (!game_rotation_available) {
				AndroidSensorFusion.calibrateGyro();
			}

		}
		// get sensorFusion initial orientation
		if (game_rotation_available){
			// Polls with no timeout; a sensor that never reports blocks here forever.
			while (rotation == null) {
				SystemClock.sleep(10);
			}
			fused_orientation = fixAxes(new Quaternion(rotation));
		}else{
			while (v_acc_gravity == null) {
				SystemClock.sleep(10);
			}
			fused_orientation = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_zero_rotation_gravity, v_acc_gravity));
		}
	}
	
	/*
	 * Calculates a quaternion from the gravity vector
	 */
	protected static Quaternion getRotationFromGravity() {
		// normG aliases v_acc_gravity, so normalizing it rewrites the stored reading.
		Vector3 normG = v_acc_gravity;
		normG.normalize();
		double c = Vector3.dot(AndroidSensorFusion.v_zero_rotation_gravity, normG);
		Quaternion q;
		if (c < -1 + 0.000001) {
			// special case when vectors in opposite directions:
			// there is no "ideal" rotation axis.
			// So guess one; any will do as long as it's perpendicular to
			// start.
			Vector3 tmpvec3 = Vector3.cross(new Vector3(1.0, 0, 0), normG);
			// v_zero_rotation_gravity is the X axis, so an opposite normG makes this cross product
			// vanish and Y is used instead.
			if (tmpvec3.length() < 0.000001)
				tmpvec3 = Vector3.cross(new Vector3(0, 1.0, 0), normG);
			q = Quaternion.AxisAngle(Math.PI, tmpvec3);
		} else if (c > 1 - 0.000001) {
			q = new Quaternion(0, 0, 0, 1);
		} else {
			Vector3 tmpvec3 = Vector3.cross(AndroidSensorFusion.v_zero_rotation_gravity, normG);
			tmpvec3.normalize();
			q = Quaternion.AxisAngle(Math.acos(c), tmpvec3.getValues());
		}
		q.normalize();
		return q;
	}
	
	/*********************** Getter ***********************/
	
	/**
	 * If there is no Device Rotation, this returns a quaternion with
	 * acceleration and inertia sensor sensor fusion.
	 **/
	public static double[] getRotation(Context context) {
		// The first call runs initialize under the lock, blocking all callers for at least 500 ms
		// plus the sensor waits.
		synchronized (initialized) {
			if (!initialized.get()) {
				initialize(context);
				initialized.set(true);
			}
		}
		if (game_rotation_available) {
			// Moves gain, 5 percent, of the way toward the sensor orientation per call, so the
			// output smooths and lags it.
			output = fused_orientation = Quaternion.interpolate(fused_orientation, fixAxes(new Quaternion(rotation)), gain);
		} else {
			// Predicts gravity from the fused orientation, then blends in 5 percent of the
			// correction toward measured gravity.
			v_estimated_gravity = Quaternion.rotateVector(v_zero_rotation_gravity, reFixAxesGravity(fused_orientation));
			Quaternion tmp = fixAxesGravity(Quaternion.getRotationBetweenVectors(v_estimated_gravity, v_acc_gravity));
			output = fused_orientation = Quaternion.interpolate(fused_orientation, fused_orientation.mul(tmp), gain);
		}
		if (gyrodata != null)
			output = fused_orientation.mul(fixAxes(Quaternion.AxisAngle(extrapolationTime, gyrodata)));
		if (!game_rotation_available)
			output = Unity_X_90.mul(output);
		return output.getValues();
	}
	
	public static void setFactors(float fusionFactor, float predictionFactor) {
		// Both arguments are ignored.
		Log.e("Sensor Fusion", "Development mode disabled! AndroidSensorFusion.setFactors will have no effect!");
	}
}
