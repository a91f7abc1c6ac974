// Stand-in for the support library's AppCompat activity under its shortened name; hands on to
// android.support.v7.app.AppCompatActivity.
package android.support.v7.a;

import android.support.v4.b.n;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class f extends AppCompatActivity {

	/** Sets the toolbar as this activity's action bar. */
	public void a(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	/** The support fragment manager of this activity. */
	public n d() {
		return new n(this);
	}
}
