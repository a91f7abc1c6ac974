// Stand-in for the support library's context compatibility helper under its shortened name;
// hands on to android.support.v4.content.ContextCompat.
package android.support.v4.c;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class a_2 {

	private a_2() {
	}

	/** PERMISSION_GRANTED or PERMISSION_DENIED. */
	public static int a(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
