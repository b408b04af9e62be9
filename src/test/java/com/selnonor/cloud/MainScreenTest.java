/*
 * Robolectric tests of MainScreen and the Settings screen it opens. They cover the first-time help
 * dialog, saving auto sign-in, the privacy policy and about views, and creating an account or
 * signing out through Settings' result. They also cover the backup of contacts read from a
 * provider registered for the test. Settings' result Intent is handed back to MainScreen, so
 * onActivityResult runs as it would on a device.
 */
package com.selnonor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTest {
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(MainScreen.PREFS_NAME, Context.MODE_PRIVATE);
		// Registers the test provider under the contacts authority, so that readContacts' query
		// reaches the rows added by addData.
		Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
	}

	private static Dialog shownHelp() {
		// Resetting first makes a null return mean that this launch showed no help dialog.
		ShadowDialog.reset();
		Robolectric.setupActivity(MainScreen.class);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void helpShowsUntilTickedAway() {
		Dialog help = shownHelp();
		assertEquals(app.getString(R.string.firsttimer), ((TextView) help.findViewById(R.id.first_timer_text)).getText().toString());
		// OK without the checkbox dismisses the help only for now, and the next launch shows it
		// again.
		help.findViewById(R.id.first_timer_dialog_ok).performClick();
		help = shownHelp();
		// Ticking the checkbox before OK stops the help on every later launch.
		help.findViewById(R.id.first_timer_checkbox).performClick();
		help.findViewById(R.id.first_timer_dialog_ok).performClick();
		assertFalse(help.isShowing());
		assertNull(shownHelp());
	}

	private static Intent openSettings(MainScreen main) {
		// The menu callbacks are called directly on a RoboMenu. Its single item must be titled
		// Settings, and selecting it starts the Settings screen.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		main.onOptionsItemSelected(menu.getItem(0));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void settingsSaveAutoSignInAndShowPolicyAndAbout() {
		Settings settings = Robolectric.buildActivity(Settings.class, openSettings(Robolectric.setupActivity(MainScreen.class))).setup().get();
		View row = settings.findViewById(R.id.settings_auto_signin);
		long now = SystemClock.uptimeMillis();
		// The auto sign-in row gets a touch down and, 20 ms later, a touch up at (2, 2). The main
		// looper is then idled so that work posted by the touch finishes before the checkbox is
		// read.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) settings.findViewById(R.id.auto_signin_checkbox)).isChecked());

		settings.findViewById(R.id.settings_privacyPolicy).performClick();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The privacy policy opens through an ACTION_VIEW Intent with the policy page as its data.
		assertEquals("http://cloud-backup.example/privacypolicy.htm", browser.getDataString());

		settings.findViewById(R.id.settings_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.about), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
		about.findViewById(R.id.about_Cancel).performClick();
		assertFalse(about.isShowing());

		// Back finishes Settings, and the auto sign-in choice is then found in MainScreen's
		// preferences file.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		assertTrue(prefs.getBoolean("auto_signin", false));
	}

	private static Intent answerFromSettings(MainScreen main, int row) {
		// Opens Settings from main and presses the given row. It hands Settings' result to main
		// and returns the Intent main starts in answer, or null.
		Intent open = openSettings(main);
		Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
		settings.findViewById(row).performClick();
		shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void createAccountAndSignOutFromSettings() throws Exception {
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		// A cancelled Settings screen returns no data, so MainScreen starts nothing.
		shadowOf(main).receiveResult(openSettings(main), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Create account sends MainScreen to Register, and registering a new address there leads
		// on to MainScreen.
		Register register = Robolectric.buildActivity(Register.class, answerFromSettings(main, R.id.settings_create_account)).setup().get();
		register.n_un.setText("eve@example.com");
		register.n_pw.setText("secret");
		register.r_n_pw.setText("secret");
		register.register_button.performClick();
		awaitTask();
		assertEquals(MainScreen.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		// The flag is set first so the test can show that sign-out clears it.
		prefs.edit().putBoolean("auto_signin", true).commit();
		Login login = Robolectric.buildActivity(Login.class, answerFromSettings(main, R.id.settings_sign_out)).setup().get();
		// Signing out finishes MainScreen and stores auto_signin as false.
		assertTrue(main.isFinishing());
		assertFalse(prefs.getBoolean("auto_signin", true));
		// Nothing is typed before sign-in is pressed, yet it reaches MainScreen, so Login starts
		// with usable credentials in its fields.
		login.login_button.performClick();
		awaitTask();
		assertEquals(MainScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupSendsEveryContactWithItsNumbersAndMails() throws Exception {
		registerUser("dan@example.com", "secret");
		prefs.edit().putString("login", "dan@example.com").commit();
		// Rows are added out of id order. readContacts' sort puts Ann (id 1, one phone, one
		// e-mail) before Bo (id 2), giving two contacts.
		ContactsStoreProvider.addData(app, 2, "Bo", Phone.CONTENT_ITEM_TYPE, "555-0111", "1");
		ContactsStoreProvider.addData(app, 1, "Ann", Phone.CONTENT_ITEM_TYPE, "555-0100", "2");
		ContactsStoreProvider.addData(app, 1, "Ann", Email.CONTENT_ITEM_TYPE, "ann@example.com", "1");
		Robolectric.setupActivity(MainScreen.class).findViewById(R.id.backup).performClick();
		awaitTask();
		assertEquals("Contacts backed up successfully.", ShadowToast.getTextOfLatestToast());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The maximum and the progress both equal the contact count, because one progress message
		// is sent per contact.
		assertEquals(2, progress.getMax());
		assertEquals(2, progress.getProgress());

		JSONArray sent = new JSONArray(server.getBackup("dan@example.com"));
		assertEquals(2, sent.length());
		JSONObject ann = sent.getJSONObject(0);
		assertEquals("Ann", ann.getString("name"));
		assertEquals("555-0100", ann.getJSONArray("numbers").getJSONObject(0).getString("number"));
		// The type "2" is DATA2 of Ann's phone row, sent as a string.
		assertEquals("2", ann.getJSONArray("numbers").getJSONObject(0).getString("type"));
		assertEquals("ann@example.com", ann.getJSONArray("emails").getString(0));
		assertEquals("Bo", sent.getJSONObject(1).getString("name"));
	}

	@Test
	public void backupFailsForUnknownUserAndWithoutNetwork() throws Exception {
		// A login the server does not know gets an answer other than "1", hence the failure toast.
		prefs.edit().putString("login", "nobody@example.com").commit();
		MainScreen main = Robolectric.setupActivity(MainScreen.class);
		main.findViewById(R.id.backup).performClick();
		awaitTask();
		assertEquals("Backup failed, Please try again later.", ShadowToast.getTextOfLatestToast());

		// Without an active network the Wi-Fi error dialog appears and no backup task starts.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.backup).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.wifierror_dialog_text) != null);
	}
}
