package com.tk.android.fbsmart;

import com.tk.android.fbsmart.provider.DatabaseOpenHelper;

import java.lang.reflect.Field;

/**
 * The app keeps one database helper per process; Robolectric gives each test a new application, so
 * the helper of the test before is closed and dropped.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void resetDatabase() throws Exception {
		Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		DatabaseOpenHelper helper = (DatabaseOpenHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		instance.set(null, null);
	}
}
