/*
 * Robolectric tests of the Contacts start screen against the test server. They cover the licence
 * dialog, which shows until it is accepted, and automatic sign-in with stored credentials.
 * Automatic sign-in starts MainScreen on success and shows a retry toast on refusal or on an empty
 * answer.
 */
package com.selnonor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends ServerTest {

	@Test
	public void licenceIsShownUntilAcceptedAndDeclineCloses() {
		Contacts first = Robolectric.setupActivity(Contacts.class);
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals("Cloud v1.0", ((TextView) eula.findViewById(R.id.eula_title)).getText().toString());
		// Accepting stores "eula_1" in the default preferences, and that flag keeps the dialog
		// away on later launches.
		eula.findViewById(R.id.eula_dialog_ok).performClick();
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("eula_1", false));

		// Resetting the recorded dialogs means a null latest dialog proves that the second launch
		// showed none.
		ShadowDialog.reset();
		Robolectric.setupActivity(Contacts.class);
		assertEquals(null, ShadowDialog.getLatestDialog());

		// Clearing the default preferences brings the licence back, and declining it must finish
		// the activity.
		PreferenceManager.getDefaultSharedPreferences(first).edit().clear().commit();
		ActivityController<Contacts> declined = Robolectric.buildActivity(Contacts.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.eula_dialog_cancel).performClick();
		assertTrue(declined.get().isFinishing());
	}

	@Test
	public void autoSignInOpensMainScreenOrAsksToRetry() throws Exception {
		registerUser("cat@example.com", "secret");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Contacts.PREFS_NAME, Context.MODE_PRIVATE);
		// Auto sign-in needs the flag plus a stored login and password that match the user just
		// registered on the server.
		prefs.edit().putBoolean("auto_signin", true).putString("login", "cat@example.com").putString("password", "secret").commit();
		Contacts signedIn = Robolectric.setupActivity(Contacts.class);
		awaitTask();
		assertEquals(MainScreen.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signedIn.isFinishing());

		// When the server rejects the password, the screen stays open with the retry toast instead
		// of starting MainScreen.
		prefs.edit().putString("password", "stale").commit();
		Contacts refused = Robolectric.setupActivity(Contacts.class);
		awaitTask();
		assertEquals("Sorry!! Please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isFinishing());
	}

	@Test
	public void autoSignInReportsAnEmptyAnswer() throws Exception {
		// failWith(200) makes the server fail while still answering HTTP 200, so no
		// ServerException arises. The app must still treat the answer as a refusal and keep the
		// screen open.
		server.failWith(200);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Contacts.PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("auto_signin", true).putString("login", "cat@example.com").putString("password", "secret").commit();
		Contacts contacts = Robolectric.setupActivity(Contacts.class);
		awaitTask();
		assertEquals("Sorry!! Please try again later.", ShadowToast.getTextOfLatestToast());
		assertFalse(contacts.isFinishing());
	}
}
