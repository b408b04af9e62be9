package com.selnonor.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;

import standin.CloudServer;

/**
 * Starts the server stand-in for each test, and waits for the app's background tasks.
 */
public abstract class ServerTest {
	protected CloudServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh server per test, so users, backups and mails never carry over.
		server = new CloudServer();
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Registers a user on the server the way Register does. */
	protected static void registerUser(String username, String password) throws Exception {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("username", username));
		form.add(new BasicNameValuePair("password", password));
		// A status other than 200 throws here and fails the calling test.
		CustomHttpClient.executeHttpPost("https://cloud-backup.example/userlogin.php", form);
	}

	/** Runs the main looper until the app's loading or progress dialog is gone: its task has ended. */
	protected static void awaitTask() throws InterruptedException {
		// 20 s is under the client's 30-second timeouts, so a hanging request ends the test with
		// this error.
		long deadline = System.currentTimeMillis() + 20000;
		// Returns at once if no dialog is showing, for example when validation stopped the task
		// from starting.
		while (ShowDialog.isLoadingDialogActive()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app's task did not end");
			}
			Thread.sleep(5);
			// Idling delivers progress messages and onPostExecute, which closes the dialog.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
