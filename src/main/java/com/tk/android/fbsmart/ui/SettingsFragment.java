/*
 * Shows the app's preference screen from R.xml.preferences and keeps its derived texts current.
 * onCreate loads the screen, registers the fragment as a listener on the default shared
 * preferences and looks up the preferences it edits; updatePreferenceSummaries then runs on every
 * resume and on every preference change. Leaving the screen starts RefreshService. The static
 * showDebugInfoDialog entry points ask whether to include debug information and then compose a
 * support email through sendSupportEmail, while LicenseDialog displays the license text from a raw
 * resource.
 */
package com.tk.android.fbsmart.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.a.e;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.service.RefreshService;

import java.io.InputStream;

public final class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	
	
	/**
	 * These are looked up by key in onCreate. updatePreferenceSummaries uses them without null
	 * checks, so each key must exist in R.xml.preferences, because findPreference returns null for
	 * a missing key.
	 */
	private EditTextPreference username;
	private EditTextPreference password;
	private EditTextPreference updateInterval;
	private Preference licenses;
	private CheckBoxPreference loginWithUsername;
	private SharedPreferences preferences;
	private Preference emailUs;
	private Preference version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Get the preferences and register an OnSharedPreferenceChangeListener
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The listener covers the whole default preference file, so a change to any key, not only
		// to keys on this screen, refreshes the summaries.
		preferences.registerOnSharedPreferenceChangeListener(this);
		loginWithUsername = (CheckBoxPreference) findPreference("pref_loginwithusername");
		username = (EditTextPreference) findPreference("pref_username");
		password = (EditTextPreference) findPreference("pref_password");
		updateInterval = (EditTextPreference) findPreference("pref_updateinterval");
		
		emailUs = findPreference("pref_emailus");
		licenses = findPreference("pref_licenses");
		version = findPreference("pref_version");

	}

	@Override
	public void onResume() {
		super.onResume();
		updatePreferenceSummaries();
	}

	// Update the summaries whenever a value changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updatePreferenceSummaries();
	}

	// Called when preference values change and when the fragment is resumed
	private void updatePreferenceSummaries() {
		// getActivity returns null when the fragment is detached, and everything below needs it,
		// so the whole update is skipped in that case.
		if (getActivity() != null) {

			// The username is editable and summarized only while login with username is checked;
			// otherwise it is disabled and its summary is cleared.
			if (loginWithUsername.isChecked()) {
				username.setEnabled(true);
				username.setSummary(preferences.getString("pref_username", ""));
			} else {
				username.setEnabled(false);
				username.setSummary("");
			}

			// The interval is read as an int with default -1, so an unset interval shows as '-1'
			// followed by the minutes string.
			updateInterval.setSummary(preferences.getInt("pref_updateinterval", -1) + " " + this.getString(R.string.minutes));

			PackageInfo pInfo = null;
			try {
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			final String versionName = pInfo.versionName;
			final int versionCode = pInfo.versionCode;
			version.setTitle("Version: " + versionName + " (" + versionCode + ")");
			

			// The click listeners are reassigned on each update and replace the previous ones. The
			// email entry passes no error code, which means 0.
			emailUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDebugInfoDialog(getActivity());
					return true;
				}
			});
			
			licenses.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Any fragment already tagged 'dialog' is removed first, so repeated clicks do
					// not stack dialogs. Adding the transaction to the back stack lets Back undo
					// it and close the dialog.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
				    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				    if (prev != null) ft.remove(prev);
				    ft.addToBackStack(null);
				    DialogFragment newFragment = new LicenseDialog();
				    newFragment.show(ft, "dialog");
					return true;
				}
			});
			
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// RefreshService starts each time the fragment stops, so the service runs with the values
		// saved on this screen.
		RefreshService.start(getActivity());
	}
	/**
	 * An error code of 0 means no error number is added to the subject.
	 */
	public static void showDebugInfoDialog(final Activity activity) {
		showDebugInfoDialog(activity, 0);
	}
	
	public static void showDebugInfoDialog(final Activity activity, final int errorCode) {
		

		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes sends the email with the debug body and No sends it without; any other
				// button value does nothing.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sendSupportEmail(activity, errorCode, true);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					sendSupportEmail(activity, errorCode, false);
					break;
				}
			}
		};

		// The yes and no labels are both paired with dialogClickListener above, which tells the
		// two answers apart by the button value.
		e.a_2 builder = new e.a_2(activity);
		builder.a.h = builder.a.a.getText(R.string.dialog_includedebuginfo);
		builder.a(android.R.string.yes, dialogClickListener).b(android.R.string.no, dialogClickListener).c();

	}

	// Opens an email app; the debug info is only put into the body when requested
	private static void sendSupportEmail(Activity activity, int errorCode, boolean includeDebugInfo) {
		PackageInfo pInfo = null;
		try {
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = pInfo.versionName;
		int versionCode = pInfo.versionCode;
		String emailAddress = activity.getString(R.string.emailaddress);
		// The placeholders in the subject string are replaced with the installed version name and
		// code, and a non-zero errorCode appends text such as ' Error 5'.
		String subject = activity.getString(R.string.subjectline).replace("[VERSIONNAME]", versionName).replace("[VERSIONCODE]", String.valueOf(versionCode));
		if (errorCode != 0) {
			subject += " Error " + errorCode;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Only the lengths of the stored username and password are reported, so a password 'abc'
		// appears as 3. The service log and one line per device follow. The body is built even
		// when includeDebugInfo is false.
		String body = "\n-----------\nIP: " + preferences.getString("pref_ip", "none")+
				"\nWith username: "+preferences.getBoolean("pref_loginwithusername", false) +
				"\nUse HTTPS: "+preferences.getBoolean("pref_usehttps", true) +
				"\nCredentials length: "+preferences.getString("pref_username", "").length() +
				" / "+preferences.getString("pref_password", "").length() +
				"\nUpdate interval: "+preferences.getInt("pref_updateinterval", -1) +
				"\n\n-----------\n" + RefreshService.log +
				"\n-----------\nDevices:\n";
		
		// Read our database and add it to the body
		DeviceQueryBuilder qb = new DeviceQueryBuilder();
		DeviceCursor cursor = qb.queryDevices(activity.getContentResolver());
		// Each device becomes one pipe-separated line. fwversion, manufacturer and productname
		// must be non-null or a NullPointerException stops the email, while null state, lock and
		// mode print as empty strings.
		while (cursor.moveToNext()) {
			String fwVersion = cursor.getStringByName("fwversion");
			if (fwVersion == null) {
				throw new NullPointerException("The value of 'fwversion' in the database was null, which is not allowed according to the model definition");
			}
			String manufacturer = cursor.getStringByName("manufacturer");
			if (manufacturer == null) {
				throw new NullPointerException("The value of 'manufacturer' in the database was null, which is not allowed according to the model definition");
			}
			String productName = cursor.getStringByName("productname");
			if (productName == null) {
				throw new NullPointerException("The value of 'productname' in the database was null, which is not allowed according to the model definition");
			}
			body +=
					cursor.getIdentifier() + " | " +
					cursor.getFbId() + " | " +
					cursor.getFunctionBitmask() + " | " +
					fwVersion + " | " +
					manufacturer + " | " +
					productName + " | " +
					cursor.isPresent() + " | " +
					cursor.getName() + " | " +
					(cursor.getIntegerByName("state") != null ? cursor.getIntegerByName("state") : "") + " | " +
					(cursor.getIntegerByName("lock") != null ? cursor.getIntegerByName("lock") : "")  + " | " +
					(cursor.getStringByName("mode") != null ? cursor.getStringByName("mode") : "")  + "\n";
		}
		cursor.close();
		body += "\n\n-----------\nBitte schreiben Sie unter dieser Zeile: / Please write below:\n";
		
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Without debug info the email carries only the recipient and the subject.
		if (includeDebugInfo) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		// If no app handles mailto, nothing is started and the user sees no message.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}

	public static final class LicenseDialog extends DialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The dialog has no title bar and uses the Holo light dialog theme.
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.license_dialog, container, false);
			final TextView txtRawResource = (TextView) view.findViewById(R.id.txtRawResource);
			Button btnClose = (Button) view.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			try {
				InputStream ins = getResources().openRawResource(R.raw.licenses);
				// The buffer is sized from available() and filled with one read, and the bytes are
				// decoded with the platform default charset. Any failure is only printed, which
				// leaves the text view empty.
				byte[] buffer = new byte[ins.available()];
				ins.read(buffer);
				ins.close();
				String text = new String(buffer);
				txtRawResource.setText(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}
}
