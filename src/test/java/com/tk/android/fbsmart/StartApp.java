package com.tk.android.fbsmart;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.tk.android.fbsmart.service.RefreshService;
import com.tk.android.fbsmart.ui.OverviewActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import router.RouterStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the router stand-in, enters its address and password as a user does in Settings, starts
 * the app as the launcher does, taps refresh, lets the refresh service run and writes a screenshot
 * of the overview with the router's devices to target/overview.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		RouterStandIn router = new RouterStandIn("secret");
		router.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_ip", router.getAddress())
					.putString("pref_password", "secret").commit();
			Activity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
			shadowOf(activity).clickMenuItem(R.id.action_refresh);
			Robolectric.buildIntentService(RefreshService.class, shadowOf(app).getNextStartedService()).create()
					.handleIntent();
			shadowOf(activity.getMainLooper()).idle();
			screenshot(activity, new File("target/overview.png"));
		} finally {
			router.stop();
		}
	}

	static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
