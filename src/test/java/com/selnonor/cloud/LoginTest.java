/*
 * Robolectric tests of the Login screen against the test server. They cover wrong and right
 * passwords, the remember-me checkbox and the stored password, and the input checks made before
 * any request. They also cover the forgot-password mail and the alerts for a stopped server or a
 * missing network. Each case drives the real widgets and waits for the background task through
 * awaitTask.
 */
package com.selnonor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

	/**
	 * Opens Login with the given Intent, which may be null, types the credentials, presses sign-in
	 * and waits until the loading dialog is gone.
	 */
	private static Login signIn(Intent open, String login, String password) throws Exception {
		Login screen = Robolectric.buildActivity(Login.class, open).setup().get();
		screen.un.setText(login);
		screen.pw.setText(password);
		screen.login_button.performClick();
		awaitTask();
		return screen;
	}

	@Test
	public void signInReachesMainScreenAndIsRemembered() throws Exception {
		registerUser("bob@example.com", "secret");
		Contacts contacts = Robolectric.setupActivity(Contacts.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.eula_dialog_ok).performClick();
		contacts.findViewById(R.id.btn_signin).performClick();
		// The Intent that Contacts used to open Login is reused, so each Login below starts as it
		// would from the start screen.
		Intent open = shadowOf(contacts).getNextStartedActivity();

		Login wrong = signIn(open, "bob@example.com", "guess");
		assertEquals("Sorry!! Incorrect Username or Password", ShadowToast.getTextOfLatestToast());
		// A refused sign-in clears the username field and keeps the screen open.
		assertEquals("", wrong.un.getText().toString());
		assertFalse(wrong.isFinishing());

		// The differently capitalised address still signs in.
		Login right = signIn(open, "Bob@example.com", "secret");
		assertTrue(right.isFinishing());
		// Handing Login's result back to Contacts is what makes Contacts start MainScreen.
		shadowOf(contacts).receiveResult(open, shadowOf(right).getResultCode(), shadowOf(right).getResultIntent());
		assertEquals(MainScreen.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

		Login next = Robolectric.buildActivity(Login.class, open).setup().get();
		// After the successful sign-in, a fresh Login opens with the address and password already
		// filled in.
		assertEquals("bob@example.com", next.un.getText().toString());
		assertEquals("secret", next.pw.getText().toString());
		// Unticking remember-me forgets the login, so the next Login opens with an empty address
		// field.
		next.findViewById(R.id.remember_checkbox).performClick();
		assertEquals("", Robolectric.buildActivity(Login.class, open).setup().get().un.getText().toString());
	}

	@Test
	public void passwordIsKeptOnlyWhileRemembered() throws Exception {
		registerUser("bob@example.com", "secret");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Login.PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("rememberMe", true).putString("login", "bob@example.com").putString("password", "secret").commit();
		Login screen = Robolectric.setupActivity(Login.class);
		screen.findViewById(R.id.remember_checkbox).performClick();
		// Unticking removes the stored password at once, not only at the next sign-in.
		assertFalse(prefs.contains("password"));
		screen.login_button.performClick();
		awaitTask();
		// Sign-in still succeeds from the filled fields, and afterwards the password is not
		// written back.
		assertTrue(screen.isFinishing());
		assertFalse(prefs.contains("password"));
	}

	@Test
	public void fieldsAreCheckedBeforeSending() {
		Login screen = Robolectric.setupActivity(Login.class);
		screen.login_button.performClick();
		// Checks run in order: missing address, address without an @, then missing password. Each
		// press stops at the first error.
		assertEquals("Please enter Email ID", screen.un.getError().toString());
		screen.un.setText("bob.example.com");
		screen.login_button.performClick();
		assertEquals("Please check your Email Address", screen.un.getError().toString());
		screen.un.setText("bob@example.com");
		screen.login_button.performClick();
		assertEquals("Please Enter Password", screen.pw.getError().toString());
		// No loading dialog means no request was started.
		assertFalse(ShowDialog.isLoadingDialogActive());
	}

	private static void requestMail(Login screen, String email) throws Exception {
		// Opens the forgot-password dialog, enters the address, submits and waits for the request.
		screen.forgotPass.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.forgotEmail)).setText(email);
		dialog.findViewById(R.id.forgotSubmit).performClick();
		awaitTask();
	}

	@Test
	public void forgotPasswordMailsRegisteredUsersOnly() throws Exception {
		registerUser("bob@example.com", "secret");
		Login screen = Robolectric.setupActivity(Login.class);
		requestMail(screen, "bob@example.com");
		assertEquals("Mail sent successfully.", ShadowToast.getTextOfLatestToast());
		requestMail(screen, "eve@example.com");
		assertEquals("Mail could not be sent, Please try again later.", ShadowToast.getTextOfLatestToast());
		// Only the registered address produced a mail on the server.
		assertEquals(Arrays.asList("bob@example.com"), server.getSentMails());
	}

	@Test
	public void noNetworkAndStoppedServerAreReported() throws Exception {
		server.stop();
		// With the server stopped, sign-in fails and the general error_message alert is shown.
		Login offline = signIn(null, "bob@example.com", "secret");
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(offline.getString(R.string.error_message), message.getText().toString());

		Login screen = Robolectric.setupActivity(Login.class);
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the Wi-Fi dialog replaces the request, and cancelling it closes
		// the Login screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		screen.un.setText("bob@example.com");
		screen.pw.setText("secret");
		screen.login_button.performClick();
		Dialog wifi = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.no_wifi), ((TextView) wifi.findViewById(R.id.wifierror_dialog_text)).getText().toString());
		wifi.findViewById(R.id.wifierror_dialog_cancel).performClick();
		assertTrue(screen.isFinishing());
	}
}
