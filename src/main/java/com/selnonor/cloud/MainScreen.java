/*
 * Screen of a signed-in user: it reads every contact from the phone's contacts provider, turns
 * them into one JSON array and posts it with the stored login, then reports the outcome in a toast
 * or an alert. The backup button starts BackupAsyncTask only when a network is connected.
 * readContacts fills the task's list on the main thread before the POST runs in the background.
 * The options menu opens Settings for a result, and onActivityResult acts on that result's extras
 * by opening Register or by signing out.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of a signed-in user: backs up the phone's contacts and opens the settings.
 */
public class MainScreen extends Activity {
	/**
	 * Preferences file holding the "login" sent with each backup and the "auto_signin" flag that
	 * sign-out clears.
	 */
	public static final String PREFS_NAME = "LoginPrefsFile";
	private SharedPreferences prefs;
	private Button backup;

	private static final int REQUEST_CODE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		new FirstTimer(this).show();

		backup = (Button) findViewById(R.id.backup);
		backup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connected network the task is never started, so no progress dialog
				// appears and the Wi-Fi error dialog is shown instead.
				if(Utilities.isNetworkAvailable(MainScreen.this)){
					new BackupAsyncTask().execute();
				}
				else{
					ShowDialog.customWiFiErrorDialog(MainScreen.this);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id serves as both item id and title, which lets
		// onOptionsItemSelected match the item without a separate constant.
		menu.add(Menu.NONE, R.string.sttg_nav_head, Menu.NONE, R.string.sttg_nav_head);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.sttg_nav_head) {
			startActivityForResult(new Intent(getApplicationContext(), Settings.class), REQUEST_CODE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; only the extras decide. A cancelled Settings screen delivers
		// null data and so does nothing. An Intent carrying both extras runs both branches.
		if (requestCode == REQUEST_CODE && data != null) {
			if (data.hasExtra("register")) {
				Intent myIntent = new Intent(getApplicationContext(), Register.class);
				myIntent.putExtra("mainregister", true);
				startActivity(myIntent);
			}
			if (data.hasExtra("signout")) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				// commit() writes synchronously, so the cleared flag is stored before Login
				// starts.
				prefEditor.putBoolean("auto_signin", false);
				prefEditor.commit();
				Intent myIntent = new Intent(getApplicationContext(), Login.class);
				myIntent.putExtra("mainlogin", true);
				startActivity(myIntent);
				finish();
			}
		}
	}

	/**
	 * Reads the phone's contacts, one Contact for each contact id, with its numbers and e-mails.
	 */
	private ArrayList<Contact> readContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// Rows are sorted by contact id so that all rows of one contact arrive next to each other.
		// The grouping below relies on this; without the order, one contact would be split into
		// several entries.
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.DATA2 },
				null, null, Data.CONTACT_ID);
		if (cursor == null) {
			return contacts;
		}
		Contact contact = null;
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			// A new Contact starts whenever the id differs from the previous row's, and its name
			// and photo come from its first row. For example, rows (2 Bo phone), (1 Ann phone), (1
			// Ann email) come out as Ann (one number, one e-mail) and then Bo: two contacts.
			if (contact == null || !id.equals(contact.getId())) {
				contact = new Contact();
				contact.setId(id);
				contact.setName(cursor.getString(1));
				contact.setPhoto(cursor.getString(2));
				contacts.add(contact);
			}
			String mimeType = cursor.getString(3);
			// DATA1 is the number or the address, and DATA2 is the phone type. Rows of other MIME
			// types add nothing beyond the contact itself.
			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				contact.setNumber(cursor.getString(4));
				contact.setNumberType(cursor.getString(5));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				contact.setEmail(cursor.getString(4));
			}
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Sends the signed-in user's contacts as JSON to the web server as a POST request.
	 *
	 */
	private class BackupAsyncTask extends AsyncTask<Void, Void, Void> { // backs up the contacts on server side

		/**
		 * Stays at this default unless a catch below replaces it. onPostExecute then decides by
		 * res alone, which holds the first character of the answer, or null if the POST failed.
		 */
		private String errorCode = "SUCESS";
		private String res;
		private ArrayList<Contact> contacts;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so contacts is already set and its
			// size becomes the progress dialog's maximum.
			contacts = readContacts();
			ShowDialog.maxContacts = contacts.size();
			ShowDialog.showProgressDialog(MainScreen.this, "Backing up your contacts...", contacts.size());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				JSONArray json = new JSONArray();
				for (Contact contact : contacts) {
					JSONObject item = new JSONObject();
					item.put("id", contact.getId());
					item.put("name", contact.getName());
					item.put("photo", contact.getPhoto());
					JSONArray numbers = new JSONArray();
					// Numbers and number types are read as parallel lists: entry i of each forms
					// one {number, type} object.
					for (int i = 0; i < contact.getNumber().size(); i++) {
						numbers.put(new JSONObject().put("number", contact.getNumber().get(i)).put("type", contact.getNumberType().get(i)));
					}
					item.put("numbers", numbers);
					item.put("emails", new JSONArray(contact.getEmail()));
					json.put(item);
					// One message per contact advances the progress dialog, so with two contacts
					// it ends at 2 of 2.
					ShowDialog.progressHandler.sendEmptyMessage(0);
				}

				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(); // creating POST request
				postParameters.add(new BasicNameValuePair("username", prefs.getString("login", null)));
				postParameters.add(new BasicNameValuePair("contacts", json.toString()));
				res = CustomHttpClient.executeHttpPost("https://cloud-backup.example/backup.php", postParameters);
				// An empty answer makes substring throw. The catch-all below then leaves res as
				// the empty string, and the backup is reported as failed.
				res = res.substring(0, 1);
			} catch (JSONException e) {
				errorCode = StatusCode.Codes.JSON_EXCEPTION;
			} catch (SocketTimeoutException e) {
				errorCode = StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION;
			} catch (IOException ioe) {
				errorCode = StatusCode.Codes.IO_EXCEPTION;
			} catch (ServerException se) {
				errorCode = StatusCode.Codes.SERVER_EXCEPTION;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ShowDialog.removeProgressDialog();

			// No branch here tests the ServerException code. That case, like any answer other than
			// "1", ends in the failure toast.
			if (errorCode.equals(StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION)) {
				ShowDialog.showAlertDialog(MainScreen.this, StatusCode.Msg.SOCKET_IO_EXCEPTION);
			} else if (errorCode.equals(StatusCode.Codes.JSON_EXCEPTION) || errorCode.equals(StatusCode.Codes.IO_EXCEPTION)) {
				ShowDialog.showAlertDialog(MainScreen.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if ("1".equals(res)) {
				Toast.makeText(MainScreen.this, "Contacts backed up successfully.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MainScreen.this, "Backup failed, Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
