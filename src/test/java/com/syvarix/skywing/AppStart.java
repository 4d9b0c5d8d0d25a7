package com.syvarix.skywing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.server.StandInServer;
import com.syvarix.skywing.wxapi.WeChatApi;

/**
 * The start: brings the app up on Robolectric as a user does. It starts the stand-in server (on a free port of
 * this machine, with the app's server settings pointed at it), launches the
 * launcher activity from its launcher intent (or the screen named by -Dscreen=<class> with -Dextras=k=v;k=v),
 * runs the main looper, follows the screens and services the app starts, prints the screen showing with its
 * texts and writes a PNG of it to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Every screen opened, in order; the last one still running is the one showing. */
	final List<Activity> opened = new ArrayList<>();
	/** The services created so far: a service is created once, then each start reaches it as a command. */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	int startId;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(0);
		BaseApi.setBaseUrl("http://127.0.0.1:" + server.port());
		WeChatApi.setBaseUrl("http://127.0.0.1:" + server.port());
		try {
			Activity shown = launch(launchIntent(), Long.getLong("seconds", 4) * 1000);
			report(shown);
		} finally {
			server.stop();
		}
	}

	Intent launchIntent() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "");
		if (screen.isEmpty()) {
			return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		Intent intent = new Intent(app, Class.forName(screen.startsWith("com.") ? screen : "com.syvarix.skywing." + screen));
		for (String pair : System.getProperty("extras", "").split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return intent;
	}

	/** Launches the intent's screen and follows what it opens until nothing new happens for the given time. */
	Activity launch(Intent intent, long quietMillis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity top = start(intent);
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = nextStarted(top);
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name)) {
					Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
					services.put(name, Robolectric.buildService(cls, service).create());
					System.out.println("started service " + name);
				}
				services.get(name).withIntent(service).startCommand(0, ++startId);
				quietSince = System.currentTimeMillis();
			}
			if (next != null && next.getComponent() != null) {
				top = start(next);
				quietSince = System.currentTimeMillis();
			}
		}
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (!opened.get(i).isFinishing()) {
				return opened.get(i);
			}
		}
		return top;
	}

	Intent nextStarted(Activity top) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		for (int i = opened.size() - 1; next == null && i >= 0; i--) {
			next = shadowOf(opened.get(i)).getNextStartedActivity();
		}
		return next;
	}

	Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		System.out.println("opened " + cls.getName());
		opened.add(controller.get());
		return controller.get();
	}

	void report(Activity shown) throws Exception {
		View root = shown.getWindow().getDecorView();
		System.out.println("showing " + shown.getClass().getName());
		List<String> texts = new ArrayList<>();
		texts(root, texts);
		for (String text : texts) {
			System.out.println("  text: " + text);
		}
		int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir"), "target/start");
		dir.mkdirs();
		File png = new File(dir, shown.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture " + png);
	}

	static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
