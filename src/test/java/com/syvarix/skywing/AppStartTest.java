package com.syvarix.skywing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvarix.framework.core.QApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startBringsUpTheApplicationAndAScreen() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), SkyWingApplication.getInstance2());
		assertSame(SkyWingApplication.getInstance2(), QApplication.getInstance());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.umeng.fb.FeedbackStandInActivity.class);
		assertTrue(new AppStart().launch(intent, 200) instanceof com.umeng.fb.FeedbackStandInActivity);
	}
}
