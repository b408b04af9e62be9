/*
 * Runs the start screen: it first shows a license dialog once per app version, then, if the saved
 * auto_signin flag is set and a network is up, posts the stored login and password in the
 * background and opens MainScreen when the reply starts with "1". Otherwise the user picks sign-in
 * or registration, each started for a result; a RESULT_OK reply carrying a login or register extra
 * opens MainScreen and closes this screen. Credentials and the auto-sign-in flag live in the
 * LoginPrefsFile preferences, while the license acceptance lives in the default preferences.
 */
package com.selnonor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Start screen: shows the EULA once per version and offers sign-in or registration.
 *
 */
public class Contacts extends Activity {
	private final String LOG_TAG = Contacts.class.getSimpleName();
	private Activity mActivity;
	private SharedPreferences prefs;
	public static final String PREFS_NAME = "LoginPrefsFile";
	private Dialog eula_screen;
	private String EULA_PREFIX = "eula_";

	private Button signIn,getCloud;

	private static final int REQUEST_CODE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// mActivity must be set before eulaShow, which reads the strings and the default
		// preferences through it.
		SimpleEula(this);
		eulaShow();

		// LoginAsyncTask reads the saved credentials through this field, so it has to be assigned
		// before that task is started.
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean auto_signin = prefs.getBoolean("auto_signin",false);

		if(auto_signin){
			if(Utilities.isNetworkAvailable(this)){
				new LoginAsyncTask().execute();
			}
			else{
				ShowDialog.customWiFiErrorDialog(this);
			}
		}

		signIn = (Button) findViewById(R.id.btn_signin);
		getCloud = (Button) findViewById(R.id.btn_getCloud);

		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons share REQUEST_CODE; onActivityResult tells the outcomes apart only
				// by the extras in the returned intent.
				startActivityForResult(new Intent(getApplicationContext(), Login.class), REQUEST_CODE);
			}
		});
		getCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(getApplicationContext(), Register.class), REQUEST_CODE);
			}

		});

	}

	public void SimpleEula(Activity context) {
		mActivity = context;
	}

	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try { 
			pi = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(),  PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	public void eulaShow() {
		final PackageInfo versionInfo = getPackageInfo();
		eula_screen = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		// The key includes the version code, e.g. versionCode 7 gives eula_7, so accepting for one
		// version does not cover the next and the dialog reappears after an update.
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		if(hasBeenShown == false){
			String title = mActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;
			String message = mActivity.getString(R.string.eula);
			Typeface tf =  Typeface.createFromAsset(getAssets(), "fonts/Roboto.ttf");
			eula_screen.setContentView(R.layout.eulascreen);
			eula_screen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			TextView eula_dialog_text = (TextView) eula_screen.findViewById(R.id.eula_text1);
			eula_dialog_text.setText(message);
			eula_dialog_text.setTypeface(tf);

			TextView eula_dialog_title = (TextView) eula_screen.findViewById(R.id.eula_title);
			eula_dialog_title.setText(title);

			Button eula_dialog_ok = (Button) eula_screen.findViewById(R.id.eula_dialog_ok);
			eula_dialog_ok.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = prefs.edit();
					// commit writes synchronously, so the acceptance is stored before the dialog
					// closes.
					editor.putBoolean(eulaKey, true);
					editor.commit();
					eula_screen.dismiss();
				}
			});

			Button eula_dialog_cancel = (Button) eula_screen.findViewById(R.id.eula_dialog_cancel);
			eula_dialog_cancel.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Declining closes the start screen without storing anything, so the dialog
					// shows again on the next launch.
					finish();
					eula_screen.dismiss();
				}
			});
			// Not cancelable, so the back key cannot dismiss the dialog without a choice.
			eula_screen.setCancelable(false);
			eula_screen.show();
		}
	}


	@Override 
	protected void onActivityResult( int requestCode, int resultCode, Intent data){
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Both checks run independently; either extra leads to MainScreen and closes this
				// screen.
				if (data.hasExtra("login")){
					Intent myIntent = new Intent(getApplicationContext(),  MainScreen.class);
					startActivity(myIntent);
					finish();
				}
				if (data.hasExtra("register")) {
					Intent myIntent = new Intent(getApplicationContext(),  MainScreen.class);
					startActivity(myIntent);
					finish();
				}
			}
		}
	}

	/**
	 * Sends the saved credentials to the web server as a POST request using httpClient.
	 * 
	 */
	private class LoginAsyncTask extends AsyncTask<Void, Void, Void> { // auto sign-in with the saved credentials

		/**
		 * errorCode keeps its default unless a catch block replaces it; onPostExecute compares it
		 * against the StatusCode codes to pick the message.
		 */
		private String errorType = " ";
		private String errorMessage = "";
		private String errorCode = "SUCESS";
		String res;
		private String serverMessage; 
		
		@Override
		protected Void doInBackground(Void... arg0) {

			ArrayList<NameValuePair> postParameters = new ArrayList(); // creating POST request
			// Values come from the LoginPrefsFile entries written by the Login screen; an absent
			// entry yields null.
			postParameters.add(new BasicNameValuePair("username",prefs.getString("login", null)));
			postParameters.add(new BasicNameValuePair("password",prefs.getString("password", null)));
			String response = null;

			try {
				response = CustomHttpClient.executeHttpPost("https://cloud-one.example/login.php", postParameters); // executing POST request and getting response
				res = response.toString();
				// Only the first character of the reply is kept, e.g. a reply starting with 1
				// gives "1", which onPostExecute treats as success.
				res = res.substring(0, 1);
			} catch (SocketTimeoutException e) {
				errorCode = StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION;
				errorType = "SOCKET_TIMEOUT_EXCEPTION";
			} catch (IOException ioe) {
				errorCode = StatusCode.Codes.IO_EXCEPTION;
				errorType = "IO_EXCEPTION";
			} catch (ServerException se) {
				errorCode = StatusCode.Codes.SERVER_EXCEPTION;
				serverMessage = se.getMessage();
				errorType = "SERVER_EXCEPTION";
			}  catch (final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Contacts.this, e.toString(), Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Hides the loading dialog opened in onPreExecute before any result is shown.
			ShowDialog.removeLoadingDialog();

			if (errorCode.equalsIgnoreCase(StatusCode.Codes.SOCKET_TIMEOUT_EXCEPTION)) {
				errorMessage = StatusCode.Msg.SOCKET_IO_EXCEPTION;
				ShowDialog.showAlertDialog(Contacts.this, StatusCode.Msg.SOCKET_IO_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.JSON_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Contacts.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.IO_EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Contacts.this, StatusCode.Msg.GENERAL_EXCEPTION);
			} else if (errorCode.equalsIgnoreCase(StatusCode.Codes.EXCEPTION)) {
				errorMessage = StatusCode.Msg.GENERAL_EXCEPTION;
				ShowDialog.showAlertDialog(Contacts.this, StatusCode.Msg.GENERAL_EXCEPTION);
			}else if ("1".equals(res)) {
				Intent myIntent = new Intent(getApplicationContext(),  MainScreen.class);
				startActivity(myIntent);
				finish();
			}else {
				Toast.makeText(Contacts.this, "Sorry!! Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				// Errors while showing the loading dialog are swallowed so the request still runs.
				ShowDialog.showLoadingDialog(Contacts.this, "Auto Sign-In in progress...");
			}catch(Exception e){
			}
		}
	}
}
