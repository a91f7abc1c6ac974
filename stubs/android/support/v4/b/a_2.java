// Stand-in for the support library's activity compatibility helper under its shortened name;
// hands on to android.support.v4.app.ActivityCompat.
package android.support.v4.b;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public final class a_2 {

	/** The request code whose result the activity's onRequestPermissionsResult receives. */
	public static final int REQUEST_CODE = 13;

	private a_2() {
	}

	/** Whether to show the user why the permission is needed. */
	public static boolean a(Activity activity, String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/** Asks the user for the permissions. */
	public static void a(Activity activity, String[] permissions) {
		ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
	}
}
