// Stand-in for the support library's fragment transaction under its shortened name; hands on to
// android.support.v4.app.FragmentTransaction.
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class u {

	private final FragmentTransaction transaction;

	u(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Removes the fragment. */
	public u a(j fragment) {
		transaction.remove((Fragment) fragment);
		return this;
	}

	/** Adds the transaction to the back stack. */
	public u a() {
		transaction.addToBackStack(null);
		return this;
	}

	/** Commits the transaction. */
	public int b() {
		return transaction.commit();
	}
}
