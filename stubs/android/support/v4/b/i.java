// Stand-in for the support library's dialog fragment under its shortened name; hands on to
// android.support.v4.app.DialogFragment.
package android.support.v4.b;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public abstract class i extends DialogFragment implements j {

	/** The arguments, once created. */
	protected Bundle r;

	/** Sets the arguments. */
	public void e(Bundle args) {
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getArguments();
	}

	/** Creates the dialog this fragment shows. */
	public abstract Dialog b();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return b();
	}

	public FragmentActivity f() {
		return getActivity();
	}

	public Resources g() {
		return getResources();
	}

	/** Dismisses the dialog. */
	public void a(boolean allowStateLoss) {
		if (allowStateLoss) {
			dismissAllowingStateLoss();
		} else {
			dismiss();
		}
	}

	/** Shows the dialog, added with the given tag. */
	public void a(n manager, String tag) {
		show(manager.b(), tag);
	}
}
