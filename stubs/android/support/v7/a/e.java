// Stand-in for the support library's alert dialog under its shortened name; its builder hands on
// to android.support.v7.app.AlertDialog.Builder.
package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

public final class e {

	private e() {
	}

	/** What the dialog is built from: a is the context, h the message. */
	public static final class Params {
		public final Context a;
		public CharSequence h;

		Params(Context context) {
			a = context;
		}
	}

	public static class a_2 {
		public final Params a;
		private final AlertDialog.Builder builder;

		public a_2(Context context) {
			a = new Params(context);
			builder = new AlertDialog.Builder(context);
		}

		/** Title. */
		public a_2 a(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/** Message. */
		public a_2 b(CharSequence message) {
			a.h = message;
			return this;
		}

		/** Positive button. */
		public a_2 a(int textId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** Negative button. */
		public a_2 b(int textId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		/** A list of items; a click calls the listener with the item's position. */
		public a_2 a(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			builder.setAdapter(adapter, listener);
			return this;
		}

		/** Not cancelable: only its buttons close it. */
		public a_2 a() {
			builder.setCancelable(false);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog b() {
			if (a.h != null) {
				builder.setMessage(a.h);
			}
			return builder.create();
		}

		/** Creates and shows the dialog. */
		public AlertDialog c() {
			AlertDialog dialog = b();
			dialog.show();
			return dialog;
		}
	}
}
