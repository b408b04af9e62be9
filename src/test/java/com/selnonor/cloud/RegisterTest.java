/*
 * Robolectric tests of the Register screen against the test server. They cover the address
 * prefilled from a device account, a successful sign-up leading to MainScreen, and a refused
 * duplicate. They also cover the alerts for an empty answer and for an HTTP error, and the input
 * checks made before any request.
 */
package com.selnonor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTest {

	@Test
	public void newUserReachesMainScreenAndTakenNameIsRefused() throws Exception {
		// An account named by an e-mail address on the device lets Register prefill its address
		// field.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.com", "com.google"));
		Contacts contacts = Robolectric.setupActivity(Contacts.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.eula_dialog_ok).performClick();
		contacts.findViewById(R.id.btn_getCloud).performClick();
		Intent open = shadowOf(contacts).getNextStartedActivity();

		Register register = Robolectric.buildActivity(Register.class, open).setup().get();
		assertEquals("ann@example.com", register.n_un.getText().toString());
		register.n_pw.setText("secret");
		register.r_n_pw.setText("secret");
		register.register_button.performClick();
		awaitTask();
		assertTrue(register.isFinishing());
		// Register's result, passed back to Contacts, makes Contacts start MainScreen.
		shadowOf(contacts).receiveResult(open, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals(MainScreen.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

		// The same Intent opens Register again with the same prefilled address, so this attempt
		// reuses a name that is already taken.
		Register again = Robolectric.buildActivity(Register.class, open).setup().get();
		again.n_pw.setText("other");
		again.r_n_pw.setText("other");
		again.register_button.performClick();
		awaitTask();
		assertEquals("Username already in use", ShadowToast.getTextOfLatestToast());
		// A refused name clears the address field and keeps the screen open.
		assertEquals("", again.n_un.getText().toString());
		assertFalse(again.isFinishing());
	}

	private static String registerAndReadAlert() throws Exception {
		// Registers ann with matching passwords, checks that the screen stayed open and returns
		// the text of the alert shown.
		Register register = Robolectric.setupActivity(Register.class);
		register.n_un.setText("ann@example.com");
		register.n_pw.setText("secret");
		register.r_n_pw.setText("secret");
		register.register_button.performClick();
		awaitTask();
		assertFalse(register.isFinishing());
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void emptyAnswerAndServerErrorAreReported() throws Exception {
		// A failure answered with HTTP 200 brings the general error_message. A 500 shows the
		// ServerException message, which is the status code followed by its reason.
		server.failWith(200);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_message), registerAndReadAlert());
		server.failWith(500);
		assertEquals("500 Internal Server Error", registerAndReadAlert());
	}

	@Test
	public void fieldsAreCheckedBeforeSending() {
		Register register = Robolectric.setupActivity(Register.class);
		register.register_button.performClick();
		assertEquals("Please enter E-mail ID", register.n_un.getError().toString());
		// An address without a dot after the @ is refused.
		register.n_un.setText("ann@example");
		register.register_button.performClick();
		assertEquals("Please check your Email Address", register.n_un.getError().toString());
		register.n_un.setText("ann@example.com");
		register.register_button.performClick();
		assertEquals("Please Enter Password", register.n_pw.getError().toString());
		register.n_pw.setText("secret");
		register.register_button.performClick();
		assertEquals("Please Re-Enter your Password", register.r_n_pw.getError().toString());
		// Both passwords are given but differ, and the mismatch is reported by a toast rather than
		// as a field error.
		register.r_n_pw.setText("secrets");
		register.register_button.performClick();
		assertEquals("Password mismatch!", ShadowToast.getTextOfLatestToast());
		// No loading dialog means none of these attempts sent a request.
		assertFalse(ShowDialog.isLoadingDialogActive());
	}
}
