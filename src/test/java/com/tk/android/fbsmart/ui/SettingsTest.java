/*
 * Robolectric tests of the settings screen. setUp builds SettingsActivity and takes its
 * PreferenceFragment; the helpers click() and enter() tap preference rows and fill edit dialogs as
 * a user would. The tests then read the stored SharedPreferences, the preferences' enabled states
 * and summaries, and the intents recorded by the shadow application. Each test tears the activity
 * down and runs TestSupport.reset again.
 */
package com.tk.android.fbsmart.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.TestSupport;
import com.tk.android.fbsmart.service.RefreshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.tk.android.fbsmart.TestSupport.THERMOSTAT;
import static com.tk.android.fbsmart.TestSupport.insertDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;
	private SharedPreferences prefs;
	private ActivityController<SettingsActivity> controller;
	private PreferenceFragment fragment;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The looper is idled before the fragment is looked up, so the fragment transaction has
		// run.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.settingsContent);
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		TestSupport.reset();
	}

	/** Clicks the preference's row in the settings list, as a tap does. */
	private void click(String key) {
		// Rows are matched by identity with the Preference object, because the list's adapter
		// holds the preferences themselves. An unknown key clicks nothing and fails only at a
		// later step.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// Runs whatever the click posted, such as showing a dialog or saving a checkbox, before
		// the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enter(String key, String text) {
		// The row must be clicked first, because the edit dialog and its text field exist only
		// once it opens.
		click(key);
		((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void valuesEnteredAreStoredWithTheirTypesAndSummariesAndLeavingStartsARefresh() {
		// The username field stays disabled until login with username is checked.
		assertFalse(fragment.findPreference("pref_username").isEnabled());
		assertEquals("Version: 1.0 (1)", fragment.findPreference("pref_version").getTitle().toString());
		enter("pref_ip", "10.0.0.2");
		// Each click on a checkbox row flips its stored value, so clicking it a second time turns
		// it off again.
		click("pref_usehttps");
		click("pref_loginwithusername");
		enter("pref_username", "anna");
		enter("pref_password", "secret");
		enter("pref_updateinterval", "30");
		enter("pref_warmtemperature", "22");
		click("pref_refreshonactivityresume");

		assertEquals("10.0.0.2", prefs.getString("pref_ip", null));
		assertTrue(prefs.getBoolean("pref_usehttps", false));
		assertTrue(prefs.getBoolean("pref_loginwithusername", false));
		assertEquals("secret", prefs.getString("pref_password", null));
		// Numeric fields are stored as ints, so they are read back with getInt even though they
		// were typed as text.
		assertEquals(30, prefs.getInt("pref_updateinterval", 0));
		assertEquals(22, prefs.getInt("pref_warmtemperature", 0));
		assertTrue(prefs.getBoolean("pref_refreshonactivityresume", false));
		// The username summary shows the entered value, and the interval's summary adds the
		// minutes unit.
		assertTrue(fragment.findPreference("pref_username").isEnabled());
		assertEquals("anna", fragment.findPreference("pref_username").getSummary().toString());
		assertEquals("30 " + app.getString(R.string.minutes), fragment.findPreference("pref_updateinterval").getSummary().toString());

		// Turning login with username off disables the field again and clears its summary.
		click("pref_loginwithusername");
		assertFalse(fragment.findPreference("pref_username").isEnabled());
		assertEquals("", fragment.findPreference("pref_username").getSummary().toString());

		// Leaving the screen starts RefreshService, so new settings are used straight away.
		controller.pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RefreshService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void emailWithDebugInfoHasTheSettingsAndDevicesAndWithoutOnlyTheSubject() {
		// Registers a mail activity with a mailto SENDTO filter so the email intent resolves.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("mailto");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName mailApp = new ComponentName("mail", "mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
		insertDevice(app.getContentResolver(), "A", "16", THERMOSTAT, "Kitchen", null);
		prefs.edit().putString("pref_username", "anna").putString("pref_password", "secret").commit();

		click("pref_emailus");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(app.getString(R.string.emailaddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Smart Home 1.0 (1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body reports the username and password lengths, 4 and 6, but never the password
		// itself.
		assertTrue(body.contains("Credentials length: 4 / 6"));
		assertFalse(body.contains("secret"));
		// Each device appears as one line of fields joined by " | ".
		assertTrue(body.contains("A | 16 | " + THERMOSTAT + " | 1.0 | maker | product | true | Kitchen"));

		// The overview's error dialog calls the same with its error number.
		SettingsFragment.showDebugInfoDialog(controller.get(), 7);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mail = shadowOf(app).getNextStartedActivity();
		assertEquals("Smart Home 1.0 (1) Error 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The negative button sends only the subject, which carries the error number, with no
		// body.
		assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void licensesDialogShowsTheLicenceTextAndCloses() {
		click("pref_licenses");
		// The licences dialog fragment is added under the tag "dialog".
		DialogFragment licences = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("dialog");
		Dialog dialog = licences.getDialog();
		TextView text = (TextView) dialog.findViewById(R.id.txtRawResource);
		assertTrue(text.getText().toString().startsWith("Open source libraries used by this app"));
		dialog.findViewById(R.id.btnClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void intervalEmptyNonNumericOrNotAboveZeroBecomesFifteen() {
		// Empty, zero and non-integer entries are each stored as 15.
		enter("pref_updateinterval", "");
		assertEquals(15, prefs.getInt("pref_updateinterval", 0));
		// 7 is entered between checks, so each later check sees a change back to 15 rather than an
		// unchanged value.
		enter("pref_updateinterval", "7");
		enter("pref_updateinterval", "0");
		assertEquals(15, prefs.getInt("pref_updateinterval", 0));
		enter("pref_updateinterval", "7");
		enter("pref_updateinterval", "7.5");
		assertEquals(15, prefs.getInt("pref_updateinterval", 0));
		// The same rule applies to the cold temperature: -3 is not above zero and becomes 15.
		enter("pref_coldtemperature", "-3");
		assertEquals(15, prefs.getInt("pref_coldtemperature", 0));
	}
}
