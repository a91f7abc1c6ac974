// Stand-in for the support library's fragment manager under its shortened name; hands on to the
// activity's android.support.v4.app.FragmentManager.
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public final class n {

	private final FragmentActivity activity;

	public n(FragmentActivity activity) {
		this.activity = activity;
	}

	/** Begins a transaction. */
	public u a() {
		return new u(b().beginTransaction());
	}

	/** The fragment added with this tag, or null. */
	public j a(String tag) {
		Fragment fragment = b().findFragmentByTag(tag);
		return fragment instanceof j ? (j) fragment : null;
	}

	FragmentManager b() {
		return activity.getSupportFragmentManager();
	}

	/** The activity that holds the fragments. */
	public FragmentActivity c() {
		return activity;
	}
}
