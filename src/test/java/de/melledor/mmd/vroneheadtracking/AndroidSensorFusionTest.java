package de.melledor.mmd.vroneheadtracking;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorFusionTest {

	/** A device without a game rotation vector: orientation comes from gravity and the gyroscope. */
	@Test
	public void rotationFollowsGravityReadings() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(gravity);
		sensors.addSensor(gyro);

		final double[][] rotation = new double[1][];
		Thread unity = new Thread(new Runnable() {
			@Override
			public void run() {
				rotation[0] = AndroidSensorFusion.getRotation(context);
			}
		});
		unity.start();
		long end = System.currentTimeMillis() + 20000;
		while (unity.isAlive() && System.currentTimeMillis() < end) {
			if (!sensors.getListeners().isEmpty() && sensors.hasListener(sensors.getListeners().get(0), gyro)) {
				// the device lies with gravity along its y axis and does not turn
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 0, 9.81f, 0 }).build(), gravity);
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] { 0, 0, 0 }).build(), gyro);
			}
			Thread.sleep(2);
		}
		unity.join(1000);

		// a quarter turn about z (gravity moved from x to y), then Unity's -90 degrees about x
		assertArrayEquals(new double[] { -0.5, -0.5, -0.5, 0.5 }, rotation[0], 1e-3);
	}
}
